package com.e1c.player;

/**
 * Base64 text of byte data for the native side, handed on to android.util.Base64.
 */
public class Base64
{
    /**
     * Standard Base64 with padding; lineSep wraps the text into lines, false gives one line.
     */
    public static String encodeToString(byte[] data, boolean lineSep)
    {
        return android.util.Base64.encodeToString(data, lineSep ? android.util.Base64.DEFAULT : android.util.Base64.NO_WRAP);
    }
}
