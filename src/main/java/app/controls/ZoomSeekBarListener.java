/*
 * Maps seek bar progress onto the camera's zoom index each time the bar moves, scaling by the
 * camera's maximum zoom divided by 100. A camera without zoom support gets a long toast instead,
 * and with no camera the change is ignored. Touch start and stop do nothing.
 */
package app.controls;

import android.hardware.Camera;
import android.util.Log;
import android.widget.SeekBar;
import android.widget.Toast;

import com.brivator.lpr.activity.NCNNPlateActivity;

public class ZoomSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    public final NCNNPlateActivity activity;

    public ZoomSeekBarListener(NCNNPlateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
        Log.d(NCNNPlateActivity.getTag(), "seekBar onProgressChanged...");
        if (activity.camera != null) {
            Camera.Parameters parameters = activity.camera.getParameters();
            if (parameters.isZoomSupported()) {
                int max_level = activity.camera.getParameters().getMaxZoom();
                double step_length = max_level / 100.0;
                // The cast truncates: with a maximum zoom of 30 and progress 50 the step is 0.3,
                // giving level 15; progress 33 gives 9.9, which becomes 9.
                int cur_level = (int) (progress * step_length);
                parameters.setZoom(cur_level);
                activity.camera.setParameters(parameters);
            } else {
                Toast.makeText(activity, "不支持调焦", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
