// Stand-in for the eID card (a device): reads and writes the BER-TLV data objects of its APDUs.
package stubs.card;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

final class Tlv {

    private final byte[] buffer;
    private final int end;
    private int position;
    /** Tag, offset of the tag and of the value, and length of the data object last read. */
    int tag;
    int start;
    int valueOffset;
    int length;
    /** Whether the objects read so far end exactly at the end of the buffer. */
    boolean complete;

    Tlv(byte[] buffer, int offset, int length) {
        this.buffer = buffer;
        this.position = offset;
        this.end = offset + length;
        this.complete = length == 0;
    }

    /** Reads the next data object; false at the end or on a malformed one. */
    boolean next() {
        complete = false;
        if (position >= end) {
            complete = position == end;
            return false;
        }
        start = position;
        tag = buffer[position++] & 0xFF;
        // Reads at most one more tag byte, whereas BER continues a tag for as long as each further
        // byte has bit 8 set.
        if ((tag & 0x1F) == 0x1F) {
            if (position >= end) {
                return false;
            }
            tag = tag << 8 | buffer[position++] & 0xFF;
        }
        if (position >= end) {
            return false;
        }
        int first = buffer[position++] & 0xFF;
        if (first < 0x80) {
            length = first;
        } else {
            int count = first & 0x7F;
            // Length fields of more than three bytes are refused here, though BER allows longer
            // ones.
            if (count < 1 || count > 3 || position + count > end) {
                return false;
            }
            length = 0;
            for (int i = 0; i < count; i++) {
                length = length << 8 | buffer[position++] & 0xFF;
            }
        }
        if (position + length > end) {
            return false;
        }
        valueOffset = position;
        position += length;
        complete = position == end;
        return true;
    }

    byte[] value() {
        return Arrays.copyOfRange(buffer, valueOffset, valueOffset + length);
    }

    /** The value of the first object with this tag among the objects in data, or null. */
    static byte[] find(byte[] data, int tag) {
        Tlv tlv = new Tlv(data, 0, data.length);
        while (tlv.next()) {
            if (tlv.tag == tag) {
                return tlv.value();
            }
        }
        return null;
    }

    static void write(ByteArrayOutputStream out, int tag, byte[] value) {
        if (tag > 0xFF) {
            out.write(tag >> 8);
        }
        out.write(tag);
        if (value.length < 0x80) {
            out.write(value.length);
        } else if (value.length < 0x100) {
            out.write(0x81);
            out.write(value.length);
        } else {
            out.write(0x82);
            out.write(value.length >> 8);
            out.write(value.length);
        }
        out.writeBytes(value);
    }

    static byte[] of(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, tag, value);
        return out.toByteArray();
    }
}
