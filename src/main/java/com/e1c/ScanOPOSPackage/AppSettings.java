/*
 * Declares a native query for the key code that becomes the GS character.
 */
package com.e1c.ScanOPOSPackage;

class AppSettings {
	/**
	 * Key code that is to be turned into the GS (group separator) character
	 * 
	 * @return keycode
	 */
	public static native long GSKeyCode(long cscanner);
}
