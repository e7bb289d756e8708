/*
 * Home screen that shows a banner ad and offers three actions: sharing the app, opening the
 * ringtone list behind an interstitial ad, and opening AudioActivity once storage access is
 * granted. It extends MyPermission and implements its listener, so the storage request started
 * from the second button comes back through onRequest with code 512. A stored rating flag controls
 * back navigation, deciding between leaving the screen and asking for a review.
 */
package com.evdelix.popeyeringtones.ui;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.evdelix.popeyeringtones.AudioStream;
import com.evdelix.popeyeringtones.CONST;
import com.evdelix.popeyeringtones.Preference;
import com.evdelix.popeyeringtones.R;
import com.evdelix.popeyeringtones.permission.MyPermission;
import com.evdelix.popeyeringtones.permission.PermissionListener;

import vocsy.ads.GoogleAds;

public class ActivityHome extends MyPermission implements PermissionListener {

    public Preference prefs;
    public ImageView shareImage;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);

        AudioStream.listRingtones(this);
        shareImage = findViewById(R.id.shareImage);

        GoogleAds.getInstance().admobBanner(this , findViewById(R.id.adView));

        shareImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityRingtone.shareApp(ActivityHome.this);
            }
        });

        findViewById(R.id.goMain1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The next screen opens from the ad's completion callback, so navigation waits
                // until the ad flow finishes.
                GoogleAds.getInstance().showCounterInterstitialAd(ActivityHome.this, () -> {
                    startActivity(new Intent(getApplication(), ActivityRingtone.class));
                    overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
                });
            }
        });

        findViewById(R.id.goMain2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 512 is the code onRequest matches to open AudioActivity. From API 30 on this asks
                // for all-files access, and onResume reports 512 once it is granted.
                startExternalStorage(Manifest.permission.WRITE_EXTERNAL_STORAGE, 512);
            }
        });

        // Created after the click listeners are set; it is only read in onBackPressed and in the
        // rating dialog, and neither can run before onCreate returns.
        prefs = new Preference(ActivityHome.this);

    }

    /**
     * Left empty, so a refused storage request just leaves the user on this screen.
     */
    @Override
    public void onPermissionDenied(int requestCode, String permission) {

    }

    /**
     * Once the rating flag is set, back leaves normally; until then every back press shows the
     * rating dialog instead.
     */
    @Override
    public void onBackPressed() {
        if (prefs.getBoolean(CONST.RATE)) {
            super.onBackPressed();
            overridePendingTransition(R.anim.activity_back_in , R.anim.activity_back_out);
        } else { requestForRatingReview();}
    }

    void requestForRatingReview(){
        AudioActivity.showDialog(
                ActivityHome.this,
                ActivityHome.this.getResources().getString(R.string.rate_title)+" "+ActivityHome.this.getResources().getString(R.string.app_name),
                ActivityHome.this.getResources().getString(R.string.rate_msg),
                ActivityHome.this.getResources().getString(R.string.rate_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Tries the store app first. If no app handles market: links, the
                        // share_link string followed by the package name is opened instead. The
                        // flag is set after either, so the prompt won't appear again.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            String url = ActivityHome.this.getResources().getString(R.string.share_link);
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url + getPackageName())));
                        }
                        prefs.setBoolean(CONST.RATE , true);
                    }
                },
                ActivityHome.this.getResources().getString(R.string.rate_later),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // "Rate later" closes the screen without setting the flag, so the next
                        // back press on a new visit asks again.
                        finish();
                        overridePendingTransition(R.anim.activity_back_in , R.anim.activity_back_out);
                    }
                }
        );
    }

    @Override
    public void onRequest(int requestCode) {
        // Only 512 is handled, the code the second button passes to startExternalStorage.
        if (requestCode == 512) {
            startActivity(new Intent(getApplicationContext() , AudioActivity.class));
            overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
        }
    }
}
