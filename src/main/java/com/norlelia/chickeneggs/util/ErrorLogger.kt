/*
 * Formats auth, network, exception and warning events as timestamped one-line records, writes each
 * to Logcat, and appends it to a text file on a background thread. init must run first to choose
 * the file; until then records reach Logcat only, because appendToFile returns early while logFile
 * is null. The file is kept near 512 KiB by keeping only its newest half once it grows past that
 * limit. logTestOtp writes to Logcat alone, under its own tag.
 */
package com.norlelia.chickeneggs.util

import android.content.Context
import android.os.Environment
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object ErrorLogger {
    private const val TAG = "NorleliaError"
    private const val FILE_NAME = "norlelia_error_log.txt"
    /**
     * 512 * 1024 = 524288 bytes; once the file is longer than this, appendToFile keeps its last
     * 262144 characters.
     */
    private const val MAX_FILE_BYTES = 512 * 1024L

    /**
     * A single worker thread runs each trim-and-append task to completion in submission order, so
     * records from different callers are not interleaved in the file.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private var logFile: File? = null

    fun init(context: Context) {
        logFile = preferredLogFile(context)
    }

    private fun preferredLogFile(context: Context): File {
        // Prefers the app's external Documents folder, then the external files root, then internal
        // storage when external storage is unavailable.
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
            ?: context.getExternalFilesDir(null)
            ?: context.filesDir
        return File(dir, FILE_NAME)
    }

    fun logAuthError(
        operation: String,
        code: String,
        message: String,
        httpStatus: Int?,
    ) {
        val line = buildString {
            append("[")
            append(timestamp())
            append("] AUTH ")
            append(operation)
            append(" | code=")
            append(code)
            append(" | http=")
            // A null status is appended as the text null.
            append(httpStatus)
            append(" | message=")
            append(message)
        }
        Log.e(TAG, line)
        appendToFile(line)
    }

    fun logNetworkError(operation: String, throwable: Throwable) {
        val line = buildString {
            append("[")
            append(timestamp())
            append("] NETWORK ")
            append(operation)
            append(" | ")
            append(throwable.javaClass.simpleName)
            append(": ")
            // Uses the class name when the throwable has no message, whereas logException prints
            // null in that case.
            append(throwable.message ?: throwable.javaClass.simpleName)
        }
        Log.e(TAG, line, throwable)
        appendToFile(line + "\n" + throwable.stackTraceString())
    }

    fun logException(where: String, throwable: Throwable) {
        val line = buildString {
            append("[")
            append(timestamp())
            append("] EXCEPTION ")
            append(where)
            append(" | ")
            append(throwable.javaClass.simpleName)
            append(": ")
            append(throwable.message)
        }
        Log.e(TAG, line, throwable)
        appendToFile(line + "\n" + throwable.stackTraceString())
    }

    fun logWarn(where: String, message: String) {
        val line = buildString {
            append("[")
            append(timestamp())
            append("] WARN ")
            append(where)
            append(" | ")
            append(message)
        }
        Log.w(TAG, line)
        appendToFile(line)
    }

    fun logTestOtp(otp: String) {
        Log.i("NorleliaOtp", "testotp=$otp (use this OTP on Verify screen)")
    }

    private fun timestamp(): String {
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
        return fmt.format(Date())
    }

    private fun Throwable.stackTraceString(): String {
        val sw = StringWriter()
        printStackTrace(PrintWriter(sw))
        return sw.toString()
    }

    private fun appendToFile(content: String) {
        val file = logFile ?: return
        executor.execute {
            try {
                if (file.length() > MAX_FILE_BYTES) {
                    // readText loads the whole file into memory; the newest 262144 characters are
                    // kept behind a marker line, and the new record is appended after the trim.
                    val tail = file.readText().takeLast((MAX_FILE_BYTES / 2).toInt())
                    file.writeText("...[trimmed]...\n$tail")
                }
                file.appendText(content + "\n")
            } catch (_: Exception) {
                // ignore file write failures
            }
        }
    }

    /**
     * Before init, this computes the same preferred path but does not store it in logFile.
     */
    fun getLogFilePath(context: Context): String =
        (logFile ?: preferredLogFile(context)).absolutePath
}
