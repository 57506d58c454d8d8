/*
 * Runs a turn-based strategy game on a hex map as a MIDP MIDlet. Menu screens are built from the
 * packed screenTable by createScreen and navigated through handleCommand, setScreen, refreshScreen
 * and leaveScreen, with a stack of screen ids for going back. On the game screen (12), resumeGame
 * handles the pending key in processKeys and then ticks updateState, while paint draws whatever
 * the current state shows; states change only through changeState, which runs exitState for the
 * old state and then enterState for the new one. Levels, scenes and unit types come from
 * gamedata.dat, strings from a .lng file and images from a packed resource, and progress is kept
 * in RMS stores by saveState and restoreState. An A* search over hex neighbours fills shared path
 * buffers that player moves and the unit-finding queries all reuse.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Also acts as the command listener for every form, list and canvas it creates; commandAction
 * discards events from any displayable other than currentDisplayable.
 */
public class Strategy2 extends MIDlet implements CommandListener {

	/**
	 * Id of the shown screen, matched against the low 10 bits of the second word of screenTable
	 * entries; -1 until startApp shows screen 1, and set to 14 while a loading transition runs.
	 */
	public int screenState;
	private List list;
	private Form form;
	/**
	 * Image slots filled by loadImages in resource order; a slot stays null when its entry has
	 * zero length, is disabled, or loading stopped on an error.
	 */
	private Image[] images = new Image[33];
	/**
	 * Per-slot switch read by loadImages: a false entry clears that slot on the next load pass.
	 */
	public boolean[] imageEnabled = new boolean[33];
	public boolean imagesLoaded = false;
	/**
	 * Triples of image slot, frame width and frame height read by createSpriteFromGroup; group 0
	 * is used for the cursor and group 1 for the effect sprites.
	 */
	private byte[] spriteGroups = { 0, 18, 21, 4, 15, 17 };
	/**
	 * Fixed pool of 64 sprite slots; the integer slot ids from createSprite are what units,
	 * cursor, highlight and effects keep, and paintSprites draws them in slot order.
	 */
	private Sprite[] sprites;
	private int spriteCount;
	private Vector formItems;
	/**
	 * Command ids parallel to the entries of the current list, so the selected index maps to the
	 * id passed to handleCommand.
	 */
	private Vector listCommandIds;
	/**
	 * Remembered list selections, one Integer per screen packed as screenState << 8 | index; only
	 * the low 8 bits come back as the index.
	 */
	private Vector stateValues;
	/**
	 * Screen ids pushed when a command opens a child screen and popped by the back command.
	 */
	private Vector stateStack;
	/**
	 * First word of the table entry that built the current form, list or canvas: its low 4 bits
	 * give the kind and bits 4 to 7 the list type, both read again by leaveScreen.
	 */
	private int screenFlags;
	/**
	 * Pairs of packed words read by createScreen. In the second word the low 10 bits name the
	 * screen and bits 10 to 13 carry command flags; in the first word the low 4 bits pick the
	 * entry kind and the other bit fields hold string ids, image slots, command targets and
	 * timeouts.
	 */
	private int[] screenTable = { 49152032, 1025, 49152048, 1026, 49152432,
			1027, 49152064, 1051, 3602, 4, -16611883, 1028, -16677723, 1028,
			-16662107, 1028, -16645931, 1028, -16318059, 1028, 1233, 28,
			-16775963, 28, 558227, 28, 23826, 10, -16431723, 1034, -16382875,
			1034, -973012733, 1034, 22802, 21, 16941315, 1045, 22546, 22,
			16941315, 1046, 1137, 23, -16776891, 23, -16776971, 23,
			-972733309, 1047, 17139235, 1047, 17938, 24, 164099, 1048, 22546,
			25, 16941315, 1049, 1137, 26, -16776891, 26, -16776971, 26,
			-972684157, 1050, 17188387, 1050, 18994, 6, -16775771, 6,
			-16775659, 6, 65795, 1030, 289, 29, -16776907, 29, -956186365,
			1053, 6674, 7, -16236251, 7, -16317755, 7, -16301355, 7,
			-16284955, 7, -16268619, 7, 16843011, 1031, 225, 17, -16776779, 17,
			114947, 1041, 721, 18, 114947, 1042, 737, 19, 114947, 1043, 689,
			20, 114947, 1044, 209, 8, -16775691, 8, 65795, 1032, 0, 4108, 1217,
			13, -16776971, 13, -972880765, 1037, 16926243, 13, 0, 4110, 353,
			16, -956153597, 16 };
	/**
	 * Created on the first visit to screen 12 and reused until restartGame drops it.
	 */
	private GameCanvas gameCanvas;
	/**
	 * Persisted settings: element 0 switches sound playback and element 1 vibration; read from
	 * BooleanStorage1 at start and written back when the options list is left.
	 */
	public static boolean[] optionFlags;
	public static SoundPlayer soundPlayer;
	public int scale = 65536;
	/**
	 * Language file contents after its 2-byte size header: byte 0 selects the encoding, then a
	 * table of 16-bit little-endian offsets, then the string bytes.
	 */
	public static byte[] langData;
	public boolean paused;
	/**
	 * Nonzero after a failed store write; the next setScreen then shows screen 16 instead, which
	 * prints message 23 for code 2 or 24 otherwise and resets this to 0.
	 */
	public static int errorCode;
	public static Font smallFont;
	public static Font font;
	public static Random random;
	public static boolean firstRun = true;
	/**
	 * Game-screen state driven by changeState: 0 to 10 for campaign levels and 1000 to 1007 for
	 * scenes, -1 when idle.
	 */
	public int currentState;
	/**
	 * Set by setScreenWithFlag so refreshScreen first shows the loading canvas (screen 14) and
	 * starts a LoadingThread, while pendingScreen keeps the real target.
	 */
	private boolean transitioning;
	private int pendingScreen;
	/**
	 * 1 starts the campaign flow (state 0) and 2 the scene flow (state 1000) when screen 12 is
	 * shown.
	 */
	private int menuAction;
	/**
	 * 1 resumes from the saved record, 2 loads the entry at selectedIndex fresh.
	 */
	private int menuMode;
	/**
	 * Tick countdown that delays the next AI unit or the end of a scene move; set to 2 and
	 * decremented once per idle update.
	 */
	private int cooldown;
	/**
	 * Latest key code stored by handleKey, consumed and reset to 0 by processKeys each tick.
	 */
	private int keyCode;
	/**
	 * True while changeState or a loading step runs; handleKey drops keys meanwhile and states 2
	 * and 1006 wait for it to clear.
	 */
	private boolean busy;
	private int levelCount;
	/**
	 * Byte offsets of each level record inside gamedata.dat.
	 */
	private int[] levelOffsets;
	/**
	 * String ids of the level names, read from the byte right after each level's type byte.
	 */
	private int[] levelNames;
	private int sceneCount;
	private int[] sceneOffsets;
	private int[] sceneNames;
	public int terrainCount;
	/**
	 * Tile geometry read per level: width of a tile image frame, row height, column step, and the
	 * upward shift of odd columns.
	 */
	public int tileFrameWidth;
	public int tileHeight;
	public int tileWidth;
	public int tileOffsetY;
	/**
	 * Tiles needed to cover the 176x204 view, computed in loadLevel with a spare column and row.
	 */
	public int visibleCols;
	public int visibleRows;
	/**
	 * Image slot of the map tiles; it also picks the background colour and the text colours.
	 */
	public int tileSet;
	private Sprite mapTile;
	/**
	 * Toggled by keys while a move plays out (states 7, 9, 1004) and cleared on entering those
	 * states.
	 */
	public boolean moveLock = false;
	/**
	 * Name scroller state for paintUnitDetail: first shown char, shown char count, chars that fit
	 * in 95 px, and time of the last step.
	 */
	private int scrollOffset = 0;
	private int scrollLength = 1;
	private int scrollWidth = 0;
	private long scrollTime = 0;
	public int highlightColor;
	public int shadowColor;
	public int terrainCostCount;
	/**
	 * Per movement class and terrain: bit 7 marks the terrain impassable and the low 7 bits give
	 * the move cost.
	 */
	public byte[][] terrainCosts;
	public int terrainDefenceCount;
	public byte[][] terrainDefences;
	/**
	 * Terrain index per tile, indexed [y][x]; it is also the frame painted for that tile.
	 */
	public byte[][] mapData;
	public int mapWidth;
	public int mapHeight;
	/**
	 * Top-left visible tile and the pixel shift applied to the whole grid, both set by
	 * updateCamera.
	 */
	public int cameraX;
	public int cameraY;
	public int offsetX;
	public int offsetY;
	/**
	 * True between a successful loadLevel and unloadLevel; keeps screen 12 from loading again when
	 * it is shown anew.
	 */
	private boolean loaded;
	/**
	 * Index of the level or scene in play, saved as byte 0 of the record.
	 */
	private int selectedIndex;
	/**
	 * 0 for levels with rule tables and win rules, 1 for two-side scenes decided only by
	 * elimination.
	 */
	private int levelType;
	private int startX;
	private int startY;
	/**
	 * Victory rule selector and its parameters for checkWinCondition; the target rectangle corners
	 * are inclusive.
	 */
	private int winRule;
	private int winThreshold;
	private int targetX1;
	private int targetY1;
	private int targetX2;
	private int targetY2;
	private int unitLimit;
	private int turnLimit;
	private int survivorLimit;
	/**
	 * Highest level index offered in the level list; saved as byte 2 of record 1.
	 */
	private int unlockedLevel;
	/**
	 * Living unit per tile, indexed [y][x], read by findUnitAt.
	 */
	public Unit[][] unitGrid;
	private int unitTypeCount;
	/**
	 * Image slot of unit type 0; type n uses slot unitTypeBase + n.
	 */
	private int unitTypeBase;
	/**
	 * Frame width and height per unit type, two bytes each.
	 */
	private byte[] unitTable;
	public int playerUnitCount;
	/**
	 * Running sum of units flagged ready at each endTurn, capped at the side's unit count.
	 */
	public int playerCaptured;
	public int playerLost;
	public int playerReady;
	public int playerMoved;
	public Vector playerUnits;
	/**
	 * Player units with a nonzero objective byte, checked by win rules 5 and 8; the enemy list
	 * feeds rule 2.
	 */
	public Vector playerMarkedUnits;
	public int enemyUnitCount;
	public int enemyCaptured;
	public int enemyLost;
	public int enemyReady;
	public int enemyMoved;
	public Vector enemyUnits;
	public Vector enemyMarkedUnits;
	/**
	 * Pool slots of the selection highlight and the tile cursor; cursor frame 0 is idle and frame
	 * 1 means a unit is selected.
	 */
	private int cursorSpriteId;
	private int highlightSpriteId;
	/**
	 * True during an AI tick in state 9; exitState spins on it before leaving state 9.
	 */
	private boolean updating = false;
	private int cursorX;
	private int cursorY;
	/**
	 * Cursor position at the last updateSelection pass; -1 forces the next pass to recompute.
	 */
	private int lastCursorX = -1;
	private int lastCursorY;
	/**
	 * Reusable buffer holding the cursor's screen position after updateCursorSprite; the paint
	 * code reads it.
	 */
	private int[] cursorPosition = new int[2];
	public Unit selectedUnit;
	public Unit hoverUnit;
	/**
	 * True when findPath reached the cursor tile within the selected unit's move points, so
	 * confirming starts the move.
	 */
	private boolean attackPending;
	/**
	 * Cursor positions kept across side switches: saved for side 0 in scenes and for the player
	 * during the AI turn, other for side 1.
	 */
	private int savedCursorX;
	private int savedCursorY;
	private int otherCursorX;
	private int otherCursorY;
	/**
	 * Index of the last unit picked by selectNextUnit for each side.
	 */
	private int playerCycleIndex;
	private int enemyCycleIndex;
	private boolean showMiniMap = true;
	private boolean turnEnding = false;
	private int unitCycleIndex;
	private Unit currentUnit;
	private int activeSide;
	/**
	 * Turn counter, 1 after loading and incremented by endTurn; stored as 4 little-endian bytes in
	 * saves.
	 */
	private int turnNumber;
	/**
	 * -1 undecided, 0 win, 1 loss, 2 draw (both sides eliminated in a scene).
	 */
	private int turnOutcome;
	/**
	 * Set when the last level is won, so enterState 10 restarts instead of loading another level.
	 */
	private boolean finalTurn;
	/**
	 * Sprite over images[1] cut into 5x5 frames for box borders: 0 and 1 top corners, 4 top edge,
	 * 3 and 2 bottom corners, 5 bottom edge, 6 left and 7 right edge.
	 */
	private Sprite boxSprite;
	/**
	 * Heights of the unit detail border and its black fill, derived from the small font in the
	 * constructor.
	 */
	private int panelHeight;
	private int hudHeight;
	private Displayable currentDisplayable;
	/**
	 * 16 effect slots of 8 ints: sprite slot, map x, map y, x and y jitter, stage (-1 free),
	 * countdown and countdown step.
	 */
	private int[] effectSlots;
	/**
	 * Number of busy effect slots; states 7, 9 and 1004 wait for it to reach 0 before moving on.
	 */
	private int effectCount;
	/**
	 * Wrapped lines of the current rule text.
	 */
	private String[] textLines;
	/**
	 * 162x100 off-screen image that receives the typed text and is drawn at (5, 94).
	 */
	private Image textBuffer;
	private Graphics textGraphics;
	/**
	 * Typing cursor: char within the line, line being typed, last line drawn, pen position and the
	 * 25 px line spacing.
	 */
	private int charIndex;
	public int lineIndex;
	private int lastLineIndex;
	private int penX;
	private int penY;
	private int lineHeight;
	/**
	 * False until the map and text frame behind the text box are painted once; pauseApp clears it
	 * to force a full repaint.
	 */
	public boolean textDrawn = false;
	/**
	 * Set by scroll keys so redrawText repaints a whole page instead of typing.
	 */
	private boolean textNeedsRedraw = false;
	private boolean textDirty = false;
	/**
	 * First line of the shown page, used by the scroll bar.
	 */
	private int textScroll = 0;
	/**
	 * Image slot of the portrait beside the text box.
	 */
	private int portraitImage;
	private char currentChar;
	private int currentCharWidth;
	/**
	 * Rule rows of 9 bytes: byte 0 flags, byte 1 a count, bytes 2 to 5 an inclusive rectangle,
	 * byte 7 a turn number and byte 8 set to 1 once the rule fired.
	 */
	public byte[][] ruleTable;
	/**
	 * Rows of rule index and unit id tying units to a rule.
	 */
	public byte[][] ruleLinks;
	/**
	 * Rows of rule index, string id, three bytes of which byte 3 picks the portrait, and a shown
	 * flag.
	 */
	public byte[][] ruleTexts;
	/**
	 * Row of the rule last fired by applyRules, -1 if none.
	 */
	public byte firedRule;
	public byte ruleLinkCount;
	public byte ruleTextIndex;
	/**
	 * True while a text is being typed or just fired; the next key then shows the whole page
	 * instead of advancing.
	 */
	public boolean textActive = true;
	// Neighbour steps (dx, dy) for even and odd hex columns
	private static final int[][] neighbourOffsets = {
			{ 0, -1, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0 },
			{ 0, -1, 1, -1, 1, 0, 0, 1, -1, 0, -1, -1 } };
	/**
	 * Goal of the running search, read by canMoveTo so a unit of the other side may stand on the
	 * goal; -1 outside findPath.
	 */
	private int pathTargetX;
	private int pathTargetY;
	/**
	 * 1-based binary min-heap of node numbers ordered by totalCost; slot 0 is unused.
	 */
	private int[] heap;
	/**
	 * Per-tile marker: searchMarker means closed in the current search, searchMarker - 1 open, any
	 * other value unseen.
	 */
	private int[][] nodeState;
	/**
	 * Tile of each node number, in the order nodes were opened.
	 */
	private int[] nodeX;
	private int[] nodeY;
	/**
	 * Predecessor tile per tile, indexed [x][y], walked back from the target.
	 */
	private int[][] parentX;
	private int[][] parentY;
	/**
	 * Per node: cost so far plus estimate, which orders the heap.
	 */
	private int[] totalCost;
	/**
	 * Best known cost from the start per tile, indexed [x][y].
	 */
	private int[][] costSoFar;
	private int[] estimatedCost;
	/**
	 * Path steps as x, y pairs from the first tile after the start up to the target.
	 */
	public int[] path;
	public int pathResult; // Path found (1), no path (2)
	/**
	 * Number of steps in path; 0 when start and target coincide.
	 */
	public int pathLength;
	/**
	 * Sum of the raw terrain costs along path, the figure compared with move points.
	 */
	public int pathCost;
	/**
	 * Advanced by 2 per search so stale nodeState values need no clearing.
	 */
	private int searchMarker = 10;
	/**
	 * One bit per matched key of cheatCode; 63 means all six matched.
	 */
	byte cheatMask = 0;
	// Key sequence that unlocks every level
	static final int[] cheatCode = { Canvas.KEY_NUM0, Canvas.KEY_NUM3,
			Canvas.KEY_NUM2, Canvas.KEY_NUM7, Canvas.KEY_NUM4, Canvas.KEY_NUM2 };
	/**
	 * Position in cheatCode of the next expected key.
	 */
	byte cheatIndex = 0;
	/**
	 * When true the level list offers every level.
	 */
	boolean cheatUnlocked = false;

	/**
	 * Loads images, strings, settings, fonts, game data and level names before startApp shows
	 * anything, so those fields are ready for every screen.
	 */
	public Strategy2() {
		System.out.println("Compiled on 11/29/05 09:06:42");
		screenState = -1;
		currentState = -1;
		stateStack = new Vector();
		stateValues = new Vector();
		sprites = new Sprite[64];
		// Every slot enabled so loadImages reads all of them.
		for (int index = 0; index < 33; index++) {
			imageEnabled[index] = true;
		}
		loadImages();
		loadLanguage("zh");
		optionFlags = readFlags(1, 2);
		soundPlayer = new SoundPlayer();
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		// Twice the small font height rounded down to a multiple of 5, minus 10; a 15 px font
		// gives 30 - 10 = 20, and hudHeight 15.
		panelHeight = smallFont.getHeight() * 2 / 5 * 5; // Multiple of 5
		panelHeight -= 10;
		hudHeight = panelHeight - 5;
		random = new Random();
		// loadLevelNames needs levelOffsets and sceneOffsets from loadGameData, so the order
		// matters.
		loadGameData();
		loadLevelNames();
	}

	/**
	 * Shows screen 1 only on the first start; a resume after pauseApp keeps the current screen.
	 */
	protected void startApp() {
		if (screenState == -1) {
			setScreen(1);
		}
	}

	/**
	 * Pauses only the game screen; clearing textDrawn makes the next paint redraw the map under a
	 * text box.
	 */
	protected void pauseApp() {
		if (screenState == 12) {
			paused = true;
		}
		textDrawn = false;
	}

	protected void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	public void pushState(int screenState) {
		stateStack.addElement(new Integer(screenState));
	}

	/**
	 * Returns the most recently pushed screen id and removes it.
	 */
	private int popState() {
		int screenState = ((Integer) stateStack.lastElement()).intValue();
		stateStack.removeElementAt(stateStack.size() - 1);
		return screenState;
	}

