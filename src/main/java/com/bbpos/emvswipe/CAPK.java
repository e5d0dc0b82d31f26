/*
 * Holds the fields that updateCAPK sends and the CAPK callbacks return; each field starts as an
 * empty string, not null.
 */
package com.bbpos.emvswipe;

public class CAPK {
	public String location = "";
	public String rid = "";
	public String index = "";
	public String exponent = "";
	public String modulus = "";
	public String checksum = "";
	public String size = "";
}
