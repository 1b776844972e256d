/*
 * Runs one scripted session of the module against StandInServer inside a Robolectric test, started
 * from a plain main method. main passes the options path through a system property, hostPage
 * parses it and owns the server's lifetime, and run calls the module in host order. It plays the
 * device through Device only while startLivingDetect has not answered yet. The token is built from
 * the options with the server's URL, and the same token string goes to both startLivingDetect and
 * getLivingDetectVideo.
 */
package com.valmeza.livingdetection.example;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.valmeza.livingdetection.activity.FaceAuthActivity;
import com.valmeza.livingdetection.camera.CameraHelper;
import com.valmeza.livingdetection.stubs.StandInServer;
import com.valmeza.livingdetection.uniappmodule.EsLivingDetectionModule;
import com.zenletra.esfaceauth.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Does the uni-app host's part, and the device's, under Robolectric: a host page (an Activity),
 * a WXSDKInstance on it and the module; then Init, verifyInit, startLivingDetect and
 * getLivingDetectVideo with the options from the JSON file given on the command line. Every answer
 * and callback of the module is printed, and the back button's icon when one was given (exitIcon).
 * The token's baseURL (and the OSS policy's host, with "ossUpload": true) point at the stand-in
 * server.
 *
 * Options: verifyInit (the verifyInit options), token (the token's fields; without it no token is
 * passed), cameraID, grantPermissions (default true), frameLuma (frame brightness 0..255,
 * default 128).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    private JSONObject options;

    public static void main(String[] args) {
        // The page runs in Robolectric's sandbox, which loads this class anew: hand the file on by name.
        System.setProperty("example.options", args[0]);
        // JUnitCore runs hostPage under RobolectricTestRunner, which supplies the Android classes.
        Result result = new JUnitCore().run(ExampleHost.class);
        result.getFailures().forEach(f -> System.out.println("example failed: " + f.getTrace()));
        // Exit status is 0 only when hostPage passed, and 1 for any failure.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void hostPage() throws Exception {
        options = JSONObject.parseObject(new String(Files.readAllBytes(Paths.get(System.getProperty("example.options"))),
                StandardCharsets.UTF_8));
        StandInServer server = new StandInServer();
        try {
            run(server);
        } finally {
            // The server stops even when the run throws.
            server.stop();
        }
    }

    private void run(StandInServer server) {
        // A bare Activity, set up through resume, is the page the WXSDKInstance wraps.
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        EsLivingDetectionModule module = new EsLivingDetectionModule();
        // Set straight on the field before any module call.
        module.mWXSDKInstance = new WXSDKInstance(page);

        module.Init();
        print("verifyInit", module.verifyInit(options.getJSONObject("verifyInit")));

        JSONObject start = new JSONObject();
        if (options.containsKey("cameraID")) start.put("cameraID", options.getString("cameraID"));
        String token = token(server);
        if (token != null) start.put("token", token);
        AtomicReference<Object> answer = new AtomicReference<>();
        // If answer is already set when this call returns, the device steps below are skipped
        // entirely.
        module.startLivingDetect(start, data -> {
            answer.set(data);
            print("startLivingDetect callback", data);
        });

        FaceAuthActivity screen = null;
        if (answer.get() == null) {
            // grantPermissions defaults to true: only an explicit false denies.
            boolean grant = !options.containsKey("grantPermissions") || options.getBooleanValue("grantPermissions");
            if (grant) {
                Device.grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
            } else {
                Device.deny(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
            }
            // Id "1" becomes the front camera and "0" the back one.
            Device.addCamera("1");
            Device.addCamera("0");
            ActivityController<FaceAuthActivity> launched = Device.launchStartedActivity();
            // null when the module started no activity.
            screen = launched == null ? null : launched.get();
            if (screen != null && !grant) {
                // The screen asked for the permissions; the user says no.
                Device.answerPermissionRequest(screen, false);
            }
        }
        // answer is checked again because denying the permissions may already have produced one.
        if (screen != null && answer.get() == null) {
            Drawable icon = ((ImageView) screen.findViewById(R.id.btn_back)).getDrawable();
            if (icon instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
                System.out.println("back button icon: " + bitmap.getWidth() + "x" + bitmap.getHeight());
            }
            Device.surfaceReady(screen);
            CameraHelper camera = Device.camera(screen);
            int luma = options.containsKey("frameLuma") ? options.getIntValue("frameLuma") : 128;
            // 40 ms between frames is 25 frames/s, for at most 30 s, stopping once the callback
            // has fired.
            Device.feedUntil(camera, luma, 40, 30000, () -> answer.get() != null);
            // Gives the looper up to 30 s more if feeding ended without an answer.
            Device.idleUntil(() -> answer.get() != null, 30000);
            // Lets the page close itself and the video upload finish.
            Device.idleUntil(() -> false, 2000);
        }

        JSONObject video = new JSONObject();
        if (token != null) video.put("token", token);
        // Asked whether or not a screen ran, with the same token string.
        print("getLivingDetectVideo", module.getLivingDetectVideo(video));
        if (!server.uploads.isEmpty()) {
            System.out.println("stand-in OSS received: " + server.uploads.keySet());
        }
    }

    /** The token JSON: the options' token fields, with the stand-in server as baseURL. */
    private String token(StandInServer server) {
        JSONObject fields = options.getJSONObject("token");
        if (fields == null) {
            return null;
        }
        // Ordered JSONObject: keys serialize in insertion order.
        JSONObject token = new JSONObject(true);
        token.putAll(fields);
        // Put after putAll, so it replaces any baseURL given in the options.
        token.put("baseURL", server.url());
        if (options.getBooleanValue("ossUpload")) {
            // Only with "ossUpload": true does the token carry a policy.
            token.put("ossPolicy", ossPolicy(server, "videos/", "example.mp4"));
        }
        return token.toJSONString();
    }

    /** An upload policy as the verification service would hand it out, pointing at the stand-in. */
    public static String ossPolicy(StandInServer server, String dir, String fileName) {
        JSONObject policy = new JSONObject(true);
        policy.put("accessid", "stand-in-access-id");
        policy.put("signature", "stand-in-signature");
        policy.put("host", server.url() + "/oss");
        policy.put("fileName", fileName);
        policy.put("dir", dir);
        policy.put("policy", "stand-in-policy");
        // NO_WRAP keeps the Base64 text on one line inside the token's JSON value.
        return Base64.encodeToString(policy.toJSONString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private static void print(String what, Object answer) {
        // JSONObject answers print as compact JSON; anything else through string concatenation,
        // null as "null".
        System.out.println(what + ": " + (answer instanceof JSONObject ? ((JSONObject) answer).toJSONString() : answer));
    }
}
