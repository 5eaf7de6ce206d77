/*
 * Calls GameCanvas's static text parsers and binary readers directly, without starting the MIDlet.
 * clearConfig empties the shared property map before each test because loadProperties adds to it.
 * data replaces the shared byte buffer and resets its position, so each reader call continues from
 * where the previous one stopped. The StringTable test writes its .lng files next to the test
 * classes and loads the class through MicroEmulator's class loader, restoring the resource
 * loader's static class loader afterwards.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

/** GameCanvas text parsers and data readers, and StringTable.loadStrings. */
public class ParserRulesTest {

    private static DataInputStream in(byte[] b) {
        return new DataInputStream(new ByteArrayInputStream(b));
    }

    private static DataInputStream in(String s) {
        return in(s.getBytes());
    }

    /**
     * Each value is cut to a byte, so 0xFF is stored as -1; dataPos goes back to 0 so reading
     * starts at the first byte.
     */
    private static void data(int... b) {
        GameCanvas.dataBuffer = new byte[b.length];
        for (int i = 0; i < b.length; i++) GameCanvas.dataBuffer[i] = (byte) b[i];
        GameCanvas.dataPos = 0;
    }

    /**
     * Without this, keys from an earlier test would stay in the map and change counts such as the
     * size of 3 checked below.
     */
    @Before
    public void clearConfig() {
        GameCanvas.config.clear();
    }

    @Test
    public void splitKeepsEmptyPiecesAndTailAndReplaceUsesFindWithSource() {
        // Empty pieces survive: "a,,b," gives four pieces, including the empty one between the
        // commas and the empty tail. Empty text gives one empty piece, while a null text or a null
        // separator gives an empty list.
        assertEquals(Arrays.asList("a", "", "b", ""), GameCanvas.split("a,,b,", ","));
        assertEquals(Arrays.asList("x", "y"), GameCanvas.split("x%sy", "%s"));
        assertEquals(Arrays.asList(""), GameCanvas.split("", ","));
        assertTrue(GameCanvas.split(null, ",").isEmpty());
        assertTrue(GameCanvas.split("a", null).isEmpty());
        // The argument order is find, replacement, source: both "ab" in "ab-c-ab" become X, and a
        // text with no match comes back unchanged.
        assertEquals("X-c-X", GameCanvas.replace("ab", "X", "ab-c-ab"));
        assertEquals("abc", GameCanvas.replace("z", "X", "abc"));
    }

    @Test
    public void loadPropertiesSectionsCommentsOverwriteAndBareKeyFallback() throws Exception {
        // Trace: "top = 1" comes before any header, so it is stored under the bare key with spaces
        // trimmed. The ";" line and the line without '=' add nothing. "[broken" never closes, so
        // the section stays sec and key=v2 replaces v1. "[ s2 ]" is trimmed to s2.
        assertTrue(GameCanvas.loadProperties(in(
                "top = 1\n[sec]\nkey = v1\n;key=comment\nno equals sign\n[broken\nkey=v2\n[ s2 ]\nn=5\n")));
        assertEquals("1", GameCanvas.getProperty("top"));
        assertEquals("v2", GameCanvas.getProperty("sec:key"));   // broken header kept [sec]; later key overwrote
        assertNull(GameCanvas.getProperty("broken:key"));
        assertEquals(3, GameCanvas.config.size());              // no comment, no line without '='
        assertEquals("5", GameCanvas.getProperty("s2:n"));
        assertEquals("1", GameCanvas.getProperty("s2:top"));     // falls back to the bare key
        assertNull(GameCanvas.getProperty("s2:none"));
        // Input made only of empty lines, with CR LF or LF, makes loadProperties return false.
        assertFalse(GameCanvas.loadProperties(in("\r\n\n")));
    }

    @Test
    public void parseRadixSkipsForeignCharactersAndAnyMinusNegates() {
        // Characters that are not digits in the radix are skipped, and a minus anywhere negates
        // the result: "12-3" reads as 123 and gives -123. Empty or null text gives -1.
        assertEquals(1000, GameCanvas.parseRadix("1_000", 10));
        assertEquals(-123, GameCanvas.parseRadix("12-3", 10));
        assertEquals(1, GameCanvas.parseRadix("19", 8));          // '9' is no octal digit
        assertEquals(1, GameCanvas.parseRadix("4294967297", 10)); // wraps to int
        assertEquals(-1, GameCanvas.parseRadix("", 10));
        assertEquals(-1, GameCanvas.parseRadix(null, 10));
        // After a leading 'a', the value is still 0x1F = 31, so what comes before the 0x does not
        // count and the space is skipped.
        assertEquals(31, GameCanvas.parseIntValue("0x1F"));
        assertEquals(31, GameCanvas.parseIntValue("a0x 1F"));
        assertEquals(-5, GameCanvas.parseIntValue("-5"));
        assertEquals(-1, GameCanvas.parseIntValue(null));
    }

