/*
 * Loads the eight avatar images, builds the main menu from its text resources, opens it on item 31
 * and then clears Midlet.loadingInProgress, which lets keys through and lets BaseCanvas end its
 * loading screen. Key codes are mapped by KeyMapper and passed to the menu, except the first key
 * while the prompt is up, which only dismisses it. The anonymous menu subclass handles actions,
 * custom painting, the character choice on the new-tour page and music on sound toggle. The
 * character choice is kept in home and read when a tour is created.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The main menu. On the first start (sound question not yet answered) the loading screen's prompt
 * shows until a key is pressed.
 */
public class MenuScreen extends BaseCanvas {

	/**
	 * The loads share one try, so the first missing image stops the loop and leaves that slot and
	 * the rest null.
	 */
	public Image[] avatars = new Image[8];
	public MidiPlayer soundPlayer = new MidiPlayer();
	private Midlet midlet;
	public TextEntryMenu menu;
	/**
	 * Set from Midlet.muted in init and cleared by the first key; while true, render draws the
	 * loading screen instead of the menu.
	 */
	private boolean prompt;
	// the player's character on the new-tour screen
	private int home;

	public MenuScreen(Midlet midlet) {
		this.midlet = midlet;
	}

	public final void init() {
		try {
			for (int i = 0; i < 8; i++)
				avatars[i] = Image.createImage("/images/av" + i + ".png");
		} catch (Exception e) {
		}
		menu = new TextEntryMenu(this) {
			{
				init(MenuScreen.this.midlet, 0, "/mainmenu.txt", "/mainmenu.str", false);
			}

			// type -31 continues the saved tour, type 5 starts the tour's next race (from type 14
			// a new tour first)
			public final void onAction() {
				TourState t = Midlet.tour;
				// A null from TourState.load leaves the menu where it is; a loaded tour moves it
				// to item 47.
				if (itemTypes[selected] == -31) {
					Midlet.tour = TourState.load();
					if (Midlet.tour != null)
						selectItem(47);
				} else if (itemTypes[selected] == 5) {
					// A parent of type 14 is the new-tour name page: the typed name is committed
					// first, and an empty name returns before any tour is made.
					if (itemTypes[itemParent[selected]] == 14) {
						commitChar();
						if (midlet.playerName.length() == 0)
							return;
						// The character chosen with left and right becomes the player's in the new
						// tour, which is saved at once.
						t = Midlet.tour = TourState.createTour(home, midlet.playerName);
						t.save();
					}
					// a saved tour that is already decided has no rival left: its won or lost page shows
					if (t.nextRival() == -1)
						selectItem(t.playerRank() == 0 ? 50 : 52);
					else
						midlet.startLevel((byte) t.scenario(), t.theme(), 3, t.characters[t.playerSlot()], t.nextRival());
				}
			}

			public final void paintCustom(Graphics g) {
				// For a group of type 6, each sibling of the selected item is painted with its
				// current value; speed is shown from 1, so speedIndex 3 reads 4.
				int t = itemTypes[itemParent[selected]];
				if (t == 6) {
					int y = top;
					for (int i = 1; i <= itemCount; i++)
						if (itemParent[i] == itemParent[selected]) {
							String s = null;
							if (itemTypes[i] == 12)
								s = "" + (Midlet.speedIndex + 1);
							else if (itemTypes[i] == 16)
								s = "" + Midlet.difficulty;
							else if (itemTypes[i] == 11)
								s = midlet.menuTexts[Midlet.qSoundOn ? onTextIndex : offTextIndex];
							paintItem(g, left, y, i, s);
							y += itemHeight + Midlet.itemSpacing;
						}
				} else if (t == 14) {
					paintTextInput(g);
					// The character's name is the interface text at charsIndex plus home, and its
					// 42 by 42 avatar is centred above the text input.
					Midlet.fontRenderer.drawText(g, Midlet.interfaceTexts[Midlet.charsIndex + home], Midlet.centerX, top - 58, 1, false);
					g.drawRegion(avatars[home], 0, 0, 42, 42, 0, Midlet.centerX - 21, top - 46, 0);
				}
			}

			public final void onItemChanged(int item) {
				// Groups of type 60 get room for ten rows, the others eight; with itemHeight 20
				// and spacing 4 that is 240 or 192 pixels.
				contentHeight = (itemTypes[itemParent[selected]] == 60 ? 10 : 8) * (itemHeight + Midlet.itemSpacing);
			}

			public final void onUnhandledKey(int key) {
				// Left adds 7, which modulo 8 steps back one (0 becomes 7); any other key steps
				// forward, so 7 wraps to 0.
				if (itemTypes[itemParent[selected]] == 14)
					home = (home + (key == KeyMapper.LEFT ? 7 : 1)) % 8;
			}

			public final void onSoundToggled() {
				if (Midlet.qSoundOn)
					soundPlayer.playMidi("/sounds/musm");
				else
					soundPlayer.stop();
			}
		};
		// the sound question
		menu.selectItem(31);
		prompt = Midlet.muted;
		// Cleared last, after the menu exists, because keyPressed only forwards keys to the menu
		// once this is false.
		Midlet.loadingInProgress = false;
	}

	public final void gotoPoint(byte point) {
		menu.selectItem(point);
	}

	public final void stopMusic() {
		soundPlayer.stop();
	}

	public final void refresh() {
		repaint();
	}

	protected final void keyPressed(int code) {
		if (prompt)
			prompt = false;
		else if (!Midlet.loadingInProgress)
			menu.handleKey(KeyMapper.keyToAction(code, this), code);
		repaint();
	}

	public final void render(Graphics g) {
		if (prompt) {
			Midlet.drawLoading(g);
			return;
		}
		g.drawImage(Midlet.introImage, 0, 0, 0);
		g.drawImage(Midlet.splashLogo, Midlet.centerX, 2, Graphics.TOP | Graphics.HCENTER);
		menu.paint(g);
	}
}
