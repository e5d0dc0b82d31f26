package com.bbpos.listener;

abstract class ByteCodec {
	protected static final byte[] EMPTY = new byte[]{};
	
	private byte type;
	private byte value;
	
	protected abstract byte[] getData();
	
	protected abstract ByteCodec copy();
	
	protected abstract byte[] toBytes();
	
	protected ByteCodec(byte type, byte value) {
		this.type = type;
		this.value = value;
	}
	protected final byte getType() {
		return type;
	}
	protected final byte getValue() {
		return value;
	}
	protected final void setValue(byte value) {
		this.value = value;
	}
	
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return copy();
	}	
}
