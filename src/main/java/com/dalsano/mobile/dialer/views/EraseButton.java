/*
 * Gives the erase key its two actions on the bound AddressText: a tap deletes the last character
 * and a long press empties the text. Until setAddressWidget is called, both actions do nothing.
 */
package com.dalsano.mobile.dialer.views;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

/**
 * Removes the last character of the address; a long press clears it.
 */
public class EraseButton extends Button implements View.OnClickListener, View.OnLongClickListener {
    private AddressText address;

    public EraseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
        setOnLongClickListener(this);
    }

    public void setAddressWidget(AddressText address) {
        this.address = address;
    }

    @Override
    public void onClick(View v) {
        // The length check keeps delete from getting a start of -1 on empty text; for example,
        // "123" becomes "12" by deleting the range 2 to 3.
        if (address != null && address.length() > 0) {
            Editable text = address.getText();
            text.delete(text.length() - 1, text.length());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves the long press unconsumed when no widget is bound.
        if (address == null) {
            return false;
        }
        address.getText().clear();
        return true;
    }
}
