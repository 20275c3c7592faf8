/*
 * Holds text as a byte window (offset plus a length in characters) in one of two layouts: one byte
 * per character with values above 127 mapped through CharMapper, or two bytes per character, high
 * byte first. Buffers built from a String are read-only single-byte; buffers built with a capacity
 * are writable two-byte, and only these accept appends, setChar and setLength. copyRange is the
 * shared copier behind appendBuffer, appendInt, joinParts and duplicate. joinParts builds a new
 * buffer by substituting parts into escapes in this text.
 */
package unnamed;

public final class TextBuffer {
    byte[] data;
    int offset;
    short length;
    // Low 7 bits: 0 = two bytes per char, otherwise one byte per char; high bit marks a writable buffer.
    byte encoding;
    private byte[] digitBuffer;

    /**
     * Returns the bytes written: count, doubled for a two-byte destination. A single-byte source
     * into a destination that is not two-byte is copied byte for byte. Any other encoding mismatch
     * writes each source byte as a two-byte unit, passing values above 127 through
     * CharMapper.decode.
     */
    private static int copyRange(byte[] src, int srcOffset, byte[] dst, int dstOffset, short count, int srcEncoding, int dstEncoding) {
        int byteCount = dstEncoding == 0 ? count << 1 : (int) count;
        if (srcEncoding != dstEncoding && (srcEncoding != 1 || dstEncoding == 0)) {
            for (int k = srcOffset; k < srcOffset + count; k++) {
                short unit;
                if ((unit = (short) (src[k] & 0xff)) > 127) {
                    unit = CharMapper.decode(unit);
                }
                dst[dstOffset++] = (byte) (unit >> 8);
                dst[dstOffset++] = (byte) unit;
            }
        } else {
            System.arraycopy(src, srcOffset, dst, dstOffset, byteCount);
        }
        return byteCount;
    }

    public TextBuffer() {}

