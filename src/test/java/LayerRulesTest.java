/*
 * Builds a MicroEmulator J2SE device once and writes small generated PNG, map and frame files into
 * a layers folder beside the test classes. Each test feeds INI text to GameCanvas.loadProperties,
 * resolves layers by name through GameEngine, draws onto mutable Images and reads pixels back. The
 * @Before resets the shared GameCanvas layer tables, so layer names and sprites from one test do
 * not carry into the next. Source pixels are coloured with col(k), so a colour read back
 * identifies the source cell or pixel that was drawn.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.util.zip.Deflater;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.*;
import org.microemu.device.j2se.*;

/** GameEngine layers, panels and bitmap text, drawn on MicroEmulator's J2SE device and read back with getRGB. */
public class LayerRulesTest {
    /**
     * WHITE is what a fresh mutable MIDP image holds, so the tests use it to mean nothing was
     * drawn there.
     */
    private static final int WHITE = 0xffffff, RED = 0xff0000, BLUE = 0x0000ff;
    private static File dir;

    @BeforeClass
    public static void device() throws Exception {
        // A one-slot array lets the anonymous context return a display that is only built
        // afterwards, because J2SEDeviceDisplay takes the context in its constructor.
        final DeviceDisplay[] display = new DeviceDisplay[1];
        final FontManager fonts = new J2SEFontManager();
        EmulatorContext context = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() { return null; }
            public InputMethod getDeviceInputMethod() { return null; }
            public DeviceDisplay getDeviceDisplay() { return display[0]; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        display[0] = new J2SEDeviceDisplay(context);
        J2SEDevice device = new J2SEDevice();
        device.init(context);
        DeviceFactory.setDevice(device);
        // A MIDlet registers itself for this thread; Image.createImage(path) loads through its class.
        new MIDlet() {
            protected void startApp() {}
            protected void pauseApp() {}
            protected void destroyApp(boolean unconditional) {}
        };

        // The folder is under the classpath root of the test classes, so the layers/... paths in
        // the INI text load as resources.
        dir = new File(new File(LayerRulesTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "layers");
        dir.mkdirs();
        // Pixel i gets cell i%6/2 + i/6*3. For example, i = 7 gives 1/2 + 1*3 = 3, so pixel (1,1)
        // is col(3) and cell k covers columns 2*(k%3) and the next one in row k/3.
        int[] sheet = new int[12];                       // 6x2: 3x2 cells of 2x1 px, cell k in col(k)
        for (int i = 0; i < 12; i++) sheet[i] = col(i % 6 / 2 + i / 6 * 3);
        png("grid.png", 6, 2, sheet);
        png("nine.png", 3, 3, cols(9));
        png("tile.png", 2, 2, cols(4));
        png("atlas.png", 4, 2, cols(8));
        // These files differ only in size. Only pixel (0,0) gets a colour, because png leaves the
        // pixels past the given values transparent.
        png("f3.png", 1, 1, 0);
        png("f4.png", 2, 3, 0);
        png("g09.png", 1, 2, 0);
        png("g10.png", 3, 1, 0);
        // With 2x2 cells, glyph 0 is red and glyph 1 is blue.
        png("glyphs.png", 4, 2, RED, RED, BLUE, BLUE, RED, RED, BLUE, BLUE);
        // atlas records: sx, sy, w, h, dx, dy, full w, full h
        write("atlas.map", new byte[] {0, 0, 2, 2, 0, 0, 2, 2, 2, 0, 2, 1, 1, 1, 3, 3});
        write("frames.bin", frames());
    }

    @Before
    public void clearLayers() {
        GameCanvas.config.clear();
        GameCanvas.layerIds.clear();
        GameCanvas.spriteTable = new Sprite[GameCanvas.maxSprites];
        GameCanvas.nextLayerIndex = 0;
        GameCanvas.gameClass = GameEngine.class;
    }

    /**
     * The red byte grows with k and the blue byte holds k. For example, k = 4 gives 0x55 << 16 |
     * 0x4000 | 4 = 0x554004.
     */
    static int col(int k) {
        return (0x11 * (k + 1)) << 16 | 0x4000 | k;
    }

    static int[] cols(int n) {
        int[] c = new int[n];
        for (int i = 0; i < n; i++) c[i] = col(i);
        return c;
    }

    /**
     * Values fill row-major from (0,0) and are forced opaque. Pixels past the end of rgb stay at
     * zero alpha.
     */
    static void png(String name, int w, int h, int... rgb) throws IOException {
        BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < rgb.length; i++) b.setRGB(i % w, i / w, 0xff000000 | rgb[i]);
        ImageIO.write(b, "png", new File(dir, name));
    }

    static void write(String name, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        out.write(data);
        out.close();
    }

    /** Palette (red, green; green transparent), a 2x1 image, palette (blue), a 1x2 image. */
    static byte[] frames() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The alpha table has one byte per palette index: index 0 is opaque and index 1 has alpha
        // 0.
        palette(out, new byte[] {-1, 0, 0, 0, -1, 0}, new byte[] {-1, 0});
        image(out, 2, 1, new byte[] {0, 0, 1});          // scanlines: filter byte, then indexes
        palette(out, new byte[] {0, 0, -1}, new byte[] {-1});
        image(out, 1, 2, new byte[] {0, 0, 0, 0});
        return bytes.toByteArray();
    }

