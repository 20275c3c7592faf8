package unnamed;

/**
 * The languages that ship and the code page of the one-byte text format. One language ships; its
 * text uses ISO-8859-1, so a byte 0x80..0xFF stands for the UTF-16 unit of the same value.
 */
public final class CharMapper {
    // Language names by language index (the index GameCanvas.setLanguage stores).
    private static final String[] names = {"English"};

    private CharMapper() {
    }

    // The UTF-16 unit of byte b (0x80..0xFF) in one-byte text.
    public static short decode(short b) {
        return b;
    }

    // The byte that stands for ch (above 127) in one-byte text; '?' for a unit the page lacks.
    public static short encode(short ch) {
        return ch <= 0xff ? ch : (short) '?';
    }

    // The name of the language; the callers pass 0 and null for the other two arguments.
    public static TextBuffer getLabel(int language, int variant, TextBuffer buffer) {
        return new TextBuffer(names[language]);
    }

    // Selects the code page of the language; the one language that ships uses the only page.
    public static void selectCodePage(short language) {
    }
}
