/*
 * Dial pad screen: an address field fed by the numpad, erase and call buttons, plus a side button
 * that either adds the typed address as a contact or returns to an ongoing call. onCreateView
 * wires the widgets to the address field, builds three click listeners and calls
 * updateCallButtons, which picks each button's behaviour from the Linphone core's call count and
 * the activity's transfer flag. A static instance is set on view creation and on resume and
 * cleared on pause. onResume also consumes a number intercepted by the activity and may dial it.
 * The soft keyboard is kept hidden throughout.
 */
package com.dalsano.mobile.dialer.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.dalsano.mobile.dialer.CoreManager;
import com.dalsano.mobile.dialer.LinphoneActivity;
import com.dalsano.mobile.dialer.R;
import com.dalsano.mobile.dialer.views.AddressText;
import com.dalsano.mobile.dialer.views.CallButton;
import com.dalsano.mobile.dialer.views.EraseButton;
import com.dalsano.mobile.dialer.views.NumpadView;

import org.linphone.core.Core;

/**
 * DialerFragment handles the dial pad and address bar for making calls.
 *
 */
public class DialerFragment extends Fragment {
  /**
   * Non-null from onCreateView or onResume until onPause, so getInstance returns null while the
   * fragment is paused.
   */
  private static DialerFragment instance;

  private AddressText addressText;
  private NumpadView numpadView;
  private CallButton callButton;
  private ImageView addContactButton;

  private View.OnClickListener addContactListener;
  private View.OnClickListener callBackListener;
  private View.OnClickListener transferListener;

  /**
   * Static, so it survives across fragment instances; updateCallButtons refreshes it from the
   * activity and a completed transfer clears it.
   */
  private static boolean transferMode;

  public static DialerFragment getInstance() {
    return instance;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.dialer, container, false);

    addressText = view.findViewById(R.id.address);
    addressText.setDialerFragment(this);
    // No keyboard on focus; the numpad, erase and call buttons all receive this field as their
    // address widget.
    addressText.setShowSoftInputOnFocus(false);

    EraseButton erase = view.findViewById(R.id.erase);
    erase.setAddressWidget(addressText);

    callButton = view.findViewById(R.id.call);
    callButton.setAddressWidget(addressText);

    if (LinphoneActivity.isInstantiated() && CoreManager.getCoreOrNull() != null && CoreManager.getCoreOrNull().getCallsNb() > 0)  {
      boolean isTransfer = transferMode;
    } else if (CoreManager.getCoreOrNull()!=null){
      CoreManager.getCoreOrNull().getVideoActivationPolicy().getAutomaticallyInitiate();
    }


    numpadView = view.findViewById(R.id.numpad);
    if (numpadView != null) {
      numpadView.setAddressWidget(addressText);
    }

    // ALWAYS_HIDDEN keeps the keyboard closed when this window gets focus.
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    setupAddressListeners(getActivity());

    addContactButton = view.findViewById(R.id.add_contact);
    // Enabled when there is no activity, no core or no call; updateCallButtons later overrides
    // this.
    addContactButton.setEnabled(!LinphoneActivity.isInstantiated() || CoreManager.getCoreOrNull() == null || CoreManager.getCore().getCallsNb() <= 0);

