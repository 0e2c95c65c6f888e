/*
 * Stand-in for Google Play services' sign-in, which cannot be had here: it gives a token to an
 * account that the device's AccountManager holds and refuses any other. Not Google's code.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {}

    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google"))
            if (account.name.equals(accountName)) return UUID.randomUUID().toString();
        throw new GoogleAuthException("No such account on this device: " + accountName);
    }

    public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
        // The stand-in keeps no tokens, so there is nothing to clear.
    }
}
