// Stand-in for the vocsy.ads ad service's switch (not served by any registry here): ads are off.
package vocsy.ads;

public class AdsHandler {

    public static boolean isAdsOn() {
        return false;
    }
}
