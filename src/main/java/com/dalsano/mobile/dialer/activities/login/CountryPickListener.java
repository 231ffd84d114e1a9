/*
 * Callback receiving a picked country's name, dial code and code.
 */
package com.dalsano.mobile.dialer.activities.login;

public interface CountryPickListener {
  void onCountryPicked(String name, String dialCode, String code);
}
