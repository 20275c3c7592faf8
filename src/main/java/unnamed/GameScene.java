package unnamed;

public interface GameScene extends KeyLayout {
    // Sets the box x1, y1 to x2, y2 of the paged text textId (a help text) and lays the text out in it.
    void setTextBox(int x1, int y1, int x2, int y2, int textId);

    // Draws text with font fontIndex (0 to 5, the KeyLayout fonts) at x, y.
    void drawText(TextBuffer text, int fontIndex, int x, int y, int anchor);

    TextBuffer getItem(int index);

    // A cleared scratch buffer, which becomes the current one.
    TextBuffer currentItem();

    // Appends text number index to the current scratch buffer.
    void appendItem(int index);

    // Appends text to the current scratch buffer.
    void appendBuffer(TextBuffer text);

    // Appends text to the current scratch buffer.
    void appendString(String text);

    // Appends the number to the current scratch buffer.
    void appendNumber(int number);

    // Appends pattern to out, with each "\N" replaced by args[N].
    void appendFormatted(TextBuffer out, TextBuffer pattern, int[] args);

    // Forgets the loaded text (it is read again when next asked for) and the text box.
    void reset();

    // Reads the text of the language.
    void update();

    // Turns the page of the paged text by the given number of pages.
    void turnPage(int pages);

    // Whether the page can be turned by the given number of pages.
    boolean canTurnPage(int pages);

    // Appends the current page of the paged text to text.
    TextBuffer appendPage(TextBuffer text);
}
