// Stand-in for the Persona ad SDK (not the real SDK): it lets the app's campaign offer and
// CampaignPlayableActivity run without the ad network. See README.md, "stubs/".
package ly.persona.sdk;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * An ad of the stand-in SDK, found again by its id with CampaignAd.get. load() serves one test
 * campaign at once: ready, with a new impression id and a tracking URL for the placement; no app
 * id and no video.
 */
public abstract class BaseAd {
    public interface Listener {
        void onAdLoaded();
        void onAdFailed(ly.persona.sdk.model.PersonaError error);
    }

    static final Map<String, BaseAd> ads = new HashMap<>();

    final String id = UUID.randomUUID().toString();
    final String placementId;
    final boolean rewarded;
    boolean ready;
    boolean video;
    String trackingUrl = "";
    String androidAppId = "";
    String impressionId = "";
    Listener listener;

    BaseAd(String placementId, boolean rewarded) {
        this.placementId = placementId;
        this.rewarded = rewarded;
        ads.put(id, this);
    }

    public void setListener(Listener listener) { this.listener = listener; }
    public Listener getListener() { return listener; }
    public boolean isReady() { return ready; }
    public boolean isRewarded() { return rewarded; }
    public boolean isVideo() { return video; }
    public String getTrackingUrl() { return trackingUrl; }
    public String getAndroidAppId() { return androidAppId; }
    public String getImpressionId() { return impressionId; }

    public void load() {
        impressionId = UUID.randomUUID().toString();
        trackingUrl = "https://ads.persona.example/click?placement=" + placementId + "&imp=" + impressionId;
        ready = true;
        if (listener != null)
            listener.onAdLoaded();
    }

    /** The ad page the activity's WebView shows; its script calls the activity as "persona". */
    String getHtml() {
        return "<html><body style=\"background:#000;color:#fff\"><h1>Campaign</h1>"
                + "<button onclick=\"persona.reportClick()\">Learn more</button></body></html>";
    }

    public void reportImpressionStarted(String impressionId) { Logger.debug("impression started " + impressionId); }
    public void reportAdClicked(String impressionId) { Logger.debug("ad clicked " + impressionId); }
    public void reportImpressionFinished(String impressionId) { Logger.debug("impression finished " + impressionId); }
    public void onActivityStarted() { Logger.debug("ad shown " + id); }
    public void onActivityFinished() { Logger.debug("ad closed " + id); }
}
