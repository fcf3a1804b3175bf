/*
 * Writes each message to the Android log at verbose level under one fixed tag.
 */
package com.e1c.ScanOPOSPackage;

import android.util.Log;

public class Logger {
	private static final String TAG = "ScanOPOSNative";
	
	public static void out( String strToLog )
	{
		Log.v(TAG, strToLog );
	}

	
}
