package com.e1c.player;

/**
 * Helpers for log output.
 */
public class PUtilities
{
    /**
     * Two upper-case hex digits per byte, e.g. {0x1d, 0x0a} gives "1D0A".
     */
    public static String byteArray2HexString(byte[] data)
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
