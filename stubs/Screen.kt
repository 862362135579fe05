// Stand-in for the screen (the system compositor): mirrors a picture into the surface of each
// virtual display as YUV_420_888 images of that picture, laid out as devices do: row strides wider
// than the row, U and V interleaved in one buffer with a pixel stride of 2. Full-range BT.601.
package stubs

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
        val rowStride = (width / 64 + 1) * 64
        val lumaSize = rowStride * height
        val data = ByteArray(lumaSize + rowStride * height / 2)
        for (y in 0 until height) for (x in 0 until width) {
            val p = rgb.getRGB(x, y)
            data[y * rowStride + x] = clamp(0.299 * red(p) + 0.587 * green(p) + 0.114 * blue(p))
        }
        for (y in 0 until height / 2) for (x in 0 until width / 2) {
            var r = 0.0; var g = 0.0; var b = 0.0
            for (p in intArrayOf(rgb.getRGB(2 * x, 2 * y), rgb.getRGB(2 * x + 1, 2 * y), rgb.getRGB(2 * x, 2 * y + 1), rgb.getRGB(2 * x + 1, 2 * y + 1))) {
                r += red(p) / 4.0; g += green(p) / 4.0; b += blue(p) / 4.0
            }
            val at = lumaSize + y * rowStride + 2 * x
            data[at] = clamp(128 - 0.168736 * r - 0.331264 * g + 0.5 * b)
            data[at + 1] = clamp(128 + 0.5 * r - 0.418688 * g - 0.081312 * b)
        }
        val chromaSize = rowStride * (height / 2 - 1) + width - 1
        return arrayOf(
            plane(image, rowStride, 1, ByteBuffer.wrap(data, 0, rowStride * (height - 1) + width).slice()),
            plane(image, rowStride, 2, ByteBuffer.wrap(data, lumaSize, chromaSize).slice()),
            plane(image, rowStride, 2, ByteBuffer.wrap(data, lumaSize + 1, chromaSize).slice()),
        )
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

    private fun red(p: Int) = p shr 16 and 0xff
    private fun green(p: Int) = p shr 8 and 0xff
    private fun blue(p: Int) = p and 0xff
    private fun clamp(v: Double): Byte = Math.round(v).coerceIn(0, 255).toByte()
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
        return (planes ?: Screen.planes(image, reader.surface, reader.width, reader.height).also { planes = it }).clone()
    }
}