    /**
     * The record opens with two zero bytes, while an image record opens with 1, 0. Both arrays
     * follow their big-endian short lengths.
     */
    static void palette(DataOutputStream out, byte[] rgb, byte[] alpha) throws IOException {
        out.write(new byte[] {0, 0});
        out.writeShort(rgb.length);
        out.write(rgb);
        out.writeShort(alpha.length);
        out.write(alpha);
    }

    /**
     * The scanlines are zlib-compressed into a 100-byte buffer, which these tiny rows fit. Width
     * and height are written as one byte each, and then the compressed length as a short.
     */
    static void image(DataOutputStream out, int w, int h, byte[] rows) throws IOException {
        Deflater deflater = new Deflater();
        deflater.setInput(rows);
        deflater.finish();
        byte[] idat = new byte[100];
        int n = deflater.deflate(idat);
        out.write(new byte[] {1, 0, (byte) w, (byte) h});
        out.writeShort(n);
        out.write(idat, 0, n);
    }

    static void ini(String text) {
        GameCanvas.loadProperties(new DataInputStream(new ByteArrayInputStream(text.getBytes())));
    }

    /**
     * Alpha is masked off, so results compare directly with the plain RGB constants.
     */
    static int rgb(Image image, int x, int y) {
        int[] a = new int[1];
        image.getRGB(a, 0, 1, x, y, 1, 1);
        return a[0] & 0xffffff;
    }

    /** Asserts the colour at each x, y pair. */
    static void px(Image image, int colour, int... xy) {
        // The assertion message names the x,y pair, so a failure shows which pixel differed.
        for (int i = 0; i < xy.length; i += 2) assertEquals(xy[i] + "," + xy[i + 1], colour, rgb(image, xy[i], xy[i + 1]));
    }

    static void size(int layer, int frame, int w, int h) {
        assertEquals(w, GameEngine.getFrameWidth(layer, frame));
        assertEquals(h, GameEngine.getFrameHeight(layer, frame));
    }

    @Test
    public void gridSheetCutsCellsAndImagemapCutsRectangles() throws Exception {
        // grid cuts the sheet into 2x1 cells. The imagemap quadruples x,y,w,h give rects frame 0 =
        // (2,0,4,1), which shows cells 1 and 2, and frame 1 = (0,1,2,1).
        ini("[grid]\nimage=layers/grid.png,2,1\n[rects]\nimage=layers/grid.png\nimagemap=2,0,4,1, 0,1,2,1\n");
        int grid = GameEngine.getLayerId("grid"), rects = GameEngine.getLayerId("rects");
        size(grid, 4, 2, 1);
        size(rects, 0, 4, 1);
        Image canvas = Image.createImage(8, 8);
        Graphics g = canvas.getGraphics();
        GameEngine.drawFrameDefault(g, grid, 4, 1, 1);
        px(canvas, col(4), 1, 1, 2, 1);
        // Frame 0 starts at sheet x = 2, so x = 0 on the canvas is col(1) and x = 3 is col(2).
        GameEngine.drawFrameDefault(g, rects, 0, 0, 4);
        px(canvas, col(1), 0, 4);
        px(canvas, col(2), 3, 4);
        GameEngine.drawFrameDefault(g, rects, 2, 4, 6);  // past the table: nothing
        px(canvas, WHITE, 3, 1, 1, 2, 1, 0, 4, 4, 0, 5, 4, 6);
    }

