// Stand-in for the Persona ad SDK (not the real SDK). See BaseAd and README.md, "stubs/".
package ly.persona.sdk;

import android.app.Activity;
import android.content.Intent;

/**
 * A campaign ad: show() opens CampaignPlayableActivity with the ad's id in the "CampaignAd" extra.
 */
public class CampaignAd extends BaseAd {
    public CampaignAd(String placementId, boolean rewarded) {
        super(placementId, rewarded);
    }

    public static CampaignAd get(String id) {
        return (CampaignAd) ads.get(id);
    }

    public void show(Activity activity) {
        activity.startActivity(new Intent(activity, CampaignPlayableActivity.class).putExtra("CampaignAd", id));
    }
}
