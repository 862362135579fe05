// Stand-in for the platform's JPEG compressor: YuvImage.compressToJpeg for NV21, which Robolectric
// leaves writing nothing, done with the JDK's ImageIO. Reads YCbCr as full-range BT.601, as JPEG does.
package stubs

import android.graphics.Rect
import android.graphics.YuvImage
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.awt.image.BufferedImage
import java.io.OutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam

@Implements(YuvImage::class)
class ShadowJpegCompressor {
    @RealObject
    private lateinit var image: YuvImage

    @Implementation
    protected fun compressToJpeg(rectangle: Rect, quality: Int, stream: OutputStream): Boolean {
        // Reads every image as NV21, V before U, whatever its format, whereas YuvImage also
        // compresses YUY2.
        val data = image.yuvData
        val (yStride, vuStride) = image.strides
        val vuStart = yStride * image.height
        val rgb = BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_INT_RGB)
        for (y in 0 until rectangle.height()) for (x in 0 until rectangle.width()) {
            val px = rectangle.left + x
            val py = rectangle.top + y
            val luma = data[py * yStride + px].toInt() and 0xff
            val at = vuStart + py / 2 * vuStride + px / 2 * 2
            val cr = (data[at].toInt() and 0xff) - 128
            val cb = (data[at + 1].toInt() and 0xff) - 128
            val r = (luma + 1.402 * cr).toInt().coerceIn(0, 255)
            val g = (luma - 0.344136 * cb - 0.714136 * cr).toInt().coerceIn(0, 255)
            val b = (luma + 1.772 * cb).toInt().coerceIn(0, 255)
            rgb.setRGB(x, y, (r shl 16) or (g shl 8) or b)
        }
        val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
        val params = writer.defaultWriteParam.apply {
            compressionMode = ImageWriteParam.MODE_EXPLICIT
            compressionQuality = quality / 100f
        }
        ImageIO.createImageOutputStream(stream).use { out ->
            writer.output = out
            writer.write(null, IIOImage(rgb, null, null), params)
        }
        writer.dispose()
        return true
    }
}
