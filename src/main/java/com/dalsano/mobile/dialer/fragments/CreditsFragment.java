/*
 * Loads recharge rates from the billing service when its view is built, shows them as a horizontal
 * list, and lets the user confirm a purchase. onCreateView binds the views, which also starts
 * loadRates, then wires the add-credit button. The network callback stores rates and currency,
 * calls showRates and selects the first rate through onItemSelected. That fills the summary views
 * and the selectedCredits and price-string fields, which the button then reads to build a
 * confirmation dialog. The dialog's purchase action starts PaymentOptions. With no network, an
 * error reply, a failed request or an empty list, the recycler is hidden and the horizontal scroll
 * view is shown instead.
 */
package com.dalsano.mobile.dialer.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsano.mobile.dialer.R;
import com.dalsano.mobile.dialer.activities.stripe.PaymentOptions;
import com.dalsano.mobile.dialer.adapters.RateAdapter;
import com.dalsano.mobile.dialer.api.BillingServiceFactory;
import com.dalsano.mobile.dialer.data.AppPreferences;
import com.dalsano.mobile.dialer.data.NetworkChecker;
import com.dalsano.mobile.dialer.listeners.ItemSelectListener;
import com.dalsano.mobile.dialer.models.rates.RateItem;
import com.dalsano.mobile.dialer.models.rates.RateResponse;
import com.dalsano.mobile.dialer.utils.LoadingDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.text.DecimalFormat;
import java.util.List;

public class CreditsFragment extends Fragment implements ItemSelectListener
{

