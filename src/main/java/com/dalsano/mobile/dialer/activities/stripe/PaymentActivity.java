/*
 * Runs a card-payment screen. The done button checks the shared form fields of PaymentFormFragment
 * in a fixed order and, once all pass, either marks the card for saving or slides up a panel with
 * proceed and save-and-proceed buttons. Each of those buttons asks for confirmation, then
 * processPayment builds a Stripe Card, requests a token with AppConfig.paymentKey, and hands the
 * token to submitPayment. submitPayment posts the token and billing details through the Retrofit
 * billing service, stores the returned balance, and may copy the form values into default
 * SharedPreferences. The static fields credits, localPrice and canExit carry the purchase amount
 * and the back-press mode across these steps.
 */
package com.dalsano.mobile.dialer.activities.stripe;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;

import com.dalsano.mobile.dialer.R;
import com.dalsano.mobile.dialer.api.BillingServiceFactory;
import com.dalsano.mobile.dialer.data.AppConfig;
import com.dalsano.mobile.dialer.data.AppPreferences;
import com.dalsano.mobile.dialer.data.NetworkChecker;
import com.dalsano.mobile.dialer.models.payment.PaymentResponse;
import com.dalsano.mobile.dialer.utils.LoadingDialog;
import com.dalsano.mobile.dialer.utils.slideup.SlideUpPanel;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.text.DecimalFormat;

public class PaymentActivity extends AppCompatActivity {

    /**
     * Holds the id of the last token returned by createToken's onSuccess, which is passed on to
     * submitPayment as tokenId.
     */
    String token;

    /**
     * Set to false by the proceed button and to true by save-and-proceed, each just before
     * processPayment. It is also set to true when validation passes on the "PaymentSetUp" page.
     * Its value reaches submitPayment as SaveCard and decides whether form values are written to
     * preferences.
     */
    boolean saveCard = false;

    /**
     * Static reference assigned in onCreate, so it points at the most recently created
     * PaymentActivity.
     */
    public static PaymentActivity instance;

    private LoadingDialog progressHelper;

    /**
     * Views looked up in onCreate. doneButton runs validation; the other two start the
     * confirmation and payment flow from inside the slide-up panel.
     */
    Button doneButton, proceedButton,saveAndProceedButton;

    /**
     * Wraps slideUpView. It is hidden at start, shown after validation passes, and hidden again by
     * a popup tap, either proceed button or back press.
     */
    private SlideUpPanel slideUpPanel;

    LinearLayout popupLayout, backArrowLayout;

    private View slideUpView, overlayView;

    /**
     * Read from the "Credits" extra. Because it is static, the value from an earlier launch stays
     * if a later intent has no extras. It is used in the confirmation text and sent as the cost
     * argument of submitPayment.
     */
    public static String credits;

    AppPreferences userPrefs;

    /**
     * Filled from the "DIDNumberID" extra only when PageName is "DIDNumber"; otherwise it keeps
     * its initial empty value.
     */
    String didNumberId = "";

    /**
     * True when back press should finish the activity; false while the slide-up panel is open, so
     * back closes the panel instead. Being static, its value outlives a single instance.
     */
    private static Boolean canExit = true;
    /**
     * Read from the "LocalPrice" extra and appended to the confirmation message after the worth
     * string.
     */
    public static String localPrice;

    /**
     * Chooses what the done button does after validation: "PaymentSetUp" only sets saveCard;
     * "AddPack", "AddDeal" and "DIDNumber" show the panel without the proceed button; any other
     * value shows the panel with both buttons.
     */
    String pageName = null;

