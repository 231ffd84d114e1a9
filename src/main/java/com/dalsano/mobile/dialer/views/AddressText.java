/*
 * EditText that keeps an optional display name for the current address and tells the dialer
 * fragment each time its text changes, so the fragment can refresh its add-contact state.
 */
package com.dalsano.mobile.dialer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.dalsano.mobile.dialer.fragments.DialerFragment;

/**
 * The dialer's address field. The numpad types into it; the shown name goes with the call until
 * the text changes.
 */
public class AddressText extends EditText {
    private DialerFragment dialerFragment;
    /**
     * Valid only for the text present when it was set; any edit clears it, so set it after setting
     * the text.
     */
    private String displayedName;

    public AddressText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDialerFragment(DialerFragment dialerFragment) {
        this.dialerFragment = dialerFragment;
    }

    public void setDisplayedName(String displayedName) {
        this.displayedName = displayedName;
    }

    public String getDisplayedName() {
        return displayedName;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Cleared before notifying the fragment, so the fragment never sees a name belonging to
        // the previous text.
        displayedName = null;
        // The null check also covers text changes made before a fragment is attached, such as text
        // set while the view is inflated.
        if (dialerFragment != null) {
            dialerFragment.refreshAddContactState();
        }
    }
}
