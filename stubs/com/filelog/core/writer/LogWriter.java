// Stand-in for the log collector library's writer type (com.filelog.core.writer.LogWriter), which
// no registry serves. The app keeps its logger under this type and works on the LogCollector
// behind it.
package com.filelog.core.writer;

public interface LogWriter {
}
