/*
 * Unpacks data stored in a masked layout. decodeRange reads a key-length byte, separates the key
 * bytes interleaved with the first payload bytes, and unmaskBytes subtracts the key cyclically. A
 * file is first decoded whole. Its decoded bytes are encoded chunks laid end to end, whose encoded
 * lengths the caller passes as sizes. Each chunk is then decoded the same way, either into memory
 * or into a temp file. Failures are printed and reported as null.
 */
package co.miveza.mgcsc.v2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class ChunkCodec {
    public ChunkCodec() {
    }

    /**
     * Reads the file with one read sized by available(). Any exception, including one thrown while
     * decoding, gives null.
     */
    public static byte[] decodeFile(File file) {
        try {
            InputStream in = new FileInputStream(file);
            byte[] buffer = new byte[in.available()];
            in.read(buffer);
            in.close();
            return decode(buffer);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] decodeFirstChunk(String path, int[] sizes, int index) {
        // Returns element 0 whatever index is; index + 1 only sets how many chunks are decoded.
        byte[][] results = decodeChunks(path, sizes, 0, index + 1);
        return results == null ? null : results[0];
    }

    public static byte[] decode(byte[] data) {
        return decodeRange(data, 0, data.length);
    }

    public static byte[] decodeRange(byte[] data, int offset, int length) {
        // First byte holds the key length; key bytes are interleaved with the
        // leading payload bytes, which are moved back in front of the rest.
        byte byteArrayLength = data[offset];
        ++offset;
        int fileByteLength = length - byteArrayLength - 1;
        byte[] key = new byte[byteArrayLength];
        byte[] tail = new byte[byteArrayLength];
        int k = 0;
        int tailLength = 0;
        int i = offset;

        // Example with length 6 and bytes [2, p0, k0, p1, k1, p2]: fileByteLength is 3, the loop
        // takes p0 and p1 as tail and k0 and k1 as key, and ends at i = 5. The tail is copied to
        // positions 3 and 4, leaving p0 p1 p2 from position 3. The data array is changed in place.
        for (; k < byteArrayLength; ++i) {
            if (tailLength < fileByteLength) {
                tail[tailLength] = data[i];
                ++tailLength;
                ++i;
            }

            key[k] = data[i];
            ++k;
        }

        if (tailLength > 0) {
            offset = i - tailLength;
            System.arraycopy(tail, 0, data, offset, tailLength);
        } else {
            offset = i;
        }

        return unmaskBytes(key, data, offset, fileByteLength);
    }

    public static byte[] unmaskBytes(byte[] keys, byte[] src, int offset, int length) {
        byte[] dst = new byte[length];
        int k = 0;

        for (int i = offset; i < offset + length; ++i) {
            // Each result is the source byte minus the key byte, wrapped to a byte. For example,
            // -100 minus 100 is -200, and adding 256 gives 56.
            int value = src[i] - keys[k];
            if (value < -128) {
                value += 256;
            }

            dst[i - offset] = (byte) value;
            ++k;
            k %= keys.length;
        }

        return dst;
    }

    public static String[] splitToTempFiles(String path, int[] sizes) {
        try {
            byte[] data = decodeFile(new File(path));
            String[] filePaths = new String[sizes.length];
            int offset = 0;

            for (int i = 0; i < sizes.length; ++i) {
                File tempFile = File.createTempFile("chunk", ".m");
                byte[] chunk = new byte[sizes[i]];
                System.arraycopy(data, offset, chunk, 0, sizes[i]);
                offset += sizes[i];
                FileOutputStream out = new FileOutputStream(tempFile);
                try {
                    out.write(decode(chunk));
                    out.flush();
                } finally {
                    out.close();
                }
                filePaths[i] = tempFile.getPath();
            }

            return filePaths;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static byte[][] decodeChunks(String path, int[] sizes, int startIndex, int endIndex) {
        try {
            byte[] data = decodeFile(new File(path));
            byte[][] chunks = new byte[sizes.length][];
            if (startIndex < 0) {
                startIndex = 0;
            }

            if (endIndex < 0) {
                endIndex = sizes.length;
            }

            endIndex = Math.min(endIndex, sizes.length);
            int offset = 0;

            for (int i = startIndex; i < endIndex; ++i) {
                chunks[i] = decodeRange(data, offset, sizes[i]);
                offset += sizes[i];
            }

            return chunks;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
