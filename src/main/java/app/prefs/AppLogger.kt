/*
 * Writes log entries into a file-backed LogCollector that init must create first. init finds the
 * current process name among the running app processes, makes it file-name friendly and builds the
 * collector with a per-process file name. writeLog stamps each message with that name, the current
 * time and an "info" level. It then stores the message in the collector's current batch under the
 * collector's lock, starting a new batch when the current one is full.
 */
package app.prefs

import android.app.ActivityManager
import android.content.Context
import com.filelog.core.writer.LogCollector
import com.filelog.core.writer.LogWriter
import java.io.File
import java.util.Arrays
import org.joda.time.DateTime

object AppLogger {
    @JvmField
    var logger: LogWriter? = null
    private var processName: String? = null
    /**
     * Returns 1 once the entry is placed in a batch, and 0 when the collector is terminated or
     * finishing its pending logs, which drops the message.
     */
    fun writeLog(tag: String, message: String): Int {
        // Throws NullPointerException if init has not run or the logger could not restart.
        val writer = logger!!
        val args = arrayOf<Any?>(processName, DateTime(), "info", tag, message)
        val collector = writer as LogCollector
        if (collector.mDebug) {
            println(">> writeLog " + Arrays.toString(args))
        }
        // Holding mLock makes the stop check, the batch switch and the index increment one step,
        // so concurrent writeLog callers cannot claim the same slot.
        synchronized(collector.mLock) {
            if (collector.mDebug) {
                println("writeLog, mTerminated " + collector.mTerminated)
                println("writeLog, mShouldProcessPendingLogsAndStop " + collector.mShouldProcessPendingLogsAndStop)
            }
            if (collector.mTerminated.get() || collector.mShouldProcessPendingLogsAndStop.get()) {
                return 0
            }
            if (collector.mDebug) {
                println("writeLog, mCurrentItemIndex " + collector.mCurrentItemIndex)
                println(
                    "writeLog, entries count " +
                        (collector.mProcessingEntries.size + collector.mLoggingEntries.size).toLong() * collector.mBatchSize
                )
                println("writeLog, mProcessingEntries count " + collector.mProcessingEntries.size.toLong())
                println("writeLog, mLoggingEntries count " + collector.mLoggingEntries.size.toLong())
            }
            if (collector.isCurrentBatchFull()) {
                collector.startNewBatch()
            }
            collector.mCurrentBatch[collector.mCurrentItemIndex].args = args
            collector.mCurrentItemIndex++
        }
        if (collector.mDebug) {
            println("<< writeLog")
        }
        return 1
    }

    fun init(
        context: Context,
        directory: File,
        logFileName: String,
        maxLogFileSize: Int,
        encryptMessage: Boolean
    ) {
        val myPid = android.os.Process.myPid()
        val manager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        var processName = ""
        // If no running process has this pid, the name stays empty and the file name ends in a
        // bare underscore.
        for (processInfo in manager.runningAppProcesses) {
            if (processInfo.pid == myPid) {
                processName = processInfo.processName
                break
            }
        }
        AppLogger.processName = processName
        // Colons and dots become underscores, so process "app.vpn:remote" gives "app_vpn_remote"
        // and base name "vpn" gives "vpn_app_vpn_remote".
        AppLogger.processName = AppLogger.processName?.replace(":", "_")
        AppLogger.processName = AppLogger.processName?.replace(".", "_")
        val logFileNameBuilder: String = "${logFileName}_" + AppLogger.processName
        val maxLogFileSize = maxLogFileSize.toLong()
        if (logFileNameBuilder == null) {
            throw IllegalArgumentException("No log file name was specified. Please specify log file name")
        }
        if (maxLogFileSize == 0L) {
            throw IllegalArgumentException("No max file size specified. Please specify max file size")
        }
        logger = LogCollector(
            directory,
            logFileNameBuilder,
            maxLogFileSize,
            null,
            encryptMessage
        )
    }
}
