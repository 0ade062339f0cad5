/*
 * Converts between Java numbers or strings and raw byte arrays, and gzip-compresses or
 * decompresses whole payloads in memory. Each integer reader builds its value one byte at a time
 * from a caller-given offset. The little-endian readers match the byte order that intToBytes and
 * shortToBytes write, while readBigEndianInt reads the opposite order. Every method is static, and
 * the only shared state is the charset used by readString. Failures in decoding or gzip are logged
 * or swallowed rather than thrown.
 */
package com.lk.base.quote.util;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ByteUtils {

    /**
     * Charset name passed to the String constructor in readString; if decoding throws, readString
     * returns null.
     */
    private static String charset = "utf-8";

    public static int readBigEndianInt(byte[] data, int offset) {
        int result = 0;
        for (int i = 0; i < 4; ++i) {
            // Byte i is shifted by (3 - i) * 8, so the byte at offset is the most significant;
            // bytes 00 00 01 02 give 258. The & 0xff keeps a negative byte from sign-extending
            // into the higher bits. The caller must ensure offset + 3 is inside the array.
            result += ((data[i + offset] & 0xff) << ((3 - i) * 8));
        }
        return result;
    }

    public static int readLittleEndianInt(byte[] data, int offset) {
        int result = 0;
        for (int i = 0; i < 4; ++i) {
            // The byte at offset is the least significant here, so bytes 02 01 00 00 give 258.
            result += ((data[i + offset] & 0xff) << (i * 8));
        }
        return result;
    }


    public static long readLittleEndianLong(byte[] data, int offset) {
        long result = 0;
        for (int i = 0; i < 8; ++i) {
            // The cast to long comes before the shift because an int shift of 32 or more is taken
            // modulo 32, which would fold bytes 4 to 7 onto bytes 0 to 3.
            result += (((long) (data[i + offset] & 0xff)) << (i * 8));
        }
        return result;
    }

    /**
     * Copies count bytes starting at offset and decodes them as UTF-8. Bad indexes, a negative
     * count and decoding errors are all thrown inside the try, so each of them makes the method
     * return null.
     */
    public static String readString(byte[] data, int offset, int count) {
        String result = null;
        try {
            byte[] temp = new byte[count];
            for (int i = 0; i < count; ++i) {
                temp[i] = data[i + offset];
            }
            result = new String(temp, charset);
        } catch (Exception e) {

        }
        return result;
    }


    public static short readShort(byte[] data, int offset) {
        int result = 0;
        // Reads two bytes little-endian, then casts to short so the sign is kept: bytes FF FF give
        // -1, not 65535.
        result = ((data[offset + 1] & 0xff) << 8) + (data[offset] & 0xff);
        short shortValue = (short) result;
        return shortValue;
    }

    /**
     * Writes the lowest byte first, the order readLittleEndianInt reads back.
     */
    public static byte[] intToBytes(int param) {
        return new byte[] {
                (byte) (param & 0xff),
                (byte) ((param >> 8) & 0xff),
                (byte) ((param >> 16) & 0xff),
                (byte) ((param >> 24) & 0xff)
        };
    }


    /**
     * Writes the low byte first, the order readShort reads back.
     */
    public static byte[] shortToBytes(short dataType) {
        return new byte[] {
                (byte) (dataType & 0xff),
                (byte) ((dataType >> 8) & 0xff)
        };
    }

    public static byte[] gzip(byte[] data) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gos = null;
        try {
            gos = new GZIPOutputStream(bos);
            gos.write(data);
            // The gzip trailer is only written on close, so the stream must be closed before
            // bos.toByteArray is read; after an IOException the returned bytes may be incomplete.
            gos.close();
        } catch (IOException e) {
            Log.e(ByteUtils.class.toString(), "Error in Zipping message", e);
        } finally {
            // Closes the stream here as well, for the case where the write threw before the close
            // in the try was reached.
            if (null != gos)   {
                try {
                    gos.close();
                } catch (IOException e) {
                    Log.e(ByteUtils.class.toString(), "Error in close gzip stream", e);
                }
            }

        }
        return bos.toByteArray();
    }


    public static byte[] gunzip(byte[] data) {
        // Null or empty input returns null without trying to decompress.
        if (data == null || data.length == 0) {
            return null;
        }


        byte[] unzipData = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        GZIPInputStream uncompressedData = null;
        try {
            uncompressedData = new GZIPInputStream(bis);
            byte[] bufferList = new byte[256];
            int bufferRead;

            // read returns -1 at end of stream; a read of 0 bytes writes nothing and the loop goes
            // on.
            while ((bufferRead = uncompressedData.read(bufferList)) >= 0) {
                bos.write(bufferList, 0, bufferRead);
            }


            // This line runs only if the whole stream decoded. Input that is not gzip, or is
            // truncated, throws an IOException first, so the method returns null.
            unzipData = bos.toByteArray();

        } catch (IOException e) {
            Log.e(ByteUtils.class.toString(), "Error in Unzipping message: " + e.getMessage(), e);
        } finally {
            try {
                bos.close();
            } catch (IOException e) {
                Log.e(ByteUtils.class.toString(), "Error in Closing gzip outputStream", e);
            }
            if (null != uncompressedData) {
                try {
                    uncompressedData.close();
                } catch (IOException e) {
                    Log.e(ByteUtils.class.toString(), "Error in Closing gzip inputStream", e);
                }
            }
            try {
                bis.close();
            } catch (IOException e) {
                Log.e(ByteUtils.class.toString(), "Error in Closing gzip inputStream", e);
            }
        }
        return unzipData;
    }


}
