/*
 * Stand-in for Google Analytics v1's TrackedActivity (not rebuilt here): a plain Activity. It
 * declares nothing, so subclasses override the Activity methods as they please.
 */
package com.google.android.apps.analytics.easytracking;

import android.app.Activity;

public class TrackedActivity extends Activity {
}
