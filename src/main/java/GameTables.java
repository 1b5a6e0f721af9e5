public final class GameTables {
    /**
     * Glyph widths in pixels, read by index.
     */
    public static final int[] glyphWidths = { 6,  6,6,5, 9,6,9, 5,7,7, 6,7,9, 6,7, 7, 6, 6, 7,7, 9, 8,7,6, 9,10, 5, 10,7,6,  10,  6, 6,7,7,6,  8,6,6,  7,6,6, 3,6,5,  3,3,  3,  4,4,  6,6,6, 6,6,6, 6,6,6, 3,6,  7,   3,9,  6,6,6, 6,5,6,5,   6,10, 6,8, 7,  6,6,8,  8,9,  9,    7,  10};
    public static final int[] spriteRise = { 0,20,  0,0,0,  25,0,21,  5,0,  2,0,  5};
    public static final int[] spriteH    = {35,22,  0,0,25, 9,19,15, 30,0,  34,30, 6};
    public static final int[] spriteW    = {27,24,  0,0,22, 23,29,16, 30,0,  30,30, 6};
    /**
     * Per difficulty 1..3, the AI attacks or fires nitro when a roll of 0..10 falls below the
     * entry.
     */
    public static final int[] attackChance = {-1,0,2,7};
    public static final int[] nitroChance  = {-1,0,1,2};
    /**
     * moveCosts, slowSpeeds, baseSpeeds and hitBoxes each hold eight entries, one per index.
     */
    public static final int[] moveCosts = {6,10,1,6,4,2,6,8};
    public static final int[] slowSpeeds = {2,3,2,3,3,2,2,3};
    public static final int[] baseSpeeds = {6,5,5,6,4,5,4,5};
    public static final int[][] hitBoxes = {
        {4,44,58,51,69},
        {4,34,60,39,70},
        {4,49,59,57,68},
        {4,47,67,65,84},
        {4,39,57,46,64},
        {4,49,55,58,68},
        {4,47,75,53,83},
        {4,49,69,55,75}
    };
    public static final int[][] enemyPaths = {
        null, 
        {42,41,42,40}
    };
    public static final int[] rowLimits = {-1,16};
    /**
     * Null rows and the -1 entries in spawnTimes line up for indexes 0, 3 and 7.
     */
    public static final int[][] frameCounts = {
        null,
        {40,42,47,48},
        {45,45,45,45},
        null,
        {24,26,28,32},
        {49,49,50,52},
        {65,62,59},
        null,
        {17,17,17,17}
    };
    public static final int[] spawnTimes = {-1,22,91,-1,24,76,69,-1,23};
    public static final int[] levelFlags = {0,4,4,0,4,4,3,0,4};
    public static final int[] needleWidths = {18,20,19,20,18,18,15,13,10,7,6};
    public static final int[] needlePivots = {13,33,52,73,90,107,122,136,147,154,161};
    /**
     * Entry 0 stays 0 and buildNeedleOffsets must run before use; the offsets start 0, 18, 38, 57.
     */
    public static int[] needleOffsets = new int[needleWidths.length];
    public static final int[] upgradeSteps = {10,23,34};
    public static final int[] nitroSteps = {4,10,16,23,29,34};
    
    /**
     * Each entry is the total width of all earlier needle frames: its x in the needle image.
     */
    public static void buildNeedleOffsets() {
        for (int i = 1; i < needleOffsets.length; i++) {
            needleOffsets[i] = needleOffsets[i-1] + needleWidths[i-1];
        }
    }
}