    @Test
    public void numberedFrameFilesAndBinRecordsGiveOneImagePerFrame() throws Exception {
        // One star matches a bare number and two stars a two-digit zero-padded one, over the given
        // inclusive range: 3..4 gives f3 and f4, and 9..10 gives g09 and g10.
        ini("[f]\nimage=layers/f*.png,3,4\n[g]\nimage=layers/g**.png,9,10\n[h]\nimage=layers/f*.png,4,5\n"
                + "[b]\nimage=layers/frames.bin\n");
        int f = GameEngine.getLayerId("f"), g = GameEngine.getLayerId("g");
        int h = GameEngine.getLayerId("h"), b = GameEngine.getLayerId("b");
        size(f, 0, 1, 1);
        size(f, 1, 2, 3);
        size(g, 0, 1, 2);                                // g09.png
        size(g, 1, 3, 1);                                // g10.png
        size(h, 1, 0, 0);                                // f5.png is missing
        // .bin records (decodePngFrames): each image takes the palette and alpha table before it
        Image[] images = GameCanvas.spriteTable[b].frames;
        assertEquals(2, images.length);
        size(b, 0, 2, 1);
        size(b, 1, 1, 2);
        int[] px = new int[2];
        images[0].getRGB(px, 0, 2, 0, 0, 2, 1);
        // Index 0 reads back as opaque red, and index 1 reads back with alpha 0.
        assertEquals(0xffff0000, px[0]);
        assertEquals(0, px[1] >>> 24);
        images[1].getRGB(px, 0, 1, 0, 0, 1, 2);
        assertEquals(0xff0000ff, px[1]);
        // An empty stream yields null instead of an empty frame array.
        assertNull(GameEngine.decodePngFrames(new DataInputStream(new ByteArrayInputStream(new byte[0]))));
    }

    @Test
    public void atlasMapRedirectsResourceLayersEvenWhenLoadedFirst() throws Exception {
        // ofs gives each res name its first record: alpha starts at record 0 and beta at record 1.
        ini("[map]\nimage=layers/atlas.png\nmap=layers/atlas.map\nofs=0,1\nres=alpha,beta\n");
        int beta = GameEngine.getLayerId("beta");
        // Before the map layer is loaded, beta already has an id but no frame data, so it reports
        // 0x0.
        size(beta, 0, 0, 0);
        GameEngine.getLayerId("map");
        assertEquals(beta, GameEngine.getLayerId("beta"));
        size(beta, 0, 3, 3);                             // full size of record 1
        int alpha = GameEngine.getLayerId("alpha");
        size(alpha, 0, 2, 2);
        size(alpha, 1, 3, 3);
        Image canvas = Image.createImage(4, 4);
        // Record 1 takes atlas pixels (2,0) and (3,0), which are col(2) and col(3), and draws them
        // one pixel right and one down.
        GameEngine.drawFrameDefault(canvas.getGraphics(), beta, 0, 0, 0);  // 2x1 from (2,0), at +1,+1
        px(canvas, col(2), 1, 1);
        px(canvas, col(3), 2, 1);
        px(canvas, WHITE, 0, 0, 3, 1, 1, 2);
    }

