/*
 * Provides an interstitial helper that never shows an ad. Every availability, load, preload and
 * show check returns false, reset does nothing, and handling is reported as HANDLED_BY_SUBCLASS.
 */
package com.mivorio.dev137436.app252888;

import android.app.Activity;

public final class NoOpInterstitialHelper extends InterstitialHelperBase {

    @Override
    protected final InterstitialStatus getHandling() {
        return InterstitialStatus.HANDLED_BY_SUBCLASS;
    }

    @Override
    protected final boolean isAdAvailable(Activity context) {
        return false;
    }

    @Override
    protected final boolean isAdLoaded() {
        return false;
    }

    @Override
    protected final boolean isPreloadNeeded() { return false; }

    @Override
    protected final void onReset() {
        // NOP
    }

    @Override
    protected final boolean shouldShowAd(Activity context) {
        return false;
    }
}
