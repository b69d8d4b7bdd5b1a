// Stand-in for the log collector library (com.filelog.core.writer), which no registry serves:
// one slot of a batch; the caller fills args (any values, written space-separated).
package com.filelog.core.writer;

public final class LogEntry {
    public Object[] args;
}
