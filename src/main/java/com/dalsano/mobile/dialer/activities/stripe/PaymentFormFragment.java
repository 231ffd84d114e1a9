/*
 * Inflates the card form, publishes each field and the chosen country in static fields, and
 * rebuilds paymentInfo whenever a field or the country changes. One TextWatcher on all nine text
 * fields calls readForm after each edit, and the country spinner does the same after updating
 * countryCode. The static references are overwritten each time a view is created, so they refer to
 * the most recently created form.
 */
package com.dalsano.mobile.dialer.activities.stripe;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.dalsano.mobile.dialer.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The card form of payment_activity. PaymentActivity reads the fields and paymentInfo statically;
 * paymentInfo is rebuilt on every edit, so it always holds what the form holds.
 */
public class PaymentFormFragment extends Fragment {

    /**
     * Reassigned in every onCreateView, pointing at the latest inflated form.
     */
    public static EditText cardNumberField, cardMonthField, cardYearField, cvcField, nameField,
            emailField, addressField, cityField, zipCodeField;
    /** ISO code of the country picked in the form. */
    public static String countryCode;
    /**
     * A new object per edit, never changed in place, so a reader holding an older one keeps a
     * consistent snapshot.
     */
    public static PaymentInfo paymentInfo;

    /**
     * Spinner positions map one to one onto this list, so position i picks countryCodes.get(i).
     */
    private final List<String> countryCodes = new ArrayList<>(Arrays.asList(Locale.getISOCountries()));

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_form, container, false);
        cardNumberField = view.findViewById(R.id.edt_card_number);
        cardMonthField = view.findViewById(R.id.edt_card_month);
        cardYearField = view.findViewById(R.id.edt_card_year);
        cvcField = view.findViewById(R.id.edt_card_cvc);
        nameField = view.findViewById(R.id.edt_card_name);
        emailField = view.findViewById(R.id.edt_card_email);
        addressField = view.findViewById(R.id.edt_card_address);
        cityField = view.findViewById(R.id.edt_card_city);
        zipCodeField = view.findViewById(R.id.edt_card_zip);

        // Only afterTextChanged acts; the other two callbacks are required by the interface.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                readForm();
            }
        };
        for (EditText field : new EditText[]{cardNumberField, cardMonthField, cardYearField, cvcField,
                nameField, emailField, addressField, cityField, zipCodeField}) {
            field.addTextChangedListener(watcher);
        }

        List<String> countryNames = new ArrayList<>();
        for (String code : countryCodes) {
            // A localized country name followed by the code, e.g. DE in an English locale gives
            // "Germany (DE)".
            countryNames.add(new Locale("", code).getDisplayCountry() + " (" + code + ")");
        }
        Spinner countrySpinner = view.findViewById(R.id.spinner_card_country);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(inflater.getContext(),
                android.R.layout.simple_spinner_item, countryNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(adapter);
        // indexOf gives -1 when the device's country is not in the list or is empty, and Math.max
        // then selects the first entry.
        int defaultCountry = countryCodes.indexOf(Locale.getDefault().getCountry());
        countrySpinner.setSelection(Math.max(defaultCountry, 0));
        // Set here as well, so countryCode holds a value before the first readForm below.
        countryCode = countryCodes.get(countrySpinner.getSelectedItemPosition());
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                countryCode = countryCodes.get(position);
                readForm();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Builds paymentInfo before any edit, so it is not null when the form first shows; the
        // text fields are empty then and both numbers null.
        readForm();
        return view;
    }

    private void readForm() {
        paymentInfo = new PaymentInfo(text(cardNumberField), number(cardMonthField), number(cardYearField),
                text(cvcField), text(nameField), text(emailField), text(addressField), text(cityField),
                text(zipCodeField), countryCode);
    }

    private static String text(EditText field) {
        return field.getText().toString().trim();
    }

    /**
     * An empty or non-numeric field, e.g. "" or "ab", gives null instead of an exception; "08"
     * gives 8.
     */
    private static Integer number(EditText field) {
        try {
            return Integer.valueOf(text(field));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static boolean isValidEmail(String email) {
        // Null or empty input is rejected before matching Android's email pattern.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
