package unnamed;

public interface GameScene extends KeyLayout {
    boolean isPaused();

    void drawQuad(int x, int y, int width, int height, int color);

    void drawImage(Tile tile, int x, int y, int anchor, int mode);

    int getStateAt(int index);

    Tile getItem(int index);

    int indexOf(Tile tile, int start);

    Tile currentItem();

    void setLevel(int level);

    void setItem(Tile tile);

    void loadText(String text);

    void setSpeed(int speed);

    void computeOffsets(Tile from, Tile to, int[] offsets);

    void reset();

    int findSlot(Tile tile, int x, int y);

    void fillRect(int x, int y, int width, int height);

    void update();

    void drawLine(int x1, int y1, int x2, int y2, int color);

    void setMode(int mode);

    boolean isEnabled(int index);

    Tile nextItem(Tile tile);
}
