package com.belsara.caldevik_api.models;

/**
 * The chat access token from getToken, or the error that kept the backend from issuing one.
 */
public class Credentials {
    private String token;
    private String error;

    public String getToken() {
        return token;
    }

    public String getError() {
        return error;
    }
}
