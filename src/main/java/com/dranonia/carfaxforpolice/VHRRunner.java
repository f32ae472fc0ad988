/*
 * Dismisses the given progress dialog, then opens VHRActivity for the VIN, unless the activity is
 * paused and force is false, in which case nothing is launched.
 */
package com.dranonia.carfaxforpolice;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.dranonia.carfaxforpolice.web_views.vhr.VHRActivity;

public class VHRRunner {

    public static <T extends Activity & PausableActivity> void fetchAndShowVHR(String vin, T activity, Dialog progressDialog, boolean force) {
        progressDialog.dismiss();
        if (activity.isPaused() && !force) {
            return;
        }

        Intent intent = new Intent(activity, VHRActivity.class);
        intent.putExtra("VHR_VIN", vin);
        activity.startActivity(intent);
    }

}
