/*
 * Base for a pair of a type byte, set only by the constructor, and a value byte that setValue can
 * change; subclasses supply encoding, decoding and copying.
 */
package com.bbpos.listener;

abstract class ByteCodec {
	protected static final byte[] EMPTY = new byte[]{};
	
	private byte type;
	private byte value;
	
	protected abstract byte[] decode();
	
	protected abstract ByteCodec copyPair();
	
	protected abstract byte[] encode();
	
	protected ByteCodec(byte type, byte value) {
		this.type = type;
		this.value = value;
	}
	protected final byte first() {
		return type;
	}
	protected final byte second() {
		return value;
	}
	protected final void setValue(byte value) {
		this.value = value;
	}
	
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return copyPair();
	}	
}
