/*
 * Runs one two-racer race on a vertically looping tile track, drawn on a MIDP canvas and driven by
 * its own thread. initGame builds the map and racers through loadLevel, then loads the images and
 * the in-race menu. run then calls updateWorld once per fixed frame, which turns key flags or the
 * ai choice into racer targets through applyInput, resolves hits against pooled Effect objects and
 * map objects, moves racers and the camera, and ends the race by pausing and selecting a menu
 * item. render draws either the race view with its HUD or that menu. The key handlers, the
 * visibility callbacks, run and render all share the paused flag, the start-light state and the
 * key flags, and initGame must run before startThread, the key handlers or showNotify use tm,
 * racers, effects or menu.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class RaceScreen
    extends BaseCanvas
    implements Runnable
{

    /**
     * The player's points. addScore adds to it whichever racer caused the event, and at the end of
     * a tour race run adds ten per player result point, or zeroes it when that result is 0, before
     * handing it to the tour.
     */
    public int               score;

    /**
     * Value returned by Midlet.tour.playTurn. The menu's type-60 action maps 0, 1 and 2 to menu
     * ids 47, 50 and 52.
     */
    private int              tourResult;

    /**
     * Created near the end of initGame. Until then loadLevel's stop call fails on null, and that
     * failure is caught there.
     */
    private MidiPlayer       musicPlayer;

    private Midlet           midlet;

    /**
     * The loop in run compares its own thread with this field every frame, so stopThread ends it
     * by setting null. volatile makes that write visible to the game thread.
     */
    private volatile Thread  gameThread        = null;

    /**
     * Set by stopThread to the current time minus timeOffset. startThread subtracts it from the
     * new current time, so the game clock resumes where it stopped.
     */
    private long             lastFrameTime;

    private long             timeOffset;

    /**
     * Key flags are set by keyPressed and cleared by keyReleased or clearKeys. updateWorld reads
     * them once per frame to pick the player's single input.
     */
    private boolean          leftPressed;

    private boolean          rightPressed;

    private boolean          upPressed;

    private boolean          downPressed;

    private boolean          selectPressed;

    /**
     * While true, run skips updateWorld and instead plays the start lights or the end-of-race
     * countdown, and keyPressed ignores driving keys.
     */
    public boolean           paused;

    /**
     * True while the music is stopped, so that showNotify knows to restart musicTrack.
     */
    public boolean           soundPaused;

    /**
     * Top-left corner of the view in map pixels. updateCamera keeps it inside the map width and
     * wraps it by the loop length at the top.
     */
    private int              viewX;

    private int              viewY;

    /**
     * The map of the current race, created by loadLevel. render returns at once while it is null.
     */
    private TileMap          tm;

    /**
     * Left pixel edge of the track: the last column where loadLevel met cell value 13, times
     * CELL_SIZE. ai and collideTerrain use it as a boundary.
     */
    private int              trackLeft;

    /**
     * Right pixel edge of the track: one cell past the last column where loadLevel met cell value
     * 14.
     */
    private int              trackRight;

    /**
     * Scores of the three ai probe boxes: index 0 is left, 1 is centre and 2 is right. ai clears
     * and rebuilds them on every call.
     */
    private int              checks[]          = new int[3];

    /**
     * Left edges of the probe boxes. ai recomputes them on each call from the racer's position.
     */
    private int              aiXpos[]          = new int[3];

    /**
     * Top edges of the probe boxes. Each box lies reach pixels ahead of the racer, and the side
     * boxes sit 5 pixels lower.
     */
    private int              aiYpos[]          = new int[3];

    /**
     * Probe widths. The centre box uses the racer's own width, and the side boxes use probeWidth
     * for the current difficulty.
     */
    private int              aiWidth[]         = new int[3];

    /**
     * Height of one speed-needle cell in sprPointer. drawHud takes the width of each cell from
     * GameTables.needleWidths.
     */
    private final static int ARROW_LENGTH      = 24;

    /**
     * Width and height of one portrait frame in imgHeroes. drawRacerPanel takes frame heroFrame
     * from a horizontal strip.
     */
    private final static int HERO_SIZE         = 42;

    /**
     * Portrait box size used for the panel frame drawn from sprHero and for the x of the energy
     * gauge.
     */
    private final static int PORTRAIT_SIZE     = 46;

    /**
     * Vertical offset of the energy gauges in drawRacerPanel.
     */
    private final static int BOARD_MARGIN      = 5;

    /**
     * -1 means no speech bubble is shown. 0 and 1 name the racer whose side the bubble is drawn
     * from: left for the player, right for the rival.
     */
    private byte             messageType       = -1;

    /**
     * Frames left for the current message. updateWorld counts it down and clears the message when
     * it reaches exactly 0, so a message queued with -1 keeps running negative and stays until
     * clearMessage.
     */
    private int              messageCountdown;

    /**
     * Text of the current bubble. drawMessage makes it taller when it holds a "~" after its first
     * character.
     */
    private String           messageText;

    public Image             sprPointer;

    public Image             sprCapLGButton;

    public Image             sprCapRGButton;

    public Image             sprIndicator;

    public Image             sprHero;

    public Image             sprDamage;

    /**
     * Strip of score-popup cells: cell 0 is the popup's own image, and cell d + 1 shows digit d.
     */
    public Image             sprScoreDigits;

    /**
     * Strip laid out as two marker cells of progressCell pixels, the rival's after the player's,
     * followed by the bar.
     */
    public Image             sprProgress;

    /**
     * Height of sprProgress, also used as the width of each marker cell. It is set in initGame.
     */
    public int               progressCell      = 0;

    public Image             imgLaps;

    /**
     * Anchor of the lap counter, set in initGame from the screen size and the height of the right
     * button image.
     */
    private int              lapsCaptionX;

    private int              lapsCaptionY;

    /**
     * Cell sizes inside imgLaps: a header row 9 pixels high, large current-lap digits CAPTION_CELL
     * wide and CAPTION_LAP_H high, and small digits CAPTION_NUM_W by CAPTION_NUM_H in the row
     * below them.
     */
    private final static int CAPTION_CELL      = 13;

    private final static int CAPTION_LAP_H     = 19;

    private final static int CAPTION_NUM_H     = 10;

    private final static int CAPTION_NUM_W     = 7;

    /**
     * Arrow showing the rival's horizontal position while the rival is off screen. Its size is
     * cached in the three fields below.
     */
    public Image             sprRivalPointer;

    public int               sprRivalPointerW  = 0;

    public int               sprRivalPointerH  = 0;

    public int               sprRivalPointerHalfW = 0;

    /**
     * Small connector drawn between a speech bubble and the panel of the racer who speaks. It is
     * mirrored for the rival.
     */
    public Image             sprMessageLink;

    /**
     * Bubble background, taken from Midlet.messageImage in initGame.
     */
    public Image             sprMessage;

    /**
     * Portrait strips for the player (0) and the rival (1), given to the constructor.
     */
    public Image             imgHeroes[]       = {null, null};

    /**
     * Current portrait frame of each racer. setHeroFrame sets it together with a count in
     * heroFrameTime, and updateWorld counts that down and returns to frame 0 at zero. For example,
     * setHeroFrame(0, 2, 5) shows frame 2 for six updates.
     */
    private int              heroFrame[]       = {0, 0};

    private int              heroFrameTime[]   = {0, 0};

    /**
     * Laps needed to finish, copied from initGame's lapCount.
     */
    private int              laps;

    /**
     * Laps counted so far per racer. moveRacer adds one each time a racer crosses finishLine with
     * racerChecked set.
     */
    private int              lapsCompleted[]   = {0, 0};

    /**
     * Armed when a racer wraps past the top of the loop and disarmed when it crosses finishLine,
     * so each loop counts once. Both start armed.
     */
    private boolean          racerChecked[]    = {true, true};

    /**
     * Pixel y of the finish row. loadLevel finds it in the 12 rows it copies to the top of the
     * map.
     */
    private int              finishLine;

    /**
     * Start-light frame and its lights. Both are set to null once the lights finish, because
     * drawHud stops drawing them after stage 3.
     */
    private Image            imgSemaphoreFrame;

    /**
     * Defaults only. initGame replaces all three semaphore sizes with the sizes of the loaded
     * images.
     */
    private int              semaphoreFrameW   = 86;

    private int              semaphoreFrameH   = 32;

    private int              semaphoreCellSize = 24;

    private Image            imgSemaphore;

    /**
     * Start-light stage from 0 to 3. Each stage lasts 11 frames of run, and 3 means the race is
     * live, which keyPressed and hideNotify check before offering the pause menu.
     */
    private int              semaphoreCurrentCell = 0;

    /**
     * Frames spent in the current light stage. run moves to the next stage when this passes 10.
     */
    private int              semaphoreCellStep = 0;

    /**
     * Sprite sheets indexed by the sheet number that drawActors works out: 0 and 1 for the
     * player's and rival's weapon effects, 8, 10 and 11 by effect kind, and 14 for every bonus.
     */
    private Image            imgSprites[];

    /**
     * Pool of every Effect in play: weapon effects, map hazards, bonuses, sparks and score popups.
     * getFreeEffect reuses dead entries, so the pool only grows.
     */
    private Vector           effects;

    /**
     * Effects that ended during the current update pass. updateWorld handles and empties it right
     * after the pass.
     */
    private Vector           finishedEffects;

    /**
     * The two racers: 0 is the player and 1 is the rival, which ai drives.
     */
    private Racer            racers[];

    /**
     * Lines of /msg.txt, upper-cased. Each racer's lines are found by offset from msgBase.
     */
    private String           msgTexts[];

    /**
     * Index of the "<chN>" marker line for the player's and the rival's character. Offsets 1 to 4
     * give the lines used on a lap, on nitro or a boost pad, on firing, and on hitting hazard
     * types 4 to 6.
     */
    private int              msgBase[]         = {0, 0};

    /**
     * Width of the bar part of sprProgress. progressLenHalf is half of it, so the markers can be
     * placed relative to Midlet.centerX.
     */
    private int              progressLen       = 0;

    private int              progressLenHalf   = 0;

    /**
     * Pixels of forward travel per pixel of marker movement, worked out in initGame from the race
     * length.
     */
    private int              progressStep;

    /**
     * Pixel offset of each racer's marker along the bar. drawRivalPointer also compares the two to
     * decide which racer is ahead.
     */
    private int              progressMarker[]  = {0, 0};

    /**
     * Travel left before the next marker step. moveRacer adds the negative driveSpeed and refills
     * it with progressStep.
     */
    private int              moveProgress[]    = {0, 0};

    /**
     * In-race menu for pause, results and the tour board. A selected value of 0 means no item is
     * shown, and render then draws the race.
     */
    private TextEntryMenu    menu;

    /**
     * Frames spent on a result item. run keeps updating the world for the first 19 frames and
     * settles the result once the count passes 60.
     */
    private int              gameOverCountdown;

    /**
     * Frames until the next random spawn. Counting 150 down and then spawning on the frame at 0
     * gives one spawn every 151 frames.
     */
    private int              spawnCounter      = 150;

    /**
     * Width of the side probes and reach of all probes, by Midlet.difficulty. Entries 1 to 3 are
     * real sizes and entry 0 holds -1.
     */
    private final int        probeWidth[]      = {-1, 10, 15, 20};

    private final int        probeHeight[]     = {-1, 30, 45, 60};

    /**
     * Shared by both racers. After either one drops a low-energy effect, neither drops another for
     * BONUS_RATE frames.
     */
    private int              bonusGenerationCounter;

    /**
     * Chosen at random in initGame and replayed whenever sound is turned back on or the screen is
     * shown again.
     */
    public String            musicTrack;

    /**
     * 336 is 12 rows of CELL_SIZE 28, the rows loadLevel copies to the top of the map.
     * tm.pixelHeight minus this value is the loop length used for every wrap of racers, effects,
     * objects and the camera.
     */
    private final static int SURFACE_HEIGHT    = 336;

    /**
     * Tile edge in pixels. Map and sprite coordinates in the level file are given in cells and
     * multiplied by this.
     */
    private final static int CELL_SIZE         = 28;

    /**
     * Smallest gap moveRacer keeps between a racer and either side of the map.
     */
    private final static int SCREEN_MARGIN     = 3;

    /**
     * Inputs that applyInput understands. ai returns one of them or -1, and the player's key flags
     * map onto them.
     */
    private final static int INPUT_NITRO       = 0;

    private final static int INPUT_WEAPON      = 1;

    private final static int INPUT_LEFT        = 2;

    private final static int INPUT_RIGHT       = 3;

    private final static int INPUT_BRAKE       = 4;

    /**
     * Most negative driveSpeed allowed. Negative is forward, because moveRacer moves racers up the
     * map. updateWorld clamps to it after each a.update, and drawHud maps it to needle cell 19.
     */
    private final static int TOP_SPEED         = -24;

    /**
     * Boost cap. The HUD scales boost onto 32 pixels, and both ai and the bonus spawner treat
     * anything under half of it as low.
     */
    private final static int BOOST_MAX         = 1000;

    private final static int upgradeMAX        = 3;

    private final static int nitroBoostMAX     = 6;

    private final static int energyMAX         = 100;

    /**
     * Frames between low-energy drops, counted in bonusGenerationCounter.
     */
    private final static int BONUS_RATE        = 10;

    /**
     * Only stores the portraits and marks the screen as loading and suspended. The race itself is
     * built later by initGame.
     */
    public RaceScreen(Midlet midlet, Image playerAvatar, Image rivalAvatar)
    {

        this.midlet = midlet;

        // Stays true until initGame finishes. keyPressed only clears Midlet.loading once this flag
        // is false, so a key press cannot dismiss the loading screen too early.
        Midlet.loadingInProgress = true;

        setSuspended(true);

        gameOverCountdown = 0;

        imgHeroes[0] = playerAvatar;

        imgHeroes[1] = rivalAvatar;

    }

    /**
     * Builds a race: reads the message lines, loads the map and racers, loads the images and
     * creates the menu, places the camera, sizes the progress bar and starts the music. scenario
     * picks the map file, a theme of -1 keeps the map's own theme, and hero and rival are racer
     * kinds.
     */
    public final void    initGame(byte scenario, int theme, byte lapCount, int hero, int rival)
    {

        requestRepaint();

        effects = new Vector();

        finishedEffects = new Vector();

        // Each line is compared with the markers before it is upper-cased in the same pass, so the
        // markers must appear in msg.txt as "<ch" plus the number. A missing marker leaves that
        // base at 0.
        msgTexts = TextLoader.readLines("/msg.txt");

        for (int i = 0; i < msgTexts.length; i++)
        {

            if (msgTexts[i].compareTo("<ch" + hero + ">") == 0)
            {

                msgBase[0] = i;

            }

            if (msgTexts[i].compareTo("<ch" + rival + ">") == 0)
            {

                msgBase[1] = i;

            }

            msgTexts[i] = msgTexts[i].toUpperCase();

        }

        laps = lapCount;

        // loadLevel has to run before the images below, because the path of sheet 11 uses tm.theme
        // and the camera set-up uses racers[0].
        loadLevel(scenario, theme, hero, rival);

        try
        {

            // Load all objects resources
            imgSprites = new Image[15];

            sprPointer = Image.createImage("/images/Iarrow.png");

            sprCapLGButton = Image.createImage("/images/Iprib0.png");

            sprCapRGButton = Image.createImage("/images/Iprib1.png");

            sprIndicator = Image.createImage("/images/IpribInd.png");

            sprProgress = Image.createImage("/images/Iprogr.png");

            imgLaps = Image.createImage("/images/Ilaps.png");

            sprRivalPointer = Image.createImage("/images/Ipoint.png");

            sprMessageLink = Image.createImage("/images/ImsgLink.png");

            // Sheet 11 is drawn for the moving kind-11 hazards that loadLevel places, and it
            // changes with the theme.
            imgSprites[11] = Image.createImage("/images/"
                    + TileMap.THEME_CODES[tm.theme] + "_obj11.png");

            // The quick race's map chooses its own theme, so its loading screen's background comes
            // from here.
            if (theme == -1)
            {

                Midlet.levelSplash = Image.createImage("/splash/b" + TileMap.THEME_CODES[tm.theme] + ".png");

            }

            imgSemaphoreFrame = Image.createImage("/images/svet.png");

            imgSemaphore = Image.createImage("/images/lights.png");

            // Kinds 2 and 3 get no sheet here, since fireWeapon creates no effect for them.
            if (hero != 2 && hero != 3)
            {

                imgSprites[0] = Image.createImage("/images/sp" + hero
                        + ".png");

            }

            if (rival != 2 && rival != 3)
            {

                imgSprites[1] = Image.createImage("/images/sp" + rival
                        + ".png");

            }

            // Sheets 8 and 10 are drawn for kind-8 sparks and kind-10 low-energy drops, which any
            // racer can produce.
            imgSprites[8] = Image.createImage("/images/sp8.png");

            imgSprites[10] = Image.createImage("/images/sp10.png");

            sprScoreDigits = Image.createImage("/images/scrf.png");

            sprDamage = Image.createImage("/images/Idmg.png");

            // lapsCaptionX and lapsCaptionY anchor drawLapCounter near the bottom-right corner,
            // over the right button image.
            lapsCaptionX = Midlet.screenWidth - 14 - 4;

            lapsCaptionY = Midlet.screenHeight - sprCapRGButton.getHeight()
                    + 6;

            // progressCell is taken from the strip's height and is used as both height and width
            // of each marker cell.
            progressCell = sprProgress.getHeight();

            sprRivalPointerW = sprRivalPointer.getWidth();

            sprRivalPointerH = sprRivalPointer.getHeight();

            sprRivalPointerHalfW = sprRivalPointerW / 2;

            sprMessage = Midlet.messageImage;

            sprHero = Midlet.rampImage;

            imgSprites[14] = Midlet.spriteSheet;

            semaphoreFrameW = imgSemaphoreFrame.getWidth();

            semaphoreFrameH = imgSemaphoreFrame.getHeight();

            // The light image holds two cells side by side, so a cell is half its width.
            // drawStartLights only draws stages 0 and 1.
            semaphoreCellSize = imgSemaphore.getWidth() / 2;

            // In-race menu read from /gamemenu.txt. It serves the pause, result and tour-board
            // items, and its callbacks reach this screen through owner.
            menu = new TextEntryMenu(this)
            {

                private final RaceScreen owner;
                {
                    owner = RaceScreen.this;
                    init(owner.midlet, 0, "/gamemenu.txt", "/gamemenu.str", true);
                }

                // Follows a toggle that has already been applied to Midlet.qSoundOn: it stops the
                // music or restarts musicTrack, and records which in soundPaused.
                public final void onSoundToggled()
                {

                    if (!Midlet.qSoundOn)
                    {

                        owner.musicPlayer.stop();

                        System.out.println("paused");

                        owner.soundPaused = true;

                    }
                    else
                    {

                        System.out.println("resumed");

                        owner.musicPlayer.playMidi(owner.musicTrack);

                        owner.soundPaused = false;

                    }

                }

                // Acts on the type of the selected item. Type 50 resumes the race, types 112 to
                // 115 jump to fixed items, children of a type-61 item step to the next item, and
                // type 60 leaves for the main menu.
                public final void onAction()
                {

                    // Resuming clears the key flags because keyReleased ignores releases while
                    // paused, so a key let go during the pause could otherwise stay pressed.
                    if (itemTypes[selected] == 50)
                    {

                        owner.paused = false;

                        owner.clearKeys();

                        owner.clearMessage();

                        owner.menu.selected = 0;

                        return;

                    }
                    else if (itemTypes[selected] == 112)
                    {

                        selectItem(7);

                        return;

                    }
                    else if (itemTypes[selected] == 113)
                    {

                        selectItem(12);

                        return;

                    }
                    else if (itemTypes[selected] == 114)
                    {

                        selectItem(17);

                        return;

                    }
                    else if (itemTypes[selected] == 115)
                    {

                        selectItem(15);

                        return;

                    }
                    else if (itemTypes[itemParent[selected]] == 61)
                    {

                        // Items under a type-61 parent move on to the next item index.
                        selectItem(++selected);

                        return;

                    }
                    else if (itemTypes[selected] == 60)
                    {

                        int returnTo = 0;

                        System.out.println("tourResult=" + owner.tourResult);

                        // A tourResult other than 0, 1 or 2 leaves returnTo at 0.
                        switch (owner.tourResult)
                        {

                            case 0:
                                returnTo = 47;
                                break;
                            case 1:
                                returnTo = 50;
                                break;
                            case 2:
                                returnTo = 52;
                                break;

                        }

                        // With tourResult 1, for example, the player returns to menu 50.
                        owner.midlet.showMenu((byte) returnTo);

                        return;

                    }
                    else
                    {

                        System.out.println("Unknown node type:"
                                + itemTypes[selected]);

                        return;

                    }

                }

                // Draws the body of the menu according to the parent of the selected item: the
                // choice list for children of item 1, a text page for parent type 117, the result
                // picture and label for types 55 to 57, and the round board for type 61.
                public final void paintCustom(Graphics g)
                {

                    byte nodeType = itemTypes[itemParent[selected]];

                    if (itemParent[selected] == 1)
                    {

                        drawChoices(g);

                    }
                    else if (nodeType == 117)
                    {

                        paintPage(g);

                    }
                    else if (nodeType == 55 || nodeType == 56 || nodeType == 57)
                    {

                        // winImage is used for type 55 and loseImage for types 56 and 57. Either
                        // one is centred horizontally with its bottom 9 pixels above the centre
                        // line, where the label is drawn.
                        if (Midlet.winImage != null && Midlet.loseImage != null)
                        {

                            g.drawImage((nodeType == 55) ? Midlet.winImage
                                    : Midlet.loseImage, Midlet.centerX
                                    - ((nodeType == 55) ? Midlet.winImage
                                            : Midlet.loseImage).getWidth()
                                    / 2, Midlet.centerY
                                    - 9
                                    - ((nodeType == 55) ? Midlet.winImage
                                            : Midlet.loseImage).getHeight(), 0);

                        }

                        Midlet.fontRenderer.drawText(g, itemLabels[selected],
                                Midlet.centerX, Midlet.centerY, 1, false);

                    }
                    else if (nodeType == 61)
                    {

                        drawRoundBoard(g);

                    }
                    else
                    {

                        System.out.println("cur:" + selected);

                        System.out.println("node type:" + itemTypes[selected]);

                        System.out.println("parent node type:"
                                + itemTypes[itemParent[selected]]);

                        return;

                    }

                }

                // Draws the title, then five separator lines spaced 2 * (9 + lineHeight) apart,
                // with the tour's match log left-aligned and its score log right-aligned inside a
                // 130-pixel column. The selected item is painted at the bottom of the content.
                private void drawRoundBoard(Graphics g)
                {

                    int boardTitleY = top + 9;

                    Midlet.fontRenderer.drawText(g,
                            Midlet.interfaceTexts[Midlet.menuIndex + 12],
                            Midlet.centerX, boardTitleY, 1, false);

                    // The first separator sits two text rows of 9 + lineHeight below the title.
                    // Each line is drawn one lineHeight above its row, so the text rows fall
                    // between the lines.
                    int boardTitleSeparatorY = boardTitleY + (9 + Midlet.fontRenderer.lineHeight) * 2;

                    g.setColor(90, 130, 175);

                    for (int i = 0; i < 5; i++)
                    {

                        int y = boardTitleSeparatorY + i * (9 + Midlet.fontRenderer.lineHeight) * 2;

                        g.drawLine(Midlet.centerX - 65, y
                                - Midlet.fontRenderer.lineHeight, Midlet.centerX + 65
                                - 1, y - Midlet.fontRenderer.lineHeight);

                    }

                    Midlet.fontRenderer.drawText(g, Midlet.tour.matchLog,
                            Midlet.centerX - 65 + 5, boardTitleSeparatorY, 0,
                            false);

                    Midlet.fontRenderer.drawText(g, Midlet.tour.scoreLog,
                            Midlet.centerX + 65 - 5, boardTitleSeparatorY, 2,
                            false);

                    paintItemAt(g, left, top + contentHeight - itemHeight
                            - Midlet.itemSpacing, selected);

                }

                // Bottom-aligns the siblings of the selected item that are not skipped. The first
                // row starts count rows above the content bottom, one row per item. For example,
                // three siblings with itemHeight 20 and spacing 4 start 72 pixels above the
                // bottom.
                private void drawChoices(Graphics g)
                {

                    int y = top + contentHeight - (itemHeight + Midlet.itemSpacing)
                            * countInGroup(itemParent[selected]);

                    // The scan starts at 1 because item 0 is the "no menu" state, in which the
                    // race view is drawn.
                    for (int i = 1; i <= itemCount; i++)
                    {

                        if (itemParent[i] == itemParent[selected]
                                && !isSkipped(i))
                        {

                            byte nodeType = itemTypes[i];

                            String suffix = null;

                            // Item type 11 gets the on or off text as a suffix, matching
                            // Midlet.qSoundOn.
                            if (nodeType == 11)
                            {

                                if (Midlet.qSoundOn)
                                {

                                    suffix = owner.midlet.menuTexts[onTextIndex];

                                }
                                else
                                {

                                    suffix = owner.midlet.menuTexts[offTextIndex];

                                }

                            }

                            paintItem(g, left, y, i, suffix);

                            y += itemHeight + Midlet.itemSpacing;

                        }

                    }

                }

                public final void onUnhandledKey(int key)
                {}

                // Sets contentHeight in rows of itemHeight plus spacing for the group being
                // entered: 5, 4, 9 or 3 rows. When the previous item was type 60 or a child of a
                // type-61 item, it puts selected back to prev and lays the menu out again.
                public final void onItemChanged(int prev)
                {

                    if (itemParent[selected] == 1)
                    {

                        contentHeight = 5 * (itemHeight + Midlet.itemSpacing);

                    }
                    else if (itemTypes[itemParent[selected]] == 117)
                    {

                        contentHeight = 4 * (itemHeight + Midlet.itemSpacing);

                    }
                    else if (itemTypes[prev] == 60
                            || itemTypes[itemParent[prev]] == 61)
                    {

                        selected = prev;

                        contentHeight = 9 * (itemHeight + Midlet.itemSpacing);

                        layout();

                    }
                    else if (itemTypes[itemParent[selected]] == 55
                            || itemTypes[itemParent[selected]] == 56)
                    {

                        contentHeight = 3 * (itemHeight + Midlet.itemSpacing);

                    }

                }

            };

        }
        catch (Exception ex)
        {

            System.out.println("ERROR: Lost image!");

            ex.printStackTrace();

        }

        // Snaps the camera onto the player (x and y both false), then shifts it 20 right and 20
        // up. During the start lights run eases it back one pixel per frame on each axis, which
        // takes 20 of the 33 light frames.
        updateCamera(racers[0], false, false);

        viewX += 20;

        viewY -= 20;

        // run plays the start lights only while paused is true, and the last light stage turns it
        // off.
        paused = true;

        // Total forward distance of the race: the lap count times the loop length.
        long raceLength = lapCount * (tm.pixelHeight - SURFACE_HEIGHT);

        progressLen = sprProgress.getWidth() - progressCell * 2;

        progressLenHalf = progressLen / 2;

        // For example, 3 laps of a 1000-pixel loop with a 100-wide strip of 8-pixel cells give
        // progressLen 84 and a step of 3000 / 76 = 39. The player's marker then ends near 77
        // pixels, so the 8-pixel marker finishes at about the bar's right end.
        progressStep = (int) (raceLength / (progressLen - progressCell));

        if (Midlet.rnd(0, 10) > 5)
        {

            musicTrack = "/sounds/mus1";

        }
        else
        {

            musicTrack = "/sounds/mus2";

        }

        // musicPlayer is first created here. The stop call in loadLevel, made earlier, meets null
        // on the first race, and its catch absorbs the resulting exception.
        musicPlayer = new MidiPlayer();

        if (Midlet.qSoundOn)
        {

            musicPlayer.playMidi(musicTrack);

            soundPaused = false;

        }
        else
        {

            soundPaused = true;

        }

        // Loading is finished, so the next key press in keyPressed can clear Midlet.loading and
        // show the race.
        Midlet.loadingInProgress = false;

        requestRepaint();

    }

    /**
     * Drops the map, menu, images and racers and requests garbage collection. Any exception is
     * swallowed, so a partial release is silent. Afterwards render returns at once because tm is
     * null.
     */
    public final void    releaseResources()
    {

        try
        {

            tm.release();

            tm = null;

            menu = null;

            sprPointer = null;

            sprCapLGButton = null;

            sprCapRGButton = null;

            sprIndicator = null;

            imgLaps = null;

            sprProgress = null;

            sprRivalPointer = null;

            sprMessage = null;

            sprMessageLink = null;

            imgHeroes[0] = null;

            imgHeroes[1] = null;

            for (int i = 0; i < imgSprites.length; i++)
            {

                imgSprites[i] = null;

            }

            imgSemaphoreFrame = null;

            imgSemaphore = null;

            racers[0] = null;

            racers[1] = null;

            racers = null;

            sprDamage = null;

            System.gc();

        }
        catch (Exception e)
        {}

    }

    /**
     * Clears score, counters, laps, progress, portrait frames, key flags and the message so the
     * same map can be raced again. Racer and effect state are left as they are.
     */
    public final void    reset()
    {

        score = tourResult = gameOverCountdown = bonusGenerationCounter = 0;

        semaphoreCurrentCell = semaphoreCellStep = 0;

        spawnCounter = 150;

        paused = false;

        clearKeys();

        clearMessage();

        // Every lap flag is armed again, as at the start of a race.
        for (int i = 0; i < 2; i++)
        {

            lapsCompleted[i] = moveProgress[i] = progressMarker[i] = heroFrame[i] = heroFrameTime[i] = 0;

            racerChecked[i] = true;

        }

    }

    /**
     * Starts a fresh game thread and rebases timeOffset, so the time saved by stopThread carries
     * on. Being synchronized orders it with stopThread.
     */
    public final synchronized void startThread()
    {

        gameThread = new Thread(this);

        gameThread.start();

        timeOffset = System.currentTimeMillis() - lastFrameTime;

    }

    /**
     * Saves the elapsed game time and clears gameThread. The loop notices this at its next check
     * and exits, but this method does not wait for it. Errors when stopping the music are ignored.
     */
    public final synchronized void stopThread()
    {

        lastFrameTime = System.currentTimeMillis() - timeOffset;

        gameThread = null;

        try
        {

            musicPlayer.stop();

        }
        catch (Exception e)
        {}

    }

    /**
     * The game loop, aiming for one pass every Midlet.frameTime ms. While Midlet.loading is set it
     * only ticks. When the screen is shown and not paused it updates and repaints. Otherwise it
     * animates the start lights or, while a result item is selected, counts down and reports the
     * result. Any exception ends the loop after printing a trace.
     */
    public final void    run()
    {

        Thread thisThread = Thread.currentThread();

        try
        {

            while (thisThread == gameThread)
            {

                long start = System.currentTimeMillis();

                if (!Midlet.loading)
                {

                    if (isShown() && !paused)
                    {

                        updateWorld();

                        requestRepaint();

                    }
                    else
                    {

                        // A light stage changes once semaphoreCellStep passes 10, so each stage
                        // lasts 11 frames and all three together last 33.
                        if (semaphoreCurrentCell < 3 && !Midlet.loading)
                        {

                            // Semaphore animation playing
                            semaphoreCellStep++;

                            if (semaphoreCellStep > 10)
                            {

                                semaphoreCurrentCell++;

                                semaphoreCellStep = 0;

                                if (semaphoreCurrentCell >= 3)
                                {

                                    //Semaphore is over.
                                    imgSemaphoreFrame = null;

                                    imgSemaphore = null;

                                    paused = false;

                                }

                            }

                            //And update camera to look at player racer
                            updateCamera(racers[0], true, true);

                            requestRepaint();

                        }
                        else
                        {

                            // A non-zero selection means a menu item is shown. Only the result
                            // items 55 to 57 drive the end-of-race countdown.
                            if (menu.selected != 0)
                            {

                                if (menu.itemTypes[menu.selected] == 55
                                        || menu.itemTypes[menu.selected] == 56
                                        || menu.itemTypes[menu.selected] == 57)
                                {

                                    gameOverCountdown++;

                                    // Once past 60 frames, a race outside a tour returns to menu
                                    // 2. In a tour the race is scored, recorded through playTurn
                                    // and saved.
                                    if (gameOverCountdown > 60)
                                    {

                                        if (Midlet.tour == null)
                                        {

                                            midlet.showMenu((byte) 2);

                                        }
                                        else
                                        {

                                            // result1 and result2 are the player's and the rival's
                                            // result points. Type 55 gives the player 3 and the
                                            // rival 1 unless the rival ran out (state 2).
                                            // Otherwise the player gets 1 and the rival 3, each
                                            // only if not out. For example, type 55 with score 40
                                            // gives 40 + 30 = 70.
                                            int result1 = 0;

                                            int result2 = 0;

                                            if (menu.itemTypes[menu.selected] == 55)
                                            {

                                                result1 = 3;

                                                if (racers[1].state != 2)
                                                {

                                                    result2 = 1;

                                                }

                                            }
                                            else
                                            {

                                                if (racers[0].state != 2)
                                                {

                                                    result1 = 1;

                                                }

                                                if (racers[1].state != 2)
                                                {

                                                    result2 = 3;

                                                }

                                            }

                                            score += (result1 * 10);

                                            // A player left with no result points, having run out
                                            // of boost or energy, is reported with a score of 0.
                                            if (result1 == 0)
                                            {

                                                score = 0;

                                            }

                                            tourResult = Midlet.tour.playTurn(racers[1].kind, score, result1, result2);

                                            Midlet.tour.save();

                                            // Passes item 26 as the previous item to
                                            // onItemChanged, whose type checks decide whether
                                            // selected is set to 26 and the menu laid out again.
                                            menu.onItemChanged(26);

                                        }

                                    }
                                    else if (gameOverCountdown < 20)
                                    {

                                        updateWorld();

                                    }

                                }

                                requestRepaint();

                            }

                        }

                    }

                }

                long timer = 0;

                // This keeps a fixed frame time of Midlet.frameTime ms. wait must hold the lock on
                // this, and a late frame only yields.
                if ((timer = System.currentTimeMillis() - start) < Midlet.frameTime)
                {

                    synchronized (this)
                    {

                        wait(Midlet.frameTime - timer);

                    }

                }
                else
                {

                    Thread.yield();

                }

            }

        }
        catch (Exception e)
        {

            System.out.println("exception in run: " + e);

            e.printStackTrace();

        }

    }

    /**
     * Returns the rival's kind if the rival has finished (state 1), and the player's kind
     * otherwise.
     */
    public final int getRank()
    {

        if (racers[1].state == 1)
        {

            return racers[1].kind;

        }
        else
        {

            return racers[0].kind;

        }

    }

    /**
     * Adds value to the player's score whichever racer triggered the event, and shows a kind-12
     * popup with the value at the player's centre. drawScorePopup renders it, and updateWorld
     * makes it rise.
     */
    private void addScore(int value)
    {

        score += value;

        Effect a = getFreeEffect();

        a.reset(racers[0].posX + racers[0].centerOffset, racers[0].posY + racers[0].height / 2,
                12, value, 0, 20);

    }

    /**
     * Shows portrait frame frame for racer avatarID for time updates before updateWorld returns it
     * to frame 0.
     */
    private void setHeroFrame(int avatarID, int frame, int time)
    {

        heroFrame[avatarID] = frame;

        heroFrameTime[avatarID] = time;

    }

    /**
     * Creates the weapon effect that fits racer num's kind, then shows portrait frame 1 and may
     * show the character's firing line. Effects are created with num as the fourth reset argument,
     * which collideActors reads back as speed to skip the owner.
     */
    private void fireWeapon(int num)
    {

        Racer a = racers[num];

        // x centres the effect on the racer using the effect's sprite width from
        // GameTables.spriteW.
        int x = a.posX + a.centerOffset - GameTables.spriteW[a.kind] / 2;

        // Kind 0 fires sideways at the opponent. The effect goes left of the racer with direction
        // 0 if the opponent is wholly to the left, right of it with direction 1 if the opponent is
        // wholly to the right, and otherwise centred at two thirds of the racer's height.
        if (a.kind == 0)
        {

            int dir = 0;

            int effectX;

            if (racers[(num + 1) % 2].posX + racers[(num + 1) % 2].width < a.posX)
            {

                effectX = a.posX - GameTables.spriteW[a.kind];

            }
            else if (racers[(num + 1) % 2].posX > a.posX + racers[num].width)
            {

                effectX = a.posX + racers[num].width;

                dir = 1;

            }
            else
            {

                effectX = a.posX + (a.width - GameTables.spriteW[a.kind]) / 2;

            }

            Effect s = getFreeEffect();

            s.reset(effectX, a.posY + a.height * 2 / 3, a.kind, num, dir, 30);

        }
        else if (a.kind == 1)
        {

            Effect s = getFreeEffect();

            // Kind 1 starts centred on the racer at its top edge.
            s.reset(x, a.posY, a.kind, num, 0, 30);

        }
        else if (a.kind == 5)
        {

            Effect s = getFreeEffect();

            // Kind 5 starts centred on the racer, half its own height above the racer's top.
            s.reset(x, a.posY - GameTables.spriteH[a.kind] / 2, a.kind, num, 0, 30);

        }
        else
        {

            // Kind 2 has no effect here, and kind 3 jumps instead. Kind 6 places one effect at the
            // racer's middle with a count of 500 instead of 30. Kind 7 places two effects, one
            // flush with each side of the racer.
            if (a.kind == 2)
            {}
            else if (a.kind == 3)
            {

                a.jump(50);

            }
            else if (a.kind == 6)
            {

                Effect s = getFreeEffect();

                s.reset(x, a.posY + a.height / 2, a.kind, num, 0, 500);

            }
            else if (a.kind == 7)
            {

                Effect s = getFreeEffect();

                s.reset(a.posX, a.posY - GameTables.spriteH[a.kind] / 2, a.kind, num,

                        0, 30);

                s = getFreeEffect();

                s.reset(a.posX + a.width - GameTables.spriteW[a.kind], a.posY - GameTables.spriteH[a.kind] / 2, a.kind,

                        num, 0, 30);

            }

        }

        setHeroFrame(num, 1, 30);

        showMessage(msgTexts[msgBase[num] + 3], num, 15);

    }

    /**
     * Effects are pooled. A dead one is reused before a new one is added, so the pool never shrinks
     * and its order stays stable while iterating.
     */
    private Effect getFreeEffect()
    {

        // The pool is scanned from the start, so the lowest-indexed dead effect is reused first.
        for (int i = 0; i < effects.size(); i++)
        {

            Effect s = (Effect) effects.elementAt(i);

            if (!s.alive)
            {

                return s;

            }

        }

        // A new effect starts zeroed and is added at the end of the pool. Each caller sets it up
        // straight away with reset.
        Effect s = new Effect(0, 0, 0, 0, 0, 0);

        effects.addElement(s);

        return s;

    }

    /**
     * Places a map sprite as a bonus effect of kind 14 plus type at cell (col, row), owned by no
     * racer (-1). Types 3 and 4 become an upgrade for the player's or the rival's kind, and type 5
     * becomes 16. For example, type 3 with player kind 2 gives kind 19, which collideActors grants
     * only to a kind-2 racer, and type 5 gives kind 30, the reserve bonus.
     */
    private void addSprite(int col, int row, int type)
    {

        if (type == 3)
        {

            type = racers[0].kind + 3;

        }
        else if (type == 4)
        {

            type = racers[1].kind + 3;

        }
        else if (type == 5)
        {

            type = 16;

        }

        Effect s = getFreeEffect();

        s.reset(col * CELL_SIZE, row * CELL_SIZE, 14 + type, -1, 0,

                -1);

    }

    /**
     * Turns one input into racer state: nitro, forward or brake target speed, steering and the
     * weapon. It is called once per racer per frame, and -1 means no input.
     */
    private void applyInput(int num, int input)
    {

        Racer a = racers[num];

        // Racers in mode 2 with no mode time left, and kind 2 in mode 5, ignore all input this
        // frame.
        if ((a.mode == 2 && a.modeTimer == 0)
                || (a.mode == 5 && a.kind == 2))
        {

            return;

        }

        if (input == INPUT_NITRO)
        {

            // Nitro needs a charge, no cooldown, and neither mode 5 nor a grounded racer in mode
            // 4. A shove sets a 20-frame cooldown, and the player earns 3 points for it.
            if (a.mode != 5 && a.nitro > 0 && !(a.mode == 4 && a.grounded) && a.cooldown == 0)
            {

                a.shove(30, true);

                setHeroFrame(num, 1, 25);

                if (num == 0)
                {

                    addScore(3);

                }

                showMessage(msgTexts[msgBase[num] + 2], num, 15);

                a.cooldown = 20;

            }

        }

        // The default target is always set, and INPUT_BRAKE then overrides it. Any other input,
        // including -1, leaves the racer at its base forward speed.
        if (a.mode != 4)
        {

            a.targetSpeed = -GameTables.baseSpeeds[a.kind];

        }
        else
        {

            a.targetSpeed = -GameTables.slowSpeeds[a.kind];

        }

        if (input == INPUT_BRAKE)
        {

            a.targetSpeed = GameTables.baseSpeeds[a.kind];

        }

        // In mode 6, steering input is applied only when Midlet.rnd(0, 10) returns less than 2,
        // and steer is otherwise kept as it was.
        if (a.mode != 6 || Midlet.rnd(0, 10) < 2)
        {

            if (input == INPUT_LEFT)
            {

                a.steer = -GameTables.baseSpeeds[a.kind];

                // Steering left starts a sideways speed of a third of the drive speed, unless the
                // racer is already moving left. For example, driveSpeed -15 gives horizSpeed -5.
                if (a.horizSpeed >= 0)
                {

                    a.horizSpeed = -Math.abs(a.driveSpeed / 3);

                }

            }
            else if (input != INPUT_RIGHT)
            {

                // Any input that is neither left nor right stops sideways motion. Mode 6 keeps its
                // steer.
                if (a.mode != 6)
                {

                    a.steer = 0;

                }

                a.horizSpeed = 0;

            }

            if (input == INPUT_RIGHT)
            {

                // Steering right mirrors the left case: driveSpeed -15 gives horizSpeed 5 unless
                // the racer is already moving right.
                a.steer = GameTables.baseSpeeds[a.kind];

                if (a.horizSpeed <= 0)
                {

                    a.horizSpeed = Math.abs(a.driveSpeed / 3);

                }

            }

        }

        if (input == INPUT_WEAPON)
        {

            // Attacks need a.tryAttack() to be true, and only the player earns the 5 points.
            if (a.tryAttack())
            {

                fireWeapon(num);

                if (num == 0)
                {

                    addScore(5);

                }

            }

        }

    }

    /**
     * Chooses racer num's input by scoring three probe boxes ahead of it for map objects, track
     * edges, bonuses and the opponent, then steering toward the best box. If the centre wins it
     * may choose nitro or the weapon. Returns INPUT_LEFT, INPUT_RIGHT, INPUT_NITRO, INPUT_WEAPON
     * or -1.
     */
    private int  ai(int num)
    {

        Racer a = racers[num];

        // These are per-object-type weights added when an object falls in a probe box; negative
        // values mean avoid. The array is indexed by tm.objTypes, so object types above 15 would be
        // out of range.
        int[] behaviour = {-8, -6, 4, 2, -8, -10, -10, 0, 0, 0, 0, 0, 0, 0, 0, 0};

        for (int i = 0; i < 3; i++)
        {

            checks[i] = 0;

        }

        // For example, at difficulty 2 the probes reach 45 pixels ahead and the side boxes are 15
        // wide. The left box spans posX - 20 to posX - 5, the centre box starts at posX - 2 with
        // the racer's width, and the right box begins 5 pixels past the racer.
        int reach = probeHeight[Midlet.difficulty];

        aiWidth[0] = probeWidth[Midlet.difficulty];

        aiWidth[1] = a.width;

        aiWidth[2] = probeWidth[Midlet.difficulty];

        aiXpos[0] = a.posX - aiWidth[0] - 5;

        aiXpos[1] = a.posX - 2;

        aiXpos[2] = a.posX + a.width + 5;

        aiYpos[0] = a.posY + 5 - reach;

        aiYpos[1] = a.posY - reach;

        aiYpos[2] = a.posY + 5 - reach;

        boolean speedbump = false;

        for (int i = 0; i < tm.objectCount; i++)
        {

            int objTypeID = tm.objTypes[i];

            int objXpos = tm.objX[i];

            int objYpos = tm.objY[i];

            for (int k = 0; k < 3; k++)
            {

                boolean coll = false;

                if (Collision.overlaps(objXpos, objYpos,
                        tm.objW[objTypeID], tm.objH[objTypeID], aiXpos[k],
                        aiYpos[k], aiWidth[k], reach))
                {

                    coll = true;

                }
                else
                {

                    // Objects below the loop length are also tested at their copy one loop length
                    // up, matching the copied rows at the top of the map.
                    if (objYpos > tm.pixelHeight - SURFACE_HEIGHT)
                    {

                        if (Collision.overlaps(objXpos, objYpos
                                - (tm.pixelHeight - SURFACE_HEIGHT),
                                tm.objW[objTypeID], tm.objH[objTypeID],
                                aiXpos[k], aiYpos[k], aiWidth[k], reach))
                        {

                            coll = true;

                        }

                    }

                }

                if (coll)
                {

                    // A type-3 object in the centre probe marks a speed bump, which can trigger
                    // nitro later on.
                    if (k == 1)
                    {

                        if (objTypeID == 3)
                        {

                            speedbump = true;

                        }

                    }

                    checks[k] += behaviour[objTypeID];

                }

            }

        }

        // Edge scoring: a probe touching the strip outside trackLeft or trackRight loses 4.
        // Otherwise, one reaching into the 50 pixels beyond the map's sides loses 8, and any other
        // probe gains 1.
        for (int i = 0; i < 3; i++)
        {

            if (Collision.overlaps(0, 0, trackLeft, tm.pixelHeight, aiXpos[i],
                    aiYpos[i], aiWidth[i], reach)
                    || Collision.overlaps(trackRight, 0, tm.pixelWidth
                            - trackRight, tm.pixelHeight, aiXpos[i],
                            aiYpos[i], aiWidth[i], reach))
            {

                checks[i] -= 4;

            }
            else
            {

                if (Collision.overlaps(-50, 0, 50, tm.pixelHeight, aiXpos[i],
                        aiYpos[i], aiWidth[i], reach)
                        || Collision.overlaps(tm.pixelWidth, 0, 50,
                                tm.pixelHeight, aiXpos[i], aiYpos[i], aiWidth[i], reach))
                {

                    checks[i] -= 8;

                }
                else
                {

                    checks[i]++;

                }

            }

        }

        // From difficulty 2 the AI is drawn to bonuses (kind 14 and up), gaining 10 per probe, and
        // 10 more for a boost bonus while its own boost is under half.
        if (Midlet.difficulty >= 2)
        {

            for (int i = 0; i < effects.size(); i++)
            {

                Effect s = (Effect) effects.elementAt(i);

                int t = s.kind;

                if (t >= 14)
                {

                    for (int k = 0; k < 3; k++)
                    {

                        if (Collision.overlaps(s.posX, s.posY, s.width(),
                                s.height(), aiXpos[k], aiYpos[k], aiWidth[k], reach))
                        {

                            checks[k] += 10;

                            if (a.boost < BOOST_MAX / 2 && t == 14)
                            {

                                checks[k] += 10;

                            }

                        }

                    }

                }

            }

        }

        Racer b = racers[(num + 1) % 2];

        // At difficulty 3 the opponent inside the box behind-left or the box ahead-right adds 2 to
        // the right probe. Otherwise, the opponent inside the box behind-right or the box
        // ahead-left adds 2 to the left probe.
        if (Midlet.difficulty == 3)
        {

            if (Collision.overlapsRacer(b, a.posX - 30, a.posY + a.height,
                    50, 56)
                    || Collision.overlapsRacer(b, a.posX + a.width - 2,
                            a.posY - 56, 50, 56))
            {

                checks[2] += 2;

            }
            else
            {

                if (Collision.overlapsRacer(b, a.posX + a.width - 2,
                        a.posY + a.height, 50, 56)
                        || Collision.overlapsRacer(b, a.posX - 30, a.posY
                                - 56, 50, 56))
                {

                    checks[0] += 2;

                }

            }

        }

        // Ties go to the higher index because of >=. For example, open road scores {1, 1, 1} and
        // returns right, {1, 1, -3} picks the centre, and {2, 1, 1} picks left.
        int max = 0;

        for (int i = 0; i < 3; i++)
        {

            if (checks[i] >= checks[max])
            {

                max = i;

            }

        }

        if (max == 0)
        {

            return INPUT_LEFT;

        }

        if (max == 2)
        {

            return INPUT_RIGHT;

        }

        // Nitro is used on a speed bump in the centre lane unless the racer is in mode 4.
        if (a.nitro > 0 && speedbump && a.mode != 4)
        {

            return INPUT_NITRO;

        }

        // Attacks need an upgrade and difficulty 2 or more. Each kind checks the box where its
        // effect would land: behind the racer for kinds 0, 4 and 6, ahead for kinds 1, 5 and 7,
        // and a tall box around it for kinds 2 and 3, which also fire when the centre probe scores
        // below -12.
        if (a.upgrades > 0 && Midlet.difficulty >= 2)
        {

            boolean willHit = false;

            if (a.kind == 0 || a.kind == 4)
            {

                willHit = Collision.overlapsRacer(b, a.posX
                        - GameTables.spriteW[0], a.posY + a.height + 10,
                        GameTables.spriteW[0] * 3, 112);

            }
            else if (a.kind == 1 || a.kind == 5 || a.kind == 7)
            {

                willHit = Collision.overlapsRacer(b, a.posX - 5, a.posY
                        - 168, a.width + 10, 112);

            }
            else if (a.kind == 2 || a.kind == 3)
            {

                willHit = Collision.overlapsRacer(b, a.posX - 5, a.posY
                        - 224, a.width + 10, 336);

                if (!willHit)
                {

                    if (checks[1] < -12)
                    {

                        willHit = true;

                    }

                }

            }
            else if (a.kind == 6)
            {

                willHit = Collision.overlapsRacer(b, a.posX, a.posY
                        + a.height + 10, a.width, 112);

            }

            // A chance roll against GameTables.attackChance keeps the AI from attacking every time
            // an attack would hit.
            if (willHit && Midlet.rnd(0, 10) < GameTables.attackChance[Midlet.difficulty])
            {

                return INPUT_WEAPON;

            }

        }

        // A centre probe scoring exactly 1 has only the clear-track point, so nitro is tried there
        // with GameTables.nitroChance odds.
        if (a.nitro > 0 && checks[1] == 1 && Midlet.rnd(0, 10) < GameTables.nitroChance[Midlet.difficulty])
        {

            return INPUT_NITRO;

        }

        // -1 matches no input branch in applyInput, so the AI just coasts to its default target
        // speed.
        return -1;

    }

    /**
     * Looks up the tile under the racer's horizontal centre, 5 pixels below its top. tm.cells is
     * indexed column first. Tile values 1 and 6 to 11, held here minus one as 0 and 5 to 10, slow
     * the racer by 10.
     */
    private void checkSurface(Racer a)
    {

        int mi = ((a.posX + a.centerOffset) / CELL_SIZE);

        int mj = ((a.posY + 5) / CELL_SIZE);

        int cell = tm.cells[mi][mj] - 1;

        if (cell == 0 || (cell >= 5 && cell < 11))
        {

            a.slowDown(10);

        }

    }

    /**
     * Applies the racer's speeds, clamps it to the map sides, counts laps at finishLine, ends the
     * race when the player finishes, and wraps the racer at the top of the loop.
     */
    private void moveRacer(int num)
    {

        Racer a = racers[num];

        a.posX += a.horizSpeed;

        // Only forward, non-positive speed moves a racer along the track and its progress marker.
        // A positive driveSpeed leaves posY unchanged.
        if (a.driveSpeed <= 0)
        {

            a.posY += a.driveSpeed;

            // moveProgress counts down the distance; each progressStep of travel advances the bar
            // marker in progressMarker by one pixel. Example: a step of 39 and a driveSpeed of -10
            // advance the marker about every 4 frames.
            moveProgress[num] += a.driveSpeed;

            if (moveProgress[num] <= 0)
            {

                progressMarker[num]++;

                moveProgress[num] += progressStep;

            }

        }

        // Hitting either side of the map also cancels steering.
        if (a.posX < SCREEN_MARGIN)
        {

            a.posX = SCREEN_MARGIN;

            a.steer = 0;

        }
        else if (a.posX > tm.pixelWidth - a.width - SCREEN_MARGIN)
        {

            a.posX = tm.pixelWidth - a.width - SCREEN_MARGIN;

            a.steer = 0;

        }

        // A lap counts when an armed racer crosses finishLine. Reaching laps sets state 1. When
        // the player finishes, the race ends with item 20 if the rival has not finished and item
        // 22 if it has. The rival finishing first only sets its state.
        if (racerChecked[num] && a.posY < finishLine)
        {

            lapsCompleted[num]++;

            racerChecked[num] = false;

            if (lapsCompleted[num] == laps)
            {

                a.state = 1;

                if (num == 0)
                {

                    if (racers[1].state != 1)
                    {

                        paused = true;

                        menu.selectItem(20);

                        setHeroFrame(0, 1, 20);

                        setHeroFrame(1, 2, 20);

                    }
                    else
                    {

                        if (racers[1].state == 1)
                        {

                            paused = true;

                            menu.selectItem(22);

                            setHeroFrame(1, 1, 20);

                            setHeroFrame(0, 2, 20);

                        }

                    }

                }

            }
            else
            {

                // The lap line is always shown: the character's lap line, msgTexts[1], the next
                // lap number, msgTexts[2] and laps. For example, after the first crossing of a
                // 3-lap race it shows 2 and 3.
                queueMessage(msgTexts[msgBase[num] + 1]
                        + " " + msgTexts[1] + " " + (lapsCompleted[num] + 1)
                        + " " + msgTexts[2] + " " + laps, num, 20, true);

                setHeroFrame(num, 1, 25);

            }

        }

        // Wrapped past the top of the looping track
        if (a.posY < 0)
        {

            // Adding the loop length moves the racer into the same tiles further down, because the
            // top 12 rows copy the bottom ones. This also re-arms the lap count.
            a.posY += tm.pixelHeight - SURFACE_HEIGHT;

            racerChecked[num] = true;

        }

    }

    /**
     * Tests racer num against every live effect that it does not own, using the whole racer for
     * the direct test and its top third for the shifted copy, and applies each kind's result.
     * Racers in mode 2 are skipped.
     */
    private void collideActors(int num)
    {

        Racer a = racers[num];

        if (a.mode == 2)
        {

            return;

        }

        for (int i = 0; i < effects.size(); i++)
        {

            boolean coll = false;

            Effect s = (Effect) effects.elementAt(i);

            if (!s.alive)
            {

                continue;

            }

            if (s.speed == num)
            {

                continue;

            }

            if (Collision.overlaps(s.posX, s.posY, s.width(), s.height(),
                    a.posX, a.posY, a.width, a.height))
            {

                coll = true;

            }

            // Effects below the loop length are also tested at their copy one loop length up, so
            // hazards near the wrap still hit.
            if (s.posY > tm.pixelHeight - SURFACE_HEIGHT)
            {

                if (Collision.overlaps(s.posX, s.posY
                        - (tm.pixelHeight - SURFACE_HEIGHT), s.width(),
                        s.height(), a.posX, a.posY, a.width,
                        a.height / 3))
                {

                    coll = true;

                }

            }

            if (coll)
            {

                if (s.kind == 0)
                {

                    // Kind 0 deals 6 damage and shows portrait frame 2.
                    a.damage(6, false);

                    setHeroFrame(num, 2, 5);

                }
                else if (s.kind == 1)
                {

                    // A kind-1 effect sticks to the racer it touches. The first contact sets phase
                    // 1 and a timer of 20 and shows the owner's portrait frame 1. Later contacts
                    // each take 1 energy and deal 2 damage.
                    s.posX = a.posX + a.centerOffset - GameTables.spriteW[s.kind] / 2;

                    s.posY = a.posY + a.height * 3 / 4;

                    if (s.phase != 1)
                    {

                        s.phase = 1;

                        s.timer = 20;

                        setHeroFrame(s.speed, 1, 5);

                    }
                    else
                    {

                        a.energy--;

                        a.damage(2, false);

                        setHeroFrame(num, 2, 4);

                    }

                }
                else if (s.kind == 5)
                {

                    // Kind 5 turns into a kind-8 spark where it hit, adds two more sparks at
                    // random points on the racer, sets a random steer within the slow speed, and
                    // nudges by 15.
                    s.reset(s.posX, s.posY, 8, s.speed, 0, 5);

                    Effect debris = getFreeEffect();

                    debris.reset(Midlet.rnd(a.posX, a.posX + a.width),

                            Midlet.rnd(a.posY, a.posY + a.height),

                            8, s.speed, 0, 5);

                    debris = getFreeEffect();

                    debris.reset(Midlet.rnd(a.posX, a.posX + a.width),

                            Midlet.rnd(a.posY, a.posY + a.height),

                            8, s.speed, 0, 5);

                    a.steer = Midlet.rnd(-GameTables.slowSpeeds[a.kind],

                            GameTables.slowSpeeds[a.kind]);

                    a.nudge(15);

                }
                else if (s.kind == 4)
                {

                    // Kind 4 gets a 20-frame extension on first contact. Later contacts stun the
                    // racer for 10.
                    if (s.phase == 0)
                    {

                        s.phase = 1;

                        s.timer += 20;

                    }
                    else
                    {

                        a.stun(10, true);

                    }

                }
                else if (s.kind == 6)
                {

                    if (a.kind == 6 && s.speed == num)
                    {

                        s.alive = false;

                        if (a.upgrades < upgradeMAX)
                        {

                            a.upgrades++;

                        }

                    }
                    else if (a.mode != 3)
                    {

                        // Other racers in any mode but 3 are nudged by 5 and take 10 damage.
                        a.nudge(5);

                        a.damage(10, true);

                    }

                }
                else
                {

                    if (s.kind == 7)
                    {

                        // Kind 7 nudges, stuns and damages by 5 each and leaves a spark fitted
                        // inside the racer.
                        a.nudge(5);

                        a.stun(5, true);

                        a.damage(5, true);

                        Effect debris = getFreeEffect();

                        debris.reset(Midlet.rnd(a.posX, a.posX + a.width
                                - GameTables.spriteW[8]), Midlet.rnd(
                                a.posY, a.posY + a.height
                                        - GameTables.spriteH[8]), 8, s.speed, 0, 5);

                    }
                    else
                    {

                        // Kind 11 is a moving hazard that stays alive. In theme 0 it only nudges
                        // and stuns. In other themes it damages and pushes the racer 8 pixels per
                        // frame away from its centre, unless the racer is in mode 3.
                        if (s.kind == 11)
                        {

                            if (tm.theme == 0)
                            {

                                a.nudge(1);

                                a.stun(5, true);

                            }
                            else if (a.mode != 3)
                            {

                                a.nudge(5);

                                a.damage(5, true);

                                if (a.posX + a.centerOffset < s.posX + GameTables.spriteW[11] / 2)
                                {

                                    a.horizSpeed = -8;

                                }
                                else
                                {

                                    a.horizSpeed = 8;

                                }

                            }

                            setHeroFrame(num, 2, 10);

                            continue;

                        }

                        // The remaining kinds below 14, such as sparks, low-energy drops and
                        // popups, do nothing on contact.
                        if (s.kind < 14)
                        {

                            continue;

                        }

                        // A bonus is used only if it changed something. An unused bonus stays on
                        // the track for the other racer.
                        boolean used = false;

                        if (s.kind == 14)
                        {

                            if (a.boost < BOOST_MAX)
                            {

                                used = true;

                                a.boost += 200;

                                if (a.boost > BOOST_MAX)
                                {

                                    a.boost = BOOST_MAX;

                                }

                            }

                        }
                        else if (s.kind == 15)
                        {

                            if (a.nitro < nitroBoostMAX)
                            {

                                used = true;

                                a.nitro += 2;

                                if (a.nitro > nitroBoostMAX)
                                {

                                    a.nitro = nitroBoostMAX;

                                }

                            }

                        }
                        else if (s.kind == 16)
                        {

                            if (a.energy < energyMAX)
                            {

                                used = true;

                                a.energy += 20;

                                if (a.energy > energyMAX)
                                {

                                    a.energy = energyMAX;

                                }

                            }

                        }
                        else if (s.kind == 30)
                        {

                            // Reserve is capped first at energyMAX and then at the current energy.
                            // For example, energy 30 with reserve 20 would reach 40 and is cut to
                            // 30.
                            used = true;

                            a.reserve += 20;

                            if (a.reserve > energyMAX)
                            {

                                a.reserve = energyMAX;

                            }

                            if (a.reserve > a.energy)
                            {

                                a.reserve = a.energy;

                            }

                        }
                        else
                        {

                            // Kinds 17 upward are upgrades for racer kind s.kind - 17, and the
                            // player earns 3 points for one.
                            if (a.upgrades < upgradeMAX)
                            {

                                if (s.kind - 14 - 3 == a.kind)
                                {

                                    a.upgrades++;

                                    if (num == 0)
                                    {

                                        addScore(3);

                                    }

                                    used = true;

                                }

                            }

                        }

                        if (!used)
                        {

                            continue;

                        }

                        // The player earns 4 more points for any used bonus.
                        if (num == 0)
                        {

                            addScore(4);

                        }

                        setHeroFrame(num, 1, 20);

                        // The bonus line index is the kind minus 14, or 11 for kind 30. For
                        // example, kind 15 shows interfaceTexts[itemsIndex + 1] after the common
                        // prefix at itemsIndex - 1.
                        int ind = s.kind - 14;

                        if (s.kind == 30)
                        {

                            ind = 11;

                        }

                        if (num == 0)
                        {

                            showMessage(Midlet.interfaceTexts[Midlet.itemsIndex - 1]
                                    + Midlet.interfaceTexts[Midlet.itemsIndex + ind], num, 15);

                        }

                    }

                    s.alive = false;

                }

            }

        }

    }

    /**
     * Tests the top third of racer num against every map object and its shifted copy near the
     * wrap, then applies the object type's result. Racers in mode 2 are skipped.
     */
    private void collideTerrain(int num)
    {

        Racer a = racers[num];

        if (a.mode == 2)
        {

            return;

        }

        for (int i = 0; i < tm.objectCount; i++)
        {

            boolean coll = false;

            byte objTypeID = tm.objTypes[i];

            if (Collision.overlaps(tm.objX[i], tm.objY[i], tm.objW[objTypeID],
                    tm.objH[objTypeID], a.posX, a.posY, a.width, a.height / 3))
            {

                coll = true;

            }
            else
            {

                if (tm.objY[i] > tm.pixelHeight - SURFACE_HEIGHT)
                {

                    if (Collision.overlaps(tm.objX[i], tm.objY[i]
                            - (tm.pixelHeight - SURFACE_HEIGHT), tm.objW[objTypeID],
                            tm.objH[objTypeID], a.posX, a.posY, a.width,
                            a.height / 3))
                    {

                        coll = true;

                    }

                }

            }

            if (!coll)
            {

                continue;

            }

            // m classifies the hit. For example, a racer 24 wide at x 100 has a quarter of 6. m is
            // -1 if 106 is left of the object's left edge, 1 if 118 is past its right edge, and
            // otherwise 0 for a head-on hit.
            int m = 0;

            if (a.posX + a.width / 4 < tm.objX[i])
            {

                m = -1;

            }
            else if (a.posX + a.width - a.width / 4 > tm.objX[i]
                    + tm.objW[objTypeID])
            {

                m = 1;

            }

            // Type 0: a head-on hit deals 4 damage. A glancing hit deals 1 damage above speed 5
            // and changes horizSpeed by one.
            if (objTypeID == 0)
            {

                if (m == 0)
                {

                    a.damage(4, false);

                }
                else
                {

                    if (a.driveSpeed < -5)
                    {

                        a.damage(1, false);

                    }

                    if (m == -1)
                    {

                        a.horizSpeed += 1;

                    }
                    else
                    {

                        a.horizSpeed += -1;

                    }

                }

                a.slowDown(2);

                setHeroFrame(num, 2, 5);

            }
            else if (objTypeID == 1)
            {

                // Type 1: a head-on hit always stuns for 25. A glancing hit stuns only when
                // Midlet.rnd(0, 10) returns above 5.
                if (m == 0)
                {

                    a.stun(25, true);

                }
                else
                {

                    if (Midlet.rnd(0, 10) > 5)
                    {

                        a.stun(25, true);

                    }

                    if (m == -1)
                    {

                        a.horizSpeed += 1;

                    }
                    else
                    {

                        a.horizSpeed += -1;

                    }

                }

                setHeroFrame(num, 2, 25);

            }
            else if (objTypeID == 2)
            {

                // Type 2 shoves the racer forward. The player earns 4 points unless in mode 4.
                a.shove(20, false);

                setHeroFrame(num, 1, 20);

                if (num == 0 && a.mode != 4)
                {

                    addScore(4);

                }

                showMessage(msgTexts[msgBase[num] + 2], num, 15);

            }
            else if (objTypeID == 3)
            {

                // Type 3 jumps only while the racer's middle is above the object's bottom edge. A
                // head-on hit jumps 1.5 times the speed and a glancing one 1 times: driveSpeed -12
                // gives 18 or 12.
                if (a.posY + a.height / 2 < tm.objY[i] + tm.objH[objTypeID])
                {

                    if (m == 0)
                    {

                        a.jump(-(a.driveSpeed * 3) / 2);

                    }
                    else
                    {

                        a.jump(-(a.driveSpeed));

                    }

                    if (num == 0)
                    {

                        addScore(5);

                    }

                    setHeroFrame(num, 1, 10);

                }

            }
            else
            {

                if (objTypeID == 4)
                {

                    // Type 4: a head-on hit sets a positive (backward) target and puts the racer
                    // just below the object. A glancing hit pushes the racer 6 sideways away from
                    // the object's centre, but not once it is past one cell outside the track
                    // edge.
                    if (m == 0)
                    {

                        a.driveSpeed += GameTables.slowSpeeds[a.kind];

                        a.targetSpeed = GameTables.slowSpeeds[a.kind];

                        a.posY = tm.objY[i] + tm.objH[objTypeID] + GameTables.slowSpeeds[a.kind];

                    }
                    else
                    {

                        a.targetSpeed += GameTables.baseSpeeds[a.kind];

                        if (a.posX + a.centerOffset < tm.objX[i]
                                + tm.objW[objTypeID] / 2)
                        {

                            if (a.posX > trackLeft - CELL_SIZE)
                            {

                                a.horizSpeed = a.horizSpeed - 6;

                            }

                        }
                        else
                        {

                            if (a.posX + a.width < trackRight + CELL_SIZE)
                            {

                                a.horizSpeed = a.horizSpeed + 6;

                            }

                        }

                    }

                    if (!a.invulnerable)
                    {

                        a.energy--;

                        a.slowDown(5);

                    }

                    setHeroFrame(num, 2, 2);

                }
                else
                {

                    // Only types 5 and 6 go on from here, and they have no effect on a racer in
                    // mode 3. Types 7 and up do nothing.
                    if ((objTypeID != 5 && objTypeID != 6) || a.mode == 3)
                    {

                        continue;

                    }

                    Effect s = getFreeEffect();

                    // The spark is centred halfway between the racer and the object, offset by 10
                    // to centre a 20-pixel sprite.
                    s.reset(((a.posX + a.centerOffset + (tm.objX[i] + tm.objW[objTypeID]
                            / 2)) / 2)

                    - 10,

                            ((a.posY + a.height / 2 + (tm.objY[i] + tm.objH[objTypeID]
                                    / 2)) / 2)

                            - 10,

                            8, -1, 0, 5);

                    // A head-on hit deals 18 damage and nudges by the type plus 5. A glancing hit
                    // deals 14 and nudges by the type. For example, type 5 head-on nudges by 10.
                    if (m == 0)
                    {

                        if (!a.invulnerable)
                        {

                            a.damage(18, true);

                        }

                        a.nudge(objTypeID + 5);

                    }
                    else
                    {

                        if (!a.invulnerable)
                        {

                            a.damage(14, true);

                        }

                        a.nudge(objTypeID);

                    }

                    a.slowDown(-1);

                    setHeroFrame(num, 2, 10);

                    if (a.posX + a.centerOffset < tm.objX[i]
                            + tm.objW[objTypeID] / 2)
                    {

                        a.horizSpeed = -8;

                    }
                    else
                    {

                        a.horizSpeed = 8;

                    }

                }

                // The hit line is only tried for types 4 to 6. Types 0 to 3 return before reaching
                // it.
                showMessage(msgTexts[msgBase[num] + 4], num, 10);

            }

        }

    }

    /**
     * Bumps the racers apart when they overlap while both, or neither, are in mode 2. Each is
     * pushed 8 pixels sideways away from the other, and the one ahead gains 4 forward speed while
     * the one behind loses 4.
     */
    private void checkRacers()
    {

        Racer a = racers[0];

        Racer b = racers[1];

        if ((a.mode != 2 && b.mode != 2) || (a.mode == 2 && b.mode == 2))
        {

            if (Collision.overlaps(a.posX, a.posY, a.width, a.height, b.posX,
                    b.posY, b.width, b.height))
            {

                if (a.posX + a.centerOffset < b.posX + b.centerOffset)
                {

                    a.horizSpeed = -8;

                    b.horizSpeed = 8;

                }
                else
                {

                    a.horizSpeed = 8;

                    b.horizSpeed = -8;

                }

                if (a.posY + a.height / 2 < b.posY + b.height / 2)
                {

                    a.driveSpeed = a.driveSpeed - 4;

                    b.driveSpeed = b.driveSpeed + 4;

                }
                else
                {

                    a.driveSpeed = a.driveSpeed + 4;

                    b.driveSpeed = b.driveSpeed - 4;

                }

                int nudgeA = 4;

                int nudgeB = 4;

                // A kind-2 racer in mode 5 takes no nudge and gives its opponent a nudge of 8
                // instead of 4.
                if (a.kind == 2 && a.mode == 5)
                {

                    nudgeA = 0;

                    nudgeB = 8;

                }
                else
                {

                    if (b.kind == 2 && b.mode == 5)
                    {

                        nudgeA = 8;

                        nudgeB = 0;

                    }

                }

                // The player earns 2 points for any contact between the racers.
                addScore(2);

                a.nudge(nudgeA);

                a.stun(3, false);

                a.slowDown(5);

                b.nudge(nudgeB);

                b.stun(3, false);

                b.slowDown(5);

                setHeroFrame(0, 2, 5);

                setHeroFrame(1, 2, 5);

            }

        }

    }

    /**
     * One game frame: updates effects and turns expired ones into sparks or bonuses, spawns
     * pickups, runs input, collisions and movement for both racers, checks knockouts, bumps the
     * racers, then moves the camera and ages the message. The order matters, because collisions
     * use positions from the previous move.
     */
    private void updateWorld()
    {

        if (Midlet.loading)
        {

            return;

        }

        // The size is read again on each pass, so effects added during the scan by getFreeEffect
        // are also updated in this frame.
        for (int i = 0; i < effects.size(); i++)
        {

            Effect s = (Effect) effects.elementAt(i);

            if (s.alive)
            {

                if (!s.update())
                {

                    // An expired spawner spark (kind 8, speed 10) becomes a random bonus: 17
                    // becomes the player's upgrade (17 + kind), 18 the rival's, and 19 the reserve
                    // bonus 30. For example, a roll of 17 with player kind 1 gives 18.
                    if (s.kind == 8 && s.speed == 10)
                    {

                        int type = Midlet.rnd(14, 19);

                        if (type == 17)
                        {

                            type += racers[0].kind;

                        }
                        else if (type == 18)
                        {

                            type += racers[1].kind - 1;

                        }
                        else if (type == 19)
                        {

                            type = 30;

                        }

                        // While either racer's boost is under half, every spawned bonus is forced
                        // to a boost bonus.
                        if (racers[0].boost < BOOST_MAX / 2 || racers[1].boost < BOOST_MAX / 2)
                        {

                            type = 14;

                        }

                        s.reset(s.posX + 5, s.posY + 5, type, -1, 0, -1);

                        System.out.println("spawn " + type);

                    }
                    else if (s.kind == 8 && (s.speed == 11 || s.speed == 12))
                    {

                        // A trail spark tagged 11 or 12 becomes a kind-4 effect owned by racer 0
                        // or 1 when it expires.
                        s.reset(s.posX + 4, s.posY + 4, 4, s.speed - 11, 0,
                                30);

                    }
                    else
                    {

                        // Finished effects are collected in finishedEffects and handled after the
                        // loop. getFreeEffect there may reuse the same slot, and it is safer than
                        // changing the pool mid-scan.
                        finishedEffects.addElement(s);

                    }

                }

            }

            // Kind 11 turns back at the map edges: passing the right edge with direction 0 and
            // phase 1 sets direction 1, and passing the left edge otherwise sets direction 0. Both
            // cases reset phase to 0.
            if (s.kind == 11)
            {

                if (s.direction == 0 && s.phase == 1)
                {

                    if (s.posX > tm.pixelWidth - GameTables.spriteW[11] / 2)
                    {

                        s.direction++;

                        s.phase = 0;

                    }

                }
                else
                {

                    if (s.posX < -GameTables.spriteW[11] / 2)
                    {

                        s.direction = 0;

                        s.phase = 0;

                    }

                }

            }

            // A score popup rises 4 pixels per frame above the player's centre. After 5 frames it
            // sits 20 pixels up.
            if (s.kind == 12)
            {

                s.direction = s.direction + 4;

                s.posY = racers[0].posY + racers[0].height / 2 - s.direction;

            }

            // Effects that pass the top are wrapped by the loop length, as racers are.
            if (s.posY < 0)
            {

                s.posY += tm.pixelHeight - SURFACE_HEIGHT;

            }

        }

        // Expired kind-1 and kind-5 effects leave a kind-8 spark owned by the same racer where
        // they ended.
        for (int i = 0; i < finishedEffects.size(); i++)
        {

            Effect s = (Effect) finishedEffects.elementAt(i);

            if (s.kind == 1 || s.kind == 5)
            {

                Effect s2 = getFreeEffect();

                s2.reset(s.posX, s.posY, 8, s.speed, 0, 5);

            }

        }

        finishedEffects.removeAllElements();

        // The spawn cap counts every pooled effect, dead ones included. With 50 or more pooled,
        // the counter stays at 0 and the spawn is retried every frame.
        if (spawnCounter == 0)
        {

            if (effects.size() < 50)
            {

                Effect s = getFreeEffect();

                s.reset(Midlet.rnd(trackLeft, trackRight),

                        Midlet.rnd(0, tm.pixelHeight), 8, 10, 0, 5);

                spawnCounter = 150;

            }

        }
        else
        {

            spawnCounter--;

        }

        for (int i = 0; i < racers.length; i++)
        {

            if (heroFrameTime[i] > 0)
            {

                heroFrameTime[i]--;

            }
            else
            {

                heroFrame[i] = 0;

            }

            Racer a = racers[i];

            int input = -1;

            // The player's keys are checked in order: left, right, fire, up, down. Only the first
            // one held counts in this frame.
            if (i == 0)
            {

                if (leftPressed)
                {

                    input = INPUT_LEFT;

                }
                else
                {

                    if (rightPressed)
                    {

                        input = INPUT_RIGHT;

                    }
                    else
                    {

                        if (selectPressed)
                        {

                            input = INPUT_WEAPON;

                        }
                        else
                        {

                            if (upPressed)
                            {

                                input = INPUT_NITRO;

                            }
                            else
                            {

                                if (downPressed)
                                {

                                    input = INPUT_BRAKE;

                                }

                            }

                        }

                    }

                }

            }
            else
            {

                if (!paused)
                {

                    input = ai(i);

                }

            }

            applyInput(i, input);

            // Steering at speeds beyond -6 costs one unit of speed per frame. For example, -10
            // becomes -9.
            if (a.steer != 0 && a.driveSpeed < -6)
            {

                a.driveSpeed++;

            }

            // Racers in mode 2, and kind 2 in mode 5, ignore the surface and map objects, though
            // they still meet effects.
            if (!(a.kind == 2 && a.mode == 5)
                    && a.mode != 2)
            {

                checkSurface(a);

            }

            collideActors(i);

            if (!(a.kind == 2 && a.mode == 5)
                    && a.mode != 2)
            {

                collideTerrain(i);

            }

            // A kind-4 racer in mode 5 drops a spark tagged 11 plus its index every frame. These
            // later turn into kind-4 effects.
            if (a.kind == 4 && a.mode == 5)
            {

                Effect s = getFreeEffect();

                s.reset(Midlet.rnd(a.posX - a.centerOffset, a.posX
                                + a.width + a.centerOffset), a.posY
                                + a.height / 2, 8, 11

                        + i, 0, 5);

            }

            // A racer with energy under 30 drops a kind-10 effect at its centre, subject to the
            // shared counter.
            if (a.energy < 30 && bonusGenerationCounter == 0)
            {

                Effect c = getFreeEffect();

                c.reset(a.posX + a.centerOffset - GameTables.spriteW[10] / 2,

                        a.posY + a.height / 2 - GameTables.spriteH[10] / 2,

                        10, i, 0, 5);

                bonusGenerationCounter = BONUS_RATE;

            }
            else
            {

                if (bonusGenerationCounter > 0)
                {

                    bonusGenerationCounter--;

                }

            }

            a.update();

            // Clamping after a.update keeps the next move within TOP_SPEED.
            if (a.driveSpeed < TOP_SPEED)
            {

                a.driveSpeed = TOP_SPEED;

            }

            moveRacer(i);

            // A racer still racing (state 0) with no boost or no energy is out (state 2). When the
            // player goes out the race ends: item 22 if the rival is still in, 24 if both are out.
            if ((a.boost <= 0 || a.energy <= 0) && a.state == 0)
            {

                a.state = 2;

                if (i == 0)
                {

                    if (racers[1].state != 2)
                    {

                        paused = true;

                        menu.selectItem(22);

                        setHeroFrame(0, 2, 20);

                        setHeroFrame(1, 1, 20);

                    }
                    else
                    {

                        paused = true;

                        menu.selectItem(24);

                        setHeroFrame(0, 2, 20);

                        setHeroFrame(1, 2, 20);

                    }

                }

            }

        }

        checkRacers();

        // The camera follows only while racing. After the race ends it stays where it was.
        if (!paused)
        {

            updateCamera(racers[0], true, false);

        }

        if (messageType != -1)
        {

            messageCountdown--;

            // A message queued with a countdown of 0 or less never reaches exactly 0 here, so it
            // stays until clearMessage is called.
            if (messageCountdown == 0)
            {

                clearMessage();

            }

        }

    }

    /**
     * Moves the view toward the racer. When x or y is false that axis snaps to the target.
     * Otherwise x moves by the racer's sideways speed, at least 1, while more than 20 pixels off,
     * then by 1, and y moves by 1. For example, screen 176 and a 24-wide racer at x 300 give
     * targetX 224.
     */
    private void updateCamera(Racer a, boolean x, boolean y)
    {

        int targetX = a.posX - (Midlet.screenWidth - a.width) / 2;

        int targetY = a.posY - Midlet.groundY;

        if (x)
        {

            if (Math.abs(viewX - targetX) > 20)
            {

                if (viewX < targetX)
                {

                    viewX += Math.max(Math.abs(a.horizSpeed), 1);

                }
                else if (viewX > targetX)
                {

                    viewX -= Math.max(Math.abs(a.horizSpeed), 1);

                }

            }
            else
            {

                if (viewX < targetX)
                {

                    viewX += 1;

                }
                else if (viewX > targetX)
                {

                    viewX -= 1;

                }

            }

        }
        else
        {

            viewX = targetX;

        }

        if (y)
        {

            if (viewY < targetY)
            {

                viewY += 1;

            }
            else if (viewY > targetY)
            {

                viewY -= 1;

            }

        }
        else
        {

            viewY = targetY;

        }

        // viewX stays within the map. viewY is capped at the bottom and wrapped at the top.
        if (viewX < 0)
        {

            viewX = 0;

        }
        else if (viewX > tm.pixelWidth - Midlet.screenWidth)
        {

            viewX = tm.pixelWidth - Midlet.screenWidth;

        }

        if (viewY > tm.pixelHeight - Midlet.screenHeight)
        {

            viewY = tm.pixelHeight - Midlet.screenHeight;

        }

        // Once the view rises into the copied top rows it jumps one loop length down, which shows
        // the same tiles. tm.redrawn is cleared at the same time.
        if (viewY < SURFACE_HEIGHT - Midlet.screenHeight)
        {

            viewY += tm.pixelHeight - SURFACE_HEIGHT;

            tm.redrawn = false;

        }

    }

    /**
     * Draws the race, or the menu over Midlet.introImage when an item is selected. In the race
     * view the order is: map, background effects, the racers, foreground effects, HUD, message and
     * rival pointer.
     */
    public final void    render(Graphics g)
    {

        if (tm == null)
        {

            return;

        }

        if (menu.selected == 0)
        {

            tm.draw(g, viewX, viewY);

            drawActors(g, false);

            // A racer in mode 2 is drawn after the foreground effects, so it appears above them.
            // The other racer is drawn first.
            int p1 = 0;

            if (racers[0].mode == 2)
            {

                p1 = 1;

            }

            racers[p1].draw(g, viewX, viewY);

            int p2 = (p1 + 1) % 2;

            if (racers[p2].mode == 2)
            {

                drawActors(g, true);

                racers[p2].draw(g, viewX, viewY);

            }
            else
            {

                racers[p2].draw(g, viewX, viewY);

                drawActors(g, true);

            }

            drawHud(g, 0);

            if (messageType > -1)
            {

                drawMessage(g);

            }

            drawRivalPointer(g);

        }
        else
        {

            if (Midlet.introImage != null)
            {

                g.drawImage(Midlet.introImage, 0, 0, 0);

            }

            menu.paint(g);

        }

    }

    /**
     * Draws the live effects whose visible flag matches the foreground argument. Each frame is a
     * cell of a horizontal strip, mirrored when direction is not 0.
     */
    private void drawActors(Graphics g, boolean foreground)
    {

        for (int i = 0; i < effects.size(); i++)
        {

            Effect s = (Effect) effects.elementAt(i);

            if (!s.alive || s.visible != foreground)
            {

                continue;

            }

            int spriteFlip = s.direction == 0 ? Sprite.TRANS_NONE
                    : Sprite.TRANS_MIRROR;

            int type = 0;

            // Effect kinds below 8 use the owning character's sheet, slot 0 or 1. Bonuses share
            // sheet 14, and kind 12 is drawn by drawScorePopup.
            if (s.kind < 8)             // Type < 8 means character's object
            {

                if (s.kind == racers[0].kind)      // Select the appropriate sprite
                // sheet
                {

                    type = 0;

                }
                else
                {

                    type = 1;

                }

            }
            else
            {

                if (s.kind >= 14)   // Type >= 14 means a bonus
                {

                    type = 14;

                }
                else
                {

                    type = s.kind;

                }

            }

            // An effect out of view is tried again at its wrapped copy: one loop length lower if
            // it lies in the copied top rows, or one loop length higher if it lies below the loop
            // length.
            if (Collision.overlaps(s.posX, s.posY, s.width(), s.height(),
                    viewX, viewY, Midlet.screenWidth,
                    Midlet.screenHeight))
            {

                if (type != 12)
                {

                    g.drawRegion(imgSprites[type], s.frame * s.width(), 0,
                            s.width(), s.height(), spriteFlip, s.posX

                            - viewX, s.posY - viewY, 0);

                }
                else
                {

                    drawScorePopup(g, s, 0);

                }

            }
            else
            {

                if (s.posY < SURFACE_HEIGHT)
                {

                    if (type != 12)
                    {

                        g.drawRegion(imgSprites[type], s.frame * s.width(), 0,

                                s.width(), s.height(), spriteFlip,

                                s.posX - viewX, s.posY - viewY

                                        + (tm.pixelHeight - SURFACE_HEIGHT), 0);

                    }
                    else
                    {

                        drawScorePopup(g, s, tm.pixelHeight - SURFACE_HEIGHT);

                    }

                }
                else
                {

                    if (s.posY > tm.pixelHeight - SURFACE_HEIGHT)
                    {

                        if (type != 12)
                        {

                            g.drawRegion(imgSprites[type], s.frame
                                    * s.width(), 0, s.width(), s.height(),
                                    spriteFlip, s.posX - viewX,
                                    s.posY - viewY
                                            - (tm.pixelHeight - SURFACE_HEIGHT), 0);

                        }
                        else
                        {

                            drawScorePopup(g, s, -(tm.pixelHeight - SURFACE_HEIGHT));

                        }

                    }

                }

            }

        }

    }

    private void drawScorePopup(Graphics g, Effect s, int y)
    {

        // The score popup is drawn as cells: the sprite's own first cell, then a tens digit if
        // the score, held in speed, is 10 or more, then the units digit. Digit d uses cell d + 1.
        g.drawRegion(sprScoreDigits, 0, 0, s.width(), s.height(),

                Sprite.TRANS_NONE, s.posX - viewX, s.posY - viewY + y, 0);

        // For example, a value of 12 draws cells 0, 2 and 3 side by side, and a value of 7 draws
        // cells 0 and 8.
        if ((s.speed / 10) > 0)
        {

            g.drawRegion(sprScoreDigits, ((s.speed / 10)

                    + 1)

                    * s.width(),

                    0, s.width(), s.height(),

                    Sprite.TRANS_NONE, s.posX - viewX

                            + s.width(), s.posY - viewY + y, 0);

        }

        g.drawRegion(sprScoreDigits, ((s.speed % 10) + 1) * s.width(), 0, s.width(),

                s.height(), Sprite.TRANS_NONE, s.posX - viewX

                        + (((s.speed / 10) > 0) ? s.width() * 2

                                : s.width()), s.posY - viewY + y, 0);

    }

    /**
     * Draws the HUD for racer p: the boost column, the upgrade and nitro columns, the speed
     * needle, both racer panels, the progress bar, the lap counter and, until the race starts, the
     * start lights.
     */
    private void drawHud(Graphics g, int p)
    {

        g.drawImage(sprCapLGButton, 0, Midlet.screenHeight
                - sprCapLGButton.getHeight(), 0);

        g.drawImage(sprCapRGButton, Midlet.screenWidth
                - sprCapRGButton.getWidth(), Midlet.screenHeight
                - sprCapRGButton.getHeight(), 0);

        // The boost column is 32 pixels high and emptied from the top. For example, boost 750
        // gives iy 8, so 24 pixels are drawn.
        int iy = (BOOST_MAX - racers[p].boost) * 32 / BOOST_MAX;

        g.drawRegion(sprIndicator, 0, iy, 4, 32 - iy, Sprite.TRANS_NONE,

                Midlet.screenWidth - 28,

                Midlet.screenHeight - 42 + iy, 0);

        // A short cap line marks the top of the filled boost column.
        g.drawRegion(sprIndicator, 0, 34, 14, 3,

                Sprite.TRANS_NONE, Midlet.screenWidth - 28 - 5,

                Midlet.screenHeight - 42 + iy, 0);

        // Upgrade and nitro columns take their heights from the step tables by count minus one,
        // bottom-aligned inside 34 pixels.
        if (racers[p].upgrades > 0)
        {

            g.drawRegion(sprIndicator, 18, 34 - GameTables.upgradeSteps[racers[p].upgrades - 1],

                    14, GameTables.upgradeSteps[racers[p].upgrades - 1],

                    Sprite.TRANS_NONE, Midlet.screenWidth - 56,

                    Midlet.screenHeight - 43 + (34

                            - GameTables.upgradeSteps[racers[p].upgrades - 1]), 0);

        }

        if (racers[p].nitro > 0)
        {

            g.drawRegion(sprIndicator, 4, 34

                    - GameTables.nitroSteps[racers[p].nitro - 1],

                    14, GameTables.nitroSteps[racers[p].nitro - 1],

                    Sprite.TRANS_NONE, 42,

                    Midlet.screenHeight - 43 + (34

                            - GameTables.nitroSteps[racers[p].nitro - 1]),

                                                                                                               0);

        }

        int flip = Sprite.TRANS_NONE;

        // A positive driveSpeed is reset to 0 on the racer itself before the needle cell is worked
        // out, so the cell is never negative.
        if (racers[p].driveSpeed > 0)
        {

            racers[p].driveSpeed = 0;

        }

        // Speed maps onto needle cells 0 to 19. Cells above 10 reuse cell 10 - cell % 10,
        // mirrored. For example, driveSpeed -12 gives 9, -16 gives 12, which becomes mirrored cell
        // 8, and -24 gives 19, which becomes mirrored cell 1.
        int speedCell = -racers[p].driveSpeed * 19 / 24;

        int ax = 0;

        if (speedCell > 10)
        {

            speedCell = 10 - (speedCell % 10);

            flip = Sprite.TRANS_MIRROR;

            ax = 26 - GameTables.needleWidths[speedCell] + GameTables.needlePivots[speedCell]
                    - GameTables.needleOffsets[speedCell];

        }
        else
        {

            ax = 26 - GameTables.needlePivots[speedCell] + GameTables.needleOffsets[speedCell];

        }

        g.drawRegion(sprPointer, GameTables.needleOffsets[speedCell], 0, GameTables.needleWidths[speedCell],

                ARROW_LENGTH, flip, ax, Midlet.screenHeight - 26 - 16,

                0); //arrow image

        // The player's panel is drawn on the left and the rival's on the right.
        drawRacerPanel(g, 0);

        drawRacerPanel(g, 1);

        drawProgressBar(g);

        drawLapCounter(g);

        if (semaphoreCurrentCell < 3)
        {

            drawStartLights(g);

        }

    }

    /**
     * Draws the header, the player's current-lap digit from completed laps, the total lap count
     * and a fixed cell 9 between them, all from imgLaps.
     */
    private void drawLapCounter(Graphics g)
    {

        // After finishing, completed laps equal laps. This shows the last lap instead, because the
        // digit cell index goes one past it.
        int l = lapsCompleted[0];

        if (l == laps)
        {

            l--;

        }

        g.drawRegion(imgLaps, 0, 0, CAPTION_CELL * 2 + 3, 9,

                Sprite.TRANS_NONE, lapsCaptionX - 14,

                lapsCaptionY, 0);

        g.drawRegion(imgLaps, CAPTION_CELL * l, 9, CAPTION_CELL,

                CAPTION_LAP_H, // digits
                Sprite.TRANS_NONE, lapsCaptionX - 3 - CAPTION_CELL, lapsCaptionY

                + 9 + 1, 0);

        g.drawRegion(imgLaps, CAPTION_NUM_W * (laps - 1), 9 + CAPTION_LAP_H,
                        CAPTION_NUM_W, CAPTION_NUM_H, Sprite.TRANS_NONE, lapsCaptionX + 3 + 4, lapsCaptionY

                                + 9 + CAPTION_LAP_H - CAPTION_NUM_H, 0);

        g.drawRegion(imgLaps, 9 * CAPTION_NUM_W, 9 + CAPTION_LAP_H,
                        CAPTION_NUM_W, CAPTION_NUM_H, Sprite.TRANS_NONE, lapsCaptionX - 3 + 2, lapsCaptionY

                                + 9 + CAPTION_LAP_H - CAPTION_NUM_H, 0);

    }

    /**
     * Points at the rival while neither the rival nor its wrapped copy is on screen. The pointer's
     * x follows the rival, clamped to the screen edges.
     */
    private void drawRivalPointer(Graphics g)
    {

        if (Collision.overlapsRacer(racers[1], viewX, viewY,
                Midlet.screenWidth, Midlet.screenHeight)
                || Collision.overlaps(racers[1].posX, racers[1].posY
                                + (tm.pixelHeight - SURFACE_HEIGHT),
                        racers[1].width, racers[1].height, viewX, viewY,
                        Midlet.screenWidth, Midlet.screenHeight))
        {

            return;

        }

        int mX = racers[1].posX - viewX;

        if (mX < 0)
        {

            mX = 0;

        }
        else if (mX > Midlet.screenWidth)
        {

            mX = Midlet.screenWidth;

        }

        // A rival with fewer progress pixels is behind, so the pointer is drawn rotated 180
        // degrees at the bottom of the screen.
        if (progressMarker[1] < progressMarker[0])
        {

            g.drawRegion(sprRivalPointer, 0, 0, sprRivalPointerW, sprRivalPointerH, Sprite.TRANS_ROT180, mX
                    - sprRivalPointerHalfW - sprRivalPointerW / 2, Midlet.screenHeight
                            - sprRivalPointerH, 0);

            return;

        }

        // A rival ahead is pointed to from the top, lowered below the portrait frame when it is
        // close to either side.
        int mY = 0;

        if (mX < sprHero.getWidth() || mX > Midlet.screenWidth - sprHero.getWidth())
        {

            mY = sprHero.getHeight();

        }

        g.drawImage(sprRivalPointer, mX - sprRivalPointerHalfW - sprRivalPointer.getWidth() / 2,

                mY, 0);

    }

    /**
     * Draws the bar, then the rival's marker (cell 1) and the player's marker (cell 0). The
     * player's marker is drawn last, so it lies on top.
     */
    private void drawProgressBar(Graphics g)
    {

        g.drawRegion(sprProgress, progressCell * 2, 0, progressLen, progressCell,

                Sprite.TRANS_NONE, Midlet.centerX - sprProgress.getWidth() / 2 + progressCell,

                Midlet.screenHeight - progressCell, 0);

        g.drawRegion(sprProgress, progressCell, 0, progressCell, progressCell,

                Sprite.TRANS_NONE, Midlet.centerX - progressLenHalf + progressMarker[1], Midlet.screenHeight

                - progressCell, 0);

        g.drawRegion(sprProgress, 0, 0, progressCell, progressCell, Sprite.TRANS_NONE, Midlet.centerX - progressLenHalf + progressMarker[0], Midlet.screenHeight

                - progressCell,

                                0);

    }

    /**
     * Draws racer p's portrait, shaken by its animation frame, with a damage flash every third
     * frame in mode 3, the panel frame, and the energy and reserve gauges. The rival's panel is
     * mirrored to the right edge.
     */
    private void drawRacerPanel(Graphics g, int p)
    {

        // Shake offsets are indexed by animFrame, so animFrame must stay between 0 and 15.
        byte[] shakeX = {0, 0, 0, -1, -1, 1, -1, 1, 1, 1, -1, 0, 1, 1, 0, 1};

        byte[] shakeY = {-1, -1, 1, 0, 0, 1, -1, 0, 0, -1, 0, 0, -1, -1, 1, 1};

        int x = 3 + shakeX[racers[p].animFrame];

        int px = 0;

        int ix = PORTRAIT_SIZE + 1;

        int flip = Sprite.TRANS_NONE;

        if (p == 1)
        {

            x = Midlet.screenWidth - x;

            ix = Midlet.screenWidth - ix - 4;

            px = Midlet.screenWidth;

            flip = Sprite.TRANS_MIRROR;

        }

        if (p == 1)
        {

            g.drawRegion(imgHeroes[p], heroFrame[p] * HERO_SIZE, 0, HERO_SIZE,

                    HERO_SIZE, Sprite.TRANS_NONE, x - HERO_SIZE,

                    3

                            + shakeY[racers[p].animFrame], 0);

            if (racers[p].mode == 3)
            {

                if (racers[p].animFrame % 3 == 0)
                {

                    g.drawImage(sprDamage, x - sprDamage.getWidth(), 3, 0);

                }

            }

            g.drawRegion(sprHero, 0, 0, PORTRAIT_SIZE + 9, PORTRAIT_SIZE + 1, flip,

                    px - (PORTRAIT_SIZE + 9), 0, 0);

        }
        else
        {

            g.drawRegion(imgHeroes[p], heroFrame[p] * HERO_SIZE, 0,

                    HERO_SIZE, HERO_SIZE,

                    Sprite.TRANS_NONE, x, 3

                            + shakeY[racers[p].animFrame], 0);

            if (racers[p].mode == 3)
            {

                if (racers[p].animFrame % 3 == 0)
                {

                    g.drawImage(sprDamage, x, 3, 0);

                }

            }

            g.drawRegion(sprHero, 0, 0, PORTRAIT_SIZE + 9, PORTRAIT_SIZE + 1,

                    flip, px, 0, 0);

        }

        // Energy fills a 37-pixel gauge from the bottom. For example, energy 50 gives 18 pixels.
        // The reserve is then drawn in a second colour over the same spot.
        int gauge = racers[p].energy * 37 / energyMAX;

        if (gauge > 0)
        {

            g.drawRegion(sprIndicator, 32, 37 - gauge, 4, gauge,

                    Sprite.TRANS_NONE, ix, BOARD_MARGIN + 37 - gauge, 0);

        }

        if (racers[p].reserve > 0)
        {

            gauge = racers[p].reserve * 37 / energyMAX;

            g.drawRegion(sprIndicator, 36, 37 - gauge, 4, gauge,

                    Sprite.TRANS_NONE, ix, BOARD_MARGIN + 37 - gauge, 0);

        }

    }

    /**
     * Centres the light frame and draws three lights 27 pixels apart, all showing the current
     * stage. Stage 2 draws only the frame, because the light image holds cells 0 and 1.
     */
    private void drawStartLights(Graphics g)
    {

        int x = (Midlet.screenWidth - semaphoreFrameW) / 2;

        int y = (Midlet.screenHeight - semaphoreFrameH) / 2;

        g.drawRegion(imgSemaphoreFrame, 0, 0, semaphoreFrameW, semaphoreFrameH, Sprite.TRANS_NONE, x, y, 0);

        if (semaphoreCurrentCell != 2)
        {

            for (int t = 0; t < 3; t++)
            {

                g.drawRegion(imgSemaphore, semaphoreCurrentCell * semaphoreCellSize, 0,

                        semaphoreCellSize, semaphoreCellSize,

                        Sprite.TRANS_NONE, 4 + x, 4 + y, 0);

                x += 27;

            }

        }

    }

    /**
     * Places the bubble next to the speaker's panel, 65 pixels from the portrait's centre, with a
     * connector toward it. The text is drawn in a 125-wide box and starts higher when it holds a
     * "~".
     */
    private void drawMessage(Graphics g)
    {

        int mX = 0;

        if (messageType == 0)
        {

            mX = sprHero.getWidth() / 2 + 65;

            g.drawImage(sprMessage, mX - sprMessage.getWidth() / 2, 4, 0);

            g.drawImage(sprMessageLink, mX - 65, 28, 0);

        }
        else
        {

            if (messageType == 1)
            {

                mX = Midlet.screenWidth - sprHero.getWidth() / 2 - 65;

                g.drawImage(sprMessage, mX - sprMessage.getWidth() / 2, 4, 0);

                g.drawRegion(sprMessageLink, 0, 0, 13, 11, Sprite.TRANS_MIRROR,

                        mX + 65

                                - 13, 28, 0);

            }

        }

        int topOffset = 9;

        // indexOf greater than 0 ignores a "~" at the very start of the text.
        if (messageText.indexOf("~") > 0)
        {

            topOffset = 4;

        }

        Midlet.fontRenderer.drawText(g, messageText, mX, 4 + topOffset,

                125, 1, false);

    }

    /**
     * Shows text only by chance. queueMessage drops most of these calls.
     */
    private void showMessage(String text, int from, int c)
    {

        queueMessage(text, from, c, false);

    }

    /**
     * Sets the bubble text, speaker and countdown in frames. A new message replaces the current
     * one.
     */
    private void queueMessage(String text, int from, int c, boolean force)
    {

        // Unforced messages show only when rnd(0, 10) returns more than 7, so most event
        // chatter is dropped.
        if (force || Midlet.rnd(0, 10) > 7)
        {

            messageType = (byte) from;

            messageCountdown = c;

            messageText = text;

        }

    }

    /**
     * Stops music and frees any old map, then reads /maps/level<scenario>.mug byte by byte: width,
     * height, theme, the two start cells, the tile rows, the objects and then the sprites. All map
     * rows are shifted down 12 to make room for the copied top rows.
     */
    private void loadLevel(int scenario, int themeID, int hero, int rival)
    {

        int x, y;

        try
        {

            soundPaused = true;

            musicPlayer.stop();

        }
        catch (Exception e)
        {}

        try
        {

            tm.release();

            tm = null;

        }
        catch (Exception e)
        {}

        racers = new Racer[2];

        ResourceReader f = new ResourceReader("/maps/level" + scenario + ".mug");

        try
        {

            int w = f.readUnsignedByte();

            int h = f.readUnsignedByte();

            int theme = f.readUnsignedByte();

            // The level's own theme is used only when themeID is -1.
            if (themeID != -1)
            {

                theme = themeID;

            }

            tm = new TileMap(w, h + 12, scenario, theme);

            x = f.readUnsignedByte();

            y = f.readUnsignedByte();

            // Start cells are stored in the file in cells, shifted by the same 12 rows as the map.
            racers[0] = new Racer(tm, hero, x, y + 12);

            x = f.readUnsignedByte();

            y = f.readUnsignedByte();

            racers[1] = new Racer(tm, rival, x, y + 12);

            // Tile rows fill rows 12 and below. Cells 13 and 14 mark the track edges, and the last
            // one found sets each edge.
            for (int i = 12; i < tm.height; i++)
            {

                for (int k = 0; k < tm.width; k++)
                {

                    tm.cells[k][i] = (byte) f.readUnsignedByte();

                    if (tm.cells[k][i] == 13)
                    {

                        trackLeft = k * CELL_SIZE;

                    }

                    if (tm.cells[k][i] == 14)
                    {

                        trackRight = (k + 1) * CELL_SIZE;

                    }

                }

            }

            // move last 12 rows to index 0...11
            for (int i = 0; i < 12; i++)
            {

                for (int k = 0; k < tm.width; k++)
                {

                    // Copying the last 12 rows makes the top of the map match its bottom, so the
                    // wrap by the loop length is seamless. The finish row is searched here, in the
                    // copy.
                    tm.cells[k][i] = tm.cells[k][tm.height - 12 + i];

                    if (tm.cells[k][i] == 12)
                    {

                        finishLine = i * CELL_SIZE;

                    }

                }

            }

            // add objects
            tm.objectCount = f.readUnsignedByte();

            tm.allocateObjects();

            for (int i = 0; i < tm.objectCount; i++)
            {

                int xp = f.readUnsignedByte();

                int yp = f.readUnsignedByte();

                // Object and sprite types are stored one-based in the file.
                int otyp = f.readUnsignedByte() - 1;

                tm.placeObject(i, otyp, xp, yp + 12);

            }

            // add sprites to map
            int j = f.readUnsignedByte();

            for (int i = 0; i < j; i++)
            {

                x = f.readUnsignedByte();

                y = f.readUnsignedByte();

                int stype = f.readUnsignedByte() - 1;

                // Sprite type 6 becomes a kind-11 hazard that starts just off the left side with
                // direction 0 or just off the right with direction 1, depending on the random m.
                if (stype == 6)
                {

                    int m = Midlet.rnd(0, 1);

                    int mi;

                    if (m == 0)
                    {

                        mi = -GameTables.spriteW[11] / 2;

                    }
                    else
                    {

                        mi = tm.pixelWidth + GameTables.spriteW[11] / 2;

                    }

                    Effect s = getFreeEffect();

                    s.reset(mi, (y + 12) * CELL_SIZE, 11, -1, m, -1);

                }
                else
                {

                    addSprite(x, y + 12, stype);

                }

            }

            f.close();

        }
        catch (Exception e)
        {

            // On a read error the map may be only partly built. Entries of racers can stay null,
            // and initGame goes on to use racers[0] after this returns.
            System.out.println("MAP_ERROR:" + e.toString());

            return;

        }

    }

    /**
     * While loading, a key only dismisses the loading screen once loadingInProgress is false.
     * While a menu is shown, keys go to the menu. Otherwise driving keys set flags, and the soft
     * keys toggle the pause menu once the start lights have finished.
     */
    public final void    keyPressed(int keyCode)
    {

        if (Midlet.loading)
        {

            if (!Midlet.loadingInProgress)
            {

                Midlet.loading = false;

            }

            return;

        }

        // keyPressed maps keys through KeyMapper, while keyReleased checks Canvas game actions and
        // keypad digits, so the release of a key is matched by those checks.
        int gameCode = KeyMapper.keyToAction(keyCode, this);

        if (menu.selected != 0)
        {

            menu.handleKey(gameCode, keyCode);

            return;

        }

        if (paused)
        {

            return;

        }

        if (gameCode == KeyMapper.RIGHT)
        {

            rightPressed = true;

            return;

        }
        else if (gameCode == KeyMapper.LEFT)
        {

            leftPressed = true;

            return;

        }
        else if (keyCode == KEY_NUM1)
        {
            // Keys 1 and 3 are consumed here and do nothing.
            return;
        }
        else if (keyCode == KEY_NUM3)
        {
            return;
        }
        else if (gameCode == KeyMapper.UP)
        {

            upPressed = true;

            return;

        }
        else if (gameCode == KeyMapper.DOWN)
        {

            downPressed = true;

            return;

        }
        else if (gameCode == KeyMapper.FIRE)
        {

            selectPressed = true;

            return;

        }
        else if (gameCode == KeyMapper.SOFT_KEY_RIGHT || gameCode == KeyMapper.SOFT_KEY_LEFT)
        {

            // Pausing is refused during the start lights. Unpausing does not hide a result item
            // (types 55 to 57).
            if (semaphoreCurrentCell > 2)
            {

                paused = !paused;

                if (paused)
                {

                    showMessage(Midlet.interfaceTexts[8], 0, -1);

                    menu.selectItem(2);

                }
                else
                {

                    if (menu.itemTypes[menu.selected] != 55 && menu.itemTypes[menu.selected] != 56 && menu.itemTypes[menu.selected] != 57)
                    {

                        menu.selectItem(0);

                        clearMessage();

                    }

                }

                requestRepaint();

            }

            return;

        }

    }

    /**
     * Clears the flag for the released key. Releases while loading or paused are ignored, which is
     * why resuming clears all flags.
     */
    public final void    keyReleased(int keyCode)
    {

        if (Midlet.loading)
        {

            return;

        }

        if (paused)
        {

            return;

        }

        if (getGameAction(keyCode) == Canvas.RIGHT || keyCode == KEY_NUM6)
        {

            rightPressed = false;

            return;

        }
        else if (getGameAction(keyCode) == Canvas.LEFT || keyCode == KEY_NUM4)
        {

            leftPressed = false;

            return;

        }
        else if (keyCode == KEY_NUM1)
        {
            return;
        }
        else if (keyCode == KEY_NUM3)
        {
            return;
        }
        else if (getGameAction(keyCode) == Canvas.UP || keyCode == KEY_NUM2)
        {

            upPressed = false;

            return;

        }
        else if (getGameAction(keyCode) == Canvas.DOWN || keyCode == KEY_NUM8)
        {

            downPressed = false;

            return;

        }
        else if (getGameAction(keyCode) == Canvas.FIRE || keyCode == KEY_NUM5)
        {

            selectPressed = false;

            return;

        }

    }

    /**
     * Clears all five key flags at once. It is used on resume and whenever the screen is shown
     * again.
     */
    private void clearKeys()
    {

        rightPressed = leftPressed = upPressed = downPressed = selectPressed = false;

    }

    /**
     * Called when the screen is hidden. Stops music when sound is on, pauses the race, and shows
     * the pause menu only if the lights have finished.
     */
    public final void    hideNotify()
    {

        if (Midlet.qSoundOn)
        {

            if (musicPlayer != null)
            {

                try
                {

                    musicPlayer.stop();

                }
                catch (Exception e)
                {}

            }

            soundPaused = true;

        }

        paused = true;

        try
        {

            if (semaphoreCurrentCell > 2)
            {

                showMessage(Midlet.interfaceTexts[8], 0, -1);

                menu.selectItem(2);

                requestRepaint();

            }

        }
        catch (Exception ex)
        {}

    }

    /**
     * Called when the screen is shown. Stays paused while a menu item is shown or the lights are
     * still running, clears stale key flags, and restarts the music if it was stopped and sound is
     * on. Nothing happens before initGame has created the menu.
     */
    public final void    showNotify()
    {

        if (menu != null)
        {

            if (menu.selected == 0)
            {

                paused = false;

            }
            else
            {

                paused = true;

            }

            requestRepaint();

            clearKeys();

            if (semaphoreCurrentCell < 3)
            {

                paused = true;

            }

            if (soundPaused && Midlet.qSoundOn)
            {

                soundPaused = false;

                musicPlayer.playMidi(musicTrack);

            }

        }

    }

    /**
     * Only hides the bubble. The old text and countdown stay until the next message replaces them.
     */
    private void clearMessage()
    {

        messageType = -1;

    }

}
