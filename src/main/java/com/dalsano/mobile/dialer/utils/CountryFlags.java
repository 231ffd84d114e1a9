package com.dalsano.mobile.dialer.utils;

import com.dalsano.mobile.dialer.R;

import java.util.Locale;

/**
 * The flag drawable of a country, by ISO code: res/drawable/flag_&lt;iso&gt;.
 */
public class CountryFlags {

    public static int getFlagResource(String isoCode) {
        if (isoCode != null) {
            try {
                return R.drawable.class.getField("flag_" + isoCode.toLowerCase(Locale.ROOT)).getInt(null);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                // no flag for this code
            }
        }
        return R.drawable.flag_unknown;
    }
}