    @Test
    public void parseIntArrayMapsNamesTo8192PlusIndexAndMissingKeyToNull() throws Exception {
        GameCanvas.loadProperties(in("k = 3, hgrad ,0x10,solid\nd = a,b\n"));
        assertArrayEquals(new int[] {3, 8193, 16, 8192}, GameCanvas.parseIntArray("k", GameCanvas.fillModes));
        assertArrayEquals(new int[] {3, 0, 16, 0}, GameCanvas.parseIntArray("k", null));
        assertArrayEquals(new int[] {8194, 8193}, GameCanvas.parseIntArray("d", new String[] {"a", "b", "a"}));
        assertNull(GameCanvas.parseIntArray("missing", GameCanvas.fillModes));
    }

    @Test
    public void readLinesEndsLinesOnCrLfDropsEmptyDecodesUtf8AndStopsAtMax() throws Exception {
        // CR LF ends "ab" and LF ends "cd". The following LF, LF, CR give empty lines that are
        // dropped, and a lone CR ends "e". The tail "g", C3 A9 and E2 82 AC has no line end and is
        // decoded as UTF-8. A maximum of 2 stops after two lines, while 0 sets no limit.
        byte[] b = {'a', 'b', '\r', '\n', 'c', 'd', '\n', '\n', '\r', 'e', '\r', 'g', (byte) 0xC3, (byte) 0xA9,
            (byte) 0xE2, (byte) 0x82, (byte) 0xAC};
        assertEquals(Arrays.asList("ab", "cd", "e", "g\u00e9\u20ac"), GameCanvas.readLines(in(b), 0));
        assertEquals(Arrays.asList("ab", "cd"), GameCanvas.readLines(in(b), 2));
        assertTrue(GameCanvas.readLines(in(new byte[0]), 0).isEmpty());
    }

    @Test
    public void formatMessageTimeAndPadding() {
        // A %s with no argument left disappears. formatTime truncates to whole seconds: 61999 ms
        // is 61 s, so 01:01, and 6000 s would be 100 minutes, which wraps to 00:00. padNumber adds
        // zeros on the left and never cuts a wider number.
        assertEquals("a1b2c", GameCanvas.formatMessage("a%sb%sc", new String[] {"1", "2"}));
        assertEquals("a1bc", GameCanvas.formatMessage("a%sb%sc", new String[] {"1"}));
        assertEquals("01:01", GameCanvas.formatTime(61999L));
        assertEquals("99:59", GameCanvas.formatTime(5999000L));
        assertEquals("00:00", GameCanvas.formatTime(6000000L));
        assertEquals("007", GameCanvas.padNumber(7, 3));
        assertEquals("010", GameCanvas.padNumber(10, 3));
        assertEquals("1234", GameCanvas.padNumber(1234, 2));
    }

    @Test
    public void dataReadersAreBigEndianSignedAndCountZeroGivesNull() {
        // Big-endian signed 16-bit: 01 02 is 258, 80 00 is -32768 and 80 01 is -32767; each read
        // moves two bytes, to 6.
        data(0x01, 0x02, 0x80, 0x00, 0x80, 0x01);
        assertEquals(258, GameCanvas.readInt16());
        assertEquals(-32768, GameCanvas.readInt16());
        assertEquals(-32767, GameCanvas.readInt16());
        assertEquals(6, GameCanvas.dataPos);

        data(0, 0, 1, 2, 0xFF, 0xFF, 0xFF, 0xFE, 0xFF, 0x7F);
        assertEquals(258, GameCanvas.readInt32());
        assertEquals(-2, GameCanvas.readInt32());
        assertEquals(-1, GameCanvas.readByte());
        assertEquals(127, GameCanvas.readByte());

        // Trace: count 2 with bytes 5 and FD gives {5, -3}. Count 3 reads 01 02 as 258, then 7 and
        // 8 one byte each. Count 2 reads shorts 00 01 and FF FF. Each zero count uses only its own
        // byte and returns null, which leaves the final 9.
        data(2, 5, 0xFD, 3, 0x01, 0x02, 7, 8, 2, 0, 1, 0xFF, 0xFF, 0, 0, 0, 9);
        assertArrayEquals(new int[] {5, -3}, GameCanvas.readByteArray());
        assertArrayEquals(new int[] {258, 7, 8}, GameCanvas.readMixedArray());
        assertArrayEquals(new int[] {1, -1}, GameCanvas.readShortArray());
        assertNull(GameCanvas.readByteArray());
        assertNull(GameCanvas.readMixedArray());
        assertNull(GameCanvas.readShortArray());
        assertEquals(9, GameCanvas.readByte());
    }