	/**
	 * A list selection passes the stored command id of the chosen entry; a MenuCommand rebuilds
	 * its id from priority, flag bits and target. Both are masked to 14 bits so bits 10 and 11
	 * still select push or overlay handling in handleCommand.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (displayable != currentDisplayable)
			return;
		if (command == List.SELECT_COMMAND) {
			handleCommand(((Integer) listCommandIds.elementAt(list
					.getSelectedIndex())).intValue()
					& 0x3fff, false);
		}
		else if (command instanceof MenuCommand) {
			MenuCommand cmd = (MenuCommand) command;
			handleCommand((cmd.getPriority() << 13 | cmd.flags | cmd.target) & 0x3fff,
					command.getCommandType() == Command.BACK);
		}
	}

	/**
	 * Scans every table pair whose second word matches the screen id, in table order, so a command
	 * or item entry takes effect only after the entry that created its form, list or canvas.
	 */
	private Displayable createScreen(int screen) {
		Displayable displayable = null;
		for (int index = 0; index < screenTable.length; index += 2) {
			int info1 = screenTable[index];
			int info2 = screenTable[index + 1];
			if (screen == (info2 & 0x3ff)) {
				// Kinds: 0 a canvas, 1 a form, 2 a list, 3 a command added to the displayable made
				// so far, 5 an item appended to the current form or list, 6 an alert.
				switch (info1 & 0xf) {
				case 0:
					// The canvas gets the bits from 14 up, and the flag bits merged with the
					// 10-bit field from bits 4 to 13.
					displayable = new GameCanvas(this, info1 >>> 14, info2 & 0x3c00
							| info1 >> 4 & 0x3ff);
					displayable.setCommandListener(this);
					screenFlags = info1;
					break;
				case 1:
					form = new Form(getString(info1 >> 4 & 0x3ff));
					displayable = form;
					displayable.setCommandListener(this);
					formItems = new Vector();
					screenFlags = info1;
					break;
				case 2:
					int type = 0;
					// Bits 4 to 7 give the list type; other values leave type 0.
					switch (info1 >> 4 & 0xf) {
					case 1:
						type = List.IMPLICIT;
						break;
					case 2:
						type = List.EXCLUSIVE;
						break;
					case 3:
						type = List.MULTIPLE;
						break;
					}
					// On failure an error alert is shown and displayable stays null, so
					// refreshScreen has nothing new to show.
					try {
						list = new List(getString(info1 >> 8 & 0x3ff),
								type);
						listCommandIds = new Vector();
						displayable = list;
						displayable.setCommandListener(this);
					} catch (Exception e) {
						Alert alert = new Alert("Error", e.toString()
								+ "list: " + list + "(" + (info1 >> 8 & 0x3ff)
								+ ")"
								+ type + "(" + langData + ")",
								null, AlertType.ERROR);
						alert.setTimeout(Alert.FOREVER);
						Display.getDisplay(this).setCurrent(alert);
					}
					screenFlags = info1;
					break;
				case 3:
					// Bit 24 makes it a BACK command and bits 25 up its priority; the flag bits
					// and the target from bits 14 to 23 travel in the MenuCommand for
					// commandAction.
					displayable.addCommand(new MenuCommand(
							getString(info1 >> 4 & 0x3ff),
							((info1 >> 24 & 1) == 1 ? Command.BACK : Command.SCREEN), info1 >>> 25,
							info2 & 0x3c00, info1 >> 14 & 0x3ff));
					break;
				case 5:
					Image image = null;
					// Image slot 0xff in the top byte means a text-only item.
					if ((info1 >>> 24) != 0xff) {
						image = images[info1 >>> 24];
					}
					// Appends to whichever container is set; leaveScreen nulls the form or list it
					// leaves, so only the one built for this screen remains.
					if (form != null) {
						if (image != null) {
							form.append(image);
						}
						else {
							form.append(getString(info1 >> 4 & 0x3ff));
						}
					}
					else if (list != null) {
						list.append(getString(info1 >> 4 & 0x3ff), image);
						// The entry's command id joins the target with the flag bits, as
						// commandAction expects.
						listCommandIds.addElement(new Integer(
								info1 >> 14 & 0x3ff | info2 & 0x3c00));
					}
					break;
				case 6:
					Alert alert = new Alert(getString(info1 >> 4 & 0x3ff));
					alert.setString(getString(info1 >> 14 & 0x3ff));
					// Top byte times 50 ms; 0 keeps the alert until dismissed. Example: 40 gives
					// 2000 ms.
					int timeout = (info1 >>> 24) * 50;
					alert.setTimeout((timeout == 0) ? Alert.FOREVER : timeout);
					displayable = alert;
					break;
				}
			}
		}
		return (displayable);
	}

	/**
	 * Shows a screen without leaving the current one; used for entries reached through flag 0x800.
	 */
	private void showScreen(int screen) {
		Display.getDisplay(this).setCurrent(createScreen(screen));
	}

	/**
	 * Opens without creating, so an absent store returns false.
	 */
	private boolean recordExists(int recordId) {
		RecordStore store;
		try {
			store = RecordStore
					.openRecordStore("ByteStorage" + recordId, false);
		} catch (Exception e) {
			return (false);
		}
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
		return (true);
	}

