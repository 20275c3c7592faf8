/*
 * Loads the palette, sprite frames and command data once, with the emulator set up first. Then it
 * checks that every HUD image id in LevelTable loads and that an id outside that table is refused.
 * It also checks that a sprite part is drawn in its palette colour, both plain and with the 0x4000
 * mirror flag.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteRendererTest {
    private static final NodeFactory loader = new NodeFactory();

    @BeforeClass
    public static void load() {
        Emulator.init();
        assertTrue(SpriteRenderer.loadPalette(loader));
        assertTrue(SpriteRenderer.loadSpriteFrames(loader));
        assertTrue(SpriteRenderer.loadCommands(loader));
    }

    @Test
    public void hudImagesLoadByTheirResourceIds() {
        for (int i = 0; i < LevelTable.imageIds.length; i++) {
            assertTrue(SpriteRenderer.loadImage(loader, LevelTable.imageIds[i]));
        }
        // an image outside the HUD table has no slot
        assertFalse(SpriteRenderer.loadImage(loader, 5));
    }

    @Test
    public void partsDrawInPaletteColoursAndMirror() {
        Image image = Image.createImage(100, 10);
        Graphics g = image.getGraphics();
        // nitro gauge, full: 40x4 in palette colour 63; mirrored it extends left of x
        SpriteRenderer.drawSprite(g, 36, 10, 50, 2);
        SpriteRenderer.drawSprite(g, 36 | 0x4000, 1, 50, 6);
        // Drawn at x 50, the 40-pixel gauge covers columns 50 to 89, so column 90 keeps the white
        // of a new mutable image.
        assertEquals(0x00a0ff, pixel(image, 89, 3));
        assertEquals(0xffffff, pixel(image, 90, 3));
        // Mirrored at x 50, the part lies to the left, so column 46 is coloured and column 50
        // stays white.
        assertEquals(0x00a0ff, pixel(image, 46, 7));
        assertEquals(0xffffff, pixel(image, 50, 7));
        assertEquals(11, SpriteRenderer.getFrameCount(36 | 0x4000));
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is masked off so that pixels compare as plain 0xRRGGBB values.
        return rgb[0] & 0xffffff;
    }
}
