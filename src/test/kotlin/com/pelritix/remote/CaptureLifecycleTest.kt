package com.pelritix.remote

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.hardware.display.DisplayManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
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
        assertEquals(Point(576, 1280), size)
        controller.destroy()
    }
}
