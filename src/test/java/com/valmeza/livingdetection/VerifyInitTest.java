package com.valmeza.livingdetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.valmeza.livingdetection.bean.EsLivingTitle;
import com.valmeza.livingdetection.jni.EsLivingDetection;
import com.valmeza.livingdetection.util.AppExecutors;
import com.zenletra.esfaceauth.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** The host calls Init, then verifyInit. */
public class VerifyInitTest extends HostTestBase {

    @Test
    public void initThenVerifyInitAnswersTheEnginesInitMessage() throws Exception {
        module.Init();
        AppExecutors.getInstance().networkIO().submit(() -> { }).get(5, TimeUnit.SECONDS);
        assertTrue(EsLivingDetection.loadLibrarySuccess);
        assertEquals(1, EsLivingDetection.initBlinkModel());

        JSONObject answer = module.verifyInit(json("{\"livingType\":26,\"isRecordVideo\":true}"));

        assertEquals("ELD_SUCCESS", answer.getString("code"));
        JSONObject initMsg = json(answer.getString("data"));
        assertEquals("1.24.0", initMsg.getString("sdkVersion"));
        assertEquals(page.getPackageName(), initMsg.getString("bundleId"));
        assertEquals(page.getString(R.string.app_name), initMsg.getString("appName"));
        assertEquals(64, initMsg.getString("deviceId").length());
        assertTrue(initMsg.getBooleanValue("needVideo"));
        assertEquals(26, EsLivingDetectionManager.sg_currentLivingType);
    }

    @Test
    public void verifyInitErrorAnswers() {
        JSONObject missing = module.verifyInit(json("{\"language\":\"EN\"}"));
        assertEquals("ELD_PARAME_ERROR", missing.getString("code"));
        assertEquals("缺少livingType字段数据", missing.getString("msg"));

        JSONObject zeroDigit = module.verifyInit(json("{\"livingType\":20}"));
        assertEquals("ELD_FAILED", zeroDigit.getString("code"));
        assertFalse(zeroDigit.getString("msg").isEmpty());

        // The host page must be an Activity.
        module.mWXSDKInstance = new WXSDKInstance(RuntimeEnvironment.getApplication());
        assertEquals("ELD_EXCEPTION", module.verifyInit(json("{\"livingType\":2}")).getString("code"));
    }

    @Test
    public void threeDigitStyleColourIsTakenAsItsSixDigitForm() {
        JSONObject answer = module.verifyInit(json("{\"livingType\":2,\"textColor\":\"#aBc\"}"));
        try {
            assertEquals("ELD_SUCCESS", answer.getString("code"));
            assertEquals(Color.parseColor("#aaBBcc"), EsLivingDetectionManager.LivingViewStyleInstance().getTextColor());
        } finally {
            // The style is shared by every later run.
            EsLivingDetectionManager.LivingViewStyleInstance().setTextColor("#222222");
        }
    }

    @Test
    public void languageSwitchesTheTitles() {
        module.verifyInit(json("{\"livingType\":2,\"language\":\"en\"}"));
        String english = EsLivingTitle.getTitleWithTitleEnum("10");
        assertEquals(localized(Locale.ENGLISH, R.string.living_title_blink), english);

        module.verifyInit(json("{\"livingType\":2,\"language\":\"JP\"}"));
        assertEquals(localized(Locale.JAPANESE, R.string.living_title_blink), EsLivingTitle.getTitleWithTitleEnum("10"));

        module.verifyInit(json("{\"livingType\":2,\"language\":\"TCN\"}"));
        assertEquals(localized(Locale.TAIWAN, R.string.living_title_blink), EsLivingTitle.getTitleWithTitleEnum("10"));

        // An unknown language falls back to simplified Chinese.
        module.verifyInit(json("{\"livingType\":2,\"language\":\"XX\"}"));
        String chinese = EsLivingTitle.getTitleWithTitleEnum("10");
        assertEquals(localized(Locale.SIMPLIFIED_CHINESE, R.string.living_title_blink), chinese);
        assertNotEquals(english, chinese);
    }

    private static String localized(Locale locale, int id) {
        Context context = RuntimeEnvironment.getApplication();
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config).getString(id);
    }
}
