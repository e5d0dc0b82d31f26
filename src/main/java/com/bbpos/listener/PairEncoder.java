/*
 * ByteCodec subclass holding a pair of bytes, which it passes to its superclass. Encoding and
 * decoding give that pair to CodecUtil, and copying or cloning builds a new instance from the same
 * two bytes.
 */
package com.bbpos.listener;

final class PairEncoder extends ByteCodec
{

    protected PairEncoder(byte firstByte, byte secondByte)
    {
        super(firstByte, secondByte);
    }

    @Override
    protected final byte[] encode()
    {
        return CodecUtil.encode(first(), second());
    }

    @Override
    protected final byte[] decode()
    {
        return CodecUtil.decode(first(), second());
    }

    @Override
    protected final ByteCodec copyPair()
    {
        return new PairEncoder(first(), second());
    }

    /**
     * Builds a new instance through copyPair instead of calling Object.clone, so it never throws
     * CloneNotSupportedException and needs no Cloneable.
     */
    @Override
    protected final Object clone()
        throws CloneNotSupportedException
    {
        return copyPair();
    }

    protected final static byte tableBytes[] = {
        39,
        103,
        37,
        59
    };
}
