/*
 * Subclasses answer through the abstract checks whether an interstitial is due and how it is
 * handled. runAfterInterstitial consults none of these checks and runs the action at once. reset
 * only hands over to the subclass's onReset.
 */
package com.mivorio.dev137436.app252888;

import android.app.Activity;

/**
 * Decides whether an interstitial is shown before an action. A subclass answers the checks; the
 * action always runs, at once when no ad is due.
 */
public abstract class InterstitialHelperBase {
    protected abstract InterstitialStatus getHandling();

    protected abstract boolean isAdAvailable(Activity context);

    protected abstract boolean isAdLoaded();

    protected abstract boolean isPreloadNeeded();

    protected abstract void onReset();

    protected abstract boolean shouldShowAd(Activity context);

    final void runAfterInterstitial(Activity activity, Runnable action) {
        // Showing a due ad is the ad service's; none is linked in, so the action runs at once.
        action.run();
    }

    final void reset() {
        onReset();
    }
}
