package com.dalsano.mobile.dialer.data;

/**
 * Where the app's backend lives. The defaults point at this machine; tests and the start example
 * set them to the backend replacement's ports.
 */
public class AppConfig {

    /** Host of the gRPC services. */
    public static String serverHost = "localhost";
    /** Port of the gRPC services, as decimal text (the callers parse it). */
    public static String serverPort = "50051";
    /** Set by the sign-up screen. */
    public static int configVersion;
    /** Publishable key handed to the card-token service. */
    public static String paymentKey;
    /** Base URL of the billing REST API, ending with '/'. */
    public static String billingBaseUrl = "http://localhost:8080/";
}
