/*
 * Application class whose startup only hands off to its parent's onCreate.
 */
package com.evdelix.popeyeringtones;

import vocsy.ads.AdsApplication;

public class AppCore extends AdsApplication {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
