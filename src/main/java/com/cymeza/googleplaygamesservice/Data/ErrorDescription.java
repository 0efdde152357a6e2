package com.cymeza.googleplaygamesservice.Data;

import com.google.gson.annotations.SerializedName;

/**
 * The "e" part of an error LoginResult. The status code is null, so left out, when only a message
 * is known.
 */
class ErrorDescription {
    @SerializedName("m")
    public String Message;
    @SerializedName("c")
    public Integer StatusCode;

    ErrorDescription(String message) {
        Message = message;
    }

    ErrorDescription(String message, int statusCode) {
        Message = message;
        StatusCode = statusCode;
    }
}
