/*
 * Downloads a URL on a background thread into a temp file in the app's cache directory, then
 * copies it to the save location, reporting through a Handler. Each Message has what = 1 for
 * progress, 200 for completion or -1 for failure, with arg1 = fileSize and arg2 = downloadSize.
 * The counters persist across calls to startDownload, so a later call can resume with a Range
 * request and append from the byte reached. isDownloading blocks a second start while a thread
 * runs, and every exit path of the thread clears it.
 */
package com.quatanor.tsz.util

import android.content.Context
import android.os.Environment
import android.os.Handler
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL

class Downloader(private val context: Context, private val url: String, private val handler: Handler, private val savePath: File?) {

    /**
     * Total length from the last 200 response's Content-Length; it is 0 until then and is reset to
     * 0 after a successful copy.
     */
    private var fileSize = 0
    /**
     * Bytes written to the temp file so far; it is also the resume offset used by the Range header
     * and by the seek.
     */
    private var downloadSize = 0
    private var isDownloading = false
    /**
     * The temp file is named after the save file or after the URL's last path segment; for
     * example, a URL ending in "/app.apk" gives cacheDir/app.apk.
     */
    private var tempDownloadFile: File

    init {

        if (savePath != null)
            tempDownloadFile = File(context.cacheDir, savePath.name)
        else {
            tempDownloadFile = File(context.cacheDir, url.substring(url.lastIndexOf("/") + 1))
        }

        // A leftover file from an earlier instance is removed, so a 206 resume only appends to
        // bytes this instance wrote itself.
        if (tempDownloadFile.exists())
            tempDownloadFile.delete()
    }

    /**
     * Without savePath, copyFile falls back to the external storage root.
     */
    constructor(context: Context, url: String, handler: Handler): this(context, url, handler, null) {
    }


    fun startDownload() {
        // A second call while a thread is running is ignored, not queued.
        if (isDownloading)
            return

        isDownloading = true
        Thread(Runnable {

            val connection: HttpURLConnection
            try {
                connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                // A Range request is sent only after an earlier 200 response set fileSize and
                // bytes were counted, short of the whole file, without a successful copy. A fresh
                // instance, or one that finished a copy, always requests the whole file.
                if (fileSize != 0 && downloadSize != 0 && downloadSize < fileSize) {
                    connection.setRequestProperty("Range", "bytes=$downloadSize-$fileSize")
                }

            } catch (e: Exception) {
                // Opening the connection failed; the counters are kept, so a later call retries
                // with the same resume state.
                handler.sendMessage(handler.obtainMessage(-1, fileSize, downloadSize))
                isDownloading = false
                return@Runnable
            }

            // contentLength is -1 when the server sends no length. The 200 branch stores that
            // value in fileSize, which makes the Range condition false, so the next attempt
            // restarts from zero.
            val connectionLength = connection.contentLength
            val inputStream: InputStream
            val code: Int
            try {
                code = connection.responseCode
                inputStream = connection.inputStream
            } catch (e: Exception) {
                handler.sendMessage(handler.obtainMessage(-1, fileSize, downloadSize))
                isDownloading = false
                return@Runnable
            }

            // A partial response continues the earlier file by writing in place at offset
            // downloadSize. For example, after 8196 of 20000 bytes the request asks for
            // "bytes=8196-20000", and writing starts at byte 8196.
            if (code == 206) {
                try {
                    var accessFile: RandomAccessFile? = null
                    try {
                        accessFile = RandomAccessFile(tempDownloadFile, "rw")
                        accessFile.seek(downloadSize.toLong())
                        val buffer = ByteArray(8196)
                        var length = inputStream.read(buffer)
                        while (length != -1) {
                            accessFile.write(buffer, 0, length)
                            downloadSize += length
                            // Progress is posted after each read of up to 8196 bytes, so the
                            // handler gets one message per chunk.
                            handler.sendMessage(handler.obtainMessage(1, fileSize, downloadSize))
                            length = inputStream.read(buffer)
                        }
                    } catch (e: Exception) {
                        try {
                            accessFile?.close()
                        } catch (e2: Exception) {
                        }
                        // After a read or write error, the partial temp file and downloadSize
                        // stay, so the next startDownload sends a Range request from that offset.
                        handler.sendMessage(handler.obtainMessage(-1, fileSize, downloadSize))
                        isDownloading = false
                        return@Runnable
                    }

                    try {
                        accessFile?.close()
                    } catch (e: Exception) {
                    }

                } finally {
                    try {
                        inputStream.close()
                    } catch (e: Exception) {
                    }

                }

                // copyFile runs after both streams are closed; isDownloading is cleared whether
                // the copy succeeds or fails.
                copyFile()
                isDownloading = false

            } else if (code == 200) {
                // A full response rewrites the temp file from the start, so the counters are reset
                // before writing.
                downloadSize = 0
                fileSize = connectionLength
                try {
                    var outStream: FileOutputStream? = null
                    try {
                        outStream = FileOutputStream(tempDownloadFile)
                        val buffer = ByteArray(8196)
                        var length = inputStream.read(buffer)
                        while (length != -1) {
                            outStream.write(buffer, 0, length)
                            downloadSize += length
                            handler.sendMessage(handler.obtainMessage(1, fileSize, downloadSize))
                            length = inputStream.read(buffer)
                        }
                        outStream.flush()
                    } catch (e: Exception) {
                        try {
                            outStream?.close()
                        } catch (e2: Exception) {
                        }
                        handler.sendMessage(handler.obtainMessage(-1, fileSize, downloadSize))
                        isDownloading = false
                        return@Runnable
                    }

                    try {
                        outStream?.close()
                    } catch (e: Exception) {
                    }

                } finally {
                    try {
                        inputStream.close()
                    } catch (e: Exception) {
                    }

                }

                copyFile()
                isDownloading = false
            } else {
                // Any other status code, for example 404 or 416, is reported as a failure and
                // leaves the counters unchanged.
                handler.sendMessage(handler.obtainMessage(-1, fileSize, downloadSize))
                isDownloading = false
            }
        }).start()
    }

    /**
     * Moves the finished temp file to its destination and reports what = 200. If the copy fails,
     * it reports -1 and keeps both the counters and the temp file.
     */
    private fun copyFile() {
        try {
            var saveFile = savePath
            if (saveFile == null) {
                saveFile = File(Environment.getExternalStorageDirectory(), url.substring(url.lastIndexOf("/") + 1))
            }
            // Kotlin's copyTo without overwrite throws if the target exists, so any earlier file
            // is deleted first.
            if (saveFile.exists())
                saveFile.delete()
            tempDownloadFile.copyTo(saveFile)
            tempDownloadFile.delete()

            handler.sendMessage(handler.obtainMessage(200, fileSize, downloadSize))
            // The counters are cleared only after success, so the next startDownload requests the
            // whole file again.
            fileSize = 0
            downloadSize = 0
        } catch (e: Exception) {
            handler.sendMessage(handler.obtainMessage(-1, fileSize, downloadSize))
        }
    }
}
