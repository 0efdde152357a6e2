/*
 * Holds the Google part of a login result, which Gson writes under the short keys a, p and c.
 */
package com.cymeza.googleplaygamesservice.Data;

import com.google.gson.annotations.SerializedName;

class GoogleLoginResult {
    @SerializedName("a")
    public String AuthCode;
    @SerializedName("p")
    public String PlayerId;
    @SerializedName("c")
    public int StatusCode;
}
