/*
 * Holds game settings and progress in static fields, so every screen reads and writes one shared
 * copy without creating an instance. stepTable gives an ordered list of step values for each
 * puzzle kind, chosen by levelIndex. currentLevels records how far along each row the player is,
 * and getLevelValue combines the two. Modes 2 to 4 treat progress as zero and take their limits
 * from LevelData, using modeArg, a column derived from the mode, and the difficulty. levelIndex
 * starts at -1, so setLevelIndex must run before any progress or value lookup.
 */
package se.rx.imageine.frame;

import android.content.res.Configuration;
import android.content.res.Resources;

public class GameState2 {

    /**
     * One row per levelIndex. Rows differ in length, and the matching currentLevels entry is an
     * index into its row. Values rise along each row; for example, row 4 runs 5, 9, 14 up to 35.
     */
    public static final int[][] stepTable = {
            {3, 4, 5, 6, 7, 8, 9, 10, 12},
            {2, 3, 4, 5, 6},
            {4, 6, 8},
            {3, 4, 5, 6, 7},
            {5, 9, 14, 20, 27, 35},
            {2, 4, 6, 8, 10},
            {2, 3, 4, 5, 7, 9},
            {8, 12, 24, 40, 60},
            {4, 6, 8, 10, 12, 14, 16, 18, 21}
    };
    public static boolean sfxEnabled = true;
    public static boolean musicEnabled = true;
    public static boolean vibrateEnabled = false;
    public static boolean hintsEnabled = false;
    public static int[] defaults = {1, 2, 2, 0, 0, 0, 0, 0, 0};
    public static Timer engine;
    /**
     * Sized from stepTable so every levelIndex has one progress slot, and all slots start at 0.
     */
    private static int[] currentLevels = new int[stepTable.length];
    private static GameState savedGame = new GameState();
    /**
     * -1 means no puzzle has been chosen yet, and any array lookup that uses it throws
     * ArrayIndexOutOfBoundsException.
     */
    private static int levelIndex = -1;
    private static int limitType = 4;
    private static int offsetX = 0;
    private static int offsetY = 0;
    private static int mode = 0;
    private static int modeArg = 0;
    private static int limit = 20000;
    private static int count = 0;
    /**
     * There is a single row of three values, so only counterId 20000 is valid in the counter
     * methods.
     */
    private static int[][] counters = {{0, 0, 0}};
    private static int difficulty = 3;
    private static boolean paused = false;
    private static boolean finished = false;
    private static long tickCount = 0L;
    private static int discsControls = 0;
    private static boolean blocksRotation = false;
    private static boolean jigsawRotation = false;
    private static boolean memoryBombs = false;

    public static boolean isFinished() {
        return finished;
    }

    public static void incrementTickCount() {
        // Stops at Long.MAX_VALUE instead of wrapping around to a negative count.
        if (tickCount < Long.MAX_VALUE)
            tickCount++;
    }

    public static boolean isInPlayMode() {
        return mode == 2 || mode == 3 || mode == 4;
    }

    public static boolean isHintsEnabled() {
        return hintsEnabled;
    }

    public static boolean isVibrateEnabled() {
        return vibrateEnabled;
    }

    public static boolean isMusicEnabled() {
        return musicEnabled;
    }

    public static boolean isSfxEnabled() {
        return sfxEnabled;
    }

    public static void setSavedGame(GameState savedGame) {
        GameState2.savedGame = savedGame;
    }

    public static void setPaused(boolean paused) {
        GameState2.paused = paused;
    }

    public static void setFinished(boolean finished) {
        GameState2.finished = finished;
    }

    public static void setLevelIndex(int levelIndex) {
        GameState2.levelIndex = levelIndex;
    }

    public static void setLimitType(int limitType) {
        GameState2.limitType = limitType;
    }

    public static void setBlocksRotation(boolean blocksRotation) {
        GameState2.blocksRotation = blocksRotation;
    }

    public static void setJigsawRotation(boolean jigsawRotation) {
        GameState2.jigsawRotation = jigsawRotation;
    }

    public static int getLevelValue() {
        // Example: levelIndex 4 with progress 2 gives stepTable[4][2] = 14. In modes 2 to 4
        // progress reads as 0, so the row's first value, 5, is returned.
        return stepTable[levelIndex][getLevelProgress()];
    }

    public static int getLevelProgress() {
        // Modes 2, 3 and 4 ignore stored progress, so those runs always use the first step of the
        // row.
        if (mode == 2 || mode == 3 || mode == 4)
            return 0;

        return currentLevels[levelIndex];
    }

    public static int getItemFlag() {
        // Only the puzzle kinds at indices 0, 2 and 8 have an option flag; every other index
        // reports 0.
        switch (levelIndex) {
            case 0: {
                return jigsawRotation ? 1 : 0;
            }
            case 2: {
                return memoryBombs ? 1 : 0;
            }
            case 8: {
                return blocksRotation ? 1 : 0;
            }
        }

        return 0;
    }

    public static int getLevelIndex() {
        return levelIndex;
    }

