// Stand-in for the uni-app runtime (DCloud's SDK, not on these machines): a JS function handed to
// a module method.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
