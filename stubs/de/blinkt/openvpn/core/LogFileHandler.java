// Stand-in for the OpenVPN engine (de.blinkt.openvpn.core.LogFileHandler), which no registry
// serves: a Handler on the log writer thread. 104 hands it the context, 102 the log directory
// (it opens OpenVpn.log there for appending), 103 a log line, which it writes with a time stamp.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogFileHandler extends Handler {
    public static final int LOG_INIT = 102;
    public static final int LOG_MESSAGE = 103;
    public static final int SET_CONTEXT = 104;
    public static final String LOGFILE_NAME = "OpenVpn.log";

    private Context mContext;
    private Writer mLogFile;

    public LogFileHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case SET_CONTEXT:
                    mContext = (Context) msg.obj;
                    break;
                // Here this only opens the file for appending, while the engine also reads the
                // earlier log back in.
                case LOG_INIT:
                    File dir = (File) msg.obj;
                    if (dir == null || dir.getPath().isEmpty()) {
                        dir = mContext != null ? mContext.getCacheDir() : null;
                    }
                    if (dir != null) {
                        closeLog();
                        dir.mkdirs();
                        mLogFile = new FileWriter(new File(dir, LOGFILE_NAME), true);
                    }
                    break;
                case LOG_MESSAGE:
                    if (mLogFile != null) {
                        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
                        // Writes a plain text line here, while the engine's handler stores log
                        // items as binary records.
                        mLogFile.write(time + " " + msg.obj + "\n");
                        mLogFile.flush();
                    }
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            mLogFile = null;
        }
    }

    private void closeLog() throws IOException {
        if (mLogFile != null) {
            mLogFile.close();
            mLogFile = null;
        }
    }
}
