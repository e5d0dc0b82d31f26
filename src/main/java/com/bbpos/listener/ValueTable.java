/*
 * Maps each DeviceController display symbol to its byte encoding in one shared lookup table,
 * filled once when the class is first loaded. Code in the package reads an encoding by its symbol
 * key, and get returns null for any symbol that was never put. The keys cover letters, currency
 * signs and a few punctuation marks.
 */
package com.bbpos.listener;

import java.util.Hashtable;

// Byte encodings of the characters the device can display
final class ValueTable {
	/**
	 * Hashtable synchronizes each call and rejects null keys and values, so every put below needs
	 * a non-null array; final fixes only the reference, so package code can still add or replace
	 * entries.
	 */
	protected static final Hashtable<DeviceController.DisplaySymbol, byte[]> table = new Hashtable<DeviceController.DisplaySymbol, byte[]>();
	static {
		// A static initializer fills the table before any code can read it; a second put for the
		// same symbol would replace the first.
		table.put(DeviceController.DisplaySymbol.A, new byte[]{});
		table.put(DeviceController.DisplaySymbol.B, new byte[]{});
		table.put(DeviceController.DisplaySymbol.C, new byte[]{});
		table.put(DeviceController.DisplaySymbol.D, new byte[]{});
		table.put(DeviceController.DisplaySymbol.E, new byte[]{});
		table.put(DeviceController.DisplaySymbol.F, new byte[]{});
		table.put(DeviceController.DisplaySymbol.G, new byte[]{});
		table.put(DeviceController.DisplaySymbol.H, new byte[]{});
		table.put(DeviceController.DisplaySymbol.I, new byte[]{});
		table.put(DeviceController.DisplaySymbol.J, new byte[]{});
		table.put(DeviceController.DisplaySymbol.K, new byte[]{});
		table.put(DeviceController.DisplaySymbol.L, new byte[]{});
		table.put(DeviceController.DisplaySymbol.M, new byte[]{});
		// This key is the enum's lowercase n constant, not an uppercase N.
		table.put(DeviceController.DisplaySymbol.n, new byte[]{});
		table.put(DeviceController.DisplaySymbol.O, new byte[]{});
		table.put(DeviceController.DisplaySymbol.P, new byte[]{});
		table.put(DeviceController.DisplaySymbol.Q, new byte[]{});
		table.put(DeviceController.DisplaySymbol.R, new byte[]{});
		table.put(DeviceController.DisplaySymbol.S, new byte[]{});
		table.put(DeviceController.DisplaySymbol.T, new byte[]{});
		table.put(DeviceController.DisplaySymbol.U, new byte[]{});
		table.put(DeviceController.DisplaySymbol.V, new byte[]{});
		table.put(DeviceController.DisplaySymbol.W,  new byte[]{});
		table.put(DeviceController.DisplaySymbol.X, new byte[]{});
		table.put(DeviceController.DisplaySymbol.Y, new byte[]{});
		table.put(DeviceController.DisplaySymbol.Z, new byte[]{});
		table.put(DeviceController.DisplaySymbol.RUPEE, new byte[]{});
		table.put(DeviceController.DisplaySymbol.YEN, new byte[]{});
		table.put(DeviceController.DisplaySymbol.POUND, new byte[]{});
		table.put(DeviceController.DisplaySymbol.EURO, new byte[]{});
		table.put(DeviceController.DisplaySymbol.WON, new byte[]{});
		table.put(DeviceController.DisplaySymbol.DIRHAM, new byte[]{});
		table.put(DeviceController.DisplaySymbol.RIYAL, new byte[]{});
		table.put(DeviceController.DisplaySymbol.RIYAL_2, new byte[]{});
		table.put(DeviceController.DisplaySymbol.DOLLAR, new byte[]{});
		table.put(DeviceController.DisplaySymbol.SPACE, new byte[]{});
		table.put(DeviceController.DisplaySymbol.SLASH_AND_DOT, new byte[]{});
		table.put(DeviceController.DisplaySymbol.DOT, new byte[]{});
		table.put(DeviceController.DisplaySymbol.YUAN, new byte[]{});
	}
}
