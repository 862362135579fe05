// The example host, outside the normal test run: grants capture, starts ScreenCaptureService as the
// app does, shows a picture on the screen stand-in frame after frame at 30 a second and writes what
// FrameBus delivers (capture.h264 and one file a JPEG) to the output folder. README gives the command.
package stubs

import com.pelritix.remote.FrameBus
import com.pelritix.remote.ScreenCaptureService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class CaptureExample {

    @Test
    fun run() {
        val picture = ImageIO.read(File(System.getProperty("picture")))
        val frames = System.getProperty("frames", "30").toInt()
        val out = File(System.getProperty("out", "capture-out")).apply { mkdirs() }
        // The device's screen takes the picture's size.
        RuntimeEnvironment.setQualifiers("w${picture.width}dp-h${picture.height}dp-mdpi")
        val h264 = File(out, "capture.h264").outputStream()
        var jpegs = 0
        val listener = object : FrameBus.Listener {
            override fun onH264(frame: ByteArray) {
                h264.write(frame)
                println("H.264 ${frame.size} bytes" + if (frame[4].toInt() and 0x1f == 7) ", begins with SPS/PPS" else "")
            }

            override fun onJpeg(frame: ByteArray) {
                File(out, "preview-${++jpegs}.jpg").writeBytes(frame)
                println("JPEG ${frame.size} bytes")
            }
        }
        FrameBus.subscribe(listener)
        val controller = Host.startCapture()
        repeat(frames) { Host.showFrame(picture) }
        ScreenCaptureService.stop(Host.context)
        if (shadowOf(Host.context).nextStoppedService != null) controller.destroy()
        FrameBus.unsubscribe(listener)
        h264.close()
        println("running = ${ScreenCaptureService.running}")
    }
}
