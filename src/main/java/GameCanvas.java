/*
 * Shared base for a game canvas: static fields hold settings, layout, timing, score, menu and
 * physics state, and static helpers work on that state. Text configuration is parsed by
 * loadProperties into the config table under keys of the form "section:key", and the typed getters
 * read it back, falling back to the bare key. A binary blob in dataBuffer is read big-endian
 * through the single cursor dataPos, which every read and seek method moves. initMenus builds the
 * menu tree from textTable, languageNames and webLinkUrl, so those must be filled before it runs.
 * commandAction only sets bits in commandFlags.
 */
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Abstract Canvas that also serves as its own Runnable and CommandListener; almost all state is
 * static, so every instance shares one copy.
 */
public abstract class GameCanvas extends Canvas implements Runnable, CommandListener {
    public static boolean exiting = false;
    public static boolean soundEnabled = false;
    public static boolean vibrating = false;
    public static boolean fullScreen = false;
    public static boolean musicOn = false;
    public static boolean visible = true;
    public static Random random = new Random();
    public static Hashtable config = new Hashtable();
    public static MenuItem levelConfirmMenu;
    public static MenuItem pauseMenu;
    public static GameMIDlet midlet;
    public static Canvas currentCanvas;
    /**
     * Volatile, so a write from one thread is seen by a thread that checks the flag in a loop.
     */
    public static volatile boolean stopped = false;
    public static int commandFlags;
    public static int keyState;
    public static Command menuCommand;
    public static Command exitCommand;
    public static String newline = "\n";
    public static String carriageReturn = "\r";
    public static String tab = "\t";
    public static int fontLineHeight = 0;
    public static int fontCharWidth;
    public static int lastFrame;
    public static int frameCount;
    public static String fontCharset;
    public static String versionText;
    public static String vendorText;
    public static Class gameClass;
    /**
     * Read once, when spriteTable is created on the next line; changing it later does not resize
     * that array.
     */
    public static int maxSprites = 64;
    public static Sprite[] spriteTable = new Sprite[maxSprites];
    public static int nextLayerIndex = 0;
    public static int savedClipX;
    public static int savedClipY;
    public static int score;
    public static int savedClipHeight;
    public static Hashtable layerIds = new Hashtable();
    /**
     * Name lists in the form parseIntArray accepts: an entry equal to one of them becomes 8192
     * plus its index, so "vgrad" with this list yields 8194.
     */
    public static String[] fillModes = {"solid", "hgrad", "vgrad"};
    public static String[] layoutModes = {"aframe", "frame", "tile", "splash", "panel"};
    public static String[] alignments = {"left", "center", "right", "top", "middle", "bottom"};
    /**
     * Binary data read by readByte, readInt16 and readInt32; the helpers index into it at dataPos
     * and do no bounds checks of their own.
     */
    public static byte[] dataBuffer;
    /**
     * Single read cursor shared by every read, skip and seek method, so calls that depend on
     * position must not interleave.
     */
    public static int dataPos;
    public static final StringTable lock = new StringTable();
    public static int pageIndex;
    public static int gameState = 0;
    public static String[] textTable;
    /**
     * Two newlines, placed between the two texts that initMenus joins into a confirm menu's
     * description.
     */
    public static String paragraph = newline + newline;
    public static int defaultOptions = 15424;
    /**
     * Starts equal to defaultOptions; initMenus ORs it with defaultExtraOptions before passing it
     * down the menu tree.
     */
    public static int options = defaultOptions;
    public static int timeoutMs = 5000;
    public static int retryDelayMs = 3000;
    public static int elapsedTicks;
    public static String menuTitle;
    public static String urlText;
    public static String buyText;
    public static String infoText;
    public static long startTime = 0L;
    public static int deathCount = 0;
    public static int hits = 0;
    public static int jumpSpeed = 1500;
    public static int fireDelay = 1000;
    public static int rows = 4;
    public static int blockColorCount = 6;
    public static int kills = 0;
    public static int bonusCount = 0;
    public static int blockTypeCount = 14;
    public static String lastMessage = "";
    public static long lastUpdate = 0L;
    public static long nextUpdate = 0L;
    public static int coins = 0;
    public static long pausedAt = -1L;
    public static long pauseDuration = 0L;
    public static long resumedAt = 0L;
    public static int selectedIndex = -1;
    public static int hoverIndex = -1;
    public static int pressedIndex = -1;
    public static boolean keyHeld = false;
    public static boolean keyRepeating = false;
    public static long keyRepeatMs = 300L;
    public static boolean soundOn = true;
    public static boolean vibrateOn = false;
    public static boolean inputLocked = false;
    public static boolean fpsShown = false;
    public static long lastKeyTime = 0L;
    public static boolean hasSave = false;
    public static boolean netBusy = false;
    public static boolean checkedUpdate = false;
    public static boolean autoSave = true;
    public static long loadStart = 0L;
    public static long repeatDelay = 300L;
    public static long pauseTime = 0L;
    public static long pendingTimer = -1L;
    public static long minTime = 0L;
    public static long maxTime = 0L;
    public static long shakeDuration = 500L;
    public static long shakeStep = 250L;
    public static long startOffset = 0L;
    public static long fadeDuration = 500L;
    public static boolean fading = false;
    public static long fadeStart = 0L;
    public static String language = "en";
    public static Vector languageCodes = new Vector();
    public static Vector languageNames = new Vector();
    public static String userName;
    public static String errorMessage = "";
    public static String warningMessage = "";
    public static Vector messages = new Vector();
    public static String dialogTitle;
    public static String dialogBody;
    public static boolean touchEnabled;
    public static boolean soundAllowed;
    public static boolean tipsShown;
    public static boolean mirrored;
    public static boolean safeMode;
    public static long stateTime;
    public static int menuDepth;
    public static int menuCursor;
    public static int menuTop;
    public static int menuBottom;
    public static String lastSaveName;
    public static String lastLoadName;
    public static int startLives;
    public static int fieldRows;
    public static int fieldColumns;
    public static int tileSize;
    public static int tileCount;
    public static int currentLevel;
    public static int[][] tileMap;
    public static String[] labelTable;
    public static int[] valueTable;
    public static int[] offsetTable;
    public static int pendingIndex;
    public static int difficulty;
    public static int bonusLevel;
    /**
     * Final but assigned in the static block below, which the language allows because that block
     * runs exactly once at class load.
     */
    public static final String[] shortcutKeys;
    public static Vector enemies;
    public static Vector bullets;
    public static Vector items;
    public static int targetIndex;
    public static int multiplier;
    public static int combo;
    public static int maxCombo;
    public static int hitStreak;
    public static int missCount;
    public static int spawnCounter;
    public static int spawnLimit;
    public static int healthMax;
    public static int scoreTarget;
    public static long bestTime;
    public static long recordTime;
    public static long recordScore;
    public static boolean recordsEnabled;
    public static Vector highScores;
    public static Vector friends;
    public static Vector history;
    public static int xOffset;
    public static int yOffset;
    public static int zoom;
    public static int rotation;
    public static long tickLength;
    public static String fontConvTable;
    public static String hintText;
    public static String scoreText;
    public static int padding;
    public static int shadowX;
    public static int shadowY;
    public static int borderWidth;
    public static int seed;
    public static int lastTileIndex;
    public static int lastFrameIdx;
    public static int bossPhase;
    public static int shieldTime;
    public static boolean buttonsVisible;
    public static boolean repaintNeeded;
    public static boolean animated;
    public static boolean editing;
    public static boolean wrapAround;
    public static boolean layoutDebug;
    public static boolean allLevelsUnlocked;
    public static int[] keyHistory;
    public static int keyHistoryPos;
    public static boolean firstFrame;
    public static boolean needsLayout;
    public static Graphics screenGraphics;
    public static Graphics bufferGraphics;
    public static int screenX;
    public static int screenY;
    public static int cameraX;
    public static int cameraY;
    public static int cameraSpeed;
    public static int scrollX;
    public static int scrollY;
    public static int scrollMode;
    public static long idleTime;
    public static Image logoImage;
    public static Image bufferImage;
    public static long lastInputTime;
    public static int hudX;
    public static int hudY;
    public static boolean hudVisible;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int centerX;
    public static int centerY;
    public static int lineHeight;
    public static int barHeight;
    public static int barX;
    public static int scale;
    public static int screenWidth;
    public static int screenHeight;
    public static int fontHeight;
    public static int fontWidth;
    public static int titleY;
    public static int menuX;
    public static int menuY;
    public static int itemHeight;
    public static int itemGap;
    public static int arrowSize;
    public static int scrollBarX;
    public static int scrollBarWidth;
    public static int softKeyHeight;
    public static int textColor;
    public static int highlightColor;
    public static int shadowColor;
    public static int lastSound;
    public static int lastMusic;
    public static int frameWidth;
    public static int frameHeight;
    public static int[] sizes;
    public static int[] xPositions;
    public static int[] yPositions;
    public static int startX;
    public static int startY;
    public static int endX;
    public static int endY;
    public static int stepX;
    public static int stepY;
    public static int pivotX;
    public static int pivotY;
    public static boolean inTransition;
    public static boolean transitionDone;
    public static int transitionStep;
    public static int transitionMax;
    public static int openedItem;
    public static int closedItem;
    public static int menuWidth;
    public static int menuHeight;
    public static int alphaMax;
    public static int alphaLevel;
    public static int alphaStep;
    public static boolean alphaEnabled;
    public static int hoverX;
    public static int hoverY;
    public static int[] hitCounts;
    public static int[] blockGoals;
    public static int[] goalTypes;
    public static MenuItem activeMenu;
    public static MenuItem rootMenu;
    public static MenuItem levelMenu;
    public static MenuItem soundMenu;
    public static MenuItem languageMenu;
    public static MenuItem exitItem;
    public static MenuItem newGameConfirmMenu;
    public static int selectedSlot;
    public static int slotOffset;
    public static int[] highScoreValues;
    public static String[] highScoreNames;
    public static int[] levelScores;
    public static int defaultExtraOptions;
    public static long stackTopY;
    public static boolean pieceInField;
    public static int extraOptions;
    public static long timeStep;
    public static long dampingFactor;
    public static long gravityX;
    public static long gravityY;
    public static long maxPosX;
    public static long maxPosY;
    public static long tmpX;
    public static long tmpY;
    public static long tmpPrevX;
    public static long tmpPrevY;
    public static long tmpDistSq;
    public static long timeStepSq;
    public static long tmpDx;
    public static long tmpDy;
    public static long tmpPush;
    public static long stepAccelX;
    public static long stepAccelY;
    public static int matchRange;
    public static int splitGroupCount;
    public static int cellPixels;
    public static int framesPerKind;
    public static Segment constraints;
    public static QuadNode particles;
    public static int liveParticleCount;
    /**
     * Volatile, so a thread other than the one that stored the reference sees the latest value.
     */
    public static volatile Thread loopThread;
    public static int[] starX;
    public static int[] starY;
    public static int[] starPhase;
    public static int[] starKind;
    public static long lastStarTime;
    public static String webLinkUrl;
    public static int gameLevelNo;