    @Test
    public void drawPanelFillsSolidAndBothGradients() throws Exception {
        // Gradients interpolate linearly from the start colour. Over 16 columns from 0 to 0xf0,
        // column 8 is 240*8/16 = 0x78 and column 15 is 240*15/16 = 0xe1. Over 16 rows from 0xf0 to
        // 0, row 15 is 0xf0 - 0xe1 = 0x0f.
        ini("[solid]\nbackground=solid,0xff0000\n[hg]\nbackground=hgrad,0x000000,0x0000f0\n"
                + "[vg]\nbackground=vgrad,0x00f000,0x000000\n");
        Image canvas = Image.createImage(20, 20);
        Graphics g = canvas.getGraphics();
        GameEngine.drawPanel(g, GameEngine.getLayerId("solid"), 2, 2, 3, 3, null);
        GameEngine.drawPanel(g, GameEngine.getLayerId("hg"), 0, 10, 16, 2, null);
        GameEngine.drawPanel(g, GameEngine.getLayerId("vg"), 16, 0, 2, 16, null);
        px(canvas, RED, 2, 2, 4, 4);
        px(canvas, WHITE, 5, 5, 1, 2, 18, 8);
        px(canvas, 0x000000, 0, 11);
        px(canvas, 0x000078, 8, 10);
        px(canvas, 0x0000e1, 15, 11);
        px(canvas, 0x00f000, 17, 0);
        px(canvas, 0x007800, 16, 8);
        px(canvas, 0x000f00, 17, 15);
    }

    @Test
    public void drawPanelPlacesItsImageByTheLayoutPair() throws Exception {
        // With no layout the 2x2 tile is centred at (2,2) in the 6x6 panel. right,bottom puts it
        // at (4,4), and a numeric pair puts it at that offset, (1,2).
        ini("[centre]\nimage=layers/tile.png\n[corner]\nimage=layers/tile.png\nlayout=right,bottom\n"
                + "[offset]\nimage=layers/tile.png\nlayout=1,2\n");
        String[] names = {"centre", "corner", "offset"};
        int[] at = {2, 2, 4, 4, 1, 2};
        for (int i = 0; i < 3; i++) {
            Image canvas = Image.createImage(6, 6);
            GameEngine.drawPanel(canvas.getGraphics(), GameEngine.getLayerId(names[i]), 0, 0, 6, 6, null);
            int x = at[2 * i], y = at[2 * i + 1];
            px(canvas, col(0), x, y);
            px(canvas, col(3), x + 1, y + 1);
            px(canvas, WHITE, x - 1, y - 1);
        }
    }

    @Test
    public void drawPanelNinePieceBorderTilesAndStretchedSplash() throws Exception {
        // frame lists nine 1x1 cells for the corners, edges and centre. In the 5x5 panel the
        // corners appear once and the edges and centre repeat, so (x=2, y=0) is col(1) and (2,2)
        // is col(4).
        ini("[nine]\nimage=layers/nine.png,1,1\nlayout=frame,0,1,2,3,4,5,6,7,8\n"
                + "[tile]\nimage=layers/tile.png\nlayout=tile\n[splash]\nimage=layers/nine.png\nlayout=splash\n");
        Image canvas = Image.createImage(10, 10);
        GameEngine.drawPanel(canvas.getGraphics(), GameEngine.getLayerId("nine"), 1, 1, 5, 5, null);
        for (int y = 0; y < 5; y++) {
            for (int x = 0; x < 5; x++) px(canvas, col((y == 0 ? 0 : y == 4 ? 6 : 3) + (x == 0 ? 0 : x == 4 ? 2 : 1)), 1 + x, 1 + y);
        }
        px(canvas, WHITE, 6, 6);

        canvas = Image.createImage(10, 10);
        GameEngine.drawPanel(canvas.getGraphics(), GameEngine.getLayerId("tile"), 1, 1, 5, 3, null);
        for (int y = 0; y < 3; y++) {
            // The 2x2 tile repeats and is cut off at the panel's 5x3 edge. For example, (x=4, y=2)
            // is col(0).
            for (int x = 0; x < 5; x++) px(canvas, col(y % 2 * 2 + x % 2), 1 + x, 1 + y);
        }
        px(canvas, WHITE, 6, 1, 1, 4);

        // 3x3 image centred in 9x9; its outer rows and columns are stretched to the panel's edges.
        canvas = Image.createImage(10, 10);
        GameEngine.drawPanel(canvas.getGraphics(), GameEngine.getLayerId("splash"), 0, 0, 9, 9, null);
        for (int y = 0; y < 9; y++) {
            for (int x = 0; x < 9; x++) {
                // For example, x = 7, y = 4 takes image row 1 and clamped column 2, giving col(5).
                // x = 4, y = 1 takes row 0, column 4%3 = 1, giving col(1).
                int sx = y < 3 || y >= 6 ? x % 3 : x < 3 ? 0 : x >= 6 ? 2 : x - 3;
                px(canvas, col((y < 3 ? 0 : y >= 6 ? 2 : y - 3) * 3 + sx), x, y);
            }
        }
        px(canvas, WHITE, 9, 9);
    }

