/*
 * Toggles the camera torch when its button is clicked and swaps the button image between flash_on
 * and flash_off. A device without a flash gets a no_flash toast and nothing else changes. With a
 * flash, the current mode decides: torch turns off with exposure compensation 0, and any other
 * mode turns the torch on with compensation -1. The activity's camera field is read directly, and
 * a click does nothing while it is null.
 */
package app.controls;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.brivator.lpr.R;
import com.brivator.lpr.activity.NCNNPlateActivity;

public class FlashToggleListener implements View.OnClickListener {
    public final NCNNPlateActivity activity;

    public FlashToggleListener(NCNNPlateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Log.d(NCNNPlateActivity.getTag(), "flash_btn onClick...");
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            // The no_flash text is looked up by name through getIdentifier at runtime rather than
            // through a generated R field.
            Toast.makeText(activity, activity.getResources().getString(activity.getResources().getIdentifier("no_flash", "string", activity.getPackageName())), Toast.LENGTH_LONG).show();
            return;
        }
        if (activity.camera != null) {
            Camera.Parameters parameters = activity.camera.getParameters();
            // The old background is kept before either branch changes it, so the catch below can
            // restore it.
            Drawable image = view.getBackground();
            if (parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                parameters.setExposureCompensation(0);
                view.setBackground(activity.getResources().getDrawable(R.mipmap.flash_off));
            } else {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                parameters.setExposureCompensation(-1);
                view.setBackground(activity.getResources().getDrawable(R.mipmap.flash_on));
            }
            // A rejected parameter set shows the same no_flash message, and the button gets its
            // image back.
            try {
                activity.camera.setParameters(parameters);
            } catch (Exception e) {
                view.setBackground(image);
                Toast.makeText(activity, activity.getResources().getString(activity.getResources().getIdentifier("no_flash", "string", activity.getPackageName())), Toast.LENGTH_LONG).show();
            }
            // The preview is restarted whether or not setParameters succeeded.
            activity.camera.startPreview();
        }
    }
}
