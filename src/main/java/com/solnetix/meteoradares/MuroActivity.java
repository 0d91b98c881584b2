package com.solnetix.meteoradares;

import android.app.Activity;
import android.os.Bundle;

import com.appbrain.AppBrain;

/**
 * Trampoline activity: on create it asks AppBrain to show an interstitial, then finishes itself at
 * once.
 */
public class MuroActivity extends Activity{



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppBrain.getAds().showInterstitial(this);
        finish();
    }
}
