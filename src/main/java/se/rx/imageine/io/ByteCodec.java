/*
 * Encodes booleans, ints, longs and floats big-endian into byte arrays at a chosen width, and
 * reads them back. A shared Cursor2 carries the position from one call to the next: each cursor
 * overload works at the current position and then advances by the width. The seed starts every
 * checksum and is mixed into each step of it. readStream loads a whole stream into one array for
 * the readers to decode.
 */
package se.rx.imageine.io;

import java.io.IOException;
import java.io.InputStream;

public class ByteCodec {
    /**
     * Because the seed starts every checksum and enters each mix, the same data with a different
     * seed gives a different checksum.
     */
    private final long seed;

    protected ByteCodec(long seedValue) {
        seed = seedValue;
    }

    protected boolean readBoolean(byte[] data, Cursor2 cursor, int length) {
        if(length > 1)
            throw new IllegalArgumentException();

        int position = cursor.getPosition();

        // Only one byte is read whatever length is passed. The cursor moves only after the value
        // check passes, so a rejected byte leaves the position unchanged.
        int rebuilt = data[position] & 0xFF;
        if(rebuilt != 0x00 && rebuilt != 0x01)
            throw new RuntimeException("Not a boolean!");
        cursor.advance(length);
        return rebuilt == 0x01;
    }

    protected int readInt(byte[] data, Cursor2 cursor, int length) {
        if(length > 4)
            throw new IllegalArgumentException();

        int rebuilt = 0;
        int position = cursor.getPosition();
        // The bytes are big-endian: 0x01 0x02 with length 2 give (1 << 8) + 2 = 258. Shorter
        // lengths are zero-extended, while length 4 can give a negative int.
        for(int i = position; i < position + length; i++) {
            rebuilt = (rebuilt << 8) + (data[i] & 0xFF);
        }
        cursor.advance(length);
        return rebuilt;
    }

    protected long readLong(byte[] data, Cursor2 cursor, int length) {
        if(length > 8)
            throw new IllegalArgumentException();

        long rebuilt = 0L;
        int position = cursor.getPosition();
        for(int i = position; i < position + length; i++) {
            rebuilt = (rebuilt << 8) + (
                    (long) (data[i] & 0xFF)
            );
        }
        cursor.advance(length);
        return rebuilt;
    }

    protected float readFloat(byte[] data, Cursor2 cursor) {
        return Float.intBitsToFloat(readInt(data, cursor, 4));
    }

    protected void writeBoolean(byte[] data, Cursor2 cursor, boolean value, int length) {
        writeBoolean(data, cursor.getPosition(), value, length);
        cursor.advance(length);
    }

    protected void writeBoolean(byte[] data, int offset, boolean value, int length) {
        if(length > 1)
            throw new IllegalArgumentException();
        data[offset] = (byte) (value ? 0x01 : 0x00);
    }

    protected void writeInt(byte[] data, Cursor2 cursor, int value, int length) {
        writeInt(data, cursor.getPosition(), value, length);
        cursor.advance(length);
    }

    protected void writeInt(byte[] data, int offset, int value, int length) {
        if(length > 4)
            throw new IllegalArgumentException();
        int off = offset;
        // Only the low length bytes are written, most significant first, so 258 with length 2
        // becomes 0x01 0x02 and any higher bytes are dropped.
        for(int i = length - 1; i >= 0; i--) {
            data[off] = (byte) (value >> (i * 8));
            off++;
        }
    }

    protected void writeFloat(byte[] data, Cursor2 cursor, float value) {
        writeInt(data, cursor, Float.floatToRawIntBits(value), 4);
    }

    protected void writeLong(byte[] data, Cursor2 cursor, long value, int length) {
        writeLong(data, cursor.getPosition(), value, length);
        cursor.advance(length);
    }

    protected void writeLong(byte[] data, int offset, long value, int length) {
        if(length > 8)
            throw new IllegalArgumentException();
        int off = offset;
        for(int i = length - 1; i >= 0; i--) {
            data[off] = (byte) (value >> (i * 8));
            off++;
        }
    }

    protected long checksum(byte[] data, int length, final int blockLength) {
        long result = seed;
        if(blockLength > 8)
            throw new IllegalArgumentException();
        long rebuilt = 0L;
        // the first block is skipped
        for(int i = blockLength; i < length; i++) {
            rebuilt = (rebuilt << 8) + (
                    (long) (data[i] & 0xFF)
            );
            if(i % blockLength == blockLength - 1) {
                // read completed
                result = mix(result, rebuilt);

                rebuilt = 0L;
            } else if(i == length - 1) {
                // read completed
                result = mix(result, rebuilt);
            }
        }
        return result;
    }

    protected long mix(long a, long b) {
        // By Java precedence this is a ^ ((b * a) + (seed ^ b)), and the multiplication wraps on
        // overflow.
        return a ^ b * a + (seed ^ b);
    }

    protected byte[] readStream(InputStream in) {
        byte[] result = new byte[0];
        try {
            // The buffer is sized from available() and filled by a single read call. A short read
            // throws, and the finally block closes the stream on every path.
            int length = in.available();
            result = new byte[length];
            if(in.read(result) != length)
                throw new RuntimeException("File corrupt or read error!");
        } catch (IOException e) {
            // On an I/O error the result is an all-zero or empty buffer, not an exception.
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
