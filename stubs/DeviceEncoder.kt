// Stand-in for the device's H.264 encoder (MediaCodec for video/avc), encoding for real with jcodec.
// It declares colorFormats as its YUV420 input formats, gives SPS/PPS first in a
// BUFFER_FLAG_CODEC_CONFIG buffer and flags key frames with BUFFER_FLAG_KEY_FRAME, as devices do.
// Like a device's codec, it throws IllegalStateException when its buffers are used after stop().
package stubs

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
import android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import org.jcodec.codecs.h264.H264Encoder
import org.jcodec.codecs.h264.H264Utils
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.MediaCodecInfoBuilder
import java.nio.ByteBuffer

@Implements(MediaCodec::class)
class ShadowDeviceEncoder {
    companion object {
        private val NV12_AND_I420 = intArrayOf(COLOR_FormatYUV420SemiPlanar, COLOR_FormatYUV420Planar)

        /** The colour formats that the device's encoder offers: NV12 and I420 unless a test sets others. */
        @JvmStatic
        var colorFormats = NV12_AND_I420

        @JvmStatic
        fun reset() {
            colorFormats = NV12_AND_I420
        }
    }

    private lateinit var mime: String
    private lateinit var format: MediaFormat
    private lateinit var encoder: H264Encoder
    private var input: ByteBuffer? = null
    private var csd: ByteBuffer? = null
    private val pending = ArrayDeque<Pair<ByteBuffer, MediaCodec.BufferInfo>>()
    private val dequeued = HashMap<Int, ByteBuffer>()
    private var nextIndex = 0

    @Implementation
    protected fun __constructor__(name: String, nameIsType: Boolean, encoder: Boolean) {
        mime = name
    }

    @Implementation
    protected fun getCodecInfo(): MediaCodecInfo = MediaCodecInfoBuilder.newBuilder().setName("stub.$mime.encoder").setIsEncoder(true)
        .setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true).setColorFormats(colorFormats)
                .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) }).build()
        ).build()

    @Implementation
    protected fun configure(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
        this.format = format
        encoder = H264Encoder.createH264Encoder()
        encoder.keyInterval = format.getInteger(MediaFormat.KEY_FRAME_RATE) * format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL)
    }

    @Implementation
    protected fun start() {
        input = ByteBuffer.allocateDirect(format.getInteger(MediaFormat.KEY_WIDTH) * format.getInteger(MediaFormat.KEY_HEIGHT) * 3 / 2)
    }

    @Implementation
    protected fun stop() {
        input = null
        pending.clear()
        dequeued.clear()
    }

    /**
     * Release only stops here, so the stub can be configured and started again, whereas MediaCodec
     * cannot be used at all after release().
     */
    @Implementation
    protected fun release() = stop()

    /** Encoding is done in queueInputBuffer, so the one input buffer is free whenever the codec runs. */
    @Implementation
    protected fun dequeueInputBuffer(timeoutUs: Long): Int {
        // The timeout is ignored and index 0 comes back whenever the codec runs, where a device
        // codec may answer INFO_TRY_AGAIN_LATER while all its input buffers are queued.
        running()
        return 0
    }

    private fun running() = checkNotNull(input) { "The codec is not running" }

    /**
     * The index is ignored, and after stop() this gives null, where MediaCodec throws
     * IllegalStateException outside the executing state.
     */
    @Implementation
    protected fun getInputBuffer(index: Int): ByteBuffer? = input

    /**
     * The flags are ignored, so an end-of-stream input brings no BUFFER_FLAG_END_OF_STREAM output,
     * as it would on devices.
     */
    @Implementation
    protected fun queueInputBuffer(index: Int, offset: Int, size: Int, presentationTimeUs: Long, flags: Int) {
        val w = format.getInteger(MediaFormat.KEY_WIDTH)
        val h = format.getInteger(MediaFormat.KEY_HEIGHT)
        val yuv = ByteArray(size).also { input!!.position(offset); input!!.get(it) }
        val u = ByteArray(w * h / 4)
        val v = ByteArray(w * h / 4)
        val nv12 = format.getInteger(MediaFormat.KEY_COLOR_FORMAT) == COLOR_FormatYUV420SemiPlanar
        for (i in u.indices) {
            if (nv12) {
                u[i] = yuv[w * h + 2 * i]; v[i] = yuv[w * h + 2 * i + 1]
            } else {
                u[i] = yuv[w * h + i]; v[i] = yuv[w * h * 5 / 4 + i]
            }
        }
        // jcodec holds samples as value - 128.
        val planes = arrayOf(yuv.copyOf(w * h), u, v).onEach { p -> for (i in p.indices) p[i] = (p[i] - 128).toByte() }
        val picture = Picture.createPicture(w, h, planes, ColorSpace.YUV420J)
        val frame = encoder.encodeFrame(picture, ByteBuffer.allocate(encoder.estimateBufferSize(picture)))
        val nals = H264Utils.splitFrame(frame.data)
        val (params, slices) = nals.partition { (it.get(it.position()).toInt() and 0x1f) in 7..8 }
        val parameterSets = H264Utils.joinNALUnits(params).flip()
        if (params.isNotEmpty() && parameterSets != csd) {
            csd = parameterSets
            output(parameterSets, presentationTimeUs, MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
        }
        output(H264Utils.joinNALUnits(slices).flip(), presentationTimeUs, if (frame.isKeyFrame) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
    }

    private fun output(data: ByteBuffer, presentationTimeUs: Long, flags: Int) {
        pending.addLast(data.duplicate() to MediaCodec.BufferInfo().apply { set(0, data.remaining(), presentationTimeUs, flags) })
    }

    @Implementation
    protected fun dequeueOutputBuffer(info: MediaCodec.BufferInfo, timeoutUs: Long): Int {
        running()
        val (data, outInfo) = pending.removeFirstOrNull() ?: return MediaCodec.INFO_TRY_AGAIN_LATER
        info.set(outInfo.offset, outInfo.size, outInfo.presentationTimeUs, outInfo.flags)
        dequeued[nextIndex] = data
        return nextIndex++
    }

    @Implementation
    protected fun getOutputBuffer(index: Int): ByteBuffer? = dequeued[index]?.duplicate()

    @Implementation
    protected fun releaseOutputBuffer(index: Int, render: Boolean) {
        running()
        dequeued.remove(index)
    }
}
