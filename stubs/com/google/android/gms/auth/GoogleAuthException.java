/*
 * Stand-in for Google Play services' sign-in, which cannot be had here: only what
 * GoogleAccountCredential calls. Not Google's code.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
