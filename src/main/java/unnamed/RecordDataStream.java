/*
 * Treats record 1 of a record store as an in-memory byte stream with big-endian primitives and
 * length-prefixed modified UTF-8 strings. open loads the record into a buffer, reads and writes
 * move one shared position through that buffer while size tracks the highest byte written, and
 * close writes the first size bytes back to record 1 and resets everything. Mode bits gate the
 * operations: 1 allows reading, 2 writing and 4 creating the store. Every store name has "0"
 * appended, so open and delete with the same name refer to the same store.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordDataStream {

    /**
     * Non-null only between a successful open and close; every read and write checks it.
     */
    private RecordStore store;

    private int mode;

    /**
     * Working copy of record 1; may be longer than size after growth, but only the first size
     * bytes are saved.
     */
    private byte[] buffer;

    private int position;

    private int size;

    /**
     * Closes any previously open store first, which saves its buffer, then loads record 1 with the
     * position at zero; returns false when the store cannot be opened, including a missing store
     * without bit 4.
     */
    public final boolean open(String name, int openMode) {
        close();
        String storeName = new StringBuffer().append(name).append(0).toString();
        this.mode = openMode;
        try {
            if ((openMode & 4) != 0) {
                this.store = RecordStore.openRecordStore(storeName, true);
                if (this.store.getNumRecords() > 0) {
                    this.buffer = this.store.getRecord(1);
                    this.size = this.buffer.length;
                } else {
                    // A new store gets a one-byte first record so record 1 exists for close to
                    // overwrite, while size stays 0 so an unwritten stream saves as empty.
                    this.buffer = new byte[1024];
                    this.store.addRecord(this.buffer, 0, 1);
                }
            } else {
                this.store = RecordStore.openRecordStore(storeName, false);
                this.buffer = this.store.getRecord(1);
                this.size = this.buffer.length;
            }
            return true;
        } catch (RecordStoreException e) {
            return false;
        }
    }

    public final void close() {
        if (this.store != null) {
            try {
                // The buffer is written back on every close, also in read-only mode, replacing
                // record 1 with exactly size bytes.
                this.store.setRecord(1, this.buffer, 0, this.size);
            } catch (InvalidRecordIDException e) {
                e.printStackTrace();
            } catch (RecordStoreNotOpenException e) {
                e.printStackTrace();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
            try {
                this.store.closeRecordStore();
                this.store = null;
            } catch (RecordStoreNotOpenException e) {
                e.printStackTrace();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
        this.mode = 0;
        this.buffer = null;
        this.position = 0;
        this.size = 0;
    }

    public static boolean delete(String name) {
        try {
            RecordStore.deleteRecordStore(new StringBuffer().append(name).append(0).toString());
            return true;
        } catch (RecordStoreException e) {
            return false;
        }
    }

    /**
     * Returns the next byte as 0 to 255, or -1 at the end of the data like InputStream; the typed
     * readers turn that -1 into EOFException.
     */
    public final int readUnsignedByte() throws IOException {
        if (this.store == null || (this.mode & 1) == 0) {
            throw new IOException();
        }
        if (this.position >= this.size) {
            return -1;
        }
        byte[] data = this.buffer;
        int index = this.position;
        this.position = index + 1;
        return data[index] & 255;
    }

    public final void readFully(byte[] target) throws IOException {
        readFullyRange(target, 0, target.length);
    }

    /**
     * Copies exactly count bytes or throws EOFException without moving the position; count 0 does
     * nothing.
     */
    private void readFullyRange(byte[] target, int offset, int count) throws IOException {
        if (this.store == null || (this.mode & 1) == 0) {
            throw new IOException();
        }
        if (target == null) {
            throw new NullPointerException();
        } else if (offset < 0 || count < 0 || offset + count > target.length || offset + count < 0) {
            throw new IndexOutOfBoundsException();
        } else if (count == 0) {
        } else {
            if (this.size - this.position < count) {
                throw new EOFException();
            }
            System.arraycopy(this.buffer, this.position, target, offset, count);
            this.position += count;
        }
    }

    public final boolean readBoolean() throws IOException {
        int value = readUnsignedByte();
        if (value < 0) {
            throw new EOFException();
        }
        return value != 0;
    }

    public final byte readByte() throws IOException {
        int value = readUnsignedByte();
        if (value < 0) {
            throw new EOFException();
        }
        return (byte) value;
    }

    public final int readUnsignedShort() throws IOException {
        int high = readUnsignedByte();
        int low = readUnsignedByte();
        if ((high | low) < 0) {
            throw new EOFException();
        }
        // Bytes 0x01 then 0x02 give 258; the first byte is the high one, matching writeShort.
        return (high << 8) + low;
    }

    public final int readInt() throws IOException {
        int b1 = readUnsignedByte();
        int b2 = readUnsignedByte();
        int b3 = readUnsignedByte();
        int b4 = readUnsignedByte();
        // Any -1 from a missing byte makes the OR negative, so one check covers all four reads.
        if ((b1 | b2 | b3 | b4) < 0) {
            throw new EOFException();
        }
        // The top byte shifts into the sign bit, so bytes FF FF FF FE read as -2.
        return (b1 << 24) + (b2 << 16) + (b3 << 8) + b4;
    }

    public final String readUTF() throws IOException {
        // The two-byte prefix is a byte count; each character takes at least one byte, so that
        // count also bounds the character array.
        char[] chars = new char[readUnsignedShort()];
        byte[] bytes = new byte[chars.length];
        int index = 0;
        int charCount = 0;
        readFullyRange(bytes, 0, bytes.length);
        while (index < bytes.length) {
            int first = bytes[index] & 255;
            // The high four bits of the lead byte select the sequence length: 0 to 7 one byte, 12
            // and 13 two bytes, 14 three bytes; 8 to 11 and 15 are rejected.
            switch (first >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    index++;
                    chars[charCount] = (char) first;
                    charCount++;
                    break;
                case 8:
                case 9:
                case 10:
                case 11:
                default:
                    throw new UTFDataFormatException();
                case 12:
                case 13:
                    index += 2;
                    if (index > bytes.length) {
                        throw new UTFDataFormatException();
                    }
                    int second = bytes[index - 1];
                    if ((second & 192) != 128) {
                        throw new UTFDataFormatException();
                    }
                    // Bytes C3 A9 give (3 << 6) | 41 = 233, the character 'é'.
                    chars[charCount] = (char) (((first & 31) << 6) | (second & 63));
                    charCount++;
                    break;
                case 14:
                    index += 3;
                    if (index > bytes.length) {
                        throw new UTFDataFormatException();
                    }
                    int middle = bytes[index - 2];
                    int last = bytes[index - 1];
                    if ((middle & 192) != 128 || (last & 192) != 128) {
                        throw new UTFDataFormatException();
                    }
                    chars[charCount] = (char) (((first & 15) << 12) | ((middle & 63) << 6) | (last & 63));
                    charCount++;
                    break;
            }
        }
        return new String(chars, 0, charCount);
    }

    /**
     * Needs write mode; writes at the shared position, so after open it overwrites the loaded data
     * from the start, and size only grows.
     */
    public final void writeByte(int value) throws IOException {
        if (this.store == null || (this.mode & 2) == 0) {
            throw new IOException();
        }
        if (this.position >= this.buffer.length) {
            // On reaching the buffer end the buffer grows to position + 1024, copying the size
            // bytes already held.
            byte[] grown = new byte[this.position + 1024];
            System.arraycopy(this.buffer, 0, grown, 0, this.size);
            this.buffer = grown;
        }
        byte[] data = this.buffer;
        int index = this.position;
        this.position = index + 1;
        data[index] = (byte) value;
        if (this.position > this.size) {
            this.size = this.position;
        }
    }

    public final void writeBytes(byte[] data) throws IOException {
        int length = data.length;
        if (this.store == null || (this.mode & 2) == 0) {
            throw new IOException();
        }
        if (data == null) {
            throw new NullPointerException();
        } else if (0 < 0 || length < 0 || 0 + length > data.length || 0 + length < 0) {
            throw new IndexOutOfBoundsException();
        } else if (length == 0) {
        } else {
            // Grows to position plus the larger of 1024 and length; at position 1000 writing 100
            // bytes into a 1024 buffer gives 2024.
            if (this.position + length >= this.buffer.length) {
                byte[] grown = new byte[this.position + (1024 > length ? 1024 : length)];
                System.arraycopy(this.buffer, 0, grown, 0, this.size);
                this.buffer = grown;
            }
            System.arraycopy(data, 0, this.buffer, this.position, length);
            this.position += length;
            if (this.position > this.size) {
                this.size = this.position;
            }
        }
    }

    public final void writeBoolean(boolean value) throws IOException {
        writeByte(value ? 1 : 0);
    }

    public final void writeShort(int value) throws IOException {
        writeByte((value >>> 8) & 255);
        writeByte(value & 255);
    }

    public final void writeInt(int value) throws IOException {
        // An unsigned shift by 24 leaves only eight bits, so no mask is needed here.
        writeByte(value >>> 24);
        writeByte((value >>> 16) & 255);
        writeByte((value >>> 8) & 255);
        writeByte(value & 255);
    }

    /**
     * Encodes in the same modified UTF-8 that readUTF decodes, and validates the length before
     * anything is written.
     */
    public final void writeUTF(String text) throws IOException {
        int textLength = text.length();
        char[] chars = new char[textLength];
        text.getChars(0, textLength, chars, 0);
        int utfLength = 0;
        for (int i = 0; i < textLength; i++) {
            char c = chars[i];
            // Character 0 falls outside 1 to 127 and takes the two-byte form C0 80, so the encoded
            // bytes never contain a zero byte.
            if (c >= 1 && c <= 127) {
                utfLength++;
            } else if (c > 2047) {
                utfLength += 3;
            } else {
                utfLength += 2;
            }
        }
        // The byte count must fit the two-byte prefix; longer text throws before the stream
        // changes.
        if (utfLength > 65535) {
            throw new UTFDataFormatException();
        }
        byte[] bytes = new byte[utfLength + 2];
        int count = 0;
        bytes[count++] = (byte) (utfLength >>> 8);
        bytes[count++] = (byte) utfLength;
        for (int i = 0; i < textLength; i++) {
            char c = chars[i];
            if (c >= 1 && c <= 127) {
                bytes[count++] = (byte) c;
            } else if (c > 2047) {
                bytes[count++] = (byte) (224 | ((c >> 12) & 15));
                bytes[count++] = (byte) (128 | ((c >> 6) & 63));
                bytes[count++] = (byte) (128 | (c & 63));
            } else {
                bytes[count++] = (byte) (192 | ((c >> 6) & 31));
                bytes[count++] = (byte) (128 | (c & 63));
            }
        }
        // Prefix and body go through a single writeBytes call, which grows the buffer at most
        // once.
        writeBytes(bytes);
    }
}
