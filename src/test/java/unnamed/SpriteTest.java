package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** /vmtest/two.sprite (action 0: two 8x8 frames, action 1: three 6x4 frames at -3,-4) + plain green /vmtest/two.png. */
public class SpriteTest {
    static final String SPRITE = "/vmtest/two.sprite", PNG = "/vmtest/two.png";

    @BeforeClass
    public static void start() throws Exception {
        Phone.start("unnamed.HostMidlet");
    }

    @Test
    public void actionsFramesAndCopies() throws Throwable {
        Phone.run(getClass(), "animate");
    }

    public static void animate() {
        Sprite s = ResourceLoader.loadSprite(SPRITE, PNG);
        assertEquals(2, s.getActionCount());
        assertEquals(2, s.getFrameCount());
        s.nextFrame();
        s.nextFrame();
        assertEquals(0, s.getFrame());
        s.setAction(1);
        s.nextFrame();
        s.setAction(1);
        assertEquals(1, s.getFrame());
        assertEquals(3, s.getFrameCount());
        s.setLoop(false);
        s.nextFrame();
        s.nextFrame();
        assertEquals(2, s.getFrame());
        assertTrue(s.isFinished());

        Sprite copy = ResourceLoader.loadSprite(SPRITE, PNG);
        assertEquals(0, copy.getAction());
        assertEquals(0, copy.getFrame());
        copy.setAction(1);
        assertEquals(6, copy.getWidth());
        assertEquals(2, s.getFrame());

        Sprite none = ResourceLoader.loadSprite("/vmtest/none.sprite", PNG);
        assertEquals(0, none.getActionCount());
    }

    @Test
    public void drawPutsFrameAtOffset() throws Throwable {
        Phone.run(getClass(), "draw");
    }

    public static void draw() {
        Sprite s = ResourceLoader.loadSprite(SPRITE, PNG);
        s.setAction(1);
        Image img = Image.createImage(24, 24);
        Graphics g = img.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 24, 24);
        s.drawAt(g, 10, 12);
        int[] px = new int[24 * 24];
        img.getRGB(px, 0, 24, 0, 0, 24, 24);
        for (int y = 0; y < 24; y++) {
            for (int x = 0; x < 24; x++) {
                boolean in = x >= 7 && x < 13 && y >= 8 && y < 12;
                assertEquals(x + "," + y, in ? 0x00FF00 : 0xFFFFFF, px[y * 24 + x] & 0xFFFFFF);
            }
        }
    }
}
