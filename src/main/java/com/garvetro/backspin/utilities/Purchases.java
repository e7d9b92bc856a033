package com.garvetro.backspin.utilities;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Settings;

import com.android.vending.billing.IInAppBillingService;
import com.garvetro.backspin.MainActivity;
import com.garvetro.backspin.PurchaseAlertDialog;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * The upgrade: bought through the billing service, or lent by the trial server until the trial
 * expires. Both answers are kept in the UPGRADE_PREFERENCES preferences.
 */
public class Purchases {

    public static boolean hasPurchasedLocal(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(Constants.UPGRADE_PREFERENCES, Context.MODE_PRIVATE);
        return preferences.getBoolean(Constants.UPGRADE_KEY, false)
                || (preferences.getBoolean(Constants.TRIAL_KEY, false)
                && preferences.getLong(Constants.TRIAL_EXPIRATION_KEY, 0) > System.currentTimeMillis());
    }

    /**
     * Starts the billing service's purchase screen for UPGRADE_SKU. Its result comes back to the
     * activity's onActivityResult with UPGRADE_REQUEST_CODE.
     */
    public static void purchaseUpgrade(IInAppBillingService billingService, Activity activity) {
        try {
            Bundle buyIntentBundle = billingService.getBuyIntent(3, activity.getPackageName(), Constants.UPGRADE_SKU, "inapp", "");
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), Constants.UPGRADE_REQUEST_CODE, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    /**
     * After the purchase screen closes, the upgrade is kept only if the billing service lists
     * UPGRADE_SKU among the bought items.
     */
    public static void upgradeResult(IInAppBillingService billingService, Activity activity, int resultCode) {
        if (resultCode != Activity.RESULT_OK)
            return;
        try {
            Bundle ownedItems = billingService.getPurchases(3, activity.getPackageName(), "inapp", null);
            ArrayList<String> skus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            if (ownedItems.getInt("RESPONSE_CODE") == 0 && skus != null && skus.contains(Constants.UPGRADE_SKU)) {
                activity.getSharedPreferences(Constants.UPGRADE_PREFERENCES, Context.MODE_PRIVATE).edit()
                        .putBoolean(Constants.UPGRADE_KEY, true).apply();
                Analytics.trackUpgradeTransaction();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the trial server about this device's trial, keeps its answer and shows the trial's
     * prompts: once when a trial has 7 days or fewer left, once when it has ended.
     */
    public static class TrialCheckTask extends AsyncTask<Void, Void, JSONObject> {
        private MainActivity activity;

        public TrialCheckTask(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            try {
                JSONObject request = new JSONObject();
                request.put(Constants.JSON_TRIAL_DEVICE_ID, Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
                // Setting backspin.trialBaseUrl, read on each check, replaces the server's base address.
                String trialUrl = System.getProperty("backspin.trialBaseUrl", Constants.TRIAL_BASE_URL) + "/trial";
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(trialUrl).openConnection();
                urlConnection.setConnectTimeout(2000);
                urlConnection.setReadTimeout(2000);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = urlConnection.getOutputStream();
                out.write(request.toString().getBytes("UTF-8"));
                out.close();
                JSONObject answer = new JSONObject(new Scanner(urlConnection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
                urlConnection.disconnect();
                return answer;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject answer) {
            if (answer == null)
                return;
            SharedPreferences preferences = activity.getSharedPreferences(Constants.UPGRADE_PREFERENCES, Context.MODE_PRIVATE);
            boolean expired = answer.optBoolean(Constants.JSON_TRIAL_IS_EXPIRED, true);
            int remaining = answer.optInt(Constants.JSON_TRIAL_REMAINING, 0);
            // No answer kept yet counts as a trial, so an expired first answer shows the prompt too.
            boolean hadTrial = preferences.getBoolean(Constants.TRIAL_KEY, true);
            preferences.edit()
                    .putBoolean(Constants.TRIAL_KEY, !expired)
                    .putLong(Constants.TRIAL_EXPIRATION_KEY, answer.optLong(Constants.JSON_TRIAL_EXPIRATION_DATE, 0))
                    .apply();
            Analytics.trackTrial(!expired);

            if (preferences.getBoolean(Constants.UPGRADE_KEY, false))
                return;
            if (expired) {
                if (hadTrial)
                    new PurchaseAlertDialog(activity).setPostTrial(true).show(Analytics.AFTER_TRIAL);
            } else if (remaining <= 7 && !preferences.getBoolean(Constants.SHOWED_7_DAY_MESSAGE, false)) {
                preferences.edit().putBoolean(Constants.SHOWED_7_DAY_MESSAGE, true).apply();
                new PurchaseAlertDialog(activity).setTrialDaysRemaining(remaining).show(Analytics.TRIAL_DAY_7);
            }
        }
    }
}
