/*
 * Builds a dial pad of four rows of three keys in code: each string in ROWS becomes a horizontal
 * row and each character becomes a button. Clicking a key appends that button's label to the bound
 * AddressText.
 */
package com.dalsano.mobile.dialer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The dial pad: rows of keys 1-9, *, 0, # that type into the address field.
 */
public class NumpadView extends LinearLayout implements View.OnClickListener {
    private static final String[] ROWS = {"123", "456", "789", "*0#"};
    private AddressText address;

    public NumpadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        for (String keys : ROWS) {
            LinearLayout row = new LinearLayout(context);
            for (char key : keys.toCharArray()) {
                Button button = new Button(context);
                button.setText(String.valueOf(key));
                button.setTextSize(24);
                button.setOnClickListener(this);
                // A width of 0 with weight 1 makes the three keys share the row equally; the rows
                // get the same treatment by height when they are added below.
                row.addView(button, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            }
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        }
    }

    public void setAddressWidget(AddressText address) {
        this.address = address;
    }

    @Override
    public void onClick(View key) {
        if (address != null) {
            // The key's own label is the text appended, so whatever ROWS holds is exactly what
            // gets typed.
            address.append(((Button) key).getText());
        }
    }
}
