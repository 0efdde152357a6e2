/*
 * Holds string constants that name callback methods for the outcomes of login, credential loading
 * and data loading.
 */
package com.cymeza.googleplaygamesservice;

public class GooglePlayGamesServiceCallbackMethods {
    public static final String LOGIN_SUCCESS = "OnLoginSuccess";
    public static final String LOGIN_FAILED = "OnLoginFailed";
    /**
     * Only login has a canceled outcome; the other two report just success or failure.
     */
    public static final String LOGIN_CANCELED = "OnLoginCanceled";
    public static final String CREDENTIALS_LOADED_FAILED = "OnCredentialsLoadedFailed";
    public static final String CREDENTIALS_LOADED_SUCCESS = "OnCredentialsLoadedSuccess";
    public static final String DATA_LOADED_FAILED = "OnDataLoadedFailed";
    public static final String DATA_LOADED_SUCCESS = "OnDataLoadedSuccess";
}
