/*
 * Describes one named field to take from a received broadcast, with its type given as one of the
 * integer codes below.
 */
package com.e1c.piodevice;

public class PBroadcastReceaverDataField {

    public static final int TYPE_VOID = 0;

    // simple types
    public static final int TYPE_BOOL = 1;
    public static final int TYPE_BYTE = 2;
    public static final int TYPE_CHAR = 3;
    public static final int TYPE_SHORT = 4;
    public static final int TYPE_INT = 5;
    public static final int TYPE_LONG = 6;
    public static final int TYPE_REAL = 7;
    public static final int TYPE_DOUBLE = 8;
    public static final int TYPE_STRING = 9;

    /**
     * This value lies above every simple type code, 1 through 9, so it never equals any of them.
     */
    public static final int TYPE_ARRAY = 0x00010000;

    String m_Name = "";
    int m_Type = TYPE_VOID;

    public PBroadcastReceaverDataField(String name, int type) {
        m_Name = name;
        m_Type = type;
    }

    public String name() {
        return m_Name;
    }

    public int type() {
        return m_Type;
    }
}
