/*
 * Forwards a click on the view it is attached to into the activity's onBackPressed, so the button
 * behaves like pressing back.
 */
package app.controls;

import android.view.View;

import com.brivator.lpr.activity.NCNNPlateActivity;

public class BackButtonListener implements View.OnClickListener {
    public final NCNNPlateActivity activity;

    public BackButtonListener(NCNNPlateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.onBackPressed();
    }
}