	/**
	 * Empties and then removes ByteStorage<id>.
	 */
	private void deleteRecordStore(int recordId) {
		// Never try to delete a record store that does not exist.
		if (!recordExists(recordId)) {
			return;
		}
		try {
			RecordStore store = RecordStore.openRecordStore("ByteStorage"
					+ recordId, false);
			RecordEnumeration enumeration = store.enumerateRecords(null, null,
					true);
			while (enumeration.hasNextElement()) {
				store.deleteRecord(enumeration.nextRecordId());
			}
			store.closeRecordStore();
			RecordStore.deleteRecordStore("ByteStorage" + recordId);
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the first record of ByteStorage<id>. With unpack set it reads the little-endian
	 * length from bytes 1 to 4 and copies that many bytes from offset 5, dropping the marker byte
	 * and writeRecord's padding; for example 1, 3, 0, 0, 0, a, b, c, padding unpacks to a, b, c.
	 * Any failure yields a single zero byte.
	 */
	private byte[] readRecord(int recordId, boolean unpack) {
		RecordStore store = null;
		byte[] data = null;
		try {
			store = RecordStore
					.openRecordStore("ByteStorage" + recordId, false);
			RecordEnumeration enumeration = store.enumerateRecords(null, null,
					true);
			if (enumeration.hasNextElement()) {
				data = store.getRecord(enumeration.nextRecordId());
			}
			if (unpack) {
				// Adding 256 then taking % 256 turns each signed byte into 0 to 255 before
				// shifting.
				int size = ((data[4] + 256) % 256) << 24
						| ((data[3] + 256) % 256) << 16
						| ((data[2] + 256) % 256) << 8
						| ((data[1] + 256) % 256);
				byte[] unpacked = new byte[size];
				System.arraycopy(data, 5, unpacked, 0, size);
				data = unpacked;
			}
		} catch (Exception e) {
			data = new byte[1];
			data[0] = 0;
		}
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
		return (data);
	}

	/**
	 * Stores record as the single record of ByteStorage<id>, replacing the first one when present.
	 * With pack set it prefixes marker 1 and a 4-byte little-endian length, and pads with zeros up
	 * to maxSize (-1 means no padding): a 3-byte record with maxSize 1000 becomes 1000 bytes.
	 * Returns 0 on success, 2 when the exception message names RecordStoreNotFoundException, 1 for
	 * any other failure.
	 */
	private int writeRecord(byte[] record, int recordId, int maxSize,
			boolean pack) {
		int size;
		if (maxSize != -1) {
			if (record.length + 5 < maxSize) { // +5 for the marker byte and
												// the length
				size = maxSize;
			}
			else {
				size = record.length + 5;
			}
		}
		else {
			size = record.length + 5;
		}
		int nextFree = 0;
		if (pack) {
			byte[] packed = new byte[size];
			packed[nextFree++] = 1; // Marks a packed record
			packed[nextFree++] = (byte) (record.length & 0xff);
			packed[nextFree++] = (byte) ((record.length >>> 8) & 0xff);
			packed[nextFree++] = (byte) ((record.length >>> 16) & 0xff);
			packed[nextFree++] = (byte) ((record.length >>> 24) & 0xff);
			System.arraycopy(record, 0, packed, 5, record.length);
			record = packed;
		}
		RecordStore store = null;
		int error = 0;
		try {
			store = RecordStore
					.openRecordStore("ByteStorage" + recordId, true);
			if (store.getNumRecords() < 1) {
				store.addRecord(record, 0, record.length);
			}
			else {
				RecordEnumeration enumeration = store.enumerateRecords(null,
						null, true);
				if (enumeration.hasNextElement()) {
					store.setRecord(enumeration.nextRecordId(), record, 0,
							record.length);
				}
			}
		} catch (Exception e) {
			if ("javax/microedition/rms/RecordStoreNotFoundException"
					.equals(e.getMessage())) {
				error = 2;
			}
			else {
				error = 1;
			}
		}
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
		return (error);
	}

	/**
	 * Reads record 1 of BooleanStorage<id>, where byte 0 means true. When the store is absent or
	 * the record too short, every flag becomes true, so both options default to on.
	 */
	private boolean[] readFlags(int recordId, int size) {
		boolean[] bools = new boolean[size];
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("BooleanStorage" + recordId,
					false);
			byte[] data = store.getRecord(1);
			for (int index = 0; index < size; index++) {
				if (data[index] == 0) {
					bools[index] = true;
				}
			}
		} catch (Exception e) {
			for (int index = 0; index < size; index++) {
				bools[index] = true;
			}
		}
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
		return (bools);
	}

	/**
	 * Writes the flags as bytes (0 for true) into record 1. A fresh store first gets a 1-byte
	 * placeholder so record 1 exists for setRecord. With less than twice the data size free it
	 * returns 2 and deletes the store it just created.
	 */
	private int writeFlags(boolean[] bools, int recordId) {
		byte[] data = new byte[bools.length];
		for (int index = 0; index < bools.length; index++) {
			data[index] = bools[index] ? (byte) 0 : (byte) 1;
		}
		RecordStore store = null;
		int error = 0;
		boolean freshRecord = false;
		try {
			store = RecordStore.openRecordStore("BooleanStorage" + recordId,
					true);

			if (store.getNumRecords() < 1) {
				store.addRecord(data, 0, 1);
				freshRecord = true;
			}

			if (store.getSizeAvailable() < data.length * 2) {
				error = 2;
			}
			else {
				store.setRecord(1, data, 0, data.length);
				freshRecord = false;
			}
		} catch (Exception e) {
			if ("javax/microedition/rms/RecordStoreNotFoundException"
					.equals(e.getMessage())) {
				error = 2;
			}
			else {
				error = 1;
			}
		}
		if (store != null) {
			try {
				store.closeRecordStore();
				if (freshRecord) {
					deleteRecordStore(recordId);
				}
			} catch (Exception e) {
			}
		}
		return (error);
	}

	/**
	 * Loads /<ext>.lng: the first two bytes hold the file size, little-endian, counting
	 * themselves; the rest is kept only when read in full, otherwise langData stays as it was.
	 */
	private void loadLanguage(String ext) {
		try {
			InputStream inputStream = getClass().getResourceAsStream(
					"/" + ext + ".lng");
			byte[] data = new byte[2];
			inputStream.read(data, 0, 2);
			int size = (((data[1] + 256) % 256) << 8 | ((data[0] + 256) % 256)) - 2;
			data = new byte[size];
			if (inputStream.read(data) == size) {
				langData = data;
			}
			inputStream.close();
		} catch (Exception e) {
		}
	}

	public static String getString(int text) {
		return readString(text);
	}

	/**
	 * Offsets of string n are the 16-bit little-endian words at 2n + 3 (start) and 2n + 5 (end),
	 * so each string ends where the next begins; id 0 reads bytes 3 and 4 for its start and 5 and
	 * 6 for its end. Id 1023 stands for a single space, carriage returns become line feeds, and
	 * with no language data the result is an empty string.
	 */
	public static String readString(int text) {
		if (langData == null) {
			return ("");
		}
		else if (text == 1023) {
			return (" ");
		}

		int index = text + 1;
		int offset = index * 2;
		int end = (((langData[offset + 4] + 256) % 256) << 8)
				| ((langData[offset + 3] + 256) % 256);
		int start = (((langData[offset + 2] + 256) % 256) << 8)
				| ((langData[offset + 1] + 256) % 256);
		byte[] string = new byte[end - start];
		System.arraycopy(langData, start, string, 0, string.length);

		switch (langData[0]) {
		case 0: // Platform encoding
			return new String(string, 0, string.length).replace('\r', '\n');
		case 1: // UTF-16LE
			StringBuffer stringBuffer = new StringBuffer(string.length / 2);
			for (int sIndex = 0; sIndex < string.length - 1; sIndex += 2) {
				stringBuffer.append((char) (((string[sIndex + 1] + 256) % 256) << 8 | ((string[sIndex] + 256) % 256)));
			}
			return stringBuffer.toString().replace('\r', '\n');
		case 2: // UTF-8
			// readUTF expects a 2-byte big-endian length first, so one is prepended.
			byte[] buffer = new byte[string.length + 2];
			buffer[0] = (byte) (string.length >>> 8);
			buffer[1] = (byte) (string.length);
			System.arraycopy(string, 0, buffer, 2, string.length);
			try {
				return (new DataInputStream(
						new ByteArrayInputStream(buffer)).readUTF()
						.replace('\r', '\n'));
			} catch (Exception e) {
			}
		}
		return (null);
	}

	/**
	 * Finds the packed entry whose upper bits equal the screen id.
	 */
	private int findStateIndex(int screenState) {
		for (int index = 0; index < stateValues.size(); index++) {
			if (((Integer) stateValues.elementAt(index)).intValue() >>> 8 == screenState) {
				return (index);
			}
		}
		return (-1);
	}

	/**
	 * Stores index in the low 8 bits under the screen id, replacing any earlier entry for that
	 * screen.
	 */
	private void setStateValue(int screenState, int index) {
		index |= screenState << 8;
		int stateIndex = findStateIndex(screenState);
		if (stateIndex == -1) {
			stateValues.addElement(new Integer(index));
		}
		else {
			stateValues.setElementAt(new Integer(index), stateIndex);
		}
	}

	/**
	 * 0 when nothing was stored for the screen.
	 */
	private int getStateValue(int screenState) {
		int stateIndex = findStateIndex(screenState);
		if (stateIndex == -1) {
			return (0);
		}
		else {
			return (((Integer) stateValues.elementAt(stateIndex)).intValue() & 0xff);
		}
	}

	/**
	 * Routes a 14-bit command id: bit 10 pushes the current screen and opens the screen in the low
	 * 10 bits, bit 11 shows that screen as an overlay, and a BACK command with value 6 returns to
	 * the pushed screen; other values pick actions. Example: 0x400 | 22 pushes the current screen
	 * and opens screen 22.
	 */
	public void handleCommand(int command, boolean isBack) {
		if ((command & 0x400) != 0) {
			pushState(screenState);
			setScreen(command & 0x3ff);
			return;
		}
		else if ((command & 0x800) != 0) {
			showScreen(command & 0x3ff);
			return;
		}
		else if (isBack && (command == 6)) {
			// Forgets this screen's remembered selection and clears the list-type bits so
			// leaveScreen does not store it again.
			setStateValue(screenState, 0);
			screenFlags = screenFlags & (~0xf0);
			setScreen(popState());
			return;
		}
		switch (command & 0x3ff) {
		case 1:
		case 34:
			destroyApp(true);
			break;
		case 9:
			// Restarts with a one second pause before and after.
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				// Ignore
			}
			restartGame();
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				// Ignore
			}
			break;
		case 10:
			menuAction = 1;
			menuMode = 1;
			setScreen(12);
			break;
		case 11:
			setScreen(22);
			break;
		// Reads the chosen level before setScreen, because leaveScreen drops the list. clearSave
		// marks the campaign save empty so the level starts fresh.
		case 12:
			clearSave(1);
			menuAction = 1;
			menuMode = 2;
			selectedIndex = list.getSelectedIndex();
			setScreen(12);
			break;
		case 13:
			setScreen(23);
			break;
		case 14:
			menuAction = 2;
			menuMode = 1;
			setScreen(12);
			break;
		case 15:
			setScreen(25);
			break;
		// Same as case 12 for the scene list, without clearing the save here.
		case 16:
			menuAction = 2;
			menuMode = 2;
			selectedIndex = list.getSelectedIndex();
			setScreen(12);
			break;
		case 17:
			setScreen(26);
			break;
		// These open their screens through the loading canvas.
		case 28:
			setScreenWithFlag(17, true);
			break;
		case 29:
			setScreenWithFlag(18, true);
			break;
		case 30:
			setScreenWithFlag(19, true);
			break;
		case 31:
			setScreenWithFlag(20, true);
			break;
		case 33:
			setScreenWithFlag(29, true);
			break;
		}
	}

	/**
	 * leaveScreen runs while screenState still names the old screen; a pending error then diverts
	 * to screen 16.
	 */
	public void setScreen(int screen) {
		leaveScreen();

		if (errorCode != 0) {
			screen = 16;
		}
		screenState = screen;
		refreshScreen();
	}

	public void setScreenWithFlag(int screen, boolean flag) {
		leaveScreen();

		if (errorCode != 0) {
			screen = 16;
		}
		transitioning = flag;
		pendingScreen = screen;
		screenState = screen;
		refreshScreen();
	}

	/**
	 * Builds and shows the displayable for screenState, then fills in screen-specific content.
	 * Screen 12 is built once and kept in gameCanvas; every other screen is rebuilt each time.
	 */
	private void refreshScreen() {
		Displayable displayable = null;
		Thread loadingThread = null;

		// Show the loading screen while the target screen is prepared
		if (transitioning) {
			// The loading thread is created here but started only after the loading canvas is
			// current.
			loadingThread = new LoadingThread(this);
			screenState = 14;
			displayable = createScreen(screenState);
			((GameCanvas) displayable).activate(false, true);
		}
		else if (screenState != 12) {
			displayable = createScreen(screenState);
		}

		switch (screenState) {
		// Screens 1, 2, 3 and 27 load their picture into slot 27, which leaveScreen frees again.
		case 1:
			try {
				images[27] = Image.createImage("/100.png");
			} catch (Exception e) {
				// Ignore
			}
			((GameCanvas) displayable).activate(true, true);
			break;
		case 2:
			try {
				images[27] = Image.createImage("/101.png");
			} catch (Exception e) {
				// Ignore
			}
			((GameCanvas) displayable).activate(true, true);
			break;
		case 3:
			try {
				images[27] = Image.createImage("/icon27.png");
			} catch (Exception e) {
				// Ignore
			}
			((GameCanvas) displayable).activate(true, true);
			break;
		// Shows the saved options as the checked entries.
		case 6:
			list.setSelectedFlags(optionFlags);
			break;
		case 8:
			char[] dateArr = "11/29/05 09:06:42".toCharArray();
			StringItem item = new StringItem(null, "(c) 20"
					+ dateArr[6] + dateArr[7] + ",\n" + getString(95)
					+ "\n" + getString(14) + "\n"
					+ getAppProperty("MIDlet-Version"));
			form.set(0, item);
			break;
		// Reusing the canvas keeps a loaded level in place; loading starts only when no level is
		// loaded, in state 0 for the campaign or 1000 for scenes.
		case 12:
			if (gameCanvas == null) {
				gameCanvas = (GameCanvas) createScreen(screenState);
				gameCanvas.activate(true, true);
			}
			else {
				paused &= true;
				gameCanvas.running = true;
			}
			paused &= true;
			displayable = gameCanvas;
			if (!loaded) {
				if (menuAction == 1) {
					changeState(0);
				}
				else if (menuAction == 2) {
					changeState(1000);
				}
			}
			break;
		case 15:
			((GameCanvas) displayable).activate(true, true);
			break;
		// Message 23 for code 2, 24 otherwise; clearing errorCode lets the next setScreen go where
		// it was asked.
		case 16:
			int errorMsg = (errorCode == 2) ? 23 : 24;
			form.append(getString(errorMsg));
			errorCode = 0;
			break;
		case 18:
			form.append(images[29]);
			form.append(" \n");
			form.append(getString(30));
			form.append(" \n\n");
			form.append(images[30]);
			form.append(" \n");
			form.append(getString(31));
			form.append(" \n\n");
			form.append(images[31]);
			form.append(" \n");
			form.append(getString(32));
			form.append(" \n\n");
			form.append(images[32]);
			form.append(" \n");
			form.append(getString(33));
			break;
		// Builds previews for image slots 12 to 20: images wider than 100 px are cut to a sixth of
		// their width, frame 1 is drawn into a new image (on black for slot 19) and appended with
		// caption string 22 + slot.
		case 19:
			for (int i = 12; i <= 20; i++) {
				if (images[i] == null) {
					continue;
				}

				int w = images[i].getWidth();
				int h = images[i].getHeight();
				if (w > 100) {
					w /= 6;
				}
				Image img = Image.createImage(w, h);
				Graphics g = img.getGraphics();
				if (i == 19) {
					g.setColor(0x000000);
					g.fillRect(0, 0, w, h);
				}

				Sprite s = new Sprite(images[i], w, h);
				s.setFrame(1);
				s.setPosition(0, 0);
				s.paint(g);
				Image copy = Image.createImage(img);

				if (img != null) {
					form.append(copy);
					form.append(" \n");
					form.append(getString(22 + i));
					if (i != 20) {
						form.append("\n\n");
					}
				}

			}
			break;
		case 20:
			String controls = getString(49) + ", " + getString(56) + ":\n"
					+ getString(83) + "\n\n" + getString(50)
					+ ", " + getString(58) + ":\n" + getString(84)
					+ "\n\n" + getString(51) + ", " + getString(54)
					+ ":\n" + getString(85) + "\n\n" + getString(48)
					+ ", " + getString(60) + ":\n" + getString(80)
					+ "\n\n"
					+ getString(53) + ": " + getString(86) + "\n\n"
					+ getString(55) + ": " + getString(87) + "\n\n"
					+ getString(59) + ": " + getString(82) + "\n\n"
					+ getString(61) + ": " + getString(81) + "\n\n"
					+ getString(47) + ", " + getString(57) + ":\n"
					+ getString(79) + "\n\n" + getString(66) + ", "
					+ getString(52) + ":\n" + getString(21) + "\n\n"
					+ getString(62) + ": " + getString(94) + "\n\n"
					+ getString(63) + ": " + getString(69) + "\n\n"
					+ getString(65) + ": " + getString(76);
			form.append(controls);
			break;
		// With a campaign save, lists string 17 with command 10 (resume) and string 71 with
		// command 13; otherwise only string 71 with command 11, which opens the level list.
		case 21:
			if (hasSave(1)) {
				list.append(getString(17), null);
				listCommandIds.addElement(new Integer(10));
				list.append(getString(71), null);
				listCommandIds.addElement(new Integer(13));
			}
			else {
				list.append(getString(71), null);
				listCommandIds.addElement(new Integer(11));
			}

			break;
		// After the cheat every level is listed; otherwise levels 0 up to byte 2 of the unpacked
		// record 1, so a stored 2 lists three levels. Each entry carries command 12, which reads
		// the selected index as the level.
		case 22:
			if (cheatUnlocked) {
				for (int index = 0; index < levelCount; index++) {
					list.append(getString(levelNames[index]), null);
					listCommandIds.addElement(new Integer(12));
				}
			}
			else {
				byte[] record = readRecord(1, true);
				byte savedLevel = 0;
				if (record != null && record.length > 2) {
					savedLevel = record[2];
					unlockedLevel = savedLevel;
				}
				for (int index = 0; index <= savedLevel && index < levelCount; index++) {
					list.append(getString(levelNames[index]), null);
					listCommandIds.addElement(new Integer(12));
				}
			}
			break;
		// Same choice as screen 21, using the scene save and commands 14, 17 and 15.
		case 24:
			boolean hasSave = hasSave(2);
			if (hasSave) {
				list.append(getString(17), null);
				listCommandIds.addElement(new Integer(14));
				list.append(getString(71), null);
				listCommandIds.addElement(new Integer(17));
			}
			else {
				list.append(getString(71), null);
				listCommandIds.addElement(new Integer(15));
			}
			break;
		// Entering the scene list marks any scene save empty.
		case 25:
			clearSave(2);
			for (int index = 0; index < sceneCount; index++) {
				list.append(getString(sceneNames[index]), null);
				listCommandIds.addElement(new Integer(16));
			}
			break;
		// Plays sound 0 only while sound is switched on.
		case 27:
			try {
				images[27] = Image.createImage("/icon28.png");
			} catch (Exception e) {
				// Ignore
			}
			if (optionFlags[0]) {
				soundPlayer.play(0);
			}
			((GameCanvas) displayable).activate(true, true);
			break;
		}

		// Only implicit lists (type nibble 1) get their selection back, clamped to the last entry:
		// a stored 5 in a 3-entry list selects index 2.
		if (displayable != null) {
			// Restore the remembered selection of lists that keep one
			if (displayable instanceof List
					&& ((screenFlags >> 4 & 0xf) == 1)
					&& ((List) displayable).size() > 0) {
				int index = getStateValue(screenState);
				if (index >= ((List) displayable).size()) {
					index = ((List) displayable).size() - 1;
				}
				try {
					((List) displayable).setSelectedIndex(index, true);
				} catch (Exception e) {
				}
			}
			// currentDisplayable lets commandAction ignore late events from the previous screen.
			Display.getDisplay(this).setCurrent(displayable);
			currentDisplayable = displayable;
		}
		if (loadingThread != null) {
			loadingThread.start();
		}
	}

	/**
	 * Cleans up the screen named by screenState before it changes. The options screen (6) copies
	 * its checkboxes into optionFlags, stops sound when it is switched off and persists the flags;
	 * a failed write sets errorCode and diverts the next screen to 16.
	 */
	private void leaveScreen() {
		switch (screenState) {
		case 1:
		case 2:
		case 3:
		case 27:
			images[27] = null;
			break;
		case 6:
			list.getSelectedFlags(optionFlags);
			if (!optionFlags[0]) {
				soundPlayer.stop();
			}
			errorCode = writeFlags(optionFlags, 1);
			break;
		}
		// Forms are emptied and dropped; implicit lists store their selection before the list is
		// dropped.
		switch (screenFlags & 0xf) {
		case 1:
			if (formItems != null) {
				formItems.removeAllElements();
				formItems.trimToSize();
			}
			if (form != null) {
				int index = form.size();
				for (int counter = 0; counter < index; counter++) {
					form.delete(0);
				}
				form.setTitle(null);
			}
			formItems = null;
			form = null;
			break;
		case 2:
			if ((screenFlags >> 4 & 0xf) == 1) { // Save & restore selection
				setStateValue(screenState, list.getSelectedIndex());
			}
			list = null;
			listCommandIds = null;
			break;
		}
	}

	/**
	 * While paused, the first stored key unpauses. Otherwise on the game screen it handles the
	 * pending key before advancing the state, so a key acts within the same tick.
	 */
	public void resumeGame() {
		if (paused) {
			if (keyCode != 0) {
				paused = false;
				keyCode = 0;
			}
		}
		else if (screenState == 12) {
			processKeys();
			updateState();
		}
	}

	/**
	 * While paused, code 22 starts a PauseKeyThread and other keys are kept for resumeGame. On the
	 * game screen, code 21 starts a MenuKeyThread outside states 0, 3, 8, 1000 and 1005; keys
	 * arriving while busy are dropped.
	 */
	public void handleKey(int code) {
		if (paused) {
			if (code == 22) {
				busy = true;
				keyCode = 0;
				new PauseKeyThread(this).start();
			}
			else {
				keyCode = code;
			}
			return;
		}

		switch (screenState) {
		case 12:
			if (code == 21 && currentState != 8 && currentState != 1005
					&& currentState != 0 && currentState != 3
					&& currentState != 1000) {
				busy = true;
				keyCode = 0;
				new MenuKeyThread(this).start();
			}
			else if (busy) {
				keyCode = 0;
			}
			else {
				keyCode = code;
			}
			break;
		}
	}

	/**
	 * Moves the cursor one tile within the map. Code 21 or key 0 opens the end-turn prompt (state
	 * 8, or 1005 in scenes), # jumps to the next unit that can still move and * toggles the mini
	 * map.
	 */
	private void handleMoveKey() {
		switch (keyCode) {
		case Canvas.UP:
		case Canvas.KEY_NUM2:
			if (cursorY > 0) {
				cursorY--;
			}
			break;
		case Canvas.LEFT:
		case Canvas.KEY_NUM4:
			if (cursorX > 0) {
				cursorX--;
			}
			break;
		case Canvas.RIGHT:
		case Canvas.KEY_NUM6:
			if (cursorX < mapWidth - 1) {
				cursorX++;
			}
			break;
		case Canvas.DOWN:
		case Canvas.KEY_NUM8:
			if (cursorY < mapHeight - 1) {
				cursorY++;
			}
			break;
		case 21:
		case Canvas.KEY_NUM0:
			if (levelType == 0) {
				changeState(8);
			}
			else {
				changeState(1005);
			}
			break;
		case Canvas.KEY_POUND:
			getSprite(cursorSpriteId).setFrame(0);
			selectNextUnit();
			break;
		case Canvas.KEY_STAR:
			showMiniMap = !showMiniMap;
			break;
		case Canvas.KEY_NUM1:
			// Diagonals follow the column offset: on an odd column key 1 goes to (x-1, y-1), on an
			// even column to (x-1, y), matching neighbourOffsets; keys 3, 7 and 9 mirror this.
			if ((cursorX & 1) == 1) {
				if (cursorY > 0 && cursorX > 0) {
					cursorX--;
					cursorY--;
				}
			}
			else {
				if (cursorX > 0) {
					cursorX--;
				}
			}
			break;
		case Canvas.KEY_NUM3:
			if ((cursorX & 1) == 1) {
				if (cursorY > 0 && cursorX < mapWidth - 1) {
					cursorX++;
					cursorY--;
				}
			}
			else {
				if (cursorX < mapWidth - 1) {
					cursorX++;
				}
			}
			break;
		case Canvas.KEY_NUM7:
			if ((cursorX & 1) == 0) {
				if (cursorY < mapHeight - 1 && cursorX > 0) {
					cursorX--;
					cursorY++;
				}
			}
			else {
				if (cursorX > 0) {
					cursorX--;
				}
			}
			break;
		case Canvas.KEY_NUM9:
			if ((cursorX & 1) == 0) {
				if (cursorY < mapHeight - 1 && cursorX < mapWidth - 1) {
					cursorX++;
					cursorY++;
				}
			}
			else {
				if (cursorX < mapWidth - 1) {
					cursorX++;
				}
			}
			break;
		}
	}

	/**
	 * Dispatches keyCode by game state and always clears it afterwards, so each key acts once.
	 */
	private void processKeys() {
		switch (currentState) {
		case 1:
			// Down moves one line, starting to scroll the page once the fourth line is reached.
			if (keyCode == Canvas.KEY_NUM8 || keyCode == Canvas.DOWN) {
				lineIndex++;
				if (lineIndex >= textLines.length - 1) {
					lineIndex = textLines.length - 1;
				}
				if (lineIndex >= 3 && textScroll < textLines.length - 3 - 1) {
					textScroll++;
				}
				textDirty = true;
				textNeedsRedraw = true;
			}
			else if (keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.UP) {
				// Up scrolls back; if the index sat at the last line it steps back once more.
				lineIndex--;
				textScroll--;
				if (lineIndex >= textLines.length - 1) {
					lineIndex--;
					textScroll--;
				}

				if (textScroll < 0) {
					textScroll = 0;
				}
				textDirty = true;
				textNeedsRedraw = true;
			}
			else if (keyCode != 0) {
				// Any other key first ends the typing with a full-page redraw. After that it shows
				// the fired rule's next text, then the next fired rule, and finally returns to
				// play (state 6) or ends the level (state 10) depending on turnOutcome.
				if (textActive) {
					textDirty = true;
					textNeedsRedraw = true;
					textActive = false;
				}
				else if (!startText()) {
					if (applyRules()) {
						textDirty = false;
					}
					else if (turnOutcome == -1) {
						changeState(6);
					}
					else {
						changeState(10);
					}
				}
				else {
					textDirty = false;
				}
			}
			break;
		case 5:
			// Any key dismisses the turn banner and runs the rule check of state 1.
			if (keyCode != 0) { // At least one key pressed
				changeState(1);
			}
			break;
		case 6:
			handleMoveKey();
			// Confirm on a reachable cursor tile starts the move along the current path; otherwise
			// it toggles selection of the hovered unit, and only units of the active side can be
			// selected.
			switch (keyCode) {
			case Canvas.KEY_NUM5:
			case 20: // Center
				if (attackPending) {
					getSprite(cursorSpriteId).setVisible(false);
					selectedUnit.moveAlong(path, pathLength);
					attackPending = false;
					getSprite(cursorSpriteId).setFrame(1);
					scrollOffset = 0;
					scrollLength = 1;
					changeState(7);
				}
				else if (hoverUnit != null) {
					if (hoverUnit == selectedUnit) {
						selectedUnit = null;
						getSprite(cursorSpriteId).setFrame(0);
					}
					else if (hoverUnit.side == activeSide) {
						selectedUnit = hoverUnit;
						getSprite(cursorSpriteId).setFrame(1);
						updateCursorSprite();
					}
				}
				break;
			}
			break;
		case 7:
			if (keyCode == Canvas.KEY_STAR) {
				showMiniMap = !showMiniMap;
			}
			else if (keyCode == 0 || keyCode == 21) {
			}
			else {
				moveLock = !moveLock;
			}
			break;
		// At the end-turn prompt, code 21 hands the turn to side 1 (state 9) and 22 returns to
		// play; the key also feeds the cheat sequence.
		case 8:
			switch (keyCode) {
			case 21:
				activeSide = activeSide ^ 1;
				changeState(9);
				break;
			case 22:
				changeState(6);
				break;
			}
			updateCheat();
			break;
		case 9:
			if (keyCode == Canvas.KEY_STAR) {
				showMiniMap = !showMiniMap;
			}
			else if (keyCode == 0 || keyCode == 21) {
			}
			else {
				moveLock = !moveLock;
			}
			break;
		case 1002:
			if (keyCode != 0) { // At least one key pressed
				changeState(1003);
			}
			break;
		case 1003:
			handleMoveKey();
			switch (keyCode) {
			case Canvas.KEY_NUM5:
			case 20: // Center
				if (attackPending) {
					selectedUnit.moveAlong(path, pathLength);
					attackPending = false;
					getSprite(cursorSpriteId).setFrame(1);
					changeState(1004);
				}
				else if (hoverUnit != null) {
					if (hoverUnit == selectedUnit) {
						selectedUnit = null;
						getSprite(cursorSpriteId).setFrame(0);
					}
					else if (hoverUnit.side == activeSide) {
						selectedUnit = hoverUnit;
						getSprite(cursorSpriteId).setFrame(1);
						updateCursorSprite();
					}
				}
				break;
			}
			break;
		case 1004:
			if (keyCode == Canvas.KEY_STAR) {
				showMiniMap = !showMiniMap;
			}
			else if (keyCode == 0 || keyCode == 21) {
			}
			else {
				moveLock = !moveLock;
			}
			break;
		// Scene end-turn prompt: swaps the cursor to the other side's remembered position, keeps
		// the current one, flips the side and ends the turn (state 1006).
		case 1005:
			switch (keyCode) {
			case 21:
				if (activeSide == 0) {
					savedCursorX = cursorX;
					savedCursorY = cursorY;
					cursorX = otherCursorX;
					cursorY = otherCursorY;
				}
				else {
					otherCursorX = cursorX;
					otherCursorY = cursorY;
					cursorX = savedCursorX;
					cursorY = savedCursorY;
				}
				selectedUnit = null;
				centerCamera(cursorX, cursorY);
				updateSelection(false);
				attackPending = false;
				activeSide ^= 1;
				changeState(1006);
				break;
			case 22:
				changeState(1003);
				break;
			}
			break;
		// Any key other than up or down leaves the scene result.
		case 1007:
			if (keyCode != 0 && keyCode != Canvas.UP && keyCode != Canvas.DOWN) {
				restartGame();
			}
			break;
		}
		keyCode = 0;

	}

	/**
	 * busy is set across exitState and enterState so handleKey drops keys and states that wait on
	 * busy hold. An enterState may call changeState again; the nested call completes first.
	 */
	public void changeState(int state) {
		busy = true;
		exitState();
		currentState = state;
		enterState();
		busy = false;
	}

	private void enterState() {
		switch (currentState) {
		// Entering state 1 checks the rules at once: with no fired rule play goes back to state 6,
		// or to state 10 when the level is decided.
		case 1:
			attackPending = false;
			getSprite(cursorSpriteId).setVisible(false);
			if (!applyRules()) {
				if (turnOutcome == -1) {
					changeState(6);
				}
				else {
					changeState(10);
				}
			}
			else {
				startText();
			}
			break;
		// State 2 closes the AI turn: counters are tallied, side 0 becomes active again and the
		// campaign save is updated.
		case 2:
			endTurn();
			activeSide = activeSide ^ 1;
			errorCode = saveState(1, false);
			if (errorCode != 0) {
				setScreen(16);
			}
			break;
		case 5:
		case 1002:
			getSprite(cursorSpriteId).setVisible(false);
			break;
		// Selecting: recomputes camera, hover and path for the current cursor.
		case 6:
		case 1003:
			getSprite(highlightSpriteId).setVisible(false);
			updateSelection(true);
			attackPending = false;
			break;
		case 7:
			moveLock = false;
			turnEnding = false;
			break;
		// AI turn: remembers the player's cursor, which exitState restores, and starts the unit
		// cycle before the first unit.
		case 9:
			moveLock = false;
			savedCursorX = cursorX;
			savedCursorY = cursorY;
			attackPending = false;
			unitCycleIndex = -1;
			currentUnit = null;
			getSprite(cursorSpriteId).setVisible(false);
			break;
		// A win advances selectedIndex, capped at the last level, and raises unlockedLevel; either
		// way an empty save keeps only the progress. Then a win loads the next level through state
		// 0, an undecided result returns to play, and a loss or the final win restarts.
		case 10:
			checkWinCondition();
			if (turnOutcome == 0) {
				selectedIndex++;
				if (selectedIndex >= levelCount) {
					selectedIndex = levelCount - 1;
				}

				if (unlockedLevel < selectedIndex) {
					unlockedLevel = selectedIndex;
				}

				errorCode = saveState(1, true);
			}
			else {
				if (unlockedLevel <= selectedIndex && selectedIndex < levelCount) {
					unlockedLevel = selectedIndex;
				}
				errorCode = saveState(1, true);
			}

			if (errorCode != 0) {
				setScreen(16);
			}

			if (turnOutcome == 0 && !finalTurn) {
				menuMode = 2;
				changeState(0);
			}
			else if (!finalTurn && turnOutcome != 1) {
				changeState(6);
			}
			else {
				restartGame();
			}
			break;
		case 1004:
			moveLock = false;
			getSprite(cursorSpriteId).setVisible(false);
			cooldown = 2;
			break;
		// The scene save is written only when side 0 is about to play.
		case 1006:
			endTurn();
			if (activeSide == 0) {
				errorCode = saveState(2, false);
			}
			if (errorCode != 0) {
				setScreen(16);
			}
			break;
		// Scene over: the scene save is marked empty and the phone vibrates when that option is
		// on.
		case 1007:
			clearSave(2);
			if (optionFlags[1]) {
				Display.getDisplay(this).vibrate(1000);
			}
			break;
		}
	}

	private void exitState() {
		switch (currentState) {
		case 1:
			attackPending = false;
			if (getSprite(cursorSpriteId) != null) {
				getSprite(cursorSpriteId).setVisible(true);
			}
			clearText();
			break;
		case 5:
		case 1002:
			getSprite(cursorSpriteId).setVisible(true);
			getSprite(cursorSpriteId).setFrame(0);
			break;
		case 6:
		case 1003:
			getSprite(highlightSpriteId).setVisible(false);
			break;
		case 7:
		case 1004:
			attackPending = false;
			getSprite(cursorSpriteId).setVisible(true);
			moveLock = false;
			break;
		case 9:
			// Waits for an AI update in state 9 to finish before tearing down; updateState clears
			// updating before its own changeState calls, since this loop would otherwise never
			// end.
			while (updating) {}
			cursorX = savedCursorX;
			cursorY = savedCursorY;
			selectedUnit = null;
			centerCamera(cursorX, cursorY);
			if (getSprite(cursorSpriteId) != null) {
				getSprite(cursorSpriteId).setVisible(true);
			}
			updateSelection(false);
			attackPending = false;
			moveLock = false;
			break;
		// Leaving the level-end state frees the level, so a following state 0 can load the next
		// one.
		case 10:
			finalTurn = false;
			unloadLevel();
			releaseLevel();
			break;
		}
	}

	/**
	 * Advances the current state by one tick; resumeGame calls it after processKeys.
	 */
	private void updateState() {
		switch (currentState) {
		case 0:
			busy = true;
			// Resume: loadSelection picks selectedIndex from the save and restoreState reloads
			// that level with its saved units. New level: load it, take the unlocked index from
			// the existing record, raise it to this level and write a full save.
			if (menuMode == 1) {
				loadSelection(1);
			}
			if (menuMode == 2) {
				loadLevelByIndex(selectedIndex);
				byte[] record = readRecord(1, true);
				if (record.length >= 2) {
					unlockedLevel = record[2];
				}
				if (unlockedLevel < selectedIndex && selectedIndex < levelCount) {
					unlockedLevel = selectedIndex;
				}
				errorCode = saveState(1, false);
			}
			else {
				restoreState(1);
			}
			// Highlight and cursor are created after the level's unit sprites, so they take later
			// pool slots and paintSprites draws them over the units.
			highlightSpriteId = createSprite(5, 33, 33);
			getSprite(highlightSpriteId).setVisible(false);
			cursorSpriteId = createSpriteFromGroup(0);
			getSprite(cursorSpriteId).setVisible(false);
			changeState(3);
			busy = false;
			break;
		case 1:
			if (textBuffer != null) {
				if (textDirty) {
					redrawText();
				}
				else {
					drawNextChar();
				}
			}
			break;
		case 2:
			// Waits until the changeState that entered state 2 has finished.
			if (!busy) {
				changeState(5);
			}
			break;
		case 3:
			busy = true;
			prepareLevel();
			updateSelection(true);
			updateUnits();
			updateCamera();
			changeState(5);
			busy = false;
			break;
		case 6:
			updateSelection(false);
			updateUnits();
			updateEffects();
			break;
		case 7:
			updateUnits();
			updateEffects();

			// With a unit selected, waits until it stops and then one more tick; with none
			// selected, the move ends only when no player unit is alive or removeUnit set
			// turnEnding.
			if (selectedUnit == null) {
				if (playerUnitCount - playerLost == 0) {
					turnEnding = true;
				}
			}
			else if (!turnEnding) {
				if (!selectedUnit.moving) {
					turnEnding = true;
				}
				break;
			}
			// Effects must finish before the outcome is checked; state 1 follows every move so
			// rules can fire.
			if (turnEnding && effectCount == 0) {
				checkWinCondition();
				if (turnOutcome == 0 && selectedIndex >= levelCount - 1) {
					finalTurn = true;
				}
				turnEnding = false;
				changeState(1);
			}
			break;
		case 9:
			// One enemy at a time: the first tick starts unit 0; later ticks wait until effects
			// end and the unit stops moving and attacking (or is dead), count down cooldown, then
			// start the next living unit. After the last unit an undecided outcome goes to state
			// 2, a decided one to state 1.
			updating = true;
			if (enemyUnitCount > 0) {
				currentUnit = null;
				if (unitCycleIndex == -1) {
					unitCycleIndex++;
					currentUnit = (Unit) enemyUnits.elementAt(unitCycleIndex);
					if (currentUnit.alive) {
						currentUnit.startAction();
						cooldown = 2;
					}
				}
				else {
					currentUnit = (Unit) enemyUnits.elementAt(unitCycleIndex);
					if (effectCount == 0 && !currentUnit.moving && !currentUnit.attacking || !currentUnit.alive) {
						if (cooldown <= 0) {
							if (unitCycleIndex < enemyUnitCount - 1) { // Not last unit
								unitCycleIndex++;
								currentUnit = (Unit) enemyUnits
										.elementAt(unitCycleIndex);
								if (currentUnit != null && currentUnit.alive) {
									moveLock = false;
									currentUnit.startAction();
									cooldown = 2;
								}
							}
							else if (effectCount == 0) { // Last enemy unit done and effects finished
								checkWinCondition();
								if (turnOutcome == -1) {
									updating = false;
									changeState(2);
								}
								else {
									if (turnOutcome == 0
											&& selectedIndex >= levelCount - 1) {
										finalTurn = true;
									}
									updating = false;
									changeState(1);
								}
							}
						}
						cooldown--;
					}
				}
				updateSelection(false);
				updateUnits();
				updateEffects();
			}
			updating = false;
			break;
		case 1000:
			busy = true;
			if (menuMode == 2) {
				loadSceneByIndex(selectedIndex);
			}
			else {
				restoreState(2);
			}
			highlightSpriteId = createSprite(5, 33, 33);
			getSprite(highlightSpriteId).setVisible(false);
			cursorSpriteId = createSpriteFromGroup(0);
			prepareLevel();
			updateSelection(true);
			updateUnits();
			updateCamera();
			changeState(1002);
			busy = false;
			break;
		case 1002:
			updateUnits();
			updateCamera();
			updateEffects();
			break;
		case 1003:
			updateSelection(false);
			updateUnits();
			updateEffects();
			break;
		case 1004:
			updateUnits();
			updateEffects();

			// After a scene move, once the unit stops and effects end, waits out cooldown and then
			// returns to selection or shows the result.
			if (selectedUnit == null || !selectedUnit.moving) {
				if (effectCount == 0) {
					if (cooldown <= 0) {
						checkWinCondition();
						if (turnOutcome == -1) {
							changeState(1003);
						}
						else {
							changeState(1007);
						}
					}
				}
				cooldown--;
			}
			break;
		case 1006:
			updateSelection(false);
			updateUnits();
			updateCamera();
			if (!busy) {
				changeState(1002);
			}
			break;
		case 2000:
			changeState(0);
			break;
		}
	}

	/**
	 * Needs a loaded level: path buffers are sized from mapWidth and mapHeight, and the cursor
	 * starts on the first player unit. Sprites are recreated when releaseLevel emptied the pool.
	 */
	private void prepareLevel() {
		if (getSprite(highlightSpriteId) == null) {
			highlightSpriteId = createSprite(5, 33, 33);
		}

		if (getSprite(cursorSpriteId) == null) {
			cursorSpriteId = createSpriteFromGroup(0);
		}
		initEffects();
		allocatePathBuffers();
		Unit unit = (Unit) playerUnits.firstElement();
		if (unit != null) {
			cursorX = unit.x;
			cursorY = unit.y;
		}
		turnOutcome = -1;
	}

	/**
	 * Frees everything prepareLevel set up, including every sprite slot.
	 */
	private void releaseLevel() {
		boxSprite = null;
		clearEffects();
		releaseAllSprites();
		freePathBuffers();
	}

	/**
	 * Leaves the current state first so its exitState cleanup runs, then frees the level and the
	 * canvas and returns to screen 4.
	 */
	private void restartGame() {
		busy = false;
		paused = false;
		changeState(-1);
		unloadLevel();
		releaseLevel();
		if (gameCanvas != null) {
			gameCanvas.running = false;
			gameCanvas.active = false;
			gameCanvas = null;
		}
		setScreen(4);
	}

	/**
	 * Passability rule for findPath: an occupied tile may be entered as the goal when it holds a
	 * unit not of the active side, or by a unit with collisionMode 0 when it is not the goal; an
	 * empty tile needs bit 7 of its terrain cost clear.
	 */
	boolean canMoveTo(Unit unit, int px, int py) {
		Unit occupier = getUnitAt(px, py);
		if (occupier != null) {
			if ((occupier.side != activeSide && px == pathTargetX
					&& py == pathTargetY)
					|| (unit.collisionMode == 0 && (px != pathTargetX || py != pathTargetY))) {
				return true;
			}
			return false;
		}
		else {
			return ((terrainCosts[unit.moveClass][mapData[py][px]] & 0x80) == 0);
		}
	}

	public int getMoveCost(Unit unit, int px, int py) {
		return (terrainCosts[unit.moveClass][mapData[py][px]] & 0x7f);
	}

	/**
	 * The +11 and -12 offsets place the cursor sprite relative to the tile's top-left pixel.
	 */
	public void updateCursorSprite() {
		cursorPosition[0] = cursorX;
		cursorPosition[1] = cursorY;
		toScreenCoords(cursorPosition);
		getSprite(cursorSpriteId).setPosition(cursorPosition[0] + 11, cursorPosition[1] - 12);
	}

	/**
	 * Scrolls one tile when the cursor comes within one tile of the view edge and clamps the view
	 * to the map. The pixel shift is flush at the left edge, right-aligned to 176 px at the right
	 * edge, and a quarter frame left elsewhere: 8 columns of 24 px with 32 px frames at the right
	 * edge give 176 - (192 + 8) = -24.
	 */
	public void updateCamera() {
		if (cursorX < cameraX + 1) {
			cameraX--;
		}
		else if (cursorX >= cameraX + visibleCols - 1) {
			cameraX++;
		}
		if (cursorY < cameraY + 1) {
			cameraY--;
		}
		else if (cursorY >= cameraY + visibleRows - 1) {
			cameraY++;
		}
		if (cameraX < 0) {
			cameraX = 0;
		}
		else if (cameraX > mapWidth - visibleCols) {
			cameraX = mapWidth - visibleCols;
		}
		if (cameraY < 0) {
			cameraY = 0;
		}
		else if (cameraY > mapHeight - visibleRows) {
			cameraY = mapHeight - visibleRows;
		}
		if (cursorX == 0) {
			offsetX = 0;
		}
		else if (cursorX == mapWidth - 1) {
			offsetX = 176 - (visibleCols * tileWidth + tileFrameWidth / 4);
		}
		else {
			offsetX = -tileFrameWidth / 4;
		}
		// Rows work the same way; 8 rows of 28 px make 224 px, 20 px over 204, which does not
		// exceed tileHeight, so offsetY stays -3.
		if (cursorY == 0) {
			offsetY = tileOffsetY;
		}
		else if (cursorY == mapHeight - 1) {
			offsetY = 204 - (visibleRows * tileHeight + 3);
		}
		else {
			offsetY = -3;
			int mod = visibleRows * tileHeight - 204;
			if (mod > tileHeight) {
				offsetY -= mod - tileHeight;
			}
		}
	}

	/**
	 * Recomputes only when the cursor moved or force is set, since findPath is costly. A path is
	 * searched only inside the box Unit.getRange fills for the unit's move points, and
	 * attackPending is set when it is found, non-empty and affordable.
	 */
	private void updateSelection(boolean force) {
		if (cursorX != lastCursorX || cursorY != lastCursorY || force) {
			lastCursorX = cursorX;
			lastCursorY = cursorY;

			updateCamera();
			updateCursorSprite();

			hoverUnit = getUnitAt(cursorX, cursorY);

			if (selectedUnit != null) {
				attackPending = false;
				if (selectedUnit.movePoints > 0) {
					int[] minPos = new int[2];
					int[] maxPos = new int[2];
					selectedUnit.getRange(minPos, maxPos, selectedUnit.movePoints);
					if (inRect(cursorX, cursorY, minPos[0], minPos[1], maxPos[0], maxPos[1])) {
						findPath(selectedUnit, cursorX, cursorY);
						if (pathResult == 1 && pathLength > 0 && selectedUnit.movePoints >= pathCost
								&& selectedUnit.movePoints > 0) {
							attackPending = true;
						}
					}
				}
			}
		}
	}

	/**
	 * Centres the view on (x, y), clamped to the map, and moves the cursor there; x 3 with 8
	 * columns gives -1, clamped to 0.
	 */
	public void centerCamera(int x, int y) {
		cameraX = x - visibleCols / 2;
		if (cameraX < 0) {
			cameraX = 0;
		}
		else if (cameraX + visibleCols >= mapWidth) {
			cameraX = mapWidth - visibleCols;
		}
		cameraY = y - visibleRows / 2;
		if (cameraY < 0) {
			cameraY = 0;
		}
		else if (cameraY + visibleRows >= mapHeight) {
			cameraY = mapHeight - visibleRows;
		}
		cursorX = x;
		cursorY = y;
	}

	/**
	 * Cycles from the selected or hovered unit of the active side to the next living unit with
	 * move points left, wrapping at the end of the list and giving up after one lap; the selection
	 * is cleared and the view centred on the unit found.
	 */
	private void selectNextUnit() {
		int count;
		Unit unit;
		if (activeSide == 0) {
			if (playerUnitCount > 0) {
				if (selectedUnit != null) {
					playerCycleIndex = playerUnits.indexOf(selectedUnit);
				}
				else if (hoverUnit != null && hoverUnit.side == 0) {
					playerCycleIndex = playerUnits.indexOf(hoverUnit);
				}
				count = playerUnitCount;
				do {
					if (--count < 0) {
						return;
					}
					playerCycleIndex++;
					if (playerCycleIndex >= playerUnitCount) {
						playerCycleIndex = 0;
					}
					unit = (Unit) playerUnits.elementAt(playerCycleIndex);
				} while (!unit.alive || unit.movePoints == 0);
				selectedUnit = null;
				attackPending = false;
				centerCamera(unit.x, unit.y);
			}
		}
		else {
			if (enemyUnitCount > 0) {
				if (selectedUnit != null) {
					enemyCycleIndex = enemyUnits.indexOf(selectedUnit);
				}
				else if (hoverUnit != null && hoverUnit.side == 1) {
					enemyCycleIndex = enemyUnits.indexOf(hoverUnit);
				}
				count = enemyUnitCount;
				do {
					if (--count < 0) {
						return;
					}
					enemyCycleIndex++;
					if (enemyCycleIndex >= enemyUnitCount) {
						enemyCycleIndex = 0;
					}
					unit = (Unit) enemyUnits.elementAt(enemyCycleIndex);
				} while (!unit.alive || unit.movePoints == 0);
				selectedUnit = null;
				attackPending = false;
				centerCamera(unit.x, unit.y);
			}
		}
	}

	/**
	 * Tallies ready and moved units for both sides, resets each unit's turn and advances
	 * turnNumber. Example: 2 ready units added to 3 captured out of 4 give 5, capped to 4.
	 */
	private void endTurn() {
		playerReady = 0;
		playerMoved = 0;
		enemyReady = 0;
		enemyMoved = 0;
		int counter = playerUnitCount;
		Unit unit;
		while (--counter >= 0) {
			unit = (Unit) playerUnits.elementAt(counter);
			if (unit.ready) {
				playerReady++;
			}
			if (unit.moved) {
				playerMoved++;
			}
			unit.resetTurn();
		}
		playerCaptured += playerReady;
		if (playerCaptured > playerUnitCount) {
			playerCaptured = playerUnitCount;
		}
		counter = enemyUnitCount;
		while (--counter >= 0) {
			unit = (Unit) enemyUnits.elementAt(counter);
			if (unit.ready) {
				enemyReady++;
			}
			if (unit.moved) {
				enemyMoved++;
			}
			unit.resetTurn();
		}
		enemyCaptured += enemyReady;
		if (enemyCaptured > enemyUnitCount) {
			enemyCaptured = enemyUnitCount;
		}

		turnNumber++;
	}

	/**
	 * Campaign levels apply winRule and then two loss checks; scenes compare surviving counts
	 * only. Example for rule 4 with unitLimit 3: two units alive is a loss, while three alive with
	 * three inside the target is a win.
	 */
	private void checkWinCondition() {
		turnOutcome = -1;

		int aliveAlly = playerUnitCount - playerLost;
		int aliveEnemy = enemyUnitCount - enemyLost;

		if (levelType != 1) {
			int counter, inside;
			Unit unit;

			switch (winRule) {
			case 0: // All enemies eliminated
				if (aliveEnemy == 0) {
					turnOutcome = 0;
				}
				break;
			case 1: // Enough enemies eliminated
				if (enemyLost >= winThreshold) {
					turnOutcome = 0;
				}
				break;
			case 2: // All marked enemy units eliminated
				turnOutcome = 0;
				counter = enemyMarkedUnits.size();
				while (--counter >= 0) {
					if (((Unit) enemyMarkedUnits.elementAt(counter)).alive) {
						turnOutcome = -1;
						break;
					}
				}
				break;
			case 3: // Every player unit inside the target area, none lost
				if (playerLost > 0) {
					turnOutcome = 1;
				}
				else {
					turnOutcome = 0;
					counter = playerUnitCount;
					while (--counter >= 0) {
						unit = (Unit) playerUnits.elementAt(counter);
						if (!inRect(unit.x, unit.y, targetX1,
								targetY1, targetX2, targetY2)) {
							turnOutcome = -1;
							break;
						}
					}
				}
				break;
			case 4: // Enough player units inside the target area
				if (aliveAlly < unitLimit) {
					turnOutcome = 1;
				}
				else {
					inside = 0;
					counter = playerUnitCount;
					while (--counter >= 0) {
						unit = (Unit) playerUnits.elementAt(counter);
						if (inRect(unit.x, unit.y, targetX1,
								targetY1, targetX2, targetY2)) {
							inside++;
						}
					}
					if (inside >= unitLimit) {
						turnOutcome = 0;
					}
				}
				break;
			case 5: // All marked player units alive inside the target area
				counter = playerMarkedUnits.size();
				inside = 0;
				while (--counter >= 0) {
					unit = (Unit) playerMarkedUnits.elementAt(counter);
					if (!unit.alive) {
						turnOutcome = 1;
						break;
					}
					else if (inRect(unit.x, unit.y, targetX1, targetY1,
							targetX2, targetY2)) {
						inside++;
					}
				}
				if (inside == playerMarkedUnits.size()) {
					turnOutcome = 0;
				}
				break;
			case 6: // Survive the turn limit without losses
				if (playerLost > 0) {
					turnOutcome = 1;
				}
				else {
					// Turn-limit rules count as won only while side 1 is active.
					if (turnNumber >= turnLimit && activeSide == 1) {
						turnOutcome = 0;
					}
				}
				break;
			case 7: // Survive the turn limit with enough units
				if (playerUnitCount - playerLost < survivorLimit) {
					turnOutcome = 1;
				}
				else {
					if (turnNumber >= turnLimit && activeSide == 1) {
						turnOutcome = 0;
					}
				}
				break;
			case 8: // Survive the turn limit keeping the marked units alive
				counter = playerMarkedUnits.size();
				while (--counter >= 0) {
					if (!((Unit) playerMarkedUnits.elementAt(counter)).alive) {
						turnOutcome = 1;
						break;
					}
				}
				if (turnOutcome == -1) {
					if (turnNumber >= turnLimit && activeSide == 1) {
						turnOutcome = 0;
					}
				}
				break;
			}
			// The first player unit of rank 0 must stay alive
			counter = -1;
			while (++counter < playerUnitCount) {
				unit = (Unit) playerUnits.elementAt(counter);
				if (unit.rank != 0) {
					continue;
				}
				if (!unit.alive) {
					turnOutcome = 1;
				}
				break;
			}
			// Losing every unit is a loss unless a rule already decided the outcome.
			if (turnOutcome == -1 && aliveAlly == 0) {
				turnOutcome = 1;
			}
		}
		else {
			if (aliveAlly == 0 && aliveEnemy == 0) {
				turnOutcome = 2;
			}
			else if (aliveAlly == 0) {
				turnOutcome = 1;
			}
			else if (aliveEnemy == 0) {
				turnOutcome = 0;
			}
		}
	}

	/**
	 * Screens 1 to 3 centre slot 27 on white, screen 27 on black with string 14 below it; 14 and
	 * 15 show the loading message.
	 */
	public void paint(Graphics g) {
		switch (screenState) {
		case 1:
		case 2:
		case 3:
			g.setColor(0xffffff);
			g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
			if (images[27] != null) {
				g.drawImage(images[27], 88, 102, Graphics.HCENTER | Graphics.VCENTER);
			}
			break;
		case 12:
			paintGame(g);
			break;
		case 14:
		case 15:
			paintMessage(g, 0xa8ff00, 0x072600);
			break;
		case 27:
			g.setColor(0x000000);
			g.fillRect(0, 0, 176, 204);
			if (images[27] != null) {
				g.drawImage(images[27], 88, 102, Graphics.HCENTER | Graphics.VCENTER);
			}
			g.setColor(0xffffff);
			g.drawString(getString(14), 88, 153 + Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() / 2 + 5, Graphics.HCENTER | Graphics.TOP);
			break;
		}
	}

	/**
	 * The 176x204 screen size is fixed throughout the drawing code. While paused only strings 112
	 * and 117 are shown.
	 */
	public void paintGame(Graphics g) {
		if (paused) {
			g.setColor(0x000000);
			g.fillRect(0, 0, 176, 204);
			g.setColor(0xa8ff00);
			g.drawString(getString(112), 88,
					(204 - g.getFont().getHeight()) / 2, Graphics.HCENTER
							| Graphics.TOP);
			g.drawString(getString(117), 88,
					(204 - g.getFont().getHeight()) / 2
							+ g.getFont().getHeight() + 3, Graphics.HCENTER
							| Graphics.TOP);
			return;
		}
		switch (screenState) {
		case 12:
			switch (currentState) {
			case 0:
			case 3:
			case 1000:
			case 2000:
				paintMessage(g, 0xa8ff00, 0x072600);
				break;
			// The map and frame behind the text box are drawn once; later frames only draw the
			// text buffer, scroll bar and portrait.
			case 1:
				if (!textDrawn) {
					paintMap(g);
					paintSprites(g);
					paintTextFrame(g);
					textDrawn = true;
				}
				if (textBuffer != null) {
					g.drawImage(textBuffer, 5, 94, Graphics.LEFT
							| Graphics.TOP);
				}

				// Scroll bar
				g.setColor(0x405834);
				g.fillRect(167, 94, 3, 100);
				// Scroll mark in 16.16 fixed point: with 8 lines and textScroll 2, 100 * 65536 / 5
				// * 2 >> 16 = 40, so it sits at y 134; on the last page it is pinned to 192.
				if (textLines.length > 3) {
					g.setColor(0xa8ff00);
					int scroll;
					if (textScroll >= textLines.length - 3 - 1) {
						scroll = 192;
					}
					else {
						scroll = 94
								+ (100 * 65536 / (textLines.length - 3) * textScroll >> 16);
					}
					g.fillRect(167, scroll, 3, 2);
				}
				if (images[portraitImage] != null) {
					g.drawImage(images[portraitImage], 170, 90,
							Graphics.RIGHT | Graphics.BOTTOM);
				}
				break;
			case 5:
				paintMap(g);
				paintSprites(g);
				paintMiniMap(g);
				drawBoxedText(g, font, getString(activeSide == 0 ? 113 : 101), 88,
						(204 - font.getHeight()) / 2, Graphics.HCENTER
								| Graphics.TOP, 2, 0x28d900, 0, 0x072600);
				break;
			case 6:
			case 1003:
				paintMoveState(g);
				break;
			case 7:
			case 1004:
				paintMap(g);
				paintSprites(g);
				if (selectedUnit != null
						&& cursorPosition[1] < 204 - 2 * tileHeight) {
					paintUnitDetail(g, selectedUnit);
				}
				if (hoverUnit != null && hoverUnit != selectedUnit
						&& effectCount == 0) {
					paintUnitBar(g, hoverUnit);
				}
				paintMiniMap(g);
				break;
			case 8:
			case 1005:
				// Rounds font height plus 5 up to the next multiple of 5: a 16 px font gives (21 /
				// 5 + 1) * 5 = 25.
				int lineHeight = (font.getHeight() + 5) / 5 + 1;
				lineHeight *= 5;
				paintMap(g);
				paintSprites(g);
				drawBoxedText(g, font, getString(104), 88,
						(204 - lineHeight) / 2, Graphics.HCENTER
								| Graphics.TOP, 1, activeSide == 0 ? 0x28d900
								: 0xfd3d02, 0, 0x072600);
				drawBoxedText(g, font, getString(105), 0, 204 - lineHeight,
						Graphics.LEFT | Graphics.TOP, 2, activeSide == 0 ? 0x28d900
								: 0xfd3d02, 0, 0x072600);
				drawBoxedText(g, font, getString(103), 181, 204 - lineHeight,
						Graphics.RIGHT | Graphics.TOP, 2, activeSide == 0 ? 0x28d900
								: 0xfd3d02, 0, 0x072600);
				break;
			// During the AI turn only the acting unit's target gets an info box, and only once
			// effects have ended.
			case 9:
				paintMap(g);
				if (images[2] != null && currentUnit != null
						&& (currentUnit.moving || effectCount > 0)) {
					g.drawImage(images[2], cursorPosition[0], cursorPosition[1],
							Graphics.TOP | Graphics.LEFT);
				}
				paintSprites(g);
				if (currentUnit != null && currentUnit.alive
						&& (currentUnit.moving || effectCount > 0)) {
					if (currentUnit.target != null
							&& currentUnit.target.alive && effectCount == 0) {
						paintUnitBar(g, currentUnit.target);
					}
				}
				if (images[3] != null) {
					g.drawImage(images[3], 160, 0, Graphics.TOP | Graphics.LEFT);
				}
				paintMiniMap(g);
				break;
			case 1002:
				paintMap(g);
				paintSprites(g);
				drawBoxedText(g, font, getString(activeSide == 0 ? 114
						: 115), 88, (204 - font.getHeight()) / 2, Graphics.HCENTER
						| Graphics.TOP, 2, activeSide == 0 ? 0x28d900
						: 0xfd3d02, 0, 0x072600);
				paintMiniMap(g);
				break;
			case 1007:
				g.setFont(font);
				paintGameOver(g);
				break;
			}
			break;
		}
	}

	/**
	 * Shows string 75 outside the game screen and 116 on it.
	 */
	private void paintMessage(Graphics g, int textColor, int backColor) {
		g.setColor(backColor);
		g.fillRect(0, 0, 176, 204);
		g.setFont(font);
		String s;
		if (screenState != 12) {
			s = getString(75);
		}
		else {
			s = getString(116);
		}
		g.setColor(textColor);
		if (s != null) {
			g.drawString(s, 88, (204 - font.getHeight()) / 2,
					Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * Paints visible tiles row by row: the frame is the terrain byte, odd columns sit tileOffsetY
	 * higher, and frame 0 tiles fill the ring outside the map edges and corners.
	 */
	private void paintMap(Graphics g) {
		if (mapTile == null) {
			return;
		}

		switch (tileSet) {
		case 9:
			g.setColor(0x000000);
			break;
		case 10:
			g.setColor(0xd1be69);
			break;
		case 11:
			g.setColor(0xfbfeff);
			break;
		default:
			g.setColor(0x000000);
			break;
		}

		g.fillRect(0, 0, 176, 204);

		int startX = cameraX;
		int startY = cameraY;
		int offsetX = this.offsetX;
		int offsetY = this.offsetY;

		int initialX = startX;
		int initialOffsetX = offsetX;
		// Clamped so a view wider than the rest of the map never reads past it.
		int visibleCols = Math.min(this.visibleCols, mapWidth - startX);
		int visibleRows = Math.min(this.visibleRows, mapHeight - startY);
		int y = startY;

		while (visibleRows > 0) {
			int cols = visibleCols;
			int x = initialX;
			int tileX = initialOffsetX;
			while (cols > 0) {
				byte terrain = mapData[y][x];

				// Odd columns are shifted up
				int tileY = ((x & 1) > 0) ? offsetY - tileOffsetY
						: offsetY;

				mapTile.setFrame(terrain);
				mapTile.setPosition(tileX, tileY);
				mapTile.paint(g);

				// Surrounding the map with tiles
				//
				// Left of first column
				if (x == 0) {
					mapTile.setFrame(0);
					mapTile.setPosition(tileX - tileWidth, tileY
							- tileOffsetY);
					mapTile.paint(g);
				}

				// Right of last column
				if (x == mapWidth - 1) {
					mapTile.setFrame(0);
					mapTile.setPosition(tileX + tileWidth, tileY
							+ tileOffsetY);
					mapTile.paint(g);
				}

				// Above first row
				if (y == 0) {
					mapTile.setFrame(0);
					mapTile.setPosition(tileX, tileY - tileHeight);
					mapTile.paint(g);
				}

				// Below last row
				if (y == mapHeight - 1) {
					mapTile.setFrame(0);
					mapTile.setPosition(tileX, tileY + tileHeight);
					mapTile.paint(g);
				}

				// Bottom-left corner
				if (x == 0 && y == mapHeight - 1) {
					mapTile.setFrame(0);
					mapTile.setPosition(tileX - tileWidth, tileY + tileOffsetY);
					mapTile.paint(g);
				}

				// Top-right corner
				if (x == mapWidth - 1 && y == 0) {
					mapTile.setFrame(0);
					mapTile.setPosition(tileX + tileWidth, tileY - tileOffsetY);
					mapTile.paint(g);
				}

				// Bottom-right corner
				if (x == mapWidth - 1 && y == mapHeight - 1) {
					mapTile.setFrame(0);
					mapTile.setPosition(tileX + tileWidth, tileY - tileOffsetY);
					mapTile.paint(g);
				}

				cols--;
				x++;
				tileX += tileWidth;
			}

			visibleRows--;
			y++;
			offsetY += tileHeight;
		}
	}

	private void paintMiniMap(Graphics g) {
		// Mini map with unit and cursor positions
		if (showMiniMap) {
			// Two pixels per tile from (1, 1), so a 20x15 map gets a 42x32 box.
			g.setColor(0x000000);
			g.fillRect(1, 1, mapWidth * 2 + 1 + 1, mapHeight * 2 + 1 + 1);
			int counter = playerUnitCount;
			g.setColor(0x28d900); // Green
			while (--counter >= 0) {
				Unit unit = (Unit) playerUnits.elementAt(counter);
				if (unit.alive && unit != null) {
					g.fillRect(1 + unit.x * 2, 1 + unit.y * 2, 2, 2);
				}
			}
			counter = enemyUnitCount;
			g.setColor(0xfd3d02); // Red
			while (--counter >= 0) {
				Unit unit = (Unit) enemyUnits.elementAt(counter);
				if (unit.alive && unit != null) {
					g.fillRect(1 + unit.x * 2, 1 + unit.y * 2, 2, 2);
				}
			}
			g.setColor(0xffff00);
			g.fillRect(1 + cursorX * 2, 1 + cursorY * 2, 2, 2);
			g.setColor(0xffffff);
			g.drawRect(0, 0, mapWidth * 2 + 1 + 1, mapHeight * 2 + 1 + 1);
		}
	}

	/**
	 * Places a 32x35 box beside the unit: to its left when the cursor is in the last two view
	 * columns, below it in the first two rows. Health is scaled to 29 px in 16.16 fixed point: 5
	 * of 10 gives 327680 / 10 * 29 >> 16 = 14 px. Move points show only for the active side, never
	 * during the AI turn of a campaign level.
	 */
	private void paintUnitBar(Graphics g, Unit unit) {
		int boxX;
		if (cursorX - cameraX - visibleCols + 3 > 0) { // Left
			boxX = unit.screenX - tileFrameWidth;
		}
		else { // Right
			boxX = unit.screenX + tileFrameWidth;
		}

		int topY;
		if (cursorY - cameraY < 2) { // Below
			topY = unit.screenY + tileHeight + tileHeight / 2;
		}
		else {
			topY = unit.screenY;
		}

		// Border
		g.setColor(0x004712);
		g.drawRect(boxX - 1, topY - 26 - 1, 33, 36);

		// Box
		g.setColor(0x5ba971);
		g.fillRect(boxX, topY - 26, 32, 35);

		// Unit health
		int health = 0;
		if (unit.maxHealth > 0) {
			// Ensure no division by 0
			health = (unit.health << 16) / unit.maxHealth * 29 >> 16;
		}

		g.setColor(0xffff00);
		g.fillRect(boxX + 1, topY - 1, health, 3);

		for (int counter = 0; counter < unit.stars; counter++) {
			int drawX = boxX + 6 * counter;
			int drawY = topY + 4;
			g.drawImage(images[7], drawX, drawY, Graphics.TOP
					| Graphics.LEFT);
		}

		g.drawImage(images[8], boxX, topY - 2, Graphics.TOP
				| Graphics.LEFT);

		g.drawImage(images[21 + unit.rank], boxX + 7, topY - 26,
				Graphics.TOP | Graphics.LEFT);

		if (unit.side == activeSide && !(levelType == 0 && activeSide == 1)) {
			String text = String.valueOf(unit.movePoints);
			g.setFont(smallFont);
			g.setColor(shadowColor);
			g.drawString(text, boxX + 8, topY - 26, Graphics.RIGHT
					| Graphics.TOP);

			g.setColor(highlightColor);
			g.drawString(text, boxX + 1 + 8, topY - 1 - 26,
					Graphics.RIGHT | Graphics.TOP);
		}
	}

	/**
	 * Bottom panel with health, stars, rank image and the type name, string 118 + type.
	 */
	private void paintUnitDetail(Graphics g, Unit unit) {

		paintPanel(g);

		int health = 0;
		if (unit.maxHealth > 0) {

			// Ensure no division by 0
			health = (unit.health << 16) / unit.maxHealth * 29 >> 16;
		}

		g.setColor(0xffff00);
		g.fillRect(12, 191, health, 3); // Unit health

		for (int counter = 0; counter < unit.stars; counter++) {
			g.drawImage(images[7], 12 + 32 + 6 * (counter), 191,
					Graphics.TOP | Graphics.LEFT);
		}

		g.drawImage(images[8], 10, 190, Graphics.TOP | Graphics.LEFT);
		g.drawImage(images[21 + unit.rank], 11, 204 - panelHeight,
				Graphics.BOTTOM | Graphics.LEFT);

		g.setFont(smallFont);
		g.setColor(0x57008f);

		String text = getString(118 + unit.type);
		if (text != null) {
			// Chars of average width that fit in 95 px: a 60 px name of 10 chars averages 6 px, so
			// 15.
			scrollWidth = 95 / (smallFont.stringWidth(text) / text.length());
		}
		if (text.length() > scrollWidth) {
			// Scroll long names through the available space
			if (scrollOffset + scrollLength <= text.length()) {
				g.drawChars(text.toCharArray(), scrollOffset, scrollLength,
						175 - 12, 203, Graphics.RIGHT | Graphics.BOTTOM);

				g.setColor(0xa841e9);
				g.drawChars(text.toCharArray(), scrollOffset, scrollLength,
						175 - 12 + 1, 202, Graphics.RIGHT | Graphics.BOTTOM);
			}

			// Every 500 ms the shown slice grows by one char until it fills scrollWidth, then
			// slides one char right; past the end it restarts from one char.
			if (System.currentTimeMillis() - scrollTime > 500) {
				if (scrollLength >= scrollWidth) {
					scrollOffset++;
				}
				scrollLength++;
				if (scrollLength > scrollWidth) {
					scrollLength = scrollWidth;
				}
				if (scrollOffset > text.length() - scrollWidth) {
					scrollLength = 1;
					scrollOffset = 0;
				}
				scrollTime = System.currentTimeMillis();
			}
		}
		else {
			g
					.drawString(text, 175 - 12, 203, Graphics.RIGHT
							| Graphics.BOTTOM);
			g.setColor(0xa841e9);
			g.drawString(text, 175 - 12 + 1, 202, Graphics.RIGHT
					| Graphics.BOTTOM);
		}
	}

	/**
	 * Draws a 5 px thick cross over a tile when any part of it is on screen.
	 */
	private void paintTargetMarker(Graphics g, int mapTileX, int mapTileY,
			int color) {
		int[] pos = { mapTileX, mapTileY };
		toScreenCoords(pos);
		int py = pos[1];
		int px = pos[0];

		if (!(pos[0] >= 176 || pos[1] >= 204 || pos[0] + tileFrameWidth < 0 || pos[1]
				+ tileHeight < 0)) {
			g.setColor(color);
			int x1, x2, y1, y2;
			x1 = px + 3;
			x2 = x1 + 23;
			y1 = py + 9;
			y2 = y1 + 15;
			int thickness = 5;
			for (int count = 0; count < thickness; count++) {
				g.setColor(color);
				g.drawLine(x1 + count, y1, x2 - count, y2); // /
				g.drawLine(x2 - count, y1, x1 + count, y2); // \
			}
		}

	}

	/**
	 * Anchors like Graphics anchors, handling only RIGHT, HCENTER, BOTTOM and VCENTER. Box sizes
	 * round up to the next multiple of 5, always adding a step: text 40 px wide with spaces 2
	 * makes width 62 and a 65 px box. The text is drawn twice, shadow first, then one pixel right
	 * and up in textColor.
	 */
	private void drawBoxedText(Graphics g, Font font, String text, int x,
			int y, int dir, int spaces, int textColor, int shadowTextColor,
			int bgColor) {
		g.setFont(font);
		int height = font.getHeight() + 10;
		int width = font.stringWidth(text) + (spaces) + 20;
		// Box size rounded to the 5 pixel frame
		int boxHeight = (height / 5 + 1) * 5;
		int boxWidth = (width / 5 + 1) * 5;
		if ((dir & Graphics.RIGHT) > 0) {
			x -= width;
		}
		else if ((dir & Graphics.HCENTER) > 0) {
			x -= width / 2;
		}
		if ((dir & Graphics.BOTTOM) > 0) {
			y -= height - 5;
		}
		else if ((dir & Graphics.VCENTER) > 0) {
			y -= (height) / 2;
		}

		int initialX = x - 5;
		int initialY = y - 5;

		g.setColor(bgColor);
		g.fillRect(x, y, boxWidth - 5, boxHeight);
		int px = 0;
		if (boxSprite == null) {
			boxSprite = new Sprite(images[1], 5, 5);
		}
		// After this loop px is one step past the right corner, so px - 5 is the right edge used
		// below.
		for (px = initialX; px <= initialX + boxWidth; px += 5) {
			if (px == initialX) {
				boxSprite.setFrame(0);
			}
			else if (px == initialX + boxWidth) {
				boxSprite.setFrame(1);
			}
			else {
				boxSprite.setFrame(4);
			}
			boxSprite.setPosition(px, initialY);
			boxSprite.paint(g);

			if (px == initialX) {
				boxSprite.setFrame(3);
			}
			else if (px == initialX + boxWidth) {
				boxSprite.setFrame(2);
			}
			else {
				boxSprite.setFrame(5);
			}
			boxSprite.setPosition(px, initialY + boxHeight);
			boxSprite.paint(g);
		}

		for (int py = y; py < y + boxHeight - 5; py += 5) {
			boxSprite.setFrame(6);
			boxSprite.setPosition(initialX, py);
			boxSprite.paint(g);

			boxSprite.setFrame(7);
			boxSprite.setPosition(px - 5, py);
			boxSprite.paint(g);
		}

		g.setColor(shadowTextColor);
		int textX = x + 10;
		int textY = y + 5;
		g.drawString(text, textX, textY, Graphics.LEFT | Graphics.TOP);

		g.setColor(textColor);
		textX++;
		textY--;
		g.drawString(text, textX, textY, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * With a reachable cursor tile shows path cost over move points there; otherwise, with a unit
	 * selected and a different tile under the cursor, marks the cursor with a red cross.
	 */
	private void paintMoveState(Graphics g) {
		paintMap(g);

		if (selectedUnit != null && effectCount == 0) {
			// Highlight a unit
			getSprite(highlightSpriteId).setFrame(0);
			getSprite(highlightSpriteId).setVisible(true);
			getSprite(highlightSpriteId).setPosition(selectedUnit.screenX - 1, selectedUnit.screenY - 1);
		}
		else {
			getSprite(highlightSpriteId).setVisible(false); // Remove the highlight
		}
		paintSprites(g);

		if (selectedUnit != null && cursorPosition[1] < 204 - 2 * tileHeight) {
			paintUnitDetail(g, selectedUnit);
		}

		if (attackPending) {
			g.setColor(0);
			g.setFont(smallFont);
			String msg = pathCost + "/" + selectedUnit.movePoints;
			g.setColor(shadowColor);
			g.drawString(msg, cursorPosition[0] + tileFrameWidth / 2 + 2 - 1, cursorPosition[1]
					+ (tileHeight - 10) / 2 + 1, Graphics.HCENTER
					| Graphics.TOP);

			g.setColor(highlightColor);
			g.drawString(msg, cursorPosition[0] + tileFrameWidth / 2 + 2, cursorPosition[1]
					+ (tileHeight - 10) / 2, Graphics.HCENTER | Graphics.TOP);
		}
		else if (selectedUnit != null && selectedUnit != hoverUnit) {
			paintTargetMarker(g, cursorX, cursorY, 0xff3000);
		}

		if (hoverUnit != null && hoverUnit != selectedUnit
				&& effectCount == 0) {
			paintUnitBar(g, hoverUnit);
		}
		paintMiniMap(g);
	}

	/**
	 * Title string 127 and a result line: 114 for a win, 115 for a loss, 102 otherwise; green for
	 * a win, red for anything else.
	 */
	private void paintGameOver(Graphics g) {
		int oneLine = g.getFont().getHeight();
		g.setColor(0xffffff);

		int x, y;
		x = 88;
		y = (204 - oneLine * 2) / 2;
		drawBoxedText(g, font, getString(127), x, y, Graphics.HCENTER
				| Graphics.TOP, 2, turnOutcome == 0 ? 0x28d900 : 0xfd3d02,
				0, 0x072600);
		int textIndex = 102;
		if (turnOutcome == 0) {
			textIndex = 114;
		}
		else if (turnOutcome == 1) {
			textIndex = 115;
		}
		drawBoxedText(g, font, getString(textIndex), x, y + oneLine
				+ font.getHeight(), Graphics.HCENTER | Graphics.TOP, 2,
				turnOutcome == 0 ? 0x28d900 : 0xfd3d02, 0, 0x072600);
	}

	/**
	 * 165x100 text box at (5, 94); the top loop leaves px at 175, putting the right edge at x 170.
	 */
	public void paintTextFrame(Graphics g) {
		g.setColor(0x072600);
		g.fillRect(5, 94, 165, 100);
		int px = 0;
		if (boxSprite == null) {
			boxSprite = new Sprite(images[1], 5, 5);
		}
		for (px = 0; px < 175; px += 5) {
			// Top.
			boxSprite.setPosition(0, 89);
			if (px == 0) {
				boxSprite.setFrame(0);
			}
			else if (px >= 170) {
				boxSprite.setFrame(1);
			}
			else {
				boxSprite.setFrame(4);
			}
			boxSprite.setPosition(px, 89);
			boxSprite.paint(g);

			// Bottom.
			if (px == 0) {
				boxSprite.setFrame(3);
			}
			else if (px >= 170) {
				boxSprite.setFrame(2);
			}
			else {
				boxSprite.setFrame(5);
			}
			boxSprite.setPosition(px, 94 + 100);
			boxSprite.paint(g);
		}
		for (int py = 94; py < 94 + 100; py += 5) {
			// Left.
			boxSprite.setFrame(6);
			boxSprite.setPosition(0, py);
			boxSprite.paint(g);

			// Right.
			boxSprite.setFrame(7);
			boxSprite.setPosition(px - 5, py);
			boxSprite.paint(g);
		}
	}

	/**
	 * Border along the top at 204 - panelHeight and down both sides; the top loop leaves px at
	 * 173, putting the right edge at x 168.
	 */
	public void paintPanel(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(3, 204 - hudHeight, 170, hudHeight);
		int px = 0;
		if (boxSprite == null) {
			boxSprite = new Sprite(images[1], 5, 5);
		}
		// Top.
		for (px = 3; px < 171; px += 5) {
			boxSprite.setPosition(3, 204 - panelHeight);
			if (px == 3) {
				boxSprite.setFrame(0);
			}
			else if (px < 166) {
				boxSprite.setFrame(4);
			}
			else {
				boxSprite.setFrame(1);
			}
			boxSprite.setPosition(px, 204 - panelHeight);
			boxSprite.paint(g);
		}
		// Sides.
		for (int py = 204 - hudHeight; py <= 204; py += 5) {
			boxSprite.setFrame(6);
			boxSprite.setPosition(3, py);
			boxSprite.paint(g);

			boxSprite.setFrame(7);
			boxSprite.setPosition(px - 5, py);
			boxSprite.paint(g);
		}
	}

	/**
	 * Pool sprites in slot order, so later slots cover earlier ones, then image 25 over living
	 * player units and image 26 over living enemy units.
	 */
	public void paintSprites(Graphics g) {
		for (int index = 0; index < sprites.length; index++) {
			if (sprites[index] != null) {
				sprites[index].paint(g);
			}
		}
		paintUnits(g);
	}

	public void paintUnits(Graphics g) {
		int counter = playerUnitCount;
		Unit unit;
		while (--counter >= 0) {
			unit = (Unit) playerUnits.elementAt(counter);
			if ((unit.alive && images[25] != null && unit != null)) {
				g.drawImage(images[25], unit.screenX, unit.screenY, Graphics.TOP
						| Graphics.LEFT);
			}
		}
		counter = enemyUnitCount;
		while (--counter >= 0) {
			unit = (Unit) enemyUnits.elementAt(counter);
			if ((unit.alive && images[26] != null && unit != null)) {
				g.drawImage(images[26], unit.screenX, unit.screenY, Graphics.TOP
						| Graphics.LEFT);
			}
		}
	}

	/**
	 * Reads one unit record through Unit.read, then gives it a sprite from image unitTypeBase +
	 * type sized by unitTable.
	 */
	private Unit readUnit(InputStream is) {
		Unit unit = new Unit(this);
		unit.read(is);
		unit.spriteId = createSprite(unitTypeBase + unit.type, unitTable[unit.type * 2],
				unitTable[unit.type * 2 + 1]);
		getSprite(unit.spriteId).setFrame(unit.frame);
		unit.place();
		return unit;
	}

	/**
	 * Ticks every living unit of both sides.
	 */
	private void updateUnits() {
		Unit unit;
		int counter = playerUnitCount;
		while (--counter >= 0) {
			unit = (Unit) playerUnits.elementAt(counter);
			if (unit.alive) {
				unit.update();
			}
		}
		counter = enemyUnitCount;
		while (--counter >= 0) {
			unit = (Unit) enemyUnits.elementAt(counter);
			if (unit.alive) {
				unit.update();
			}
		}
	}

	/**
	 * Hides a dead unit, drops it from selection and hover, ends the move in progress when it was
	 * the selected unit, and counts the loss for its side.
	 */
	public void removeUnit(Unit unit) {
		getSprite(unit.spriteId).setVisible(false); // Remove the unit image
		if (selectedUnit == unit) {
			selectedUnit = null;
			getSprite(cursorSpriteId).setFrame(0); // Remove the cursor highlight
			turnEnding = true;
		}
		if (hoverUnit == unit) {
			hoverUnit = null;
		}
		// Record death statistics
		if (unit.side == 0) {
			playerLost++;
		}
		else {
			enemyLost++;
		}
	}

	/**
	 * Searches players, then enemies; only a living unit matches.
	 */
	public Unit findUnitById(int id) {
		Unit unit;
		int counter = playerUnitCount;
		while (--counter >= 0) {
			unit = (Unit) playerUnits.elementAt(counter);
			if (unit.id == id) {
				if (unit.alive) {
					return unit;
				}
			}
		}
		counter = enemyUnitCount;
		while (--counter >= 0) {
			unit = (Unit) enemyUnits.elementAt(counter);
			if (unit.id == id) {
				if (unit.alive) {
					return unit;
				}
			}
		}
		return null;
	}

	/**
	 * side -1 matches either side.
	 */
	public Unit findUnitAt(int x, int y, int side) {
		Unit unit = unitGrid[y][x];
		if (unit != null && unit.alive && (unit.side == side || side == -1)) {
			return unit;
		}
		return null;
	}

	Unit getUnitAt(int x, int y) {
		return findUnitAt(x, y, -1);
	}

	/**
	 * Picks the living unit in list with the cheapest reachable path. Each candidate runs
	 * findPath, so path, pathCost and pathResult afterwards belong to the last candidate tried,
	 * not to the one returned.
	 */
	public Unit findNearestUnit(Unit unit, Vector list) {
		int counter = list.size();
		Unit selectedUnit = null;
		int nearestDistance = 100000;

		Unit otherUnit;
		while (--counter >= 0) {
			otherUnit = (Unit) list.elementAt(counter);
			if (otherUnit.alive) {
				findPath(unit, otherUnit.x, otherUnit.y);
				if (pathResult == 1) {
					if (pathCost < nearestDistance || selectedUnit == null) {
						selectedUnit = otherUnit;
						nearestDistance = pathCost;
					}
				}
			}
		}
		return selectedUnit;
	}

	/**
	 * Searches the opposing side: player units for a side 1 unit, enemy units otherwise.
	 */
	public Unit findNearestPlayerUnit(Unit unit) {
		return findNearestUnit(unit, (unit.side == 1) ? playerUnits
				: enemyUnits);
	}

	public Unit findNearestUnitInRange(Unit unit, int[] minPos, int[] maxPos) {
		Vector list = new Vector();
		collectUnitsNear(unit, list, minPos[0], minPos[1], maxPos[0], maxPos[1]);
		return findNearestUnit(unit, list);
	}

	/**
	 * Picks the living unit with the lowest health, reachable or not; among equal health a unit
	 * with a reachable, cheaper path replaces it. Example: healths 3 and 5 give the unit with 3.
	 * Path buffers end up holding the last candidate's search.
	 */
	public Unit findLeastHealthUnit(Unit unit, Vector list) {
		int counter = list.size();
		Unit selectedUnit = null;
		int nearestDistance = 100000;
		int lowestHealth = 100000;

		Unit otherUnit;
		while (--counter >= 0) {
			otherUnit = (Unit) list.elementAt(counter);
			if (otherUnit.alive) {
				findPath(unit, otherUnit.x, otherUnit.y);
				if (otherUnit.health < lowestHealth) {
					selectedUnit = otherUnit;
					nearestDistance = pathCost;
					lowestHealth = otherUnit.health;
				}
				else if (otherUnit.health == lowestHealth) {
					if (pathResult == 1) {
						if (pathCost < nearestDistance) {
							selectedUnit = otherUnit;
							nearestDistance = pathCost;
							lowestHealth = otherUnit.health;
						}
					}
				}
			}
		}
		return selectedUnit;
	}

	/**
	 * Searches the opposing side, as findNearestPlayerUnit does.
	 */
	public Unit findWeakestUnit(Unit unit) {
		return findLeastHealthUnit(unit, (unit.side == 1) ? playerUnits
				: enemyUnits);
	}

	public Unit findLeastHealthUnitInRange(Unit unit, int[] minPos, int[] maxPos) {
		Vector list = new Vector();
		collectUnitsNear(unit, list, minPos[0], minPos[1], maxPos[0], maxPos[1]);
		return findLeastHealthUnit(unit, list);
	}

	/**
	 * Mirror of findLeastHealthUnit picking the highest health.
	 */
	public Unit findMostHealthUnit(Unit unit, Vector list) {
		int counter = list.size();
		Unit selectedUnit = null;
		int nearestDistance = 100000;
		int highestHealth = 0;

		Unit otherUnit;
		while (--counter >= 0) {
			otherUnit = (Unit) list.elementAt(counter);
			if (otherUnit.alive) {
				findPath(unit, otherUnit.x, otherUnit.y);
				if (otherUnit.health > highestHealth) {
					selectedUnit = otherUnit;
					nearestDistance = pathCost;
					highestHealth = otherUnit.health;
				}
				else if (otherUnit.health == highestHealth) {
					if (pathResult == 1) {
						if (pathCost < nearestDistance) {
							selectedUnit = otherUnit;
							nearestDistance = pathCost;
							highestHealth = otherUnit.health;
						}
					}
				}
			}
		}
		return selectedUnit;
	}

	public Unit findStrongestUnit(Unit unit) {
		return findMostHealthUnit(unit, (unit.side == 1) ? playerUnits
				: enemyUnits);
	}

	public Unit findStrongestUnitInRange(Unit unit, int[] minPos, int[] maxPos) {
		Vector list = new Vector();
		collectUnitsNear(unit, list, minPos[0], minPos[1], maxPos[0], maxPos[1]);
		return findMostHealthUnit(unit, list);
	}

	/**
	 * Appends living units of input inside the inclusive rectangle and reports whether output
	 * holds anything, counting units already in it.
	 */
	public boolean collectUnitsInArea(Vector input, Vector output, int x1, int y1,
			int x2, int y2) {
		int counter = input.size();
		Unit unit;
		while (--counter >= 0) {
			unit = (Unit) input.elementAt(counter);
			if (unit.alive && inRect(unit.x, unit.y, x1, y1, x2, y2)) {
				output.addElement(unit);
			}
		}
		return output.size() > 0;
	}

	public boolean collectUnitsNear(Unit unit, Vector output, int x1, int y1, int x2,
			int y2) {
		return collectUnitsInArea(
				(unit.side == 1) ? playerUnits : enemyUnits, output, x1, y1,
				x2, y2);
	}

	/**
	 * Searches every tile of the rectangle, corners in any order, for the cheapest reachable one;
	 * returns its cost and writes it to out, or -1 with out at -1. A rectangle reaching off the
	 * map returns -1 and leaves out untouched. The path buffers then hold the last tile searched,
	 * so the path to the chosen tile needs a new search.
	 */
	public int findBestMove(Unit unit, int x1, int y1, int x2, int y2, int[] out) {
		if (!(x1 < 0 || x1 >= mapWidth || x2 < 0 || x2 >= mapWidth || y1 < 0
				|| y1 >= mapHeight || y2 < 0 || y2 >= mapHeight)) {
			if (x1 > x2) {
				int t = x1;
				x1 = x2;
				x2 = t;
			}
			if (y1 > y2) {
				int t = y1;
				y1 = y2;
				y2 = t;
			}
			out[0] = -1;
			out[1] = -1;
			int x, y, minDistance = -1;
			for (y = y1; y <= y2; y++) {
				for (x = x1; x <= x2; x++) {
					findPath(unit, x, y);
					if (pathResult == 1) {
						if (pathCost < minDistance || minDistance == -1) {
							out[0] = x;
							out[1] = y;
							minDistance = pathCost;
						}
					}
				}
			}
			if (out[0] != -1 && out[1] != -1) {
				return minDistance;
			}
			return -1;
		}
		return -1;
	}

	/**
	 * Counts leading steps of the last found path whose running terrain cost stays within
	 * maxDistance: costs 2, 3 and 4 with a limit of 6 give 2.
	 */
	public int countReachable(Unit unit, int maxDistance) {
		int counter = 0;
		int result = 0;
		for (int index = 0; index < pathLength * 2; index += 2) {
			result += getMoveCost(unit, path[index], path[index + 1]);
			if (result > maxDistance) {
				break;
			}
			counter++;
		}
		return counter;
	}

	/**
	 * Allocates 16 effect slots, each with a hidden sprite from group 1, all marked free with -1
	 * at offset 5.
	 */
	private void initEffects() {
		effectSlots = new int[16 * 8];
		effectCount = 0;
		int index = 0;
		int counter = 16;
		while (counter-- > 0) {
			effectSlots[index + 0] = createSpriteFromGroup(1);
			effectSlots[index + 5] = -1;
			getSprite(effectSlots[index + 0]).setVisible(false);
			index += 8;
		}
	}

	private void clearEffects() {
		if (effectSlots != null) {
			for (int counter = effectSlots.length - 8; counter >= 0; counter -= 8) {
				releaseSprite(effectSlots[counter]);
			}
			effectSlots = null;
		}
	}

	/**
	 * Starts up to amount effects at a map tile, limited to the free slots, so the slot scan
	 * always finds enough. Each gets a random jitter, a start delay of 5 to 15 and a step of 1 to
	 * 4. Vibrates when that option is on and firstRun is set.
	 */
	public void spawnEffect(int x, int y, int xRange, int yRange,
			int amount) {
		int count = Math.min(16 - effectCount, amount);
		effectCount += count;
		if (firstRun) {
			if (optionFlags[1]) {
				Display.getDisplay(this).vibrate(1000);
			}
		}
		else {
			firstRun = true;
		}
		int index = 0;
		while (count > 0) {
			if (effectSlots[index + 5] == -1) { // Free slot
				effectSlots[index + 5] = 0;
				effectSlots[index + 1] = x;
				effectSlots[index + 2] = y;
				effectSlots[index + 3] = randomRange(0, xRange);
				effectSlots[index + 4] = randomRange(0, yRange);
				effectSlots[index + 6] = randomRange(5, 15);
				effectSlots[index + 7] = randomRange(1, 4);
				getSprite(effectSlots[index + 0]).setVisible(false);
				count--;
			}

			index += 8;
		}
	}

	public void spawnEffectAt(Unit unit, int amount) {
		spawnEffect(unit.x, unit.y, 10, 10,
				amount);
	}

	/**
	 * Each active slot counts down by its step; when the count runs out, stages 0 to 2 show frames
	 * 0 to 2 at the tile plus jitter and reload the count with the step, stage 3 hides the sprite
	 * and waits 7, and a later stage frees the slot. Example with step 3 and delay 9: three ticks
	 * pass, then frame 0 appears and each frame lasts two ticks.
	 */
	private void updateEffects() {
		int index = 0;
		int count = 16;
		while (count > 0) {
			if (effectSlots[index + 5] != -1) {
				if (effectSlots[index + 6] <= 0) {
					Sprite sprite = getSprite(effectSlots[index + 0]);
					if (effectSlots[index + 5] == 3) {
						effectSlots[index + 6] = 7;
						effectSlots[index + 5]++;
						sprite.setVisible(false);
					}
					else if (effectSlots[index + 5] > 3) {
						effectSlots[index + 5] = -1;
						effectCount--;
					}
					else {
						int[] pos = { effectSlots[index + 1],
								effectSlots[index + 2] };
						toScreenCoords(pos);
						sprite.setPosition(pos[0] + effectSlots[index + 3], pos[1]
								+ effectSlots[index + 4]);
						sprite.setFrame(effectSlots[index + 5]);
						sprite.setVisible(true);
						effectSlots[index + 6] = effectSlots[index + 7];
						effectSlots[index + 5]++;
					}
				}
				else {
					effectSlots[index + 6] -= effectSlots[index + 7];
				}
			}

			index += 8;
			count--;
		}
	}

	/**
	 * Looks for a rule not yet fired whose condition holds, marks it fired and returns true. Byte
	 * 0 picks the group (0x1 enemy losses, 0x2 player units in the rectangle of bytes 2 to 5, 0x4
	 * the turn in byte 7) and the test within it (0x10, 0x20 with the count in byte 1, 0x40 using
	 * ruleLinks). Most tests stop at the first match; the 0x10 and 0x20 area tests record the row
	 * and keep scanning, so a later match takes its place.
	 */
	private boolean applyRules() {
		boolean flag = false;
		firedRule = -1;
		for (byte index = 0; index < ruleTable.length; index++) {
			if (ruleTable[index][8] == 0) {
				if ((ruleTable[index][0] & 0x1) == 1) {
					// All enemy units eliminated
					if ((ruleTable[index][0] & 0x10) == 0x10) {
						if (enemyUnitCount - enemyLost == 0) {
							firedRule = index;
							break;
						}
					}
					// A number of enemy units eliminated
					if ((ruleTable[index][0] & 0x20) == 0x20) {
						// Once the level is lost only a count of exactly 100 fires; otherwise
						// enemyLost must reach the count, so a count of 3 fires on the third enemy
						// loss.
						if (turnOutcome == 1) {
							if (ruleTable[index][1] == 100) {
								firedRule = index;
								break;
							}
						}
						else if (enemyLost >= ruleTable[index][1]) {
							firedRule = index;
							break;
						}
					}
					// Linked enemy units eliminated
					if ((ruleTable[index][0] & 0x40) == 0x40) {
						int counter = enemyUnits.size();
						flag = false;
						// Walks the link rows: for a row of this rule, an enemy with that id found
						// dead sets flag and ends the unit scan. The walk stops once flag is false
						// after a row, and the rule fires only with flag still true.
						for (int index2 = 0; index2 < ruleLinks.length; index2++) {
							if (ruleLinks[index2][0] == index) {
								Unit unit;
								while (--counter >= 0) {
									unit = (Unit) enemyUnits
											.elementAt(counter);
									if (unit.id == ruleLinks[index2][1]) {
										if (unit.alive) {
											flag = false;
										}
										else {
											flag = true;
											break;
										}
									}
								}
							}
							if (!flag) {
								break;
							}
							counter = enemyUnits.size();
						}
						if (flag) {
							firedRule = index;
							break;
						}
					}
				}
				if ((ruleTable[index][0] & 0x2) == 0x2) {
					int counter;
					Unit unit;
					// All player units inside the area
					if ((ruleTable[index][0] & 0x10) == 0x10) {
						counter = playerUnitCount;
						flag = true;
						while (--counter >= 0) {
							unit = (Unit) playerUnits.elementAt(counter);
							if (!inRect(unit.x, unit.y,
									ruleTable[index][2],
									ruleTable[index][3],
									ruleTable[index][4],
									ruleTable[index][5])) {
								flag = false;
								break;
							}
						}
						if (flag) {
							firedRule = index;
						}
					}
					// Enough player units inside the area
					if ((ruleTable[index][0] & 0x20) == 0x20) {
						counter = playerUnitCount;
						int inside = 0;
						while (--counter >= 0) {
							unit = (Unit) playerUnits.elementAt(counter);
							if (inRect(unit.x, unit.y,
									ruleTable[index][2],
									ruleTable[index][3],
									ruleTable[index][4],
									ruleTable[index][5])) {
								inside++;
							}
						}
						if (inside >= ruleTable[index][1]) {
							firedRule = index;
						}
					}
					// Linked player units inside the area
					if ((ruleTable[index][0] & 0x40) == 0x40) {
						counter = playerUnitCount;
						flag = false;
						for (int index2 = 0; index2 < ruleLinks.length; index2++) {
							if (ruleLinks[index2][0] == index) {
								while (--counter >= 0) {
									unit = (Unit) playerUnits
											.elementAt(counter);
									if (unit.id == ruleLinks[index2][1]) {
										if (inRect(unit.x,
												unit.y,
												ruleTable[index][2],
												ruleTable[index][3],
												ruleTable[index][4],
												ruleTable[index][5])) {
											flag = true;
										}
										else {
											flag = false;
											break;
										}
									}
								}
							}
							if (!flag) {
								break;
							}
							counter = playerUnits.size();
						}
						if (flag) {
							firedRule = index;
							break;
						}
					}
				}

				if ((ruleTable[index][0] & 0x4) == 0x4) {
					if ((ruleTable[index][0] & 0x10) == 0x10) {
						// Fires from the turn in byte 7 on while no player unit has been counted
						// as captured.
						if (playerCaptured == 0) {
							if (turnNumber >= ruleTable[index][7]) {
								firedRule = index;
								break;
							}
						}
					}
					// Enough player units alive after a number of turns
					if ((ruleTable[index][0] & 0x20) == 0x20) {
						if (playerUnitCount - playerLost >= ruleTable[index][1]) {
							if (turnNumber >= ruleTable[index][7]) {
								firedRule = index;
								break;
							}
						}
					}
					// Linked player units alive after a number of turns
					if ((ruleTable[index][0] & 0x40) == 0x40) {
						if (turnNumber >= ruleTable[index][7]) {
							int counter = playerUnits.size();
							flag = false;
							for (int index2 = 0; index2 < ruleLinks.length; index2++) {
								if (ruleLinks[index2][0] == index) {
									Unit unit;
									while (--counter >= 0) {
										unit = (Unit) playerUnits
												.elementAt(counter);
										if (unit.id == ruleLinks[index2][1]) {
											if (unit.alive) {
												flag = true;
											}
											else {
												flag = false;
												break;
											}
										}
									}
								}
								if (!flag) {
									break;
								}
								counter = playerUnits.size();
							}
							if (flag) {
								firedRule = index;
								break;
							}
						}
					}
				}
			}
		}

		// Byte 8 marks the rule fired so it is not picked again; saves keep that byte.
		if (firedRule > -1 && firedRule < ruleTable.length) {
			flag = true;
			textActive = true;
			ruleTable[firedRule][8] = 1; // Rule has fired
		}
		return (flag);
	}

	/**
	 * Takes the first unshown text of the fired rule, marks it shown, wraps its string to 157 px
	 * and resets typing to the bottom line of a cleared buffer. Returns false once the rule has no
	 * unshown text left.
	 */
	private boolean startText() {
		if (firedRule >= 0 && firedRule < ruleTable.length) {
			ruleTextIndex = -1;
			for (byte index = 0; index < ruleTexts.length; index++) {
				if (ruleTexts[index][5] == 0
						&& ruleTexts[index][0] == firedRule) {
					ruleTexts[index][5] = 1;

					ruleTextIndex = index;
					break;
				}
			}
			if (ruleTextIndex < 0) {
				return (false);
			}

			// Byte 3 picks the portrait as image slot byte + 8.
			portraitImage = ruleTexts[ruleTextIndex][3] + 8;
			// The string id is stored as an unsigned byte.
			int text = (ruleTexts[ruleTextIndex][1] + 256) % 256;
			StringBuffer buffer = new StringBuffer();
			buffer.append(getString(text));

			textLines = wrapText(buffer.toString(), smallFont, 157);
			lineIndex = 0;
			textScroll = 0;
			lastLineIndex = 0;
			textDrawn = false;

			if (textBuffer == null) {
				textBuffer = Image.createImage(162, 100);
				textGraphics = textBuffer.getGraphics();
			}

			textGraphics.setColor(0xffffff);
			textGraphics.fillRect(0, 0, 162, 100);
			textGraphics.setColor(0x072600);
			textGraphics.fillRect(0, 0, 162, 100);
			textGraphics.setFont(smallFont);

			charIndex = 0;
			lineIndex = 0;
			textScroll = 0;
			lastLineIndex = 0;
			penX = 2;
			lineHeight = 25;
			penY = 75;
			textActive = true;
			return (true);
		}
		else {
			return (false);
		}
	}

	/**
	 * Types one char per call on the bottom line (y 75 of 100). When a new line starts, the buffer
	 * is drawn onto itself 25 px higher to scroll up and the bottom line is cleared. An empty line
	 * types a space and moves on; returns false once every line is typed.
	 */
	private boolean drawNextChar() {
		if (lineIndex >= textLines.length) {
			textActive = false;
			return (false);
		}

		if (textLines[lineIndex].length() != 0) {
			currentChar = textLines[lineIndex].charAt(charIndex);
		}
		else {
			currentChar = ' ';
		}

		currentCharWidth = smallFont.charWidth(currentChar);

		if (lineIndex != lastLineIndex) {
			// Scroll text up by one line
			textGraphics.drawImage(textBuffer, 0, -lineHeight,
					Graphics.LEFT | Graphics.TOP);
			// Clear line
			textGraphics.setColor(0x072600);
			textGraphics.fillRect(0, penY, 162, lineHeight);
			penX = 2;
			lastLineIndex = lineIndex;
		}
		// Draw the char
		textGraphics.setColor(0xa8ff00);
		textGraphics.drawChar(currentChar, penX, penY + 3, Graphics.LEFT | Graphics.TOP);
		penX += currentCharWidth;

		charIndex++;
		// If end of line, continue to next line
		if (charIndex >= textLines[lineIndex].length()) {
			lineIndex++;
			if (lineIndex > 3) {
				textScroll++;
			}
			charIndex = 0;
		}

		return true;
	}

	/**
	 * Paints a whole page at once: the four lines ending at lineIndex, 25 px apart, with lineIndex
	 * kept between 3 and the last line.
	 */
	public boolean redrawText() {
		if (textNeedsRedraw) {
			textGraphics.setColor(0x072600);
			textGraphics.fillRect(0, 0, 162, 100);

			int counter;
			if (textScroll >= textLines.length - 3) {
				textScroll = textLines.length - 3 - 1;
			}

			if (lineIndex < 3) {
				lineIndex = 3;
			}

			if (lineIndex >= textLines.length) {
				lineIndex = textLines.length - 1;
			}

			textGraphics.setColor(0xa8ff00);

			if (lineIndex >= 3) {
				counter = lineIndex - 3;
			}
			else {
				counter = 0;
			}

			int index = 0;
			while (counter <= lineIndex) {
				if (textLines[counter].length() == 0) {
					textGraphics.drawString(" ", 2, index * lineHeight + 3,
							Graphics.LEFT | Graphics.TOP);
				}
				else {
					textGraphics.drawString(textLines[counter], 2, index * lineHeight + 3,
							Graphics.LEFT | Graphics.TOP);
				}
				counter++;
				index++;
			}
			textNeedsRedraw = false;
			return true;
		}
		else {
			textActive = false;
			return false;
		}
	}

	/**
	 * Drops the text buffer; startText creates a new one next time.
	 */
	private void clearText() {
		textLines = null;
		textDirty = false;
		textNeedsRedraw = false;
		textDrawn = false;
		textBuffer = null;
		textGraphics = null;
	}

	/**
	 * Sum of the char widths; 0 for null.
	 */
	public static int measureWidth(String str, Font font) {
		if (str == null)
			return 0;
		int width = 0;
		for (int index = 0; index < str.length(); index++)
			width += font.charWidth(str.charAt(index));
		return width;
	}

	public static int measureMaxCharWidth(String str, Font font) {
		if (str == null)
			return 0;
		int maxWidth = 0;
		for (int index = 0; index < str.length(); index++)
			if (maxWidth < font.charWidth(str.charAt(index)))
				maxWidth = font.charWidth(str.charAt(index));
		return maxWidth;
	}

	/**
	 * Splits text into lines no wider than maxPixelsPerLine, breaking at the last break char seen
	 * on the line or at the current char when none fits. Lines are first joined with '\n' in
	 * newString and then split into the array. Text of zero width, or holding a char wider than
	 * the limit, gives a single " " line.
	 */
	public static String[] wrapText(String text, Font font,
			int maxPixelsPerLine) {
		int strWidth = measureWidth(text, font);
		int maxCharWidth = measureMaxCharWidth(text, font);
		if (maxPixelsPerLine < maxCharWidth || strWidth == 0)
			return new String[] { " " };
		char[] breakChars = { '\n', ' ', ',', '?',
				'-', ':', ';', '/', '.',
				'"', '!' };
		String newString = "";
		int widthCounter = 0;
		int lastBreak = -1;
		int startFromIndex = 0;
		int lineCounter = 0;
		int currentBreakWidth = 0;
		int cutIndex = -1;
		int lastIndex = 0;
		for (int index = 0; index < text.length(); index++) {
			char ch = text.charAt(index);
			// An explicit newline ends the line; a space right after it is skipped.
			if (ch == '\n' && index != text.length() - 1
					&& widthCounter <= maxPixelsPerLine) {
				newString += text.substring(startFromIndex, index) + '\n';
				lineCounter++;
				startFromIndex = index + 1;
				if (text.charAt(index + 1) == ' '
						&& index + 1 != text.length() - 1) {
					index += 2;
					startFromIndex = index;
				}
				lastBreak = -1;
				widthCounter = font.charWidth(text.charAt(index));
				if (widthCounter <= maxPixelsPerLine && cutIndex == -1)
					lastIndex = index;
			}
			else {
				widthCounter += font.charWidth(ch);
				if (cutIndex == -1)
					currentBreakWidth += font.charWidth(ch);
				if (widthCounter <= maxPixelsPerLine && cutIndex == -1)
					lastIndex = index;
				if (widthCounter > maxPixelsPerLine && index == text.length() - 1)
					cutIndex = index;
				// A line is cut when it is over the limit with no break char seen, more than twice
				// over it, or when cutIndex marks a pending cut.
				if ((widthCounter > maxPixelsPerLine * 2)
						|| (widthCounter > maxPixelsPerLine && lastBreak == -1)
						|| cutIndex != -1) {
					if (lastBreak != -1) {
						if (startFromIndex == lastBreak) {
							lastIndex++;
							newString += text.substring(startFromIndex,
									lastIndex);
							startFromIndex = lastIndex;
							index = lastIndex;
						}
						else if (lastBreak < startFromIndex) {
							newString += text.substring(lastBreak,
									startFromIndex);
							lastBreak++;
						}
						else {
							if (cutIndex != -1
									&& text.charAt(cutIndex) == ' '
									&& currentBreakWidth - font.charWidth(' ') <= maxPixelsPerLine)
								currentBreakWidth -= font.charWidth(' ');
							if (currentBreakWidth <= maxPixelsPerLine) {
								lastBreak++;
								newString += text.substring(startFromIndex,
										lastBreak);
								startFromIndex = lastBreak;
								index = lastBreak;
							}
							else {
								lastIndex++;
								newString += text.substring(startFromIndex,
										lastIndex);
								startFromIndex = lastIndex;
								index = lastIndex;
							}
						}
						lastBreak = -1;
						cutIndex = -1;
						lastIndex = 0;
						currentBreakWidth = 0;
					}
					else {
						newString += text.substring(startFromIndex, index);
						startFromIndex = index;
					}
					// Don't start a line with a space
					if (text.charAt(index) == ' '
							&& index != text.length() - 1) {
						index++;
						startFromIndex = index;
					}

					widthCounter = font.charWidth(text.charAt(index));
					if (widthCounter <= maxPixelsPerLine && cutIndex == -1)
						lastIndex = index;
					newString += '\n';
					lineCounter++;
				}
			}
			// Remembers the position after a newline, or at any other break char, while the line
			// still fits; a break char past the limit marks a pending cut instead.
			for (int counter = 0; counter < breakChars.length; counter++)
				if (index != text.length() - 1
						&& text.charAt(index) == breakChars[counter]) {
					if (widthCounter <= maxPixelsPerLine) {
						if (text.charAt(index) == '\n')
							lastBreak = index + 1;
						else
							lastBreak = index;
						currentBreakWidth = 0;
						cutIndex = -1;
					}
					else if (lastBreak != -1) {
						cutIndex = index;
					}
				}
			// The last char flushes the rest as the final line.
			if (index == text.length() - 1) {
				newString += text.substring(startFromIndex, index + 1);
				lineCounter++;
				newString += '\n';
			}
		}
		// lineCounter from the first pass sizes the array; the second pass splits newString at
		// each '\n'.
		String[] stringArray = new String[lineCounter];
		lineCounter = 0;
		startFromIndex = 0;
		for (int index = 0; index < newString.length(); index++) {
			if (newString.charAt(index) == '\n'
					&& lineCounter < stringArray.length) {
				stringArray[lineCounter] = newString.substring(startFromIndex,
						index);
				startFromIndex = index + 1;
				lineCounter++;
			}
		}
		return stringArray;
	}

	/**
	 * Reads the header of gamedata.dat: the STY0 magic, a level count byte with 4-byte
	 * little-endian offsets, the same for scenes, then the unit type count, the base image slot
	 * and width and height pairs. An absent file or a wrong magic returns false with the tables
	 * left null; a read error after the magic still returns true.
	 */
	private boolean loadGameData() {
		InputStream is = getClass().getResourceAsStream("/gamedata.dat");
		if (is == null) {
			return false;
		}

		try {
			byte[] temp = new byte[4];
			is.read(temp);
			if (new String(temp, 0, 4).compareTo("STY0") != 0) {
				is.close();
				return false;
			}
			levelCount = is.read();
			if (levelCount > 0) {
				levelOffsets = new int[levelCount];
				for (int index = 0; index < levelCount; index++) {
					is.read(temp);
					levelOffsets[index] = (temp[3] + 256) % 256 << 24
							| (temp[2] + 256) % 256 << 16
							| (temp[1] + 256) % 256 << 8
							| (temp[0] + 256) % 256;
				}
				levelNames = new int[levelCount];
			}
			sceneCount = is.read();
			if (sceneCount > 0) {
				sceneOffsets = new int[sceneCount];
				for (int index = 0; index < sceneCount; index++) {
					is.read(temp);
					sceneOffsets[index] = (temp[3] + 256) % 256 << 24
							| (temp[2] + 256) % 256 << 16
							| (temp[1] + 256) % 256 << 8
							| (temp[0] + 256) % 256;
				}
				sceneNames = new int[sceneCount];
			}
			unitTypeCount = is.read();
			unitTypeBase = is.read();
			unitTable = new byte[unitTypeCount * 2];
			is.read(unitTable);
			is.close();
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * Reopens the file and reads the byte after a level's type byte, the string id of its name; -1
	 * on failure.
	 */
	private int readLevelName(int offset) {
		int result;
		try {
			InputStream is = getClass().getResourceAsStream("/gamedata.dat");
			is.skip(offset + 1L);
			result = is.read();
			is.close();
		} catch (Exception e) {
			result = -1;
		}
		return result;
	}

	private void loadLevelNames() {
		int index = levelCount;
		while (--index >= 0) {
			levelNames[index] = readLevelName(levelOffsets[index]);
		}

		index = sceneCount;
		while (--index >= 0) {
			sceneNames[index] = readLevelName(sceneOffsets[index]);
		}
	}

	/**
	 * Reads one level record: type, name byte (skipped), start tile, win rule and its parameters,
	 * map size and terrain rows, tile geometry, tile set, terrain cost and defence tables, player
	 * then enemy units, and for campaign levels the rule, text and link tables. It then resets
	 * turn state and centres the view on the start tile.
	 */
	private boolean loadLevel(int offset) {
		try {
			InputStream is = getClass().getResourceAsStream("/gamedata.dat");
			is.skip(offset);
			levelType = is.read();
			is.read();
			startX = is.read();
			startY = is.read();
			winRule = is.read();
			winThreshold = is.read();
			targetX1 = is.read();
			targetY1 = is.read();
			targetX2 = is.read();
			targetY2 = is.read();
			unitLimit = is.read();
			turnLimit = is.read();
			survivorLimit = is.read();
			mapWidth = is.read();
			mapHeight = is.read();
			offsetX = -8;
			offsetY = 0;
			mapData = new byte[mapHeight][mapWidth];
			for (int index = 0; index < mapHeight; index++)
				is.read(mapData[index]);
			terrainCount = is.read();
			tileFrameWidth = is.read();
			tileHeight = is.read();
			tileWidth = is.read();
			tileOffsetY = is.read();
			// Example: tileWidth 24 gives 176 / 24 + 1 = 8 columns; 8 * 24 - 176 = 16 is not below
			// 6, so no extra column.
			visibleCols = 176 / tileWidth + 1;
			if (visibleCols * tileWidth - 176 < tileWidth / 4) {
				visibleCols++;
			}
			// Example: tileHeight 28 with tileOffsetY 14 gives 8 rows; 224 - 204 = 20 is not below
			// 14, so no extra row.
			visibleRows = 204 / tileHeight + 1;
			if (visibleRows * tileHeight - 204 < tileOffsetY) {
				visibleRows++;
			}
			tileSet = is.read();
			switch (tileSet) {
			case 9:
				highlightColor = 0x63d200;
				shadowColor = 0x214600;
				break;
			case 10:
				highlightColor = 0xa841e9;
				shadowColor = 0x000000;
				break;
			case 11:
				highlightColor = 0xff1a7b;
				shadowColor = 0x480044;
				break;
			}
			terrainCostCount = is.read();
			terrainCosts = new byte[terrainCostCount][terrainCount];
			for (int index = 0; index < terrainCostCount; index++)
				is.read(terrainCosts[index]);
			terrainDefenceCount = is.read();
			terrainDefences = new byte[terrainDefenceCount][terrainCount];
			for (int index = 0; index < terrainDefenceCount; index++)
				is.read(terrainDefences[index]);
			unitGrid = new Unit[mapHeight][mapWidth];
			playerUnitCount = is.read();
			enemyUnitCount = is.read();
			playerUnits = new Vector(playerUnitCount);
			playerMarkedUnits = new Vector();
			for (int index = 0; index < playerUnitCount; index++) {
				Unit unit = readUnit(is);
				playerUnits.addElement(unit);
				if (unit.objective > 0) {
					playerMarkedUnits.addElement(unit);
				}
			}
			playerCaptured = 0;
			playerLost = 0;
			playerReady = 0;
			playerMoved = 0;
			enemyUnits = new Vector(enemyUnitCount);
			enemyMarkedUnits = new Vector();
			for (int index = 0; index < enemyUnitCount; index++) {
				Unit unit = readUnit(is);
				enemyUnits.addElement(unit);
				if (unit.objective > 0) {
					enemyMarkedUnits.addElement(unit);
				}
			}
			enemyCaptured = 0;
			enemyLost = 0;
			enemyReady = 0;
			enemyMoved = 0;
			playerCycleIndex = 0;
			enemyCycleIndex = 0;

			// The frame is tileFrameWidth wide while columns step by tileWidth, so neighbouring hex
			// columns overlap by the difference.
			mapTile = new Sprite(images[tileSet], tileFrameWidth,
					tileHeight);

			// Table sizes come first so rows can be filled while each rule is read. Each rule then
			// holds flags, the rectangle if 0x2, the turn if 0x4, the count if 0x20, a link count
			// and unit ids if 0x40, and a text count with 4 bytes per text.
			if (levelType == 0) {
				byte size = (byte) is.read();
				if (size > 0) {
					ruleTable = new byte[size][9];
					firedRule = 0;

					size = (byte) is.read();
					ruleTexts = new byte[size][6];
					ruleTextIndex = 0;

					size = (byte) is.read();
					ruleLinks = new byte[size][2];
					ruleLinkCount = 0;

					for (byte index = 0; index < ruleTable.length; index++) {
						byte rule = (byte) is.read();
						ruleTable[index][0] = rule;
						ruleTable[index][8] = 0; // Not fired yet
						if ((rule & 0x2) == 0x2) {
							ruleTable[index][2] = (byte) is.read();
							ruleTable[index][3] = (byte) is.read();
							ruleTable[index][4] = (byte) is.read();
							ruleTable[index][5] = (byte) is.read();
						}
						if ((rule & 0x4) == 0x4) {
							ruleTable[index][7] = (byte) is.read();
						}
						if ((rule & 0x20) == 0x20) {
							ruleTable[index][1] = (byte) is.read();
						}
						if ((rule & 0x40) == 0x40) {
							size = (byte) is.read();
							for (byte k = 0; k < size; k++) {
								ruleLinks[ruleLinkCount][0] = index;
								ruleLinks[ruleLinkCount][1] = (byte) is.read();
								ruleLinkCount++;
							}
						}
						size = (byte) is.read();
						for (byte k = 0; k < size; k++) {
							ruleTexts[ruleTextIndex][0] = index; // Rule
							ruleTexts[ruleTextIndex][1] = (byte) is.read(); // Text
							ruleTexts[ruleTextIndex][2] = (byte) is.read();
							ruleTexts[ruleTextIndex][3] = (byte) is.read();
							ruleTexts[ruleTextIndex][4] = (byte) is.read();
							ruleTexts[ruleTextIndex][5] = 0;
							ruleTextIndex++;
						}
					}
				}
			}
			is.close();
			loaded = true;
		} catch (Exception e) {
			return false;
		}
		savedCursorX = cursorX;
		savedCursorY = cursorY;
		// In scenes side 1's remembered cursor starts on its first unit; otherwise both sides
		// share one position.
		if (levelType == 1 && enemyUnitCount > 0) {

			Unit firstEnemy = (Unit) enemyUnits.elementAt(0);
			otherCursorX = firstEnemy.x;
			otherCursorY = firstEnemy.y;
		}
		else {
			otherCursorX = cursorX;
			otherCursorY = cursorY;
		}

		activeSide = 0;
		turnNumber = 1;

		lastCursorX = -1;
		hoverUnit = null;
		attackPending = false;
		showMiniMap = true;

		centerCamera(startX, startY);

		return true;
	}

	private boolean loadLevelByIndex(int index) {
		if (index >= 0 && index <= levelCount) {
			return (loadLevel(levelOffsets[index]));
		}

		return false;
	}

	private boolean loadSceneByIndex(int index) {
		if (index >= 0 && index <= sceneCount) {
			return (loadLevel(sceneOffsets[index]));
		}

		return false;
	}

	/**
	 * Releases each unit's sprite slot while counting the unit counts down, then drops the map and
	 * unit lists; acts only after a successful load.
	 */
	private void unloadLevel() {
		if (loaded) {
			mapData = null;
			mapTile = null;

			while (--playerUnitCount >= 0) {
				releaseSprite(((Unit) playerUnits.elementAt(playerUnitCount)).spriteId);
			}
			while (--enemyUnitCount >= 0) {
				releaseSprite(((Unit) enemyUnits.elementAt(enemyUnitCount)).spriteId);
			}

			unitGrid = null;
			playerUnits.removeAllElements();
			playerUnits = null;
			playerMarkedUnits.removeAllElements();
			playerMarkedUnits = null;
			enemyUnits.removeAllElements();
			enemyUnits = null;
			enemyMarkedUnits.removeAllElements();
			enemyMarkedUnits = null;

			selectedUnit = null;
			hoverUnit = null;
			loaded = false;
		}
	}

	/**
	 * 7 bytes per unit in list order: x, y, frame, health, ready, moved, alive. readUnits relies
	 * on loadLevel producing the same order, since no ids are stored.
	 */
	private int writeUnits(byte[] record, int nextFree, int side) {
		Vector units = (side == 0) ? playerUnits
				: enemyUnits;
		for (int index = 0; index < units.size(); index++) {
			Unit unit = ((Unit) units.elementAt(index));
			record[nextFree + 0] = (byte) unit.x;
			record[nextFree + 1] = (byte) unit.y;
			record[nextFree + 2] = (byte) unit.frame;
			record[nextFree + 3] = (byte) unit.health;
			record[nextFree + 4] = (unit.ready) ? (byte) 1 : (byte) 0;
			record[nextFree + 5] = (unit.moved) ? (byte) 1 : (byte) 0;
			record[nextFree + 6] = (unit.alive) ? (byte) 1 : (byte) 0;
			nextFree += 7;
		}
		return (nextFree);
	}

	/**
	 * Layout: selectedIndex, empty flag, unlockedLevel, then when not empty 21 bytes of cursors,
	 * cycle indexes, turnNumber (4 bytes), outcome and counters, 7 bytes per unit and one fired
	 * byte per rule. Example: 3 player and 4 enemy units with 5 rules need 24 + 49 + 5 = 78 bytes,
	 * packed into a 1000-byte record.
	 */
	private int saveState(int recordId, boolean empty) {
		int ruleCount = 0;
		int size;
		if (empty) {
			size = 3;
		}
		else {
			if (ruleTable != null) {
				ruleCount = ruleTable.length;
			}
			size = 24 + 7 * (playerUnitCount + enemyUnitCount) + ruleCount;
		}
		byte[] record = new byte[size];
		int nextFree = 0;
		record[nextFree++] = (byte) selectedIndex;
		record[nextFree++] = empty ? (byte) 1 : (byte) 0;
		record[nextFree++] = (byte) unlockedLevel;
		if (!empty) {
			record[nextFree++] = (byte) cursorX;
			record[nextFree++] = (byte) cursorY;
			record[nextFree++] = (byte) savedCursorX;
			record[nextFree++] = (byte) savedCursorY;
			record[nextFree++] = (byte) otherCursorX;
			record[nextFree++] = (byte) otherCursorY;
			record[nextFree++] = (byte) playerCycleIndex;
			record[nextFree++] = (byte) enemyCycleIndex;
			record[nextFree++] = (byte) (turnNumber & 0xff);
			record[nextFree++] = (byte) ((turnNumber >>> 8) & 0xff);
			record[nextFree++] = (byte) ((turnNumber >>> 16) & 0xff);
			record[nextFree++] = (byte) ((turnNumber >>> 24) & 0xff);
			record[nextFree++] = (byte) turnOutcome;
			record[nextFree++] = (byte) playerCaptured;
			record[nextFree++] = (byte) playerLost;
			record[nextFree++] = (byte) playerReady;
			record[nextFree++] = (byte) playerMoved;
			record[nextFree++] = (byte) enemyCaptured;
			record[nextFree++] = (byte) enemyLost;
			record[nextFree++] = (byte) enemyReady;
			record[nextFree++] = (byte) enemyMoved;
			nextFree = writeUnits(record, nextFree, 0);
			nextFree = writeUnits(record, nextFree, 1);

			for (int index = 0; index < ruleCount; index++) {
				record[nextFree + index] = ruleTable[index][8];
			}
		}
		return writeRecord(record, recordId, 1000, true);
	}

	/**
	 * Each unit's old grid cell is cleared first; living units go back into unitGrid at their
	 * saved tile and dead ones are hidden.
	 */
	private int readUnits(byte[] record, int nextFree, int side) {
		Vector units = (side == 0) ? playerUnits
				: enemyUnits;
		for (int index = 0; index < units.size(); index++) {
			Unit unit = ((Unit) units.elementAt(index));
			if (unitGrid[unit.y][unit.x] == unit) {
				unitGrid[unit.y][unit.x] = null;
			}
			unit.x = record[nextFree + 0];
			unit.y = record[nextFree + 1];
			unit.frame = record[nextFree + 2];
			unit.health = record[nextFree + 3];
			unit.ready = record[nextFree + 4] == 1;
			unit.moved = record[nextFree + 5] == 1;
			unit.alive = record[nextFree + 6] == 1;
			if (!unit.alive) {
				getSprite(unit.spriteId).setVisible(false);
			}
			else {
				unitGrid[unit.y][unit.x] = unit;
				getSprite(unit.spriteId).setFrame(unit.frame);
			}
			unit.place();
			nextFree += 7;
		}
		return (nextFree);
	}

	/**
	 * Reloads the saved level or scene from its definition, then overlays the saved dynamic state
	 * unless the record is marked empty.
	 */
	private boolean restoreState(int recordId) {
		byte[] record = readRecord(recordId, true);
		selectedIndex = record[0];
		unlockedLevel = record[2];
		boolean success;
		if (recordId == 1) {
			success = loadLevelByIndex(selectedIndex);
		}
		else {
			success = loadSceneByIndex(selectedIndex);
		}
		if (!success) {

			return false;
		}
		boolean empty = record[1] == 1;
		if (!empty) {
			cursorX = record[3];
			cursorY = record[4];
			savedCursorX = record[5];
			savedCursorY = record[6];
			otherCursorX = record[7];
			otherCursorY = record[8];
			playerCycleIndex = record[9];
			enemyCycleIndex = record[10];

			turnNumber = (record[14] + 256) % 256 << 24
					| (record[13] + 256) % 256 << 16
					| (record[12] + 256) % 256 << 8
					| (record[11] + 256) % 256;

			turnOutcome = record[15];
			playerCaptured = record[16];
			playerLost = record[17];
			playerReady = record[18];
			playerMoved = record[19];
			enemyCaptured = record[20];
			enemyLost = record[21];
			enemyReady = record[22];
			enemyMoved = record[23];

			int nextFree = readUnits(record, 24, 0);
			nextFree = readUnits(record, nextFree, 1);
			int counter = 0;
			if (ruleTable != null) {
				counter = ruleTable.length;
			}
			for (int index = 0; index < counter; index++) {
				if (record.length <= nextFree + index) {
					break;
				}
				ruleTable[index][8] = record[nextFree + index];
			}
			return true;
		}
		return true;
	}

	/**
	 * Reads only byte 0 of the unpacked save, the index to load.
	 */
	private void loadSelection(int recordId) {
		selectedIndex = readRecord(recordId, true)[0];
	}

	/**
	 * Reads the raw record, so byte 0 is the marker: writeRecord sets it to 1 and clearSave to 0.
	 */
	boolean hasSave(int recordId) {
		byte[] record = readRecord(recordId, false);
		if (record == null) {
			return false;
		}
		try {
			if (record[0] == 1) {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * Writes the raw record back unpacked with marker 0, so the stored progress stays readable
	 * while hasSave reports no save.
	 */
	void clearSave(int recordId) {
		byte[] record = readRecord(recordId, false);
		if (record == null) {
			return;
		}
		record[0] = 0;
		writeRecord(record, recordId, 1000, false);
	}

	/**
	 * Hex neighbour test: tiles within one step on both axes, minus the two that do not touch,
	 * which from an even x1 lie in the row above in the neighbouring columns and from an odd x1 in
	 * the row below. The same tile also passes.
	 */
	public boolean isAdjacent(int x1, int y1, int x2, int y2) {
		int dx = x1 - x2;
		int dy = y1 - y2;
		if (!(Math.abs(dx) > 1 || Math.abs(dy) > 1)) {
			if ((x1 & 1) == 0) {
				if ((dx == 1 && dy == 1) || (dx == -1 && dy == 1)) {
					return false;
				}
			}
			else {
				if ((dx == 1 && dy == -1) || (dx == -1 && dy == -1)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Takes the lowest free slot; -1 when all 64 are used.
	 */
	public int createSprite(int image, int width, int height) {
		if (spriteCount >= 64) {
			return (-1); // No more space
		}
		else {
			int slot = 0;
			while (slot < 64 && sprites[slot] != null) {
				slot++;
			}
			sprites[slot] = new Sprite(images[image], width, height);
			spriteCount++;
			return slot;
		}
	}

	/**
	 * Group n reads spriteGroups[3n] to spriteGroups[3n + 2].
	 */
	public int createSpriteFromGroup(int groupId) {
		if (groupId >= 0 && groupId < 4) {
			int index = groupId * 3;
			return createSprite(spriteGroups[index], spriteGroups[index + 1],
					spriteGroups[index + 2]);
		}
		else { // No group found
			return (-1);
		}
	}

	public void releaseSprite(int slot) {
		sprites[slot] = null;
		spriteCount--;
	}

	public void releaseAllSprites() {
		int slot = 63;
		while (slot >= 0) {
			sprites[slot] = null;
			slot--;
		}
		spriteCount = 0;
	}

	public Sprite getSprite(int slot) {
		return sprites[slot];
	}

	/**
	 * Converts a tile to its top-left pixel in place. Example: tile (5, 3), camera (2, 1), 24 px
	 * columns, 28 px rows, offsets (-6, -3), tileOffsetY 14: y = 2 * 28 - 3 = 53, minus 14 for the
	 * odd column gives 39; x = 3 * 24 - 6 = 66.
	 */
	public void toScreenCoords(int[] position) {
		position[1] = (position[1] - cameraY) * tileHeight + offsetY;

		if ((position[0] & 1) > 0) { // Odd columns are shifted up
			position[1] -= tileOffsetY;
		}
		position[0] = (position[0] - cameraX) * tileWidth + offsetX;
	}

	public void clampCoords(int[] position) {
		if (position[0] < 0) {
			position[0] = 0;
		}
		else if (position[0] >= mapWidth) {
			position[0] = mapWidth - 1;
		}
		if (position[1] < 0) {
			position[1] = 0;
		}
		else if (position[1] >= mapHeight) {
			position[1] = mapHeight - 1;
		}
	}

	/**
	 * Inclusive range given in either order: (5, 15) yields 5 to 15.
	 */
	public static int randomRange(int min, int max) {
		if (max < min) {
			int temp = min;
			min = max;
			max = temp;
		}
		int offset = Math.abs(max - min + 1);
		if (offset == 0) {
			return 0;
		}
		else {
			return min + Math.abs(random.nextInt()) % offset;
		}
	}

	/**
	 * Floor square root built bit by bit from 2^15 down, keeping each bit whose square still fits:
	 * 50 gives 7.
	 */
	public static int integerSqrt(int number) {
		int counter = 0;
		int result = 0;

		for (counter = 32768; counter != 0; counter >>= 1) {
			result ^= counter;
			if (result * result > number) {
				result ^= counter;
			}
		}
		return result;
	}

	/**
	 * Both corners are inclusive.
	 */
	public boolean inRect(int px, int py, int tlx, int tly, int brx, int bry) {
		if (px < tlx || px > brx || py < tly || py > bry) {
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * A big-endian count followed by that many big-endian shorts.
	 */
	public short[] readShortArray(InputStream in) throws Exception {
		byte[] temp = new byte[2];
		in.read(temp, 0, 2);
		short size = (short) (temp[0] << 8 & 0xff00 | temp[1] & 0xff);
		short[] array = new short[size];

		for (int counter = 0; counter < size; counter++) {
			in.read(temp, 0, 2);
			array[counter] = (short) (temp[0] << 8 & 0xff00 | temp[1] & 0xff);
		}
		return array;
	}

	/**
	 * Reads the resource named i: a table of image lengths, then the image bytes back to back.
	 * Only enabled slots still empty are decoded, others are skipped by length, and reading stops
	 * after the highest slot still needing an image.
	 */
	public void loadImages() {
		if (imagesLoaded) {
			return;
		}
		InputStream in = null;

		int highestEnabledImage = -1;

		// Quick pass to unload all disabled images
		for (int index = 0; index < images.length; index++) {
			if (!imageEnabled[index]) {
				images[index] = null;
			}
			else if (images[index] == null) {
				// Ends at the highest enabled slot that is still empty.
				highestEnabledImage = index;
			}
		}

		try {
			if (highestEnabledImage >= 0) {
				in = getClass().getResourceAsStream("i");
				if (in != null) {
					short[] array = readShortArray(in);
					// Load the images
					for (int counter = 0; counter <= highestEnabledImage && counter < array.length; counter++) {
						if (imageEnabled[counter] && images[counter] == null) {
							short length = array[counter];
							if (length > 0) {
								byte[] data = new byte[length];
								in.read(data, 0, length);
								images[counter] = Image.createImage(data, 0, length);
							}
						}
						else {
							// Skip
							in.skip(array[counter]);
						}
					}
				}
			}
		} catch (Exception e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}

		// Later calls return at once, even when some slots stayed empty.
		imagesLoaded = true;
	}

	/*************************
	 * Methods for pathfinding
	 *************************/

	private final void allocatePathBuffers() {
		// Per-node arrays hold up to every tile plus the unused heap slot 0; per-tile grids are
		// indexed [x][y].
		heap = new int[mapWidth * mapHeight + 2];
		nodeState = new int[mapWidth + 1][mapHeight + 1];
		nodeX = new int[mapWidth * mapHeight + 2];
		nodeY = new int[mapWidth * mapHeight + 2];
		parentX = new int[mapWidth + 1][mapHeight + 1];
		parentY = new int[mapWidth + 1][mapHeight + 1];
		totalCost = new int[mapWidth * mapHeight + 2];
		costSoFar = new int[mapWidth + 1][mapHeight + 1];
		estimatedCost = new int[mapWidth * mapHeight + 2];
		path = new int[mapWidth * mapHeight * 2];
	}

	private final void freePathBuffers() {
		heap = null;
		nodeState = null;
		nodeX = null;
		nodeY = null;
		parentX = null;
		parentY = null;
		totalCost = null;
		costSoFar = null;
		estimatedCost = null;
		path = null;
	}

	// A* search from the unit to (toX, toY) over the hex grid
	public final void findPath(Unit unit, int toX, int toY) {
		// A step that changes both x and y costs 10, one that changes only one axis 14, plus 100
		// per terrain cost point; the estimate is 10 times the x plus y distance. The search ends
		// as soon as the target is opened. pathResult is 1 when found, including start equal to
		// target, and 2 when the heap empties.
		int fromX = unit.x;
		int fromY = unit.y;
		pathTargetX = toX;
		pathTargetY = toY;
		pathResult = 0;
		int nodeCount = 0;
		pathLength = 0;
		pathCost = 0;
		if (fromX == toX && fromY == toY) {
			pathResult = 1;
			return;
		}
		// Before the marker grows too large every tile is reset and counting restarts at 10.
		if (searchMarker > 1000000) {
			for (int x = 0; x < mapWidth; x++) {
				for (int y = 0; y < mapHeight; y++) {
					nodeState[x][y] = 0;
				}
			}
			searchMarker = 10;
		}
		searchMarker += 2;
		int openMarker = searchMarker - 1;
		costSoFar[fromX][fromY] = 0;
		int heapLength = 1;
		heap[1] = 1;
		nodeX[1] = fromX;
		nodeY[1] = fromY;
		while (true) {
			if (heapLength == 0) {
				pathResult = 2;
				break;
			}
			// Pops the cheapest node, closes it and sifts the last heap entry down from the root.
			int x = nodeX[heap[1]];
			int y = nodeY[heap[1]];
			nodeState[x][y] = searchMarker;
			heapLength--;
			heap[1] = heap[heapLength + 1];
			int top = 1;
			while (true) {
				int current = top;
				if (2 * current + 1 <= heapLength) {
					if (totalCost[heap[current]] >= totalCost[heap[2 * current]]) {
						top = 2 * current;
					}
					if (totalCost[heap[top]] >= totalCost[heap[2 * current + 1]]) {
						top = 2 * current + 1;
					}
				}
				else if (2 * current <= heapLength && totalCost[heap[current]] >= totalCost[heap[2 * current]]) {
					top = 2 * current;
				}
				if (current == top) {
					break;
				}
				int temp = heap[current];
				heap[current] = heap[top];
				heap[top] = temp;
			}
			// Six hex neighbours, picked by the parity of x.
			for (int direction = 0; direction < 12; direction += 2) {
				int nx = x + neighbourOffsets[x & 1][direction];
				int ny = y + neighbourOffsets[x & 1][direction + 1];
				if (nx != -1 && ny != -1 && nx != mapWidth && ny != mapHeight
						&& nodeState[nx][ny] != searchMarker
						&& canMoveTo(unit, nx, ny)) {
					// A new tile becomes node nodeCount with its cost, estimate and parent, then
					// sifts up.
					if (nodeState[nx][ny] != openMarker) {
						nodeCount++;
						int slot = heapLength + 1;
						heap[slot] = nodeCount;
						nodeX[nodeCount] = nx;
						nodeY[nodeCount] = ny;
						int movementCost;
						if (Math.abs(nx - x) == 1 && Math.abs(ny - y) == 1) {
							movementCost = 10;
						}
						else {
							movementCost = 14;
						}
						movementCost += getMoveCost(unit, nx, ny) * 100;
						costSoFar[nx][ny] = costSoFar[x][y] + movementCost;
						estimatedCost[heap[slot]] = 10
								* (Math.abs(nx - toX) + Math.abs(ny - toY));
						totalCost[heap[slot]] = costSoFar[nx][ny]
								+ estimatedCost[heap[slot]];
						parentX[nx][ny] = x;
						parentY[nx][ny] = y;
						for (; slot != 1 && totalCost[heap[slot]] <= totalCost[heap[slot / 2]]; slot /= 2) {
							int temp = heap[slot / 2];
							heap[slot / 2] = heap[slot];
							heap[slot] = temp;
						}
						heapLength++;
						nodeState[nx][ny] = openMarker;
						continue;
					}
					// An open tile reached more cheaply gets the new cost and parent, and its heap
					// entry moves up.
					int movementCost;
					if (Math.abs(nx - x) == 1 && Math.abs(ny - y) == 1) {
						movementCost = 10;
					}
					else {
						movementCost = 14;
					}
					movementCost += getMoveCost(unit, nx, ny) * 100;
					int newCost = costSoFar[x][y] + movementCost;
					if (newCost < costSoFar[nx][ny]) {
						parentX[nx][ny] = x;
						parentY[nx][ny] = y;
						costSoFar[nx][ny] = newCost;
						for (int slot = 1; slot <= heapLength; slot++) {
							if (nodeX[heap[slot]] == nx && nodeY[heap[slot]] == ny) {
								totalCost[heap[slot]] = costSoFar[nx][ny] + estimatedCost[heap[slot]];
								for (int pos = slot; pos != 1 && totalCost[heap[pos]] < totalCost[heap[pos / 2]]; pos /= 2) {
									int temp = heap[pos / 2];
									heap[pos / 2] = heap[pos];
									heap[pos] = temp;
								}
								break;
							}
						}
					}
				}
			}
			if (nodeState[toX][toY] == openMarker) {
				pathResult = 1;
				break;
			}
		}
		// Walks parents back twice: first to count steps, then filling path from the end so it
		// runs start to target while summing terrain costs. Example: start (2, 2), target (3, 3)
		// with parent (3, 2) gives pathLength 2 and path 3, 2, 3, 3.
		if (pathResult == 1) {
			int px = toX;
			int py = toY;
			do {
				int prevX = parentX[px][py];
				py = parentY[px][py];
				px = prevX;
				pathLength++;
			} while (px != fromX || py != fromY);
			px = toX;
			py = toY;
			int pathCounter = pathLength * 2;
			do {
				pathCounter -= 2;
				path[pathCounter] = px;
				path[pathCounter + 1] = py;
				pathCost += getMoveCost(unit, px, py);
				int prevX = parentX[px][py];
				py = parentY[px][py];
				px = prevX;
			} while (px != fromX || py != fromY);
			if (findUnitAt(toX, toY, unit.side ^ 1) != null) {
				pathCost -= getMoveCost(unit, toX, toY); // Remove the cost
															// of entering an
															// occupied tile
			}
		}
		// Clears the goal so that outside a search no occupied tile counts as the goal in
		// canMoveTo.
		pathTargetX = -1;
		pathTargetY = -1;
	}

	/**
	 * Advances through cheatCode on each matching key; any other nonzero key starts over. The
	 * sixth match fills the mask to 63 and resets the index in the same call, so cheatCode is
	 * never read past its end; it unlocks every level, vibrates if enabled, sets unlockedLevel to
	 * 8 and writes it into an empty save. Consumes keyCode.
	 */
	public void updateCheat() {
		if (keyCode == cheatCode[cheatIndex]) {
			cheatMask |= 1 << cheatIndex;
			cheatIndex++;
		}
		else if (keyCode != 0) {
			cheatMask = 0;
			cheatIndex = 0;
		}
		if (cheatMask == 63) {
			cheatUnlocked = true;
			if (optionFlags[1]) {
				Display.getDisplay(this).vibrate(700);
			}
			cheatMask = 0;
			cheatIndex = 0;
			unlockedLevel = 8;
			errorCode = saveState(1, true);
		}
		keyCode = 0;
	}

	/**
	 * Package-level accessors on a given instance for pendingScreen, transitioning, gameCanvas and
	 * busy; the setters return the value assigned.
	 */
	static int getPendingScreen(Strategy2 midlet) {
		return midlet.pendingScreen;
	}

	static boolean setTransitioning(Strategy2 midlet, boolean transitioning) {
		return midlet.transitioning = transitioning;
	}

	static int setPendingScreen(Strategy2 midlet, int screen) {
		midlet.pendingScreen = screen;
		return screen;
	}

	static GameCanvas getGameCanvas(Strategy2 midlet) {
		return midlet.gameCanvas;
	}

	static boolean setBusy(Strategy2 midlet, boolean busy) {
		return midlet.busy = busy;
	}
}
