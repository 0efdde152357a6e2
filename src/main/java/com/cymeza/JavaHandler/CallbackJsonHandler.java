package com.cymeza.JavaHandler;

/**
 * Handle json callback from sources.
 */
public interface CallbackJsonHandler {
    /**
     * Handle callback from source. Called after handle result.
     * @param jsonResult The result from any source as json string.
     */
    void onHandleResult(String jsonResult);
}