    static {
        dialogTitle = "";
        dialogBody = "";
        touchEnabled = true;
        soundAllowed = true;
        tipsShown = false;
        mirrored = false;
        safeMode = false;
        stateTime = 0L;
        menuDepth = 0;
        menuCursor = 0;
        menuTop = 0;
        menuBottom = 0;
        lastSaveName = "";
        lastLoadName = "";
        // Most of these assignments repeat a default or hold settings; fields that are not named
        // here keep the language default of 0, false or null.
        startLives = 5;
        fieldRows = 8;
        fieldColumns = 8;
        tileSize = 8;
        tileCount = 8;
        currentLevel = -1;
        pendingIndex = -1;
        difficulty = 1;
        bonusLevel = 0;
        shortcutKeys = new String[]{"cl", "e", "ch", "m", "p"};
        enemies = new Vector();
        bullets = new Vector();
        items = new Vector();
        targetIndex = -1;
        multiplier = 1;
        combo = 0;
        maxCombo = 0;
        hitStreak = 0;
        missCount = 0;
        spawnCounter = 0;
        spawnLimit = 0;
        healthMax = 50;
        scoreTarget = 1000;
        bestTime = 0L;
        recordTime = 0L;
        recordScore = 0L;
        recordsEnabled = true;
        highScores = new Vector();
        friends = new Vector();
        history = new Vector();
        xOffset = 0;
        yOffset = 0;
        zoom = 0;
        rotation = 0;
        tickLength = 1000L;
        scoreText = "";
        padding = 8;
        shadowX = 0;
        shadowY = 0;
        borderWidth = 0;
        seed = 53553694;
        lastTileIndex = -1;
        lastFrameIdx = 0;
        bossPhase = 0;
        shieldTime = 0;
        buttonsVisible = false;
        repaintNeeded = true;
        animated = true;
        editing = false;
        wrapAround = false;
        layoutDebug = false;
        allLevelsUnlocked = false;
        // Sixteen slots for key codes; keyHistoryPos starts at the first slot.
        keyHistory = new int[16];
        keyHistoryPos = 0;
        firstFrame = false;
        needsLayout = false;
        screenGraphics = null;
        bufferGraphics = null;
        screenX = 0;
        screenY = 0;
        cameraX = 0;
        cameraY = 0;
        cameraSpeed = 50;
        scrollX = 0;
        scrollY = 0;
        scrollMode = 0;
        idleTime = 0L;
        logoImage = null;
        lastInputTime = -1L;
        hudX = 0;
        hudY = 0;
        hudVisible = false;
        barHeight = 0;
        barX = 0;
        scale = 1;
        lastSound = 0;
        lastMusic = 0;
        inTransition = false;
        transitionDone = false;
        openedItem = -1;
        closedItem = -1;
        menuWidth = 50;
        menuHeight = 35;
        alphaMax = 256;
        alphaLevel = 0;
        alphaStep = 0;
        alphaEnabled = true;
        hoverX = -1;
        hoverY = -1;
        blockGoals = new int[blockTypeCount];
        goalTypes = new int[4];
        activeMenu = null;
        selectedSlot = -1;
        slotOffset = 0;
        // highScoreValues and highScoreNames are parallel arrays of 15 entries each, so index i in
        // one matches index i in the other.
        highScoreValues = new int[15];
        highScoreNames = new String[15];
        levelScores = new int[51];
        defaultExtraOptions = 281935872;
        pieceInField = false;
        extraOptions = defaultExtraOptions;
        splitGroupCount = 0;
        constraints = null;
        particles = null;
        liveParticleCount = 0;
        loopThread = null;
        lastStarTime = 0L;
        webLinkUrl = null;
        gameLevelNo = 1;
    }

