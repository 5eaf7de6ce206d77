/*
 * Runs a falling-block puzzle game on a full-screen canvas: a loop thread calls update, which
 * advances a numbered state machine, decodes keys, picks music and counts frames, and then
 * repaints so that paintScreen draws what the current state shows. Almost all data lives in static
 * fields shared by the loop thread and the UI thread; keyPressed, keyReleased and commandAction
 * only set or clear bits in keyState under the canvas lock, and readInput takes them once per
 * frame. Levels and pieces are read from a byte buffer filled from game.dat. Options, progress and
 * high scores persist in the PREFS record store through savePrefs and loadPrefs, which must write
 * and read fields in the same order. A state change out of a menu or dialog waits until its slide
 * animation ends, and a level change passes through the timed states 15 and 14 before play
 * resumes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameEngine {
    /**
     * Each paint call returns at once while this count is above zero, so the screen image is first
     * created on the sixth paint.
     */
    public int skipPaints = 5;
    /**
     * Start and end offsets of the menu or dialog slide; interpolateScroll moves linearly between
     * them, and paintScreen draws the buffer image shifted by the result.
     */
    public static int scrollFromX, scrollToX, scrollFromY, scrollToY;
    /**
     * currentTrack is the track that update wants for the level; playingTrack is the one playMusic
     * last started. When they differ, playMusic stops the player so the new file is loaded.
     */
    public static int currentTrack = 0, playingTrack = 0;
    public static Player musicPlayer;

    // Game state (state numbers as in updateState), level and score keeping
    public static int state, nextState, returnState = 1, stateBeforePause, loadState;
    /**
     * highestLevel is the furthest series level played, -1 before any, and it unlocks level-select
     * entries. selectedMode is the endless mode, -1 for the level series. tutorialDone becomes 1
     * once the tutorial is finished or skipped.
     */
    public static int level, pendingLevel, highestLevel = -1, selectedMode = -1, tutorialDone;
    // The mode of a new game while its confirmation is open; selectedMode stays the running game's
    public static int pendingMode = -1;
    /**
     * Rules of the current level, set by loadLevel. scoreNeeded is the score at which a score goal
     * is met, and timeLimit is in ms, or -1 for no limit.
     */
    public static int goal, colorCount, maxColorCount, scoreGoal, scoreNeeded, timeLimit;
    /**
     * comboCount adds up the points of clears until no clear has happened for comboDelay;
     * lastCombo keeps its final value; comboHits counts combos that reached comboSize;
     * lastBonusScore is the score at the last bonus-piece award.
     */
    public static int comboSize, comboGoal, comboHits, comboCount, lastCombo, lastBonusScore;
    /**
     * pendingClears copies the pending count from stampParticleTimes. lastEndlessStep is the score
     * at the last endless step, so one score cannot step twice. bombCount and dynamiteCount are
     * the bonus pieces in stock; an award never lifts them past 9.
     */
    public static int clearedCount, pendingClears, lastEndlessStep = -1, bombCount, dynamiteCount;
    /**
     * activePiece is the group id of the falling piece and grows by one per drop. nextPiece is the
     * data entry of the coming piece or -1. pieceCounter counts drops in the level. pieceOrder 0
     * deals the list in fixed order; any other value draws by weight. speedFactor is 8.8 fixed
     * point, where 256 means normal speed.
     */
    public static int activePiece, nextPiece, pieceCounter, pieceOrder, dropInterval, speedFactor;
    /**
     * Saved-game fields kept in PREFS. loadPrefs copies savedScore and savedCleared into score and
     * clearedCount, and loadResources sets savedVersion to dataVersion.
     */
    public static int savedVersion = -1, savedScore, savedCleared, savedValue;
    /**
     * Name-entry state: scoreCategory picks a block of 5 entries in the high-score table,
     * newScoreSlot is the absolute index to insert at (-1 for none), and charIndex is the alphabet
     * position of the character under the cursor.
     */
    public static int scoreCategory, newScore, newScoreSlot, charIndex, clearDelay, blockFrames;
    /**
     * previewTiles holds one tile frame per cell of the next piece, filled by buildOutlineMap and
     * read by drawPiecePreview; loadResources allocates 12 cells.
     */
    public static int[] levelPieces, previewTiles;
    public static String[] goalNames;
    public static boolean gameInProgress, tutorialMode, skipTutorial, levelDone, readyForNext;
    public static boolean completeShown, endingReached, forceDrop, dropAllowed;
    public static boolean item112Enabled, item127Enabled;
    /**
     * pieceWeights holds int triples of piece id, type and weight; floatingTexts holds timed
     * labels drawn over the field.
     */
    public static Vector pieceWeights = new Vector(), floatingTexts = new Vector();
    /**
     * clearedBlocks holds the blocks detached in the current frame, and the ending screen reuses
     * it for sparks. A series level advances only once debris and explosions are both empty.
     */
    public static Vector clearedBlocks = new Vector(), debris = new Vector();
    public static Vector explosions = new Vector();
    /**
     * gameTime is play time in ms that leaves out time spent outside state 2; it is built from
     * levelStartTime and pauseTotal. timerStarted stays 0 until the level clock starts.
     */
    public static long currentTime, gameTime, levelStartTime, pauseTotal, timerStarted, savedTime;
    /**
     * lastDropTime and lastMoveTime are in gameTime; lastClearTime, lastSparkTime and shakeUntil
     * are in wall time from currentTime.
     */
    public static long lastDropTime, lastMoveTime, lastClearTime, lastSparkTime, shakeUntil;
    /**
     * The last character of enteredName is the one under the cursor, and paintScreen replaces it
     * each frame from nameAlphabet. languageList is a comma list of codes; each code is also the
     * property key of that language's display name.
     */
    public static String enteredName, nameAlphabet, lastShownName = "", languageList = "en";
    public static final int targetFps = 20, maxNameLength = 6, dataVersion = 1;
    // In ms: the pause that ends a combo, the idle time before the next drop, a star's lifetime
    public static final long comboDelay = 1000L, idleDropDelay = 2000L, starLifetime = 1000L;

    // Input
    public static int keyX, keyY, keyFire, keyOk, keyBack, keyStar, keyPound, pendingReleases;
    /**
     * Running sums of horizontal and vertical key input during play.
     */
    public static int moveTotalX, moveTotalY;
    /**
     * inputTick is true on frames where held keys should act: the first frame of a press, then
     * each repeat.
     */
    public static boolean inputTick, keyRepeatEnabled;
    public static long lastRepeatTime;
    /**
     * Key repeat timing in ms: the first repeat comes 300 ms after the press, then one every 100
     * ms.
     */
    public static final long firstRepeatDelay = 300L, repeatInterval = 100L;
    // Device flags: soft keys are read by key code and labelled on the canvas
    public static boolean soundPrompt = true, useCommands, nativeSoftKeys, swapSoftKeys;
    public static boolean ignoreSoftKeys, sonyEricsson;
    public static Command leftCommand, rightCommand;
    public static int leftCommandType, rightCommandType;

    // Screen, layout, dialogs and transitions
    public static Image screenImage;
    public static int configWidth, configHeight, layoutX, layoutY, layoutWidth, layoutHeight;
    public static int baseWidth, baseHeight, innerX, innerY, innerWidth, innerHeight;
    public static int gridColumns, gridRows, gridX, gridY, gridWidth, gridHeight;
    public static int fieldX, fieldY, fieldWidth, fieldHeight, shownColumns, fieldOffsetX, fieldOffsetY;
    public static int boxX, boxY, boxWidth, boxHeight, textX, textY, textWidth, textHeight;
    /**
     * currentInset and targetInset are the frame inset during the column-resize transition. nameX
     * and nameY are the name slot position that drawTextBlock returns. shownPreview is the
     * activePiece value that the preview was last drawn for.
     */
    public static int currentInset, targetInset, nameX, nameY, shownPreview;
    public static int[] popupMargins, menuMargins, textMargins;
    /**
     * Per indicator, the x, y, width and height in base-layout coordinates, or null when the
     * config gives none.
     */
    public static int[][] indicatorAreas;
    public static String[] indicatorTexts;
    public static int[] indicatorValues;
    /**
     * page is the dialog page shown; startPage is the page the next dialog opens on and is reset
     * to 0 once used. loadingFrames counts the loading-screen paints left before loadResources
     * runs.
     */
    public static int page, pageCount, startPage, splashIndex, splashCount, loadingFrames;
    public static int loadProgress, fps, seconds;
    public static long fpsTime, splashUntil, slideStart, slideDuration;
    /**
     * A transitionStart of -1 asks the next paint to start the transition clock; transitionElapsed
     * is capped at transitionDuration.
     */
    public static long transitionStart, transitionElapsed, transitionDuration, resizeDuration;
    public static final long dropInDuration = 500L, resizeTime = 500L;
    /**
     * fullRedraw makes the next paint redraw everything and restart a slide; slidingOut marks a
     * slide that moves the box out; slideFinished tells updateState to commit nextState.
     */
    public static boolean fullRedraw, forceFullRedraw, sliding, slidingOut, slideFinished;
    public static boolean slideReverse, skipTransitions, transitionsEnabled, wasNotPlaying;
    public static boolean smallScreen, compactText, resourcesLoaded, paused, pauseChanged;
    public static boolean restartMusic;
    /**
     * savedMessage keeps the level intro so it can be shown again from play; pausedText and
     * pausedTitle keep the message active when pausing, so it returns on resume.
     */
    public static String messageText, messageTitle, savedMessage, pausedText, pausedTitle;
    public static String leftLabel, rightLabel, shownLeftLabel, shownRightLabel;
    public static String loadingItem = "", shownLoadingItem = "";
    /**
     * Wrapped pages of messageText; null makes paintScreen build them again.
     */
    public static Vector messagePages;
    /**
     * Submenu restored when the level-change confirmation is answered with item 141.
     */
    public static MenuItem returnMenu;

    public GameScreen(GameMIDlet midlet) {
        setFullScreenMode(true);
        // The WAP-Link attribute is the address that menu item 135 opens through platformRequest.
        webLinkUrl = midlet.getAppProperty("WAP-Link");
        GameScreen.midlet = midlet;
        gameClass = getClass();
        // currentCanvas is this object, so the synchronized key handlers and readInput lock the
        // same monitor.
        currentCanvas = this;
        String platform = System.getProperty("microedition.platform");
        if (platform != null) {
            // The SonyEricsson flag makes loadResources give both soft-key commands the SCREEN
            // type.
            sonyEricsson = containsAnyWord("SonyEricsson", platform);
        }
        // A missing or broken settings.ini is ignored, and every later property lookup then falls
        // back to its absent value.
        try {
            DataInputStream stream = new DataInputStream(gameClass.getResourceAsStream("/settings.ini"));
            loadProperties(stream);
            stream.close();
        } catch (Exception ignore) {}
        loadState = 0;
        // A value of -1 is replaced by the real canvas size on the first painted frame.
        configWidth = getIntProperty("canvasWidth");
        configHeight = getIntProperty("canvasHeight");

        // Layers named in preload are loaded here so the splash screens can show; the postload
        // list is loaded later in state 0.
        Enumeration preload = splitCsv("preload").elements();
        while (preload.hasMoreElements()) {
            loadLayer((String) preload.nextElement());
        }

        // Only the number of splashes is kept; state -1 loads and releases each splash layer in
        // turn.
        splashCount = splitCsv("splashes").size();
        // Defaults first, so that loadPrefs below can overwrite them with saved values.
        initScores();

        // Localization
        String setLanguage = getPropertyOrNull("setLanguage");
        // setLanguage replaces the default list "en".
        if (setLanguage != null) {
            languageList = setLanguage;
        }

        // The order of languageCodes is the menu order: item 400 + i selects code i, and resetGame
        // falls back to code 0.
        Vector langCodes = split(languageList, ",");
        for (int i = 0; i < langCodes.size(); i++) {
            String code = (String) langCodes.elementAt(i);
            languageCodes.addElement(code);
            languageNames.addElement(getPropertyOrNull(code));
        }

        // State -1 shows the splash screens before loading.
        state = -1;
        resourcesLoaded = false;
        splashIndex = 0;
        // State 0 starts loading only after the loading screen has been painted this many times,
        // since each paint lowers loadingFrames by one.
        loadingFrames = 5;
        screenImage = null;
        nextPiece = -1;

        // Preferences
        if ((defaultOptions & 0x800) != 0) {
            loadPrefs();
        }

        // language may have been replaced by loadPrefs just above.
        textTable = loadStrings(language);
        // run loops only while loopThread is the thread that runs it, so clearing loopThread ends
        // the game.
        loopThread = new Thread(this);
        loopThread.start();
    }

    /**
     * Loads the string table for a language code and falls back to en.lng when that file fails; if
     * both fail, the errors are ignored and StringTable.str is returned as it stands.
     */
    private static String[] loadStrings(String code) {
        try {
            StringTable.loadStrings("/" + code + ".lng");
        } catch (Exception ignore) {
            try {
                StringTable.loadStrings("/en.lng");
            } catch (Exception ignore2) {}
        }

        // Puts the MIDlet-Version attribute in place of %s in string 38, which menu item 104 shows
        // as its message text.
        StringTable.str[38] = replace("%s", midlet.getAppProperty("MIDlet-Version"), StringTable.str[38]);
        return StringTable.str;
    }

    /**
     * Decides whether the result of the game just played enters the high-score table, and sets
     * scoreCategory, newScore and newScoreSlot for name entry.
     */
    private static boolean qualifiesForScore() {
        scoreCategory = 0;
        newScore = score;
        newScoreSlot = -1;

        // Endless games are ranked by a different value: cleared blocks for goal 0 (category 1),
        // otherwise seconds played (category 2); the series uses score in category 0.
        if (isEndlessLevel(level)) {
            if (goal == 0) {
                scoreCategory = 1;
                newScore = clearedCount;
            } else {
                scoreCategory = 2;
                newScore = (int) gameTime / 1000;
            }
        }

        // Scanning from the lowest rank upward, the last match is the smallest index whose value
        // is beaten. Example: values 50, 40, 30, 20, 10 and newScore 35 match at 4, 3 and 2, so
        // the slot ends at 2.
        for (int i = 4; i >= 0; i--) {
            int idx = scoreCategory * 5 + i;
            if (highScoreValues[idx] < newScore) {
                newScoreSlot = idx;
            }
        }

        if (newScoreSlot != -1) {
            return true;
        }
        return false;
    }

    /**
     * Fills the table from the def_scores property, names every entry PLAYER, and clears the
     * cleared-block count and the per-level scores.
     */
    private static void initScores() {
        highScoreValues = parseIntArray("def_scores", null);

        for (int i = 0; i < highScoreNames.length; ++i) {
            highScoreNames[i] = "PLAYER";
        }

        clearedCount = 0;
        for (int i = 0; i < levelScores.length; ++i) {
            levelScores[i] = 0;
        }
    }

    /**
     * Runs once per loop pass. The state machine runs before handleInput, so it reads the keys
     * decoded in the previous pass.
     */
    private static void update(long msTime) {
        updateState();

        // Keys
        handleInput();

        // Music
        int track = (level + 1) % 5 + 1;
        if (isTutorialLevel(level)) {
            track = 1;
        }
        if (isEndlessLevel(level)) {
            track = 3;
        }

        if (currentTrack != track) {
            restartMusic = true;
        }
        currentTrack = track;

        // Stopping drops the player, so playMusic below creates one for the new track.
        if (restartMusic) {
            stopMusic();
        }

        // Bit 0x200 of options enables music; it stays silent on the splash (-1), loading (0) and
        // pause (3) states and while a pause is pending in nextState.
        if ((options & 0x200) != 0 && state != 0 && state != -1
            && state != 3 && nextState != 3) {
            playMusic();
        }
        restartMusic = false;

        // FPS
        currentTime = msTime;
        // Once a second the frame count becomes fps; the first second only starts the count, since
        // fpsTime is still 0.
        if (currentTime - fpsTime >= 1000L) {
            if (fpsTime != 0L) {
                fps = frameCount;
            }
            frameCount = 0;
            fpsTime = currentTime;
            ++seconds;
        }
        ++frameCount;

        // State 4 saves preferences and clears loopThread, which ends run and destroys the MIDlet.
        if (state == 4) {
            savePrefs();
            loopThread = null;
        }
    }

    /**
     * Reads the key bits, decides whether this frame counts as an input tick, and decodes the bits
     * into direction and button values.
     */
    private static void handleInput() {
        int keysCurrent = readInput();
        inputTick = false;
        // Nothing held: repeatDelay goes back to 0, so the next press ticks at once. The test also
        // looks at the button values of the previous frame, since those are reset only further
        // down.
        if (keysCurrent == 0 && keyFire == 0 && keyBack == 0 && keyOk == 0 && keyStar == 0 && keyPound == 0) {
            repeatDelay = 0L;
            lastRepeatTime = currentTime;
        } else if (currentTime >= lastRepeatTime + repeatDelay) {
            inputTick = true;
            lastRepeatTime = currentTime;
            // The first tick waits firstRepeatDelay before the next one, and later ticks wait
            // repeatInterval.
            if (repeatDelay == 0L) {
                repeatDelay = firstRepeatDelay;
            } else {
                repeatDelay = repeatInterval;
            }
            // Without repeat a held key ticks once, because 10 s is far longer than a normal
            // press; layout debug keeps repeat on so sizes can be stepped.
            if (!keyRepeatEnabled && !layoutDebug) {
                repeatDelay = 10000L;
            }
        }

        // Direction and button values are rebuilt from scratch each frame from the held bits.
        keyOk = 0; keyBack = 0; keyFire = 0; keyY = 0; keyX = 0;
        if ((keysCurrent & 0x100) != 0) {
            keyFire = 1;
        }
        // swapSoftKeys exchanges the meaning of bits 0x2000 and 0x4000 between OK and back.
        if (!swapSoftKeys) {
            if ((keysCurrent & 0x4000) != 0) {
                keyBack = 1;
            }
            if ((keysCurrent & 0x2000) != 0) {
                keyOk = 1;
            }
        } else {
            if ((keysCurrent & 0x2000) != 0) {
                keyBack = 1;
            }
            if ((keysCurrent & 0x4000) != 0) {
                keyOk = 1;
            }
        }
        if ((keysCurrent & 4) != 0) {
            keyX = -1;
        }
        if ((keysCurrent & 0x20) != 0) {
            keyX = 1;
        }
        if ((keysCurrent & 2) != 0) {
            keyY = -1;
        }
        if ((keysCurrent & 0x40) != 0) {
            keyY = 1;
        }

        // slideReverse picks the slide direction of the next dialog: left slides it in from the
        // left side, while right, fire or back keeps the normal direction.
        if (keyFire != 0 || keyBack != 0) {
            slideReverse = false;
        }
        if (keyX == 1) {
            slideReverse = false;
        }
        if (keyX == -1) {
            slideReverse = true;
        }

        keyStar = 0;
        keyPound = 0;
        if ((keysCurrent & 0x8000) != 0) {
            keyStar = 1;
        }
        if ((keysCurrent & 0x10000) != 0) {
            keyPound = 1;
        }

        if (inputTick && keyStar == 1 && layoutDebug) {
            layoutDebug = false;
        }

        if (inputTick) {
            // keyHistory is a ring buffer: keyHistoryPos grows without bound and is taken modulo
            // its length.
            keyHistory[keyHistoryPos % keyHistory.length] = keysCurrent;

            // Key sequences that toggle the level unlock and the layout debug mode
            int[] unlockSequence = new int[] {4, 4, 4, 32, 4};
            // In key bits the first sequence is left, left, left, right, left, and the second is
            // right, right, right, star, right.
            int[] debugSequence = new int[] {32, 32, 32, 32768, 32};

            // The unlock sequence only takes effect in the menu state.
            if (matchCyclic(keyHistory, keyHistoryPos, unlockSequence) && state == 1) {
                allLevelsUnlocked = !allLevelsUnlocked;
                fullRedraw = true;
            }
            if (matchCyclic(keyHistory, keyHistoryPos, debugSequence)) {
                layoutDebug = !layoutDebug;
                fullRedraw = true;
            }
            ++keyHistoryPos;
        }

        // In layout debug mode each tick changes the layout size by one pixel per direction and
        // fire restores the configured size; the screen is laid out again and the background
        // repainted at once.
        if (inputTick && layoutDebug && (keyX != 0 || keyY != 0 || keyFire != 0)) {
            layoutWidth += keyX;
            layoutHeight += keyY;
            if (keyFire != 0) {
                layoutWidth = configWidth;
                layoutHeight = configHeight;
            }
            layoutScreen(layoutWidth, layoutHeight);
            fullRedraw = true;
            drawBackground(screenGraphics, fullRedraw);
        }
    }

    /**
     * Replaces the weight of one piece id and type pair. The i-- rechecks the index that the
     * removal shifted into; weight 0 only removes, and a nonzero weight is appended at the end of
     * the list.
     */
    private static void setPieceWeight(int pieceId, int type, int weight) {
        for (int i = 0; i < pieceWeights.size(); i++) {
            int[] entry = (int[]) pieceWeights.elementAt(i);
            if (pieceId == entry[0] && type == entry[1]) {
                pieceWeights.removeElementAt(i--);
            }
        }

        if (weight != 0) {
            pieceWeights.addElement(new int[] {pieceId, type, weight});
        }
    }

    /**
     * Picks the next piece from pieceWeights, lowers the stock of a bonus piece taken, and builds
     * the preview tiles; nextPiece is -1 when nothing can be dealt.
     */
    private static void chooseNextPiece() {
        if (dataBuffer == null) {
            return;
        }

        // type and pieceId keep the last entry read if the walk below never breaks.
        int type = 0, pieceId = 0;

        int bombWeight;
        // Bonus pieces carry weight 1 while any remain, and never in goal 1. In fixed order they
        // keep their place in the level's list, so that the entries after them are still dealt.
        if (bombCount != 0 && goal != 1) {
            bombWeight = 1;
        } else {
            bombWeight = 0;
        }
        if (pieceOrder != 0) {
            setPieceWeight(0, 3, bombWeight);
        }

        int dynamiteWeight;
        if (dynamiteCount != 0 && goal != 1) {
            dynamiteWeight = 1;
        } else {
            dynamiteWeight = 0;
        }
        if (pieceOrder != 0) {
            setPieceWeight(0, 2, dynamiteWeight);
        }

        if (pieceWeights.size() == 0) {
            nextPiece = -1;
            return;
        }

        int weightSum = 0;
        Enumeration weights = pieceWeights.elements();
        while (weights.hasMoreElements()) {
            weightSum += ((int[]) weights.nextElement())[2];
        }
        // The random roll picks a weight unit, so an entry of weight 2 is twice as likely as one
        // of weight 1.
        int roll = randomInt(weightSum);

        // Fixed piece order
        if (pieceOrder == 0 && weightSum > 0 && pieceCounter >= 0) {
            // In fixed order the roll is the drop count, so an entry of weight 2 is dealt on two
            // drops in a row. Example: weights 2 and 1 give a sum of 3, so counters 0, 1, 2 deal
            // entries A, A, B.
            roll = pieceCounter % weightSum;
        }

        if (roll >= 0 && roll < weightSum) {
            // Fixed order deals no piece once the counter has passed the number of entries.
            if (pieceOrder == 0 && pieceCounter > pieceWeights.size()) {
                nextPiece = -1;
                return;
            }

            // Cumulative walk: with weights 2, 1, 3 the entries cover rolls 0-1, 2 and 3-5, so
            // roll 3 lands on the third entry.
            int weightStart = 0;
            Enumeration entries = pieceWeights.elements();
            while (entries.hasMoreElements()) {
                int[] entry = (int[]) entries.nextElement();
                pieceId = entry[0];
                type = entry[1];
                if (roll >= weightStart && roll < weightStart + entry[2]) {
                    break;
                }
                weightStart += entry[2];
            }

            nextPiece = pieceId;
            int pieceColors = colorCount;
            // Type 1 uses 3 colours. Bonus types 2 and 3 use 1, and every other type keeps the
            // level's colour count.
            if (type == 1) {
                pieceColors = 3;
            }
            if (type > 1) {
                pieceColors = 1;
            }
            // Taking a bonus piece uses up one of its stock. At 0 the next call removes its weight
            // entry, in random order.
            if (type == 3) {
                --bombCount;
            }
            if (type == 2) {
                --dynamiteCount;
            }

            // A piece record gives width and height, then w*h mask bytes that begin one byte past
            // dataPos.
            seekToEntry(nextPiece);
            int w = readByte();
            int h = readByte();
            buildOutlineMap(dataBuffer, dataPos + 1, mapTileType(type), pieceColors, previewTiles, w, h);
            return;
        }
        nextPiece = -1;
    }

    /**
     * Returns true when a new piece should drop: the falling group can no longer move, forceDrop
     * is set, the drop interval has passed, or the player has been idle too long.
     */
    private static boolean canAdvance() {
        boolean result = false;

        // Piece speed adapts to a low frame rate
        speedFactor = 256;
        if (fps < targetFps) {
            // At low frame rates intervals are stretched: fps 15 gives 20*256/16+1 = 321, so a
            // 5000 ms interval becomes 6269 ms; fps 10 gives 466, which the cap cuts to 400.
            speedFactor = targetFps * 256 / (fps + 1) + 1;
        }
        if (speedFactor > 400) {
            speedFactor = 400;
        }

        // shiftGroup returning 0 for a zero move is taken as the piece being unable to move, so a
        // new piece is due.
        if (shiftGroup(activePiece, 0, 0) == 0) {
            result = true;
        }
        // Example: dropInterval 5000 at factor 256 drops once gameTime is 5000 ms past
        // lastDropTime.
        if (forceDrop || gameTime - dropInterval * speedFactor / 256 >= lastDropTime) {
            result = true;
        }

        if (keyX != 0 || keyY != 0 || keyFire != 0) {
            lastMoveTime = gameTime;
        }

        // A drop is due after idleDropDelay, scaled by speed, with neither a move nor a drop.
        // Negative gaps count as due, which covers gameTime being reset below the stored times.
        long sinceMove = gameTime - lastMoveTime;
        long sinceDrop = gameTime - lastDropTime;
        if ((sinceMove >= idleDropDelay * speedFactor / 256 || sinceMove < 0L)
            && (sinceDrop >= idleDropDelay * speedFactor / 256 || sinceDrop < 0L)) {
            result = true;
        }

        // The drop time only restarts when drops are allowed, so a finished level does not hide a
        // due drop.
        if (result && dropAllowed) {
            lastDropTime = gameTime;
            forceDrop = false;
        }
        return result;
    }

    /**
     * Places nextPiece at the top of the field as a new particle group, or ends the game when the
     * stack has grown past the top.
     */
    private static void dropBlock() {
        // The stack reached the top
        if (stackTopY < 0L && !isTutorialLevel(level)) {
            messagePages = null;
            state = 8;
            messageText = textTable[37] + newline + newline + newline + textTable[53];
            messageTitle = textTable[100];
            return;
        }

        if (nextPiece == -1) {
            return;
        }

        // pieceCounter counts dealt pieces, and chooseNextPiece uses it in fixed order.
        ++pieceCounter;
        seekToEntry(nextPiece);

        int w = readByte();
        int h = readByte();

        // The x is 16.16 fixed point and centres the piece: 6 columns and width 2 give 3.0 - 1.0 =
        // column 2.0; y = -h puts the piece just above the field.
        int x = (fieldColumns << 16) / 2 - (w << 16) / 2;
        int y = -(h << 16);
        // The colour byte follows the w*h mask; the bytes after it go to buildParticleGrid as the
        // second source.
        byte color = dataBuffer[dataPos + w * h + 1];
        // ++activePiece gives the new piece its own group id, which updateGame then moves and
        // rotates.
        buildParticleGrid(dataBuffer, dataPos + 1, dataBuffer, dataPos + w * h + 2,
                   color, x, y, w, h, ++activePiece, previewTiles, 0, false);

        // Chosen after placing, so the preview shows the piece after this one.
        chooseNextPiece();
    }

    /**
     * Draws the field background and its particles at the field position plus the shake or
     * transition offset.
     */
    private static void drawField(Graphics g) {
        updateSpriteScreenPos(fieldX + 1 + fieldOffsetX, fieldY + fieldOffsetY);

        // Option bit 0x1000 copies the screen image behind the field; without it the field is
        // filled black.
        if ((options & 0x1000) != 0) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            g.drawImage(screenImage, 0, 0, 20);
        } else {
            g.setColor(0);
            g.fillRect(fieldX, fieldY, fieldWidth, fieldHeight);
        }
        renderParticles(g, gameTime);
    }

    /**
     * Draws the field clipped to its area, then the linked sprites and the HUD.
     */
    private static void drawPlayfield(Graphics g, boolean redraw) {
        // With tiles smaller than 10 pixels, play is clipped to the whole grid rather than to the
        // field.
        if (tileSize < 10 && state == 2) {
            g.setClip(gridX, fieldY, gridWidth, fieldHeight);
        } else {
            g.setClip(fieldX, fieldY, fieldWidth, fieldHeight);
        }

        drawField(g);
        renderLinkedSprites(g, fieldX + fieldOffsetX, fieldY + fieldOffsetY, gameTime, tileSize, items);

        // The clip is widened again so the HUD can draw anywhere on screen.
        g.setClip(0, 0, screenWidth, screenHeight);
        drawHud(g, redraw);
    }

    /**
     * Resets the field, lists and counters for a level and loads it through updateGoal(true).
     */
    private static void startLevel(int newLevel) {
        clearedCount = 0;
        fullRedraw = true;

        resetWorld();
        debris.removeAllElements();
        clearedBlocks.removeAllElements();
        floatingTexts.removeAllElements();

        fullRedraw = true;
        forceDrop = true;
        nextPiece = -1;
        comboCount = 0;
        timerStarted = 0L;
        levelDone = false;
        level = newLevel;
        updateGoal(true);
        // Highlights menu item 101, whose action returns to play, so a menu opened during the
        // level starts there.
        activeMenu.selectById(101);

        // updateGoal may already have chosen the first preview piece through loadLevel; if not,
        // one is chosen here.
        if (nextPiece == -1) {
            chooseNextPiece();
        }
    }

    /**
     * One play step: input moves and rotates the falling piece, physics runs, a piece drops when
     * due, and finished clears add points, goals, labels, combos and bonus pieces.
     */
    private static void updateGame() {
        initPhysics(fps, targetFps);

        moveTotalX += keyX;
        moveTotalY += keyY;
        // In the tutorial the keys rotate the piece but do not shift it.
        if (!tutorialMode) {
            shiftGroup(activePiece, keyX, keyY);
        }
        rotateGroup(activePiece, keyFire);

        updateAnimatedParticles(gameTime, items);
        runPhysicsStep(activePiece);

        // A drop needs both a due time and dropAllowed, which state 2 clears once the level goal
        // is met.
        if (canAdvance() && dropAllowed) {
            dropBlock();
        }
        // clearCounts[1] is the count of clears still pending. While it is nonzero the combo window
        // stays open and the level cannot advance.
        int[] clearCounts = stampParticleTimes(gameTime, clearDelay);
        clearedBlocks = detachExpiredParticles(gameTime);

        pendingClears = clearCounts[1];
        int numCleared = clearedBlocks.size();
        // One point per cleared block and 4 more for kinds 6 to 8: three blocks, one of kind 7,
        // give 3 + 4 = 7.
        int points = numCleared;
        clearedCount += numCleared;

        Enumeration blocks = clearedBlocks.elements();
        while (blocks.hasMoreElements()) {
            QuadNode block = (QuadNode) blocks.nextElement();
            if (block.kind >= 6 && block.kind < 9) {
                points += 4;
            }
        }

        if (!isTutorialLevel(level)) {
            score += points;
        }

        fieldOffsetX = 0;
        fieldOffsetY = 0;
        // Any clear starts a shake that lasts shakeDuration and puts a small random offset on the
        // field each frame.
        if (numCleared != 0) {
            shakeUntil = currentTime + shakeDuration;
        }
        if (shakeUntil > currentTime) {
            fieldOffsetX = randomInt(4) - 2;
            fieldOffsetY = randomInt(4) - 2;
        }

        // Each cleared block counts against the goal of its kind, and a count never goes below 0.
        for (int i = 0; i < clearedBlocks.size(); i++) {
            QuadNode block = (QuadNode) clearedBlocks.elementAt(i);
            if (blockGoals[block.kind] > 0) {
                blockGoals[block.kind]--;
            }
        }

        comboCount += points;
        // A pending clear also holds the combo open by pushing lastClearTime forward.
        if (numCleared != 0 || pendingClears != 0) {
            lastClearTime = currentTime;
        }

        // Points label at the center of the cleared blocks
        if (numCleared != 0) {
            int sx = 0, sy = 0;
            for (int i = 0; i < numCleared; ++i) {
                QuadNode s = (QuadNode) clearedBlocks.elementAt(i);
                // drawX and drawY on a cleared block are reused to hold its whole-pixel position
                // (the 16.16 value shifted right by 16).
                s.drawX = (int) (s.curX >> 16);
                s.drawY = (int) (s.curY >> 16);
                sx += s.drawX;
                sy += s.drawY;
            }
            int centerX = sx / numCleared;
            int centerY = sy / numCleared;
            // The label sits half a tile below the average position and lasts 1000 ms of game
            // time.
            addTimedLabel(floatingTexts, gameTime, 1000L, centerX, centerY + tileSize / 2, "+" + points, 2, tileSize);
        }

        // Combo
        if (currentTime - lastClearTime > comboDelay && comboCount != 0) {
            lastCombo = comboCount;
            String label = null;
            if (goal == 2) {
                if (comboCount >= comboSize) {
                    label = formatWithInt(textTable[101], comboSize);
                }
            } else {
                label = formatWithInt(textTable[57], lastCombo);
            }
            // Combos of 3 points or fewer, and any combo after the goal is met, get no label.
            if (comboCount > 3 && !levelDone) {
                addTimedLabel(floatingTexts, gameTime, 2000L, fieldX + fieldWidth / 2, fieldY + fieldHeight / 2 - 30, label, 8, 20);
            }
            comboCount = 0;
            // comboHits counts combos of at least comboSize in every goal; goal 2 compares it with
            // comboGoal.
            if (lastCombo >= comboSize) {
                ++comboHits;
            }
        }

        // Bonus pieces every 25 points
        if (score >= lastBonusScore + 25 && goal != 1) {
            // Example: lastBonusScore 20 and score 46 award one piece and move the mark to 46, so
            // the next comes at 71. The mark also moves when the chosen stock is full at 9, so
            // that award is lost.
            int type = randomInt(2);
            if (type == 0) {
                if (bombCount != 9) {
                    ++bombCount;
                    addTimedLabel(floatingTexts, gameTime, 2000L, fieldX + fieldWidth / 2, fieldY + fieldHeight / 2 + 30, textTable[55], 8, 20);
                }
            } else if (dynamiteCount != 9) {
                ++dynamiteCount;
                addTimedLabel(floatingTexts, gameTime, 2000L, fieldX + fieldWidth / 2, fieldY + fieldHeight / 2 + 30, textTable[56], 8, 20);
            }
            lastBonusScore = score;
        }
    }

    /**
     * Reads the PREFS record in the order savePrefs writes it. A missing store, or a record that
     * fails to read, makes savePrefs write the current values, and fields read before a failure
     * keep their new values.
     */
    private static void loadPrefs() {
        try {
            RecordStore store = RecordStore.openRecordStore("PREFS", false);
            try {
                byte[] r = store.getRecord(1);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(r, 0, r.length));

                // Main settings
                savedVersion = dis.readInt();
                language = dis.readUTF();

                // options hold the low 16 bits and extraOptions the high bits, as savePrefs packs
                // them.
                int packedOptions = dis.readInt();
                options = packedOptions & 0xffff;
                extraOptions = packedOptions & ~0xffff;

                // Restore game
                score = dis.readInt();
                goal = dis.readInt();
                savedScore = dis.readInt();
                savedCleared = dis.readInt();
                savedTime = dis.readLong();
                level = dis.readInt();
                highestLevel = dis.readInt();
                tutorialDone = dis.readInt();
                savedValue = dis.readInt();
                item112Enabled = dis.readBoolean();
                item127Enabled = dis.readBoolean();

                // Levels
                for (int i = 0; i < 50; ++i) {
                    levelScores[i] = dis.readInt();
                }

                // Highscore
                for (int i = 0; i < highScoreValues.length; ++i) {
                    highScoreValues[i] = dis.readInt();
                }
                for (int i = 0; i < highScoreNames.length; ++i) {
                    highScoreNames[i] = dis.readUTF();
                }

                store.closeRecordStore();
            } catch (Exception ex) {
                store.closeRecordStore();
                // Reinit savegame
                savePrefs();
            }
        } catch (Exception e) {
            // Init savegame
            savePrefs();
        }

        // The game restored on load is the one at the start of the saved level: score and cleared
        // count come from the saved copies.
        clearedCount = savedCleared;
        score = savedScore;
    }

    /**
     * Writes every persistent value as the single record of a new PREFS store.
     */
    private static void savePrefs() {
        try {
            // Deleting first leaves only one record, and a new store gives it id 1, which is the
            // id loadPrefs reads.
            RecordStore.deleteRecordStore("PREFS");
        } catch (Exception e) {
            // ignore
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("PREFS", true);
            // 768 is only the starting size of the buffer, which grows as needed.
            ByteArrayOutputStream data = new ByteArrayOutputStream(768);
            DataOutputStream dos = new DataOutputStream(data);

            // Main settings
            dos.writeInt(savedVersion);
            dos.writeUTF(language);
            // The two option sets are packed into one int; loadPrefs splits them by the low 16
            // bits.
            dos.writeInt(options | extraOptions);

            // Restore game
            dos.writeInt(score);
            dos.writeInt(goal);
            dos.writeInt(savedScore);
            dos.writeInt(savedCleared);
            dos.writeLong(savedTime);
            dos.writeInt(level);
            dos.writeInt(highestLevel);
            dos.writeInt(tutorialDone);
            dos.writeInt(savedValue);
            dos.writeBoolean(item112Enabled);
            dos.writeBoolean(item127Enabled);

            // Levels
            for (int i = 0; i < 50; ++i) {
                dos.writeInt(levelScores[i]);
            }

            // Highscores
            for (int i = 0; i < highScoreValues.length; ++i) {
                dos.writeInt(highScoreValues[i]);
            }
            for (int i = 0; i < highScoreNames.length; ++i) {
                dos.writeUTF(highScoreNames[i]);
            }

            dos.flush();
            dos.close();
            byte[] bt = data.toByteArray();
            store.addRecord(bt, 0, bt.length);
            store.closeRecordStore();
        } catch (Exception ignore) {
            // A store left open could not be deleted by the next save.
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Deletes the saved data and restores default options, scores and progress; the menu is reset
     * only once it exists.
     */
    private static void resetGame() {
        try {
            RecordStore.deleteRecordStore("PREFS");
        } catch (Exception ignore) {
        }

        initScores();
        // The first language code is the default language.
        language = (String) languageCodes.elementAt(0);
        level = 1;
        item112Enabled = false;
        item127Enabled = false;

        savedVersion = -1;
        savedValue = 0;
        highestLevel = -1;
        goal = 0;

        savedScore = 0;
        savedCleared = 0;
        savedTime = 0L;
        tutorialDone = 0;
        options = defaultOptions;
        extraOptions = defaultExtraOptions;

        // activeMenu is null before loadResources has run, and then only the data is reset.
        if (activeMenu != null) {
            score = 0;
            activeMenu = rootMenu;
            activeMenu.propagateState(options | extraOptions);
            activeMenu.owner = rootMenu;
            activeMenu.selectById(102);
            // With soundPrompt set, the sound question is asked again, as on a first start.
            if (soundPrompt) {
                activeMenu = soundMenu;
            }
        }

        gameInProgress = false;
        fullRedraw = true;
    }

    /**
     * Rebuilds pieceWeights from a level's piece list and starts the bonus stock at the combined
     * weight of its bonus entries.
     */
    private static void loadPieceWeights(int[] pieceList) {
        pieceCounter = 0;
        pieceWeights.removeAllElements();
        bombCount = 0;
        dynamiteCount = 0;

        // Entries are triples of piece id, type and weight
        if (pieceList != null && pieceList.length % 3 == 0) {
            for (int i = 0; i < pieceList.length; i += 3) {
                // Example: the triple (4, 3, 2) adds 2 to bombCount and gives piece 4 weight 2.
                if (pieceList[i + 1] == 3) {
                    bombCount += pieceList[i + 2];
                }
                if (pieceList[i + 1] == 2) {
                    dynamiteCount += pieceList[i + 2];
                }
                setPieceWeight(pieceList[i + 0], pieceList[i + 1], pieceList[i + 2]);
            }
        }
    }

    /**
     * Level record fields in order: colour count, columns, goal, score goal, combo size, combo
     * goal, time limit, drop interval, goal pairs and the piece list.
     */
    private static void loadLevel(int levelNumber) {
        if (dataBuffer == null) {
            return;
        }

        // Level records are indexed from 0, so level 1 is record 0.
        seekFromHeader(levelNumber - 1);
        colorCount = readByte();
        int columns = readByte();
        goal = readByte();
        scoreGoal = readInt16();
        comboSize = readByte();
        comboGoal = readByte();
        timeLimit = readInt16();
        // The time limit is stored in seconds, and -1 means none.
        if (timeLimit != -1) {
            timeLimit *= 1000;
        }
        dropInterval = readInt16();

        int[] goalPairs;
        // Only the first four goal pairs are used, each a block kind and the count to clear.
        if ((goalPairs = readByteArray()) != null && goalPairs.length >= 4) {
            for (int j = 0; j < 4; ++j) {
                int type = goalPairs[j * 2 + 0];
                int count = goalPairs[j * 2 + 1];
                goalTypes[j] = type;
                blockGoals[type] = count;
            }
        }

        levelPieces = readByteArray();
        // Tutorial levels deal their pieces in fixed order; all other levels draw by weight.
        if (isTutorialLevel(levelNumber)) {
            pieceOrder = 0;
        } else {
            pieceOrder = -1;
        }
        loadPieceWeights(levelPieces);

        // A column count of -1 keeps the current fieldColumns.
        if (columns != -1) {
            fieldColumns = columns;
        }
        // Series goals count from the score on entering: 120 points plus a scoreGoal of 50 gives
        // 170. Endless levels use the absolute value.
        scoreNeeded = score + scoreGoal;
        if (isEndlessLevel(levelNumber)) {
            scoreNeeded = scoreGoal;
        }
        if (dropInterval == -1) {
            dropInterval = 5000;
        }
        loadLevelLayout(levelNumber);
    }

    /**
     * Works out which level play should be on and returns it, so a value different from level
     * means the goal is met. With reset it first loads the level and builds its intro text.
     */
    private static int updateGoal(boolean reset) {
        int targetLevel = level;
        String text = "";

        if (reset) {
            loadLevel(targetLevel);
            if (isEndlessLevel(targetLevel)) {
                // Endless play uses the whole grid on layouts at least 240 wide and 6 columns
                // otherwise.
                if (baseWidth >= 240) {
                    fieldColumns = gridColumns;
                } else {
                    fieldColumns = 6;
                }
                // Endless levels take their goal from the chosen mode instead of the level data.
                goal = selectedMode;
                if (goal == 0) {
                    savedCleared = clearedCount;
                }
                if (goal == 3) {
                    savedCleared = (int) gameTime / 1000;
                }

                // Levels 58 and 72 are the endless starting levels (see startNewGame), so the step
                // label is skipped there.
                if (targetLevel != 58 && targetLevel != 72) {
                    addTimedLabel(floatingTexts, gameTime, 3000L, fieldX + fieldWidth / 2, fieldY + fieldHeight / 2 - 20 - getFontHeight(), textTable[83], 8, 40);
                    if (colorCount > maxColorCount) {
                        addTimedLabel(floatingTexts, gameTime, 3000L, fieldX + fieldWidth / 2, fieldY + fieldHeight / 2 - 20, formatWithInt(textTable[51], colorCount), 8, 40);
                        maxColorCount = colorCount;
                    }
                }
                lastEndlessStep = -1;
            } else {
                levelDone = false;
                // Level 52, the first tutorial level, restarts music so its track begins from the
                // start.
                if (targetLevel == 52) {
                    restartMusic = true;
                }
                lastBonusScore = score;
                savedScore = score;
            }
            // levelScores keeps the score on entering each series level.
            if (targetLevel >= 1 && targetLevel < 50) {
                levelScores[targetLevel - 1] = score;
            }
            // savedTime marks the game time at the start of the level.
            savedTime = gameTime;
        }

        if (isEndlessLevel(targetLevel)) {
            // Endless levels step on by score; 71 and 85 are the last levels of the two endless
            // chains starting at 58 and 72, so they never step. lastEndlessStep stops a score that
            // stays unchanged from stepping twice.
            if (targetLevel != 71 && targetLevel != 85 && score >= scoreNeeded && score != lastEndlessStep) {
                ++targetLevel;
                lastEndlessStep = score;
            }
        } else {
            // Goal types: 0 and 4 reach a score, 1 clears the listed block counts, 2 makes
            // comboGoal combos of comboSize, and 3 lasts until timeLimit.
            switch (goal) {
                case 0: {
                    if (reset) {
                        text = textTable[61] + paragraph + formatWithInt(textTable[69], scoreGoal);
                        break;
                    }
                    if (score >= scoreNeeded) {
                        ++targetLevel;
                    }
                    break;
                }
                case 1: {
                    if (reset) {
                        scoreNeeded = 0;
                        text = textTable[62] + paragraph + textTable[70];
                        break;
                    }
                    // All four listed block kinds must be down to 0.
                    boolean allCleared = true;
                    for (int j = 0; j < 4; ++j) {
                        if (blockGoals[goalTypes[j]] != 0) {
                            allCleared = false;
                        }
                    }
                    if (allCleared) {
                        ++targetLevel;
                    }
                    break;
                }
                case 2: {
                    if (reset) {
                        scoreNeeded = 0;
                        comboHits = 0;
                        text = textTable[63] + paragraph
                               + formatMessage(textTable[71], new String[] {
                                                   String.valueOf(comboSize), String.valueOf(comboGoal)
                                               });
                        break;
                    }
                    if (comboHits >= comboGoal) {
                        ++targetLevel;
                    }
                    break;
                }
                case 3: {
                    if (reset) {
                        scoreNeeded = 0;
                        text = textTable[64] + paragraph + formatWithString(textTable[72], formatTime(timeLimit));
                        break;
                    }
                    if (gameTime >= timeLimit) {
                        ++targetLevel;
                    }
                    break;
                }
                case 4: {
                    if (reset) {
                        text = textTable[65] + paragraph + formatWithInt(textTable[73], scoreGoal);
                        break;
                    }
                    if (score >= scoreNeeded) {
                        ++targetLevel;
                    }
                    break;
                }
                default:
                    break;
            }
        }

        // A time limit ends any non-timed, non-endless level once it runs out, unless its goal is
        // already met. A limit of -1 never triggers.
        if (targetLevel == level && goal != 3 && !isEndlessLevel(targetLevel) && gameTime >= timeLimit && timeLimit != -1) {
            ++targetLevel;
        }

        // With reset the intro dialog is built; without it the dialog shows the saved intro under
        // title 68, which is what state 12 displays.
        if (reset) {
            messageTitle = textTable[35] + " " + level;

            if (isTutorialLevel(level)) {
                // Each tutorial level has a title and text pair: level 52 uses strings 88 and 89,
                // and level 57 uses 98 and 99.
                int tutorialIndex = level - 52;
                messageTitle = textTable[88 + tutorialIndex * 2];
                text = textTable[89 + tutorialIndex * 2];
            }

            if (isEndlessLevel(level)) {
                messageTitle = textTable[76];

                // textTable[61 + goal] is the goal's name, the same string that goalNames holds.
                String heading = textTable[61 + goal] + paragraph;
                if (goal == 0) {
                    text = heading + textTable[77];
                } else {
                    text = heading + textTable[104];
                }
            }

            // Level 51 is the ending level and has its own title and text.
            if (level == 51) {
                messageTitle = textTable[84];
                text = textTable[85];
            }

            messageText = text + paragraph + textTable[53];
            savedMessage = messageText;
            messagePages = null;
        } else {
            messageText = savedMessage;
            messageTitle = textTable[68];
        }
        return targetLevel;
    }

    /**
     * Starts the move to a level chosen from level select or confirmation. Level 0 means the first
     * tutorial level, and a pending high score is entered first.
     */
    private static void beginLevel(int newLevel) {
        if (newLevel == 0) {
            newLevel = 52;
        }

        endingReached = false;
        gameInProgress = true;
        activeMenu.owner = rootMenu;
        updateMenuFlags();
        pendingLevel = newLevel;

        selectedMode = -1;
        // Series levels 1 to 50 start with no bonus pieces in stock.
        if (newLevel >= 1 && newLevel <= 50) {
            bombCount = 0;
            dynamiteCount = 0;
        }

        // The previous result is offered for the high-score table first; name entry then returns
        // to state 15, which loads pendingLevel.
        if (qualifiesForScore()) {
            messagePages = null;
            messageText = textTable[40];
            messageTitle = textTable[23];

            state = 9;
            enteredName = null;
            returnState = 15;
            return;
        }

        score = 0;
        state = 15;
    }

    /**
     * The main state machine. States: -1 splash, 0 loading, 1 menu, 2 play, 3 pause, 4 exit, 6, 7,
     * 10, 11 and 12 paged dialogs, 8 game over, 9 name entry, 14 field drop-in, 15 level change,
     * 16 end of game.
     */
    private static void updateState() {
        // Nothing runs until paint has created the screen image.
        if (screenImage == null) {
            return;
        }

        int oldState = state;

        // With transitions skipped, any slide still open is dropped.
        if (skipTransitions) {
            sliding = false;
        }
        if (!transitionsEnabled) {
            skipTransitions = true;
        }

        // Gameplay
        tutorialMode = isTutorialLevel(level);
        if (state != 7 && state != 2 && state != 14 && state != 15) {
            tutorialMode = false;
        }

        if (state == 2) {
            // Play time excludes time outside state 2 and lags wall time by 150 ms. Example:
            // started at 10000, 2000 ms paused, now 15000 gives 2850.
            gameTime = currentTime - levelStartTime - pauseTotal - 150L;
            if (gameTime < 0L) {
                gameTime = 0L;
            }
        }

        // Repeat is off again unless a state turns it back on in this pass.
        keyRepeatEnabled = false;
        if (paused) {
            return;
        }

        // A pause request is turned into state 3 once, outside the splash; the state left is kept
        // for resume and the keys are released.
        if (pauseChanged) {
            pauseChanged = false;
            if (state != 3 && state != -1) {
                stateBeforePause = state;
                state = 3;
                keyOk = 0;
                keyFire = 0;
                releaseKeys();
                nextState = state;
                messageTitle = textTable[103];
                messageText = textTable[53];
                messagePages = null;
            }
        }

        switch (state) {
            case -1: {
                // Splash screens
                if (inputTick && (keyFire != 0 || keyOk != 0) || splashUntil == -1L
                    || currentTime >= splashUntil || fullRedraw) {
                    if (splashIndex >= splashCount) {
                        state = 0;
                        return;
                    }

                    // A splash lasts 2000 ms unless its layer has a nonzero ttl.
                    int duration = 2000;
                    int layerId = getLayerId((String) splitCsv("splashes").elementAt(splashIndex));
                    Sprite layer = getLayer(layerId);
                    if (layer.ttl != 0) {
                        duration = layer.ttl;
                    }
                    splashUntil = currentTime + duration;
                    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                    drawPanel(screenGraphics, layerId, layoutX, layoutY, layoutWidth, layoutHeight, null);
                    releaseLayer(layerId);

                    splashIndex++;
                }
                break;
            }
            case 0: {
                // Loading moves on to the menu on the pass after resources are loaded.
                if (resourcesLoaded) {
                    state = 1;
                }
                // Preload
                if (!resourcesLoaded && loadingFrames == 0) {
                    loadResources();
                }
                break;
            }
            case 1: {
                // Menu
                messagePages = null;
                // On the mode page (menu 102) left and right move the cursor, since keyX is copied
                // into keyY.
                boolean modeSelect = activeMenu.owner.itemId == 102;
                if (modeSelect) {
                    keyY = keyX;
                }
                if (modeSelect) {
                    keyRepeatEnabled = false;
                }

                // Centered menus are two-choice menus answered with the soft keys.
                boolean twoChoice = activeMenu.owner.centered;
                if (!twoChoice && !sliding && inputTick) {
                    if (keyY != 0) {
                        if (modeSelect) {
                            fullRedraw = true;
                            slidingOut = true;
                            nextState = state;
                        }
                        activeMenu.moveCursor(0, keyY);
                    }
                    // Back climbs to the parent menu, and at the top of a running game it returns
                    // to play.
                    if (keyBack != 0 && activeMenu == rootMenu) {
                        if (activeMenu.owner.parent != null) {
                            activeMenu.owner = activeMenu.owner.parent;
                        } else if (activeMenu.owner == rootMenu && gameInProgress) {
                            state = 2;
                        }
                    }
                }

                // Enter
                if (!sliding && inputTick && (keyFire != 0 || keyOk != 0 || twoChoice && keyBack != 0)) {
                    int item = activeMenu.getCurrentId();

                    // In a two-choice menu fire picks the first child and back the second; OK
                    // alone keeps the current entry.
                    if (twoChoice) {
                        if (keyFire != 0 || keyBack != 0) {
                            item = activeMenu.owner.firstChild.itemId;
                        }
                        if (keyBack != 0) {
                            item = activeMenu.owner.firstChild.next.itemId;
                        }
                    }

                    switch (item) {
                        case 101: {
                            state = 2;
                            break;
                        }
                        case 104: {
                            state = 6;
                            messageTitle = textTable[5];
                            messageText = textTable[38];
                            break;
                        }
                        case 105: {
                            state = 6;
                            messageTitle = textTable[6];
                            messageText = textTable[54];
                            break;
                        }
                        // Item 106 ends the game, offering a new high score first; name entry then
                        // returns to state 4.
                        case 106: {
                            if (qualifiesForScore()) {
                                messagePages = null;
                                messageText = textTable[40];
                                messageTitle = textTable[23];

                                state = 9;
                                enteredName = null;
                                returnState = 4;
                                break;
                            }
                            state = 4;
                            break;
                        }
                        case 111: {
                            activeMenu.owner = activeMenu.owner.parent;
                            break;
                        }
                        case 115: {
                            resetGame();
                            restartMusic = true;
                            // Clearing bits 0x300 turns sound off after the reset.
                            options &= ~0x300;
                            break;
                        }
                        case 123: {
                            messageTitle = textTable[24];
                            messageText = buildScoreString();
                            state = 10;
                            break;
                        }
                        case 134: {
                            state = 11;
                            messageTitle = textTable[110];
                            messageText = textTable[111];
                            break;
                        }
                        case 135: {
                            try {
                                // platformRequest returning true means the MIDlet must exit before
                                // the request is served, so the game pauses; false returns to the
                                // parent menu.
                                if (midlet.platformRequest(webLinkUrl)) {
                                    pauseGame();
                                } else {
                                    activeMenu.owner = activeMenu.owner.parent;
                                }
                            } catch (Exception ex) {
                            }
                            break;
                        }
                        // With a game in progress, choosing a new game asks for confirmation
                        // through newGameConfirmMenu first.
                        case 136: {
                            if (gameInProgress && level > 0) {
                                pendingMode = -1;
                                newGameConfirmMenu.title = labelFor(0, -1);
                                activeMenu.owner = newGameConfirmMenu;
                                activeMenu.selectById(138);
                                break;
                            }
                            startNewGame(selectedMode);
                            break;
                        }
                        case 137: {
                            activeMenu.owner = rootMenu;
                            startNewGame(pendingMode);
                            break;
                        }
                        // The answer "no" goes back to the top menu and reopens its currently
                        // selected entry.
                        case 138: {
                            activeMenu.owner = rootMenu;
                            activeMenu.owner = activeMenu.getCurrentItem();
                            break;
                        }
                        case 140: {
                            beginLevel(pendingLevel);
                            break;
                        }
                        case 141: {
                            activeMenu.owner = returnMenu;
                            break;
                        }
                        // Items 200 and 201 answer the sound question, setting or clearing bits
                        // 0x300, and then show the top menu.
                        case 200: {
                            restartMusic = true;
                            options |= 0x300;
                            activeMenu = rootMenu;
                            activeMenu.owner = rootMenu;
                            updateMenuFlags();
                            break;
                        }
                        case 201: {
                            restartMusic = true;
                            options &= ~0x300;
                            activeMenu = rootMenu;
                            activeMenu.owner = rootMenu;
                            updateMenuFlags();
                            break;
                        }
                        default: {
                            // Language selection
                            if (item >= 400 && item < 400 + languageCodes.size()) {
                                language = (String) languageCodes.elementAt(item - 400);
                                textTable = loadStrings(language);
                                applyLanguage();
                                break;
                            }
                            // Level selection
                            if (item >= 500 && item < 650) {
                                int chosen = item - 500;
                                if (score == 0) {
                                    beginLevel(chosen);
                                    break;
                                }
                                pendingLevel = chosen;
                                returnMenu = activeMenu.owner;
                                activeMenu.owner = levelConfirmMenu;
                                activeMenu.selectById(141);
                                break;
                            }
                            // Mode selection
                            if (item >= 800) {
                                int mode = item - 800 - 1;
                                if (gameInProgress && level > 0 && score != 0) {
                                    newGameConfirmMenu.title = labelFor(-1, mode);
                                    activeMenu.owner = newGameConfirmMenu;
                                    activeMenu.selectById(138);
                                    pendingMode = mode;
                                    break;
                                }
                                startNewGame(mode);
                                break;
                            }
                            // Any other item opens or toggles through the menu itself.
                            activeMenu.activate();
                            if (item == 114) {
                                restartMusic = true;
                            }
                            if (item == 102) {
                                activeMenu.selectById(800);
                            }
                            if (item == 139) {
                                if (score != 0) {
                                    // The exit description warns first when points would be lost.
                                    exitItem.description = textTable[102] + paragraph + textTable[27];
                                } else {
                                    exitItem.description = textTable[27];
                                }
                            }
                            // Prefs
                            int oldOptions = options | extraOptions;
                            int newOptions = rootMenu.computeState(extraOptions | options);
                            options = newOptions & 0xffff;
                            extraOptions = newOptions & ~0xffff;
                            if (oldOptions != newOptions) {
                                savePrefs();
                            }
                            break;
                        }
                    }
                }
                break;
            }
            case 2: {
                // highestLevel follows series play up to level 51 and never falls.
                if (highestLevel <= level && level >= 0 && level <= 51) {
                    highestLevel = level;
                }
                tutorialMode = isTutorialLevel(level);

                // In the tutorial OK or fire skips the current step, while back ends the tutorial
                // at once.
                if (inputTick && tutorialMode && !sliding) {
                    if (keyOk != 0 || keyFire != 0) {
                        skipTutorial = true;
                    }
                    if (keyBack != 0) {
                        finishTutorial();
                    }
                }

                // During play OK opens the menu and back shows the level goal again in state 12.
                if (inputTick && !tutorialMode) {
                    if (keyOk != 0) {
                        state = 1;
                    }
                    if (keyBack != 0) {
                        updateGoal(false);
                        state = 12;
                    }
                }

                // The target level is checked every frame; a tutorial skip forces one step ahead.
                int next = updateGoal(false);
                if (skipTutorial && tutorialMode && next == level) {
                    ++next;
                }
                dropAllowed = true;

                // A level may only change once nothing is left moving or pending on the field,
                // unless a tutorial step was skipped.
                if (isQueueEmpty() && debris.isEmpty() && explosions.isEmpty() && pendingClears == 0 || skipTutorial) {
                    readyForNext = true;
                } else {
                    readyForNext = false;
                }

                // Once the goal is met, no more pieces drop.
                if (next != level) {
                    levelDone = true;
                    dropAllowed = false;
                }

                if (skipTutorial && tutorialMode) {
                    levelDone = true;
                    readyForNext = true;
                }

                skipTutorial = false;
                // Reaching level 51 from another level marks the ending, so the end sequence
                // plays.
                if (next != level && next == 51) {
                    endingReached = true;
                }

                // The level-complete label shows once, and readyForNext is cleared so the change
                // waits one more pass.
                if (!isEndlessLevel(level) && !tutorialMode && levelDone && readyForNext && !completeShown) {
                    addTimedLabel(floatingTexts, gameTime, 2000L, fieldX + fieldWidth / 2, fieldY + fieldHeight / 2 - 20, textTable[66], 8, 30);
                    completeShown = true;
                    readyForNext = false;
                }

                // Endless levels change without waiting for the field to settle.
                if (isEndlessLevel(level) && levelDone) {
                    readyForNext = true;
                }

                // Level 51 ends the game at once: the end sequence if it was reached by playing,
                // otherwise the menu.
                if (level == 51) {
                    gameInProgress = false;
                    if (endingReached) {
                        state = 16;
                        break;
                    }
                    state = 1;
                    break;
                }

                // Advance to the next level
                if (levelDone && readyForNext) {
                    // Goal counts are cleared, since loadLevel only sets the kinds the next level
                    // lists.
                    for (int i = 0; i < blockTypeCount; ++i) {
                        blockGoals[i] = 0;
                    }
                    pendingLevel = next;

                    // Leaving the tutorial forward marks it done and starts the chosen game.
                    if (isTutorialLevel(level) && !isTutorialLevel(next) && next > level) {
                        finishTutorial();
                    }

                    // Series levels change through state 15 with a transition; endless levels load
                    // in place without stopping play.
                    if (!isEndlessLevel(level)) {
                        state = 15;
                    } else {
                        level = next;
                        updateGoal(true);
                        levelDone = false;
                    }
                    completeShown = false;
                    break;
                }

                updateGame();
                break;
            }
            // Fire or OK ends the pause, restoring the state and message saved when pausing, and
            // restarts music.
            case 3: {
                if (inputTick && (keyFire != 0 || keyOk != 0)) {
                    restartMusic = true;
                    state = stateBeforePause;
                    messageText = pausedText;
                    messageTitle = pausedTitle;
                    messagePages = null;
                    fullRedraw = true;
                }
                break;
            }
            // Paged dialogs: right and left turn pages within bounds, and a page change slides the
            // page out and in.
            case 6:
            case 7:
            case 10:
            case 12: {
                keyRepeatEnabled = false;
                if (!sliding && inputTick) {
                    int oldPage = page;
                    if (keyX > 0) {
                        if (page < pageCount - 1) {
                            ++page;
                        }
                    } else if (keyX < 0 && page > 0) {
                        --page;
                    }
                    if (oldPage != page) {
                        fullRedraw = true;
                        slidingOut = true;
                    }
                    // The level intro (7) starts play on fire or OK, and back ends the tutorial.
                    if (state == 7) {
                        if (keyFire != 0 || keyOk != 0) {
                            activeMenu.owner = rootMenu;
                            activeMenu.selectById(101);
                            state = 2;
                        }
                        if (keyBack != 0 && tutorialMode) {
                            finishTutorial();
                        }
                        break;
                    }
                    // The goal view (12) returns to play on fire or OK.
                    if (state == 12) {
                        if (keyFire == 0 && keyOk == 0) {
                            break;
                        }
                        state = 2;
                        break;
                    }
                    if (keyFire == 0 && keyOk == 0) {
                        break;
                    }
                    // Other dialogs go to returnState on confirm, and returnState resets to the
                    // menu.
                    state = returnState;
                    returnState = 1;
                }
                break;
            }
            // Game over moves to the end-of-game transition on fire or OK.
            case 8: {
                if (inputTick && (keyFire != 0 || keyOk != 0)) {
                    state = 16;
                }
                break;
            }
            case 9: {
                // Highscore name entry
                nameAlphabet = textTable[39];
                // A new name starts with the first alphabet character under the cursor.
                if (enteredName == null) {
                    enteredName = nameAlphabet.substring(0, 1);
                }
                if (inputTick && !slidingOut) {
                    int len = enteredName.length();
                    int alphabetLength = nameAlphabet.length();

                    // Editing goes on unless OK is pressed, or fire is pressed with the name
                    // already full.
                    if (keyOk == 0 && (keyFire == 0 || len != maxNameLength)) {
                        // Up moves forward through the alphabet and down moves back, both wrapping
                        // at the ends.
                        if (keyY < 0) {
                            ++charIndex;
                            if (charIndex >= alphabetLength) {
                                charIndex = 0;
                            }
                            break;
                        }
                        if (keyY > 0) {
                            --charIndex;
                            if (charIndex < 0) {
                                charIndex = alphabetLength - 1;
                            }
                            break;
                        }
                        // Fire fixes the current character and opens a new slot at the end; the
                        // space is replaced by the cursor character when painted.
                        if (keyFire != 0 && len < maxNameLength) {
                            enteredName = enteredName + " ";
                            charIndex = 0;
                            if (len == 1) {
                                fullRedraw = true;
                                skipTransitions = true;
                            }
                            break;
                        }
                        // Back removes the last slot and puts the cursor on the character before
                        // it, so that character can be edited again.
                        if (keyBack != 0 && len > 1) {
                            charIndex = nameAlphabet.indexOf(enteredName.substring(len - 2, len - 1));
                            enteredName = enteredName.substring(0, len - 1);
                            if (len == 2) {
                                fullRedraw = true;
                                skipTransitions = true;
                            }
                        }
                        break;
                    }

                    // The category's entries from the new slot onward shift down one place and the
                    // last falls off. Example: category 0, slot 2 copies index 3 to 4 and 2 to 3,
                    // then writes index 2.
                    if (newScoreSlot != -1) {
                        // count is the end index (exclusive) of the category: 5, 10 or 15.
                        int count = 5 * (scoreCategory + 1);
                        for (int idx = count - 1; idx > newScoreSlot; idx--) {
                            highScoreValues[idx] = highScoreValues[idx - 1];
                            highScoreNames[idx] = highScoreNames[idx - 1];
                        }
                        highScoreValues[newScoreSlot] = newScore;
                        highScoreNames[newScoreSlot] = enteredName;
                    }

                    fullRedraw = true;
                    slidingOut = true;
                    score = 0;
                    clearedCount = 0;
                    gameTime = 0L;
                    messageTitle = textTable[24];
                    messageText = buildScoreString();
                    state = 10;
                    messagePages = null;

                    // Open the score table on the page of the played mode
                    if (isEndlessLevel(level)) {
                        if (goal == 0) {
                            startPage = 1;
                        }
                        if (goal == 3) {
                            startPage = 2;
                        }
                    }
                    skipTransitions = false;
                }
                break;
            }
            // When the drop-in transition ends, the intro dialog opens, except on endless levels,
            // which start play at once.
            case 14: {
                if (transitionDone) {
                    state = 7;
                    if (isEndlessLevel(pendingLevel)) {
                        activeMenu.owner = rootMenu;
                        activeMenu.selectById(101);
                        state = 2;
                    }
                }
                break;
            }
            // When the level-change transition ends, the pending level is loaded and the drop-in
            // begins.
            case 15: {
                if (transitionDone) {
                    level = pendingLevel;
                    startLevel(level);
                    transitionDone = false;
                    state = 14;
                }
                break;
            }
            // When the end transition ends, the field is cleared, the game stops, and the menu or
            // name entry follows.
            case 16: {
                if (transitionDone) {
                    resetWorld();
                    activeMenu.owner = rootMenu;
                    activeMenu.selectById(102);
                    gameInProgress = false;

                    if (qualifiesForScore()) {
                        messagePages = null;
                        messageText = textTable[40];
                        messageTitle = textTable[23];

                        state = 9;
                        enteredName = null;
                        break;
                    }

                    state = 1;
                }
                break;
            }
            default:
                break;
        }

        // Delay the state change until the dialog has slid out
        boolean fromDialog = false;
        if (isMessageState(oldState) || oldState == 1) {
            fromDialog = true;
        }

        // Leaving a dialog or the menu is deferred: the new state goes to nextState and the old
        // state is kept until the slide-out has finished.
        if (!skipTransitions && fromDialog) {
            floatingTexts.removeAllElements();
            // Field particles are kept only while the ending screen (level 51 in state 7) stays
            // shown.
            if (level != 51 || state != 7 || sliding) {
                debris.removeAllElements();
                clearedBlocks.removeAllElements();
            }

            if (state != oldState) {
                nextState = state;
                state = oldState;
                if (!sliding) {
                    fullRedraw = true;
                    slidingOut = true;
                }
            }
            // Once paintScreen reports the slide done, the deferred state is committed.
            if (slideFinished) {
                state = nextState;
                fullRedraw = true;
            }
        }

        // Any state change repaints everything and drops held keys, so a press does not act again
        // in the new state.
        if (state != oldState) {
            fullRedraw = true;
            releaseKeys();
        }

        // Count the time spent outside of the game
        boolean notPlaying;
        if (state == 2) {
            notPlaying = false;
        } else {
            notPlaying = true;
        }
        // Entering a non-play state marks pauseTime; going back to play adds the time away to
        // pauseTotal, which gameTime leaves out.
        if (notPlaying != wasNotPlaying) {
            if (notPlaying) {
                pauseTime = currentTime;
            } else {
                pauseTotal += currentTime - pauseTime;
            }
        }
        wasNotPlaying = notPlaying;

        // Transition states restart their clock; paintScreen starts it on the next paint.
        if (state != oldState && (state == 14 || state == 15 || state == 16)) {
            transitionStart = -1L;
            transitionDone = false;
        }

        // The level clock starts the first time play begins after startLevel or startNewGame, with
        // past pauses counted in.
        if (state != oldState && state == 2 && timerStarted == 0L) {
            levelStartTime = currentTime - pauseTotal;
            timerStarted = 1L;
        }

        if (state != oldState) {
            slideReverse = false;
        }
    }

    /**
     * Returns string 61 when icon is 1 or gameMode is 0, string 64 when icon is 2 or gameMode is 3,
     * and string 78 otherwise. The mode-page icons 0, 1 and 2 map to 78, 61 and 64.
     */
    private static String labelFor(int icon, int gameMode) {
        if (icon != 1 && gameMode != 0) {
            if (icon != 2 && gameMode != 3) {
                return textTable[78];
            }
            return textTable[64];
        }
        return textTable[61];
    }

    private static boolean isTutorialLevel(int checkedLevel) {
        // The tutorial covers the six levels 52 to 57.
        return checkedLevel >= 52 && checkedLevel <= 57;
    }

    private static boolean isEndlessLevel(int checkedLevel) {
        // Endless levels form two chains: 58 to 71 for mode 0 and 72 to 85 for mode 3.
        return checkedLevel >= 58 && checkedLevel <= 85;
    }

    /**
     * Builds every text that depends on the language: the menus and the goal names.
     */
    private static void applyLanguage() {
        initMenus();
        goalNames = new String[] {textTable[61], textTable[62], textTable[63], textTable[64], textTable[65]};
    }

    /**
     * Marks the tutorial done so later new games skip it, then starts the chosen game.
     */
    private static void finishTutorial() {
        tutorialDone = 1;
        startNewGame(selectedMode);
    }

    /**
     * Starts a new game in a mode: the tutorial if not yet done, otherwise level 58 for mode 0, 72
     * for mode 3 and level 1 for any other mode. State 15 then loads it.
     */
    private static void startNewGame(int mode) {
        gameInProgress = true;
        activeMenu.owner = rootMenu;
        updateMenuFlags();
        selectedMode = mode;

        if (tutorialDone == 0) {
            pendingLevel = 52;
        } else if (mode == 0) {
            pendingLevel = 58;
        } else if (mode == 3) {
            pendingLevel = 72;
        } else {
            pendingLevel = 1;
        }

        maxColorCount = 0;
        fullRedraw = true;
        forceDrop = true;
        timerStarted = 0L;
        bombCount = 0;
        dynamiteCount = 0;
        lastBonusScore = 0;
        state = 15;

        // The previous result is offered for the high-score table before the score is cleared,
        // returning to state 15 afterwards.
        if (qualifiesForScore()) {
            messagePages = null;
            messageText = textTable[40];
            messageTitle = textTable[23];

            state = 9;
            enteredName = null;
            returnState = 15;
            return;
        }

        score = 0;
    }

    /**
     * Brings menu entries in line with options and game progress. Flag 64 is given to entries that
     * must not be chosen (101 without a game, locked levels), and 0 clears it.
     */
    private static void updateMenuFlags() {
        activeMenu.propagateState(extraOptions | options);
        if (gameInProgress) {
            activeMenu.setItemFlags(101, 0);
        } else {
            activeMenu.setItemFlags(101, 64);
            // The selection leaves item 101 when it is disabled.
            if (activeMenu.getCurrentId() == 101) {
                activeMenu.selectById(102);
            }
        }

        if (item112Enabled) {
            activeMenu.setItemFlags(112, 0);
        } else {
            activeMenu.setItemFlags(112, 64);
        }

        if (item127Enabled) {
            activeMenu.setItemFlags(127, 0);
        } else {
            activeMenu.setItemFlags(127, 64);
        }

        rootMenu.setItemFlags(132, 64);
        if (soundPrompt) {
            rootMenu.setItemFlags(132, 0);
        }
        // The language entry is disabled when only one language exists.
        if (languageCodes.size() == 1) {
            rootMenu.setItemFlags(125, 64);
        }

        levelMenu.selectById(500);
        // Item 552 (level 52, the tutorial) is always enabled.
        levelMenu.setItemFlags(552, 0);
        for (int i = 1; i < 52; ++i) {
            int flags = 64;
            // Levels up to highestLevel are open: with highestLevel 3, levels 1 to 3 are enabled
            // and 4 onward are not.
            if (i < highestLevel + 1 || allLevelsUnlocked) {
                flags = 0;
            }
            levelMenu.setItemFlags(500 + i, flags);
        }
    }

    private static void setScrollFrom(int x, int y) {
        scrollFromX = x;
        scrollFromY = y;
    }

    private static void setScrollTo(int x, int y) {
        scrollToX = x;
        scrollToY = y;
    }

    /**
     * Linear step from the start offset to the end offset; the product is computed as long.
     * Example: 100 to 0 over 200 ms, at 50 ms, gives 75.
     */
    private static int[] interpolateScroll(long elapsed, long duration) {
        long currentX = scrollFromX + (scrollToX - scrollFromX) * elapsed / duration;
        long currentY = scrollFromY + (scrollToY - scrollFromY) * elapsed / duration;
        return new int[] {(int) currentX, (int) currentY};
    }

    /**
     * Clips to the content rectangle cut down to the layout area, so a sliding box never draws
     * outside it.
     */
    private static void setClipRect(Graphics g, int contentRenderX, int contentRenderY, int contentWidth, int contentHeight) {
        int left = layoutX, top = layoutY, width = layoutWidth, height = layoutHeight;
        int clipXStart = contentRenderX;
        int clipYStart = contentRenderY;
        int clipXEnd = contentRenderX + contentWidth;
        int clipYEnd = contentRenderY + contentHeight;
        if (clipXStart <= left) {
            clipXStart = left;
        }
        if (clipYStart <= top) {
            clipYStart = top;
        }
        if (clipXEnd > width + left) {
            clipXEnd = width + left;
        }
        if (clipYEnd > height + top) {
            clipYEnd = height + top;
        }
        g.setClip(clipXStart, clipYStart, clipXEnd - clipXStart, clipYEnd - clipYStart);
    }

    /**
     * Paints the frame for the current state, drawing on screenImage, bufferImage or the canvas,
     * then runs the transition clock and the slide.
     */
    private static void paintScreen(Graphics g) {
        if (forceFullRedraw) {
            fullRedraw = true;
        }

        if (state == -1) {
            g.drawImage(screenImage, 0, 0, 20);
        }

        // Loading
        if (state == 0 && (loadingItem.compareTo(shownLoadingItem) != 0 || loadProgress == 0
                           || loadProgress == 100 || loadingFrames != 0)) {
            // The loading text is drawn only when something changed, and the countdown lets state
            // 0 start loading once it reaches 0.
            g.drawImage(screenImage, 0, 0, 20);
            g.setClip(0, 0, screenWidth, screenHeight);
            drawAlignedText(g, layoutX, layoutY, layoutWidth, layoutHeight, textTable[74] + "...", 40);
            shownLoadingItem = loadingItem;
            --loadingFrames;
        }

        // A full redraw renders the background into screenImage, and that image is then copied to
        // the canvas.
        if (fullRedraw && state != 4) {
            drawBackground(screenGraphics, fullRedraw);
            g.drawImage(screenImage, 0, 0, 20);
        }

        if (state == 2) {
            if (fullRedraw) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawImage(screenImage, 0, 0, 20);
                // Play shows soft-key labels 41 and 68, or 42 and 67 in the tutorial.
                leftLabel = textTable[41];
                rightLabel = textTable[68];
                if (tutorialMode) {
                    leftLabel = textTable[42];
                    rightLabel = textTable[67];
                }
                drawSoftKeys(g, leftLabel, rightLabel);
            }

            drawPlayfield(g, fullRedraw);
            g.setClip(fieldX, fieldY, fieldWidth, fieldHeight);

            // Option bit 0x40 enables the star particles in play; the ending level leaves them
            // out.
            if ((options & 0x40) != 0 && level != 51) {
                emitStarParticles(g, fieldX, fieldY, fieldWidth, fieldHeight, fps, currentTime, clearedBlocks, debris, starLifetime);
            }

            emitExplosions(g, fieldX, fieldWidth, tileSize, currentTime, explosions, clearedBlocks);
            // The active piece's sparkle and the particles both depend on option bit 0x40.
            if (state == 2 && (options & 0x40) != 0) {
                renderStarField(g, fieldX, fieldY, fieldWidth, fieldHeight, fullRedraw, activePiece, tileSize, 6, currentTime);
            }

            // The tutorial shows no floating labels.
            if (tutorialMode) {
                floatingTexts.removeAllElements();
            }

            if (tileSize < 10 && state == 2) {
                g.setClip(gridX, fieldY, gridWidth, fieldHeight);
            } else {
                g.setClip(fieldX, fieldY, fieldWidth, fieldHeight);
            }

            renderTimedEntries(g, floatingTexts, gameTime);
            // On small screens a cursor frame is drawn over the layout.
            if (smallScreen) {
                drawFrame(g, getLayerId("cursor"), 2, layoutX, layoutY, layoutWidth, layoutHeight, 34);
            }

            g.setClip(0, 0, screenWidth, screenHeight);
        }

        // Without transitions no slide-out is ever pending.
        if (skipTransitions) {
            slidingOut = false;
        }

        if (state == 1) {
            // The menu reports whether anything it shows has changed since last time.
            boolean changed = activeMenu.paintChanged(g, textX, textY, textWidth, textHeight, currentTime);
            boolean modeSelect = activeMenu.owner.itemId == 102;
            // Turning the mode page always redraws, since its icon and text change.
            if (!sliding && modeSelect && keyX != 0) {
                changed = true;
            }

            if (fullRedraw || changed) {
                // Menu flags are not recomputed while the old menu slides out.
                if (!slidingOut) {
                    updateMenuFlags();
                }
                leftLabel = textTable[42];
                if (activeMenu != rootMenu) {
                    leftLabel = textTable[19];
                }

                // The right label offers back in submenus other than the sound question, and a
                // return to play at the top of a running game.
                rightLabel = null;
                if (activeMenu.owner != soundMenu && activeMenu.owner.parent != null) {
                    rightLabel = textTable[26];
                }
                if (activeMenu.owner == rootMenu && gameInProgress) {
                    rightLabel = textTable[46];
                }

                // Two-choice menus use the soft keys on small screens
                if (smallScreen && (activeMenu.owner.flags & 2) != 0 && activeMenu.owner.lastChildIndex == 1) {
                    activeMenu.owner.centered = true;
                    leftLabel = activeMenu.owner.firstChild.title;
                    rightLabel = activeMenu.owner.firstChild.next.title;
                }

                // The menu background and frame are rendered into bufferImage, which the slide
                // code moves as a whole.
                screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                g.setClip(0, 0, screenWidth, screenHeight);
                bufferGraphics.setClip(0, 0, screenWidth, screenHeight);

                drawBackground(screenGraphics, true);
                drawPlayfield(screenGraphics, true);
                drawSoftKeys(screenGraphics, leftLabel, rightLabel);
                layoutPanel(layoutX, layoutY, layoutWidth, layoutHeight, -1, menuMargins);

                if (!slidingOut) {
                    bufferGraphics.drawImage(screenImage, 0, 0, 20);
                    drawPanel(bufferGraphics, getLayerId("frame"), boxX, boxY, boxWidth, boxHeight, activeMenu.owner.title);
                    if (!modeSelect) {
                        activeMenu.draw(bufferGraphics, textX, textY, textWidth, textHeight, currentTime, true, false);
                    }
                    if (modeSelect) {
                        // Mode selection page with icon and description
                        int mode = activeMenu.getCurrentId() - 800 - 1;
                        int icon = -1;
                        if (mode == -1) {
                            icon = 0;
                        }
                        if (mode == 0) {
                            icon = 1;
                        }
                        if (mode == 3) {
                            icon = 2;
                        }
                        int gap = getFontHeight() / 2;
                        if (smallScreen) {
                            gap = 0;
                        }
                        int fontHeight = getFontHeight();
                        String description = textTable[79];
                        if (icon == 1) {
                            description = textTable[77];
                        } else if (icon == 2) {
                            description = textTable[104];
                        }
                        String wrapped = wrapText(description, textWidth, textHeight, compactText);
                        int icons = getLayerId("icons");
                        int iconHeight = getFrameHeight(icons, icon);
                        int iconWidth = getFrameWidth(icons, icon);
                        // The block stacks the mode name, the icon and the wrapped description
                        // with gaps, and is centred vertically in the text area.
                        int totalHeight = 0 + fontHeight + gap + iconHeight + (gap + 2) + measureTextBlockHeight(wrapped);
                        int centerX = textX + textWidth / 2;
                        int centerY = textY + textHeight / 2 - totalHeight / 2;
                        drawText(bufferGraphics, centerX, centerY, labelFor(icon, -1), 8);
                        int iconY = centerY + fontHeight + gap;
                        drawFrameAligned(bufferGraphics, icons, icon, centerX, iconY, 8);
                        int keysLayer = getLayerId("keys");
                        // Key arrows fill the space left and right of the icon.
                        drawFrame(bufferGraphics, keysLayer, 0, textX, iconY, (textWidth - iconWidth) / 2, iconHeight, 72);
                        drawFrame(bufferGraphics, keysLayer, 1, textX + (textWidth + iconWidth) / 2, iconY, (textWidth - iconWidth) / 2, iconHeight, 72);
                        int descriptionY = iconY + iconHeight + (gap + 2);
                        drawTextBlock(bufferGraphics, centerX, descriptionY, 0, 0, wrapped, 0, 0);
                    }
                }
            }

            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            // The buffer is copied to the canvas each frame, and the menu then draws its changing
            // parts over it.
            g.drawImage(bufferImage, 0, 0, 20);
            if (!modeSelect) {
                activeMenu.draw(g, textX, textY, textWidth, textHeight, currentTime, false, true);
            }
        }

        // A requested transition starts here with the drop-in length, and state 14 adds a resize
        // phase when the column count changed.
        if (transitionStart == -1L) {
            transitionStart = System.currentTimeMillis();
            transitionDuration = dropInDuration;
            if (state == 14) {
                if (fieldColumns != shownColumns) {
                    resizeDuration = resizeTime;
                } else {
                    resizeDuration = 0L;
                }
                transitionDuration += resizeDuration;
                if (fieldColumns != gridColumns) {
                    targetInset = tileSize;
                } else {
                    targetInset = 0;
                }
            }
        }

        // transitionDone is set once the elapsed time reaches the duration; states 14, 15 and 16
        // wait for it in updateState.
        if (!transitionDone) {
            transitionElapsed = System.currentTimeMillis() - transitionStart;
            if (transitionElapsed >= transitionDuration) {
                transitionElapsed = transitionDuration;
                transitionDone = true;
            }
        }

        if (state == 14) {
            // The clock stays at 0 during the drop-in.
            gameTime = 0L;
            if (fullRedraw) {
                leftLabel = textTable[42];
                rightLabel = null;
                if (tutorialMode) {
                    rightLabel = textTable[67];
                }
                drawSoftKeys(g, leftLabel, rightLabel);
                drawPlayfield(g, fullRedraw);
            }

            // Resize the frame to the new field width
            if (resizeDuration != 0L && (transitionElapsed <= resizeDuration || currentInset != targetInset)) {
                int inset;
                // The inset moves linearly across the resize: tileSize 10 halfway through 500 ms
                // gives 5. When growing it runs from 10 to 0, and when shrinking from 0 to 10.
                if ((inset = (int) (tileSize * transitionElapsed / resizeDuration)) > tileSize) {
                    inset = tileSize;
                }
                if (fieldColumns < shownColumns) {
                    inset = tileSize - inset;
                }
                currentInset = tileSize - inset;
                g.setClip(innerX, innerY, innerWidth, innerHeight);
                g.drawImage(screenImage, 0, 0, 20);
                drawFrameBorders(g, currentInset);
            }

            // Drop the field in
            if (transitionElapsed > resizeDuration && (transitionElapsed - resizeDuration <= dropInDuration || !transitionDone)) {
                fieldOffsetX = 0;
                // The field drops in from below. fieldOffsetY shrinks linearly from fieldHeight to 0
                // across dropInDuration.
                fieldOffsetY = fieldHeight - (int) (fieldHeight * (transitionElapsed - resizeDuration) / dropInDuration);
                // The field is drawn shifted by the offset above.
                drawPlayfield(g, false);
            }

            // After the drop-in the new column count counts as shown, and the background with its
            // frame is rendered in full.
            if (transitionDone) {
                shownColumns = fieldColumns;
                drawBackground(screenGraphics, true);
            }
        }

        if (state == 15) {
            if (fullRedraw) {
                leftLabel = textTable[42];
                rightLabel = null;
                if (tutorialMode) {
                    rightLabel = textTable[21];
                }
                drawSoftKeys(g, leftLabel, rightLabel);
            }

            fieldOffsetX = 0;
            // The field slides down until the top of the stack leaves the view: at half the
            // duration the offset is half of fieldHeight minus the stack top in pixels.
            fieldOffsetY = (int) ((fieldHeight - (stackTopY >> 16)) * transitionElapsed / transitionDuration);
            drawPlayfield(g, fullRedraw);
            if (fullRedraw) {
                drawSoftKeys(g, textTable[42], null);
            }
        }

        if (state == 16) {
            fieldOffsetX = 0;
            // The end transition slides the whole field down by its height.
            fieldOffsetY = (int) (fieldHeight * transitionElapsed / transitionDuration);
            drawPlayfield(g, fullRedraw);
        }

        if (isMessageState(state)) {
            String s = "";
            String title = messageTitle;
            if (state == 10) {
                // The score table titles each page with its mode name.
                title = labelFor(page, -1);
            }

            if (fullRedraw) {
                // Pages are built once per message, and the dialog opens on startPage.
                if (!slidingOut && messagePages == null && messageText != null) {
                    page = startPage;
                    messagePages = buildTextPages(messageText);
                    startPage = 0;
                }
                if (pageCount != 0 && messagePages != null) {
                    s = (String) messagePages.elementAt(page);

                    // Pages
                    if (pageCount != 1) {
                        if (!compactText) {
                            String body = s + paragraph;
                            String withArrow;
                            if (page > 0) {
                                withArrow = body + "< ";
                            } else {
                                withArrow = body + " ";
                            }
                            String withNumber = withArrow + textTable[43] + " " + (page + 1)
                                                + " " + textTable[44] + " " + pageCount;
                            if (page < pageCount - 1) {
                                s = withNumber + " >";
                            } else {
                                s = withNumber + " ";
                            }
                        } else {
                            if (page > 0) {
                                title = "< " + title;
                            }
                            title = title + " " + (page + 1) + "-" + pageCount;
                            if (page < pageCount - 1) {
                                title = title + " >";
                            }
                        }
                    }
                }

                // Soft-key labels: the license dialog (11) uses 110 and 26, name entry shows back
                // once a character has been fixed, and the tutorial always uses 42 and 21.
                leftLabel = textTable[42];
                rightLabel = null;

                if (state == 11) {
                    leftLabel = textTable[110];
                    rightLabel = textTable[26];
                }

                if (state == 9) {
                    leftLabel = textTable[42];
                    if (enteredName != null && enteredName.length() != 1) {
                        rightLabel = textTable[26];
                    } else {
                        rightLabel = null;
                    }
                }

                if (tutorialMode) {
                    leftLabel = textTable[42];
                    rightLabel = textTable[21];
                }

                // The field and soft keys go into screenImage, which then forms the backdrop of
                // the dialog in bufferImage.
                drawPlayfield(screenGraphics, true);
                drawSoftKeys(screenGraphics, leftLabel, rightLabel);

                if (!slidingOut) {
                    bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
                    bufferGraphics.drawImage(screenImage, 0, 0, 20);
                    drawDialog(bufferGraphics, s, title);
                }
            }

            g.drawImage(bufferImage, 0, 0, 20);
            if (state == 9) {
                // Name entry with the selected character at the end
                String shownName = enteredName;
                if (enteredName != null) {
                    // The last character is replaced by the one under the cursor, while shownName
                    // keeps the name as it was.
                    enteredName = enteredName.substring(0, enteredName.length() - 1)
                                  + nameAlphabet.substring(charIndex, charIndex + 1);

                    if (shownName.compareTo(lastShownName) != 0) {
                        lastShownName = shownName;
                    }
                    // The x is advanced by each character's width from the left edge of the
                    // centred name, so cursorX ends at the start of the last character.
                    int x = nameX - measureText(enteredName) / 2;
                    int charWidth = 0;
                    for (int i = 0; i < enteredName.length(); ++i) {
                        charWidth = getCharAdvance(enteredName.charAt(i));
                        x += charWidth;
                    }
                    int cursorX = x - charWidth;
                    int cursorLayer = getLayerId("cursor");
                    int fontHeight = getFontHeight();
                    int w = charWidth + 1;
                    int h = fontHeight * 2;
                    int cursorY = nameY - fontHeight / 2 + 1;
                    h--;
                    drawFrame(g, cursorLayer, 3, cursorX, cursorY, w, h, 24);
                    drawFrame(g, cursorLayer, 2, cursorX, cursorY, w, h, 40);
                }

                drawText(g, nameX, nameY, shownName, 8);
            }
        }

        // Slide dialogs and menus in and out
        if (!skipTransitions && (isMessageState(state) || state == 1)) {
            long now = System.currentTimeMillis();
            // A full redraw starts a new slide: in from above for the menu, or from the right
            // (from the left when reversed); out upward for the menu, or to the left, and to the
            // right in state 12 or when reversed.
            if (fullRedraw) {
                slideFinished = false;
                sliding = true;
                slideStart = now;

                boolean modeSelect = activeMenu.owner.itemId == 102;
                if (!slidingOut) {
                    if (state == 1 && !modeSelect) {
                        setScrollFrom(0, -boxY - boxHeight);
                        setScrollTo(0, 0);
                    } else if (!slideReverse) {
                        setScrollFrom(layoutX + layoutWidth - boxX, 0);
                        setScrollTo(0, 0);
                    } else {
                        setScrollFrom(-boxX - boxWidth, 0);
                        setScrollTo(0, 0);
                    }
                } else if (state == 1 && !modeSelect) {
                    setScrollFrom(0, 0);
                    setScrollTo(0, -boxY - boxHeight);
                } else if (state == 12 || slideReverse) {
                    setScrollFrom(0, 0);
                    setScrollTo(layoutX + layoutWidth - boxX, 0);
                } else {
                    setScrollFrom(0, 0);
                    setScrollTo(-boxX - boxWidth, 0);
                }
            }

            int currentScrollX, currentScrollY;
            // Between start and end the offset is interpolated; afterwards it stays at the target,
            // and a finished slide-out signals the deferred state change.
            if (now - slideStart < slideDuration) {
                int[] xy = interpolateScroll(now - slideStart, slideDuration);
                currentScrollX = xy[0];
                currentScrollY = xy[1];
                sliding = true;
            } else {
                currentScrollX = scrollToX;
                currentScrollY = scrollToY;
                if (slidingOut) {
                    slideFinished = true;
                    fullRedraw = true;
                    updateMenuFlags();
                }
                slidingOut = false;
            }

            // While sliding, the background is restored and the buffer drawn at the offset,
            // clipped to the moving box inside the layout.
            if (sliding) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawImage(screenImage, 0, 0, 20);
                setClipRect(g, boxX + currentScrollX, boxY + currentScrollY, boxWidth, boxHeight);
                g.drawImage(bufferImage, currentScrollX, currentScrollY, 20);
                if (slidingOut) {
                    fullRedraw = true;
                }
            }

            if (currentScrollX == scrollToX && currentScrollY == scrollToY) {
                sliding = false;
            }
        }

        // Sparks on the ending screen
        if (level == 51 && state == 7 && !sliding) {
            clearedBlocks.removeAllElements();
            // On the ending screen a spark with a random kind appears at a random spot every 250
            // ms.
            if (currentTime - lastSparkTime > 250L) {
                int xRand = layoutX + randomInt(layoutWidth);
                int yRand = layoutY + randomInt(layoutHeight);
                int typeRand = randomInt(6);
                clearedBlocks.addElement(new QuadNode(xRand << 16, yRand << 16, 0L, 0L, typeRand, 0));
                lastSparkTime = currentTime;
            }
            g.setClip(layoutX, layoutY, layoutWidth, layoutHeight);
            emitStarParticles(g, layoutX, layoutY, layoutWidth, layoutHeight, fps, currentTime, clearedBlocks, debris, starLifetime);
        }

        // Redraw requests are used up once the frame has been painted.
        fullRedraw = false;
        forceFullRedraw = false;
    }

    /**
     * Centres the layout on the screen and derives the grid position and size from the layout
     * section of the config.
     */
    private static void layoutScreen(int width, int height) {
        layoutWidth = width;
        layoutHeight = height;

        layoutX = screenWidth / 2 - layoutWidth / 2;
        layoutY = screenHeight / 2 - layoutHeight / 2;

        // Layout
        tileSize = getIntInSection(null, "psize");
        int[] gridSize = getIntArrayInSection(null, "gridsize", null);
        gridColumns = gridSize[0];
        gridRows = gridSize[1];
        int[] baseSize = getIntArrayInSection(null, "basesize", null);
        baseWidth = baseSize[0];
        baseHeight = baseSize[1];
        // iframe gives the insets of the inner area from the left, top, right and bottom of the
        // layout.
        int[] frame = getIntArrayInSection(null, "iframe", null);
        innerX = layoutX + frame[0];
        innerY = layoutY + frame[1];
        innerWidth = layoutX + layoutWidth - frame[2] - innerX;
        innerHeight = layoutY + layoutHeight - frame[3] - innerY;
        // The +1 adds the closing grid line: tile size 10 and 8 columns give 81 pixels.
        gridWidth = tileSize * gridColumns + 1;
        gridHeight = tileSize * gridRows + 1;
        gridX = innerX + innerWidth / 2 - gridWidth / 2;
        gridY = innerY + innerHeight / 2 - gridHeight / 2;
    }

    /**
     * Draws the panels above and below the grid; the inner parts are narrowed by the inset on each
     * side.
     */
    private static void drawFrameTopBottom(Graphics g, int inset) {
        int topHeight = gridY - innerY;
        int bottomHeight = innerY + innerHeight - (gridY + gridHeight);

        drawPanel(g, getLayerId("topbg"), innerX, innerY, innerWidth, topHeight, null);
        drawPanel(g, getLayerId("bottombg"), innerX, gridY + gridHeight, innerWidth, bottomHeight, null);
        drawPanel(g, getLayerId("top"), gridX + inset, innerY, gridWidth - inset * 2, topHeight, null);
        drawPanel(g, getLayerId("bottom"), gridX + inset, gridY + gridHeight, gridWidth - inset * 2, bottomHeight, null);
    }

    /**
     * The left and right panels grow by the inset into the grid, which narrows the open field
     * during a resize.
     */
    private static void drawFrameBorders(Graphics g, int inset) {
        // Horizontal
        drawFrameTopBottom(g, inset);

        // Vertical
        drawPanel(g, getLayerId("left"), innerX, gridY, gridX - innerX + inset, gridHeight, null);
        drawPanel(g, getLayerId("right"), gridX + gridWidth - inset, gridY,
                  innerX + innerWidth - (gridX + gridWidth) + inset, gridHeight, null);
    }

    /**
     * Recomputes the field rectangle for the current column count and, on a full paint, renders
     * the background and frame into the given graphics.
     */
    private static void drawBackground(Graphics g, boolean fullPaint) {
        if (state == -1) {
            return;
        }

        // The field is centred inside the grid: with 6 of 8 columns at size 10 it is 61 wide and
        // starts 10 pixels into the grid.
        fieldWidth = tileSize * fieldColumns + 1;
        fieldHeight = tileSize * fieldRows + 1;
        fieldX = gridX + (gridWidth - fieldWidth) / 2;
        fieldY = gridY + (gridHeight - fieldHeight) / 2;

        setFieldGeometry(fieldColumns, fieldRows, 1, tileSize, blockTypeCount, blockFrames);

        if (fullPaint) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            drawPanel(g, getLayerId("bg"), layoutX, layoutY, layoutWidth, layoutHeight, null);

            if (nativeSoftKeys) {
                drawPanel(g, getLayerId("sk"), layoutX, layoutY, layoutWidth, layoutHeight, null);
            }

            g.setClip(innerX, innerY, innerWidth, innerHeight);
            if ((options & 0x1000) != 0) {
                if (smallScreen) {
                    drawTiled(g, getLayerId("bg"), 0, gridX, gridY, gridWidth, gridHeight);
                } else {
                    drawTiled(g, getLayerId("bg"), 4, gridX, gridY, gridWidth, gridHeight);
                }
            } else {
                g.setColor(0);
                g.fillRect(gridX, gridY, gridWidth, gridHeight);
            }
            // While the column count shown differs from the new one, the transition draws the
            // frame; 6 columns get a frame inset by one tile.
            if (shownColumns == fieldColumns) {
                if (fieldColumns == 6 && shownColumns == fieldColumns) {
                    drawFrameBorders(g, tileSize);
                    return;
                }
                drawFrameBorders(g, 0);
            }
        }
    }

    /**
     * Loads the remaining layers and config values, builds menus and texts, reads game.dat, loads
     * level 1 and sets up transitions.
     */
    private static void loadResources() {
        loadProgress = 0;
        Vector postload = splitCsv("postload");
        int size = postload.size();
        for (int i = 0; i < size; i++) {
            String name = (String) postload.elementAt(i);
            loadingItem = name;
            // Progress in percent before each item: four items give 0, 25, 50 and 75, then 100.
            // The repaint calls show the loading screen between items.
            loadProgress = i * 100 / size;
            currentCanvas.repaint();
            currentCanvas.serviceRepaints();
            loadLayer(name);
        }
        loadProgress = 100;
        loadingItem = "config";
        // Config values can set or clear option bits 64 and 32 in the defaults.
        applyFlagSetting("starsInGame", 64);
        applyFlagSetting("starsInMenu", 32);

        int blocks = getLayerId("blocks");
        // The ttl of the blocks layer is the delay used when stamping clear times.
        clearDelay = getLayer(blocks).ttl;
        popupMargins = getIntArrayInSection(null, "popup", null);
        menuMargins = getIntArrayInSection(null, "menu", null);
        textMargins = getIntArrayInSection(null, "textmargin", null);

        Vector indicators = splitCsv("indicators");
        indicatorAreas = new int[indicators.size()][];
        indicatorTexts = new String[indicators.size()];
        indicatorValues = new int[indicators.size()];
        for (int i = 0; i < indicators.size(); i++) {
            // Each indicator reads its area from the indicators section under its own name.
            indicatorAreas[i] = getIntArrayInSection("indicators", (String) indicators.elementAt(i), null);
            indicatorTexts[i] = "";
        }
        previewTiles = new int[12];
        applyLanguage();

        // On the SonyEricsson platform both command types are SCREEN.
        if (useCommands) {
            if (!sonyEricsson) {
                leftCommandType = Command.OK;
                rightCommandType = Command.BACK;
            } else {
                leftCommandType = Command.SCREEN;
                rightCommandType = Command.SCREEN;
            }
            leftCommand = new Command("", leftCommandType, 1);
            currentCanvas.addCommand(leftCommand);
            rightCommand = new Command("", rightCommandType, 1);
            currentCanvas.addCommand(rightCommand);
        }

        activeMenu = rootMenu;
        if (soundPrompt) {
            // On a first start, or with sound off in both bits, the sound menu preselects item
            // 201; sound stays off until the question is answered.
            if ((options & 0x200) == 0 && (options & 0x100) == 0) {
                soundMenu.selectById(201);
            }
            options &= ~0x300;
            activeMenu = soundMenu;
            if (savedVersion != dataVersion) {
                activeMenu = soundMenu;
            }
        }
        gameInProgress = false;
        resetWorld();
        // The version is stored with the next save.
        savedVersion = dataVersion;
        updateMenuFlags();

        try {
            DataInputStream stream = new DataInputStream(gameClass.getResourceAsStream("/game.dat"));
            // Exactly 7000 bytes are read; a shorter file ends the loop with a caught exception,
            // and the bytes read so far are kept.
            dataBuffer = new byte[7000];
            try {
                for (int i = 0; i < dataBuffer.length; i++) {
                    dataBuffer[i] = stream.readByte();
                }
            } finally {
                stream.close();
            }
        } catch (Exception ignore) {}

        level = 1;
        score = 0;
        loadLevel(level);
        resetWorld();
        shownColumns = fieldColumns;

        // The fx property is the slide duration in ms; zero or less turns slides off.
        slideDuration = getIntProperty("fx");
        if (slideDuration <= 0L) {
            slideDuration = 0L;
            skipTransitions = true;
            transitionsEnabled = false;
        } else {
            skipTransitions = false;
            transitionsEnabled = true;
        }

        try {
            // Slides need a second full-screen buffer; if there is no memory for it, transitions
            // are turned off.
            bufferImage = Image.createImage(screenWidth, screenHeight);
            bufferGraphics = bufferImage.getGraphics();
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
        } catch (OutOfMemoryError e) {
            skipTransitions = true;
            transitionsEnabled = false;
        }

        // A base layout 65 pixels high or less uses compact text and small-screen drawing.
        if (baseHeight <= 65) {
            compactText = true;
            smallScreen = true;
        }
        blockFrames = getIntInSection("blocks", "frames");
        resourcesLoaded = true;
    }

    /**
     * A value of -1 means the property is absent and the default stays; 0 clears the flag, and any
     * other value sets it.
     */
    private static void applyFlagSetting(String key, int flag) {
        int value;
        if ((value = getIntProperty(key)) != -1) {
            if (value == 0) {
                defaultOptions &= ~flag;
                return;
            }
            defaultOptions |= flag;
        }
    }

    /**
     * States shown as a dialog box: 3, 6, 7, 8, 9, 10, 11 and 12.
     */
    private static boolean isMessageState(int checkedState) {
        if (checkedState != 7 && checkedState != 12 && checkedState != 6 && checkedState != 11
            && checkedState != 9 && checkedState != 8 && checkedState != 3 && checkedState != 10) {
            return false;
        }
        return true;
    }

    /**
     * Draws the next piece centred in the preview area from its mask and the tile frames in
     * previewTiles.
     */
    private static void drawPiecePreview(Graphics g, int piece, int x, int y, int width, int height) {
        if (piece == -1) {
            return;
        }

        int tiles = getLayerId("mblocks");
        // Tiles overlap by one pixel, which is why one pixel is added to the total size below.
        int tileWidth = getFrameWidth(tiles, 0) - 1;
        int tileHeight = getFrameHeight(tiles, 0) - 1;

        seekToEntry(piece);
        int w = readByte();
        int h = readByte();
        int maskStart = dataPos + 1;

        int pixelWidth = w * tileWidth;
        pixelWidth++;
        int pixelHeight = h * tileHeight;
        pixelHeight++;
        int left = x + width / 2 - pixelWidth / 2;
        int top = y + height / 2 - pixelHeight / 2;

        for (int i = 0; i < w * h; ++i) {
            int column = i % w;
            int row = i / w;
            int frame = previewTiles[i];
            // Frames 11 and above are drawn one frame lower in this layer.
            if (frame >= 11) {
                --frame;
            }
            if (dataBuffer[maskStart + i] != 0) {
                drawFrameDefault(g, tiles, frame, left + column * tileWidth, top + row * tileHeight);
            }
        }
    }

    /**
     * Draws the dialog frame and message; a boxX of -1, set by buildTextPages, asks for the box to
     * fit the message.
     */
    private static void drawDialog(Graphics g, String message, String title) {
        int messageHeight = measureTextBlockHeight(message);
        if (boxX == -1) {
            layoutPanel(layoutX, layoutY, layoutWidth, layoutHeight, messageHeight, popupMargins);
        }

        drawPanel(g, getLayerId("frame"), boxX, boxY, boxWidth, boxHeight, title);
        int[] slotPos;
        // drawTextBlock returns a slot position when the text has one, and name entry draws the
        // name there.
        if ((slotPos = drawTextBlock(g, textX, textY, textWidth, textHeight, message, messageHeight, 64)) != null) {
            nameX = slotPos[0];
            nameY = slotPos[1];
        }
    }

    /**
     * Wraps the message into pages split at carriageReturn and sets pageCount; name entry drops
     * the second page.
     */
    private static Vector buildTextPages(String text) {
        layoutPanel(layoutX, layoutY, layoutWidth, layoutHeight, -1, popupMargins);
        Vector textPages = split(wrapText(text, textWidth, textHeight, compactText), carriageReturn);
        if (state == 9 && textPages.size() > 1) {
            textPages.removeElementAt(1);
        }

        pageCount = textPages.size();
        boxX = -1;
        return textPages;
    }

    /**
     * Places a box using margins from the base layout; extra layout width or height is split
     * evenly around it. Example: layout 240 on base 176 moves boxX 32 right and makes the box 64
     * narrower.
     */
    private static void layoutPanel(int x, int y, int width, int height, int contentHeight, int[] margins) {
        boxX = x + margins[0] + (layoutWidth - baseWidth) / 2;
        boxY = y + margins[1] + (layoutHeight - baseHeight) / 2;
        boxWidth = width - margins[0] - margins[2] - (layoutWidth - baseWidth);
        boxHeight = height - margins[1] - margins[3] - (layoutHeight - baseHeight);

        // Shrink the box around the content
        if (contentHeight != -1 && !smallScreen) {
            // The box is fitted to the content height around the centre of the old text area.
            int centerY = boxY + textMargins[1] + (boxHeight - textMargins[1] - textMargins[3]) / 2;
            boxY = centerY - contentHeight / 2 - textMargins[1];
            boxHeight = textMargins[1] + contentHeight + textMargins[3];
        }

        // Outside small screens the box is centred on the inner area and kept 2 pixels below the
        // layout top.
        if (!smallScreen) {
            boxY = innerY + innerHeight / 2 - boxHeight / 2;
            if (boxY < layoutY + 2) {
                boxY = layoutY + 2;
            }
        }

        textX = boxX + textMargins[0];
        textY = boxY + textMargins[1];
        textWidth = boxWidth - textMargins[0] - textMargins[2];
        textHeight = boxHeight - textMargins[1] - textMargins[3];
        // The menu is told the new text area, together with strings 10 and 11.
        activeMenu.setLabels(textTable[10], textTable[11], textWidth, textHeight);
    }

    /**
     * Three categories of 5 entries. The third holds seconds, which are shown as a time via ms.
     * Lines are separated by newline and categories by carriageReturn.
     */
    private static String buildScoreString() {
        String content = "";
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 5; ++j) {
                int index = i * 5 + j;
                // Name + Value
                if (i == 2) {
                    content = content + highScoreNames[index] + tab + formatTime(highScoreValues[index] * 1000L);
                } else {
                    content = content + highScoreNames[index] + tab + highScoreValues[index];
                }

                if (j != 4) {
                    content = content + newline;
                }
            }
            if (i != 2) {
                content = content + carriageReturn;
            }
        }
        return content;
    }

    /**
     * Sets soft-key labels, either as native commands or as text drawn in indicators 8 and 9.
     */
    private static void drawSoftKeys(Graphics g, String left, String right) {
        leftLabel = left;
        rightLabel = right;
        if (nativeSoftKeys) {
            // Commands are rebuilt only when a label reference changes; a null label leaves that
            // side without a command.
            if (shownLeftLabel != leftLabel || shownRightLabel != rightLabel) {
                if (leftCommand != null) {
                    currentCanvas.removeCommand(leftCommand);
                }
                if (rightCommand != null) {
                    currentCanvas.removeCommand(rightCommand);
                }

                if (leftLabel != null) {
                    leftCommand = new Command(leftLabel, leftCommandType, 1);
                    currentCanvas.addCommand(leftCommand);
                }
                if (rightLabel != null) {
                    rightCommand = new Command(rightLabel, rightCommandType, 1);
                    currentCanvas.addCommand(rightCommand);
                }
                shownLeftLabel = leftLabel;
                shownRightLabel = rightLabel;
            }
        } else {
            // On small screens labels are drawn only in the menu and dialogs, over a filled
            // layout.
            if (smallScreen) {
                if (state != 1 && !isMessageState(state)) {
                    return;
                }
                g.setColor(3292215);
                g.fillRect(layoutX, layoutY, layoutWidth, layoutHeight);
            }

            if (swapSoftKeys) {
                String swap = leftLabel;
                leftLabel = rightLabel;
                rightLabel = swap;
            }
            if (leftLabel != null) {
                drawTextIndicator(g, 8, leftLabel, true);
            }
            if (rightLabel != null) {
                drawTextIndicator(g, 9, rightLabel, true);
            }
        }
    }

    /**
     * Redraws the preview only when a new piece has dropped, or when forced.
     */
    private static void drawPreviewArea(Graphics g, int x, int y, int width, int height, boolean forceDraw) {
        if (shownPreview != activePiece || forceDraw) {
            shownPreview = activePiece;
            g.setClip(x, y, width, height);
            g.drawImage(screenImage, 0, 0, 20);
            drawPiecePreview(g, nextPiece, x, y, width, height);
        }
    }

    /**
     * Text-only indicator: display mode 4 compares the text and shows no icon.
     */
    private static void drawTextIndicator(Graphics g, int indicatorIndex, String text, boolean forceRender) {
        drawIndicator(g, indicatorIndex, 0, text, 4, forceRender, -1, -1, 0);
    }

    /**
     * Draws one HUD value into its configured area when it changed or when forced, scaled from the
     * base layout to the current one.
     */
    private static void drawIndicator(Graphics g, int indicatorIndex, int value, String text, int displayMode, boolean forceRender, int layerId, int frameIndex, int padWidth) {
        if (indicatorAreas[indicatorIndex] == null) {
            return;
        }

        boolean changed;
        switch (displayMode) {
            case 4:
                // Text is compared by reference, so a new string with equal content still redraws.
                changed = text != indicatorTexts[indicatorIndex];
                break;
            default:
                changed = value != indicatorValues[indicatorIndex];
                break;
        }

        String label = text;
        if (changed || forceRender) {
            switch (displayMode) {
                case 1:
                    label = formatTime(value);
                    break;
                case 2:
                    label = padNumber(value, padWidth);
                    break;
                case 8:
                    // Mode 8 unpacks two values packed as high * 256 + low: 1026 shows as 4*2.
                    label = "" + (value / 256) + "*" + (value % 256);
                    break;
                case 16:
                    label = textTable[35] + " " + value;
                    break;
                case 32:
                    label = textTable[60] + " " + goalNames[value];
                    break;
                default:
                    break;
            }

            indicatorTexts[indicatorIndex] = label;
            indicatorValues[indicatorIndex] = value;

            // Scale the area from the base layout to the current layout
            int[] area = indicatorAreas[indicatorIndex];
            int areaX = area[0];
            int extraWidth = layoutWidth - baseWidth;
            // Wider layouts pull indicators slightly toward the centre: 64 extra pixels give 256 -
            // 4096/300 = 243.
            int scale = 256 - extraWidth * extraWidth / 300;
            int areaY = layoutY + area[1];
            // Indicators from index 3 on are anchored to the bottom and move down with extra
            // layout height.
            if (indicatorIndex >= 3) {
                areaY += layoutHeight - baseHeight;
            }
            int areaWidth = area[2];
            int areaHeight = area[3];
            int left = areaX - baseWidth / 2;
            int right = areaX + areaWidth - baseWidth / 2;
            // Edges relative to the centre are scaled by width ratio and factor: -40 at 240 on 176
            // gives -54, then -51.
            int scaledLeft = left * layoutWidth / baseWidth * scale / 256;
            int scaledRight = right * layoutWidth / baseWidth * scale / 256;
            int x1 = scaledLeft + (layoutX + layoutWidth / 2);
            int x2 = scaledRight + (layoutX + layoutWidth / 2);
            int clipX = x1;
            int clipWidth = x2 - x1;

            g.setClip(clipX, areaY, clipWidth, areaHeight);
            g.drawImage(screenImage, 0, 0, 20);

            if (layoutDebug) {
                g.setColor(randomInt(16777215));
                g.setColor(16711680);
                g.fillRect(clipX, areaY, clipWidth, areaHeight);
            }

            // With an icon, icon and text are centred together as one line.
            if (frameIndex != -1) {
                int frameWidth = getFrameWidth(layerId, frameIndex);
                int iconX = clipX + (clipWidth / 2 - frameWidth / 2 - measureText(label) / 2);
                drawFrame(g, layerId, frameIndex, iconX, areaY, clipWidth, areaHeight, 64);
                drawAlignedText(g, iconX + frameWidth, areaY, clipWidth, areaHeight, label, 64);
            } else {
                drawAlignedText(g, clipX, areaY, clipWidth, areaHeight, label, 72);
            }

            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Draws the HUD for the current goal: bonus stock, the goal value, score, goal name, level and
     * next piece.
     */
    private static void drawHud(Graphics g, boolean forceDraw) {
        int remaining;
        if ((remaining = scoreNeeded - score) < 0) {
            remaining = 0;
        }

        int layerId = getLayerId("misc");

        // Bonus pieces
        if (goal != 1 || isEndlessLevel(level)) {
            drawIndicator(g, 10, bombCount, null, 2, forceDraw, layerId, 0, 0);
            drawIndicator(g, 11, dynamiteCount, null, 2, forceDraw, layerId, 1, 0);
        }

        if (isEndlessLevel(level)) {
            if (goal == 0) {
                drawIndicator(g, 3, clearedCount, null, 2, forceDraw, layerId, 2, 0);
            } else {
                drawIndicator(g, 3, (int) gameTime, null, 1, forceDraw, layerId, 3, 0);
            }
        } else {
            switch (goal) {
                case 0:
                case 4:
                    drawIndicator(g, 5, remaining, null, 2, forceDraw, layerId, 2, 0);
                    break;
                case 1: {
                    int tiles = getLayerId("mblocks");
                    for (int i = 0; i < goalTypes.length; ++i) {
                        drawIndicator(g, 12 + i, blockGoals[goalTypes[i]], null, 2, forceDraw, tiles, goalTypes[i], 0);
                    }
                    break;
                }
                case 2: {
                    int missing;
                    if ((missing = comboGoal - comboHits) < 0) {
                        missing = 0;
                    }
                    // Combo size and combos missing are packed for mode 8: size 4 with 2 missing
                    // gives 1026.
                    drawIndicator(g, 7, comboSize * 256 + missing, null, 8, forceDraw, layerId, 4, 0);
                    break;
                }
                case 3: {
                    long timeLeft;
                    // The remaining time gets 500 ms added so the display rounds to the nearest
                    // second.
                    if ((timeLeft = timeLimit - gameTime + 500L) <= 0L) {
                        timeLeft = 0L;
                    }
                    drawIndicator(g, 3, (int) timeLeft, null, 1, forceDraw, layerId, 3, 0);
                    break;
                }
                default:
                    break;
            }
        }

        // An out-of-range goal is reset to 0 so goalNames can be indexed.
        if (goal >= goalNames.length || goal < 0) {
            goal = 0;
        }

        drawIndicator(g, 0, score, null, 2, forceDraw, -1, -1, 5);
        drawIndicator(g, 2, goal, null, 32, forceDraw, -1, -1, 0);

        // Level
        if (isEndlessLevel(level)) {
            drawTextIndicator(g, 1, textTable[76], forceDraw);
        } else if (level == 51) {
            // The ending level shows as level 50.
            drawIndicator(g, 1, 50, null, 16, forceDraw, -1, -1, 0);
        } else if (isTutorialLevel(level)) {
            drawTextIndicator(g, 1, textTable[59], forceDraw);
        } else {
            drawIndicator(g, 1, level, null, 16, forceDraw, -1, -1, 0);
        }

        // Next piece
        int[] preview;
        // Area 4 holds the next-piece preview.
        if ((preview = indicatorAreas[4]) != null) {
            drawPreviewArea(g, layoutX + preview[0] + (layoutWidth - baseWidth) / 2,
                            layoutY + preview[1] + (layoutHeight - baseHeight), preview[2], preview[3], forceDraw);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Returns the key bits held now and clears the soft-key bits, so each soft-key press is seen
     * once.
     */
    private static int readInput() {
        // The key handlers run on the UI thread and hold the canvas while they change keyState.
        synchronized (currentCanvas) {
            int keys = keyState;
            // Soft keys count as pressed for one frame only
            pendingReleases |= 0x2000;
            pendingReleases |= 0x4000;
            keyState &= ~pendingReleases;
            pendingReleases = 0;
            return keys;
        }
    }

    /**
     * Drops every held key bit, so keys still held must be pressed again.
     */
    private static void releaseKeys() {
        keyState = 0;
    }

    /**
     * Stops the game loop and music and keeps the current message, which the pause state shows
     * until resumed.
     */
    public static void pauseGame() {
        synchronized (gameClass) {
            paused = true;
        }

        stopMusic();
        pauseChanged = true;
        pausedText = messageText;
        pausedTitle = messageTitle;
    }

    /**
     * Lets the loop run again; pauseChanged makes updateState open the pause dialog.
     */
    public static void resumeGame() {
        synchronized (gameClass) {
            paused = false;
        }

        pauseChanged = true;
    }

    /**
     * Sets the key bit for a press: number keys first, then game actions for other codes. Device
     * soft-key codes set 0x2000 or 0x4000 unless commands are in use.
     */
    public final synchronized void keyPressed(int keyCode) {
        // With ignoreSoftKeys, codes -6 and -7 are not mapped as direction or fire.
        if (!ignoreSoftKeys || keyCode != -6 && keyCode != -7) {
            switch (keyCode) {
                case KEY_POUND: {
                    keyState |= 0x10000;
                    break;
                }
                case KEY_STAR: {
                    keyState |= 0x8000;
                    break;
                }
                case KEY_NUM2: // Up
                {
                    keyState |= 2;
                    break;
                }
                case KEY_NUM4: // Left
                {
                    keyState |= 4;
                    break;
                }
                case KEY_NUM5: // Fire
                {
                    keyState |= 0x100;
                    break;
                }
                case KEY_NUM6: // Right
                {
                    keyState |= 0x20;
                    break;
                }
                case KEY_NUM8: // Down
                {
                    keyState |= 0x40;
                    break;
                }
                default: {
                    try {
                        switch (currentCanvas.getGameAction(keyCode)) {
                            case UP:
                                keyState |= 2;
                                break;
                            case LEFT:
                                keyState |= 4;
                                break;
                            case RIGHT:
                                keyState |= 0x20;
                                break;
                            case DOWN:
                                keyState |= 0x40;
                                break;
                            case FIRE:
                                keyState |= 0x100;
                                break;
                            default:
                                break;
                        }
                    } catch (Exception ignore) {
                    }
                    break;
                }
            }
        }

        // Soft keys by device-specific key codes
        if ((keyState & ~0x100) == 0 && !useCommands) {
            if (keyCode != -10 && keyCode != 21 && keyCode != -21 && keyCode != -6 && keyCode != -1 && keyCode != 105 && keyCode != -202) {
                if (keyCode == 22 || keyCode == -22 || keyCode == -7 || keyCode == -4 || keyCode == 106 || keyCode == -8 || keyCode == -203) {
                    keyState |= 0x4000;
                }
            } else {
                keyState |= 0x2000;
            }
        }

        // A soft-key press cancels fire, so one press cannot both confirm and fire.
        if ((keyState & 0x6000) != 0 && (keyState & 0x100) != 0) {
            keyState &= ~0x100;
        }
    }

    /**
     * Clears the bit of a released key; soft-key bits are cleared by readInput instead.
     */
    public final synchronized void keyReleased(int keyCode) {
        switch (keyCode) {
            case KEY_POUND:
                keyState &= ~0x10000;
                return;
            case KEY_STAR:
                keyState &= ~0x8000;
                return;
            case KEY_NUM2: // Up
                keyState &= ~2;
                return;
            case KEY_NUM4: // Left
                keyState &= ~4;
                return;
            case KEY_NUM5: // Fire
                keyState &= ~0x100;
                return;
            case KEY_NUM6: // Right
                keyState &= ~0x20;
                return;
            case KEY_NUM8: // Down
                keyState &= ~0x40;
                return;
            default:
                try {
                    switch (currentCanvas.getGameAction(keyCode)) {
                        case UP:
                            keyState &= ~2;
                            break;
                        case LEFT:
                            keyState &= ~4;
                            break;
                        case RIGHT:
                            keyState &= ~0x20;
                            break;
                        case DOWN:
                            keyState &= ~0x40;
                            break;
                        case FIRE:
                            keyState &= ~0x100;
                            return;
                        default:
                            return;
                    }
                } catch (Exception ignore) {
                }
                return;
        }
    }

    /**
     * Creates the screen image on the first painted frame, then hands every paint to paintScreen.
     */
    public final void paint(Graphics g) {
        if (skipPaints != 0) {
            skipPaints--;
            return;
        }
        // General resource init
        if (screenImage == null) {
            screenHeight = currentCanvas.getHeight();
            screenWidth = currentCanvas.getWidth();
            // A configured size of -1 uses the real canvas size.
            if (configWidth == -1) {
                configWidth = screenWidth;
            }
            if (configHeight == -1) {
                configHeight = screenHeight;
            }
            layoutScreen(configWidth, configHeight);

            screenImage = Image.createImage(screenWidth, screenHeight);
            // Until loadResources allocates a second buffer, both buffers share one image and
            // slides stay off.
            transitionsEnabled = false;
            skipTransitions = true;
            bufferImage = screenImage;
            screenGraphics = bufferGraphics = screenImage.getGraphics();
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(screenImage, 0, 0, 20);
        }
        paintScreen(g);
    }

    /**
     * Native soft-key commands set the same bits as device soft-key codes.
     */
    public final synchronized void commandAction(Command command, Displayable displayable) {
        if (command == leftCommand) {
            keyState |= 0x2000;
            return;
        }
        if (command == rightCommand) {
            keyState |= 0x4000;
        }
    }

    /**
     * The game loop runs update and a synchronous repaint about every 10 ms and waits 150 ms per
     * pass while paused. When loopThread no longer names this thread, the MIDlet is destroyed and
     * quits.
     */
    public final void run() {
        Thread t0 = Thread.currentThread();

        while (t0 == loopThread) {
            long now = System.currentTimeMillis();
            if (!paused) {
                update(now);
                currentCanvas.repaint();
                currentCanvas.serviceRepaints();
                try {
                    synchronized (this) {
                        this.wait(10L);
                    }
                } catch (InterruptedException ignore) {
                }
                Thread.yield();
                continue;
            }
            try {
                synchronized (this) {
                    this.wait(150L);
                }
            } catch (InterruptedException ignore) {
            }
            Thread.yield();
        }
        midlet.destroyApp(false);
        midlet.quit();
    }

    public final void hideNotify() {
        // The canvas being hidden pauses the game and music.
        pauseGame();
    }

    public final void showNotify() {
        resumeGame();
    }

    /**
     * Starts the current track from its MIDI resource, creating and prefetching a player when none
     * exists; errors are ignored and the track still counts as playing.
     */
    private static void playMusic() {
        try {
            if (currentTrack != playingTrack) {
                stopMusic();
            }

            if (musicPlayer == null) {
                musicPlayer = Manager.createPlayer(gameClass.getResourceAsStream("/" + currentTrack + ".mid"), "audio/midi");
                musicPlayer.realize();
                musicPlayer.prefetch();
            }

            // A realized player is prefetched before it starts.
            if (musicPlayer.getState() != Player.STARTED) {
                if (musicPlayer.getState() == Player.REALIZED) {
                    musicPlayer.prefetch();
                }
                musicPlayer.start();
            }
        } catch (Exception ignore) {
        }
        playingTrack = currentTrack;
    }

    /**
     * Steps the player down from started through prefetched to closed, then drops it so the next
     * play creates a new one.
     */
    private static void stopMusic() {
        try {
            if (musicPlayer != null) {
                if (musicPlayer.getState() == Player.STARTED) {
                    musicPlayer.stop();
                }
                if (musicPlayer.getState() == Player.PREFETCHED) {
                    musicPlayer.deallocate();
                }
                if (musicPlayer.getState() == Player.REALIZED
                    || musicPlayer.getState() == Player.UNREALIZED) {
                    musicPlayer.close();
                }
            }
        } catch (Exception ignore) {
        }
        musicPlayer = null;
    }
}
