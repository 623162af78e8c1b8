/*
 * Checks that WXEntryActivity and WXPayEntryActivity are declared exported in the manifest under
 * the package-qualified names of their classes, and that each one finishes already in onCreate.
 * The pay screen also leaves RESULT_CANCELED as its result.
 */
package com.android.hx.park.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXCallbackTest {

    @Test
    public void weChatScreensAreExportedUnderTheirFixedNamesAndStart() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        for (Class<? extends Activity> screen : List.of(WXEntryActivity.class, WXPayEntryActivity.class)) {
            // getActivityInfo throws NameNotFoundException for a component missing from the
            // manifest, so a renamed or moved class fails here.
            ActivityInfo info = pm.getActivityInfo(new ComponentName("com.android.hx.park", screen.getName()), 0);
            assertTrue(info.exported);
            // Only create is run, so isFinishing being true shows the screen finishes during
            // onCreate.
            Activity started = Robolectric.buildActivity(screen).create().get();
            assertTrue(started.isFinishing());
        }
        Activity pay = Robolectric.buildActivity(WXPayEntryActivity.class).create().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());
    }
}
