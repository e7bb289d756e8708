// Stand-in for the vocsy.ads ad service (not served by any registry here): it shows no ad, and an
// interstitial's callback runs at once, as when the ad is closed.
package vocsy.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class GoogleAds {

    private static final GoogleAds instance = new GoogleAds();

    public static GoogleAds getInstance() {
        return instance;
    }

    public void admobBanner(Activity activity, View container) {
    }

    public void addBigNativeView(Activity activity, ViewGroup container) {
    }

    public void showCounterInterstitialAd(Activity activity, Runnable afterAd) {
        afterAd.run();
    }
}
