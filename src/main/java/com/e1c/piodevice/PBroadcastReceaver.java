/*
 * Registers a broadcast receiver for one intent action described by a parameter string, and passes
 * strings to native code through PBroadcastReceaverSendString with the m_CallObject handle. open
 * checks the object, parses action_name, action_category_name and fields, and builds a
 * PBroadcastReceaverDataField per field. It then registers a PBroadcastReceaverWraper given this
 * object and the field map, with an IntentFilter on the action alone. close unregisters it.
 * Failures are recorded through setLastError and read back with getLastError and getLastErrorCode.
 */
package com.e1c.piodevice;

import android.app.Activity;
import android.content.IntentFilter;

import com.e1c.player.PLibLoader;
import com.e1c.player.PLogger;

import java.util.HashMap;

public class PBroadcastReceaver {

    /**
     * Codes stored by setLastError when open fails. ERR_NOT_INITIALIZED also covers a missing
     * action name or no valid field.
     */
    public static final int ERR_OK = 0;
    public static final int ERR_NOT_INITIALIZED = 1;
    public static final int ERR_ALREADY_OPENED = 2;
    public static final int ERR_BAD_PARAMETER = 3;
    public static final int ERR_BAD_FORMAT = 4;
    public static final int ERR_UNKNOWN = 256;

    private Activity m_Activity = null;
    private long m_CallObject = 0;
    /**
     * True from a successful open until close. isOpened also requires isValid.
     */
    private boolean   isOpenedResult = false;
    private String m_ActionName = "";
    private String m_ActionCategoryName = "";
    /**
     * Keyed by field name, so a name listed twice keeps the last type given.
     */
    private HashMap<String, PBroadcastReceaverDataField> m_fields = new HashMap<String, PBroadcastReceaverDataField>();
    private PBroadcastReceaverWraper m_Receaver = null;
    private long m_LastErrorCode = 0;
    private String m_LastError = "";


    PBroadcastReceaver(Activity activity, long pObject) {
        PLogger.write("PBroadcastReceaver <init> start");
        m_Activity = activity;
        m_CallObject = pObject;
        PLogger.write("PBroadcastReceaver <init> end");
    }

    public boolean isValid() {
        return m_Activity != null && m_CallObject != 0;
    }

    public boolean isOpened() {
        return (isValid() && isOpenedResult);
    }

    /**
     * For example, "action_name=my.ACTION;fields=data(9),count(5)" sets the action and two fields,
     * a string and an int. Keys match regardless of case, and values keep their case. A trailing
     * ";" is accepted because split drops trailing empty parts, but an empty pair in the middle,
     * or a value containing "=", fails with ERR_BAD_FORMAT. Unknown keys are ignored.
     */
    public boolean open(String params) {
        PLogger.write("PBroadcastReceaver::open: start " + params);
        if (!isValid()) {
            PLogger.write("PBroadcastReceaver::open: PBroadcastReceaver !isValid()");
            setLastError(ERR_NOT_INITIALIZED, "Object is not initialized");
            return false;
        }

        if (isOpened()) {
            PLogger.write("PBroadcastReceaver::open: PBroadcastReceaver isOpened()");
            setLastError(ERR_ALREADY_OPENED, "already opened");
            return false;
        }

        // Init all settings
        m_ActionName = "";
        m_ActionCategoryName = "";
        m_fields.clear();

        String[] pairs = params.split(";");
        for (int i = 0; i < pairs.length; i++) {
            PLogger.write("PBroadcastReceaver::open:::setParams: " + pairs[i]);
            String[] keyValue = pairs[i].split("=");
            if (keyValue.length != 2) {
                PLogger.write("PBroadcastReceaver::open:::setParams: format error");
                setLastError(ERR_BAD_FORMAT, "Bad parameters format");
                return false;
            }

            PLogger.write("PBroadcastReceaver::open:::setParams: " + keyValue[0]);
            PLogger.write("PBroadcastReceaver::open:::setParams: " + keyValue[1]);

            if (keyValue[0].equalsIgnoreCase("action_name")) {
                m_ActionName = keyValue[1];
            } else if (keyValue[0].equalsIgnoreCase("action_category_name")) {
                m_ActionCategoryName = keyValue[1];
            } else if (keyValue[0].equalsIgnoreCase("fields")) {
                String[] fields = keyValue[1].split(",");
                for (int fi = 0; fi < fields.length; fi++) {
                    try {
                        // Each entry has the form name(type). "count(5)" splits into "count" and
                        // "5)", the ")" is removed, and 5 is parsed. A malformed entry or a
                        // non-numeric type skips only that field.
                        String[] fieldParts = fields[fi].split("\\(");
                        if(fieldParts.length != 2) {
                            throw new Exception("bad format");
                        }
                        String fieldName = fieldParts[0];
                        String fieldTypeStr = fieldParts[1].replaceAll("\\)", "");
                        int type = Integer.parseInt(fieldTypeStr);
                        m_fields.put(fieldName, new PBroadcastReceaverDataField(fieldName, type));
                    } catch (Exception e) {
                        continue;
                    }
                }
            }
        }

        // A non-empty action and at least one valid field are required. action_category_name is
        // optional.
        if ((m_ActionName.isEmpty()) || m_fields.size() == 0) {
            setLastError(ERR_NOT_INITIALIZED, "Bad paramters. Not initialized properly.");
            return false;
        }

        // The native library is loaded before the receiver is registered.
        PLibLoader.loadDelayed();

        m_Receaver = new PBroadcastReceaverWraper(this, m_fields);

        // The filter matches on the action only. The category is stored but never added to the
        // filter.
        IntentFilter intentFilter = new IntentFilter (m_ActionName);
        m_Activity.registerReceiver(m_Receaver, intentFilter);

        isOpenedResult = true;

        // isValid was checked at the top, so this returns true.
        return isOpened();
    }

    public void close() {
        PLogger.write("PBroadcastReceaver::close: close begin");
        // On an object that is not open, close only logs. m_Receaver keeps its reference after it
        // is unregistered.
        if (isOpened() == false) {
            PLogger.write("PBroadcastReceaver::close: PBroadcastReceaver already closed");
            return;
        }
        m_Activity.unregisterReceiver(m_Receaver);
        isOpenedResult = false;
    }

    public String actionName() {
        return m_ActionName;
    }

    public String actionCategoryName() {
        return m_ActionCategoryName;
    }


    public void setLastError(long code, String err) {
        m_LastErrorCode = code;
        m_LastError = err;
    }

    public String getLastError() {
        return m_LastError;
    }

    public long getLastErrorCode() {
        return m_LastErrorCode;
    }

    /**
     * Exceptions from the native call are logged and not passed to the caller.
     */
    void sendData(String data) {
        PLogger.write("PBroadcastReceaver::sendData:  start");
        try {
            PLogger.write("PBroadcastReceaver::sendData: [" + m_CallObject + "] " + data);
            PBroadcastReceaverSendString(m_CallObject, data);
            PLogger.write("PBroadcastReceaver::sendData: PBroadcastReceaver data sent");
        }
        catch (Exception e) {
            PLogger.write("PBroadcastReceaver::sendData: " + e.getMessage());
        }
        PLogger.write("PBroadcastReceaver::sendData: PBroadcastReceaver end");
    }


    private static native void PBroadcastReceaverSendData(long callObject, byte[] databody);
    private static native void PBroadcastReceaverSendString(long callObject, String databody);
}
