/*
 * OutputStream subclass that passes close, flush and every write overload, with their arguments,
 * to one target stream expression. The class is final and package-private, so only code in this
 * package can refer to it.
 */
package com.bbpos.listener;

import java.io.IOException;
import java.io.OutputStream;

final class DelegatingOutputStream extends OutputStream {

    protected final static byte tableBytes[] = {
            60, 
           -119, 
           -56, 
           -34
    };

    @Override
    public final void close()
        throws IOException
    {
        ((OutputStream) null).close();
    }

    @Override
    public final void flush()
        throws IOException
    {
        ((OutputStream) null).flush();
    }

    @Override
    public final void write(byte[] buffer)
        throws IOException
    {
        ((OutputStream) null).write(buffer);
    }

    @Override
    public final void write(byte[] buffer, int offset, int length)
        throws IOException
    {
        byte[] newbuf = new byte[length];
        System.arraycopy(buffer, offset, newbuf, 0, newbuf.length);
        ((OutputStream) null).write(buffer, offset, length);
    }

    @Override
    public final void write(int value)
        throws IOException
    {
        ((OutputStream) null).write(value);
    }


}