    public GameCanvas() {
        // Registers this canvas as its own listener, so commands added to it are delivered to
        // commandAction.
        setCommandListener(this);
    }

    /**
     * Splits on an exact delimiter string, not a regex, and keeps empty pieces: split("a,,b", ",")
     * gives ["a", "", "b"], and "a," gives ["a", ""]. A null input or delimiter gives an empty
     * Vector, while an empty input gives [""].
     */
    public static Vector split(String input, String delimiter) {
        Vector parts = new Vector();
        if (input != null && delimiter != null) {
            int start = 0;
            int delimLength = delimiter.length();

            int found;
            // Each pass takes the text between the previous delimiter's end and the next match,
            // then moves start past that match.
            for (; (found = input.indexOf(delimiter, start)) != -1; start = found + delimLength) {
                parts.addElement(input.substring(start, found));
            }

            // The part after the last delimiter, or the whole string when there is no delimiter,
            // is always added.
            parts.addElement(input.substring(start));
        }

        return parts;
    }

    /**
     * The argument order is find, with, source. Every occurrence is replaced by splitting on find
     * and joining with the replacement: replace("a", "b", "banana") splits into ["b", "n", "n",
     * ""] and returns "bbnbnb". A null source yields "".
     */
    public static String replace(String find, String with, String source) {
        Vector parts = split(source, find);
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < parts.size(); i++) {
            // The replacement goes only between parts, so n parts get n - 1 copies, which is one
            // per occurrence of find.
            if (i > 0) {
                buffer.append(with);
            }

            buffer.append((String) parts.elementAt(i));
        }

