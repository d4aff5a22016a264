/*
 * Holds connection settings for a client, namely organization, application, base URL, client
 * credentials and an access token, beside static URL constants for a production and a local
 * server. baseUrl starts at PRODUCTION_URL and changes only when a non-null URL is passed to the
 * constructor or setBaseUrl is called.
 */
package sdk.client;

import sdk.client.entity.User;

public class SdkConfig {

    public static boolean debug = false;
    public static String PRODUCTION_URL = "https://api.usergrid.com";
    public static String LOCAL_URL = "http://localhost:8080";
    /**
     * Built once when the class loads, so assigning LOCAL_URL later does not change it.
     */
    public static String LOCAL_ROOT_URL = LOCAL_URL + "/ROOT";
    public static String DEFAULT_URL = LOCAL_URL;
    private String organization;
    private String application;
    private String clientId;
    private String clientSecret;
    private String baseUrl = PRODUCTION_URL;
    private User currentUser = null;
    private String accessToken = null;
    private String clientName = null;
    private ClientSession defaultUser = null;


    public SdkConfig() {
        init();
    }


    public SdkConfig(String organization, String application, String baseUrl) {
        // init runs before organization and application are set, so an override sees both as null.
        init();
        this.organization = organization;
        this.application = application;
        if (baseUrl != null) {
            this.setBaseUrl(baseUrl);
        }
    }

    /**
     * Empty hook that both constructors call first.
     */
    public void init() {
    }


    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }


    public void setClientId(String clientId) {
        this.clientId = clientId;
    }


    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getAccessToken() {
        return this.accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }


}