    @Test
    public void textIsRemappedMeasuredAndWrappedIntoLinesAndPages() throws Exception {
        // metrics gives one digit per charset character: a is 3 and b is 5. convtable pairs map A
        // to a and B to b.
        ini("[font]\ncharset=ab\nmetrics=35\nconvtable=aAbB\nfontwidth=4\nfontheight=10\n"
                + "[raw]\ncharset=ab\nfontwidth=2\n[mono]\ncharset=x\nconvtable=\nfontwidth=1\nfontheight=10\n");
        GameEngine.getLayerId("font");
        assertEquals("abX", GameEngine.remapText("AbX"));
        assertNull(GameEngine.remapText(null));
        assertEquals(3 + 5 + 4, GameEngine.measureText("AbX"));   // unknown chars take fontwidth
        GameEngine.getLayerId("raw");
        assertEquals(0, GameEngine.measureText("ab"));              // no convtable: maps to ""

        GameEngine.getLayerId("mono");                              // every char 1 wide, lines 10 high
        // Two 10-high lines plus an empty line counted as half a line give 10 + 5 + 10 = 25.
        assertEquals(25, GameEngine.measureTextBlockHeight("a\n\nb"));
        // A word that fits the width exactly stays on its line. A word wider than the width gets a
        // line to itself without being split. A --- line becomes a page break.
        assertEquals("aa bb\ncc", GameEngine.wrapText("aa bb cc", 5, 1000, true));
        assertEquals("a\nbbbbbbb\nc", GameEngine.wrapText("a bbbbbbb c", 3, 1000, true));
        assertEquals("bbbbbbb\nc", GameEngine.wrapText("bbbbbbb c", 3, 1000, true));
        assertEquals("ab\rcd", GameEngine.wrapText("ab\n---\ncd", 100, 1000, true));
        // Height 32 fits three 10-high lines, so the fourth starts a page. With 27, a, the
        // half-line and b take 25, so c starts the next page.
        assertEquals("a\nb\nc\rd", GameEngine.wrapText("a\nb\nc\nd", 100, 32, true));
        assertEquals("a\n\nb\rc", GameEngine.wrapText("a\n\nb\nc", 100, 27, true));
        assertEquals("a\rb\rc\rd", GameEngine.wrapText("a\nb\nc\nd", 100, 32, false));
    }

    @Test
    public void drawTextBlockAlignsTabColumnsCentresLinesAndReturnsTheSlot() throws Exception {
        ini("[gfont]\nimage=layers/glyphs.png,2,2\ncharset=ab\nmetrics=22\nconvtable=\nfontwidth=2\nfontheight=4\n");
        GameEngine.getLayerId("gfont");
        Image canvas = Image.createImage(12, 14);
        Graphics g = canvas.getGraphics();
        // Line height is 4, so the slot's y is 4 + 4 + 2 (half line) = 10. Its x is the centre of
        // the 10-wide block.
        int[] slot = GameEngine.drawTextBlock(g, 0, 0, 10, 20, "a\tab\n b \n\n%s", 0, 0);
        assertArrayEquals(new int[] {5, 10}, slot);      // the empty line is half a line
        px(canvas, RED, 0, 0, 1, 1, 6, 0, 7, 1);         // "a" left, "ab" ending at x + w
        px(canvas, BLUE, 8, 0, 9, 1, 4, 4, 5, 5);        // "b" centred on the next line
        // These pixels border the drawn glyphs and must stay blank.
        px(canvas, WHITE, 2, 0, 3, 4, 6, 4);
        assertArrayEquals(new int[] {5, 7}, GameEngine.drawTextBlock(g, 0, 0, 10, 20, "%s", 6, 64));
        // Text with no %s gives no slot.
        assertNull(GameEngine.drawTextBlock(g, 0, 0, 10, 20, "a", 0, 0));
    }
}
