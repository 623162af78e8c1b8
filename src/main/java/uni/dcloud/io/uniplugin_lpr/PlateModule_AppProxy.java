/*
 * Registers PlateModule with the uni-app engine under the name "PlateModule" when the application
 * is created, so JavaScript can load it by that name. Sub-process creation does nothing.
 */
package uni.dcloud.io.uniplugin_lpr;

import android.app.Application;
import android.util.Log;

import com.taobao.weex.common.WXException;

import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.UniSDKEngine;

public class PlateModule_AppProxy implements UniAppHookProxy {
    @Override
    public void onCreate(Application application) {

        Log.i("PlateModule_AppProxy","onCreate...");
        // 注册模块
        try {
            // A registration failure is only logged, leaving the module unavailable to JavaScript.
            UniSDKEngine.registerModule("PlateModule", PlateModule.class);
        } catch (WXException e) {
            Log.e("PlateModule_AppProxy", "WXException : ", e);
            e.printStackTrace();
        }
    }

    @Override
    public void onSubProcessCreate(Application application) {
    }
}
