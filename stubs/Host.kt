// Stand-in for the host's part of Android, shared by the example and the tests: grants capture as
// the consent screen does, has Robolectric start the service that the app asked for, and shows the
// screen frame after frame at a steady 30 a second.
package stubs

import android.app.Activity
import android.app.Application
import com.pelritix.remote.ScreenCaptureService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import java.awt.image.BufferedImage
import java.time.Duration

object Host {

    private val FRAME_INTERVAL: Duration = Duration.ofNanos(1_000_000_000L / 30)

    val context: Application get() = RuntimeEnvironment.getApplication()

    /** The app's part: ScreenCaptureService.start with the grant; then Robolectric starts the service. */
    fun startCapture(grant: ProjectionGrant = ProjectionGrant()): ServiceController<ScreenCaptureService> {
        ScreenCaptureService.start(context, Activity.RESULT_OK, grant.resultData())
        val intent = shadowOf(context).nextStartedService
        return Robolectric.buildService(ScreenCaptureService::class.java, intent).create().startCommand(0, 1)
    }

    /** Shows [picture] for one frame, lets the capture thread take it, then moves the clock on by a thirtieth of a second. */
    fun showFrame(picture: BufferedImage) {
        Screen.show(picture)
        ShadowLooper.getAllLoopers().filter { it.thread.name == "pelritix-capture" && it.thread.isAlive }
            .forEach { shadowOf(it).idle() }
        ShadowSystemClock.advanceBy(FRAME_INTERVAL)
    }
}
