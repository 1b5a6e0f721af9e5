/*
 * Holds a grid of tile numbers and a list of placed objects, builds the tile and object images for
 * one theme, and draws a scrolling view. Drawing alternates between two screen-sized buffers: the
 * previous frame is copied into the other buffer shifted by the scroll, only the newly exposed
 * tiles are painted, and objects are drawn straight onto the destination each frame. Callers fill
 * cells, set objectCount, call allocateObjects and then placeObject before drawing; setting
 * redrawn to false forces a full repaint on the next draw.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TileMap {

	public TileMap(int width, int height, int scenario, int theme)
	{
		this.width = width;
		this.height = height;
		this.theme = theme;

		// Indexed [column][row]; each value is a tile number from 1 to 14, since drawing uses
		// tileType - 1.
		cells = new byte[this.width][this.height];

		// Tiles are 28 pixels square, so a 10 by 20 map is 280 by 560 pixels.
		pixelWidth = width*28;
		pixelHeight = height*28;

		buffers = new Image[2];
		for(int i = 0; i < 2; i++) 
		{
			buffers[i] = Image.createImage(Midlet.screenWidth, Midlet.screenHeight);
			Graphics g = buffers[i].getGraphics();
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, Midlet.screenWidth, Midlet.screenHeight);
		}

		// Any load error is only printed, leaving the image arrays partly filled or null.
		try{
			loadTiles(THEME_CODES[theme]);
			System.out.println("loaded tiles!");
			loadObjects(THEME_CODES[theme]);
			System.out.println("loaded objs!");
		}catch(Exception e){ System.out.println("map load err" + e); }
		
	}
	private void loadObjects(char mapType) throws IOException
	{
		objImages = new Image[11];
		objW = new int[11];
		objH = new int[11];

		for(int i = 0; i < 11; i++)
		{
			String prefix = "";
			// Objects 0, 1, 5 and 6 use theme-specific images, the rest are shared; with theme 1
			// ('W') object 5 loads "/images/W_obj5.png".
			if (i < 2 || i == 5 || i == 6)
				prefix += mapType + "_";

			objImages[i] = Image.createImage("/images/" + prefix + "obj" + i + ".png");
			System.out.println(prefix + "obj" + i + ".png");
		}

		// Sizes are cached so placeObject and drawObject need no image calls.
		for(int i = 0; i < objImages.length; i++)
		{
			objW[i] = objImages[i].getWidth();
			objH[i] = objImages[i].getHeight();
		}
	}
	private void loadTiles(char mapType) throws IOException
	{
		tileImages = new Image[14];

		for (int i = 0; i < 14; i++)
		{
			tileImages[i] = Image.createImage(28, 28);
		}

		// builds the 14 tile images from the theme's base tiles and overlay strips

		Image tilesImage = Image.createImage("/images/" + mapType + "_tiles.png");
		Image otilesImage = Image.createImage("/images/" + mapType + "_otiles0.png");
		Image otiles123Image = Image.createImage("/images/otiles123.png");
		
		for (int i = 0; i < 14; i++)
		{
			Graphics g = tileImages[i].getGraphics();
			
			// The background comes from the theme sheet: indices 1 to 4 and 11 to 13 take the
			// 28-pixel cell at x 49, all others the cell at x 21.
			if ((i > 0 && i < 5) || i >= 11)
			{
				g.drawRegion(tilesImage, 49, 0, 28, 28, Sprite.TRANS_NONE, 0, 0, 0);
			}else
			{
				g.drawRegion(tilesImage, 21, 0, 28, 28, Sprite.TRANS_NONE, 0, 0, 0);
			}
			
			// Indices 11 to 13 first lay the shared otiles123 image over the background; then 2
			// and 12 get a 7-pixel strip on the left edge, 3 and 13 the same strip on the right
			// edge (x 21), and 4 a 14-pixel strip from sheet x 7, placed at x 7.
			if ((i > 1 && i < 5) || i >= 11)
			{
				if (i >= 11)
				{
					g.drawRegion(otiles123Image, 0, 0, 28, 28, Sprite.TRANS_NONE, 0, 0, 0);
				}
				switch (i)
				{
				case 2:
				case 12:
					g.drawRegion(tilesImage, 0, 0, 7, 28, Sprite.TRANS_NONE, 0, 0, 0);
					break;
				case 3:
				case 13:
					g.drawRegion(tilesImage, 0, 0, 7, 28, Sprite.TRANS_NONE, 0, 21, 0);
					break;
				case 4:
					g.drawRegion(tilesImage, 7, 0, 14, 28, Sprite.TRANS_NONE, 0, 7, 0);
					break;
				}
			}else if (i >= 5 && i < 11)
			{
				// Indices 5 to 10 take successive 28-pixel cells from the theme's otiles0 sheet;
				// index 7 uses x 56.
				g.drawRegion(otilesImage, (i-5)*28, 0, 28, 28, Sprite.TRANS_NONE, 0, 0, 0);
				System.out.println("!!+" + i);
			}
		}
		
		System.gc();
	}

	public final void release()
	{
		try
		{
			// Drops the image references so the garbage collector can reclaim them; the buffers
			// array itself is kept.
			tileImages = null;
			objImages = null;
			buffers[0] = null;
			buffers[1] = null;
		}catch(Exception e){}
		
		System.gc();
	}
	public final void draw(Graphics gDest, int x, int y)
	{
		// Flips to the other buffer; the one just left still holds the last frame.
		int oldBufferIndex = bufferIndex;
		if(bufferIndex == 0)
		{
			bufferIndex = 1;			
		}else{
			bufferIndex = 0;
		}
		
		Graphics g = buffers[bufferIndex].getGraphics();
		
		// The old frame is copied offset by the scroll: moving right 5 pixels since the last draw
		// places it at x -5, and drawTiles then fills only the uncovered strips.
		if(redrawn)
		{
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, Midlet.screenWidth, Midlet.screenHeight);
			g.drawImage(buffers[oldBufferIndex], viewX - x, viewY - y, 0);
			drawTiles(g, x, y, true);
		}
		else {
			// A full repaint of the visible tiles, after which later frames use the copying path.
			drawTiles(g, x, y, false);
			redrawn = true;
		}
		
		gDest.drawImage(buffers[bufferIndex], 0, 0, 0);
		
		// Objects go onto the destination rather than the buffer, so they are never carried into
		// the next frame's copy.
		drawObjects(gDest, x, y);
		
		// Kept so the next draw can work out the scroll delta.
		viewX = x;
		viewY = y;
	}

	// When the previous frame was copied, only the newly uncovered columns and rows are drawn
	private void drawTiles(Graphics g, int x, int y, boolean copied)
	{
		
		// Only x is clamped at 0; y is used as given.
		if(x < 0)
			x = 0;
		
		// Splits the view into a cell and a pixel offset: x 100 gives column 3 and offset 16, so
		// drawing starts at -16.
		int mapX = x / 28;
		int mapY = y / 28;

		int cx = x % 28;
		int cy = y % 28;


		int startDx = -cx;
		int startDy = -cy;
		int firstCol = 0;
		int firstRow = 0;
		
		int dx = startDx;
		int dy = startDy;

		// Cells to cover the screen plus two for the partly visible edges: a width of 240 gives 10
		// columns.
		int xc = Midlet.screenWidth / 28 + 2;
		int yc = Midlet.screenHeight / 28 + 2;

		
		// Pass 0 paints the columns exposed by horizontal scrolling and pass 1 the rows exposed by
		// vertical scrolling; a full repaint draws everything in pass 0 and returns at pass 1.
		for(int direction = 0; direction < 2; direction++)
		{
			firstCol = 0;
			firstRow = 0;
			dx = startDx;
			dy = startDy;
			xc = Midlet.screenWidth / 28 + 2;
			yc = Midlet.screenHeight / 28 + 2;
			if(copied)
			{
				// Unchanged view: the copied frame is already complete.
				if(viewX == x && viewY == y) {
					return;
				}
				if(direction == 0) 
				{
					// Scrolling right repaints only the last three columns (from xc - 3),
					// scrolling left only the first three; the rows in pass 1 work the same way.
					if(viewX < x) {
						firstCol = xc - 3;
					 }else if(viewX > x) {
						xc = 3;
					}else continue;
				} 
				else 
				 {
					if(viewY < y) {
						firstRow = yc - 3;
					 }else if(viewY > y) {
						yc = 3;
					}else continue;
				}
			}else if (direction == 1) 
			{
				return;
			}

			// Clips the counts at the map edge so cell indices stay in range: height 20, mapY 15
			// and yc 13 give 5 rows.
			if(yc + mapY > height)
				yc = height - mapY;
			if(xc + mapX > width)
				xc = width - mapX;
			dx += firstCol * 28;
			dy += firstRow * 28;
			for (int my = firstRow; my < yc; my++)
			{
				int saveX = dx;
				for (int mx = firstCol; mx < xc; mx++)
				{
					// Tile number 1 draws tileImages[0].
					byte tileType = cells[mapX + mx][mapY + my];
					g.drawImage(tileImages[tileType - 1], dx, dy, 0);
					dx += 28;
				}
				dy += 28;
				dx = saveX;
			}

		
		}
		
	}
	public final void placeObject(int objectIndex, int objType, int x, int y)
	{
		// Centres the image on its cell: a 40-pixel-wide object at column 2 gets x 56 - 6 = 50.
		objX[objectIndex] = x*28 - ((objW[objType]-28) / 2);
		objY[objectIndex] = y*28 - ((objH[objType]-28) / 2);
		objTypes[objectIndex] = (byte)objType;
	}
	private void drawObjects(Graphics g, int x, int y)
	{
		for(int i = 0; i < objectCount; i++)
		{
			drawObject(g, i, objX[i], objY[i], x, y, true);
		}
	}
	private void drawObject(Graphics g, int index, int objX, int objY, int x, int y, boolean allowWrap)
	{
		int type = objTypes[index];
		
		// Drawn at its screen position when Collision.overlaps accepts the object's box against
		// the view rectangle at (x, y).
		if(Collision.overlaps(objX, objY, objW[type], objH[type], x, y, 
				Midlet.screenWidth, Midlet.screenHeight))
		{
			g.drawImage(objImages[type], objX - x, objY - y, 0);
		}else{
			if(allowWrap)
			{
				// Objects within 336 pixels of either map edge are retried shifted by pixelHeight
				// - 336: with pixelHeight 560, an object at y 300 is retried at 76. Passing
				// allowWrap false limits this to one retry.
				if(objY > pixelHeight - 336)
				{
					drawObject(g, index, objX, objY - (pixelHeight-336), x, y, false);
				}else if (objY < 336)
				{
					drawObject(g, index, objX, objY + (pixelHeight - 336), x, y, false);
				}
			}
		}
	}
	/**
	 * Must run after objectCount is set and before placeObject, whose index must stay below
	 * objectCount.
	 */
	public final void allocateObjects()
	{
		objX = new int[objectCount];
		objY = new int[objectCount];
		objTypes = new byte[objectCount];
	}

	private int bufferIndex = 0;
	private Image[] buffers = null;	
	public int viewX = 0;
	public int viewY = 0;
	/**
	 * False makes the next draw paint every visible tile; draw sets it back to true.
	 */
	public boolean redrawn = false;
	
	public int width, height;
	/**
	 * A theme index selects the letter used in image file names.
	 */
	public static final char[] THEME_CODES = {'S', 'W', 'D', 'C'}; 
	public int theme, pixelWidth, pixelHeight;
	private Image[] tileImages = null, objImages = null;
	public byte[][] cells = null;
	public int[] objX, objY, objW, objH;
	public byte[] objTypes;
	public int objectCount;
}
