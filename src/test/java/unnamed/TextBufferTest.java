package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextBufferTest {

    @Test
    public void oneByteTextKeepsLatin1AndMarksOtherCharacters() {
        TextBuffer text = new TextBuffer(8);
        text.encoding |= 1;
        text.appendString("Caf\u00e9 \u20ac");
        assertEquals((short) 0xe9, text.unitAt(3));
        assertEquals("Caf\u00e9 ?", text.toString());
        // widened into a two-byte buffer, the byte 0xE9 becomes the character again
        assertEquals("Caf\u00e9 ?", new TextBuffer(8).appendBuffer(text).toString());
        // so does a text made from a string
        assertEquals("Caf\u00e9 ?", new TextBuffer("Caf\u00e9 \u20ac").toString());
    }

    @Test
    public void partsFillTheirPlaceholdersAndOtherBackslashesStay() {
        assertEquals("C:\\Games\\1 + x", new TextBuffer("C:\\Games\\1 + \\0").concatString("x").toString());
    }
}
