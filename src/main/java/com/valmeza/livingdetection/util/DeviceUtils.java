/*
 * Sets a brightness override on one activity's window only; the system-wide brightness setting is
 * left as it is.
 */
package com.valmeza.livingdetection.util;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

public class DeviceUtils {
    /**
     * 设置当前页面的屏幕亮度
     * @param brightness 0 ~ 255，255 为最亮
     */
    public static void setScreenBrightness(Activity activity, int brightness) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Example: 128 gives 128 / 255 ≈ 0.502, and 300 is clamped to 255, giving 1.0.
        lp.screenBrightness = Math.max(0, Math.min(255, brightness)) / 255f;
        window.setAttributes(lp);
    }
}