    addContactListener =
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            LinphoneActivity.getInstance().addContact(addressText.getText().toString());
          }
        };

    callBackListener =
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            LinphoneActivity.getInstance().goBackToCall();
          }
        };

    transferListener =
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Transfers the current call to the typed address, clears transferMode and returns to
            // the call screen; with no current call nothing happens.
            Core core = CoreManager.getCore();
            if (core.getCurrentCall() == null) {
              return;
            }
            core.transferCall(core.getCurrentCall(), addressText.getText().toString());
            transferMode = false;
            LinphoneActivity.getInstance().goBackToCall();
          }
        };

    // Runs after the three listeners exist, because it installs them on the buttons.
    updateCallButtons();

    // Optional arguments prefill the address field with a SIP URI and a display name.
    if (getArguments() != null) {
      String extra = getArguments().getString("SipUri");
      String name = getArguments().getString("DisplayName");
      addressText.setText(extra);
      if (name != null) {
        addressText.setDisplayedName(name);
      }
    }

    instance = this;
    return view;
  }

  @Override
  public void onPause() {
    instance = null;
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();

    instance = this;

    if (LinphoneActivity.isInstantiated()) {
      LinphoneActivity.getInstance().selectMenu(FragmentType.DIALER);
      LinphoneActivity.getInstance().updateStatusBar();
      LinphoneActivity.getInstance().updateMenu();
    }

    // The numpad is hidden in landscape on phones and shown otherwise
    boolean isOrientationLandscape =
        getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    if (isOrientationLandscape && !getResources().getBoolean(R.bool.isTablet)) {
      numpadView.setVisibility(View.GONE);
    } else {
      numpadView.setVisibility(View.VISIBLE);
    }

    updateCallButtons();

    // Read and then cleared, so an intercepted number is applied once; it is dialed only outside a
    // transfer and when the resource flag allows it.
    String number = LinphoneActivity.getInstance().interceptedNumber;
    if (number != null) {
      addressText.setText(number);
      if (!LinphoneActivity.getInstance().isCallTransfer()
          && getResources().getBoolean(R.bool.automatically_start_intercepted_outgoing_gsm_call)) {
        startCall(number);
      }
      LinphoneActivity.getInstance().interceptedNumber = null;
    }
  }

  /**
   * With one or more calls, the call button transfers in transfer mode and otherwise uses its
   * default action, while the side button shows call_back and returns to the call. With no calls,
   * the call button is reset and the side button shows contact_add, enabled only if text was
   * typed. Returns early without the activity or core.
   */
  public void updateCallButtons() {
    if (!LinphoneActivity.isInstantiated()) {
      return;
    }

    // Refreshed before the core check, so the flag tracks the activity even when no core exists.
    transferMode = LinphoneActivity.getInstance().isCallTransfer();

    Core core = CoreManager.getCoreOrNull();

    if (core == null) {
      return;
    }

    if (core.getCallsNb() > 0) {
      if (transferMode) {
        callButton.setExternalClickListener(transferListener);
      } else {
        callButton.resetClickListener();
      }

      addContactButton.setEnabled(true);
      addContactButton.setImageResource(R.drawable.call_back);
      addContactButton.setOnClickListener(callBackListener);
    } else {
      callButton.resetClickListener();


      CoreManager.getCore().getVideoActivationPolicy().getAutomaticallyInitiate();

      // Disabled first; refreshAddContactState then re-enables it when the address field has text.
      addContactButton.setEnabled(false);
      addContactButton.setImageResource(R.drawable.contact_add);
      addContactButton.setOnClickListener(addContactListener);
      refreshAddContactState();
    }
  }

  /**
   * Enabled when a call exists or the address is non-empty; e.g. no calls and empty text gives
   * disabled, while no calls and "123" gives enabled.
   */
  public void refreshAddContactState() {
    addContactButton.setEnabled(
        (CoreManager.getCoreOrNull() != null && CoreManager.getCore().getCallsNb() > 0)
            || !addressText.getText().toString().equals(""));
  }

  public void setAddressText(String number) {
    addressText.setText(number);
  }

  /**
   * The address widget itself is passed to CoreManager, so the number must be placed in it first.
   */
  public void startCall(String number) {
    setAddressText(number);
    CoreManager.getInstance().startOutgoingCall(addressText);
  }

  /**
   * Hides the keyboard once now and again on every text change, touch and focus change of the
   * address field.
   */
  private void setupAddressListeners(final Context context) {

    InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    inputMethodManager.hideSoftInputFromWindow(addressText.getWindowToken(), 0);

    addressText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(addressText.getWindowToken(), 0);
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(addressText.getWindowToken(), 0);
      }

      @Override
      public void afterTextChanged(Editable s) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(addressText.getWindowToken(), 0);
      }
    });

    addressText.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(addressText.getWindowToken(), 0);
        // Returning false leaves the touch unconsumed, so the field still handles it, for example
        // to move the cursor.
        return false;
      }
    });

    addressText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
          inputMethodManager.hideSoftInputFromWindow(addressText.getWindowToken(), 0);
        } else {
          InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
          inputMethodManager.hideSoftInputFromWindow(addressText.getWindowToken(), 0);
        }
      }

    });
  }
}
