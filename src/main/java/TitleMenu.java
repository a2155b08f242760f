/*
 * Runs the title and menu screens: it loads and saves options and high scores, paints each menu
 * type over a scrolling background with a tile-map logo, and turns key states into menu moves or
 * the start of a game. initScreen must run first, since it opens the first menu, reads the logo
 * map and settings, and builds the background caches that paintBackground reads. All state lives
 * in static fields shared by the paint and key paths. menuType picks both the layout in paintMenu
 * and the handler in handleKeys, and openMenu, openList and showMessage change it. Starting a
 * stage frees the background caches and writes the settings first.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleMenu implements Constants
{
    /**
     * Counts of 44 by 52 background tiles across and down: enough to cover the screen above the
     * 8-pixel strip, plus one more.
     */
    public static int bgCols;
    public static int bgRows;
    /**
     * Number of 16-pixel strip tiles across, one more than fits the width.
     */
    public static int stripCols;
    /**
     * Pixel widths of the cached background and strip images, used as the modulus that wraps their
     * scroll.
     */
    public static int bgWrapX;
    public static int stripWrapX;
    public static int stripY;
    /**
     * One random frame per strip column, chosen once in initScreen so the cached and uncached
     * paths draw the same strip.
     */
    public static int[] stripIndices = null;
    public static Image bgImage = null;
    public static Image stripImage = null;
    /**
     * True only when both images were created and drawn; otherwise paintBackground draws tile by
     * tile.
     */
    public static boolean bgCached = false;
    /**
     * Selects both the paint layout and the key handler: 101 is the numbered list, 102 a message
     * page, 5 the high scores, 6 and 7 scrolling text; other values index Constants.menuTable.
     */
    public static int menuType;
    public static int itemCount;
    public static int selectedItem;
    /**
     * Row of Constants.menuTable: slots 0 and 1 are soft-key frames, where -1 hides that key; slot
     * 2 is the back target; from slot 3 come pairs of label string id and target id.
     */
    public static int[] menuItems = null;
    public static boolean soundOn = false;
    public static boolean vibrationOn = false;
    public static boolean descriptionsOn = true;
    public static boolean gridOn = false;
    /**
     * Kept in 1..9 by loadSettings and the options toggle, which labelWithKey needs to index
     * digitTextIds.
     */
    public static int startingLevel = 1;
    /**
     * Entry counts for the numbered list that openList builds for each mode.
     */
    public static int levelLimit = 1;
    public static int clearAreaLevels = 3;
    public static int rescueLevels = 3;
    public static int gemRowLevels = 3;
    public static int oneBlastLevels = 3;
    public static int collectGemsLevels = 3;
    /**
     * Text rectangle last set by layoutText or drawPanel; the paint code reads it right after
     * setting it.
     */
    public static int textX;
    public static int textY;
    public static int textW;
    public static int textH;
    /**
     * String ids looked up by labelWithKey at key minus one, so keys 1 to 9 fit the nine entries.
     */
    public static int[] digitTextIds = {49,50,51,52,53,54,55,56,57};
    public static boolean rightSoftShown;
    public static boolean leftSoftShown;
    /**
     * Labels of the list opened by openList; listSize is their count, listTop the first of up to
     * six shown, listKind the id the list was opened for.
     */
    public static String[] levelNames;
    public static int listSize;
    public static int listTop;
    public static int listKind;
    /**
     * Message page state set by showMessage: the text, the atlas 47 frame that drawTiles uses, and
     * the atlas index of the speaker sprite.
     */
    public static String message;
    public static int tilesetId;
    public static int messageOffset;
    public static int spriteIndex;
    /**
     * Ids of the shown message page: itemId the mode, levelId the level and stageId the page,
     * which also flips the speaker side and the tile direction.
     */
    public static int itemId;
    public static int levelId;
    public static int stageId;
    /**
     * Logo map from loadTitleMap, one array of tile codes per text row, at most 24 rows.
     */
    public static byte[][] titleRows = new byte[24][];
    /**
     * Starts at the scratch buffer size and drops to the shortest row read.
     */
    public static int mapWidth = 512;
    public static int mapRows = 0;
    /**
     * Logo width in pixels at 8 per cell; it is part of the period after which the logo scroll
     * wraps.
     */
    public static int scrollWrap = 0;
    public static int scrollX;
    public static int scrollY;

    /**
     * Packs the settings into 42 ints: slot 0 holds a marker that loadSettings checks, 1 to 4 the
     * flags as 0 or 1, 5 to 11 the level values, and 12 to 41 the 15 high-score pairs, which
     * exactly fill the array.
     */
    public static void saveSettings()
    {
	int[] settings = new int[42];
	settings[0] = -1320849391;
	if(soundOn) { settings[1] = 1; }
	if(vibrationOn) { settings[2] = 1; }
	if(descriptionsOn) { settings[3] = 1; }
	if(gridOn) { settings[4] = 1; }
	settings[5] = startingLevel;
	settings[6] = levelLimit;
	settings[7] = clearAreaLevels;
	settings[8] = rescueLevels;
	settings[9] = gemRowLevels;
	settings[10] = oneBlastLevels;
	settings[11] = collectGemsLevels;

	int idx = 12;

	for(int i = 0; i < 15; i++)
	{
	    settings[idx++] = GameCanvas.highScores[i][0];
	    settings[idx++] = GameCanvas.highScores[i][1];
	}
	GameCanvas.writeSettings(settings);
    }

    /**
     * Restores the settings only when slot 0 holds the marker that saveSettings writes; otherwise
     * the fields keep their initial values, apart from the two set in the else branch.
     */
    static private void loadSettings()
    {
	int[] settings = new int[42];
	GameCanvas.readSettings(settings);
	if(settings[0] == -1320849391)
	{
	    soundOn = (settings[1] == 1);
	    vibrationOn = (settings[2] == 1);
	    descriptionsOn = (settings[3] == 1);
	    gridOn = (settings[4] == 1);
	    startingLevel = settings[5];
	    //Reset option if it's an invalid value.
	    if(startingLevel < 1 || startingLevel > 9) { startingLevel = 1; }
	    //levelLimit = 18 is the max value.
	    levelLimit = settings[6];
	    // A stored value above 18 falls back to 1.
	    if(levelLimit > 18) { levelLimit = 1; }
	    // The per-mode list counts are taken as stored.
	    clearAreaLevels = settings[7];
	    rescueLevels = settings[8];
	    gemRowLevels = settings[9];
	    oneBlastLevels = settings[10];
	    collectGemsLevels = settings[11];
	    int idx = 12;

	    for(int i = 0; i < 15; i++)
	    {
		GameCanvas.highScores[i][0] = settings[idx++];
		GameCanvas.highScores[i][1] = settings[idx++];
	    }
	}
	else
	{
	    //No saved settings yet: use the defaults.
	    vibrationOn = true;
	    descriptionsOn = true;
	}
    }

    /**
     * Opens the first menu, then loads the logo map, settings and atlases, then sizes and
     * pre-renders the background. Example at 128 by 128 pixels: bgCols 3 (132 px), bgRows 3 (156
     * px) and stripCols 9 (144 px), each wider than the screen, so the scrolled image plus one
     * wrapped copy covers the width.
     */
    public static void initScreen(int initType)
    {
	openMenu(initType, 0);
	loadTitleMap();
	loadSettings();
	ImageAtlas.loadAtlas((byte)1, true);

	//Initialize background image buffering vars
	bgCols = (GameCanvas.width / 44) + 1;
	bgRows = ((GameCanvas.height - 8) / 52) + 1;
	stripCols = (GameCanvas.width / 16) + 1;
	stripIndices = new int[stripCols];
	for(int j = 0; j < stripCols; j++)
	{
	    stripIndices[j] = GameCanvas.random(3) + 1;
	}

	// If image creation or drawing throws, bgCached stays false and paintBackground draws the
	// tiles every frame instead.
	try
	{
	    //Pre-render the background and the water strip into images.
	    bgImage = Image.createImage(bgCols * 44, bgRows * 52);
	    stripImage = Image.createImage(stripCols * 16, 8);
	    for(int j = 0; j < bgRows; j++)
	    {
		for(int i = 0; i < bgCols; i++)
		{
		    GameCanvas.atlases[44].draw(bgImage.getGraphics(), (i * 44), (j * 52),0,0,0);
		}
	    }

	    for(int k = 0; k < stripCols; k++)
	    {
		GameCanvas.atlases[13].draw(stripImage.getGraphics(), (k * 16), 0, 0, 0, stripIndices[k]);
	    }
	    bgCached = true;
	}
	catch(Exception e)
	{
	    GameCanvas.log("Background caching init failed, changing menu to noncached background");
	    bgCached = false;
	}
	// Set outside the try, so the wrap widths exist whichever path paintBackground takes.
	bgWrapX = bgCols * 44;
	stripWrapX = stripCols * 16;
	stripY = GameCanvas.height - 8;
    }

    /**
     * Frees the background images and saves the settings before a stage. paintBackground needs
     * initScreen to run again afterwards, since its uncached path also reads stripIndices.
     */
    static private void resetBackground()
    {
	stripIndices = null;
	bgImage = null;
	stripImage = null;
	bgCached = false;
	System.gc();
	saveSettings();
    }

    /**
     * Snaps the rectangle to whole 6-pixel border tiles, centers the snapped box and insets the
     * text area by one tile on every side. Example: w = 128 gives 21 tiles, a 126-pixel box
     * starting at x0 + 1, textX = x0 + 7 and textW = 114.
     */
    static private void layoutText(int x0, int y0, int w, int h)
    {
	int cols = w / 6;
	int rows = h / 6;
	int sideBorder = cols * 6;
	int topBorder = rows * 6;
	int tx = x0 + (w - sideBorder) / 2;
	int ty = y0 + (h - topBorder) / 2;
	textX = tx + 6;
	textY = ty + 6;
	textW = sideBorder - 12;
	textH = topBorder - 12;
    }

    /**
     * Text area of a frame covering the whole screen; the paint code uses it only to measure text
     * before drawPanel replaces it.
     */
    public static void layoutFullScreen()
    {
	layoutText(0, 0, GameCanvas.width, GameCanvas.height);
    }

    /**
     * Draws a white bordered box contentH tall and sets the text rectangle to its inside, so text
     * must be drawn after it or the fill covers it. The box bottom sits 40 pixels above the screen
     * bottom, leaving room for the speaker sprite drawn at height - 34. If the box would rise
     * above the top, it is pinned to y = 0 and shrunk to height - 40.
     */
    public static void drawPanel(Graphics g, int contentH, int tailFrame, boolean tailBelow)
    {
	int panelW = GameCanvas.width - 6;
	int panelH = contentH;
	int panelY = (GameCanvas.height - panelH - 34) - 6;
	if(panelY < 0) { panelY = 0; panelH = (GameCanvas.height - 34) - 6; }
	// Without a tail below, the box is centered vertically instead.
	if(!tailBelow) { panelY = (GameCanvas.height - panelH) / 2; }
	int cols = panelW / 6;
	int rows = panelH / 6;
	int sideBorder = cols * 6;
	int topBorder = rows * 6;
	// Centers the snapped box horizontally inside the 6-pixel margin.
	int px = ((GameCanvas.width - panelW) / 2) + (panelW - sideBorder) / 2;
	int py = panelY + (panelH - topBorder) / 2;
	textX = px + 6;
	textY = py + 6;
	textW = sideBorder - 12;
	textH = topBorder - 12;
	g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
	g.setColor(0xFFFFFF);
	g.fillRect(px + 6, py + 6, sideBorder - 12, topBorder - 12);
	int right = px + sideBorder - 6;
	int bottom = py + topBorder - 6;
	// Atlas 46 frames: 0, 2, 3 and 5 are the corners, 1 and 4 the top and bottom edges, 6 and 7
	// the left and right edges.
	GameCanvas.atlases[46].draw(g, px, py, 0,0,0);
	GameCanvas.atlases[46].draw(g, right, py, 0,0,2);
	GameCanvas.atlases[46].draw(g, px, bottom, 0,0,3);
	GameCanvas.atlases[46].draw(g, right, bottom, 0,0,5);
	for(int i = 1; i < (cols - 1); i++)
	{
	    int x = px + (i * 6);
	    GameCanvas.atlases[46].draw(g, x, py, 0,0,1);
	    GameCanvas.atlases[46].draw(g, x, bottom, 0,0,4);
	}
	for(int j = 1; j < rows - 1; j++)
	{
	    int y = py + (j * 6);
	    GameCanvas.atlases[46].draw(g, px, y, 0,0,6);
	    GameCanvas.atlases[46].draw(g, right, y, 0,0,7);
	}
	//Scroll arrows above and below the text area.
	if(GameCanvas.scrollPos > 0)
	{
	    GameCanvas.atlases[48].draw(g, GameCanvas.centerX, (textY - 6), 17,0, 1);
	}
	if(GameCanvas.textLines > 0)
	{
	    GameCanvas.atlases[48].draw(g, GameCanvas.centerX, (textY + textH), 17,0, 0);
	}

	// Frame 9 puts the tail a quarter of the way across, frame 8 two thirds; any other frame
	// leaves tailX at 0, and no tail is drawn.
	int tailX = 0;
	switch(tailFrame)
	{
	    case 9:
		tailX = px + (sideBorder / 4);
		break;

	    case 8:
		tailX = px + (sideBorder - (sideBorder / 3));
		break;
	}

	if(tailX != 0)
	{
	    GameCanvas.atlases[46].draw(g, tailX, (py + topBorder), 0,0,tailFrame);
	}
    }

    /**
     * Appends strings[20] when on and strings[21] when off.
     */
    public static String labelWithState(String name, boolean on)
    {
	return ((on) ? (name + " " + GameCanvas.strings[20]) : (name + " " + GameCanvas.strings[21]));

    }

    /**
     * key must be 1 to 9; 0 or 10 would index outside digitTextIds.
     */
    static private String labelWithKey(String name, int key)
    {
	return (name + " " + GameCanvas.strings[digitTextIds[key - 1]]);
    }

    /**
     * Paints the current screen over what paintBackground drew, then the soft-key icons. Text
     * screens draw their text twice. The first drawWrapped call, on the full-screen layout, is
     * used only through lineCount, which sizes the panel at lineCount + 3 font heights. The second
     * call, made after drawPanel has cleared and laid out the box, is the visible one, and its
     * return value becomes textLines for the scroll keys.
     */
    public static void paintMenu(Graphics g)
    {
	// Both fonts draw on the Graphics they hold, so it is set on every paint.
	GemBlastCanvas.menuFont.graphics = g;
	GemBlastCanvas.dialogFont.graphics = g;
	rightSoftShown = true;
	leftSoftShown = true;
	int cx = GameCanvas.width / 2;
	//If an overlay is open, the rest of the screen is trumped.
	if(GameCanvas.overlayOpen)
	{
	    // The overlay draws its own soft keys because this branch returns before the shared
	    // soft-key code at the end.
	    String instructions = GameCanvas.strings[77];
	    layoutFullScreen();
	    GemBlastCanvas.dialogFont.drawWrapped(instructions, (textX + (textW / 2)), textY, textW, textH, GameCanvas.scrollPos, 17, true);
	    drawPanel(g, ((GemBlastCanvas.dialogFont.lineCount + 3) * GemBlastCanvas.dialogFont.getFontHeight()), 9, true);
	    // Speaker sprite from atlas 56 at the left, just past the width of the left soft-key icon.
	    GameCanvas.atlases[56].draw(g, GameCanvas.atlases[45].getWidth(0), (GameCanvas.height - 34), 0,0,0);
	    GameCanvas.textLines = GemBlastCanvas.dialogFont.drawWrapped(instructions, (textX + (textW / 2)), textY, textW, textH, GameCanvas.scrollPos, 17, false);
	    int leftMenuButtonY = GameCanvas.height - 12;
	    int rightMenuButtonX = GameCanvas.width - 12;
	    if(menuItems[0] > -1 && leftSoftShown)
	    {
		GameCanvas.atlases[45].draw(g, 0, leftMenuButtonY, 0,0,menuItems[0]);
	    }
	    if(menuItems[1] > -1 && rightSoftShown)
	    {
		GameCanvas.atlases[45].draw(g, rightMenuButtonX, leftMenuButtonY, 0,0,menuItems[1]);
	    }
	    return;
	}

	switch(menuType)
	{
	    // Fifteen entries in five groups of three, each group headed by a title in the names
	    // column. The scores and initials columns get the same number of newlines, so the three
	    // columns line up row by row.
	    case 5:
		StringBuffer names = new StringBuffer("");
		StringBuffer scores = new StringBuffer("");
		StringBuffer initials = new StringBuffer("");
		int count = 1;
		for(int i = 0; i < 15; i++)
		{
		    if(i == 0) { names.append(GameCanvas.strings[11]).append("\n"); scores.append("\n"); initials.append("\n"); }
		    if(i == 3) { names.append("\n").append(GameCanvas.strings[8]).append("\n"); scores.append("\n\n"); initials.append("\n\n"); }
		    if(i == 6) { names.append("\n").append(GameCanvas.strings[9]).append("\n"); scores.append("\n\n"); initials.append("\n\n"); }
		    if(i == 9) { names.append("\n").append(GameCanvas.strings[10]).append("\n"); scores.append("\n\n"); initials.append("\n\n"); }
		    if(i == 12) { names.append("\n").append(GameCanvas.strings[3]).append("\n"); scores.append("\n\n"); initials.append("\n\n"); }
		    names.append("\n\n");
		    // highScores[i][0] is added to 97 to form one character; count numbers the entries 1
		    // to 3 within each group.
		    initials.append(new StringBuffer().append("\n ").append((char)(97 + GameCanvas.highScores[i][0])).append("   ").append(count).append(".\n").toString());
		    scores.append(new StringBuffer().append("\n").append(GameCanvas.highScores[i][1]).toString()).append(" PTS. \n");
		    count++;
		    if(count == 4) { count = 1; }
		}
		layoutFullScreen();
		
		// Anchors 17, 24 and 20 are the MIDP Graphics values for top with horizontal center, right
		// and left. textLines ends up holding the value from the last column drawn.
		GemBlastCanvas.dialogFont.drawWrapped(names.toString(), GameCanvas.centerX, textY, textW, textH, GameCanvas.scrollPos, 17, true);
		drawPanel(g, ((GemBlastCanvas.dialogFont.lineCount + 3) * GemBlastCanvas.dialogFont.getFontHeight()), 9, true);
		GameCanvas.textLines = GemBlastCanvas.dialogFont.drawWrapped(names.toString(), GameCanvas.centerX, textY, textW, textH, GameCanvas.scrollPos, 17, false);
		GameCanvas.textLines = GemBlastCanvas.dialogFont.drawWrapped(scores.toString(), GameCanvas.width - 12, textY, textW, textH, GameCanvas.scrollPos, 24, false);
		GameCanvas.textLines = GemBlastCanvas.dialogFont.drawWrapped(initials.toString(), textX, textY, textW, textH, GameCanvas.scrollPos, 20, false);
		GameCanvas.atlases[56].draw(g, GameCanvas.atlases[45].getWidth(0), (GameCanvas.height - 34), 0,0,0);
		break;

	    case 6:
		String aboutInfo = GameCanvas.strings[48];
		layoutFullScreen();
		GemBlastCanvas.dialogFont.drawWrapped(aboutInfo, textX, textY, textW, textH, GameCanvas.scrollPos, 20, true);
		drawPanel(g, ((GemBlastCanvas.dialogFont.lineCount + 3) * GemBlastCanvas.dialogFont.getFontHeight()), 9, true);
		GameCanvas.atlases[56].draw(g, GameCanvas.atlases[45].getWidth(0), (GameCanvas.height - 34), 0,0,0);
		GameCanvas.textLines = GemBlastCanvas.dialogFont.drawWrapped(aboutInfo, textX, textY, textW, textH, GameCanvas.scrollPos, 20, false);
		break;

	    case 7:
		String instructions = GameCanvas.strings[47];
		layoutFullScreen();
		GemBlastCanvas.dialogFont.drawWrapped(instructions, (textX + (textW / 2)), textY, textW, textH, GameCanvas.scrollPos, 17, true);
		drawPanel(g, ((GemBlastCanvas.dialogFont.lineCount + 3) * GemBlastCanvas.dialogFont.getFontHeight()), 9, true);
		GameCanvas.atlases[56].draw(g, GameCanvas.atlases[45].getWidth(0), (GameCanvas.height - 34), 0,0,0);
		GameCanvas.textLines = GemBlastCanvas.dialogFont.drawWrapped(instructions, (textX + (textW / 2)), textY, textW, textH, GameCanvas.scrollPos, 17, false);
		break;

	    // Numbered list on a fixed 70-pixel panel, which gives textH 54 and a row pitch of 9; with
	    // a 7-pixel font the first row starts at textY + 1.
	    case 101:
		GameCanvas.textLines = 0;
		drawPanel(g, 70, 9, true);
		GameCanvas.atlases[56].draw(g, GameCanvas.atlases[45].getWidth(0), (GameCanvas.height - 34), 0,0,0);
		int readCount = 6;
		if(levelNames.length < 6) { readCount = levelNames.length; }
		int h = GemBlastCanvas.dialogFont.getFontHeight();
		int gap = textH / 6;
		int yLine = textY + (gap - h) / 2;
		for(int i = 0; i < readCount; i++)
		{
		    // listTop + i stays inside levelNames because openList and handleListKeys keep listTop
		    // at most listSize - readCount.
		    int arrayIdx = listTop + i;
		    String name = levelNames[arrayIdx];
		    int w = GemBlastCanvas.dialogFont.drawText(name, cx, yLine, 17);
		    int gapAdd = gap;
		    // The selected row is underlined one font height below its top; its advance is cut by
		    // h, so the next row still lands gap pixels later.
		    if(arrayIdx == selectedItem)
		    {
			int half = w / 2;
			int inset = 8;
			g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
			g.setColor(0xEE0000);
			yLine += h;
			g.drawLine(cx - (half + inset), yLine, cx + (half + inset), yLine);
			gapAdd = gap - h;
		    }
		    yLine += gapAdd;
		}
		if(listTop > 0)
		{
		    GameCanvas.atlases[48].draw(g, cx, (textY - 6), 17,0, 1);
		}
		if(listTop + 6 < levelNames.length)
		{
		    GameCanvas.atlases[48].draw(g, cx, (textY + textH), 17,0, 0);
		}
		break;

	    // Even stageId puts the speaker on the left with tail frame 9; odd stageId puts it on the
	    // right with tail frame 8.
	    case 102:
		int softY = (GameCanvas.height - 34);
		//The speaker alternates between the left and the right side by stage.
		if(((stageId + 1) % 2) == 1)
		{
		    layoutFullScreen();
		    GameCanvas.atlases[spriteIndex].draw(g, GameCanvas.atlases[45].getWidth(0), softY, 0,0,0);
		    GemBlastCanvas.dialogFont.drawWrapped(message, textX, textY, textW, textH, GameCanvas.scrollPos, 20, true);
		    drawPanel(g, ((GemBlastCanvas.dialogFont.lineCount + 3) * GemBlastCanvas.dialogFont.getFontHeight()), 9, true);
		    GameCanvas.textLines = GemBlastCanvas.dialogFont.drawWrapped(message, textX, textY, textW, textH, GameCanvas.scrollPos, 20, false);
		}
		else
		{
		    layoutFullScreen();
		    GameCanvas.atlases[spriteIndex].draw(g, (GameCanvas.width - 28) - GameCanvas.atlases[45].getWidth(0), softY, 0,0,0);
		    GemBlastCanvas.dialogFont.drawWrapped(message, textX, textY, textW, textH, GameCanvas.scrollPos, 20, true);
		    drawPanel(g, ((GemBlastCanvas.dialogFont.lineCount + 3) * GemBlastCanvas.dialogFont.getFontHeight()), 8, true);
		    GameCanvas.textLines = GemBlastCanvas.dialogFont.drawWrapped(message, textX, textY, textW, textH, GameCanvas.scrollPos, 20, false);
		}
		break;

	    // Plain menu: labels sit 14 pixels apart from y = 15, and the selected one is underlined
	    // 12 pixels below its top.
	    default:
		int[] items = menuItems;
		for(int i = 0; i < itemCount; i++)
		{
		    int key = 3 + (i * 2);
		    String label = GameCanvas.strings[items[key]];
		    // Only the options menu, type 2, appends the current on/off state or starting level to
		    // its labels.
		    switch(menuType)
		    {
			case 2:
			    switch(menuItems[key])
			    {
				case 24:
				    label = labelWithState(label, descriptionsOn);
				    break;

				case 25:
				    label = labelWithKey(label, startingLevel);
				    break;

				case 27:
				    label = labelWithState(label, gridOn);
				    break;

				case 22:
				    label = labelWithState(label, soundOn);
				    break;
				case 23:
				    label = labelWithState(label, vibrationOn);
				    break;
			    }
		    }
		    int labelY = 15 + (14 * i);
		    int w = GemBlastCanvas.menuFont.drawText(label, cx, labelY, 17);
		    if(i == selectedItem)
		    {
			int half = w / 2;
			labelY += 12;
			int inset = 8;
			g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
			g.setColor(0xEE0000);
			g.drawLine(cx - (half + inset), labelY, cx + (half + inset), labelY);
		    }
		}
		break;
	}

	// menuItems[0] and [1] are atlas 45 frames for the left and right soft keys.
	int yMenu = GameCanvas.height - 12;
	int rightMenuButtonX = GameCanvas.width - 12;
	if(menuItems[0] > -1 && leftSoftShown)
	{
	    GameCanvas.atlases[45].draw(g, 0, yMenu, 0,0,menuItems[0]);
	}
	if(menuItems[1] > -1 && rightSoftShown)
	{
	    GameCanvas.atlases[45].draw(g, rightMenuButtonX, yMenu, 0,0,menuItems[1]);
	}
    }

    /**
     * Frees the background, then starts the game for itemId. tw is 7 when random(100) is below 50
     * and 22 otherwise, and it is handed to PuzzleGame.startLevel. Ids 200 to 204 replace level
     * with startingLevel; 205 to 209 keep the level chosen in the list. 210 skips startLevel and,
     * with descriptions on, sets the info flags before type 2 starts. Other ids return without
     * calling startGame.
     */
    static private int startStage(int itemId, int level)
    {
	resetBackground();
	GameCanvas.state = -1;
	//Random values for a random tileset
	int tw = 7 + ((GameCanvas.random(100) < 50) ? 0 : 3) * 5;
	GameCanvas.log(new StringBuffer().append("random tileset:").append(tw).toString());
	int type=0;
	switch(itemId)
	{
	    case 200:
		PuzzleGame.startLevel(tw);
		type = 1;
		level = startingLevel;
		break;

	    case 201:
		PuzzleGame.startLevel(tw);
		type = 11;
		level = startingLevel;
		break;

	    case 202:
		PuzzleGame.startLevel(tw);
		type = 12;
		level = startingLevel;
		break;

	    case 203:
		PuzzleGame.startLevel(tw);
		type = 13;
		level = startingLevel;
		break;

	    case 204:
		PuzzleGame.startLevel(tw);
		type = 10;
		level = startingLevel;
		break;

	    case 205:
		PuzzleGame.startLevel(tw);
		type = 14;
		break;

	    case 206:
		PuzzleGame.startLevel(tw);
		type = 15;
		break;

	    case 207:
		PuzzleGame.startLevel(tw);
		type = 16;
		break;

	    case 208:
		PuzzleGame.startLevel(tw);
		type = 17;
		break;

	    case 209:
		PuzzleGame.startLevel(tw);
		type = 18;
		break;

	    case 210:
		if(descriptionsOn)
		{
		    GameCanvas.infoMode = true;
		    GameCanvas.closeRequested = true;
		    PuzzleGame.menuOpen = true;
		}
		type = 2;
		break;

	    default:
		return 0;
	}
	PuzzleGame.startGame(type, level);
	return 0;
    }

    /**
     * Ids other than 205 to 210 leave the screen unchanged. Example: 9 entries select entry 8 and
     * set listTop 3, so entries 3 to 8 show; 3 entries give listTop -3, which is clamped to 0.
     */
    static private int openList(int type)
    {
	//Build the numbered entry list for the chosen mode,
	//with the last entry preselected.
	switch(type)
	{
	    case 208:
		listSize = gemRowLevels;
		break;

	    case 209:
		listSize = collectGemsLevels;
		break;

	    case 207:
		listSize = oneBlastLevels;
		break;

	    case 210:
		listSize = levelLimit;
		break;

	    case 206:
		listSize = rescueLevels;
		break;

	    case 205:
		listSize = clearAreaLevels;
		break;

	    default:
		return 0;
	}
	menuType = 101;
	listKind = type;
	levelNames = new String[listSize];
	for(int i = 0; i < listSize; i++)
	{
	    // strings[28] is formatted with the 1-based entry number.
	    levelNames[i] = GameCanvas.format(GameCanvas.strings[28], new String[]{
		Integer.toString(i + 1) });
	}
	selectedItem = listSize - 1;
	listTop = listSize - 6;
	if(listTop < 0) { listTop = 0; }
	return 0;
    }

    /**
     * The scroll keys move scrollPos only while textLines is positive or scrollPos is above 0.
     * Back resets both values and opens menu 1 with the item whose target is 5 selected.
     */
    static private int handleScoresKeys(byte[] keyStates)
    {
	if(keyStates[1] > 1 && GameCanvas.textLines > 0)
	{
	    GameCanvas.scrollPos++;
	}
	if(keyStates[0] > 1 && GameCanvas.scrollPos > 0)
	{
	    GameCanvas.scrollPos--;
	}
	if(keyStates[6] > 3)
	{
	    GameCanvas.textLines = GameCanvas.scrollPos = 0;
	    openMenu(1, 5);
	}
	return 0;
    }

    /**
     * Key 5 stops the game and key 6 closes the overlay.
     */
    static private int handleOverlayKeys(byte[] keyStates)
    {
	if(keyStates[5] > 3)
	{
	    GemBlastCanvas.stopGame();
	    return 0;
	}
	if(keyStates[6] > 3)
	{
	    GameCanvas.overlayOpen = false;
	    return 0;
	}
	return 0;
    }

    /**
     * Scrolls like the score screen; back opens menuItems[2] with the item that leads back to this
     * screen selected.
     */
    static private int handleTextKeys(byte[] keyStates)
    {
	if(keyStates[1] > 1 && GameCanvas.textLines > 0)
	{
	    GameCanvas.scrollPos++;
	}
	if(keyStates[0] > 1 && GameCanvas.scrollPos > 0)
	{
	    GameCanvas.scrollPos--;
	}
	if(keyStates[6] > 3)
	{
	    GameCanvas.scrollPos = 0;
	    int nextScreen = menuItems[2];

	    if(menuType == 7)
	    {
		openMenu(nextScreen, 7);
		return 0;
	    }
	    else if(menuType == 6)
	    {
		openMenu(nextScreen, 6);
		return 0;
	    }
	}
	return 0;
    }

    /**
     * The selection moves only on even frames unless keyStates[10] is above 3. Example with 9
     * entries: at listTop 3 and selectedItem 8, down makes selectedItem 9, listTop 4 and
     * listBottom 10, which passes 9, so both wrap to 0. Up from entry 0 at listTop 0 jumps to
     * listTop 3 and entry 8.
     */
    static private int handleListKeys(byte[] keyStates)
    {
	if(GameCanvas.frameCount % 2 == 0 || keyStates[10] > 3)
	{
	    int readCount = 6;
	    if(6 > levelNames.length) { readCount = levelNames.length; }
	    int listBottom = listTop + readCount;

	    if(keyStates[1] > 1)
	    {
		selectedItem++;
		if(selectedItem >= listBottom)
		{
		    listTop++;
		    listBottom++;
		    if(listBottom > listSize)
			{ listTop = selectedItem = 0; }
		}
	    }
	    if(keyStates[0] > 1)
	    {
		selectedItem--;
		if(selectedItem < listTop)
		{
		    if(listTop > 0)
		    { listTop--; selectedItem = listTop; }
		    else
		    { listTop = listSize - readCount; selectedItem = listSize - 1; }
		}
	    }
	}
	// Confirm passes the 1-based entry as the level: straight into the stage when descriptions are
	// off, through the message pages otherwise. Mode 210 always shows its pages.
	if(keyStates[4] > 3 || keyStates[5] > 3)
	{
	    if(listKind != 210 && !descriptionsOn)
	    {
		startStage(listKind, selectedItem + 1);
	    }
	    else { showMessage(listKind, selectedItem + 1, 0); }
	}
	// Back opens menu 3 for mode 210 and menu 10 for the rest.
	if(keyStates[6] > 3)
	{
	    if(listKind == 210)
	    { openMenu(3, 0); }
	    else
	    { openMenu(10, 0); }
	}
	return 0;
    }

    /**
     * Switches to the message screen and picks its text; modes 200 to 209 each have one fixed
     * string. For 210, each level owns five string slots starting at 79, and page picks one: level
     * 2, page 1 gives 85. A leading digit d gives tilesetId d - 1 and sprite 50 + 6 * (d - 1), so
     * d = 2 gives frame 1 and sprite 56. The text proper starts after the first two characters.
     */
    public static int showMessage(int itemType, int level, int page)
    {
	menuType = 102;
	itemId = itemType;
	levelId = level;
	stageId = page;

	int index = 0;
	spriteIndex = 56;
	tilesetId = 1;
	messageOffset = 0;
	switch(itemId)
	{
	    case 200:
		index = 58;
		break;

	    case 201:
		index = 60;
		break;

	    case 202:
		index = 59;
		break;

	    case 203:
		index = 62;
		break;

	    case 204:
		index = 61;
		break;

	    case 205:
		index = 65;
		break;

	    case 206:
		index = 64;
		break;

	    case 207:
		index = 67;
		break;

	    case 208:
		index = 63;
		break;

	    case 209:
		index = 66;
		break;

	    case 210:
		index = 79 + ((level - 1) * 5) + page;
		String mesg = GameCanvas.strings[index];
		tilesetId = mesg.charAt(0) - 48 - 1;
		message = mesg.substring(2);
		//The leading digit of the text selects the speaker sprite.
		spriteIndex = 50 + (tilesetId * 6) + messageOffset;
		break;
	}
	// Mode 210 keeps the text cut from its string; an unknown mode keeps the previous message.
	if(index != 0 && itemId != 210) { message = GameCanvas.strings[index]; }
	layoutText(10, 30, (GameCanvas.width - 20), (GameCanvas.height - 80));
	GemBlastCanvas.dialogFont.drawWrapped(message, textX, textY, textW, textH, 0, 20, true);
	return 0;
    }

    /**
     * Confirm pages through mode 210 from page 0 to 3, then starts level levelId, or returns to
     * menu 1 past level 18; other modes start at once.
     */
    static private int handleMessageKeys(byte[] keyStates)
    {
	if(keyStates[1] > 1 && GameCanvas.textLines > 0)
	{
	    GameCanvas.scrollPos++;
	}
	if(keyStates[0] > 1 && GameCanvas.scrollPos > 0)
	{
	    GameCanvas.scrollPos--;
	}
	if(keyStates[4] > 3 || keyStates[5] > 3)
	{
	    GameCanvas.scrollPos = 0;
	    switch(itemId)
	    {
		case 210:
		    if(stageId < 3) { showMessage(itemId, levelId, stageId + 1); }
		    else
		    {
			if(levelId <= 18) { startStage(itemId, levelId); }
			else { openMenu(1, 0); }
			// Settings are saved whichever branch was taken.
			saveSettings();
		    }
		    break;

		default:
		    startStage(itemId, levelId);
		    saveSettings();
		    break;
	    }
	}
	// Back goes to menu 3 (item leading to screen 1) for modes 200 and 210, to menu 10 for 205 to
	// 209, and to menu 9 for the rest, each with the item leading to screen 3 selected.
	if(keyStates[6] > 3)
	{
	    GameCanvas.scrollPos = 0;
	    switch(itemId)
	    {
		case 200:
		case 210:
		    openMenu(3, 1);
		    break;

		case 205:
		case 206:
		case 207:
		case 208:
		case 209:
		    openMenu(10, 3);
		    break;

		default:
		    openMenu(9, 3);
		    break;
	    }
	}
	return 0;
    }

    /**
     * Tiles are 12 pixels, with two extra rows and columns to cover the shifted edges. Example
     * with scroll 5: x shifts left by 5, and y shifts up by 5 on odd stageId and by 7 on even
     * stageId, so as scroll grows the tiles move opposite ways on alternate pages.
     */
    static private void drawTiles(Graphics g, int scroll)
    {
	//Fill the screen with scrolling tiles; the vertical
	//direction alternates with the stage.
	int cols = (GameCanvas.width / 12) + 2;
	int rows = (GameCanvas.height / 12) + 2;

	for(int j = 0; j < rows; j++)
	{
	    for(int i = 0; i < cols; i++)
	    {
		int x = (i * 12) - (scroll % 12);
		int shift = scroll % 12;
		if(((stageId + 1) % 2) == 1) { shift = 12 - shift; }
		int y = (j * 12) - shift;
		GameCanvas.atlases[47].draw(g, x, y, 0,0,tilesetId);
	    }
	}
    }

    /**
     * With num non-zero, the selection becomes the item whose target id equals num, the last such
     * if there are several; if none matches, selectedItem keeps its old value. num 0 selects the
     * first item.
     */
    static private int openMenu(int id, int num)
    {
	menuType = id;
	menuItems = Constants.menuTable[menuType];
	itemCount = (menuItems.length - 3) / 2;
	if(num != 0)
	{
	    for(int i = 3; i < Constants.menuTable[menuType].length; i += 2)
	    {
		if(Constants.menuTable[menuType][i + 1] == num) { selectedItem = (i - 3) / 2; }
	    }
	}
	else { selectedItem = 0; }
	return 0;
    }

    /**
     * The list and message screens are checked before the overlay flag, so the overlay takes keys
     * only on the other screens. On plain menus, up and down wrap the selection, and confirm is
     * ignored while the left soft key is hidden.
     */
    public static int handleKeys(byte[] keyStates)
    {
	if(menuType == 101)
	{
	    handleListKeys(keyStates);
	    return 0;
	}
	if(menuType == 102)
	{
	    handleMessageKeys(keyStates);
	    return 0;
	}
	if(GameCanvas.overlayOpen)
	{
	    handleOverlayKeys(keyStates);
	    return 0;
	}
	if(menuType == 7 || menuType == 6)
	{
	    handleTextKeys(keyStates);
	    return 0;
	}
	if(menuType == 5)
	{
	    handleScoresKeys(keyStates);
	    return 0;
	}
	if(keyStates[1] > 3)
	{
	    selectedItem++;
	    if(selectedItem >= itemCount)
	    {
		selectedItem = 0;
	    }
	}
	if(keyStates[0] > 3)
	{
	    selectedItem--;
	    if(selectedItem < 0)
	    {
		selectedItem = itemCount - 1;
	    }
	}
	if((keyStates[4] > 3 || keyStates[5] > 3) && menuItems[0] != -1)
	{
	    int nextScreen = 0;
	    switch(menuType)
	    {
		// Options menu: each entry toggles or cycles a setting and saves at once without leaving
		// the menu; entry 26 opens screen 7.
		case 2:
		    nextScreen = 0;
		    switch(menuItems[3 + (selectedItem * 2)])
		    {
			case 22:
			    soundOn = !soundOn;
			    saveSettings();
			    break;

			case 23:
			    vibrationOn = !vibrationOn;
			    saveSettings();
			    break;

			case 24:
			    descriptionsOn = !descriptionsOn;
			    saveSettings();
			    break;

			case 25:
			    startingLevel++;
			    if(startingLevel > 9)
			    { startingLevel = 1; }
			    saveSettings();
			    break;

			case 27:
			    gridOn = !gridOn;
			    saveSettings();
			    break;

			case 26:
			    nextScreen = 7;
			    break;
		    }
		    break;

		case 0:
		    nextScreen = 0;
		    break;

		default:
		    nextScreen = menuItems[3 + (selectedItem * 2) + 1];
		    break;
	    }
	    // Targets 200 to 204 start a mode, where level 0 is replaced by startingLevel in
	    // startStage; 205 to 210 open the mode's numbered list; other targets up to 10 open that
	    // menu, and larger ones are ignored.
	    switch(nextScreen)
	    {
		case 200:
		case 201:
		case 202:
		case 203:
		case 204:
		    if(descriptionsOn) { showMessage(nextScreen, 0, 0); }
		    else { startStage(nextScreen, 0); }
		    break;

		case 205:
		case 206:
		case 207:
		case 208:
		case 209:
		case 210:
		    openList(nextScreen);
		    break;

		case 0:
		    break;

		default:
		    if(nextScreen <= 10) { openMenu(nextScreen, 0); }
		    break;
	    }
	}
	if(keyStates[6] > 3)
	{
	    // Back target 0 does nothing and 10000 raises the overlay; otherwise the parent menu opens
	    // with the item leading to this menu selected.
	    int nextScreen = menuItems[2];
	    switch(nextScreen)
	    {
		case 0:
		    break;

		case 10000:
		    GameCanvas.overlayOpen = true;
		    break;

		default:
		    GameCanvas.textLines = GameCanvas.scrollPos = 0;
		    openMenu(nextScreen, menuType);
		    break;
	    }
	}
	return 0;
    }

    /**
     * Reads the logo map one byte at a time until end of file. Recognized bytes set the tile code
     * at column x, and byte 10 ends a row. Each row keeps its first mapWidth codes, and mapWidth
     * drops to any shorter row, so rows read before a shorter one keep their longer arrays.
     */
    static private void loadTitleMap()
    {
	// Absolute resource path, resolved from the root of the application's resources.
	InputStream map = Runtime.getRuntime().getClass().getResourceAsStream("/seT610/menutitlemap.txt");
	if(map == null)
	{
	    GameCanvas.log("ERROR: failed to open menutitlemap.txt.");
	    return;
	}
	int y = 0;
	try
	{
	    DataInputStream data = new DataInputStream(map);
	    int x = 0;
	    byte[] scrap = new byte[512];
	    while(true)
	    {
		byte onebyte = data.readByte();
		switch(onebyte)
		{
		    // Byte 13 writes nothing, but the x++ below still counts it as a column.
		    case 13: break;
		    case 10:
			if(x < mapWidth)
			{
			    mapWidth = x;
			}
			titleRows[y] = new byte[mapWidth];
			System.arraycopy(scrap, 0, titleRows[y], 0, mapWidth);
			// Set to -1 so the x++ below starts the next row at column 0.
			x = -1;
			y++;
			mapRows = y;
			break;
		    case 66: case 98: scrap[x] = 7; break;
		    case 68: case 100: scrap[x] = 8; break;
		    case 79: case 111: case 82: case 114: scrap[x] = 1; break;
		    case 71: case 103: scrap[x] = 3; break;
		    case 72: case 104: scrap[x] = 4; break;
		    case 73: case 105: scrap[x] = 5; break;
		    case 74: case 106: scrap[x] = 6; break;
		    case 49: scrap[x] = 50; break;
		    case 50: scrap[x] = 51; break;
		    case 51: scrap[x] = 52; break;
		    case 52: scrap[x] = 53; break;
		    case 53: scrap[x] = 54; break;
		    case 75: case 107: case 85: case 117: scrap[x] = 2; break;
		    case 46: scrap[x] = 0; break;

		    // Unknown bytes are logged and still advance x, leaving that column's earlier scratch
		    // value.
		    default:
			GameCanvas.log(new StringBuffer().append("ERROR: invalid character while loading title map: ").append((char)onebyte).toString());
			break;
		}
		x++;
	    }
	}
	catch(EOFException eof)
	{
	    // End of file is the normal exit; a final row without byte 10 is not stored.
	    GameCanvas.log(new StringBuffer().append("Map file EOF reached, ").append(y).append(" lines read.").toString());
	}
	catch(Throwable t)
	{
	    // Other errors return before scrollWrap is set, so it keeps its previous value.
	    String mesg = t.toString();
	    GameCanvas.log(new StringBuffer().append("ERROR while reading file: ").append(mesg).toString());
	    return;
	}
	finally
	{
	    try { map.close(); } catch(Exception e) {}
	}
	scrollWrap = mapWidth * 8;
    }

    /**
     * offset is negated, so the scene moves left as offset grows. x = scroll % bgWrapX lies
     * between -bgWrapX and bgWrapX, and the image drawn at x leaves a gap on one side that a
     * second copy fills. Example with bgWrapX 132 and scroll -140: x = -8, so copies are drawn at
     * -8 and 124.
     */
    public static void paintBackground(Graphics g, int offset)
    {
	if(g == null) { return; }
	g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
	// Mode 210 message pages show the tile pattern instead of the title scene.
	if(menuType == 102 && itemId == 210)
	{
	    g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
	    drawTiles(g, offset);
	    return;
	}
	//The background scrolls with the offset and the water strip at twice
	//that speed; both wrap around endlessly.
	int scroll = -offset; 
	if(bgCached)
	{
	    int x = (scroll % bgWrapX);
	    // y here is the strip's horizontal offset, taken modulo the strip's own width.
	    int y = ((2 * scroll) % stripWrapX);
	    if(x >= 0)
	    {
		g.drawImage(bgImage, x, 0, 0);
		if(x != 0) { g.drawImage(bgImage, x - bgWrapX, 0, 0); } //Then make sure we draw the part behind
	    }
	    else
	    {
		g.drawImage(bgImage, x, 0, 0);
		g.drawImage(bgImage, x + bgWrapX, 0, 0);
	    }
	    if(y >= 0)
	    {
		g.drawImage(stripImage, y, stripY, 0);
		if(y != 0) { g.drawImage(stripImage, y - stripWrapX, stripY, 0); }
	    }
	    else
	    {
		g.drawImage(stripImage, y, stripY, 0);
		g.drawImage(stripImage, y + stripWrapX, stripY, 0);
	    }
	}
	else
	{
	    //Draw the background and the strip directly, without the cache
	    for(int j = 0; j < bgRows; j++)
	    {
		// This path draws at fixed positions and does not scroll.
		for(int i = 0; i < bgCols; i++)
		{
		    GameCanvas.atlases[44].draw(g, (i * 44), (j * 52),0,0,0);
		}
	    }

	    for(int k = 0; k < stripCols; k++)
	    {
		GameCanvas.atlases[13].draw(g, (k * 16), stripY, 0, 0, stripIndices[k]);
	    }
	}

	g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
	int w, h;
	//Draw the titlelogo vertically centered
	h = 80;
	// Logo rows are 8 pixels apart.
	scrollY = (GameCanvas.height - h) / 2;
	w = GameCanvas.width;
	// The logo moves at 1.5 times the background speed and wraps every w + scrollWrap pixels.
	// Example with w 128 and 40 cells: scrollWrap 320 and a period of 448. At scrollX 0 the first
	// cell sits at x = 128, just right of the screen; at scrollX -447 the last cell sits at x =
	// -7.
	int pos = (scroll * 3) / 2;
	scrollX = pos % (w + scrollWrap);
	// One flag per code 50 to 54, so each of atlases 39 to 43 is drawn once per paint, at the
	// first cell, row by row, that holds its code.
	boolean[] drawn = new boolean[5];
	for(int j = 0; j < (mapRows); j++)
	{
	    int y = scrollY + (j * 8);
	    int x;
	    for(int i = 0; i < mapWidth; i++)
	    {
		//x shifts the map left over time
		x = scrollX + ((i * 8)) + w;
		if((x + 8 >= 0) || (x <= w))
		{
		    // Codes map to atlases: 7 to atlas 1, 8 to atlas 2, 1 and 2 to frames 1 and 6 of atlas
		    // 0, and 3 to 5 to the atlas of the same number. Other codes, including 0, draw
		    // nothing.
		    switch(titleRows[j][i])
		    {
			case 7: GameCanvas.atlases[1].draw(g, x, y, 0,0,0); break;
			case 8: GameCanvas.atlases[2].draw(g, x, y, 0,0,0); break;
			case 1: GameCanvas.atlases[0].draw(g, x, y, 0,0,1); break;
			case 2: GameCanvas.atlases[0].draw(g, x, y, 0,0,6); break;
			case 3: case 4: case 5: GameCanvas.atlases[titleRows[j][i]].draw(g, x, y, 0,0,0); break;
			case 50: case 51: case 52: case 53: case 54:
				 int index = titleRows[j][i] - 50;
				 if(!drawn[index])
				 {
					GameCanvas.atlases[39 + index].draw(g, x, y, 0,0,0);
					drawn[index] = true;
				 }
				 break;
		    }
		}
	    }
	}
    }
}
