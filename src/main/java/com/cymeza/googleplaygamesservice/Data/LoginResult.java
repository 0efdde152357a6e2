/*
 * Builds the JSON strings that are sent to the login callback. Each static factory fills a new
 * LoginResult with a LoginState and its matching payload, then serializes it with Gson under the
 * short keys l, g and e. The states are 1 for success, 0 for logout and 2 for error.
 */
package com.cymeza.googleplaygamesservice.Data;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class LoginResult {

    @SerializedName("l")
    public int LoginState;
    @SerializedName("g")
    public GoogleLoginResult GoogleLoginResult;
    @SerializedName("e")
    public ErrorDescription Error;

    /**
     * Only PlayerId and AuthCode are set, so StatusCode in the g object is always written as 0.
     */
    public static String Success(String playerId, String authCode) {
        final LoginResult loginResult = new LoginResult();
        loginResult.LoginState = 1;
        final GoogleLoginResult googleLoginResult = new GoogleLoginResult();
        googleLoginResult.PlayerId = playerId;
        googleLoginResult.AuthCode = authCode;
        loginResult.GoogleLoginResult = googleLoginResult;
        Gson gson = new Gson();
        return gson.toJson(loginResult);
    }

    /**
     * Gson leaves out null fields by default, so this produces only the state, as {"l":0}.
     */
    public static String Logout() {
        final LoginResult loginResult = new LoginResult();
        loginResult.LoginState = 0;
        Gson gson = new Gson();
        return gson.toJson(loginResult);
    }

    /**
     * Used for failures that have no status code; the message is wrapped in an ErrorDescription
     * under the e key.
     */
    public static String Error(String errorMessage) {
        final LoginResult loginResult = new LoginResult();
        loginResult.LoginState = 2;
        loginResult.Error = new ErrorDescription(errorMessage);
        Gson gson = new Gson();
        return gson.toJson(loginResult);
    }

    /**
     * Same as Error(String), but the status code is also passed into the ErrorDescription.
     */
    public static String Error(String errorMessage, int statusCode) {
        final LoginResult loginResult = new LoginResult();
        loginResult.LoginState = 2;
        loginResult.Error = new ErrorDescription(errorMessage, statusCode);
        Gson gson = new Gson();
        return gson.toJson(loginResult);
    }
}
