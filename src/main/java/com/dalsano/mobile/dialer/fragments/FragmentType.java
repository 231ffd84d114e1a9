package com.dalsano.mobile.dialer.fragments;

/**
 * The screens LinphoneActivity shows below its top bar.
 */
public enum FragmentType {
    DIALER,
    HISTORY
}
