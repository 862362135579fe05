/*
 * Drives a capture through the Host and Screen stubs and checks what FrameBus delivers; the test
 * class is itself the listener and collects H.264 access units, JPEG previews and the clock
 * reading at each preview. A test starts the service, shows a four-quadrant picture for some
 * frames and destroys the service. It then decodes the H.264 with jcodec, or reads a JPEG with
 * ImageIO, and compares each quadrant's colour. @After resets the encoder stub's colour formats,
 * so a test that narrows them leaves the next one unaffected.
 */
package com.pelritix.remote

import android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
import android.os.SystemClock
import org.jcodec.codecs.h264.H264Decoder
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import org.jcodec.scale.ColorUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.Host
import stubs.Screen
import stubs.ShadowDeviceEncoder
import java.awt.image.BufferedImage
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class CaptureFramesTest : FrameBus.Listener {

    private val colours = intArrayOf(0xE02020, 0x20C040, 0x2040E0, 0xF0F0F0)
    private val h264 = mutableListOf<ByteArray>()
    private val jpegTimes = mutableListOf<Long>()
    private val jpegs = mutableListOf<ByteArray>()

    private var duringH264: () -> Unit = {}

    override fun onH264(frame: ByteArray) { h264 += frame; duringH264() }
    override fun onJpeg(frame: ByteArray) { jpegs += frame; jpegTimes += SystemClock.elapsedRealtime() }

    @Before fun subscribe() = FrameBus.subscribe(this)
    @After fun unsubscribe() {
        FrameBus.unsubscribe(this)
        ShadowDeviceEncoder.reset()
    }

    /** Four quadrants in four colours, at [width] x [height]. */
    private fun picture(width: Int, height: Int) = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB).apply {
        // The colour index adds 1 for the right half and 2 for the bottom half: at 320x470, pixel
        // (200, 300) takes colours[3].
        for (y in 0 until height) for (x in 0 until width) setRGB(x, y, colours[(if (x < width / 2) 0 else 1) + (if (y < height / 2) 0 else 2)])
    }

    private fun capture(frames: Int, width: Int = 320, height: Int = 470) {
        val controller = Host.startCapture()
        val picture = picture(width, height)
        repeat(frames) { Host.showFrame(picture) }
        controller.destroy()
    }

    /** The quadrants' colours in [pixel], read at each quadrant's centre, are the picture's. */
    private fun assertQuadrants(width: Int, height: Int, pixel: (Int, Int) -> Int) {
        for ((i, colour) in colours.withIndex()) {
            // Quadrant i lies in column i % 2 and row i / 2; for 320x470 and i = 3 this samples
            // (80 + 160, 117 + 235) = (240, 352).
            val rgb = pixel(width / 4 + i % 2 * width / 2, height / 4 + i / 2 * height / 2)
            for (shift in intArrayOf(16, 8, 0)) {
                val diff = (rgb shr shift and 0xff) - (colour shr shift and 0xff)
                assertTrue("quadrant $i: ${Integer.toHexString(rgb)} for ${Integer.toHexString(colour)}", diff in -24..24)
            }
        }
    }

    private fun decodeLast(stream: List<ByteArray>): Picture {
        val decoder = H264Decoder()
        var yuv: Picture? = null
        // Decodes the units in order and keeps only the last picture, so yuv!! below fails on an
        // empty stream; the 1088x1920 buffer has to hold the largest frame decoded.
        for (au in stream) yuv = decoder.decodeFrame(ByteBuffer.wrap(au), Picture.create(1088, 1920, ColorSpace.YUV420J).data)
        // Cropping to the stream's crop rectangle drops rows padded out to whole macroblocks, such
        // as 470 coded as 480.
        val rgb = Picture.createCropped(yuv!!.width, yuv.height, ColorSpace.RGB, yuv.crop)
        ColorUtil.getTransform(ColorSpace.YUV420J, ColorSpace.RGB).transform(yuv, rgb)
        return rgb.cropped()
    }

    private fun assertDecodesToPicture(stream: List<ByteArray>, width: Int = 320, height: Int = 470) {
        val rgb = decodeLast(stream)
        assertEquals(width, rgb.width)
        assertEquals(height, rgb.height)
        // jcodec keeps RGB as signed bytes, value - 128.
        assertQuadrants(width, height) { x, y ->
            (0..2).fold(0) { acc, c -> acc shl 8 or (rgb.getPlaneData(0)[(y * width + x) * 3 + c] + 128) }
        }
    }

    /**
     * Takes the byte after a 4-byte start code, so it assumes each unit begins 00 00 00 01; 7 is
     * an SPS, 1 a non-IDR slice.
     */
    private fun nalType(au: ByteArray) = au[4].toInt() and 0x1f

    @Test
    fun h264StreamCarriesParametersOnKeyFramesOnlyAndDecodesToTheScreen() {
        capture(frames = 32)
        // 32 frames at 30 a second are encoded at targetFps, 15 a second.
        assertEquals(16, h264.size)
        // Only the first and sixteenth units begin with an SPS; the fourteen between are plain
        // slices.
        assertEquals(listOf(7) + List(14) { 1 } + 7, h264.map(::nalType))
        assertDecodesToPicture(h264)
    }

    @Test
    fun encoderWithI420AloneStillGivesAStreamThatDecodes() {
        // The encoder stub then offers planar I420 input only, not NV12.
        ShadowDeviceEncoder.colorFormats = intArrayOf(COLOR_FormatYUV420Planar)
        capture(frames = 4)
        assertDecodesToPicture(h264)
    }

    @Test
    fun jpegPreviewsComeAtMostOnceASecondAndShowTheScreen() {
        capture(frames = 95)
        // 95 frames span about 3.1 s on the advanced clock; three previews are expected, each at
        // least 1000 ms after the one before.
        assertEquals(3, jpegs.size)
        assertTrue(jpegTimes.zipWithNext().all { (a, b) -> b - a >= 1000 })
        val image = ImageIO.read(jpegs.last().inputStream())
        assertQuadrants(320, 470, image::getRGB)
    }

    @Test
    fun encoderWithoutYuv420InputGivesJpegOnly() {
        ShadowDeviceEncoder.colorFormats = intArrayOf()
        capture(frames = 40)
        assertTrue(h264.isEmpty())
        assertEquals(1, jpegs.size)
    }

    @Test
    fun secondSessionBeginsWithItsOwnParameters() {
        capture(frames = 2)
        h264.clear()
        // At mdpi this screen is 240x360 pixels, so the second session's very first unit must
        // describe the new size.
        RuntimeEnvironment.setQualifiers("w240dp-h360dp-mdpi")
        capture(frames = 2, width = 240, height = 360)
        assertEquals(7, nalType(h264.first()))
        assertDecodesToPicture(h264.take(1), 240, 360)
    }

    @Test
    fun stopWhileAFrameIsEncodedLetsTheCaptureThreadFinishIt() {
        val inFrame = CountDownLatch(1)
        val stopped = CountDownLatch(1)
        lateinit var captureThread: Thread
        var failure: Throwable? = null
        // Blocks the capture thread inside delivery of the first H.264 frame until the service is
        // destroyed, and records anything that thread throws.
        duringH264 = {
            captureThread = Thread.currentThread().apply { setUncaughtExceptionHandler { _, e -> failure = e } }
            inFrame.countDown()
            stopped.await()
        }
        val controller = Host.startCapture()
        // Uses Screen.show rather than Host.showFrame, so the test thread does not idle the
        // capture looper while the hook holds it.
        Screen.show(picture(320, 470))
        inFrame.await()
        controller.destroy()
        stopped.countDown()
        captureThread.join()
        // The encoder stub throws IllegalStateException on buffer use after stop(), so a null
        // failure means finishing that frame after destroy threw nothing.
        assertNull(failure)
    }
}
