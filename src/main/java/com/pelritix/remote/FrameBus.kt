/*
 * Hands each emitted frame to the subscribed listeners in subscription order, on the emitting
 * thread, passing the same array to all of them. The copy-on-write list lets listeners subscribe
 * or leave while a frame is being delivered, and addIfAbsent ignores a repeated subscription.
 */
package com.pelritix.remote

import java.util.concurrent.CopyOnWriteArrayList

/**
 * 采集帧的分发总线：[ScreenCaptureService] 在采集线程上发帧，订阅者（向控制端发送帧的部分）逐一收到。
 */
object FrameBus {

    interface Listener {
        /** 一帧 H.264（Annex B）；关键帧前带 SPS/PPS。 */
        fun onH264(frame: ByteArray)

        /** 一帧 JPEG 预览。 */
        fun onJpeg(frame: ByteArray)
    }

    private val listeners = CopyOnWriteArrayList<Listener>()

    fun subscribe(listener: Listener) {
        listeners.addIfAbsent(listener)
    }

    fun unsubscribe(listener: Listener) {
        listeners.remove(listener)
    }

    fun emitH264(frame: ByteArray) {
        listeners.forEach { it.onH264(frame) }
    }

    fun emitJpeg(frame: ByteArray) {
        listeners.forEach { it.onJpeg(frame) }
    }
}
