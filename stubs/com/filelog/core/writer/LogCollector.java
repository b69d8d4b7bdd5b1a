// Stand-in for the log collector library (com.filelog.core.writer.LogCollector), which no registry
// serves: only the members the app uses. Callers put entries into batch slots under mLock; full
// batches (and, every few seconds, a partial one) go to a single writer thread that appends one
// line per entry to "<file name>_<n>.log" in the directory, starting the next file when one grows
// past the size limit and keeping the newest MAX_FILES. Stopping: set
// mShouldProcessPendingLogsAndStop, close the current batch and notify mLock with a StopTask queued
// on mExecutor; the loop writes what is pending and returns, the task hands the files over in
// mLogFiles. start(directory, fileName) runs it again.
package com.filelog.core.writer;

import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

public class LogCollector implements LogWriter {
    public static final int MAX_FILES = 2;
    public static final long FLUSH_INTERVAL_MS = 5000L;

    public boolean mDebug;
    public final Object mLock = new Object();
    public final AtomicBoolean mTerminated = new AtomicBoolean(false);
    public final AtomicBoolean mShouldProcessPendingLogsAndStop = new AtomicBoolean(false);
    public final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "LogCollector");
            thread.setDaemon(true);
            return thread;
        }
    });

    public File mDirectory;
    public String mFileName;
    public final long mMaxFileSize;
    public final String mHeader;
    public final boolean mEncryptMessage;
    public File[] mLogFiles;

    public final int mBatchSize = 50;
    public LogEntry[] mCurrentBatch;
    public int mCurrentItemIndex;
    /** Closed batches waiting for the writer. */
    public final ArrayList<LogEntry[]> mLoggingEntries = new ArrayList<>();
    /** Batches the writer is writing now. */
    public final ArrayList<LogEntry[]> mProcessingEntries = new ArrayList<>();

    /**
     * @param header         written as the first line of every new log file; null for none
     * @param encryptMessage lines are Base64-encoded so the files are not plain text (the
     *                       stand-in holds no key)
     */
    public LogCollector(File directory, String fileName, long maxFileSize, String header, boolean encryptMessage) throws IOException {
        mMaxFileSize = maxFileSize;
        mHeader = header;
        mEncryptMessage = encryptMessage;
        start(directory, fileName);
    }

    /** (Re)starts the writer on the given directory and file name. */
    public void start(File directory, String fileName) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create the log directory " + directory);
        }
        synchronized (mLock) {
            mDirectory = directory;
            mFileName = fileName;
            mLoggingEntries.clear();
            mProcessingEntries.clear();
            mCurrentBatch = newBatch();
            mCurrentItemIndex = 0;
            mLogFiles = null;
            mShouldProcessPendingLogsAndStop.set(false);
            mTerminated.set(false);
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                processLogs();
            }
        });
    }

    public boolean isCurrentBatchFull() {
        return mCurrentItemIndex >= mBatchSize;
    }

    /** Hands the current batch to the writer and opens a new one. Call under mLock. */
    public void startNewBatch() {
        closeCurrentBatch();
        mLock.notify();
    }

    /** Moves the filled slots of the current batch to the writer's queue. Call under mLock. */
    public void closeCurrentBatch() {
        if (mCurrentItemIndex > 0) {
            mLoggingEntries.add(Arrays.copyOf(mCurrentBatch, mCurrentItemIndex));
            mCurrentBatch = newBatch();
            mCurrentItemIndex = 0;
        }
    }

    private LogEntry[] newBatch() {
        LogEntry[] batch = new LogEntry[mBatchSize];
        for (int i = 0; i < batch.length; i++) {
            batch[i] = new LogEntry();
        }
        return batch;
    }

    /** The writer loop: returns after writing what is pending once a stop was asked for. */
    void processLogs() {
        while (true) {
            boolean stop;
            synchronized (mLock) {
                if (mLoggingEntries.isEmpty() && !mShouldProcessPendingLogsAndStop.get()) {
                    try {
                        mLock.wait(FLUSH_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (mLoggingEntries.isEmpty()) {
                        closeCurrentBatch();
                    }
                }
                stop = mShouldProcessPendingLogsAndStop.get();
                mProcessingEntries.addAll(mLoggingEntries);
                mLoggingEntries.clear();
            }
            if (!mProcessingEntries.isEmpty()) {
                try {
                    writeBatches(mProcessingEntries);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                synchronized (mLock) {
                    mProcessingEntries.clear();
                }
            }
            if (stop) {
                if (mDebug) {
                    System.out.println("processLogs, stopped");
                }
                return;
            }
        }
    }

    private void writeBatches(ArrayList<LogEntry[]> batches) throws IOException {
        File file = currentFile();
        Writer writer = open(file);
        try {
            for (LogEntry[] batch : batches) {
                for (LogEntry entry : batch) {
                    String line = format(entry.args);
                    if (mMaxFileSize > 0 && file.length() > 0 && file.length() + line.length() > mMaxFileSize) {
                        writer.close();
                        file = nextFile();
                        writer = open(file);
                    }
                    writer.write(line);
                    writer.flush();
                }
            }
        } finally {
            writer.close();
        }
    }

    private Writer open(File file) throws IOException {
        boolean isNew = !file.exists() || file.length() == 0;
        Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
        if (isNew && mHeader != null) {
            writer.write(encode(mHeader));
        }
        return writer;
    }

    private String format(Object[] args) {
        StringBuilder line = new StringBuilder();
        if (args != null) {
            for (Object arg : args) {
                if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(arg);
            }
        }
        return encode(line.toString());
    }

    private String encode(String line) {
        if (mEncryptMessage) {
            line = Base64.encodeToString(line.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        }
        return line + "\n";
    }

    private int fileIndex(File file) {
        String name = file.getName();
        String prefix = mFileName + "_";
        if (!name.startsWith(prefix) || !name.endsWith(".log")) {
            return -1;
        }
        try {
            return Integer.parseInt(name.substring(prefix.length(), name.length() - 4));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** This collector's log files in the directory, oldest first. */
    public File[] listLogFiles() {
        File[] all = mDirectory.listFiles();
        ArrayList<File> files = new ArrayList<>();
        if (all != null) {
            for (File file : all) {
                if (file.isFile() && fileIndex(file) >= 0) {
                    files.add(file);
                }
            }
        }
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Integer.compare(fileIndex(a), fileIndex(b));
            }
        });
        return files.toArray(new File[0]);
    }

    private File currentFile() {
        File[] files = listLogFiles();
        if (files.length == 0) {
            return new File(mDirectory, mFileName + "_0.log");
        }
        return files[files.length - 1];
    }

    private File nextFile() {
        File[] files = listLogFiles();
        int next = files.length == 0 ? 0 : fileIndex(files[files.length - 1]) + 1;
        // keep the newest MAX_FILES, counting the one about to be started
        for (int i = 0; i <= files.length - MAX_FILES; i++) {
            files[i].delete();
        }
        return new File(mDirectory, mFileName + "_" + next + ".log");
    }
}
