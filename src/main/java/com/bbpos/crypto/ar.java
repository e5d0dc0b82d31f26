/*
 * Loads the native library "pos" on class initialisation and exposes four native methods returning
 * int.
 */
package com.bbpos.crypto;

public final class ar {
	
	static {
        System.loadLibrary("pos");
    }
	
	public native int a(String input, int option);
	
	public native int a();
	
	public native int b();

	public native int a(int first, int second);
}