        return buffer.toString();
    }

    /**
     * Splits words on single spaces and returns true as soon as any word occurs as a substring of
     * text; matching is case-sensitive and ignores word boundaries, so "cat" matches
     * "concatenate".
     */
    public static boolean containsAnyWord(String words, String text) {
        Vector vector = split(words, " ");

        for (int i = 0; i < vector.size(); i++) {
            if (text.indexOf((String) vector.elementAt(i)) != -1) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns a value from 0 to |bound| - 1 when bound is nonzero: randomInt(6) gives 0 to 5.
     * Because the sign is flipped before the remainder, the result is not negative for a positive
     * or negative bound.
     */
    public static int randomInt(int bound) {
        // A bound of 0 short-circuits to 0 and avoids a division by zero in the remainder below.
        if (bound == 0) {
            return 0;
        } else {
            int value;
            if ((value = random.nextInt()) < 0) {
                value = -value;
            }

            return value % bound;
        }
    }

    // INI-style input: "[section]" headers, "key=value" pairs, ';' comment lines
    public static boolean loadProperties(DataInputStream stream) {
        // All lines are read, because max 0 means no limit; blank lines are already dropped by
        // readLines.
        Vector lines = readLines(stream, 0);
        String section = null;

        for (int i = 0; i < lines.size(); i++) {
            String line;
            // A header line changes the section used for the pairs after it. A line with "[" but
            // no "]" is ignored and leaves the current section in place.
            if ((line = (String) lines.elementAt(i)).startsWith("[")) {
                int close;
                if ((close = line.indexOf("]")) != -1) {
                    section = line.substring(1, close).trim();
                }
            } else {
                int eq;
                // Only the first "=" splits, so in "a=b=c" the key is "a" and the value is "b=c".
                // Key and value are trimmed.
                if (!line.startsWith(";") && !line.startsWith("[") && (eq = line.indexOf("=")) != -1) {
                    String key = line.substring(0, eq).trim();
                    String value = line.substring(eq + 1).trim();
                    // Pairs before any header are stored under the bare key. After "[player]", the
                    // line "speed = 3" is stored as "player:speed" -> "3". A repeated key
                    // overwrites the earlier value.
                    if (section != null) {
                        key = section + ":" + key;
                    }

                    config.put(key, value);
                }
            }
        }

        // True when any non-empty line was read, even if none of them parsed into a pair.
        return lines.size() != 0;
    }

    // Reads non-empty lines (all of them when max is 0), assembling multi-byte UTF-8 sequences into chars
    public static Vector readLines(DataInputStream stream, int max) {
        // Collects the current line; characters are added only once a multi-byte sequence is
        // complete.
        StringBuffer buffer = new StringBuffer();
        Vector vector = new Vector();
        boolean inSequence = false;
        int sequenceLength = 0;
        int lineCount = 0;
        int utfValue = 0;
        int sequenceRead = 0;

        try {
            // Runs until max lines are collected or, with max 0, until the read throws at end of
            // stream, so the catch below is the normal exit for max 0.
            while (lineCount < max || max == 0) {
                int b = stream.readUnsignedByte();
                if (inSequence) {
                    // A continuation byte adds its low 6 bits, and the last byte of the sequence
                    // becomes the char. For 0xC3 0xA9 the lead sets utfValue to (3 << 6) = 192,
                    // and the second byte gives 192 + 41 = 233.
                    if (++sequenceRead >= sequenceLength) {
                        inSequence = false;
                        b = utfValue + (b & 63);
                    } else {
                        // Middle byte of a 3-byte sequence. For E2 82 AC the lead sets 2 << 12 =
                        // 8192, this adds 2 << 6 = 128 for 8320, and the last byte adds 44, giving
                        // 8364.
                        utfValue += (b & 63) << 6;
                    }
                } else if ((b & 128) != 0) {
                    inSequence = true;
                    sequenceRead = 1;
                    if ((b & 224) == 192) {
                        sequenceLength = 2;
                    } else if ((b & 240) == 224) {
                        sequenceLength = 3;
                    } else if ((b & 248) == 240) {
                        sequenceLength = 4;
                    }

                    // A 3-byte lead gives the top 4 bits of the char, any other lead its low 5
                    // bits; count stays from the last sequence if the lead matches no pattern.
                    utfValue = sequenceLength == 3 ? (b & 15) << 12 : (b & 31) << 6;
                }

                // CR and LF both end a line, but only a non-empty buffer is stored, so CRLF pairs
                // and blank lines produce no empty entries.
                if (b == 10 || b == 13) {
                    if (buffer.length() > 0) {
                        vector.addElement(buffer.toString());
                        buffer.setLength(0);
                        // Only completed lines count toward max; a final line with no terminator
                        // is added only in the catch.
                        ++lineCount;
                    }
                } else if (!inSequence && b != 4799) {
                    buffer.append((char) b);
                }
            }

            return vector;
        } catch (Exception e) {
            // Keeps the last line when the stream ends without a line terminator.
            if (buffer.length() != 0) {
                vector.addElement(buffer.toString());
            }

            return vector;
        }
    }

    /**
     * Tries the exact key first. For a qualified key such as "player:speed" that is absent, it
     * retries with the text after the first colon, "speed". A key without a colon that is absent
     * returns null.
     */
    public static String getProperty(String key) {
        String value;
        if ((value = (String) config.get(key)) != null) {
            return value;
        } else {
            int colon;
            if ((colon = key.indexOf(":")) != -1) {
                String bare = key.substring(colon + 1);
                value = (String) config.get(bare);
            }

            return value;
        }
    }

    /**
     * Reads digits from right to left; a character outside the radix is skipped without advancing
     * the place value, so "1_0" in radix 10 gives 10. A "-" anywhere negates the result: "-1F" in
     * radix 16 gives 15 + 16 = 31, then -31. Null or empty text gives -1.
     */
    public static int parseRadix(String text, int radix) {
        if (text != null && text.length() != 0) {
            long result = 0L;
            int place = 1;
            String upper;
            int i = (upper = text.toUpperCase()).length() - 1;

            while (i >= 0) {
                int digit;
                // The lookup runs on the upper-cased copy, so lowercase hex digits also match.
                if ((digit = "0123456789ABCDEF".indexOf(upper.charAt(i))) >= 0 && digit < radix) {
                    result += digit * place;
                    place *= radix;
                }

                --i;
            }

            if (upper.indexOf("-") != -1) {
                result *= -1L;
            }

            // The long sum is narrowed to int here, keeping only its low 32 bits.
            return (int) result;
        } else {
            return -1;
        }
    }

    public static int parseIntValue(String text) {
        if (text == null) {
            return -1;
        } else {
            int hex;
            // "0x" anywhere in the text switches to hex on the rest of the text, so "0x1F" gives
            // 31; otherwise the text is read as decimal.
            if ((hex = text.indexOf("0x")) != -1) {
                String digits = text.substring(hex + 2);
                digits = digits.trim();
                return parseRadix(digits, 16);
            } else {
                try {
                    return parseRadix(text, 10);
                } catch (Exception e) {
                    return 0;
                }
            }
        }
    }

    /**
     * A missing key gives getProperty null, and parseIntValue(null) returns -1, so -1 also means
     * "not set".
     */
    public static int getIntProperty(String key) {
        try {
            return parseIntValue(getProperty(key));
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Builds the "section:key" form, so getProperty's fallback to the bare key applies when the
     * qualified key is absent.
     */
    public static int getIntInSection(String section, String key) {
        return getIntProperty(section + ":" + key);
    }

    /**
     * A null section leaves the key unqualified instead of producing a "null:" prefix.
     */
    public static int[] getIntArrayInSection(String section, String key, String[] names) {
        if (section != null) {
            key = section + ":" + key;
        }

        return parseIntArray(key, names);
    }

    // Entries matching one of the names become 8192 + that name's index
    public static int[] parseIntArray(String key, String[] names) {
        Vector vector;
        int size;
        // A missing key gives split(null) an empty Vector, so the result is null. A present but
        // empty value gives [""], which parses to a single -1.
        if ((size = (vector = split(getProperty(key), ",")).size()) == 0) {
            return null;
        } else {
            int[] values = new int[size];

            // With fillModes as names, "solid, 0x10, 5" gives [8192, 16, 5]: the name maps to 8192
            // + 0, and the other entries are parsed as numbers.
            for (int i = 0; i < size; i++) {
                String item = ((String) vector.elementAt(i)).trim();
                int named = -1;
                if (names != null) {
                    for (int j = 0; j < names.length; j++) {
                        // The loop does not break, so if a name appears twice in names the last
                        // matching index wins.
                        if (item.equals(names[j])) {
                            named = j + 8192;
                        }
                    }
                }

                if (named == -1) {
                    values[i] = parseIntValue(item);
                } else {
                    values[i] = named;
                }
            }

            return values;
        }
    }

    /**
     * Returns the raw comma-separated pieces without trimming; a missing key gives an empty
     * Vector.
     */
    public static Vector splitCsv(String key) {
        return split(getProperty(key), ",");
    }

    /**
     * Catches the exception getProperty raises on a null key, because Hashtable.get does not
     * accept null, and returns null in its place.
     */
    public static String getPropertyOrNull(String key) {
        try {
            return getProperty(key);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getPropertyInSection(String section, String key) {
        return getPropertyOrNull(section + ":" + key);
    }

    public static String formatWithInt(String format, int value) {
        return formatMessage(format, new String[]{String.valueOf(value)});
    }

    public static String formatWithString(String format, String value) {
        return formatMessage(format, new String[]{value});
    }

    /**
     * Substitutes args in order for each "%s". "Level %s of %s" with ["3"] splits into ["Level ",
     * " of ", ""] and returns "Level 3 of ", because a placeholder with no matching argument
     * becomes empty. Extra args are ignored, and a null format returns "".
     */
    public static String formatMessage(String format, String[] args) {
        Vector parts;
        int size = (parts = split(format, "%s")).size();
        String result = "";
        int argIndex = 0;

        for (int i = 0; i < size; i++) {
            result = result + (String) parts.elementAt(i);
            // No argument follows the last part, so a trailing "%s" still takes an argument while
            // text after it is kept unchanged.
            if (i != size - 1 && args.length >= argIndex + 1) {
                result = result + args[argIndex];
            }

            ++argIndex;
        }

        return result;
    }

    /**
     * Builds every menu in a fixed order and reads textTable up to index 109. The numbers passed
     * with each item are its parameters, and addItem returns the child it creates so further items
     * can be attached to it. The shared soundMenu, confirm menus, languageMenu and rootMenu are
     * stored in static fields, and activeMenu ends up pointing at the root.
     */
    public static void initMenus() {
        soundMenu = new MenuItem(2, 0, 0, textTable[28]);
        soundMenu.description = textTable[15];
        soundMenu.addItem(0, 200, 0, textTable[16]);
        soundMenu.addItem(0, 201, 0, textTable[17]);
        soundMenu.owner = soundMenu;
        newGameConfirmMenu = new MenuItem(2, 0, 0, textTable[3]);
        // The description is two texts joined by paragraph; levelConfirmMenu on the next lines
        // uses the same pair.
        newGameConfirmMenu.description = textTable[102] + paragraph + textTable[87];
        newGameConfirmMenu.addItem(0, 137, 0, textTable[16]);
        newGameConfirmMenu.addItem(0, 138, 0, textTable[17]);
        levelConfirmMenu = new MenuItem(2, 0, 0, textTable[58]);
        levelConfirmMenu.description = textTable[102] + paragraph + textTable[87];
        levelConfirmMenu.addItem(0, 140, 0, textTable[16]);
        levelConfirmMenu.addItem(0, 141, 0, textTable[17]);
        rootMenu = new MenuItem(0, 100, 0, textTable[1]);
        MenuItem root;
        (root = rootMenu).addItem(64, 101, 0, textTable[2]);
        MenuItem newGameItem;
        (newGameItem = root.addItem(0, 102, 0, textTable[3])).addItem(2, 800, 0, textTable[80]);
        newGameItem.addItem(0, 801, 0, textTable[81]);
        newGameItem.addItem(0, 804, 0, textTable[82]);
        MenuItem levelItem;
        levelMenu = levelItem = root.addItem(0, 202, 0, textTable[58]);
        levelItem.addItem(32, 111, 0, textTable[12]);
        levelItem.addItem(0, 500, 0, textTable[59]);

        // Adds 51 level entries with ids 501 to 551, one per loop pass, after the item with id
        // 500. The labels are a text plus the number, except the last, which uses textTable[84].
        for (int i = 1; i < 52; i++) {
            String label = textTable[35] + " " + i;
            if (i == 51) {
                label = textTable[84];
            }

            levelItem.addItem(0, 500 + i, 0, label);
        }

        root.addItem(0, 123, 0, textTable[24]);
        MenuItem optionsItem = root.addItem(0, 103, 0, textTable[25]);
        // The extra entry is added only when webLinkUrl is set, which shifts the positions of the
        // items added after it.
        if (webLinkUrl != null) {
            MenuItem webLinkItem = root.addItemWithDescription(2, 0, 0, textTable[108], textTable[109]);
            webLinkItem.addItem(0, 135, 0, textTable[16]);
            webLinkItem.addItem(32, 0, 0, textTable[17]);
            webLinkItem.cursor = 1;
        }

        root.addItem(0, 105, 0, textTable[6]);
        root.addItem(0, 104, 0, textTable[5]);
        exitItem = root.addItemWithDescription(2, 139, 0, textTable[7], textTable[27]);
        exitItem.addItem(0, 106, 0, textTable[16]);
        exitItem.addItem(32, 111, 0, textTable[17]);
        exitItem.cursor = 1;
        optionsItem.addItem(32, 111, 0, textTable[12]);
        MenuItem soundOptions = optionsItem.addItem(0, 132, 0, textTable[28]);
        MenuItem graphicsOptions = optionsItem.addItem(0, 0, 0, textTable[29]);
        MenuItem languageItem = optionsItem.addItem(0, 125, 0, textTable[30]);
        MenuItem resetItem = optionsItem.addItemWithDescription(2, 0, 0, textTable[31], textTable[32]);
        languageItem.addItem(32, 111, 0, textTable[12]);

        int i;
        // Loops on languageCodes.size() but reads languageNames, so languageNames must hold at least
        // as many elements.
        for (i = 0; i < languageCodes.size(); i++) {
            // Language entries use id 400 plus the language's index, so the index can be recovered
            // by subtracting 400.
            languageItem.addItem(0, 400 + i, 0, (String) languageNames.elementAt(i));
        }

        // A standalone copy of the language list with the same ids; unlike languageItem, it has no
        // leading item with id 111.
        languageMenu = new MenuItem(0, 0, 0, "");

        for (i = 0; i < languageCodes.size(); i++) {
            languageMenu.addItem(0, 400 + i, 0, (String) languageNames.elementAt(i));
        }

        languageMenu.owner = languageMenu;
        resetItem.addItem(1, 115, 0, textTable[16]);
        resetItem.addItem(32, 111, 0, textTable[17]);
        resetItem.cursor = 1;
        soundOptions.addItem(32, 111, 0, textTable[12]);
        soundOptions.addItem(4, 114, 512, textTable[14]);
        graphicsOptions.addItem(32, 111, 0, textTable[12]);
        graphicsOptions.addItem(4, 0, 4096, textTable[13]);
        graphicsOptions.addItem(4, 0, 64, textTable[47]);
        rootMenu.owner = rootMenu;
        // Passes options OR'd with defaultExtraOptions down the whole tree from the root.
        rootMenu.propagateState(options | defaultExtraOptions);
        activeMenu = rootMenu;
    }

    /**
     * Reads a count byte followed by that many signed bytes, consuming 1 + count bytes; a count of
     * 0 returns null after consuming only the count.
     */
    public static int[] readByteArray() {
        int count;
        if ((count = readByte()) == 0) {
            return null;
        } else {
            int[] values = new int[count];

            for (int i = 0; i < count; i++) {
                values[i] = readByte();
            }

            return values;
        }
    }

    /**
     * Reads a count byte, then one 16-bit value followed by count - 1 single bytes. A count of 3
     * consumes 1 + 2 + 1 + 1 = 5 bytes.
     */
    public static int[] readMixedArray() {
        int count;
        if ((count = readByte()) == 0) {
            return null;
        } else {
            int[] values = new int[count];

            for (int i = 0; i < count; i++) {
                if (i == 0) {
                    values[i] = readInt16();
                } else {
                    values[i] = readByte();
                }
            }

            return values;
        }
    }

    /**
     * Reads a count byte, then count big-endian 16-bit values, consuming 1 + 2 * count bytes.
     */
    public static int[] readShortArray() {
        int count;
        if ((count = readByte()) == 0) {
            return null;
        } else {
            int[] values = new int[count];

            for (int i = 0; i < count; i++) {
                values[i] = readInt16();
            }

            return values;
        }
    }

    /**
     * Big-endian: the byte at dataPos + 3 is the lowest. The bytes 00 00 01 02 give 1 * 256 + 2 =
     * 258. The cursor advances by 4 even though reads index from dataPos.
     */
    public static int readInt32() {
        int result = 0;

        for (int i = 0; i < 4; i++) {
            result += (dataBuffer[dataPos + 3 - i] & 255) << i * 8;
        }

        dataPos += 4;
        return result;
    }

    /**
     * Big-endian, so 01 02 gives 258, and FF FE gives 65534, which is stored as -2.
     */
    public static int readInt16() {
        int result = 0;

        for (int i = 0; i < 2; i++) {
            result += (dataBuffer[dataPos + 1 - i] & 255) << i * 8;
        }

        // Values from 32768 up wrap to negative (32768 gives -32768, 65535 gives -1).
        if (result > 32767) {
            result -= 65536;
        }

        dataPos += 2;
        return result;
    }

    /**
     * The byte is sign-extended, so stored values from 0x80 up come back from -128 to -1.
     */
    public static int readByte() {
        return dataBuffer[dataPos++];
    }

    // Skips size-prefixed entries, then the 4-byte field that follows them
    public static void skipEntries(int count) {
        // Each entry is a 4-byte big-endian length followed by that many bytes. Skipping two
        // entries of sizes 3 and 5 moves the cursor 4 + 3 + 4 + 5 = 16 bytes, plus the 4-byte
        // field after them, for 20.
        for (int i = 0; i < count; i++) {
            int size = readInt32();
            dataPos += size;
        }

        dataPos += 4;
    }

    public static void seekToEntry(int index) {
        // Entries are taken to start after a leading 4-byte field, so the cursor resets there
        // before skipping.
        dataPos = 4;
        skipEntries(index);
    }

    public static void seekFromHeader(int index) {
        dataPos = 0;
        // The first 32-bit value in the buffer is read as the offset where entries begin, and the
        // cursor jumps there.
        dataPos = readInt32();
        skipEntries(index);
    }

    public static boolean isNumericKey(int key) {
        // True for codes 52 to 57 inclusive.
        return key >= 52 && key < 58;
    }

    public static boolean isLetterKey(int key) {
        // Two adjacent ranges, 72 to 85 and 58 to 71, so this is the same as 58 to 85 inclusive.
        return key >= 72 && key < 86 || key >= 58 && key < 72;
    }

    /**
     * Pads with zeros to width digits by comparing against 10, 100, and so on: padNumber(7, 3)
     * gives "007" and padNumber(42, 3) gives "042". A width of 1 or less adds nothing, and a
     * longer number is not cut.
     */
    public static String padNumber(int value, int width) {
        String result = "";
        int limit = 10;

        for (int i = 0; i < width - 1; i++) {
            if (value < limit) {
                result = result + "0";
            }

            limit *= 10;
        }

        return result + String.valueOf(value);
    }

    /**
     * Formats as "MM:SS" with two-digit fields: 125000 ms gives "02:05". Minutes are taken modulo
     * 100, so 100 minutes shows as "00:00".
     */
    public static String formatTime(long millis) {
        String minutes;
        if ((minutes = String.valueOf(millis / 1000L / 60L % 100L)).length() == 1) {
            minutes = "0" + minutes;
        }

        String seconds;
        if ((seconds = String.valueOf(millis / 1000L % 60L)).length() == 1) {
            seconds = "0" + seconds;
        }

        return minutes + ":" + seconds;
    }


    /**
     * Commands other than menuCommand and exitCommand are ignored. Bits are only ORed in and never
     * cleared here, so both can be set at once.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == menuCommand) {
            // Commands are only recorded as flag bits here.
            commandFlags |= 8192;
        } else if (command == exitCommand) {
            commandFlags |= 16384;
        }
    }
}
