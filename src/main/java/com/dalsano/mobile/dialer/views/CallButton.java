/*
 * Button that is its own click listener and starts an outgoing call to the linked address field
 * through CoreManager.
 */
package com.dalsano.mobile.dialer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.dalsano.mobile.dialer.CoreManager;

/**
 * Calls what the address field holds, unless another click action (a transfer) is set.
 */
public class CallButton extends Button implements View.OnClickListener {
    private AddressText address;

    public CallButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A View holds one click listener, so setExternalClickListener replaces this behaviour
        // until resetClickListener restores it.
        setOnClickListener(this);
    }

    public void setAddressWidget(AddressText address) {
        this.address = address;
    }

    public void setExternalClickListener(View.OnClickListener listener) {
        setOnClickListener(listener);
    }

    public void resetClickListener() {
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Nothing happens if no address field has been linked or CoreManager has no instance.
        if (address != null && CoreManager.getInstance() != null) {
            CoreManager.getInstance().startOutgoingCall(address);
        }
    }
}
