// Stands in for com.google.android.gms.auth.GoogleAuthUtil, the sign-in through Google Play services.
// Only play-services-auth-base 18.x serves this class; it needs play-services-basement 18.x, with
// which play-services-analytics 8.4.0 (the app's analytics) crashes, so the two cannot share the
// class path. google-api-client-android's GoogleAccountCredential calls getToken for each Drive
// request and clearToken when the server refuses a token. A token is answered for an account of
// type com.google that the device's AccountManager holds, and kept until it is cleared.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class GoogleAuthUtil {
    private static final Map<String, String> tokens = new HashMap<>();

    public static synchronized String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        boolean known = false;
        for (Account account : AccountManager.get(context).getAccountsByType("com.google"))
            known |= account.name.equals(accountName);
        if (!known)
            throw new GoogleAuthException("BadUsername");

        String key = accountName + " " + scope;
        // Tokens here never lapse, and no consent is ever asked, unlike Google Play services,
        // which may throw UserRecoverableAuthException and gives out tokens that expire.
        if (!tokens.containsKey(key))
            tokens.put(key, UUID.randomUUID().toString());
        return tokens.get(key);
    }

    public static synchronized void clearToken(Context context, String token)
            throws GooglePlayServicesAvailabilityException, GoogleAuthException, IOException {
        tokens.values().remove(token);
    }
}
