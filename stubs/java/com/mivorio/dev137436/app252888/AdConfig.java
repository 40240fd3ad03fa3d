package com.mivorio.dev137436.app252888;

/**
 * Stand-in for the ad service's banner settings: the alignment a banner takes in its layout.
 */
public final class AdConfig {
    private AdConfig() {
    }

    public enum AdAlignment {
        NONE
    }
}
