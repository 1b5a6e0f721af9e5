/*
 * Drives the whole application and holds state that other classes share. The constructor loads
 * texts, stored records and settings, images and the font. Its first startApp call opens the menu,
 * and from then on showMenu and startLevel hand control between the menu and a race. Each of those
 * releases the screen it replaces, then sets up the new one on its own thread while the loading
 * flags tell drawLoading what to paint. Static fields carry screen geometry, images, text indexes
 * and settings to other classes. Records and settings are saved to named stores through
 * RecordFile.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
	
	private boolean started = false;
	public static Display display;  
	public RaceScreen  gameScreen;
	public MenuScreen menuScreen;	

	public static TourState tour;
	public static TextRenderer fontRenderer;
	public static int screenWidth;
	public static int centerX; // центр экрана	
	public static int screenHeight;
	public static int centerY; 	
	/**
	 * Set by setScreenSize to six tenths of the screen height.
	 */
	public static int groundY;
	public static boolean loading;	
	public static boolean loadingInProgress;
	private static boolean inMenu = false;	
	public static boolean muted = true; 
	public static Image introImage;
	private Image smallFont;
	private Image wideFont;
	public static Image splashImage;
	public static Image splashLogo;
	public static Image levelSplash;
	public static Image leftPicture = null;
	public static Image rightPicture = null;
	public static Image winImage;
	public static Image loseImage;
	/**
	 * Level number shown by drawLoading, where -1 means no tour.
	 */
	private static int displayLevel = -1;
	public static boolean splashMirrored;
	/**
	 * Created in the constructor; rnd uses it.
	 */
	private static Random random = null;

	/**
	 * Replaced by loadSettings with the speedTable entry for speedIndex.
	 */
	public static int frameTime = 80;
	public static boolean qSoundOn = false;
		public static byte difficulty = 3;
		public static byte maxDifficulty = 3;
		
	public static int buttonHeight;		
	public static int itemSpacing =2;
	public static int buttonWidth;
	public static Image buttonImage;
	public static Image arrowImage;
	public static Image softkeyImage;
	public static Image spriteSheet;
	public static Image messageImage;
	public static Image rampImage;
	
	/**
	 * Order matters: the record and settings loads run before images, and loadFont must follow the
	 * image block because it uses smallFont and wideFont.
	 */
	public Midlet() {
		GameTables.buildNeedleOffsets();
		tour = null;
		version = getAppProperty("MIDlet-Version");
		if (version == null) version = "1.0.0";
		random = new Random();
		menuTexts  = TextLoader.readLines("/menu.txt");	
		siteUrl = getAppProperty("SiteURL");
		loadInterface();
		loadRecords();
		loadSettings();	 
		online = false;
		// All images load in one block, so the first failure skips the rest, and they stay null.
		try { 	
			introImage = Image.createImage("/images/intro.png");
			smallFont = Image.createImage("/images/sfont.png");
			wideFont = Image.createImage("/images/wsfont.png");		
			splashLogo = Image.createImage("/images/splash.png");
			buttonImage = Image.createImage("/images/button.png");
			arrowImage = Image.createImage("/images/btnArrow.png");			
			spriteSheet = Image.createImage("/images/sp9.png");			
			softkeyImage = Image.createImage("/images/soft.png");
			messageImage = Image.createImage("/images/Imsg.png");
			rampImage = Image.createImage("/images/ramp.png");
			winImage = Image.createImage("/images/Rwin.png");
			loseImage = Image.createImage("/images/Rlose.png");
		}
		catch (Exception e) {
			;
		}
		loadFont();		
		buttonHeight = buttonImage.getHeight();		
		buttonWidth = buttonImage.getWidth();
	}
	
	// remembers where each section of the interface texts begins
	private static void loadInterface() {
		interfaceTexts  = TextLoader.readLines("/interface.txt");
		for(int i=0;i<interfaceTexts.length;i++) {
			// A marker must match its line exactly; items start two lines after it, chars and menu
			// one line after, and a missing marker leaves its index unchanged.
			if (interfaceTexts[i].compareTo("<items>") == 0)
				itemsIndex = i+2;
			if (interfaceTexts[i].compareTo("<chars>") == 0) 
				charsIndex = i+1;
			if (interfaceTexts[i].compareTo("<menu>") == 0) 				
				menuIndex = i+1;
		}
	}

	public void destroyApp(boolean unconditional) {		
		display.setCurrent(null);
	}

	public void pauseApp() {	
	}

	public void startApp() {
		// Setup runs only on the first call, so a resume after pauseApp keeps the current screen.
		if (!started) {
			loading = true;						
			display = Display.getDisplay(this);
			// -1 opens the menu without jumping to a point.
			showMenu((byte)-1);	
			started = true;
		}  
	}	
	
	/**
	 * Sizes are capped at 240 by 320; for example, 176 by 208 gives centerX 88, centerY 104 and
	 * groundY 124, since 1248 / 10 truncates.
	 */
	public static void setScreenSize(int w, int h) {
		if ((screenWidth == w) && (screenHeight == h)) return;
		if (w > 240) w = 240;
		if (h > 320) h = 320;
		System.out.println("w="+w+" h="+h);
		groundY = 6 * h / 10;

		screenWidth = w;
		centerX = w / 2; 
		screenHeight = h;
		centerY = h/ 2; 
	}
	
	private void loadFont() {
			// Reads the glyph order string from a resource; if that fails the error is printed and
			// fontRenderer stays null.
			ResourceReader in = new ResourceReader("/font.txt");
			try {
				String glyphOrder = in.readString();
				in.close();				
				fontRenderer = new TextRenderer(smallFont, wideFont, glyphOrder, 3, 9, GameTables.glyphWidths, 0);
			} catch(Exception e) {
				System.out.println("E:"+e.toString());
			}
	}
	
	/**
	 * Both ends are inclusive, so rnd(0, 3) takes the absolute random value modulo 4 and returns 0
	 * to 3.
	 */
	public static int rnd(int min, int max) {
		if (min == max) return min;
		return (min + (Math.abs(random.nextInt()) % (max - min + 1)));  	
	}

	// releases the menu and starts the race on a separate thread
	public final void startLevel(final byte scenario, final int theme, final int laps, final int leftIndex, final int rightIndex) {
		inMenu = false;
		// The loading screen shows the level number as tour.races + 1, or -1 when there is no
		// tour.
		if (tour!= null)
			displayLevel = tour.races+1; 
		else displayLevel = -1;
		// Set before the screens change so that drawLoading paints the loading text while the race
		// is being built.
		loading = true;
		loadingInProgress = true;		
		// The avatars are read before the menu screen is released below.
		leftPicture = menuScreen.avatars[leftIndex];
		rightPicture = menuScreen.avatars[rightIndex]; 
		loadSplash(rightIndex, theme);	
		// The menu is stopped and dropped, and a collection is requested, before the race screen
		// is allocated.
		if (menuScreen != null) {
			menuScreen.active = false;
			menuScreen.stopMusic();
			menuScreen.refresh();
				menuScreen = null;
			System.gc();
		} 
		gameScreen = new RaceScreen(this, leftPicture, rightPicture);
		gameScreen.active = false;
		// The display is set before initialisation so the loading screen shows, and then set again
		// once the race thread has started.
		new Thread(){				
		
				public final void run() {
					display.setCurrent(gameScreen);
					gameScreen.reset();
					gameScreen.initGame(scenario, theme, (byte)laps, leftIndex, rightIndex);
					gameScreen.startThread();
					display.setCurrent(gameScreen);
				}
		}.start();
	  }

	/**
	 * Quick race outside a tour: scenario 0, theme -1, 3 laps and avatars 2 and 3.
	 */
	public final void startGame() {
		inMenu = false;
		tour = null;
		startLevel((byte) 0, -1, 3, 2,3);
	}
	
	   /**
	    * point -1 keeps the menu's default position; any other value is passed to gotoPoint.
	    */
	   public final void showMenu(final byte point) {
		   	inMenu = true;
		   	loading = true;	
		   	loadingInProgress = true;
			      
		if (gameScreen!= null) { 
			gameScreen.stopThread();
			// The rank is read before releaseResources and becomes the splash character index,
			// paired with a random theme from 0 to 3.
			int rank = gameScreen.getRank();
			gameScreen.releaseResources();
			loadSplash(rank, rnd(0, 3));
			gameScreen.reset();
				gameScreen = null;
		}
		System.gc();					
		if (menuScreen != null) menuScreen.stopMusic();
		menuScreen = new MenuScreen(this);
		new Thread() {
	   		public final void run() {
	   			display.setCurrent(menuScreen);
	   			menuScreen.init();   			
	   		   System.out.println("> goto punkt "+ point);
	   			if (point != -1)
	   		   menuScreen.gotoPoint(point);
	    		menuScreen.refresh();
	    		loading = false;
		   		// Menu music starts only with sound on, not muted and a sound player present.
		   		if (qSoundOn&!muted && menuScreen.soundPlayer != null) {
		   				menuScreen.soundPlayer.playMidi("/sounds/musm");
		   		}	    
		   		menuScreen.refresh();
		   	}
	   	}.start();
	}


	
	public final void exit() {
		try {
			// Any exception from stopping sound, including a missing menu screen, is ignored so
			// that exit always goes on to destroyApp.
			menuScreen.soundPlayer.stop();
		}
		catch (Exception eplayer) {
		}

		destroyApp(false);
		notifyDestroyed();
	}

	/**
	 * Both splashes are cleared first, so a failed load leaves them null, and drawLoading then
	 * skips them.
	 */
	private static void loadSplash(int character, int theme) {
		splashImage = null;
		levelSplash = null;
		try {
			// If the first image fails, the second is never tried, and both stay null. theme
			// must be a valid index into TileMap.THEME_CODES: for the quick race's -1, RaceScreen
			// loads levelSplash once the map has chosen its theme.
			splashImage = Image.createImage("/splash/s"+character+".png");
			levelSplash = Image.createImage("/splash/b"+TileMap.THEME_CODES[theme]+".png");
		} catch (Exception e) {
			System.out.println("no splash image");

		}
		// rnd(0, 10) yields 6 to 10 in five of its eleven values, so the splash is mirrored in
		// about that share of loads.
		splashMirrored = rnd(0, 10) > 5;
		System.gc();
	}
	
	/**
	 * Race loads show the tour level title, two framed 42-pixel avatars either side of the centre
	 * with a text between them, and the splashes centred three quarters down; menu loads show only
	 * the status text at mid-screen.
	 */
	public static void drawLoading(Graphics g) {
		System.out.println("> drawLoading");
		System.out.println("qLoadinInProgress="+loadingInProgress);		
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0x969696);		
		int splashTransform = Sprite.TRANS_NONE,
			y = 5;
		if (splashMirrored)	
			splashTransform = Sprite.TRANS_MIRROR;
		fontRenderer.setStyle(1);	
		if (!inMenu) 
		if (tour!=null) { 
			fontRenderer.drawText(g, interfaceTexts[4] +" "+ displayLevel, screenWidth/2, 5, 1, false);
		}
		y += 18;
		if (!inMenu) {
		g.drawRegion(leftPicture, 0, 0, 42, 42, 0, centerX - 21 - 42, y, 0);
		// The frame sits 5 pixels outside the 42-pixel avatar on each side, hence 52 = 42 + 10.
		g.drawRect(centerX - 63 -5, y -5, 52, 52);
		y += 21;
		fontRenderer.drawText(g, interfaceTexts[menuIndex+6], screenWidth/2, y, 1, false);
		y -= 21;
		g.drawRegion(rightPicture, 0, 0, 42, 42, 0, centerX + 21, y, 0);
		g.drawRect(centerX + 21 -5, y -5, 52, 52);
		y += 47;	}		
		else y = centerY;		
		if (!inMenu) { 
		if (levelSplash != null) {
			g.drawRect(screenWidth/2 - levelSplash.getWidth()/2-5, 
					screenHeight - screenHeight/4-levelSplash.getHeight()/2 -5, levelSplash.getWidth()+10, 	levelSplash.getHeight()+10);			
			g.drawRegion(levelSplash, 0, 0, levelSplash.getWidth(), levelSplash.getHeight(), 
					splashTransform, screenWidth/2 - levelSplash.getWidth()/2, 
					screenHeight - screenHeight/4-levelSplash.getHeight()/2, 0);
		}
		if (splashImage!= null) {
			g.drawRegion(splashImage, 0, 0, splashImage.getWidth(), splashImage.getHeight(), 
					splashTransform, screenWidth/2 - splashImage.getWidth()/2, 
					screenHeight - screenHeight/4-splashImage.getHeight()/2, 0);			
		}
		
		// Places the status text midway between the avatars and the splash top; with height 320
		// and a splash 100 tall, y = (70 + 190) / 2 - 9 = 121.
		if (levelSplash != null) y = (y + screenHeight - screenHeight/4-levelSplash.getHeight()/2)/2-9;
			else
				y += 10;
		}
		// When loading has finished, two prompt lines replace the loading text, the second nine
		// pixels further below than a normal line step.
		if (!loadingInProgress) {
			int   lnH = fontRenderer.lineHeight;
			fontRenderer.drawText(g, interfaceTexts[2], screenWidth/2, y - lnH, 1, false);
			fontRenderer.drawText(g, interfaceTexts[3], screenWidth/2, y - lnH+(lnH+9), 1, false);
		}
		else
		fontRenderer.drawText(g, interfaceTexts[1], screenWidth/2, y, 1, false);
		fontRenderer.setStyle(0);	
	}


	/**
	 * Kept in descending score order, which addRecord relies on.
	 */
	public String[] 	recordNames = new String[]{"ПЯТАЧОК", "ВИННИ", "ЧЕБУРАШКА", "КАРЛСОН", "ЗАЯЦ"};
	public long[] 		recordScores = new long[]{500, 200, 100, 50, 10};
	public String[] 	menuTexts;
	public static String[]    interfaceTexts;
	public  String titleText;
	public static String 		version = "1.0.0";
	public static String siteUrl = "";
    /**
     * Set by loadInterface to where each section begins in interfaceTexts.
     */
    public static int itemsIndex = 0;
    public static int charsIndex = 0;
    public static int menuIndex = 0;
    
	public String[] playerParts = new String[]{"","",""};
	/**
	 * Reset to false by the constructor.
	 */
	public boolean online = true;
	public RefreshTask connection;
	   public final void sendRecord()
	    {
	        // isConnected dereferences connection, so connection must be set whenever online is
	        // true.
	        if(online && isConnected())
	            connection.send(playerParts[0], playerParts[1]);
	    }	   
	   public final boolean isConnected() {
		   return connection.isConnected();
	   }  
	
	   /**
	    * Online builds one of two titles, depending on the connection; offline uses a fixed menu
	    * text, and the result is always upper case.
	    */
	   public final void updateTitle() {
		  if (online)			  		   
		   if (!isConnected()) 
				 titleText = menuTexts[0] + " " + menuTexts[1] + playerParts[1] + menuTexts[2]+playerParts[0] + menuTexts[4] +playerParts[2];
		   else 
			   titleText = 
		 			 menuTexts[0] + menuTexts[4] +playerParts[2];
		   else
			   titleText = menuTexts[3].toUpperCase();
		  titleText =  titleText.toUpperCase(); 
	}
	   
	public final void loadRecords() {
		RecordFile rstore = new RecordFile("records", "RECORDS");
		try {
			rstore.openForRead();
			if (!rstore.isEmpty()) {
				// Five name and score pairs in the order saveRecords writes; a read failure keeps
				// the defaults for the pairs not yet read.
				for (int i = 0; i < 5; i++) {
					recordNames[i] = 		rstore.readString();
					recordScores[i] = 	rstore.readLong();
				}
			}
		} catch (Exception e) {
		}

	}
	
		public final void saveRecords() {
			try {
				RecordFile rstore = new RecordFile("records", "RECORDS");
				rstore.openForWrite("RECORDS");
				for (int i = 0; i < 5; i++) {
					rstore.writeString(recordNames[i]);
					rstore.writeLong(recordScores[i]);
				}
				rstore.finishWrite();
			} catch (Exception e) {
			}
		}
	   		
	    public static byte speedIndex = 3;
	    public static byte maxSpeedIndex = 5;

	    /**
	     * Indexed by speedIndex 0 to 5; the default index 3 gives frameTime 80.
	     */
	    public static int[] speedTable = {150, 120, 100, 80, 60, 40};

	    public static void loadSettings() {
	    	try {
					RecordFile rstore = new RecordFile("settings", "SETTINGS");
					rstore.openForRead();
					if (!rstore.isEmpty()) {
				// Fields are read in the order saveSettings writes them; speed is clamped to 0 to
				// 5 and difficulty to 1 to 3.
				speedIndex = rstore.readByte();
				qSoundOn = rstore.readBoolean();				
				if (speedIndex > maxSpeedIndex)
					speedIndex = maxSpeedIndex;
				if (speedIndex < 0)
					speedIndex = 0;
				difficulty = rstore.readByte();
				if (difficulty > maxDifficulty)
					difficulty = maxDifficulty;
				if (difficulty < 1)
					difficulty = 1;
					}
			    } catch (Exception e) {}    
	    	// Also runs when reading fails, so speedIndex must stay within 0..5 here.
	    	frameTime = speedTable[speedIndex];
		}
	    
	    public static void saveSettings() {
	    	try {
	                RecordFile rstore = new RecordFile("settings", "SETTINGS");
	                rstore.openForWrite("SETTINGS");
	                rstore.writeByte(speedIndex);
	                rstore.writeBoolean(qSoundOn);	                
	                rstore.writeByte(difficulty);
	                rstore.finishWrite();
	            } catch (Exception e) {}
	    }
	    
	    // inserts the score into the descending table when it beats an entry
	    public final void addRecord(final String name, final int s) {
	        // Walks up from the last place while the score is strictly greater, so ties do not
	        // enter: with the defaults, 150 stops at pos 1, becomes pos 2, shifts 100 and 50 down
	        // and gives {500, 200, 150, 100, 50}.
	        int pos = 4;
	        boolean qIns = false;
	        while(pos >= 0 && s > recordScores[pos])
	        {
	            pos--;
	            qIns = true;
	        }
	        // A null or empty name adds nothing, yet the tour save is still deleted below.
	        if(qIns && 
	            name != null &&
	            !name.equals(""))
	            {
	            pos++;
	            for(int i = 4; i > pos; i--)
	            {
	                recordScores[i] = recordScores[i - 1];
	                recordNames[i] = recordNames[i - 1];
	            }
	            recordScores[pos] = s;
	            recordNames[pos] = name;
	            saveRecords();
	        }
	        TourState.deleteSave();
	        tour = null;
	    }	
	    
	    public String playerName = "";
}
