// Stand-in for the uni-app runtime (DCloud's SDK, not on these machines): the module registry
// that JS looks modules up in by name.
package io.dcloud.feature.uniapp;

import com.taobao.weex.common.WXException;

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

    /** The registered module classes by name, in registration order. */
    public static Map<String, Class<?>> getModules() {
        return modules;
    }
}
