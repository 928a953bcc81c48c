/*
 * Logger that writes records either to Android's Log or, with file logging on, to a file named by
 * the current date and time in the app's log directory; it also takes WebRTC log messages through
 * Loggable. Each level method first drops messages below the configured level, then picks the
 * destination. The file is opened lazily by the first record that reaches writeRecord, and it
 * stays open for later records until close. Before each new file is created, the existing log
 * directory is pruned. writeRecord and close are synchronized on the instance, so a record is not
 * split by another record or by close.
 */
package app.net;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.webrtc.Loggable;
import org.webrtc.Logging;

public class FileLogger implements Loggable {

    /**
     * Each level carries Android's Log priority number. A message passes when the configured value
     * is no greater than that priority; ASSERT at 7 and CLOSE at 8 block every level method here.
     */
    public enum LogLevel {
        VERBOSE(android.util.Log.VERBOSE),
        DEBUG(android.util.Log.DEBUG),
        INFO(android.util.Log.INFO),
        WARN(android.util.Log.WARN),
        ERROR(android.util.Log.ERROR),
        ASSERT(android.util.Log.ASSERT),
        CLOSE(8);

        int value;

        LogLevel(int value) {
            this.value = value;
        }

        /**
         * Unknown values fall back to ASSERT. For example, fromValue(3) gives DEBUG, while
         * fromValue(0) gives ASSERT and silences all output.
         */
        public static LogLevel fromValue(int value) {
            LogLevel level = ASSERT;
            for (LogLevel logLevel: LogLevel.values()) {
                if (value == logLevel.value) {
                    level = logLevel;
                }
            }
            return level;
        }
    }

    static DateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
    /**
     * Filled from the context each time a file is opened, and written into every record prefix.
     */
    static String packageName;

    /** time pid-tid/package level/tag, followed by the message */
    static String logFormat = "%s %d-%d/%s %s/%s ";

    OutputStreamWriter streamWriter;
    FileOutputStream fileStream;
    BufferedWriter writer;

    LogLevel level = LogLevel.VERBOSE;
    boolean fileLogging = false;
    Context context;

    SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");

    /**
     * No file is opened here; the first record written with file logging on opens it.
     */
    public FileLogger(Context context, boolean isFileLogging, int logLevel) {
        this.level = LogLevel.fromValue(logLevel);
        this.fileLogging = isFileLogging;
        this.context = context;
    }

    /**
     * Returns whether a writer is ready. With file logging off it closes any open streams and
     * returns false. An already-open stream is reused. Otherwise it makes or prunes the directory
     * and creates a new file named by the current second.
     */
    private boolean openLogFile() {
        if (!fileLogging) {
            close();
            return false;
        }

        if (fileStream != null && fileLogging) {
            return true;
        }

        packageName = context.getPackageName();
        String logPath = FileUtils.getLogPath(context, null);
        // An empty or null path means this record is dropped.
        if (TextUtils.isEmpty(logPath)) {
            return false;
        }
        File logDir = new File(logPath);
        if (!logDir.exists()) {
            if (!logDir.mkdirs()) {
                return false;
            }
        } else {
            // Pruning happens only when the directory already exists, before this run's file is
            // created.
            FileUtils.deleteOldFiles(logDir, 3);
        }

        // logPath is joined with no separator added, so it must already end with one; a path
        // ending logs/ gives logs/yyyyMMdd-HHmmss.log.
        String fileName = logPath + fileNameFormat.format(Calendar.getInstance().getTime()) + ".log";
        File logFile;
        try {
            logFile = new File(fileName);
            if (!logFile.exists()) {
                if (!logFile.createNewFile()) {
                    return false;
                }
            }

            // FileOutputStream truncates, so an existing file with the same name is overwritten.
            fileStream = new FileOutputStream(logFile);
            streamWriter = new OutputStreamWriter(fileStream);
            writer = new BufferedWriter(streamWriter);
            // The first line of every log file is this fixed string.
            writer.write("12.8.6");
            writer.newLine();
            streamWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
            close();
            return false;
        }
        return true;
    }

    /**
     * Prints the throwable, then walks its cause chain and prints each cause's trace. The text is
     * written as one block after the record line and flushed down to the file stream.
     */
    private void writeStackTrace(Throwable throwable) throws IOException {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);

