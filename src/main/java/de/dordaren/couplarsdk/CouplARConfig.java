package de.dordaren.couplarsdk;

/**
 * Server settings of the SDK.
 */
public class CouplARConfig {

    /**
     * Base URL of the server, without a trailing slash. The Java system property
     * "couplar.baseUrl" overrides the placeholder.
     */
    public static String getBASE_URL() {
        return System.getProperty("couplar.baseUrl", "https://api.example");
    }
}
