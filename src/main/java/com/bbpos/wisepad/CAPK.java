package com.bbpos.wisepad;

/**
 * A certification authority public key, with the fields of emvswipe.CAPK.
 */
public class CAPK {
	/**
	 * Fields start as empty strings, not null, until assigned.
	 */
	public String location = "";
	public String rid = "";
	public String index = "";
	public String exponent = "";
	public String modulus = "";
	public String checksum = "";
	public String size = "";
}