    /**
     * Sets up the window, binds views, reads intent extras, and wires the done button, the popup,
     * the panel listener and the back arrow. The proceed buttons are wired later in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Lets a touch that wakes the screen also reach this window instead of being swallowed.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING,
                WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING);
        // setStatusBarColor exists only from API 21, so the colouring is skipped on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // Resizes the layout when the keyboard opens and keeps the keyboard hidden when the
            // screen first shows.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this,R.color.colorStatus));
        }
        setContentView(R.layout.payment_activity);
        // Assigned after setContentView, so any code reading instance sees an activity whose views
        // are already inflated.
        instance = this;
        doneButton = (Button) findViewById(R.id.btnPaymentDone);
        proceedButton = (Button) findViewById(R.id.btnProceed);
        saveAndProceedButton = (Button)findViewById(R.id.btnSaveAndProceed);

        popupLayout = (LinearLayout) findViewById(R.id.layout_popup);

        slideUpView = findViewById(R.id.content_slide_up_view);

        overlayView = findViewById(R.id.view);

        backArrowLayout = (LinearLayout) findViewById(R.id.LayImgBackArrow);

        // Preference store used later by processPayment for the country code, phone, app id and
        // DID contact sent to the billing service.
        userPrefs = new AppPreferences(this);

        // With no extras, credits and localPrice keep their previous static values and pageName
        // stays null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            credits = extras.getString("Credits");
            localPrice = extras.getString("LocalPrice");
            pageName = extras.getString("PageName");
            // Only the "DIDNumber" page reads a DID number id from the extras.
            if(pageName.equals("DIDNumber")){
                // Any exception here leaves didNumberId at its empty default and onCreate
                // continues.
                try {
                    didNumberId = extras.getString("DIDNumberID");
                } catch (Exception e) {

                }
            }
        }

        // The panel controls slideUpView, and its listener below reacts to slide progress and
        // visibility.
        slideUpPanel = new SlideUpPanel(slideUpView);

        // Starts hidden without animation, so the screen opens on the form alone.
        slideUpPanel.hideImmediately();

        // Tapping the dimmed popup area closes the panel and restores normal back behaviour.
        popupLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popupLayout.setVisibility(LinearLayout.GONE);
                slideUpPanel.hide();
                // Without this reset, the next back press would only try to close an already
                // closed panel instead of finishing.
                canExit = true;
            }
        });

        // Checks the fields in this order: card number, month, year, CVC, name, address, city, zip
        // and email. It stops at the first failure, marks that field with an error and shows a
        // dialog with the same text. For example, if the number is filled and the month is empty,
        // only the month gets an error even when later fields are empty too. equalsIgnoreCase("")
        // is an emptiness test, so text made of spaces counts as filled. Email is the only field
        // checked for format rather than presence.
        doneButton.setOnClickListener(v -> {
            if (PaymentFormFragment.cardNumberField.getText().toString().equalsIgnoreCase("")) {
                Dialog dialog = new Dialog(PaymentActivity.this);
                // This branch is reached only when the text is empty, so the error marker is set
                // every time.
                if (PaymentFormFragment.cardNumberField.getText() == null || PaymentFormFragment.cardNumberField.getText().toString().isEmpty()) {
                    PaymentFormFragment.cardNumberField.setError(getResources().getString(R.string.enter_card_number));
                }
                // requestWindowFeature must run before setContentView, or Android throws when the
                // feature is requested.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.boom_pay_common_dialog);
                // The status bar tint needs API 21, as in onCreate.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    dialog.getWindow().setStatusBarColor(ContextCompat.getColor(PaymentActivity.this, R.color.colorStatus));
                }
                // The drawable supplies the dialog's visible shape, since the window itself is
                // stretched to full screen below.
                dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(PaymentActivity.this, R.drawable.dialog_bg));
                // Copies the current attributes first so that only width and height change. Both
                // are set to MATCH_PARENT, so the dialog covers the screen.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                Window window = dialog.getWindow();
                lp.copyFrom(window.getAttributes());
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                window.setAttributes(lp);
                // Only touches outside are ignored; the OK button or the back key closes the
                // dialog.
                dialog.setCanceledOnTouchOutside(false);

                TextView txtHeader = (TextView) dialog.findViewById(R.id.txtHeading);
                txtHeader.setText(getResources().getString(R.string.validationErrors));
                TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
                Button yesBtnDialog = (Button) dialog.findViewById(R.id.btnOk);
                txtMessage.setText(getResources().getString(R.string.enter_card_number));
                yesBtnDialog.setText(getResources().getString(R.string.ok));

                // OK just dismisses; the field keeps its error marker until the user edits it.
                yesBtnDialog.setOnClickListener(v1 -> {
                    dialog.dismiss();
                });
                dialog.show();


            } else if (PaymentFormFragment.cardMonthField.getText().toString().equalsIgnoreCase("")) {
                Dialog dialog = new Dialog(PaymentActivity.this);
                // As with the card number, this branch only runs on empty text, so the month error
                // is always set.
                if (PaymentFormFragment.cardMonthField.getText() == null || PaymentFormFragment.cardMonthField.getText().toString().isEmpty()) {
                    PaymentFormFragment.cardMonthField.setError(getResources().getString(R.string.enter_card_ex));
                }
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.boom_pay_common_dialog);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    dialog.getWindow().setStatusBarColor(ContextCompat.getColor(PaymentActivity.this, R.color.colorStatus));
                }
                dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(PaymentActivity.this, R.drawable.dialog_bg));
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                Window window = dialog.getWindow();
                lp.copyFrom(window.getAttributes());
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                window.setAttributes(lp);
                dialog.setCanceledOnTouchOutside(false);

                TextView txtHeader = (TextView) dialog.findViewById(R.id.txtHeading);
                txtHeader.setText(getResources().getString(R.string.validationErrors));
                TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
                Button yesBtnDialog = (Button) dialog.findViewById(R.id.btnOk);
                txtMessage.setText(getResources().getString(R.string.enter_card_ex));
                yesBtnDialog.setText(getResources().getString(R.string.ok));

                // Dismissing returns to the form with the month field still flagged.
                yesBtnDialog.setOnClickListener(v12 -> {
                    dialog.dismiss();
                });
                dialog.show();


            } else if (PaymentFormFragment.cardYearField.getText().toString().equalsIgnoreCase("")) {
                Dialog dialog = new Dialog(PaymentActivity.this);
                // Year is checked after month, so it is only reported once the month is filled.
                if (PaymentFormFragment.cardYearField.getText() == null || PaymentFormFragment.cardYearField.getText().toString().isEmpty()) {
                    PaymentFormFragment.cardYearField.setError(getResources().getString(R.string.enter_year));
                }
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.boom_pay_common_dialog);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    dialog.getWindow().setStatusBarColor(ContextCompat.getColor(PaymentActivity.this, R.color.colorStatus));
                }
                dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(PaymentActivity.this, R.drawable.dialog_bg));
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                Window window = dialog.getWindow();
                lp.copyFrom(window.getAttributes());
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                window.setAttributes(lp);
                dialog.setCanceledOnTouchOutside(false);

                TextView txtHeader = (TextView) dialog.findViewById(R.id.txtHeading);
                txtHeader.setText(getResources().getString(R.string.validationErrors));
                TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
                Button yesBtnDialog = (Button) dialog.findViewById(R.id.btnOk);
                txtMessage.setText(getResources().getString(R.string.enter_year));
                yesBtnDialog.setText(getResources().getString(R.string.ok));

                yesBtnDialog.setOnClickListener(v13 -> {
                    dialog.dismiss();
                });
                dialog.show();


            } else if (PaymentFormFragment.cvcField.getText().toString().equalsIgnoreCase("")) {
                Dialog dialog = new Dialog(PaymentActivity.this);
                // CVC presence is checked here; its validity is checked later by Stripe's
                // validateCVC in processPayment.
                if (PaymentFormFragment.cvcField.getText() == null || PaymentFormFragment.cvcField.getText().toString().isEmpty()) {
                    PaymentFormFragment.cvcField.setError(getResources().getString(R.string.enter_cvc));
                }
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.boom_pay_common_dialog);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    dialog.getWindow().setStatusBarColor(ContextCompat.getColor(PaymentActivity.this, R.color.colorStatus));
                }
                dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(PaymentActivity.this, R.drawable.dialog_bg));
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                Window window = dialog.getWindow();
                lp.copyFrom(window.getAttributes());
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                window.setAttributes(lp);
                dialog.setCanceledOnTouchOutside(false);

                TextView txtHeader = (TextView) dialog.findViewById(R.id.txtHeading);
                txtHeader.setText(getResources().getString(R.string.validationErrors));
                TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
                Button yesBtnDialog = (Button) dialog.findViewById(R.id.btnOk);
                txtMessage.setText(getResources().getString(R.string.enter_cvc));
                yesBtnDialog.setText(getResources().getString(R.string.ok));

                yesBtnDialog.setOnClickListener(v14 -> {
                    dialog.dismiss();
                });
                dialog.show();

            } else if (PaymentFormFragment.nameField.getText().toString().equalsIgnoreCase("")) {
                Dialog dialog = new Dialog(PaymentActivity.this);
                // Name is the first billing field checked, and it runs only after all four card
                // fields are filled.
                if (PaymentFormFragment.nameField.getText() == null || PaymentFormFragment.nameField.getText().toString().isEmpty()) {
                    PaymentFormFragment.nameField.setError(getResources().getString(R.string.enter_name));
                }
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.boom_pay_common_dialog);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    dialog.getWindow().setStatusBarColor(ContextCompat.getColor(PaymentActivity.this, R.color.colorStatus));
                }
                dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(PaymentActivity.this, R.drawable.dialog_bg));
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                Window window = dialog.getWindow();
                lp.copyFrom(window.getAttributes());
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                window.setAttributes(lp);
                dialog.setCanceledOnTouchOutside(false);

                TextView txtHeader = (TextView) dialog.findViewById(R.id.txtHeading);
                txtHeader.setText(getResources().getString(R.string.validationErrors));
                TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
                Button yesBtnDialog = (Button) dialog.findViewById(R.id.btnOk);
                txtMessage.setText(getResources().getString(R.string.enter_name));
                yesBtnDialog.setText(getResources().getString(R.string.ok));

                yesBtnDialog.setOnClickListener(v15 -> {
                    dialog.dismiss();
                });
                dialog.show();

            } else if (PaymentFormFragment.addressField.getText().toString().equalsIgnoreCase("")) {
                Dialog dialog = new Dialog(PaymentActivity.this);
                // The address text is later sent as both the Card address line and cardAddress in
                // submitPayment.
                if (PaymentFormFragment.addressField.getText() == null || PaymentFormFragment.addressField.getText().toString().isEmpty()) {
                    PaymentFormFragment.addressField.setError(getResources().getString(R.string.enter_address));
                }
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.boom_pay_common_dialog);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    dialog.getWindow().setStatusBarColor(ContextCompat.getColor(PaymentActivity.this, R.color.colorStatus));
                }
                dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(PaymentActivity.this, R.drawable.dialog_bg));
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                Window window = dialog.getWindow();
                lp.copyFrom(window.getAttributes());
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                window.setAttributes(lp);
                dialog.setCanceledOnTouchOutside(false);

                TextView txtHeader = (TextView) dialog.findViewById(R.id.txtHeading);
                txtHeader.setText(getResources().getString(R.string.validationErrors));
                TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
                Button yesBtnDialog = (Button) dialog.findViewById(R.id.btnOk);
                txtMessage.setText(getResources().getString(R.string.enter_address));
                yesBtnDialog.setText(getResources().getString(R.string.ok));

                yesBtnDialog.setOnClickListener(v16 -> {
                    dialog.dismiss();
                });
                dialog.show();

            } else if (PaymentFormFragment.cityField.getText().toString().equalsIgnoreCase("")) {
                Dialog dialog = new Dialog(PaymentActivity.this);
                // The city text is later used for both the city and the region in submitPayment.
                if (PaymentFormFragment.cityField.getText() == null || PaymentFormFragment.cityField.getText().toString().isEmpty()) {
                    PaymentFormFragment.cityField.setError(getResources().getString(R.string.enter_city));
                }
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.boom_pay_common_dialog);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    dialog.getWindow().setStatusBarColor(ContextCompat.getColor(PaymentActivity.this, R.color.colorStatus));
                }
                dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(PaymentActivity.this, R.drawable.dialog_bg));
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                Window window = dialog.getWindow();
                lp.copyFrom(window.getAttributes());
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                window.setAttributes(lp);
                dialog.setCanceledOnTouchOutside(false);

                TextView txtHeader = (TextView) dialog.findViewById(R.id.txtHeading);
                txtHeader.setText(getResources().getString(R.string.validationErrors));
                TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
                Button yesBtnDialog = (Button) dialog.findViewById(R.id.btnOk);
                txtMessage.setText(getResources().getString(R.string.enter_city));
                yesBtnDialog.setText(getResources().getString(R.string.ok));

                yesBtnDialog.setOnClickListener(v17 -> {
                    dialog.dismiss();
                });
                dialog.show();

            } else if (PaymentFormFragment.zipCodeField.getText().toString().equalsIgnoreCase("")) {
                Dialog dialog = new Dialog(PaymentActivity.this);
                // Zip is the last presence check; next comes the email format check.
                if (PaymentFormFragment.zipCodeField.getText() == null || PaymentFormFragment.zipCodeField.getText().toString().isEmpty()) {
                    PaymentFormFragment.zipCodeField.setError(getResources().getString(R.string.enter_zip_code));
                }
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.boom_pay_common_dialog);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    dialog.getWindow().setStatusBarColor(ContextCompat.getColor(PaymentActivity.this, R.color.colorStatus));
                }
                dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(PaymentActivity.this, R.drawable.dialog_bg));
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                Window window = dialog.getWindow();
                lp.copyFrom(window.getAttributes());
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                window.setAttributes(lp);
                dialog.setCanceledOnTouchOutside(false);

                TextView txtHeader = (TextView) dialog.findViewById(R.id.txtHeading);
                txtHeader.setText(getResources().getString(R.string.validationErrors));
                TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
                Button yesBtnDialog = (Button) dialog.findViewById(R.id.btnOk);
                txtMessage.setText(getResources().getString(R.string.enter_zip_code));
                yesBtnDialog.setText(getResources().getString(R.string.ok));

                yesBtnDialog.setOnClickListener(v18 -> {
                    dialog.dismiss();
                });
                dialog.show();

            } else if (PaymentFormFragment.isValidEmail(PaymentFormFragment.emailField.getText().toString().trim())) {

                // Reached only when every earlier field is filled and the email is valid. On
                // "PaymentSetUp" the panel is not shown, so this click only sets saveCard to true.
                if(pageName.equals("PaymentSetUp")){
                    saveCard = true;
                }else if(pageName.equals("AddPack") || pageName.equals("AddDeal")  || pageName.equals("DIDNumber")){
                    // Back press must now close the panel rather than leave the screen.
                    canExit = false;
                    // On these pages only save-and-proceed stays in the panel, so a payment made
                    // from them always asks to store the card.
                    proceedButton.setVisibility(View.GONE);
                    slideUpPanel.show();
                    popupLayout.setVisibility(LinearLayout.VISIBLE);
                    // INVISIBLE rather than GONE keeps the button's space in the layout.
                    // onStateChanged makes it visible again when the panel reports GONE.
                    doneButton.setVisibility(View.INVISIBLE);
                }else{
                    // Every other page name shows both proceed buttons, leaving the choice to save
                    // the card to the user.
                    canExit = false;
                    slideUpPanel.show();
                    popupLayout.setVisibility(LinearLayout.VISIBLE);
                    doneButton.setVisibility(View.INVISIBLE);
                }
            } else {
                // This branch is reached only after isValidEmail returned false for the same text,
                // so the test holds and the error is always set.
                if (!PaymentFormFragment.isValidEmail(PaymentFormFragment.emailField.getText().toString().trim())) {
                    PaymentFormFragment.emailField.setError(getResources().getString(R.string.enter_email));
                }
                Dialog dialog = new Dialog(PaymentActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.boom_pay_common_dialog);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    dialog.getWindow().setStatusBarColor(ContextCompat.getColor(PaymentActivity.this, R.color.colorStatus));
                }
                dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(PaymentActivity.this, R.drawable.dialog_bg));
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                Window window = dialog.getWindow();
                lp.copyFrom(window.getAttributes());
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                window.setAttributes(lp);
                dialog.setCanceledOnTouchOutside(false);

                TextView txtHeader = (TextView) dialog.findViewById(R.id.txtHeading);
                txtHeader.setText(getResources().getString(R.string.validationErrors));
                TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
                Button yesBtnDialog = (Button) dialog.findViewById(R.id.btnOk);
                txtMessage.setText(getResources().getString(R.string.enter_email));
                yesBtnDialog.setText(getResources().getString(R.string.ok));

                yesBtnDialog.setOnClickListener(v19 -> {
                    dialog.dismiss();
                });
                dialog.show();

            }

        });

        // Links the overlay's opacity and the popup's visibility to the panel's movement.
        slideUpPanel.setSlideUpListener(new SlideUpPanel.SlideUpListener() {
            @Override
            public void onSlide(float percent) {
                // Fade the overlay view
                overlayView.setAlpha(1 - (percent / 100));
            }

            @Override
            public void onStateChanged(int state) {
                // When the panel is fully hidden, the popup is removed and the done button made
                // visible again, undoing what a passed validation did.
                if (state == View.GONE) {
                    popupLayout.setVisibility(LinearLayout.GONE);
                    doneButton.setVisibility(View.VISIBLE);
                }
            }
        });

         /*Back Press Event*/
        backArrowLayout = (LinearLayout) findViewById(R.id.linear_back);
        // backArrowLayout now points to the linear_back view found just above, replacing the
        // LayImgBackArrow lookup. This arrow always finishes, whatever the value of canExit.
        backArrowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Runs on every return to the screen. It refreshes the balance text and sets the listeners for
     * proceed, save-and-proceed and the back arrow again.
     */
    @Override
    public void onResume() {
        super.onResume();
        final TextView balanceText = (TextView) findViewById(R.id.text_balance);
        // A fresh AppPreferences is created here so the balance read is current, including a
        // balance stored by submitPayment.
        final AppPreferences appPreferences = new AppPreferences(this);
        try {
            // If the stored balance is null or not a number, parseDouble throws, the catch
            // swallows it, and the text stays as it was.
            double balance = Double.parseDouble(appPreferences.getBalance());

            // "#.##" keeps at most two decimals and drops trailing zeros, so 10.0 shows as "10",
            // 12.5 as "12.5" and 3.14159 as "3.14".
            DecimalFormat df = new DecimalFormat("#.##");
            balanceText.setText(df.format(balance));
        } catch (Exception ex) {

        }

        // Closes the panel, asks for confirmation, then pays without saving the card.
        proceedButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hiding the panel triggers onStateChanged, which brings back the done button and
                // removes the popup.
                slideUpPanel.hide();

                Dialog dialog = new Dialog(PaymentActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.boom_pay_common_dialog);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    dialog.getWindow().setStatusBarColor(ContextCompat.getColor(PaymentActivity.this, R.color.colorStatus));
                }
                dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(PaymentActivity.this, R.drawable.dialog_bg));
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                Window window = dialog.getWindow();
                lp.copyFrom(window.getAttributes());
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                window.setAttributes(lp);
                dialog.setCanceledOnTouchOutside(false);


                TextView txtHeader = (TextView) dialog.findViewById(R.id.txtHeading);
                // Uses the resource-id overload of setText, which gives the same result as the
                // getString form used elsewhere.
                txtHeader.setText(R.string.alert);
                TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
                Button yesBtnDialog = (Button) dialog.findViewById(R.id.btnOk);
                // With credits "100" and localPrice "5.00", the text reads "<about_purchase> 100
                // credits <worth> 5.00". A null static value would appear as "null".
                txtMessage.setText(getResources().getString(R.string.about_purchase) + " " + credits + " credits " +getResources().getString(R.string.worth)+ " " + localPrice);
                yesBtnDialog.setText(getResources().getString(R.string.ok));

                // Payment starts only from this OK. Back still cancels the dialog, because only
                // outside touches are blocked, and in that case nothing is charged.
                yesBtnDialog.setOnClickListener(v1 -> {
                    dialog.dismiss();
                    // Reset here so a true value left by "PaymentSetUp" or an earlier
                    // save-and-proceed does not carry into this payment.
                    saveCard = false;
                    // Uses the PaymentInfo object held statically by PaymentFormFragment, not the
                    // text fields themselves.
                    processPayment(PaymentFormFragment.paymentInfo, saveCard);
                });
                dialog.show();
            }
        });

        // Same flow as proceed, except saveCard is true, so on success submitPayment writes the
        // form values to preferences.
        saveAndProceedButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                slideUpPanel.hide();

                Dialog dialog = new Dialog(PaymentActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.boom_pay_common_dialog);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    dialog.getWindow().setStatusBarColor(ContextCompat.getColor(PaymentActivity.this, R.color.colorStatus));
                }
                dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(PaymentActivity.this, R.drawable.dialog_bg));
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                Window window = dialog.getWindow();
                lp.copyFrom(window.getAttributes());
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                window.setAttributes(lp);
                dialog.setCanceledOnTouchOutside(false);


                TextView txtHeader = (TextView) dialog.findViewById(R.id.txtHeading);
                txtHeader.setText(getResources().getString(R.string.alert));
                TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
                Button yesBtnDialog = (Button) dialog.findViewById(R.id.btnOk);
                // Uses the same message format as proceed, so both buttons show an identical
                // confirmation.
                txtMessage.setText(getResources().getString(R.string.about_purchase) + " " + credits + " credits " +getResources().getString(R.string.worth)+ " " + localPrice);
                yesBtnDialog.setText(getResources().getString(R.string.ok));

                yesBtnDialog.setOnClickListener(v1 -> {
                    dialog.dismiss();
                    // Set just before the call; processPayment receives the value as _saveCard and
                    // passes it through the token callback.
                    saveCard = true;
                    processPayment(PaymentFormFragment.paymentInfo, saveCard);
                });
                dialog.show();

            }
        });

         /*Back Press Event*/
        backArrowLayout.setOnClickListener(new View.OnClickListener() {
            // This listener replaces the one set in onCreate on the same linear_back view and
            // behaves the same way, finishing at once.
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Builds a Stripe Card from the form data and validates it locally. If it passes, it shows a
     * progress dialog and asks Stripe for a token asynchronously. On success the token and billing
     * data go to submitPayment; on any failure an error dialog is shown. No network call is made
     * when local validation fails.
     */
    public void processPayment(PaymentInfo paymentInfo, boolean _saveCard) {

        final Card card = new Card(
                paymentInfo.getCardNumber(),
                paymentInfo.getExpMonth(),
                paymentInfo.getExpYear(),
                paymentInfo.getCvc(),
                paymentInfo.getName(),
                paymentInfo.getAddress(),
                null,
                paymentInfo.getCity(),
                null,
                paymentInfo.getZipCode(),
                paymentInfo.getCountry(),
                null
        );


        // validateCard combines the separate checks below. Only when it fails are they run one by
        // one to find which message to show.
        if (card.validateCard()) {
            showProgress();
            // A new Stripe client is created per payment, and the token is requested with the
            // publishable key from AppConfig.
            Stripe stripe = new Stripe(this);
            stripe.createToken(card, AppConfig.paymentKey,new TokenCallback() {
                @Override
                public void onSuccess(Token stripeToken) {
                    // The token id is kept in the field and also passed on directly.
                    token = stripeToken.getId();
                    // The token progress dialog is closed before submitPayment opens its own
                    // LoadingDialog, so the two never stack.
                    hideProgress();
                    // City is passed for both cardCity and cardRegion. The country comes from
                    // userPrefs, not the form. credits is sent as cost, and the DID argument is
                    // userPrefs.getDidNumberContact().
                    submitPayment(token, paymentInfo.getEmail(), paymentInfo.getName(), paymentInfo.getAddress(), paymentInfo.getCity(), paymentInfo.getCity(), paymentInfo.getZipCode(), userPrefs.getCountryCode(), _saveCard, userPrefs.getPhone(), userPrefs.getLinphoneConfigAppId(), credits, userPrefs.getDidNumberContact());
                }
                @Override
                public void onError(Exception e) {
                    // Shows the exception's localized message from the token request, under the
                    // validation-errors heading, then removes the spinner.
                    showErrorDialog(e.getLocalizedMessage());
                    hideProgress();
                }
            });
        } else if (!card.validateNumber()) {
            showErrorDialog("The card number that you entered is invalid");
        } else if (!card.validateExpiryDate()) {
            showErrorDialog("The expiration date that you entered is invalid");
        } else if (!card.validateCVC()) {
            showErrorDialog("The CVC code that you entered is invalid");
        } else {
            // Reached when number, expiry and CVC each pass alone but the combined check still
            // fails.
            showErrorDialog("The card details that you entered are invalid");
        }

    }

    /**
     * Each call makes a new LoadingDialog and overwrites progressHelper. Calls must pair with
     * hideProgress, and this one must come first, because progressHelper starts null.
     */
    private void showProgress() {
        progressHelper = new LoadingDialog(this);
        progressHelper.show();
    }

    /**
     * Dismisses only the dialog created by the latest showProgress.
     */
    private void hideProgress() {
        progressHelper.dismiss();
    }

    /**
     * Shows msg in the shared full-screen dialog layout under the validation-errors heading. OK
     * only dismisses, leaving the form as it is.
     */
    private void showErrorDialog(String msg) {

        Dialog dialog = new Dialog(PaymentActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.boom_pay_common_dialog);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            dialog.getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorStatus));
        }
        dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(PaymentActivity.this, R.drawable.dialog_bg));
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        dialog.setCanceledOnTouchOutside(false);
        TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        TextView txtHeader = (TextView) dialog.findViewById(R.id.txtHeading);
        txtHeader.setText(getResources().getString(R.string.validationErrors));
        Button yesBtnDialog = (Button) dialog.findViewById(R.id.btnOk);
        txtMessage.setText(msg);
        yesBtnDialog.setText(getResources().getString(R.string.ok));

        yesBtnDialog.setOnClickListener(v -> {
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Outside the panel, back finishes the activity. While the panel is open (canExit false), it
     * closes the panel and popup and resets canExit, so a second press finishes.
     */
    @Override
    public void onBackPressed() {

        if (canExit) {
            finish();
        } else {
            popupLayout.setVisibility(LinearLayout.GONE);
            slideUpPanel.hide();
            canExit = true;
        }


    }

    /**
     * Sends the payment to the billing service with Retrofit. It does nothing unless a non-empty
     * app id is stored, and it shows a toast when offline. The response callbacks update the
     * balance, may store the card fields, and show a success or error dialog. Both of those
     * dialogs finish the activity on OK.
     */
    private void submitPayment(final String tokenId, final String cardEmail, final String cardName, final String cardAddress, final String cardCity, final String cardRegion, final String cardZipCode, final String cardCountry, final boolean SaveCard, final String contactNo, final String appId, final String cost, final String didNumberID) {

        AppPreferences appPreferences = new AppPreferences(this);
        // With a null or empty app id, the method returns without a request or a message, after
        // processPayment has already removed its spinner.
        if (appPreferences.getLinphoneConfigAppId() != null && !appPreferences.getLinphoneConfigAppId().isEmpty()) {
            NetworkChecker networkChecker = new NetworkChecker(this);

            if (networkChecker.isConnected()) {
                final LoadingDialog progressDialog = new LoadingDialog(this);
                progressDialog.show();

                // enqueue runs the request in the background and Retrofit delivers the callbacks
                // on Android's main thread, so they can touch views directly.
                BillingServiceFactory.createService(this).submitPayment(tokenId, cardEmail, cardName, cardAddress, cardCity, cardRegion, cardZipCode, cardCountry, SaveCard, contactNo, appId, cost, didNumberID)
                        .enqueue(new Callback<PaymentResponse>() {
                            @Override
                            public void onResponse(Call<PaymentResponse> call, Response<PaymentResponse> response) {
                                Log.e("response", "inside");
                                progressDialog.dismiss();
                                // A 401, a non-successful code or an empty body falls through
                                // every branch. The progress dialog is already gone, no dialog is
                                // shown and the activity stays open.
                                if (response != null && response.code() != 401) {
                                    if (response.isSuccessful() && response.body() != null) {
                                        Log.e("response", "inside");
                                        if (response.body().isSuccess()) {
                                            // The stored balance is replaced only by a non-empty
                                            // value, so a missing balance keeps the old one.
                                            // onResume shows the new value the next time it runs.
                                            if (response.body().getBalance() != null && !response.body().getBalance().isEmpty()) {
                                                appPreferences.setBalance(response.body().getBalance());
                                            }
                                            // Reads the text fields at response time, not the
                                            // values that were sent. Each value is stored as a
                                            // string under its own key, and two flag keys are set
                                            // to "true".
                                            if (SaveCard) {
                                                saveStringPref("CardNumber", PaymentFormFragment.cardNumberField.getText().toString(), PaymentActivity.this);
                                                saveStringPref("CardYear", PaymentFormFragment.cardYearField.getText().toString(), PaymentActivity.this);
                                                saveStringPref("CardMonth", PaymentFormFragment.cardMonthField.getText().toString(), PaymentActivity.this);
                                                saveStringPref("CardCVC", PaymentFormFragment.cvcField.getText().toString(), PaymentActivity.this);
                                                saveStringPref("CardName", PaymentFormFragment.nameField.getText().toString(), PaymentActivity.this);
                                                saveStringPref("CardEmail", PaymentFormFragment.emailField.getText().toString(), PaymentActivity.this);
                                                saveStringPref("CardAddress", PaymentFormFragment.addressField.getText().toString(), PaymentActivity.this);
                                                saveStringPref("CardCity", PaymentFormFragment.cityField.getText().toString(), PaymentActivity.this);
                                                saveStringPref("CardZipCode", PaymentFormFragment.zipCodeField.getText().toString(), PaymentActivity.this);
                                                // Country comes from PaymentFormFragment.countryCode
                                                // rather than a text field.
                                                saveStringPref("CardCountry", PaymentFormFragment.countryCode, PaymentActivity.this);
                                                saveStringPref("CardDetailsSaveInStripe", "true", PaymentActivity.this);
                                                saveStringPref("CardDetailsSaveInApp", "true", PaymentActivity.this);
                                            }

                                            // The success dialog omits
                                            // setCanceledOnTouchOutside(false), unlike the
                                            // validation dialogs.
                                            Dialog dialog = new Dialog(PaymentActivity.this);
                                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                            dialog.setContentView(R.layout.boom_pay_common_dialog);
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                                                dialog.getWindow().setStatusBarColor(ContextCompat.getColor(PaymentActivity.this, R.color.colorStatus));
                                            }
                                            dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(PaymentActivity.this, R.drawable.dialog_bg));
                                            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                                            Window window = dialog.getWindow();
                                            lp.copyFrom(window.getAttributes());
                                            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                                            window.setAttributes(lp);


                                            TextView txtHeader = (TextView) dialog.findViewById(R.id.txtHeading);
                                            txtHeader.setText(getResources().getString(R.string.success));
                                            TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
                                            Button yesBtnDialog = (Button) dialog.findViewById(R.id.btnOk);
                                            // With message "Payment done" and id "tx1", this shows
                                            // "Payment done Transaction Id =tx1".
                                            txtMessage.setText(response.body().getMessage() + " Transaction Id =" + response.body().getTransactionId());
                                            yesBtnDialog.setText(getResources().getString(R.string.ok));


                                            yesBtnDialog.setOnClickListener(v -> {

                                                dialog.dismiss();
                                                // Finishing after OK returns the user to the
                                                // previous screen once the purchase is confirmed.
                                                finish();
                                            });
                                            dialog.show();
                                        } else {
                                            // A declined payment with a message shows it and
                                            // finishes on OK. With a null message nothing is shown
                                            // and the screen stays open.
                                            if (response.body().getMessage() != null) {
                                                Dialog dialog = new Dialog(PaymentActivity.this);
                                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                dialog.setContentView(R.layout.boom_pay_common_dialog);
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                                                    dialog.getWindow().setStatusBarColor(ContextCompat.getColor(PaymentActivity.this, R.color.colorStatus));
                                                }
                                                dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(PaymentActivity.this, R.drawable.dialog_bg));
                                                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                                                Window window = dialog.getWindow();
                                                lp.copyFrom(window.getAttributes());
                                                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                                                window.setAttributes(lp);


                                                TextView txtHeader = (TextView) dialog.findViewById(R.id.txtHeading);
                                                txtHeader.setText(getResources().getString(R.string.error_occurred));
                                                TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
                                                Button yesBtnDialog = (Button) dialog.findViewById(R.id.btnOk);
                                                txtMessage.setText(response.body().getMessage());
                                                yesBtnDialog.setText(getResources().getString(R.string.ok));


                                                yesBtnDialog.setOnClickListener(v -> {
                                                    dialog.dismiss();
                                                    finish();
                                                });
                                                dialog.show();
                                            }
                                        }
                                    }
                                }
                            }


                            @Override
                            public void onFailure(Call<PaymentResponse> call, Throwable t) {
                                // A network or parsing failure only removes the progress dialog;
                                // the user sees no message and can retry.
                                progressDialog.dismiss();

                            }


                        });
            } else {
                // Shown only when an app id exists but there is no connection.
                Toast.makeText(this, "Please connect internet", Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Writes one string to the app's default SharedPreferences. apply updates memory at once and
     * writes to disk in the background, so repeated calls in a row are cheap.
     */
    private static void saveStringPref(String key, String value, Context context) {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor;
        editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }
}
