/*
 * Keeps a timestamped reconnect log in the app's files directory, capped at its last 300 lines.
 * Append and read are synchronized on the object, so within the process they never interleave.
 */
package com.eltaza.display

import android.content.Context

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DisplayLog {
    private const val MAX_LINES = 300

    private fun file(context: Context): File = File(context.filesDir, "display-reconnect.log")

    @Synchronized
    fun append(context: Context, message: String) {
        try {
            val target = file(context)
            val line = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()) + "  " + message + "\n"
            target.appendText(line)
            // After every append the whole file is re-read, and it is rewritten only once it
            // exceeds the cap.
            val lines = target.readLines()
            if (lines.size > MAX_LINES) target.writeText(lines.takeLast(MAX_LINES).joinToString("\n") + "\n")
        } catch (_: Exception) {
        }
    }

    @Synchronized
    fun read(context: Context): String = try {
        val target = file(context)
        // A missing file or a read failure returns fixed placeholder text instead of throwing.
        if (target.exists()) target.readText() else "暂无连接日志"
    } catch (_: Exception) {
        "读取日志失败"
    }
}
