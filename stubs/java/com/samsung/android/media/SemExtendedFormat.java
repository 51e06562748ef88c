/* Stand-in: the Samsung framework's extended format (SEF) writer, which appends tagged data records
   after the content of an image or video file. Record layout written here (little-endian):
   data, key name (UTF-8), then the trailer: int type, int key length, int data length. */
package com.samsung.android.media;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class SemExtendedFormat {
    private static final int TRAILER_SIZE = 12;

    /** Appends a record to the file; returns the file's new length. */
    public static int addData(File file, String keyName, byte[] data, int type, int option) throws IOException {
        if (!file.isFile()) {
            throw new IOException("no such file: " + file);
        }
        ByteBuffer record = ByteBuffer.allocate(recordSize(keyName, data.length));
        putRecord(record, keyName, data, type);
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(record.array());
        }
        return (int) file.length();
    }

    /** Appends a record holding the content of dataFile; returns the file's new length. */
    public static int addData(File file, String keyName, File dataFile, int type, int option) throws IOException {
        return addData(file, keyName, Files.readAllBytes(dataFile.toPath()), type, option);
    }

    /** Appends a record at the buffer's position; returns the bytes the buffer now holds. */
    public static int addData(ByteBuffer buffer, String keyName, byte[] data, int type, int option) {
        putRecord(buffer, keyName, data, type);
        return buffer.position();
    }

    /** The size of a buffer holding the source and the given records. */
    public static long getRequiredBufferSize(long sourceSize, int count, long dataSizeSum, long keyNameSizeSum) {
        return sourceSize + dataSizeSum + keyNameSizeSum + (long) count * TRAILER_SIZE;
    }

    private static int recordSize(String keyName, int dataLength) {
        return dataLength + keyName.getBytes(StandardCharsets.UTF_8).length + TRAILER_SIZE;
    }

    private static void putRecord(ByteBuffer buffer, String keyName, byte[] data, int type) {
        byte[] key = keyName.getBytes(StandardCharsets.UTF_8);
        ByteOrder order = buffer.order();
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(data).put(key).putInt(type).putInt(key.length).putInt(data.length);
        buffer.order(order);
    }
}
