/*
 * Names who shows an interstitial. Its one value leaves showing it to the subclass.
 */
package com.mivorio.dev137436.app252888;

/**
 * Who shows the interstitial.
 */
public enum InterstitialStatus {
    HANDLED_BY_SUBCLASS
}
