package com.dalsano.mobile.dialer.api;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.dalsano.mobile.dialer.data.AppConfig;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the billing API client for the base URL in AppConfig at the time of the call. Its
 * callbacks run on the main thread, since they update the screen.
 */
public class BillingServiceFactory {

    public static BillingService createService(Context context) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppConfig.billingBaseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(ContextCompat.getMainExecutor(context))
                .build();
        return retrofit.create(BillingService.class);
    }
}
