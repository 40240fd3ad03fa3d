package com.mivorio.dev137436.app252888;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ad network is linked in, so banners load nothing into their
 * layout and the interstitial helper is NoOpInterstitialHelper, which never shows an ad, so an
 * action run after an interstitial runs at once.
 */
public final class AdHelper {
    private static final InterstitialHelperBase interstitialHelper = new NoOpInterstitialHelper();

    private AdHelper() {
    }

    /** Runs the action once the interstitial that is due, if any, has been shown. */
    public static void runAfterInterstitial(Activity activity, Runnable action) {
        interstitialHelper.runAfterInterstitial(activity, action);
    }

    /** Fills the layout with a banner; with no ad service it stays empty. */
    public static void loadBannerAd(Activity activity, LinearLayout adLayout) {
        loadBannerAd(activity, adLayout, AdConfig.AdAlignment.NONE, false);
    }

    public static void loadBannerAd(Activity activity, LinearLayout adLayout, AdConfig.AdAlignment alignment, boolean suppressAdMob) {
    }

    /** Forgets a pending interstitial. */
    public static void resetInterstitial() {
        interstitialHelper.reset();
    }

    /** Frees the ad resources of the activity; with no ad service there are none. */
    public static void release(Activity activity) {
    }
}
