package com.dalsano.mobile.dialer.utils;

import com.dalsano.mobile.dialer.activities.login.CountryPickListener;

/**
 * Opens the country list; the chosen country goes to the listener.
 */
public class CountryPicker {

    public static void show(CountryPickerDialog dialog, CountryPickListener listener) {
        dialog.setCountryPickListener(listener);
        dialog.show();
    }
}
