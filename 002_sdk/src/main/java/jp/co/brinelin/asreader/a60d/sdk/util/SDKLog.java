/*
 * Writes timestamped SDK log lines to a file in external storage, filtered by level and switched
 * on or off by a flag. Callers run initialize, then changeSDKLogType to choose the folder and open
 * a new file. Log queues each entry to one background thread, which writes it while holding
 * lockObj. close and removeAllLog take the same lock, so closing or deleting the file does not
 * interleave with a write.
 */
package jp.co.brinelin.asreader.a60d.sdk.util;

import android.content.Context;
import android.icu.text.SimpleDateFormat;
import android.icu.util.Calendar;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SDKLog {

    public static SDKLog getInstance() {
        if (SDKLog.instance == null) {
            SDKLog.instance = new SDKLog();
        }
        return SDKLog.instance;
    }

    private static SDKLog instance;

    private static final String TAG = SDKLog.class.getSimpleName();
    private static final String LOGDIR = "AsReaderLog";
    private final Object lockObj = new Object();

    public void setLogEnable(boolean logEnable) {
        this.logEnable = logEnable;
    }

    private boolean logEnable = false;
    private File directory;
    private File logFile;
    private BufferedWriter logWriter;
    private LogLevel logLevel = LogLevel.Information;
    private Context context;
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private SDKLog() {
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public void initialize(Context context) {
        this.context = context;
    }

    public void changeSDKLogType(LogType logType) {
        if (logType == LogType.LogType_Root) {
            // LogType_Root uses a folder at the top of external storage. LogType_APP uses the
            // app's Documents folder and needs the Context passed to initialize.
            String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + LOGDIR;
            directory = new File(rootPath);
            if (directory.exists() == false)
                directory.mkdir();
        } else if (logType == LogType.LogType_APP) {
            directory = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), LOGDIR);
            directory.mkdir();
        }

        // Each call names a new file after the current second, closes the old writer and opens one
        // on the new file. Two calls within the same second produce the same name, and append mode
        // continues that file.
        String fileName = getLogFileName();
        logFile = new File(directory, fileName);

        try {
            logFile.createNewFile();
            close();
            open();
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }

    public void Log(String tagName, LogLevel logLevel, String content) {
        // 複数のスレッドが並行でログメソッドを叩くため、スレッドセーフ実装
        String _content = content + " [Write Thread ID : " + Thread.currentThread().getId() + " ]";
        executor.submit(() -> {
            synchronized (lockObj) {
                // logEnable and the level are read when the task runs, not when Log is called.
                // Entries already queued before a setting change therefore follow the new setting.
                if (logEnable == false) {
                    return;
                }
                try {
                    // Entries are dropped while no writer is open, for example before
                    // changeSDKLogType or after close or removeAllLog.
                    if (logWriter == null) return;
                    // Lower codes are more severe, and an entry is written only when its code is
                    // at most the configured one. With the default Information (4), Warning (3) is
                    // written and Debug (5) is dropped.
                    if (SDKLog.this.logLevel.getCode() < logLevel.getCode()) {
                        return;
                    } else {
                        Calendar cl = Calendar.getInstance();
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ");
                        String msg = String.format("%s [%-5s] %s %s", sdf.format(cl.getTime()), logLevel.getName(), tagName, _content + " [Log Thread ID : " + Thread.currentThread().getId() + " ]");
                        Log.d(tagName, msg);
                        logWriter.write(msg);
                        logWriter.newLine();
                        logWriter.flush();
                    }
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                    e.printStackTrace();
                }
            }
        });
    }

    public void open() {
        try {
            if (logWriter == null && directory != null) {
                // The directory is recreated in case removeAllLog deleted it. The stream opens in
                // append mode, and an existing writer is kept, so open only has an effect after
                // close.
                directory.mkdir();
                FileOutputStream fos = new FileOutputStream(logFile, true);
                OutputStreamWriter osw = new OutputStreamWriter(fos);
                logWriter = new BufferedWriter(osw);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void close() {
        synchronized (lockObj) {
            if (logWriter != null) {
                try {
                    logWriter.close();
                    logWriter = null;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public void removeAllLog() {
        synchronized (lockObj) {
            if (directory == null) {
                return;
            }
            close();
            // The files are deleted only if the current log file exists, and then the folder
            // itself is deleted. java.io.File.delete removes a folder only when it is empty.
            if (logFile.exists()) {
                File[] files = directory.listFiles();
                if (files != null) {
                    for (File f : files) {
                        f.delete();
                    }
                }
            }
            directory.delete();
        }
    }

    public static String toStringFromByte(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            // Each byte becomes two uppercase hex digits and a space, negative bytes included. For
            // example, {0x02, (byte) 0xAB} gives "02 AB " with a trailing space.
            sb.append(String.format("%02X ", data[i]));
        }
        return sb.toString();
    }

    private String getLogFileName() {
        Calendar cl = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        return "SDK" + sdf.format(cl.getTime()) + ".log";
    }

    public enum LogType {
        LogType_APP,
        LogType_Root,
    }

    /**
     * Codes grow as severity falls. The %-5s in Log pads each short name to five characters.
     */
    public enum LogLevel {
        Fatal(1, "Fatal"),
        Error(2, "Error"),
        Warning(3, "Warn"),
        Information(4, "Info"),
        Debug(5, "Debug");

        LogLevel(int code, String name) {
            this.level = code;
            this.name = name;
        }

        private final int level;
        private final String name;

        public int getCode() {
            return this.level;
        }

        public String getName() {
            return this.name;
        }
    }
}
