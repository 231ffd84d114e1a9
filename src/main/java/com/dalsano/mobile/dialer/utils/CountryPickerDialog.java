/*
 * Fills a list with the countries array and reports the tapped one to a listener. Each entry is
 * split on '|' twice: when its row is drawn, to show the name, '+' with the dial code, and the
 * flag, and when it is tapped, to pass the three parts to the listener. The listener may be set
 * after construction, any time before a tap.
 */
package com.dalsano.mobile.dialer.utils;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsano.mobile.dialer.R;
import com.dalsano.mobile.dialer.activities.login.CountryPickListener;

/**
 * The list of countries (res/values/countries.xml: "name|dial code|ISO code", dial code without
 * '+'). A tap reports the country to the listener and closes the list.
 */
public class CountryPickerDialog extends Dialog {

    private CountryPickListener listener;

    public CountryPickerDialog(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_country_picker);
        // Each entry must have at least three '|'-separated parts, or both getView and the click
        // handler throw an index error for it.
        final String[] countries = activity.getResources().getStringArray(R.array.countries);
        ListView list = (ListView) findViewById(R.id.list_countries);
        list.setAdapter(new ArrayAdapter<String>(activity, R.layout.item_country, R.id.txt_country_name, countries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The ArrayAdapter writes the whole entry into the name view; the lines below
                // overwrite it with the name part alone.
                View row = super.getView(position, convertView, parent);
                // The pipe is escaped because split takes a regex; "Spain|34|ES", for example,
                // gives the name Spain, the text +34 and the flag_es drawable.
                String[] country = countries[position].split("\\|");
                ((TextView) row.findViewById(R.id.txt_country_name)).setText(country[0]);
                ((TextView) row.findViewById(R.id.txt_dial_code)).setText("+" + country[1]);
                ((ImageView) row.findViewById(R.id.img_country_flag)).setImageResource(CountryFlags.getFlagResource(country[2]));
                return row;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String[] country = countries[position].split("\\|");
                // Without a listener the tap still closes the list, but the choice is lost.
                if (listener != null) {
                    listener.onCountryPicked(country[0], country[1], country[2]);
                }
                dismiss();
            }
        });
    }

    public void setCountryPickListener(CountryPickListener listener) {
        this.listener = listener;
    }
}
