/*
 * Holds one Bluetooth device's display text and its address string.
 */
package com.e1c.piodevice;

public class BTDeviceInfo {
    BTDeviceInfo(String strFullInfo, String strAddress)
    {
        mStrFullInfo = strFullInfo;
        mStrAddress = strAddress;
    }

    String mStrFullInfo;
    String mStrAddress;
}