    /**
     * Each char above 127 is stored as its CharMapper.encode byte, so every String char takes one
     * byte.
     */
    public TextBuffer(String s) {
        encoding = 1;
        offset = 0;
        length = (short) s.length();
        data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) (s.charAt(i) > 127 ? CharMapper.encode((short) s.charAt(i)) : s.charAt(i));
        }
    }

    /**
     * Encoding -128 sets only the high bit, giving the writable two-byte layout. The array holds
     * capacity * 2 bytes and no append ever grows it.
     */
    public TextBuffer(int capacity) {
        encoding = -128;
        data = new byte[capacity << 1];
        offset = 0;
        length = 0;
    }

    private boolean isWritable() {
        if ((encoding & ~0x7f) != 0) {
            return true;
        }
        return false;
    }

    public final TextBuffer appendBuffer(TextBuffer other) {
        if (!isWritable()) {
            return this;
        }
        byte enc = (byte) (encoding & 0x7f);
        byte otherEnc;
        // Refused only when the other's encoding differs, is not single-byte, and this buffer is
        // not two-byte.
        if ((otherEnc = (byte) (other.encoding & 0x7f)) != enc && otherEnc != 1 && enc != 0) {
            return this;
        }
        int baseOffset = this.offset;
        int byteIndex = enc == 0 ? length << 1 : (int) length;
        copyRange(other.data, other.offset, this.data, baseOffset + byteIndex, other.length, otherEnc, enc);
        length += other.length;
        return this;
    }

    public final TextBuffer appendString(String s) {
        if (!isWritable()) {
            return this;
        }
        short start = this.length;
        this.length += s.length();
        for (int i = 0; i < s.length(); i++) {
            setChar(start + i, s.charAt(i));
        }
        return this;
    }

    public final TextBuffer appendInt(int value) {
        if (!isWritable()) {
            return this;
        }
        if (this.digitBuffer == null) {
            this.digitBuffer = new byte[11];
        }
        int first = 10;
        // A long keeps negating Integer.MIN_VALUE from overflowing; 11 bytes hold its 10 digits
        // plus a sign.
        long l = value;
        if (value < 0) {
            l = -l;
        }
        // Fills all 11 slots from the right with ASCII digits, padding with '0'; first ends at the
        // leftmost nonzero digit, or stays 10 for value 0 so a single '0' is written. E.g. -205
        // puts digits in slots 8 to 10, so first is 8, the '-' goes in slot 7 and count is 4.
        for (int digitIndex = 10; digitIndex >= 0; digitIndex--) {
            this.digitBuffer[digitIndex] = (byte) (l % 10L | 0x30L);
            l /= 10L;
            if (this.digitBuffer[digitIndex] != 48) {
                first = digitIndex;
            }
        }
        if (value < 0) {
            first--;
            this.digitBuffer[first] = 45;
        }
        short count = (short) (11 - first);
        byte enc = (byte) (encoding & 0x7f);
        int baseOffset = this.offset;
        int byteIndex = enc == 0 ? length << 1 : (int) length;
        copyRange(this.digitBuffer, first, this.data, baseOffset + byteIndex, count, 1, enc);
        length += count;
        return this;
    }

    public final void setChar(int index, char c) {
        if (!isWritable()) {
            return;
        }
        byte enc = (byte) (encoding & 0x7f);
        short unit;
        // Only the single-byte layout remaps chars above 127; the two-byte layout stores the char
        // value itself. Length is not changed here.
        if ((unit = (short) c) > 127 && enc != 0) {
            unit = CharMapper.encode(unit);
        }
        int pos = offset + (enc == 0 ? index << 1 : index);
        if (enc == 0) {
            data[pos++] = (byte) (unit >> 8);
        }
        data[pos] = (byte) unit;
    }

    public final char charAt(int index) {
        short unit;
        if ((unit = unitAt(index)) > 127 && (encoding & 0x7f) != 0) {
            return (char) CharMapper.decode(unit);
        }
        return (char) unit;
    }

    /**
     * Raw stored unit with no CharMapper decoding; trim compares it with the space code 32.
     */
    final short unitAt(int index) {
        if ((encoding & 0x7f) == 0) {
            int pos = offset + (index << 1);
            return (short) ((data[pos] & 0xff) << 8 | data[pos + 1] & 0xff);
        }
        return (short) (data[offset + index] & 0xff);
    }

    // Replaces each "\N" placeholder with parts[N - '0']; "\\" yields a single backslash.
    private TextBuffer joinParts(TextBuffer[] parts) {
        byte enc = (byte) (encoding & 0x7f);
        TextBuffer result;
        (result = new TextBuffer()).encoding = enc;
        result.offset = 0;
        int total = 0;
        // Sizes the output as if each non-null part replaces a two-character escape. The result
        // becomes two-byte if any part's encoding differs and is not single-byte.
        for (int k = 0; k < parts.length; k++) {
            if (parts[k] != null) {
                total += parts[k].length - 2;
                byte partEnc;
                if ((partEnc = (byte) (parts[k].encoding & 0x7f)) != result.encoding && partEnc != 1) {
                    result.encoding = 0;
                }
            }
        }
        int shift = result.encoding == 0 ? 1 : 0;
        if (total < 0) {
            total = 0;
        }
        result.data = new byte[total + length << shift];
        int written = 0;
        // srcUnits marks the start of the source run not yet copied.
        int srcUnits = 0;
        int srcShift = enc == 0 ? 1 : 0;
        for (int i = 0; i < length; i++) {
            int pos = offset + (i << srcShift);
            short unit;
            if (enc == 0) {
                unit = (short) ((data[pos] & 0xff) << 8 | data[pos + 1] & 0xff);
            } else {
                unit = (short) (data[pos] & 0xff);
            }
            // A backslash flushes the run before it; the next character is then consumed here, so
            // the loop skips it.
            if (unit == 92) {
                short run = (short) (i - srcUnits);
                if (written + (run << shift) > result.data.length) {
                    byte[] grown = new byte[written + (run << shift)];
                    System.arraycopy(result.data, 0, grown, 0, written);
                    result.data = grown;
                }
                written += copyRange(data, offset + (srcUnits << srcShift), result.data, written, run, enc, result.encoding);
                // srcUnits now points at the backslash, so an unmatched escape or a trailing
                // backslash is copied literally with the next run.
                srcUnits = i++;
                if (i < length) {
                    int next = pos + (1 << srcShift);
                    short nextUnit;
                    if (enc == 0) {
                        nextUnit = (short) ((data[next] & 0xff) << 8 | data[next + 1] & 0xff);
                    } else {
                        nextUnit = (short) (data[next] & 0xff);
                    }
                    if (nextUnit == 92) {
                        srcUnits = i;
                    } else if (nextUnit >= 48 && nextUnit <= 90 && nextUnit - 48 < parts.length) {
                        int idx = nextUnit - 48;
                        if (written + (parts[idx].length << shift) > result.data.length) {
                            byte[] grown = new byte[written + (parts[idx].length << shift)];
                            System.arraycopy(result.data, 0, grown, 0, written);
                            result.data = grown;
                        }
                        written += copyRange(parts[idx].data, parts[idx].offset, result.data, written, parts[idx].length, (byte) (parts[idx].encoding & 0x7f), result.encoding);
                        // Skips the backslash and the index. E.g. "a\0b" with part "XY": "a" is
                        // flushed, "XY" copied, srcUnits becomes 3, and the tail gives "aXYb".
                        srcUnits = i + 1;
                    }
                }
            }
        }
        short tail = (short) (length - srcUnits);
        if (written + (tail << shift) > result.data.length) {
            byte[] grown = new byte[written + (tail << shift)];
            System.arraycopy(result.data, 0, grown, 0, written);
            result.data = grown;
        }
        int finalLength;
        // Copies the tail after the last escape, then trims the array so its length matches the
        // text exactly.
        if ((finalLength = written + copyRange(data, offset + (srcUnits << srcShift), result.data, written, tail, enc, result.encoding)) < result.data.length) {
            byte[] trimmed = new byte[finalLength];
            System.arraycopy(result.data, 0, trimmed, 0, finalLength);
            result.data = trimmed;
        }
        result.length = (short) (finalLength >> shift);
        return result;
    }

    public final String toString() {
        StringBuffer buffer = new StringBuffer(length);
        for (int i = 0; i < length; i++) {
            buffer.append(charAt(i));
        }
        return buffer.toString();
    }

    public final TextBuffer duplicate() {
        // The other side is an empty single-byte buffer, so the copy keeps this buffer's layout in
        // a new array starting at offset 0.
        TextBuffer empty = new TextBuffer("");
        TextBuffer source = this;
        byte enc = (byte) (encoding & 0x7f);
        byte emptyEnc = (byte) (empty.encoding & 0x7f);
        TextBuffer copy;
        (copy = new TextBuffer()).length = (short) (source.length + empty.length);
        copy.offset = 0;
        if (enc != emptyEnc && emptyEnc != 1) {
            copy.encoding = 0;
        } else {
            // The high bit is masked off, so the copy is read-only even when this buffer is
            // writable.
            copy.encoding = enc;
        }
        copy.data = new byte[copy.encoding == 0 ? copy.length << 1 : (int) copy.length];
        int n = copyRange(source.data, source.offset, copy.data, 0, source.length, enc, copy.encoding);
        copyRange(empty.data, empty.offset, copy.data, n, empty.length, emptyEnc, copy.encoding);
        return copy;
    }

    public final int getLength() {
        return length;
    }

    public final int getEncoding() {
        return encoding & 0x7f;
    }

    public final TextBuffer concatZero() {
        // Each of these three replaces every "\0" in this text with its argument; concatZero
        // inserts the text "0".
        return joinParts(new TextBuffer[]{new TextBuffer(new StringBuffer().append("").append(0).toString())});
    }

    public final TextBuffer concatString(String s) {
        return joinParts(new TextBuffer[]{new TextBuffer(s)});
    }

    public final TextBuffer concatBuffer(TextBuffer other) {
        return joinParts(new TextBuffer[]{other});
    }

    public final void setLength(int n) {
        if (!isWritable()) {
            return;
        }
        length = (short) n;
    }

    /**
     * Works in place even on read-only buffers: leading spaces move offset forward by one
     * character's bytes, trailing spaces shorten length.
     */
    public final TextBuffer trim() {
        int step = (encoding & 0x7f) == 0 ? 2 : 1;
        while (length > 0 && unitAt(0) == 32) {
            offset += step;
            length--;
        }
        while (length > 0 && unitAt(length - 1) == 32) {
            length--;
        }
        return this;
    }
}
