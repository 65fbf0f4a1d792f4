package io.soft.algorithm.util.encoders;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Converts between raw bytes and an encoded form, writing to a stream rather than returning
 * arrays.
 */
public interface Encoder {

    /**
     * Encode the bytes and write the result to the output stream.
     *
     * @param data   the input byte array representing the data being translated.
     * @param off    offset into the array where the data starts.
     * @param length the number of bytes representing data.
     * @param out    the output stream to write the results to.
     * @return number of bytes produced.
     */
    int encode(byte[] data, int off, int length, OutputStream out) throws IOException;

    /**
     * decode the byte array bytes and convert them to data corresponding to the
     * encoding format.
     *
     * @param data  the array of data bytes to be decoded.
     * @param off   offset into the array where the data starts.
     * @param length the number of bytes representing data.
     * @param out   the output stream to and buffer the results on.
     * @return number of bytes produced.
     * @exception IOException if the bytes provided do not
     *                                     contain valid values according to the
     *                                     representation scheme, or the output
     *                                     stream cannot be written to.
     */
    int decode(byte[] data, int off, int length, OutputStream out) throws IOException;

    /**
     * Decode the string data put the result to the output.
     *
     * @param data the string to be decoded.
     * @param out output stream
     * @return number of bytes produced.
     *
     * @exception IOException if the bytes provided do not
     * contain valid values according to the encoding scheme.
     */
    int decode(String data, OutputStream out) throws IOException;
}