    /**
     * Summary views that onItemSelected rewrites for each selection; addCreditButton opens the
     * purchase dialog.
     */
    private TextView rateView, descriptionView, creditAmountView,addCreditButton;
    private RateAdapter rateAdapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private List<RateItem> rates;
    /**
     * Price strings built by onItemSelected as a formatted number, a space and the currency, then
     * handed to the dialog; currency itself comes from the rate response.
     */
    private String currency,totalPriceText,purchasePriceText,creditPriceText;
    /**
     * Set in onAttach, which runs before onCreateView, so loadRates can use it for the loading
     * dialog.
     */
    private Activity hostActivity;
    private LoadingDialog loadingHelper;
    private HorizontalScrollView scrollView;
    /**
     * Credits of the selected rate; the int default 0 stays until a rate is selected, and while it
     * is 0 the add-credit button shows a toast instead of the dialog.
     */
    private int selectedCredits;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.include_credits, container, false);

        bindViews(view);
        setupAddCreditClick();

        return view;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        hostActivity = activity;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    private void bindViews(View view) {
        addCreditButton = view.findViewById(R.id.tv_add_credit);
        creditAmountView = view.findViewById(R.id.tv_credit_amount);
        descriptionView = view.findViewById(R.id.tv_credit_description);
        rateView = view.findViewById(R.id.tv_credit_rate);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_top);
        scrollView = (HorizontalScrollView)view.findViewById(R.id.scroll_horizontal);
        // Starts hidden; it is shown only as the fallback when no rate list can be displayed.
        scrollView.setVisibility(View.GONE);


        // Runs after every view is found, because the request callbacks toggle scrollView and
        // recyclerView.
        loadRates();


    }

    private void showRates() {
        Log.e("rechargeRateArray" ,""+(rates == null ? 0 : rates.size()));

        // Null and empty lists both take the fallback: scroll view shown, recycler hidden, no
        // adapter built.
        if (rates == null || rates.isEmpty()) {
            scrollView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            return;
        }

        // A fresh adapter is built on each call, with this fragment passed as its
        // ItemSelectListener.
        rateAdapter = new RateAdapter(getActivity(), rates,this);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(rateAdapter);
        recyclerView.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);
    }


    private void setupAddCreditClick() {
        addCreditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hostActivity != null) {
                    // Guards against opening the dialog before any rate has set the price strings.
                    if (selectedCredits>0){

                        showPurchaseDialog(getActivity(),""+selectedCredits,""+creditPriceText,""+totalPriceText,""+purchasePriceText);
                    }
                    else {
                        Toast.makeText(getActivity(), "Please select a rate", Toast.LENGTH_SHORT).show();
                    }

                }
            }
        });
    }

    /**
     * Builds a full-screen, title-less dialog showing the credit count and the three price
     * strings. Cancel only dismisses it, while purchase dismisses it and opens the payment screen.
     */
    private void showPurchaseDialog(Context c,final String credit,final String creditprice,final String totalPrice,final String purchasePrice){
        final Dialog dialog = new Dialog(c);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.boom_purchase_dialog);
        // setStatusBarColor and the system-bar flag exist only from API 21, so older devices skip
        // both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            dialog.getWindow().setStatusBarColor(ContextCompat.getColor(c, R.color.colorStatus));
        }
        dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(c, R.drawable.dialog_bg));
        // Sized after setContentView so the window fills the screen instead of wrapping its
        // content.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // A touch outside the dialog does not close it; the two layouts below are the in-dialog
        // ways out.
        dialog.setCanceledOnTouchOutside(false);


        TextView txtCredits = (TextView) dialog.findViewById(R.id.txtCredits);
        TextView txtCredits_value = (TextView) dialog.findViewById(R.id.txtCredits_value);
        TextView txtpurchase_value = (TextView) dialog.findViewById(R.id.txtPurchase_value);
        TextView txtTotal_value = (TextView) dialog.findViewById(R.id.txtTotal_value);



        txtCredits.setText(credit+" Acme Credits");
        txtCredits_value.setText(creditprice);
        txtTotal_value.setText(totalPrice);
        txtpurchase_value.setText(purchasePrice);

        LinearLayout cancelLayout = (LinearLayout) dialog.findViewById(R.id.layout_cancel);
        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        LinearLayout purchaseLayout = (LinearLayout)dialog.findViewById(R.id.layout_purchase);
        purchaseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
                Intent i = new Intent(getActivity(), PaymentOptions.class);
                // All extras are strings; LocalPrice is the total text with currency, e.g. "12.5
                // EUR".
                i.putExtra("Credits",""+selectedCredits);
                i.putExtra("LocalPrice",""+totalPrice);
                i.putExtra("PageName","Add Credits");
                startActivity(i);
            }
        });

        dialog.show();
    }
    /**
     * Requests the rates for the stored user; with a null or empty access token it returns before
     * any request or view change.
     */
    private void loadRates() {
        try {

            final AppPreferences appPreferences = new AppPreferences(getActivity());
            if (appPreferences.getAccessToken() == null || appPreferences.getAccessToken().isEmpty()) {
                return;
            }

            NetworkChecker networkChecker = new NetworkChecker(getActivity());
            if (networkChecker.isConnected()) {
                // Shown before the request and dismissed at the start of both callbacks.
                loadingHelper = new LoadingDialog(hostActivity);
                loadingHelper.show();
                final Call<RateResponse> rateServiceApiCall = BillingServiceFactory
                        .createService(getActivity())
                        .getRechargeRates(appPreferences.getAccessToken(),appPreferences.getUserId());
                // Retrofit runs the call off the main thread and on Android delivers these
                // callbacks on the main thread, so they may touch views directly.
                rateServiceApiCall.enqueue(new Callback<RateResponse>() {
                    @Override
                    public void onResponse(Call<RateResponse> call, Response<RateResponse> response) {
                        Log.e("response","inside"+response.code());
                        loadingHelper.dismiss();
                        if (response != null) {
                            if (response.code() == 401) {
                                // Unauthorized responses are ignored.
                            } else {

                                // Each branch below that is not a successful body with data swaps
                                // the recycler for the fallback scroll view.
                                if (response.isSuccessful()) {
                                    if (response.body() != null) {
                                        Log.e("response","inside");
                                        if (response.body().isSuccess()) {

                                            // Stored before showRates and onItemSelected, which
                                            // both read these fields.
                                            rates = response.body().getRates();
                                            currency = response.body().getCurrency();
                                            showRates();
                                            // Selects the first rate so the summary views, price
                                            // strings and selectedCredits are filled before the
                                            // button is tapped. With no rate, showRates shows the
                                            // fallback and nothing is selected.
                                            if (rates != null && !rates.isEmpty()) {
                                                onItemSelected(0);
                                            }

                                        } else if (response.body().getMessage() != null) {
                                            Toast.makeText(getActivity(), ""+response.body().getMessage(), Toast.LENGTH_SHORT).show();

                                            scrollView.setVisibility(View.VISIBLE);
                                            recyclerView.setVisibility(View.GONE);
                                        }

                                    } else {
                                        scrollView.setVisibility(View.VISIBLE);
                                        recyclerView.setVisibility(View.GONE);

                                    }
                                }
                                else {

                                    scrollView.setVisibility(View.VISIBLE);
                                    recyclerView.setVisibility(View.GONE);
                                }
                            }
                        }
                        else {
                            scrollView.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onFailure(Call<RateResponse> call, Throwable t) {
                        // Network or parsing failure: the loading dialog closes and the fallback
                        // is shown.
                        loadingHelper.dismiss();
                        scrollView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                        Log.e("response","failer"+t.getMessage());
                    }


                });
            } else {
                // Offline: no request is made and no loading dialog is created.
                Toast.makeText(getActivity(),"Please connect internet", Toast.LENGTH_SHORT).show();
                scrollView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }

        } catch (Exception e) {
        }



    }

    /**
     * Copies the rate at position into the fields and views; position must index into a non-null
     * rates list. With DecimalFormat "#.##" a rate of 4.567 and currency "EUR" give "4.57 EUR",
     * and a total of 10.0 gives "10 EUR", since trailing zeros are dropped.
     */
    @Override
    public void onItemSelected(int position) {
        DecimalFormat df = new DecimalFormat("#.##");
        rateView.setText(df.format(rates.get(position).getRate()) + " " + currency);
        selectedCredits = rates.get(position).getCredits();
        creditPriceText = df.format(rates.get(position).getRate()) + " " + currency;
        descriptionView.setText(rates.get(position).getDescription());
        purchasePriceText = df.format(rates.get(position).getPurchasePrice()) + " " + currency;
        totalPriceText = df.format(rates.get(position).getTotalPrice()) + " " + currency;
        creditAmountView.setText(""+selectedCredits);

    }
}