    /**
     * Each entry is a 4-byte size followed by its data, and a seek lands on the data: entry 0 at
     * 4+4 = 8, entry 1 at 8+2+4 = 14, entry 2 (size 0) at 14+1+4 = 19.
     */
    @Test
    public void seekSkipsSizePrefixedEntriesPlusFourBytes() {
        // prefix(4) | size 2, 2 bytes | size 1, 1 byte | 4 bytes
        data(0, 0, 0, 0, 0, 0, 0, 2, 1, 1, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0xAA);
        GameCanvas.seekToEntry(0);
        assertEquals(8, GameCanvas.dataPos);
        GameCanvas.seekToEntry(1);
        assertEquals(14, GameCanvas.dataPos);
        GameCanvas.seekToEntry(2);
        assertEquals(19, GameCanvas.dataPos);
        // header holds the table offset 6: size 3, 3 bytes | 4 bytes
        data(0, 0, 0, 6, 9, 9, 0, 0, 0, 3, 1, 1, 1, 0, 0, 0, 0, 0xAA);
        GameCanvas.seekFromHeader(0);
        assertEquals(10, GameCanvas.dataPos);
        GameCanvas.seekFromHeader(1);
        assertEquals(17, GameCanvas.dataPos);
    }

    /** Loaded through MicroEmulator's MIDletClassLoader: String[].class finds no resource on a plain JVM 9+. */
    @Test
    public void loadStringsSplitsBy112LengthsAndRejectsWrongCountOrMissingFile() throws Exception {
        // The folder the test classes come from, so files written here are found as
        // "/rules-ok.lng" and similar resource names.
        File dir = new File(ParserRulesTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        StringBuffer all = new StringBuffer(), lens = new StringBuffer();
        for (int i = 0; i < 112; i++) {
            all.append("s").append(i);
            // Each length is stored as one char of the second UTF string; the bad file drops the
            // first one and so holds only 111 lengths for 112 strings.
            lens.append((char) ("s" + i).length());
        }
        writeLng(new File(dir, "rules-ok.lng"), all.toString(), lens.toString());
        writeLng(new File(dir, "rules-bad.lng"), all.toString(), lens.substring(1));

        // The resource loader's class loader is static, so it is swapped only for this test and
        // put back in finally.
        ClassLoader saved = MIDletResourceLoader.classLoader;
        MIDletResourceLoader.classLoader = ParserRulesTest.class.getClassLoader();
        try {
            MIDletClassLoader cl = new MIDletClassLoader(ParserRulesTest.class.getClassLoader());
            cl.addClassURL("StringTable");
            cl.disableClassPreporcessing(org.microemu.Injected.class);
            Class<?> table = cl.loadClass("StringTable");
            Method load = table.getMethod("loadStrings", String.class);
            load.invoke(null, "/rules-ok.lng");
            String[] str = (String[]) table.getField("str").get(null);
            assertEquals("s0", str[0]);
            assertEquals("s57", str[57]);
            assertEquals("s111", str[111]);
            assertEquals("Wrong string count: 111", failure(load, "/rules-bad.lng"));
            assertEquals("/rules-none.lng: File not found", failure(load, "/rules-none.lng"));
        } finally {
            MIDletResourceLoader.classLoader = saved;
        }
    }

    private static void writeLng(File f, String all, String lens) throws IOException {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
        out.writeUTF(all);
        out.writeUTF(lens);
        out.close();
    }

    /**
     * Method.invoke wraps the thrown exception, so its cause is checked to be an IOException and
     * its message is returned; no exception fails the test.
     */
    private static String failure(Method load, String name) throws Exception {
        try {
            load.invoke(null, name);
        } catch (InvocationTargetException e) {
            assertTrue(e.getCause() instanceof IOException);
            return e.getCause().getMessage();
        }
        fail("no IOException for " + name);
        return null;
    }
}
