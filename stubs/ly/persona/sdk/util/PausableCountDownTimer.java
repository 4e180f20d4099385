// Stand-in for the Persona ad SDK (not the real SDK). See README.md, "stubs/".
package ly.persona.sdk.util;

import android.os.CountDownTimer;

/**
 * A countdown that ticks every second on the thread that starts it; pause keeps the time left,
 * resume goes on from it, cancel stops it for good.
 */
public abstract class PausableCountDownTimer {
    private long duration;
    private long remaining;
    private boolean paused;
    private CountDownTimer timer;

    public abstract void onTick(long millisUntilFinished);
    public abstract void onFinish();

    public void setDuration(long millis) { duration = millis; }
    public boolean isPaused() { return paused; }

    public void start() {
        cancel();
        run(duration);
    }

    public void pause() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            paused = true;
        }
    }

    public void resume() {
        if (paused) {
            paused = false;
            run(remaining);
        }
    }

    public void cancel() {
        if (timer != null)
            timer.cancel();
        timer = null;
        paused = false;
    }

    private void run(long millis) {
        remaining = millis;
        timer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long left) {
                remaining = left;
                PausableCountDownTimer.this.onTick(left);
            }

            @Override
            public void onFinish() {
                timer = null;
                remaining = 0;
                PausableCountDownTimer.this.onFinish();
            }
        }.start();
    }
}
