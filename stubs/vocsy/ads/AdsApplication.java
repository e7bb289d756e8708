// Stand-in for the vocsy.ads ad service's Application (not served by any registry here): no ads.
package vocsy.ads;

import android.app.Application;

public class AdsApplication extends Application {
}
