// Stand-in for the weex engine under the uni-app runtime (not on these machines): the error a
// failed module registration throws.
package com.taobao.weex.common;

public class WXException extends Exception {
    public WXException(String message) {
        super(message);
    }
}
