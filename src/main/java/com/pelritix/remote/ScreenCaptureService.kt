/*
 * Runs screen capture as a foreground service and turns the captured frames into an H.264 stream
 * and a slower JPEG stream, both handed to FrameBus. The start helper passes the projection
 * consent result to onStartCommand. onStartCommand goes foreground first, then startCapture sizes
 * the output and sets up the encoder, an RGBA ImageReader and a mirroring virtual display, all
 * serviced on one HandlerThread. Each frame goes through onImageAvailable on that thread, where
 * separate timestamps throttle the encoder feed and the JPEG sampling. The pixel helpers convert
 * RGBA to NV12, I420 or NV21 in software, and onDestroy tears down the pipeline, releasing the
 * reader and encoder on the capture thread.
 */
package com.pelritix.remote

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.ImageFormat
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import kotlin.math.max

/**
 * 屏幕采集前台服务。
 *
 * - MediaProjection 采集屏幕 → VirtualDisplay 推到 Surface。
 * - 主路径：ImageReader 抓帧 → MediaCodec (H.264) → [FrameBus] emitH264。
 * - 备用 JPEG：低帧率抽样为 JPEG → emitJpeg（始终下发，保证兼容性兜底）。
 * - H.264 扫描输出缓冲，CSD（SPS/PPS）单独缓存，随每个关键帧一起发给控制端，
 *   这样控制端中途接入也能立即解码。
 * - 分辨率按比例缩到长边 ≤ [MAX_DIMENSION]，降低带宽与编码压力。
 */
class ScreenCaptureService : Service() {

