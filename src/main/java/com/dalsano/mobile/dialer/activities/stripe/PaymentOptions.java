/*
 * Lets the user pay for a credit bundle, passed in as the "Credits" and "LocalPrice" extras,
 * either with a card already saved or by adding a new card. Saved-card state lives in default
 * SharedPreferences as string flags read through getPreference. The saved-card row appears only
 * when "CardDetailsSaveInApp" is "true". Tapping that row asks for confirmation and then calls
 * purchaseCredits, which posts to the billing service and reports the result in a full-screen
 * dialog. Tapping add credit either offers to delete the existing card through deleteCard, which
 * wipes the local card keys in clearCardDetails, or forwards the extras to PaymentActivity.
 */
package com.dalsano.mobile.dialer.activities.stripe;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;

import com.dalsano.mobile.dialer.R;
import com.dalsano.mobile.dialer.api.BillingServiceFactory;
import com.dalsano.mobile.dialer.data.AppPreferences;
import com.dalsano.mobile.dialer.data.NetworkChecker;
import com.dalsano.mobile.dialer.models.card.CardDeleteResponse;
import com.dalsano.mobile.dialer.models.payment.PaymentResponse;
import com.dalsano.mobile.dialer.utils.LoadingDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PaymentOptions extends AppCompatActivity {
    LinearLayout addCreditLayout, backArrowLayout;
    TextView headerText, visaNumberText;
    /**
     * Both values are taken from the extras exactly as sent and are null when the extras are
     * missing. credits is converted to an int only at purchase time.
     */
    String credits, localPrice;
    /**
     * Stays null when there are no extras or no "PageName". The value "DIDNumber" brings in the
     * DID id extra, and "PaymentSetUp" turns the saved-card row into display only.
     */
    String pageName = null;
    /**
     * Stays empty unless the page name is "DIDNumber". It is forwarded to PaymentActivity only in
     * that case.
     */
    String didNumberId = "";

    /**
     * Created in onCreate. purchaseCredits and deleteCard also build their own local
     * AppPreferences, and deleteCard reads the app id through this field.
     */
    AppPreferences session;
    RelativeLayout cardsLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING, WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(PaymentOptions.this, R.color.colorStatus));
        }
        setContentView(R.layout.activity_payment_option);
        session = new AppPreferences(PaymentOptions.this);
        addCreditLayout = findViewById(R.id.layout_addcredit);
        cardsLayout = findViewById(R.id.layout_cards);
        visaNumberText = findViewById(R.id.txt_visanumber);
        backArrowLayout = findViewById(R.id.LayImgBackArrow);
        headerText = findViewById(R.id.header_text);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            credits = extras.getString("Credits");
            localPrice = extras.getString("LocalPrice");
            pageName = extras.getString("PageName");
            // Comparing from the constant side means a null page name is simply not a match.
            if ("DIDNumber".equals(pageName)) {
                try {
                    didNumberId = extras.getString("DIDNumberID");
                } catch (Exception ex) {

                }

            }
        }

        // A missing key comes back as "" from getPreference, so a device with nothing saved keeps
        // the card row in its layout default.
        String cardSaved = getPreference("CardDetailsSaveInApp");

        if (cardSaved.equalsIgnoreCase("true")) {
            cardsLayout.setVisibility(View.VISIBLE);
            String cardNumber = getPreference("CardNumber");
            // Shows only the last four characters of the stored number, so "1234567890123456" is
            // displayed as "x-3456".
            visaNumberText.setText("x-" + cardNumber.substring(cardNumber.length() - 4));
        }

        cardsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the "PaymentSetUp" page the row does nothing when tapped. Elsewhere both
                // flags must be "true", so a card saved in the app but not at the payment provider
                // also ignores the tap.
                if (!"PaymentSetUp".equals(pageName)) {
                    if (getPreference("CardDetailsSaveInApp").equalsIgnoreCase("true")
                            && getPreference("CardDetailsSaveInStripe").equalsIgnoreCase("true")) {

                        final Dialog dialog = new Dialog(PaymentOptions.this);

                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.boom_pay_common_dialog);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Window window = dialog.getWindow();
                            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                            window.setStatusBarColor(ContextCompat.getColor(PaymentOptions.this, R.color.colorStatus));
                        }
                        dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(PaymentOptions.this, R.drawable.dialog_bg));
                        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                        dialog.setCanceledOnTouchOutside(false);

                        TextView alertText = (TextView) dialog.findViewById(R.id.txtHeading);
                        alertText.setText(getResources().getString(R.string.alert));

                        TextView messageText = (TextView) dialog.findViewById(R.id.txtMessage);
                        final Button okBtn = (Button) dialog.findViewById(R.id.btnOk);

                        // Builds the confirmation text from resource strings plus the received
                        // credits and price. With credits "100" and price "5.00" it reads roughly:
                        // about-purchase text, "100 credits", worth text, "5.00".
                        messageText.setText(getResources().getString(R.string.about_purchase) + " " + credits + " credits " + getResources().getString(R.string.worth) + " " + localPrice);
                        okBtn.setText(getResources().getString(R.string.ok));
                        okBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The dialog closes before the purchase starts. A null or
                                // non-numeric credits value makes parseInt throw, which is caught,
                                // so the tap ends with nothing else happening.
                                dialog.dismiss();

                                try {
                                    purchaseCredits(Integer.parseInt(credits));
                                } catch (NumberFormatException nfe) {
                                }
                            }
                        });

                        dialog.show();
                    }
                }
            }
        });

        addCreditLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String cardSaveStatus = getPreference("CardDetailsSaveInApp");
                String cardSaveStatusStripe = getPreference("CardDetailsSaveInStripe");
                // Only one card is kept. When a card is saved in both places, the user must delete
                // it before adding another, so this branch offers deletion instead of the add-card
                // flow.
                if (cardSaveStatus.equalsIgnoreCase("true") && cardSaveStatusStripe.equalsIgnoreCase("true")) {

                    final Dialog dialog = new Dialog(PaymentOptions.this);
                    dialog.setContentView(R.layout.common_dialog_with_close);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    TextView titleText = (TextView) dialog.findViewById(R.id.txtHeading);
                    TextView messageText = (TextView) dialog.findViewById(R.id.txtMessage);
                    Button okBtn = (Button) dialog.findViewById(R.id.btnOk);
                    ImageView close_icon = (ImageView) dialog.findViewById(R.id.closeTxt);

                    titleText.setText(getResources().getString(R.string.add_card));
                    messageText.setText(getResources().getString(R.string.existing_card));

                    okBtn.setText(getResources().getString(R.string.delete));

                    okBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // deleteCard only enqueues the request, so this dialog closes at once
                            // while deleteCard shows its own loading dialog until the reply
                            // arrives.
                            deleteCard();
                            dialog.dismiss();
                        }
                    });

                    close_icon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                } else {
                    // Forwards the purchase details to the card entry screen. A null page name is
                    // sent as "", so PaymentActivity always receives the "PageName" key.
                    if (pageName != null) {
                        Intent intent = new Intent(PaymentOptions.this, PaymentActivity.class);
                        intent.putExtra("Credits", credits);
                        intent.putExtra("LocalPrice", localPrice);
                        intent.putExtra("PageName", pageName);
                        // Only the DID number flow carries a number id along.
                        if (pageName.equals("DIDNumber")) {
                            intent.putExtra("DIDNumberID", didNumberId);
                        }
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(PaymentOptions.this, PaymentActivity.class);
                        intent.putExtra("Credits", credits);
                        intent.putExtra("LocalPrice", localPrice);
                        intent.putExtra("PageName", "");
                        startActivity(intent);
                    }

                    // Finishing after either start keeps this screen off the back stack behind
                    // PaymentActivity.
                    finish();
                }
            }
        });

        backArrowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });


    }

    /**
     * Reads from the default SharedPreferences and returns "" for a missing key, so callers can
     * call equalsIgnoreCase on the result without a null check.
     */
    public String getPreference(String key) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPreferences.getString(key, "");
    }


    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Buys credits with the saved card. It does nothing at all when the stored app id is null or
     * empty, shows a toast when offline, and otherwise enqueues the request. The outcome is
     * handled later in the callback, not on return.
     */
    private void purchaseCredits(int credits) {

        AppPreferences session = new AppPreferences(this);
        if (session.getLinphoneConfigAppId() != null && !session.getLinphoneConfigAppId().isEmpty()) {
            NetworkChecker checker = new NetworkChecker(this);
            if (checker.isConnected()) {
                final LoadingDialog loading = new LoadingDialog(this);
                // Progress dialog
                loading.showLoading();
                // Sends the app id, country code, phone, the whole-number credit count and the DID
                // contact to the billing service in that order.
                Call<PaymentResponse> call = BillingServiceFactory.createService(this).purchaseCredits(session.getLinphoneConfigAppId(), session.getCountryCode(), session.getPhone(), credits, session.getDidNumberContact());
                call.enqueue(new Callback<PaymentResponse>() {
                    @Override
                    public void onResponse(Call<PaymentResponse> call, Response<PaymentResponse> response) {
                        Log.e("response", "inside");
                        loading.hideLoading();
                        // A null response, a 401, any non-2xx status or an empty body falls
                        // through here with only the loading dialog hidden and no message shown.
                        if (response != null && response.code() != 401 && response.isSuccessful() && response.body() != null) {
                            Log.e("response", "inside");
                            PaymentResponse r = response.body();
                            // isSuccess separates a refused payment, reported inside a valid body,
                            // from an accepted one. On success the stored balance is overwritten
                            // only when the server sends a non-empty value, and the balance
                            // screens pick it up in their onResume.
                            if (r.isSuccess()) {
                                // update credits
                                if (response.body().getBalance() != null && !response.body().getBalance().isEmpty())
                                    session.setBalance(response.body().getBalance());
                                // display success
                                final Dialog dialog = new Dialog(PaymentOptions.this);
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setContentView(R.layout.boom_pay_common_dialog);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    Window window = dialog.getWindow();
                                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                                    window.setStatusBarColor(ContextCompat.getColor(PaymentOptions.this, R.color.colorStatus));
                                }
                                dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(PaymentOptions.this, R.drawable.dialog_bg));
                                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

                                TextView alertText = (TextView) dialog.findViewById(R.id.txtHeading);
                                alertText.setText(getResources().getString(R.string.success));

                                TextView messageText = (TextView) dialog.findViewById(R.id.txtMessage);
                                Button okBtn = (Button) dialog.findViewById(R.id.btnOk);

                                // Puts the server message and the transaction id on one line under
                                // the success heading.
                                messageText.setText(response.body().getMessage() + " " + "Transaction Id =" + response.body().getTransactionId());
                                okBtn.setText(getResources().getString(R.string.ok));
                                okBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        // Closing the success dialog also closes this screen,
                                        // returning to whichever screen opened it.
                                        finish();
                                    }
                                });

                                dialog.show();
                            } else {
                                // display error
                                if (r.getMessage() != null) {
                                    // Reached only when the refused result carries a message. A
                                    // refusal without one shows nothing, and the screen stays
                                    // open.
                                    final Dialog dialog = new Dialog(PaymentOptions.this);
                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    dialog.setContentView(R.layout.boom_pay_common_dialog);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        Window window = dialog.getWindow();
                                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                                        window.setStatusBarColor(ContextCompat.getColor(PaymentOptions.this, R.color.colorStatus));
                                    }
                                    dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(PaymentOptions.this, R.drawable.dialog_bg));
                                    dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

                                    TextView alertText = (TextView) dialog.findViewById(R.id.txtHeading);
                                    alertText.setText(getResources().getString(R.string.error_occurred));

                                    TextView messageText = (TextView) dialog.findViewById(R.id.txtMessage);
                                    Button okBtn = (Button) dialog.findViewById(R.id.btnOk);

                                    messageText.setText(response.body().getMessage());
                                    okBtn.setText(getResources().getString(R.string.ok));
                                    okBtn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    });

                                    dialog.show();
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<PaymentResponse> call, Throwable t) {
                        // On a network failure or an unreadable reply, only the spinner is hidden.
                        // No message appears, and the user can tap again.
                        loading.hideLoading();
                    }
                });
            } else {
                // handle internet
                Toast.makeText(this, "Please connect internet", Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Asks the billing service to remove the stored card for this phone and app id. When offline
     * it returns without any toast.
     */
    private void deleteCard() {

        NetworkChecker checker = new NetworkChecker(this);
        if (checker.isConnected()) {
            AppPreferences session = new AppPreferences(this);
            final LoadingDialog loading = new LoadingDialog(this);
            // Progress dialog
            loading.showLoading();
            Call<CardDeleteResponse> call = BillingServiceFactory.createService(this).deleteCard(session.getPhone(), this.session.getLinphoneConfigAppId());
            call.enqueue(new Callback<CardDeleteResponse>() {
                @Override
                public void onResponse(Call<CardDeleteResponse> call, Response<CardDeleteResponse> response) {
                    Log.e("response", "inside");
                    loading.hideLoading();
                    // A 401 is ignored entirely, and the local card details are kept.
                    if (response != null && response.code() != 401) {
                        // A 404 counts as the card already being gone on the server. Local details
                        // are cleared with no dialog, so the screen stays open.
                        if (response.code() == 404) {
                            clearCardDetails();
                        } else if (response.isSuccessful() && response.body() != null) {
                            Log.e("response", "inside");
                            CardDeleteResponse r = response.body();
                            if (r.isSuccess()) {
                                // Local keys are cleared before the dialog is built, so the stored
                                // state is already reset even if the user leaves without tapping
                                // OK.
                                clearCardDetails();
                                // display success
                                final Dialog dialog = new Dialog(PaymentOptions.this);
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setContentView(R.layout.boom_pay_common_dialog);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    Window window = dialog.getWindow();
                                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                                    window.setStatusBarColor(ContextCompat.getColor(PaymentOptions.this, R.color.colorStatus));
                                }
                                dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(PaymentOptions.this, R.drawable.dialog_bg));
                                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

                                TextView alertText = (TextView) dialog.findViewById(R.id.txtHeading);
                                alertText.setText(getResources().getString(R.string.delete));

                                TextView messageText = (TextView) dialog.findViewById(R.id.txtMessage);
                                Button okBtn = (Button) dialog.findViewById(R.id.btnOk);

                                messageText.setText(response.body().getMessage());
                                okBtn.setText(getResources().getString(R.string.ok));
                                okBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });

                                dialog.show();
                            } else {
                                // display error
                                if (r.getMessage() != null) {
                                    // A refused delete shows a toast instead of a dialog. The
                                    // screen stays open and the local card is kept.
                                    Toast.makeText(PaymentOptions.this, "" + r.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<CardDeleteResponse> call, Throwable t) {
                    // A failed request leaves the saved card as it was. Only the loading dialog is
                    // hidden.
                    loading.hideLoading();
                }
            });
        }
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * getPreference call right afterwards already sees the new value.
     */
    private static void savePreference(String key, String values, Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, values);
        editor.apply();
    }

    /**
     * Sets both saved-card flags to "false" and blanks every stored card field, twelve keys in
     * all. After this, add credit goes straight to PaymentActivity instead of offering deletion.
     */
    private void clearCardDetails() {
        savePreference("CardDetailsSaveInApp", "false", this);
        savePreference("CardDetailsSaveInStripe", "false", this);
        savePreference("CardNumber", "", this);
        savePreference("CardYear", "", this);
        savePreference("CardMonth", "", this);
        savePreference("CardCVC", "", this);
        savePreference("CardName", "", this);
        savePreference("CardEmail", "", this);
        savePreference("CardAddress", "", this);
        savePreference("CardCity", "", this);
        savePreference("CardZipCode", "", this);
        savePreference("CardCountry", "", this);
    }
}
