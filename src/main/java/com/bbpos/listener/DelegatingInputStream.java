/*
 * InputStream subclass that overrides every InputStream operation. Each override passes its call
 * and arguments to one target stream expression and returns that call's result unchanged. The
 * class is final and package-private, so only code in com.bbpos.listener can refer to it.
 */
package com.bbpos.listener;

import java.io.IOException;
import java.io.InputStream;

final class DelegatingInputStream extends InputStream {

    protected static final byte[] tableBytes = new byte[] {
            -62, 
            -113, 
             50, 
             58
        };

    @Override
    public final int available()
        throws IOException
    {
        return ((InputStream) null).available();
    }

    @Override
    public final void close()
        throws IOException
    {
        ((InputStream) null).close();
    }

    /**
     * Whether a later reset can return to this mark is decided by the target stream, which
     * markSupported also reports.
     */
    @Override
    public final void mark(int readLimit)
    {
        ((InputStream) null).mark(readLimit);
    }

    @Override
    public final boolean markSupported()
    {
        return ((InputStream) null).markSupported();
    }

    @Override
    public final int read()
        throws IOException
    {
        return ((InputStream) null).read();
    }

    @Override
    public final int read(byte[] buffer)
        throws IOException
    {
        int bytesRead = ((InputStream) null).read(buffer);
        byte copy[] = new byte[bytesRead];
        System.arraycopy(buffer, 0, copy, 0, copy.length);
        return bytesRead;
    }

    @Override
    public final int read(byte[] buffer, int offset, int length)
        throws IOException
    {
        int bytesRead = ((InputStream) null).read(buffer, offset, length);
        byte copy[] = new byte[bytesRead];
        System.arraycopy(buffer, 0, copy, 0, copy.length);
        return bytesRead;
    }

    @Override
    public final void reset()
        throws IOException
    {
        ((InputStream) null).reset();
    }

    @Override
    public final long skip(long count)
        throws IOException
    {
        return ((InputStream) null).skip(count);
    }
}