    companion object {
        private const val TAG = "PelritixCapture"
        private const val CHANNEL_ID = "pelritix_capture"
        private const val NOTIFICATION_ID = 21115

        private const val MIME = "video/avc"
        /**
         * Caps the longer side. A 1440x2560 screen scales by 0.5 to 720x1280, while a screen whose
         * longer side is at most 1280 keeps its size.
         */
        private const val MAX_DIMENSION = 1280
        private const val BIT_RATE = 4_000_000
        private const val I_FRAME_INTERVAL_SEC = 1
        /**
         * Encoder input waits up to this many microseconds for a free buffer; if none is free, the
         * frame is dropped.
         */
        private const val TIMEOUT_US = 10_000L
        /** 备用 JPEG 帧间隔（毫秒）。 */
        private const val JPEG_INTERVAL_MS = 1_000L
        private const val JPEG_QUALITY = 55

        /**
         * These are the only two codec color formats setUpEncoder accepts, and the one chosen
         * decides which converter feedEncoder uses.
         */
        private val COLOR_NV12 = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
        private val COLOR_I420 = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar

        const val ACTION_START = "com.pelritix.remote.action.START_CAPTURE"
        const val ACTION_STOP = "com.pelritix.remote.action.STOP_CAPTURE"
        const val EXTRA_RESULT_CODE = "resultCode"
        const val EXTRA_RESULT_DATA = "resultData"

        /**
         * Volatile so threads other than the one that writes it see the latest value. It becomes
         * true only after the virtual display is created and false at the start of onDestroy.
         */
        @Volatile
        var running: Boolean = false
            private set

        /** 启动采集前台服务（需先拿到 MediaProjection 授权的 resultCode/resultData）。 */
        fun start(context: Context, resultCode: Int, data: Intent) {
            // The consent Intent travels as a parcelable extra and is read back in onStartCommand.
            val intent = Intent(context, ScreenCaptureService::class.java).apply {
                action = ACTION_START
                putExtra(EXTRA_RESULT_CODE, resultCode)
                putExtra(EXTRA_RESULT_DATA, data)
            }
            // From O onward, a service started this way must call startForeground soon, and
            // onStartCommand does that before anything else.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        /**
         * stopService leads to onDestroy, which does all the teardown.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, ScreenCaptureService::class.java))
        }
    }

    private var projection: MediaProjection? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var reader: ImageReader? = null
    private var encoder: MediaCodec? = null
    private var thread: HandlerThread? = null
    private var handler: Handler? = null

    /**
     * Counts only frames actually queued to the encoder, so presentation times advance only for
     * frames that were fed.
     */
    private var frameIndex = 0L
    /**
     * lastEncodeAt and lastJpegAt hold the elapsedRealtime milliseconds of the last encoded and
     * last JPEG frame, so the two paths are throttled independently.
     */
    private var lastEncodeAt = 0L
    private var lastJpegAt = 0L
    /**
     * The scaled, even output size is set in startCapture and used by every converter and by the
     * JPEG encoder.
     */
    private var width = 0
    private var height = 0
    /** 运行时采集 / 编码配置。 */
    private var targetFps = 15
    /**
     * Set by setUpEncoder, where -1 means no usable input format and turns H.264 off.
     */
    private var colorFormat = COLOR_NV12
    /**
     * Cleared when the encoder cannot be set up; after that only JPEG frames are produced.
     */
    private var h264Enabled = true

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A stop action ends the service without starting capture.
        if (intent?.action == ACTION_STOP) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Going foreground comes first, even before the error paths below, so the foreground
        // requirement is met before any stopSelf.
        startAsForeground()
        val resultCode = intent?.getIntExtra(EXTRA_RESULT_CODE, 0) ?: 0
        val resultData: Intent? = intent?.getParcelableExtra(EXTRA_RESULT_DATA)
        if (resultData == null) {
            Log.w(TAG, "缺少 MediaProjection 授权数据，停止采集")
            stopSelf()
            return START_NOT_STICKY
        }
        try {
            startCapture(resultCode, resultData)
        } catch (e: Exception) {
            Log.e(TAG, "启动采集失败", e)
            stopSelf()
        }
        // With START_NOT_STICKY the system does not recreate the service with a null intent, which
        // could only reach the missing-consent path.
        return START_NOT_STICKY
    }

    private fun startAsForeground() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    getString(R.string.capture_channel_name),
                    NotificationManager.IMPORTANCE_LOW
                )
            )
        }
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
        val notification = b
            .setContentTitle(getString(R.string.capture_notification_title))
            .setContentText(getString(R.string.capture_notification_text))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .build()
        // From Q onward, the foreground type must name media projection for this capture to run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun startCapture(resultCode: Int, resultData: Intent) {
        val mpm = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // If the projection is stopped from outside, this callback on the main looper stops the
        // service, which runs the full teardown.
        projection = mpm.getMediaProjection(resultCode, resultData).also { mp ->
            mp?.registerCallback(object : MediaProjection.Callback() {
                override fun onStop() {
                    stopSelf()
                }
            }, Handler(Looper.getMainLooper()))
        }

        val dm = resources.displayMetrics
        val sw = dm.widthPixels
        val sh = dm.heightPixels
        // Example: 1440x2560 gives a scale of 1280/2560 = 0.5, so 720x1280. Dividing and
        // multiplying by 2 then rounds any odd value down, so 721 would become 720.
        val scale = if (max(sw, sh) > MAX_DIMENSION) MAX_DIMENSION.toFloat() / max(sw, sh) else 1f
        // H.264 要求宽高为偶数
        width = ((sw * scale).toInt() / 2) * 2
        height = ((sh * scale).toInt() / 2) * 2

        // Reader callbacks, display callbacks and the release of the reader and encoder all run on
        // this one thread, so handling one frame never overlaps another.
        thread = HandlerThread("pelritix-capture").apply { start() }
        handler = Handler(thread!!.looper)

        // Must come after the size calculation, because the encoder format uses width and height.
        setUpEncoder()

        // acquireLatestImage needs maxImages of at least 2 so it can discard older frames and
        // return the newest.
        // The virtual display renders RGBA, so the reader takes RGBA_8888.
        reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2).apply {
            setOnImageAvailableListener({ r ->
                onImageAvailable(r)
            }, handler)
        }

        // AUTO_MIRROR mirrors the default display's content into the reader's surface at the
        // scaled size.
        virtualDisplay = projection?.createVirtualDisplay(
            "pelritix-capture",
            width, height, dm.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            reader?.surface, null, handler
        )
        running = true
        Log.i(TAG, "采集已启动 ${width}x${height} @${targetFps}fps h264=${h264Enabled}")
    }

    /**
     * Any exception while creating or configuring the codec leaves encoder null and h264Enabled
     * false, so only the JPEG path runs.
     */
    private fun setUpEncoder() {
        try {
            val enc = MediaCodec.createEncoderByType(MIME)
            // 优先 NV12，设备不支持 NV12 时再降级到 I420，都不支持则直接放弃 H.264。
            val supported = enc.codecInfo.getCapabilitiesForType(MIME).colorFormats
                .toSet()
            // 只接受 YUV420 半平面 / 平面格式，否则放弃 H.264，留给 JPEG 兜底。
            colorFormat = when {
                supported.contains(COLOR_NV12) ->
                    COLOR_NV12
                supported.contains(COLOR_I420) ->
                    COLOR_I420
                else -> -1
            }
            if (colorFormat == -1) {
                // The codec was already created, so it is released here even though H.264 is
                // skipped.
                enc.release()
                h264Enabled = false
                Log.w(TAG, "编码器不支持 YUV420 字节输入，仅输出 JPEG 预览帧")
                return
            }
            val format = MediaFormat.createVideoFormat(MIME, width, height).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat)
                setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE)
                // Uses targetFps, the same value that throttles feeding in onImageAvailable.
                setInteger(MediaFormat.KEY_FRAME_RATE, targetFps)
                // With a one-second key frame interval, a receiver that joins mid-stream waits
                // about a second for a key frame that carries the cached CSD.
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL_SEC)
            }
            enc.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            enc.start()
            encoder = enc
        } catch (e: Exception) {
            h264Enabled = false
            Log.w(TAG, "初始化 H.264 编码器失败，仅输出 JPEG 预览帧", e)
        }
    }

    /** 抓帧回调：按帧率送入编码器并取输出，同时低频输出 JPEG。 */
    private fun onImageAvailable(r: ImageReader) {
        val image = try {
            // Throws IllegalStateException when both reader slots are already held, and that frame
            // is simply skipped.
            r.acquireLatestImage()
        } catch (e: IllegalStateException) {
            null
        } ?: return
        try {
            val now = SystemClock.elapsedRealtime()
            // 主路径：H.264（可用且满足目标帧率）
            if (h264Enabled && now - lastEncodeAt >= 1000L / targetFps) {
                lastEncodeAt = now
                feedEncoder(image)
                drainEncoder()
            }
            // 备用路径：JPEG，低帧率始终下发，保证基线兼容性
            if (now - lastJpegAt >= JPEG_INTERVAL_MS) {
                lastJpegAt = now
                compressJpeg(toNv21(image))?.let { FrameBus.emitJpeg(it) }
            }
        } finally {
            // Closing in finally returns the slot to the two-image reader even when conversion
            // throws; otherwise the reader would run out of images to hand out.
            image.close()
        }
    }

    /** 把一帧图像拷贝到编码器输入缓冲（按编码器颜色格式）。 */
    private fun feedEncoder(image: Image) {
        val enc = encoder ?: return
        val idx = enc.dequeueInputBuffer(TIMEOUT_US)
        if (idx < 0) return // 编码器忙，丢帧
        val buffer = enc.getInputBuffer(idx) ?: return
        val yuv = if (colorFormat == COLOR_NV12) {
            toNv12(image)     // 编码器要求 NV12
        } else {
            toI420(image)
        }
        buffer.clear()
        buffer.put(yuv)
        // Presentation time is in microseconds. At 15 fps each step is 1_000_000 / 15 = 66666, so
        // frame 3 gets 199998.
        val pts = frameIndex * (1_000_000L / targetFps)
        enc.queueInputBuffer(idx, 0, yuv.size, pts, 0)
        frameIndex++
    }

    /** 取出编码器输出；CSD 只缓存，随关键帧一起下发。 */
    private fun drainEncoder() {
        val enc = encoder ?: return
        val info = MediaCodec.BufferInfo()
        while (true) {
            // A timeout of 0 makes this call non-blocking. Any negative status, such as
            // try-again-later or a format change, ends this drain, and remaining output is
            // collected after the next fed frame.
            val outIndex = enc.dequeueOutputBuffer(info, 0)
            if (outIndex < 0) break
            val buffer = enc.getOutputBuffer(outIndex)
            if (buffer != null && info.size > 0) {
                if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                    // CSD（SPS/PPS）只缓存，不单独发送
                    val csd = ByteArray(info.size)
                    // Setting the position and then calling get copies exactly info.size bytes
                    // starting at info.offset.
                    buffer.position(info.offset)
                    buffer.get(csd, 0, info.size)
                    this.csd = csd
                } else {
                    // 普通帧原样输出；若是关键帧，把最新存好的 CSD 前缀上再发，
                    // 保证控制端中途接入也能解码。
                    val au = ByteArray(info.size)
                    buffer.position(info.offset)
                    buffer.get(au, 0, info.size)
                    val isKey = info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0
                    // Only key frames get the prefix, and only the most recent CSD. Key frames
                    // that arrive before any CSD go out without it.
                    val payload = if (isKey && this.csd != null) this.csd!! + au else au
                    FrameBus.emitH264(payload)
                }
            }
            // Every dequeued buffer is released, including empty ones, so the codec gets its
            // output buffers back.
            enc.releaseOutputBuffer(outIndex, false)
        }
    }

    /**
     * Holds the latest codec config bytes. It is replaced by each config buffer and cleared in
     * onDestroy.
     */
    private var csd: ByteArray? = null

    /** NV21 → JPEG。 */
    private fun compressJpeg(nv21: ByteArray): ByteArray? {
        return try {
            // YuvImage is given NV21 data at exactly width x height, which is what toNv21
            // produces.
            val image = YuvImage(nv21, ImageFormat.NV21, width, height, null)
            val out = ByteArrayOutputStream()
            image.compressToJpeg(Rect(0, 0, width, height), JPEG_QUALITY, out)
            out.toByteArray()
        } catch (e: Exception) {
            Log.w(TAG, "JPEG 编码失败", e)
            null
        }
    }

    /** RGBA → NV12（YUV420SP）：Y 平面 + 交错 UV。供偏好 NV12 的硬件编码器使用。 */
    private fun toNv12(image: Image): ByteArray {
        // The size is the width*height luma bytes plus half as many chroma bytes, so 720x1280
        // gives 921600 + 460800 = 1382400 bytes.
        val out = ByteArray(width * height * 3 / 2)
        val rgba = image.planes[0]
        copyLuma(rgba, out)
        // Chroma starts right after luma, U then V.
        copyChroma(rgba, out, width * height, width * height + 1, 2)
        return out
    }

    private fun toI420(image: Image): ByteArray {
        val out = ByteArray(width * height * 3 / 2)
        // Y
        val rgba = image.planes[0]
        copyLuma(rgba, out)
        // U / V
        val uvStart = width * height
        // For 720x1280 each chroma plane holds 360*640 = 230400 samples, so V starts at 921600 +
        // 230400 = 1152000.
        val chromaUV = width * height / 4
        // The chroma planes take one sample per 2x2 block. U is a quarter-size block after
        // Y, and V follows U.
        copyChroma(rgba, out, uvStart, uvStart + chromaUV, 1)
        return out
    }

    /** RGBA → NV21（YUV420SP VU 交错），供 [YuvImage] 压 JPEG。 */
    private fun toNv21(image: Image): ByteArray {
        val out = ByteArray(width * height * 3 / 2)
        val rgba = image.planes[0]
        copyLuma(rgba, out)
        // V/U 交错。
        copyChroma(rgba, out, width * height + 1, width * height, 2)
        return out
    }

    /**
     * Reads R, G and B at each pixel. The weights 77 + 150 + 29 add up to 256, so white
     * (255,255,255) comes out as 255 after the shift.
     */
    private fun copyLuma(plane: Image.Plane, out: ByteArray) {
        val buf = plane.buffer
        val rowStride = plane.rowStride
        val pixelStride = plane.pixelStride
        val pos = buf.position()
        for (row in 0 until height) {
            // Source rows start at row * rowStride, because a padded row may be longer than the
            // pixels it holds, while output rows are packed at width bytes each.
            var inPos = pos + row * rowStride
            var outPos = row * width
            for (col in 0 until width) {
                out[outPos++] = weigh(buf, inPos, 77, 150, 29).toByte()
                inPos += pixelStride
            }
        }
    }

    /** 每 2x2 像素块取左上角像素的 U、V，分别写到 uAt、vAt 起，每个样本后移 step。 */
    private fun copyChroma(rgba: Image.Plane, out: ByteArray, uAt: Int, vAt: Int, step: Int) {
        val buf = rgba.buffer
        val pos = buf.position()
        var outPos = 0
        val ww = width / 2
        val hh = height / 2
        for (row in 0 until hh) {
            // rowStride may exceed the row width (4 bytes a pixel, rows may be padded),
            // so each byte is addressed individually.
            var inPos = pos + 2 * row * rgba.rowStride
            for (col in 0 until ww) {
                // The U weights add up to zero, so any gray pixel gives 0 + 128 = 128. Pure red
                // gives (-43*255) shr 8 = -43, which is stored as 85.
                out[uAt + outPos] = (weigh(buf, inPos, -43, -85, 128) + 128).toByte()
                // The V weights also add up to zero. Pure red gives (128*255) shr 8 = 127, which
                // is stored as 255.
                out[vAt + outPos] = (weigh(buf, inPos, 128, -107, -21) + 128).toByte()
                outPos += step
                inPos += 2 * rgba.pixelStride
            }
        }
    }

    /** RGBA 像素按 BT.601 全范围系数（×256）加权，JPEG 与编码器共用。 */
    private fun weigh(buf: ByteBuffer, at: Int, r: Int, g: Int, b: Int) =
        (r * (buf.get(at).toInt() and 0xff) + g * (buf.get(at + 1).toInt() and 0xff) + b * (buf.get(at + 2).toInt() and 0xff)) shr 8

    override fun onDestroy() {
        running = false
        // The virtual display is released first, so it stops sending frames into the reader.
        try { virtualDisplay?.release() } catch (_: Exception) {}
        // The capture thread may be reading the reader's image or feeding the encoder right now, so
        // both are released on that thread, after the frame in hand.
        handler?.post {
            try { reader?.close() } catch (_: Exception) {}
            try { encoder?.stop() ; encoder?.release() } catch (_: Exception) {}
            reader = null
            encoder = null
        }
        try { projection?.stop() } catch (_: Exception) {}
        // quitSafely lets the release task already posted above run before the capture thread's
        // looper ends.
        thread?.quitSafely()
        virtualDisplay = null
        projection = null
        handler = null
        thread = null
        csd = null
        Log.i(TAG, "采集已停止")
        super.onDestroy()
    }

    /**
     * Binding is not supported; the service is controlled only through the start and stop intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
