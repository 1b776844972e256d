/*
 * Stand-in for the uni-app/Weex host's WXModule (no registry serves the host SDK).
 * The host sets mWXSDKInstance on each module instance it creates.
 */
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public abstract class WXModule {
    public WXSDKInstance mWXSDKInstance;
}
