// Stand-in for the OpenVPN engine (de.blinkt.openvpn.core.VpnStatus), which no registry serves:
// only the members the app and the other stand-ins use. It hands every state to the registered
// listeners and sends log lines to the log file handler.
package de.blinkt.openvpn.core;

import android.os.HandlerThread;
import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {

    public enum LogLevel {
        INFO,
        ERROR
    }

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);

        void setConnectedVPN(String uuid);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    public static HandlerThread mHandlerThread;
    public static LogFileHandler mLogFileHandler;

    private static final CopyOnWriteArrayList<StateListener> stateListeners = new CopyOnWriteArrayList<>();

    /**
     * A new listener hears nothing until the next updateState; the real VpnStatus first replays
     * the last state to it.
     */
    public static synchronized void addStateListener(StateListener listener) {
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static synchronized void updateState(String state, String msg, int resid, ConnectionStatus level) {
        logMessage(LogLevel.INFO, "state: " + state + (msg == null || msg.isEmpty() ? "" : ", " + msg));
        for (StateListener listener : stateListeners) {
            listener.updateState(state, msg, resid, level);
        }
    }

    public static synchronized void setConnectedVPN(String uuid) {
        for (StateListener listener : stateListeners) {
            listener.setConnectedVPN(uuid);
        }
    }

    public static void logInfo(String message) {
        logMessage(LogLevel.INFO, message);
    }

    public static void logError(String message) {
        logMessage(LogLevel.ERROR, message);
    }

    public static void logException(Throwable e) {
        logException(LogLevel.ERROR, null, e);
    }

    public static void logException(LogLevel level, String context, Throwable e) {
        String text = (context != null ? context + ": " : "") + e;
        logMessage(level, text);
    }

    /**
     * Lines go only to logcat and the file handler; the real VpnStatus also keeps them in a buffer
     * that log listeners read.
     */
    public static void logMessage(LogLevel level, String message) {
        Log.println(level == LogLevel.ERROR ? Log.ERROR : Log.INFO, "OpenVPN", message);
        LogFileHandler handler = mLogFileHandler;
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(LogFileHandler.LOG_MESSAGE, level + " " + message));
        }
    }
}
