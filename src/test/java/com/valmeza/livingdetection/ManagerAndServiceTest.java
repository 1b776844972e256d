/*
 * Checks two lifecycle rules through the module. First, stopCurrentLDT returns false while nothing
 * runs and true once a detection screen is open, and in that case it finishes the screen and
 * clears isRunning. Second, opening the camera screen starts CameraForegroundService, which posts
 * a foreground notification on "channel_id", and destroying the screen stops it. The service is
 * also built with SDK_INT set to N to check that it still posts a foreground notification.
 */
package com.valmeza.livingdetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Build;

import com.valmeza.livingdetection.Service.CameraForegroundService;
import com.valmeza.livingdetection.activity.FaceAuthActivity;
import com.valmeza.livingdetection.example.Device;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** stopCurrentLDT ends a running detection; the foreground service runs while the camera does. */
public class ManagerAndServiceTest extends HostTestBase {

    @Test
    public void stopCurrentLdtEndsARunningDetection() {
        module.verifyInit(json("{\"livingType\":2}"));
        // The test takes the same manager instance the module uses, read from its "manager" field
        // through Device.field.
        EsLivingDetectionManager manager = (EsLivingDetectionManager) Device.field(module, "manager");
        // Before start no detection runs, so there is nothing to stop.
        assertFalse(manager.stopCurrentLDT());

        start(token());
        FaceAuthActivity screen = openScreen();
        assertTrue(manager.stopCurrentLDT());
        assertTrue(screen.isFinishing());
        assertFalse(EsLivingDetectionManager.isRunning);
    }

    @Test
    public void cameraScreenRunsTheForegroundService() {
        module.verifyInit(json("{\"livingType\":2}"));
        start(token());
        openScreen();

        // This is the first service start that Robolectric recorded since the test began.
        Intent started = shadowOf(Device.app()).getNextStartedService();
        assertEquals(CameraForegroundService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records startService calls, so the test builds the service from the
        // recorded intent to run its onCreate.
        CameraForegroundService service = Robolectric.buildService(CameraForegroundService.class, started).create().get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("channel_id", notification.getChannelId());

        // Destroying the screen must record a stop for the same service.
        screenController.pause().stop().destroy();
        assertEquals(CameraForegroundService.class.getName(),
                shadowOf(Device.app()).getNextStoppedService().getComponent().getClassName());

        // Below Android O the notification has no channel, and the service still goes to the foreground.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N);
        try {
            CameraForegroundService older = Robolectric.buildService(CameraForegroundService.class).create().get();
            assertNotNull(shadowOf(older).getLastForegroundNotification());
        } finally {
            // The level is set back in finally so the changed SDK_INT does not leak into later
            // tests, even when the assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }
}
