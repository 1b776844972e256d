/*
 * Stand-in for the uni-app/Weex host's JSCallback (no registry serves the host SDK).
 * The host hands it to a module method; invoke sends the data back to the JS side.
 */
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);
}