    public static int getMode() {
        return mode;
    }

    public static int getOffsetY() {
        return offsetY;
    }

    public static int getLimitType() {
        return limitType;
    }

    public static int getModeArg() {
        return modeArg;
    }

    public static int getOffsetX() {
        return offsetX;
    }

    public static int[] getDefaults() {
        return defaults;
    }

    public static int getMoveLimit() {
        // The LevelData column is the mode minus 2, the same mapping getModeCode uses. Any mode
        // outside 2 to 4 throws IllegalStateException, so call this only while isInPlayMode is
        // true.
        switch (mode) {
            case 2: {
                return LevelData.getCellData(modeArg, 0, getDifficulty());
            }
            case 3: {
                return LevelData.getCellData(modeArg, 1, getDifficulty());
            }
            case 4: {
                return LevelData.getCellData(modeArg, 2, getDifficulty());
            }
            default:
                throw new IllegalStateException();
        }
    }

    public static Timer getEngine() {
        return engine;
    }

    public static int[] getCurrentLevels() {
        return currentLevels;
    }

    public static long getTickCount() {
        return tickCount;
    }

    public static boolean hasBlocksRotation() {
        return blocksRotation;
    }

    public static boolean hasJigsawRotation() {
        return jigsawRotation;
    }

    public static GameState getSavedGame() {
        return savedGame;
    }

    /**
     * Same lookup as getMoveLimit, so both always return the same value.
     */
    public static int getTimeLimit() {
        switch (mode) {
            case 2: {
                return LevelData.getCellData(modeArg, 0, getDifficulty());
            }
            case 3: {
                return LevelData.getCellData(modeArg, 1, getDifficulty());
            }
            case 4: {
                return LevelData.getCellData(modeArg, 2, getDifficulty());
            }
            default:
                throw new IllegalStateException();
        }
    }

    public static boolean isPaused() {
        return paused;
    }

    public static void setTickCount(long tickCount) {
        GameState2.tickCount = tickCount;
    }

    public static void incrementCounter(int level, int counterIndex) {
        // Subtracting 20000 maps the id to a row, so an id below 20000 or past the last row throws
        // ArrayIndexOutOfBoundsException.
        counters[level - 20000][counterIndex]++;
    }

    public static int getDiscsControls() {
        return discsControls;
    }

    /**
     * Mode and argument are always set as a pair because getMoveLimit reads both.
     */
    public static void setMode(int mode, int modeArg) {
        GameState2.mode = mode;
        GameState2.modeArg = modeArg;
    }

    public static void setOffset(int offsetX, int offsetY) {
        GameState2.offsetX = offsetX;
        GameState2.offsetY = offsetY;
    }

    public static int getCount() {
        return count;
    }

    public static int getLimit() {
        return limit;
    }

    public static void setSfxEnabled(boolean sfxEnabled) {
        GameState2.sfxEnabled = sfxEnabled;
    }

    public static boolean hasMemoryBombs() {
        return memoryBombs;
    }

    public static int getCounterRowCount() {
        return counters.length;
    }

    public static void setLevelProgress(int level) {
        // Out-of-range values are dropped without an error. For levelIndex 2, whose row is {4, 6,
        // 8}, only 0 to 2 are stored, and 3 leaves progress unchanged.
        if (level >= 0 && level < stepTable[levelIndex].length) {
            currentLevels[levelIndex] = level;
        }
    }

    public static void setMemoryBombs(boolean memoryBombs) {
        GameState2.memoryBombs = memoryBombs;
    }

    public static void setDifficulty(int difficulty) {
        GameState2.difficulty = difficulty;
    }

    public static int getModeCode() {
        // Uses the same mapping as the column in getMoveLimit: modes 2, 3 and 4 become 0, 1 and 2.
        // Any other mode gives -1 instead of throwing.
        switch (mode) {
            case 2:
                return 0;
            case 3:
                return 1;
            case 4:
                return 2;
        }

        return -1;
    }

    public static int getDifficulty() {
        return difficulty;
    }

    public static void setDiscsControls(int discsControls) {
        GameState2.discsControls = discsControls;
    }

    public static void setLimit(int limit, int count) {
        GameState2.limit = limit;
        GameState2.count = count;
    }

    public static void setVibrateEnabled(boolean vibrateEnabled) {
        GameState2.vibrateEnabled = vibrateEnabled;
    }

    public static void setMusicEnabled(boolean musicEnabled) {
        GameState2.musicEnabled = musicEnabled;
    }

    public static void noop(int level) {

    }

    public static int getCounter(int counterId, int index) {
        // Maps the id to a row by subtracting 20000, the same way incrementCounter does.
        return counters[counterId - 20000][index];
    }

    public static void setCounter(int counterId, int value, int index) {
        counters[counterId - 20000][index] = value;
    }

    /**
     * A large or extra large screen, where jigsaw pieces snap from farther away.
     */
    public static boolean isLargeScreen() {
        // Masks out the size bits of the system configuration's screenLayout. The size constants
        // rise from small to extra large, so the >= test accepts both large and extra large.
        return (Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
