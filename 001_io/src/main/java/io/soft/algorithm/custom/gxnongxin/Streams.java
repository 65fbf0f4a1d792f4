/*
 * Reads an InputStream into memory in 2048-byte chunks until read returns zero or end of stream,
 * then returns all the bytes; the stream is left open.
 */
package io.soft.algorithm.custom.gxnongxin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Streams
{
    public static byte[] readFully(InputStream inputStream)
        throws IOException
    {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        byte[] buf = new byte[2048];
        int len;
        while ((len = inputStream.read(buf)) > 0)
        {
            bOut.write(buf, 0, len);
        }
        return bOut.toByteArray();
    }

}
