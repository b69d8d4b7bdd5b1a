// Stand-in for the log collector library (com.filelog.core.writer), which no registry serves:
// the task queued behind the collector's writer loop when it stops. It runs once the loop has
// written the pending batches and returned, marks the collector terminated, hands its log files
// over in mLogFiles and signals the caller waiting on done.
package com.filelog.core.writer;

import java.util.concurrent.atomic.AtomicBoolean;

public final class StopTask implements Runnable {
    private final LogCollector collector;
    private final AtomicBoolean done;

    public StopTask(LogCollector collector, AtomicBoolean done) {
        this.collector = collector;
        this.done = done;
    }

    @Override
    public void run() {
        collector.mLogFiles = collector.listLogFiles();
        collector.mTerminated.set(true);
        if (collector.mDebug) {
            System.out.println("StopTask, log files " + collector.mLogFiles.length);
        }
        synchronized (done) {
            done.set(true);
            done.notifyAll();
        }
    }
}
