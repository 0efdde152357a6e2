/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.cymeza.googleplaygamesservice.Data;

class AppleLoginResult {
}
