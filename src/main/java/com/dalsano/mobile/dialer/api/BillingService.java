/*
 * Retrofit interface whose methods each map to one endpoint relative to the base URL set in
 * BillingServiceFactory; a method only builds a call, which runs when executed or enqueued. The
 * POST methods send form-encoded fields, the GET methods send the token and user id as query
 * parameters.
 */
package com.dalsano.mobile.dialer.api;

import com.dalsano.mobile.dialer.models.card.CardDeleteResponse;
import com.dalsano.mobile.dialer.models.payment.PaymentResponse;
import com.dalsano.mobile.dialer.models.rates.RateResponse;
import com.dalsano.mobile.dialer.models.recharge.RechargeHistoryResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The billing REST API: card payments, credit purchases, the saved card, recharge packages and
 * the recharge history.
 */
public interface BillingService {

    /**
     * Each parameter is sent under the name in its annotation, not its Java name: didNumberID goes
     * out as did_number, and saveCard as true or false.
     */
    @FormUrlEncoded
    @POST("billing/submit-payment")
    Call<PaymentResponse> submitPayment(@Field("token_id") String tokenId, @Field("email") String cardEmail,
                                        @Field("name") String cardName, @Field("address") String cardAddress,
                                        @Field("city") String cardCity, @Field("region") String cardRegion,
                                        @Field("zip_code") String cardZipCode, @Field("country") String cardCountry,
                                        @Field("save_card") boolean saveCard, @Field("contact_no") String contactNo,
                                        @Field("app_id") String appId, @Field("cost") String cost,
                                        @Field("did_number") String didNumberID);

    /**
     * credits is an int and is sent as its decimal text.
     */
    @FormUrlEncoded
    @POST("billing/purchase-credits")
    Call<PaymentResponse> purchaseCredits(@Field("app_id") String appId, @Field("country_code") String countryCode,
                                          @Field("phone") String phone, @Field("credits") int credits,
                                          @Field("did_number") String didNumberContact);

    @FormUrlEncoded
    @POST("billing/delete-card")
    Call<CardDeleteResponse> deleteCard(@Field("phone") String phone, @Field("app_id") String appId);

    /**
     * The token and user id go in the URL's query string rather than a header.
     */
    @GET("billing/recharge-rates")
    Call<RateResponse> getRechargeRates(@Query("token") String token, @Query("user_id") String userId);

    @GET("billing/recharge-history")
    Call<RechargeHistoryResponse> getRechargeHistory(@Query("token") String token, @Query("user_id") String userId);
}
