package com.cyvazo

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Encodes records one after another with [encoder] (on a device, the media codec that turns a
 * record's frames into its video) and tells the listeners how each went.
 */
class EncoderQueue(
    private val encoder: Encoder,
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
) {
    fun interface Encoder {
        /** Encodes the record; false (or a failure) when it couldn't. */
        fun encode(request: RecordRequest): Boolean
    }

    interface EncoderListener {
        fun onRecordEncoded(success: Boolean, data: RecordRequest)
    }

    val listeners: MutableList<EncoderListener> = CopyOnWriteArrayList()

    fun submit(request: RecordRequest) {
        executor.execute {
            val success = runCatching { encoder.encode(request) }.getOrDefault(false)
            listeners.forEach { it.onRecordEncoded(success, request) }
        }
    }
}
