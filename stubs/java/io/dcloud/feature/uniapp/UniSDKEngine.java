// Stand-in for the uni-app runtime (DCloud's SDK, not on these machines): the module registry
// that JS looks modules up in by name, filled at the app's start from its plug-in settings file.
package io.dcloud.feature.uniapp;

import android.app.Application;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.common.WXException;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class UniSDKEngine {
    private static final Map<String, Class<?>> modules = new LinkedHashMap<>();

    public static void registerModule(String name, Class<?> moduleClass) throws WXException {
        if (name == null || name.isEmpty() || moduleClass == null) {
            throw new WXException("module name and class are required");
        }
        modules.put(name, moduleClass);
    }

    /**
     * What the runtime does at the app's start: reads assets/dcloud_uniplugins.json, calls each
     * plug-in's hooks class and registers each module it lists.
     */
    public static void loadPlugins(Application application) throws Exception {
        String settings;
        try (InputStream in = application.getAssets().open("dcloud_uniplugins.json")) {
            settings = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JSONArray plugins = JSONObject.parseObject(settings).getJSONArray("nativePlugins");
        for (int i = 0; i < plugins.size(); i++) {
            JSONObject plugin = plugins.getJSONObject(i);
            if (plugin.containsKey("hooksClass")) {
                ((UniAppHookProxy) Class.forName(plugin.getString("hooksClass"))
                        .getDeclaredConstructor().newInstance()).onCreate(application);
            }
            JSONArray modules = plugin.getJSONArray("plugins");
            for (int j = 0; modules != null && j < modules.size(); j++) {
                JSONObject module = modules.getJSONObject(j);
                if ("module".equals(module.getString("type"))) {
                    registerModule(module.getString("name"), Class.forName(module.getString("class")));
                }
            }
        }
    }

    /** The registered module classes by name, in registration order. */
    public static Map<String, Class<?>> getModules() {
        return modules;
    }
}
