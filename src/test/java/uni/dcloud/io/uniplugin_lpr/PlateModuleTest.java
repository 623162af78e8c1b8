/*
 * Checks the uni-app plate module under Robolectric. Loading the plug-ins registers its modules,
 * and startPlate opens NCNNPlateActivity for a result with request code 1000 and the options as a
 * JSON string. onActivityResult turns only a successful result for that code into one JSON answer
 * for the JS callback. The answers list collects whatever the callback receives, so each test
 * reads it after its calls.
 */
package uni.dcloud.io.uniplugin_lpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;
import com.brivator.lpr.activity.NCNNPlateActivity;
import com.example.handheldprint.NewpasPrintModule;

import io.dcloud.feature.uniapp.UniSDKEngine;
import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlateModuleTest {
    /**
     * JUnit makes a new test instance for each test method, so every test starts with an empty
     * list.
     */
    private final List<Object> answers = new ArrayList<>();

    /**
     * bindInstance supplies the context that startPlate starts activities from. An Activity host
     * can start the scanner; the Application context is used where no start is expected.
     */
    private PlateModule moduleOn(android.content.Context context) {
        PlateModule module = new PlateModule();
        module.bindInstance(new UniSDKInstance(context));
        return module;
    }

    @Test
    public void pluginStartRegistersBothModulesAndSubProcessNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The registry is static and outlives each test, so it is emptied first; that way only
        // what the plug-in settings file registers is checked.
        UniSDKEngine.getModules().clear();
        UniSDKEngine.loadPlugins(app);
        assertEquals(PlateModule.class, UniSDKEngine.getModules().get("PlateModule"));
        assertEquals(NewpasPrintModule.class, UniSDKEngine.getModules().get("NewpasPrintModule"));

        UniSDKEngine.getModules().clear();
        // A sub-process start must register nothing, so the emptied registry stays empty.
        new PlateModule_AppProxy().onSubProcessCreate(app);
        assertTrue(UniSDKEngine.getModules().isEmpty());
    }

    @Test
    public void startPlateStartsTheScannerForResultWithTheOptions() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        moduleOn(host).startPlate(JSONObject.parseObject("{\"accuracy\":0.5}"), answers::add);

        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(NCNNPlateActivity.class.getName(), started.intent.getComponent().getClassName());
        // 1000 is the request code that onActivityResult later matches.
        assertEquals(1000, started.requestCode);
        // The options travel as a JSON string extra and are parsed back here, so 0.5 must survive
        // the round trip exactly.
        assertEquals(0.5, JSONObject.parseObject(started.intent.getStringExtra("options")).getDoubleValue("accuracy"), 0);
    }

    @Test
    public void startPlateWithoutCallbackOrActivityStartsNothing() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        moduleOn(host).startPlate(new JSONObject(), null);
        assertNull(shadowOf(host).getNextStartedActivity());

        Application app = RuntimeEnvironment.getApplication();
        moduleOn(app).startPlate(new JSONObject(), answers::add);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void activityResultReachesTheCallbackAndOthersDoNot() {
        PlateModule module = moduleOn(RuntimeEnvironment.getApplication());
        // With an Application context no scanner opens, yet the callback is still kept, because
        // the successful result below reaches it.
        module.startPlate(new JSONObject(), answers::add);

        // A cancelled result, a different request code and a successful result with no intent each
        // leave the callback uncalled.
        module.onActivityResult(1000, Activity.RESULT_CANCELED, new Intent());
        module.onActivityResult(1001, Activity.RESULT_OK, new Intent());
        module.onActivityResult(1000, Activity.RESULT_OK, null);
        assertTrue(answers.isEmpty());

        module.onActivityResult(1000, Activity.RESULT_OK,
                new Intent().putExtra("number", "沪A12345").putExtra("color", "蓝色"));
        // The answer carries the number and colour extras, and an empty image string because the
        // intent holds no image.
        JSONObject expected = new JSONObject(new HashMap<>());
        expected.put("number", "沪A12345");
        expected.put("color", "蓝色");
        expected.put("image", "");
        // List.of checks that the callback ran exactly once, with just this object.
        assertEquals(List.of(expected), answers);
    }

    @Test
    public void bitmapToBase64GivesAJpegThatDecodesBack() {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        byte[] jpeg = Base64.decode(PlateModule.bitmapToBase64(bitmap), Base64.DEFAULT);
        // Every JPEG stream starts with the marker bytes FF D8.
        assertEquals((byte) 0xff, jpeg[0]);
        assertEquals((byte) 0xd8, jpeg[1]);
        Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The decoded size must match the 40x30 source, so the encoding keeps the full picture.
        assertEquals(40, decoded.getWidth());
        assertEquals(30, decoded.getHeight());
        // A null bitmap gives null, not an exception.
        assertNull(PlateModule.bitmapToBase64(null));
    }
}
