// Stand-in for the screen (the system compositor): mirrors a picture into the surface of each
// virtual display as RGBA_8888 images of that picture, as devices render them: one plane, 4 bytes a
// pixel, rows padded wider than the row. A reader in another format gets none, as on devices.
package stubs

import android.graphics.PixelFormat
import android.hardware.display.DisplayManagerGlobal
import android.hardware.display.IVirtualDisplayCallback
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.view.Display
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object Screen {

    private val displays = CopyOnWriteArrayList<VirtualDisplay>()
    private val shown = ConcurrentHashMap<Surface, BufferedImage>()

    /** Draws [picture] into every virtual display that is not released. */
    fun show(picture: BufferedImage) {
        displays.removeIf { it.token == null }
        for (display in displays) {
            val surface = display.surface ?: continue
            shown[surface] = picture
            surface.unlockCanvasAndPost(surface.lockCanvas(null))
        }
    }

    internal fun added(display: VirtualDisplay) {
        displays += display
    }

    /** The planes of an image taken from [surface], [width] x [height]. */
    internal fun planes(image: Image, surface: Surface, width: Int, height: Int): Array<Image.Plane> {
        val rgb = scaled(shown.getValue(surface), width, height)
        val rowStride = (width / 64 + 1) * 64 * 4
        val data = ByteArray(rowStride * height)
        for (y in 0 until height) for (x in 0 until width) {
            val p = rgb.getRGB(x, y)
            for (c in 0..2) data[y * rowStride + x * 4 + c] = (p shr 16 - 8 * c).toByte()
            data[y * rowStride + x * 4 + 3] = -1
        }
        return arrayOf(plane(image, rowStride, 4, ByteBuffer.wrap(data)))
    }

    private fun scaled(picture: BufferedImage, width: Int, height: Int): BufferedImage {
        val out = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        out.createGraphics().apply {
            setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            drawImage(picture, 0, 0, width, height, null)
            dispose()
        }
        return out
    }

    private fun plane(image: Image, rowStride: Int, pixelStride: Int, buffer: ByteBuffer): Image.Plane =
        ReflectionHelpers.callConstructor(
            Class.forName("android.media.ImageReader\$SurfaceImage\$SurfacePlane", false, image.javaClass.classLoader),
            from(image.javaClass, image), from(Int::class.javaPrimitiveType, rowStride),
            from(Int::class.javaPrimitiveType, pixelStride), from(ByteBuffer::class.java, buffer),
        ) as Image.Plane
}

/** Hands each new virtual display to the [Screen]. */
@Implements(VirtualDisplay::class)
class ShadowMirroredDisplay {
    @RealObject
    private lateinit var display: VirtualDisplay

    @Implementation
    protected fun __constructor__(global: DisplayManagerGlobal, realDisplay: Display, token: IVirtualDisplayCallback, surface: Surface?) {
        Shadow.invokeConstructor(
            VirtualDisplay::class.java, display, from(DisplayManagerGlobal::class.java, global),
            from(Display::class.java, realDisplay), from(IVirtualDisplayCallback::class.java, token), from(Surface::class.java, surface),
        )
        Screen.added(display)
    }
}

/** An image of an ImageReader fed by the [Screen]: its planes hold what the screen showed. */
@Implements(className = "android.media.ImageReader\$SurfaceImage", isInAndroidSdk = false)
class ShadowScreenImage : ShadowImageReader.ShadowSurfaceImage() {
    @RealObject
    private lateinit var image: Image
    private var planes: Array<Image.Plane>? = null

    @Implementation
    protected fun getPlanes(): Array<Image.Plane> {
        val reader = ReflectionHelpers.callInstanceMethod<ImageReader>(image, "getReader")
        if (reader.imageFormat != PixelFormat.RGBA_8888) throw UnsupportedOperationException("The screen gives RGBA_8888, not ${reader.imageFormat}")
        return (planes ?: Screen.planes(image, reader.surface, reader.width, reader.height).also { planes = it }).clone()
    }
}
