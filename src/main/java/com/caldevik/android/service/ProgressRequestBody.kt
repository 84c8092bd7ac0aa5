package com.caldevik.android.service

import io.reactivex.subjects.PublishSubject
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import java.io.File
import java.io.FileInputStream

/**
 * Uploads a file and tells progressSubject how far it has got, in percent.
 */
class ProgressRequestBody(private val file: File) : RequestBody() {

    val progressSubject: PublishSubject<Float> = PublishSubject.create()

    override fun contentType(): MediaType? = MediaType.parse("image/*")

    override fun contentLength(): Long = file.length()

    override fun writeTo(sink: BufferedSink) {
        val total = file.length()
        val buffer = ByteArray(4096)
        var uploaded = 0L
        FileInputStream(file).use { input ->
            while (true) {
                val read = input.read(buffer)
                if (read == -1) break
                sink.write(buffer, 0, read)
                uploaded += read
                progressSubject.onNext(if (total == 0L) 100f else 100f * uploaded / total)
            }
        }
        if (total == 0L) progressSubject.onNext(100f)
    }
}
