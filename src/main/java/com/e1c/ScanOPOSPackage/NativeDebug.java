/*
 * Passes debug messages unchanged to Logger, so they share its tag and level.
 */
package com.e1c.ScanOPOSPackage;

class NativeDebug {
	public static void write(String msg)
	{
		Logger.out(msg);
	}
}
