/*
 * Stand-in for the Play Store's in-app billing service (IInAppBillingService, in-app billing
 * version 3, which an app reaches by binding to com.android.vending). No package serves it.
 * Only the members the app calls. It answers every purchase unpaid: only a test's own call to
 * setBought makes the purchases asked for afterwards count as bought.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;

public class IInAppBillingService {
    private static boolean bought;
    private static ArrayList<String> ownedSkus = new ArrayList<String>();
    private Context context;

    public IInAppBillingService(Context context) {
        this.context = context;
    }

    /**
     * Called only by tests. False also forgets what was bought.
     */
    public static void setBought(boolean bought) {
        IInAppBillingService.bought = bought;
        if (!bought)
            ownedSkus.clear();
    }

    /**
     * Answers the purchase screen for sku as BUY_INTENT. The sku is owned afterwards only while
     * setBought(true) holds.
     */
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
        if (bought && !ownedSkus.contains(sku))
            ownedSkus.add(sku);
        Intent purchaseIntent = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("ITEM_ID", sku);
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchaseIntent, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    /**
     * Answers the skus owned, as INAPP_PURCHASE_ITEM_LIST.
     */
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(ownedSkus));
        return bundle;
    }
}