        throwable.printStackTrace(printWriter);

        Throwable cause = throwable.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.flush();
        printWriter.close();
        stringWriter.flush();

        String text = stringWriter.toString();
        stringWriter.close();
        writer.write(text);
        writer.newLine();
        writer.flush();

        streamWriter.flush();
        fileStream.flush();
    }

    /**
     * If no file can be opened, the record is dropped without any output.
     */
    private synchronized void writeRecord(String tag, String text, String level, Throwable throwable) {
        if (!openLogFile()) {
            return;
        }

        Date date = Calendar.getInstance().getTime();
        String formattedTime = timeFormat.format(date);

        try {
            // Yields "<time> <pid>-<tid>/<package> <level>/<tag> ", followed by the message on the
            // same line.
            String prefix = String.format(logFormat, formattedTime, android.os.Process.myPid(), android.os.Process.myTid(), packageName, level, tag);
            writer.write(prefix);
            writer.write(text);
            writer.newLine();
            writer.flush();

            streamWriter.flush();
            fileStream.flush();

            if (throwable != null) {
                writeStackTrace(throwable);
            }
        } catch (IOException e) {
            // On a write error the trace is printed and the record is lost; the streams are left
            // as they are.
            e.printStackTrace();
        }
    }

    /**
     * Passes only at VERBOSE or DEBUG level. With file logging on, the record goes to the file
     * instead of Logcat.
     */
    public final void debug(String tag, String message) {
        if (level.value > LogLevel.DEBUG.value) {
            return;
        }

        if (fileLogging) {
            writeRecord(tag, message, "D", null);
        } else {
            Log.d(tag, message);
        }
    }

    public final void log(String tag, String message) {
        debug(tag, message);
    }

    public final void error(String tag, String message) {
        if (level.value > LogLevel.ERROR.value) {
            return;
        }

        if (fileLogging) {
            writeRecord(tag, message, "E", null);
        } else {
            Log.e(tag, message);
        }
    }

    public final void errorWithCause(String tag, String message, Throwable throwable) {
        if (level.value > LogLevel.ERROR.value) {
            return;
        }

        if (fileLogging) {
            writeRecord(tag, message, "E", throwable);
        } else {
            Log.e(tag, message, throwable);
        }
    }

    public final void info(String tag, String message) {
        if (level.value > LogLevel.INFO.value) {
            return;
        }

        if (fileLogging) {
            writeRecord(tag, message, "I", null);
        } else {
            Log.i(tag, message);
        }
    }

    /**
     * Any IOException is swallowed, so close never throws.
     */
    public synchronized void close() {
        try {
            if (writer != null)
                writer.close();
            if (streamWriter != null) {
                streamWriter.close();
            }
            if (fileStream != null) {
                fileStream.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Applies from the next log call; the open file is not closed here.
     */
    public final void configure(boolean fileLogging, LogLevel value) {
        level = value;
        this.fileLogging = fileLogging;
    }

    public final void verbose(String tag, String message) {
        if (level.value > LogLevel.VERBOSE.value) {
            return;
        }
        if (fileLogging) {
            writeRecord(tag, message, "V", null);
        } else {
            Log.v(tag, message);
        }
    }

    public final void warn(String tag, String message) {
        if (level.value > LogLevel.WARN.value) {
            return;
        }

        if (fileLogging) {
            writeRecord(tag, message, "W", null);
        } else {
            Log.w(tag, message);
        }
    }

    public final void warnWithCause(String tag, String message, Throwable throwable) {
        if (level.value > LogLevel.WARN.value) {
            return;
        }

        if (fileLogging) {
            writeRecord(tag, message, "W", throwable);
        } else {
            Log.w(tag, message, throwable);
        }
    }

    @Override
    public void onLogMessage(String message, Logging.Severity severity, String tag) {
        // Any severity other than these four writes nothing.
        switch (severity) {
            case LS_INFO:
                info(message, tag);
                break;
            case LS_ERROR:
                error(message, tag);
                break;
            case LS_WARNING:
                warn(message, tag);
                break;
            case LS_VERBOSE:
                verbose(message, tag);
                break;
        }

    }
}
