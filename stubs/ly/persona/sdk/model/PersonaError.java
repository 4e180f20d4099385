// Stand-in for the Persona ad SDK (not the real SDK). See README.md, "stubs/".
package ly.persona.sdk.model;

public class PersonaError {
    private final int code;
    private final String message;

    private PersonaError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static PersonaError create(int code, String message) { return new PersonaError(code, message); }
    public int getCode() { return code; }
    public String getMessage() { return message; }
}
