package com.valmeza.livingdetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.valmeza.livingdetection.activity.FaceAuthActivity;
import com.valmeza.livingdetection.bean.EsLivingTitle;
import com.valmeza.livingdetection.camera.CameraHelper;
import com.valmeza.livingdetection.example.Device;
import com.valmeza.livingdetection.widget.BreadcrumbsView;
import com.zenletra.esfaceauth.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayOutputStream;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** startLivingDetect opens the screen, frames reach the engine, and its answers drive the screen. */
public class StartLivingDetectTest extends HostTestBase {

    @Test
    public void startErrorAnswers() {
        // Before verifyInit the module refuses to start.
        start(token());
        assertAnswer(0, "ELD_FAILED", "请先执行初始化");

        module.verifyInit(json("{\"livingType\":2}"));
        // Each bad token answers at once with one entry, so indices 1 to 3 match these three
        // calls.
        start(null);
        assertAnswer(1, "ELD_PARAME_ERROR", "传入token为空");
        start("not a token");
        assertAnswer(2, "ELD_PARAME_ERROR", "传入的token解析失败");
        // Valid JSON with a baseURL but no token field is still reported as a parse failure.
        start("{\"baseURL\":\"http://127.0.0.1:1\"}");
        assertAnswer(3, "ELD_PARAME_ERROR", "传入的token解析失败");

        // A good token gives no immediate answer, so the count stays at 4, and the next start,
        // made while the first still runs, answers at index 4.
        start(token());
        assertEquals(4, answers.size());
        start(token());
        assertAnswer(4, "ELD_FAILED", "活体检测正在执行");
    }

