/*
 * Checks the capture service's lifecycle: going foreground with its notification, mirroring the
 * screen into a scaled virtual display, and tearing down on each way of stopping. Captures start
 * through Host.startCapture with a ProjectionGrant. Afterwards the tests check
 * ScreenCaptureService.running, the grant's validity and the list of displays.
 */
package com.pelritix.remote

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import stubs.Host
import stubs.ProjectionGrant

@RunWith(RobolectricTestRunner::class)
class CaptureLifecycleTest {

    @Test
    @Config(qualifiers = "w360dp-h800dp-xxhdpi")
    fun startGoesForegroundAndMirrorsAScaledScreen() {
        val controller = Host.startCapture()
        val service = controller.get()
        val shadow = shadowOf(service)
        val notification = shadow.lastForegroundNotification
        val context = RuntimeEnvironment.getApplication()
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals(context.getString(R.string.capture_channel_name), nm.getNotificationChannel(notification.channelId).name)
        assertEquals(context.getString(R.string.capture_notification_title), shadowOf(notification).contentTitle)
        assertEquals(context.getString(R.string.capture_notification_text), shadowOf(notification).contentText)
        assertEquals(R.mipmap.ic_launcher, notification.smallIcon.resId)
        assertTrue(ScreenCaptureService.running)
        val dm = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        val size = Point().also { p -> dm.displays.single { it.name == "pelritix-capture" }.getRealSize(p) }
        // At xxhdpi (3x) the 360x800 dp screen is 1080x2400 pixels; 576x1280 is that size scaled
        // by 1280/2400, which keeps its shape.
        assertEquals(Point(576, 1280), size)
        controller.destroy()
    }

    @Test
    fun eachWayOfStoppingStopsAndReleasesTheCapture() {
        val context = RuntimeEnvironment.getApplication()
        // The three stops are the static stop helper, which issues stopService; an ACTION_STOP
        // start command; and revoking the grant, whose onStop callback reaches the service only
        // once the main looper is idled.
        val ways = listOf<(ServiceController<ScreenCaptureService>, ProjectionGrant) -> Unit>(
            { _, _ -> ScreenCaptureService.stop(context); assertTrue(shadowOf(context).nextStoppedService != null) },
            { c, _ -> c.withIntent(Intent(ScreenCaptureService.ACTION_STOP)).startCommand(0, 2); assertTrue(shadowOf(c.get()).isStoppedBySelf) },
            { c, grant -> grant.stop(); shadowOf(Looper.getMainLooper()).idle(); assertTrue(shadowOf(c.get()).isStoppedBySelf) },
        )
        for (stop in ways) {
            val grant = ProjectionGrant()
            val controller = Host.startCapture(grant)
            assertTrue(ScreenCaptureService.running)
            stop(controller, grant)
            // Robolectric only records stop requests, so destroy() is what runs onDestroy and the
            // release checked below.
            controller.destroy()
            assertFalse(ScreenCaptureService.running)
            // isValid turns false only when the projection is stopped, so for the first two ways
            // this shows that the service stopped it.
            assertFalse(grant.isValid)
            val dm = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
            assertTrue(dm.displays.none { it.name == "pelritix-capture" })
        }
    }

    @Test
    fun startWithoutTheGrantStopsAtOnce() {
        // This ACTION_START intent carries no result code and no grant extras.
        val intent = Intent(RuntimeEnvironment.getApplication(), ScreenCaptureService::class.java)
            .setAction(ScreenCaptureService.ACTION_START)
        val service = Robolectric.buildService(ScreenCaptureService::class.java, intent).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse(ScreenCaptureService.running)
    }
}
