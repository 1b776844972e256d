/*
 * Base class for the Robolectric tests of the module. Before each test it starts a fresh
 * StandInServer, resets the manager's static flags and the activity's static instance, builds a
 * plain host Activity, sets up logging, and attaches a new module to a WXSDKInstance on that page.
 * The server is stopped after each test. The helpers follow the usual order: the test calls
 * verifyInit, start calls startLivingDetect, openScreen launches the detection activity with
 * permissions and a camera, and runUntilAnswer feeds frames until the callback answers.
 */
package com.valmeza.livingdetection;

import android.Manifest;
import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.valmeza.livingdetection.activity.FaceAuthActivity;
import com.valmeza.livingdetection.example.Device;
import com.valmeza.livingdetection.stubs.StandInServer;
import com.valmeza.livingdetection.uniappmodule.EsLivingDetectionModule;
import com.valmeza.livingdetection.util.LogManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A host page with the module on it, as the uni-app host joins them, plus the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {
    protected StandInServer server;
    protected Activity page;
    protected EsLivingDetectionModule module;
    protected ActivityController<FaceAuthActivity> screenController;
    /** Every answer the module gave through startLivingDetect's callback. */
    protected final List<JSONObject> answers = new CopyOnWriteArrayList<>();

    @Before
    public void setUpHost() throws Exception {
        server = new StandInServer();
        // The manager keeps its flags in statics; each test starts from the defaults.
        EsLivingDetectionManager.isRunning = false;
        EsLivingDetectionManager.s_isAutoUploadVerifyMsg = false;
        EsLivingDetectionManager.s_isOpenVideoRecorder = false;
        EsLivingDetectionManager.s_isUseStrictMode = true;
        // This is static too, so it is cleared for the same reason as the flags.
        FaceAuthActivity.currentInstance = null;
        page = Robolectric.buildActivity(Activity.class).setup().get();
        LogManager.init(page, false);
        module = new EsLivingDetectionModule();
        module.mWXSDKInstance = new WXSDKInstance(page);
    }

    @After
    public void tearDownHost() {
        server.stop();
    }

    protected static JSONObject json(String text) {
        return JSONObject.parseObject(text);
    }

    /** A token JSON whose baseURL points at the stand-in server, with extra fields "k", v, ... */
    protected String token(Object... fields) {
        // The true flag keeps fastjson's keys in insertion order, so equal arguments give
        // identical strings, which tests compare with the token the callback returns.
        JSONObject token = new JSONObject(true);
        token.put("token", "dGVzdC10b2tlbi0wMDE=");
        token.put("baseURL", server.url());
        // Fields are taken in pairs, and with an odd count the last key is dropped; for example,
        // token("isUseStrictMode", 0) adds one field.
        for (int i = 0; i + 1 < fields.length; i += 2) {
            token.put((String) fields[i], fields[i + 1]);
        }
        return token.toJSONString();
    }

    /** Calls startLivingDetect; the callback's answers land in answers. */
    protected void start(String token) {
        JSONObject options = new JSONObject();
        // A null token leaves the key out entirely, so the module sees no token.
        if (token != null) options.put("token", token);
        options.put("cameraID", "FRONT");
        // Every callback result is appended, so answers keeps the order in which the module
        // replied.
        module.startLivingDetect(options, data -> answers.add((JSONObject) data));
    }

    /** The device opens the started screen with the camera permission (and microphone) granted. */
    protected FaceAuthActivity openScreen() {
        Device.grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Camera id "1" is registered before the launch so the screen finds a camera to open.
        Device.addCamera("1");
        screenController = Device.launchStartedActivity();
        FaceAuthActivity screen = screenController.get();
        Device.surfaceReady(screen);
        return screen;
    }

    /** Feeds frames of this brightness until the callback answers; returns the answer. */
    protected JSONObject runUntilAnswer(FaceAuthActivity screen, int luma) {
        // Frames are fed until an answer arrives or 20000 ms pass, then the looper is idled for up
        // to another 20000 ms in case the answer is still queued.
        Device.feedUntil(Device.camera(screen), luma, 30, 20000, () -> !answers.isEmpty());
        Device.idleUntil(() -> !answers.isEmpty(), 20000);
        // Returns null when nothing answered within both waits.
        return answers.isEmpty() ? null : answers.get(0);
    }
}