    @Test
    public void detectionRunsToSuccessAndItsVerifyMessageFollowsTheFrames() {
        // A 7x5 PNG is passed as a base64 exitIcon, and the back button must show a bitmap of
        // exactly that size.
        Bitmap icon = Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.PNG, 100, png);
        JSONObject style = json("{\"livingType\":2,\"backGroundColor\":\"#102030\",\"textColor\":\"#FFEEDD\"}");
        style.put("exitIcon", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        module.verifyInit(style);
        start(token());
        FaceAuthActivity screen = openScreen();
        Bitmap shown = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.btn_back)).getDrawable()).getBitmap();
        assertEquals(7, shown.getWidth());
        assertEquals(5, shown.getHeight());
        TextView title = screen.findViewById(R.id.tv_face_status);
        assertEquals(EsLivingTitle.getTitleWithTitleEnum("0"), title.getText().toString());
        assertEquals(Color.parseColor("#102030"), ((ColorDrawable) screen.findViewById(R.id.linearLayout).getBackground()).getColor());
        assertEquals(Color.parseColor("#FFEEDD"), title.getCurrentTextColor());

        String blink = EsLivingTitle.getTitleWithTitleEnum("10");
        // After a single luma-128 frame, the title must change to the text for key "10" within 5
        // seconds.
        Device.frame(Device.camera(screen), 128, 0);
        assertTrue(Device.idleUntil(() -> blink.equals(title.getText().toString()), 5000));

        JSONObject answer = runUntilAnswer(screen, 128);
        assertEquals("ELD_SUCCESS", answer.getString("code"));
        // The data value is checked only for its shape: 32 lowercase hex characters.
        assertTrue(answer.getString("data").matches("[0-9a-f]{32}"));
        // The callback returns the token text unchanged, which is why token() must build identical
        // text each time.
        assertEquals(token(), answer.getString("token"));
        // The empty videoPath goes with s_isOpenVideoRecorder, which the base setup left false.
        assertEquals("", answer.getString("videoPath"));
        assertFalse(EsLivingDetectionManager.isRunning);

        answers.clear();
        start(token());
        JSONObject second = runUntilAnswer(openScreen(), 200);
        assertEquals("ELD_SUCCESS", second.getString("code"));
        // A second run must give a different data value than the first.
        assertNotEquals(answer.getString("data"), second.getString("data"));
    }

    @Test
    public void stepBarAdvancesAndTheColourPhaseColoursThePage() {
        // livingType 26 gives two steps, 2 and 6, one per digit, and "navigate" makes the step bar
        // visible.
        module.verifyInit(json("{\"livingType\":26,\"navigate\":true}"));
        start(token());
        FaceAuthActivity screen = openScreen();
        BreadcrumbsView bar = (BreadcrumbsView) Device.field(screen, "breadcrumbsView");
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(0, bar.getCurrentStep());
        View page = screen.findViewById(R.id.linearLayout);
        Object cameraView = Device.field(screen, "mCameraView");

        // Every colour and outline state seen while frames are fed is kept, so a short phase is
        // not missed.
        Set<Integer> colours = ConcurrentHashMap.newKeySet();
        Set<Boolean> outline = ConcurrentHashMap.newKeySet();
        Device.feedUntil(Device.camera(screen), 128, 30, 20000, () -> {
            colours.add(((ColorDrawable) page.getBackground()).getColor());
            outline.add((Boolean) Device.field(cameraView, "mIsFaceOutLineShow"));
            return !answers.isEmpty();
        });

        // After both steps the bar sits on its last index, 1.
        assertEquals(1, bar.getCurrentStep());
        // The page background must have been red, green and blue at some point during the colour
        // phase.
        assertTrue(colours.contains(Color.RED) && colours.contains(Color.GREEN) && colours.contains(Color.BLUE));
        // The face outline must have been hidden at least once.
        assertTrue(outline.contains(false));
        assertEquals("ELD_SUCCESS", answers.get(0).getString("code"));
    }

    @Test
    public void darkFramesAskForMoreLight() {
        module.verifyInit(json("{\"livingType\":2}"));
        start(token());
        FaceAuthActivity screen = openScreen();
        TextView title = screen.findViewById(R.id.tv_face_status);
        String moreLight = EsLivingTitle.getTitleWithTitleEnum("4");

        // Dark frames only change the title; the empty answers list shows they do not end the
        // detection on their own.
        assertTrue(Device.feedUntil(Device.camera(screen), 10, 30, 5000, () -> moreLight.equals(title.getText().toString())));
        assertTrue(answers.isEmpty());
    }

    @Test
    public void darkColourPhaseInStrictModeAsksToRetryAndRestartsTheSteps() {
        module.verifyInit(json("{\"livingType\":26,\"navigate\":true}"));
        start(token());
        FaceAuthActivity screen = openScreen();
        BreadcrumbsView bar = (BreadcrumbsView) Device.field(screen, "breadcrumbsView");
        CameraHelper camera = Device.camera(screen);

        // In strict mode, dark frames during the colour phase show a dialog, and on this first
        // time it reports 2 attempts left.
        Dialog dialog = darkColourPhase(screen);
        TextView count = dialog.findViewById(R.id.es_living_detection_brightness_count);
        assertEquals("剩余认证次数 2", count.getText().toString());

        dialog.findViewById(R.id.btn_confirm).performClick();
        assertFalse(dialog.isShowing());
        // Confirming restarts the steps: the bar must return to 0 before bright frames finish the
        // run.
        assertTrue(Device.feedUntil(camera, 128, 30, 5000, () -> bar.getCurrentStep() == 0));
        JSONObject answer = runUntilAnswer(screen, 128);
        assertEquals("ELD_SUCCESS", answer.getString("code"));
    }

    @Test
    public void cancellingTheBrightnessDialogEndsTheDetection() {
        // A single step, 6, still reaches the colour phase.
        module.verifyInit(json("{\"livingType\":6}"));
        start(token());
        FaceAuthActivity screen = openScreen();

        darkColourPhase(screen).findViewById(R.id.btn_cancel).performClick();

        // Cancelling the dialog ends the run with ELD_EXCEPTION rather than success.
        JSONObject answer = runUntilAnswer(screen, 128);
        assertEquals("ELD_EXCEPTION", answer.getString("code"));
    }

    @Test
    public void darkColourPhaseOutsideStrictModeSkipsTheColours() {
        module.verifyInit(json("{\"livingType\":26}"));
        // A token field isUseStrictMode of 0 turns strict mode off, which the static flag confirms
        // at the end.
        start(token("isUseStrictMode", 0));
        FaceAuthActivity screen = openScreen();

        reachColourPhase(screen);
        // With strict mode off, dark frames during the colour phase no longer stop the run from
        // succeeding.
        JSONObject answer = runUntilAnswer(screen, 10);
        assertEquals("ELD_SUCCESS", answer.getString("code"));
        assertFalse(EsLivingDetectionManager.s_isUseStrictMode);
    }

    @Test
    public void deniedCameraPermissionAnswersEldPermission() {
        module.verifyInit(json("{\"livingType\":2}"));
        start(token());
        // The permission is denied and the screen is launched directly, not through openScreen,
        // which would grant it.
        Device.deny(Manifest.permission.CAMERA);
        Device.addCamera("1");
        FaceAuthActivity screen = Device.launchStartedActivity().get();

        // Refusing the request answers ELD_PERMISSION, with the refused permission as data.
        String[] asked = Device.answerPermissionRequest(screen, false);
        assertEquals(Manifest.permission.CAMERA, asked[0]);
        assertAnswer(0, "ELD_PERMISSION", null);
        assertEquals(Manifest.permission.CAMERA, answers.get(0).getString("data"));
    }

    @Test
    public void backButtonEndsTheDetection() {
        module.verifyInit(json("{\"livingType\":2}"));
        start(token());
        FaceAuthActivity screen = openScreen();
        screen.findViewById(R.id.btn_back).performClick();

        JSONObject answer = runUntilAnswer(screen, 128);
        assertEquals("ELD_EXCEPTION", answer.getString("code"));
        assertFalse(EsLivingDetectionManager.isRunning);
    }

    @Test
    public void backButtonThenLeavingBeforeTheEngineAnswersEldCancel() {
        module.verifyInit(json("{\"livingType\":2}"));
        start(token());
        // The back button is pressed and the screen is then paused and stopped before any frame is
        // fed, so the engine never answers and the exit is reported as a user cancel.
        openScreen().findViewById(R.id.btn_back).performClick();
        screenController.pause().stop();
        Device.idle();
        assertAnswer(0, "ELD_CANCEL", "用户主动取消");
        // Exactly one answer: the cancel is not followed by a second one.
        assertEquals(1, answers.size());
    }

    @Test
    public void cameraErrorAnswersOnceAndTheClosedScreenLetsGoOfItsSensor() {
        SensorManager sensors = (SensorManager) Device.app().getSystemService(Context.SENSOR_SERVICE);
        // A gyroscope is added so the screen has a sensor to register its shake listener on.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        module.verifyInit(json("{\"livingType\":2}"));
        start(token());
        FaceAuthActivity screen = openScreen();
        SensorEventListener shake = (SensorEventListener) Device.field(screen, "shakeDetector");
        assertTrue(shadowOf(sensors).hasListener(shake));

        // Disconnecting the camera through the shadow CameraManager acts as the camera error.
        shadowOf((CameraManager) Device.app().getSystemService(Context.CAMERA_SERVICE)).triggerDisconnect();
        assertTrue(Device.idleUntil(() -> !answers.isEmpty(), 5000));
        assertAnswer(0, "ELD_EXCEPTION", null);
        screenController.pause().stop().destroy();
        Device.idle();
        // Destroying the screen after the error adds no second answer.
        assertEquals(1, answers.size());
        // The closed screen has also unregistered its listener and cleared currentInstance.
        assertFalse(shadowOf(sensors).hasListener(shake));
        assertNull(FaceAuthActivity.currentInstance);
    }

    @Test
    public void pageGoingToTheBackgroundAnswersEldExit() {
        module.verifyInit(json("{\"livingType\":2}"));
        start(token());
        openScreen();
        // Pause and stop without the back button count as the page going to the background.
        screenController.pause().stop();
        Device.idle();
        assertAnswer(0, "ELD_EXIT", null);
        assertNotNull(answers.get(0).getString("msg"));
    }

    /** Bright frames until the colour phase starts, which hides the back button. */
    private static void reachColourPhase(FaceAuthActivity screen) {
        View back = screen.findViewById(R.id.btn_back);
        // The back button turning invisible is taken as the sign that the colour phase has
        // started.
        assertTrue(Device.feedUntil(Device.camera(screen), 128, 30, 10000, () -> back.getVisibility() == View.INVISIBLE));
    }

    /** The colour phase, then dark frames until the brightness dialog shows; returns the dialog. */
    private static Dialog darkColourPhase(FaceAuthActivity screen) {
        reachColourPhase(screen);
        // getLatestDialog is null until a dialog exists, so the null check comes before isShowing.
        assertTrue(Device.feedUntil(Device.camera(screen), 10, 30, 5000, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()));
        return ShadowDialog.getLatestDialog();
    }

    private void assertAnswer(int index, String code, String msg) {
        // The size is checked first so a missing answer fails with this message instead of an
        // index error.
        assertTrue("no answer " + index, answers.size() > index);
        assertEquals(code, answers.get(index).getString("code"));
        // A null msg skips the message check, for answers whose text is not fixed.
        if (msg != null) {
            assertEquals(msg, answers.get(index).getString("msg"));
        }
    }
}
