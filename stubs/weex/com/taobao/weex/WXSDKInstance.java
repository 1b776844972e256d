/*
 * Stand-in for the uni-app/Weex host's WXSDKInstance (no registry serves the host SDK).
 * Only what the module uses: the page's context.
 */
package com.taobao.weex;

import android.content.Context;

public class WXSDKInstance {
    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
