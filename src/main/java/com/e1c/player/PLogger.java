package com.e1c.player;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.FileWriter;

/**
 * Log message writer
 */
public class PLogger
{
    static long   mObject = 0;
    static String mTag = new String();
    static String mLogFilePath = new String();

    /**
     * sets tag for logcat messages
     */
    public static void setTag(String strTag)
    {
        mTag = strTag;
    }

    /**
     * loads delayed libraries and sets native object pointer
     */
    public static void setObject(long pObject) {
        // Delayed libraries are loaded before the native pointer is set, so their loading is
        // logged only to logcat and the file.
        PLibLoader.loadDelayed();
        mObject = pObject;
    }

    /**
     * sets log file path
     */
    public static void setLogFile(String strLogFilePath)
    {
        mLogFilePath = strLogFilePath;
    }

    /**
     * writes message to the log file
     */
    private static void writeToLogFile(String strToLog)
    {
        if (!mLogFilePath.isEmpty()) {
            try {
                // The file is reopened in append mode for every message, so each line is flushed
                // on close.
                BufferedWriter bw = new BufferedWriter(new FileWriter(mLogFilePath, true));
                bw.append(strToLog);
                bw.append("\n");
                bw.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * logs message
     */
    public static void write(String strToLog)
    {
        // send message to the logs queue
        if (!mTag.isEmpty())
        {
            Log.v(mTag, strToLog);
        }

        // writes message to the log file
        if (!mLogFilePath.isEmpty())
        {
            writeToLogFile(strToLog);
        }

        // Native forwarding runs only after setObject has given a positive pointer; 0 means no
        // native logger.
        if (mObject > 0){
            try {
                PLoggerWrite(mObject, mTag + ": " + strToLog);
            } catch (Exception e) {
                Log.v("", "PLogger::write: PLoggerWrite failed to load");
            }
        }
    }

    private static native void PLoggerWrite(long pObject, String strToLog);
}
