/*
 * Shows the upgrade prompt. Callers chain setPostTrial or setTrialDaysRemaining before show, which
 * records an upgrade impression under the given source and shows the purchase layout as the
 * dialog's content. For trial cases, show rewrites the title and puts trial text before the
 * existing features text. Both the upgrade and cancel buttons close the dialog, and upgrade first
 * starts a purchase through the activity's billing service.
 */
package com.garvetro.backspin;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.garvetro.backspin.utilities.Analytics;
import com.garvetro.backspin.utilities.Purchases;

public class PurchaseAlertDialog {
    private boolean postTrial;
    private MainActivity activity;
    private AlertDialog dialog;
    /**
     * -1 means no trial countdown; any other value selects the "ending soon" text.
     */
    private int trialDaysRemaining = -1;

    public PurchaseAlertDialog(MainActivity activity) {
        this.activity = activity;
    }

    public PurchaseAlertDialog setPostTrial(boolean postTrial) {
        this.postTrial = postTrial;
        return this;
    }

    public PurchaseAlertDialog setTrialDaysRemaining(int daysRemaining) {
        this.trialDaysRemaining = daysRemaining;
        return this;
    }

    public void show(String source) {
        final View popupView = activity.getLayoutInflater().inflate(R.layout.purchase_popup, null);
        Analytics.trackUpgradeImpression(source);
        // The builder sets nothing, so the dialog is shown empty and the inflated view then
        // becomes its whole content.
        dialog = new AlertDialog.Builder(activity).show();
        dialog.setContentView(popupView);

        // Post-trial takes priority when both settings are given; each branch keeps the layout's
        // own features text after the added message.
        if (postTrial) {
            ((TextView) popupView.findViewById(R.id.promptTitleTV)).setText("Trial of paid features has ended");
            TextView featuresTV = ((TextView) popupView.findViewById(R.id.featuresTV));
            featuresTV.setText(activity.getString(R.string.post_trial_message) + "\n\n" + featuresTV.getText());
        }
        else if (trialDaysRemaining != -1) {
            ((TextView) popupView.findViewById(R.id.promptTitleTV)).setText("Trial of features ending soon");
            TextView featuresTV = ((TextView) popupView.findViewById(R.id.featuresTV));
            // Only exactly 1 uses the singular: 1 gives "You have 1 day left", and 3 gives "You
            // have 3 days left".
            featuresTV.setText("You have " + (trialDaysRemaining == 1 ? trialDaysRemaining + " day " : trialDaysRemaining + " days ") + "left on your free trial of premium features. After that you can upgrade or use the basic version for free."
                    + "\n\nBenefits of Upgrading:\n" + featuresTV.getText());
        }

        popupView.findViewById(R.id.upgrade_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The prompt closes right after the purchase flow starts, whatever its outcome.
                Purchases.purchaseUpgrade(activity.getBillingService(), activity);
                dialog.dismiss();
            }
        });

        popupView.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }
}
