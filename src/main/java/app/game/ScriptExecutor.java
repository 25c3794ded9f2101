/*
 * Interprets a line-based scene script for a MIDP game. loadScriptFile reads a length-prefixed
 * resource into lines, and parseScript turns the count header and the leading '#' sections into a
 * palette, menus, hotspot regions, variables, data rows and subroutine blocks; the remaining lines
 * form the main body. Each tick fetches a line when needRedraw is set, maps its first token to an
 * opcode and calls that command's handler. Commands that span several frames (T, M, O, S, L, AS,
 * MO, W) are called again every tick as frameCounter rises, until they or a key handler set
 * needRedraw. Key handlers write results into stateRegisters, which the script reads back as S0 to
 * S6, while paintScene draws the scene and can hold tick through step; saveGame and loadGame store
 * the run state in one record.
 */
package app.game;

import Engine.Animation;
import Engine.GameCanvas;
import Engine.ImageCache;
import Engine.Midlet;
import Engine.Sprite;
import game2.HelpForm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class ScriptExecutor {

	/**
	 * Opcode values double as indexes into opcodeNames, so parseCommand turns a script token into
	 * one of these by position. A new command needs its name at the matching index in opcodeNames
	 * and a case in executeOpcode.
	 */
	public static final byte OP_START = 0;
	public static final byte OP_END = 1;
	public static final byte OP_PS = 2;
	public static final byte OP_PE = 3;
	public static final byte OP_CS = 4;
	public static final byte OP_LP = 5;
	public static final byte OP_B = 6;
	public static final byte OP_P = 7;
	public static final byte OP_HP = 8;
	public static final byte OP_RP = 9;
	public static final byte OP_LA = 10;
	public static final byte OP_A = 11;
	public static final byte OP_HA = 12;
	public static final byte OP_RA = 13;
	public static final byte OP_R1 = 14;
	public static final byte OP_R2 = 15;
	public static final byte OP_R = 16;
	public static final byte OP_T = 17;
	public static final byte OP_M = 18;
	public static final byte OP_O = 19;
	public static final byte OP_S = 20;
	public static final byte OP_L = 21;
	public static final byte OP_AS = 22;
	public static final byte OP_MO = 23;
	public static final byte OP_ADD = 24;
	public static final byte OP_MIN = 25;
	public static final byte OP_ASS = 26;
	public static final byte OP_INV = 27;
	public static final byte OP_G = 28;
	public static final byte OP_IF = 29;
	public static final byte OP_FI = 30;
	public static final byte OP_W = 31;
	public static final byte OP_CA = 32;
	public static final byte OP_RE = 33;
	public static final byte OP_PU = 34;
	public static final byte OP_PO = 35;
	public static final byte OP_AK = 36;
	public static final byte OP_CK = 37;
	public static final byte OP_K = 38;
	public static final byte OP_SK = 39;
	public static final byte OP_UK = 40;
	public static final byte OP_PL = 41;
	public static final byte OP_ST = 42;
	public static final byte OP_E = 43;
	public static final byte OP_Q = 44;
	/**
	 * Loop bound for the name search in parseCommand; it equals the number of entries in
	 * opcodeNames.
	 */
	private static final byte OP_COUNT = 45;
	private static final String[] opcodeNames = { "START", "END", "PS", "PE",
			"CS", "LP", "B", "P", "HP", "RP", "LA", "A", "HA", "RA", "R1",
			"R2", "R", "T", "M", "O", "S", "L", "AS", "MO", "ADD", "MIN",
			"ASS", "INV", "G", "IF", "FI", "W", "CA", "RE", "PU", "PO", "AK",
			"CK", "K", "SK", "UK", "PL", "ST", "E", "Q" };
	private static final Font menuFont = GameCanvas.font;
	private static final int lineHeight = GameCanvas.fontHeight;
	/**
	 * Nine {dx, dy} pairs that paintScene steps through, one per paint, while shaking; the shake
	 * ends on its own after the last pair.
	 */
	private final int shakeOffsets[][];
	/**
	 * Names of the condition token codes; findOperator matches only indexes 1 to 5, so the index
	 * of '!', '&&', '||', '(' or ')' is also its token code.
	 */
	private final String operatorNames[];
	// operator precedence table indexed by [stack top][incoming token]
	private static final byte[][] precedence = {
			{ 3, 3, 0, 0, 3, 0, 0 }, { 1, 1, 0, 0, 1, 0, 0 },
			{ 1, 1, 0, 0, 1, 0, 0 }, { 1, 1, 1, 0, 1, 0, 0 },
			{ 1, 1, 1, 1, 1, 2, 3 }, { 3, 3, 0, 0, 3, 0, 0 },
			{ 1, 1, 1, 1, 1, 3, 2 } };
	GameCanvas game;
	/**
	 * Operator stack for evaluateCondition, holding TOKEN_ codes as Integers; ifGoto empties it
	 * again after each evaluation.
	 */
	private Vector condStack;
	/**
	 * Holds the raw lines while a script loads; after parseScript it holds only the main body,
	 * which is indexed by currentIndex while currentBlock is -1.
	 */
	private Vector scriptLines;
	/**
	 * Subroutine blocks collected from the '#P' sections. Each starts with its header line minus
	 * the '#' and ends with the PE line; CA enters a block and PE or RE leaves it.
	 */
	private Vector labelBlocks[];
	/**
	 * Return frames as int[2] {block, index}. The index already points past the CA line, so a
	 * return resumes with the line after the call.
	 */
	private Vector callStack;
	/**
	 * Flat list of seven Integers per shown animation: slot, x, y, play count, plays left, hold
	 * length and hold left. The loops in hideAnimation, removeAnimation, paintScene and saveGame
	 * all step by 7.
	 */
	private Vector animationQueue;
	/**
	 * Flat list of three Integers per shown picture: slot, x and y. When x and y are both -1, the
	 * picture slides in. After showSpriteAt the list holds at most two entries.
	 */
	private Vector pictureQueue;
	/**
	 * One Vector per list, holding Integer data-table rows; S and the '0' shortcut browse them, PU
	 * appends and PO removes by value.
	 */
	private Vector choiceLists[];
	private boolean shortcutsEnabled;
	/**
	 * Raised while a picture or animation slot is being built; paintScene returns without drawing
	 * while it is set.
	 */
	boolean loading;
	private boolean shaking;
	/**
	 * True once T has revealed all of its text.
	 */
	private boolean textDone;
	/**
	 * Set when T has a third token. The message then stays drawn after T ends, and no continue
	 * arrow is shown.
	 */
	private boolean holdMessage;
	/**
	 * Set by drawMessage when the text does not fit in the three box lines; FIRE then moves on to
	 * the rest.
	 */
	private boolean hasMoreText;
	/**
	 * True once the running interactive command has been set up and waits for input. It also gates
	 * the main menu and list shortcuts in onKeyPressed.
	 */
	private boolean lineReady;
	private boolean talkBoxReady;
	/**
	 * Despite its name, this is the signal for tick to fetch the next script line; every command
	 * sets it when it is finished.
	 */
	private boolean needRedraw;
	/**
	 * Set by the C flag of AS, so that the SOFT_KEY_RIGHT case can cancel the list.
	 */
	private boolean cancelable;
	/**
	 * Set by the last main menu item and handled at the start of the next tick.
	 */
	private boolean quitRequested;
	/**
	 * True until handleSoundKey records the volume that cancel restores.
	 */
	private boolean volumePending;
	/**
	 * Flags read and written as B n.
	 */
	private boolean[] boolVariables;
	private boolean[] itemMarked;
	/**
	 * Seven result registers that scripts read as S0 to S6: menu bar cell, choice stack entry,
	 * select list option, AS item, investigation hotspot, last key code and last game action. They
	 * match the REG_ constants, although the handlers use the literal indexes.
	 */
	private int stateRegisters[];
	private int intVariables[];
	/**
	 * Twenty integers read and written as % n. Neither resetState nor parseScript touches them, so
	 * they keep their values when another script is loaded.
	 */
	private int percentVariables[];
	/**
	 * Packed 0xRRGGBB colours from the '#C' section, indexed by CS and by $c markup in text.
	 */
	private int palette[];
	/**
	 * One row per '#M' menu: the layout type, then four key codes mapped through keyCodes, where
	 * the last one is -1 when the script gives '-'.
	 */
	private int menuParams[][];
	/**
	 * {x, y, w, h} per region from '#R', tested by hitTest against the investigation cursor.
	 */
	private int hotspotRects[][];
	/**
	 * Index of the next line to fetch in the current block or in the main body.
	 */
	private int currentIndex;
	/**
	 * Shared read position for nextToken and readString. Every command sets it to 0 before it
	 * tokenises currentLine, and evaluateCondition and parseScript reuse it for their own strings.
	 */
	private int parsePos;
	/**
	 * Game action held during MO; moveCursor moves the cursor by it each frame, and onKeyReleased
	 * clears it.
	 */
	private int heldKey;
	private int shakeStep;
	/**
	 * Glyphs drawn so far in the current run of drawWrappedText calls; drawing stops when it
	 * reaches visibleChars.
	 */
	private int drawnChars;
	/**
	 * Glyph budget for text drawing; typeText raises it one step at a time to type the text out.
	 */
	private int visibleChars;
	/**
	 * Despite the name, this is the text index where drawMessage's three lines ended;
	 * handleTextKey cuts dialogueText at this index.
	 */
	private int lastLineWidth;
	/**
	 * Text index where the current preview page starts; DOWN moves it to endOffset.
	 */
	private int scrollOffset;
	/**
	 * endVisible and endOffset record, at the last preview paint, the glyph total and the text
	 * index after the last drawn line.
	 */
	private int endVisible;
	private int endOffset;
	/**
	 * menuScroll is the first main menu item shown. menuLastVisible is the last one, and stays -1
	 * until drawMainMenu computes it.
	 */
	private int menuScroll;
	private int menuLastVisible;
	private int menuCursor;
	private int menuIndex;
	private int listIndex;
	/**
	 * Data row of the S entry currently in view.
	 */
	private int choiceId;
	private int choiceList;
	/**
	 * AS scroll window. lastItem stays -1 until drawPageList finds the last row that fits, and
	 * scrolling is inactive until then.
	 */
	private int firstItem;
	private int lastItem;
	/**
	 * Same window for the L options, set by drawChoiceMenu.
	 */
	private int firstOption;
	private int lastOption;
	private int optionWidth;
	private int cursorX;
	private int cursorY;
	/**
	 * Cursor position from the last MO selection. A 0 in either coordinate means no position is
	 * saved.
	 */
	private int savedCursorX;
	private int savedCursorY;
	/**
	 * Copies of drawnChars and visibleChars made by backupCounters while a list screen borrows the
	 * text counters.
	 */
	private int savedDrawn;
	private int savedVisible;
	int blinkTick;
	/**
	 * -1 while the main body runs, otherwise the labelBlocks index being run.
	 */
	private int currentBlock;
	/**
	 * Top edge of the talk box image; pictures stand on it, and the investigation cursor stays
	 * above it.
	 */
	int bottomY;
	int nameY;
	int menuX;
	int menuY;
	int menuCellWidth;
	private int boxWidth;
	private int textColor;
	private int defaultTextColor;
	private int savedTextColor;
	/**
	 * Frames per revealed character. It must be at least 1, because typeText takes frameCounter
	 * modulo it.
	 */
	private int textSpeed;
	/**
	 * Last track started by PL, or -1 after ST. It is kept, together with audioLoop, for saving
	 * and for replay after the sound settings.
	 */
	private int audioTrack;
	private int audioLoop;
	private int backColor;
	/**
	 * Ticks since the current line was fetched. It is 0 on the handler's first call, which
	 * handlers use as the signal to set up.
	 */
	private int frameCounter;
	/**
	 * Frame count the running W command waits for.
	 */
	private int waitFrames;
	/**
	 * Volume found on entry to the sound screen, restored by cancel.
	 */
	private int savedSoundVolume;
	Image talkBox;
	Image[] menuImages;
	Image objectImage;
	Image[] arrowImages;
	private ScriptPicture currentPicture;
	private int currentPictureId;
	private Image portraitImage;
	public String scriptName = null;
	private String currentLine;
	private String speakerName;
	private String dialogueText;
	private String choicePrompt;
	private String previewTitle;
	private String previewText;
	private String optionTexts[];
	private String choiceTexts[];
	private String stringVariables[];
	private String dataTable[][];
	private byte currentOpcode;
	private ScriptPicture[] pictures;
	private ScriptAnimation[] animations;
	/**
	 * Maps each visible L row to its position in the command's full option list.
	 */
	private int optionIndexes[];
	/**
	 * Region indexes into hotspotRects that the running MO lets the cursor pick.
	 */
	private int hotspotIds[];
	/**
	 * X positions of the picture sliding in ([0]) and the one sliding out ([1]).
	 */
	int[] slideOffsets;
	int pictureY;
	/**
	 * Gate for tick: -1 or 3 lets the script run, and 0 holds it while showSpriteAt's picture is
	 * still being slid or placed.
	 */
	int step;
	int screenWidth;
	int screenHeight;
	/** Wrap width of T, O/S and the AS prompt: the screen width less 6. */
	int wrapWidth;
	Animation cursor;

	/**
	 * Text lines per preview page in drawPreviewBox.
	 */
	private static int visibleLines = 2;
	/**
	 * Indexes into stateRegisters, listed for reference.
	 */
	private static final int REG_MENU = 0;
	private static final int REG_STACK = 1;
	static final int BASE_OFFSET = 0;
	private static final int REG_SELECT = 2;
	private static final int REG_LIST = 3;
	private static final int REG_SEARCH = 4;
	private static final int REG_KEY = 5;
	private static final int REG_ACTION = 6;

	static final int LINE_PAD = 3;
	/**
	 * Values of screenState. tick runs the script only in SCREEN_RUNNING, and paintScene and
	 * onKeyPressed branch on the state.
	 */
	public static final byte SCREEN_LOADING = 0;
	public static final byte SCREEN_RUNNING = 1;
	public static final byte SCREEN_IDLE = 2;
	public static final byte SCREEN_LIST = 3;
	public static final byte SCREEN_MAIN_MENU = 4;
	public static final byte SCREEN_NEXT_SCRIPT = 5;
	public static final byte SCREEN_GAME_OVER = 6;
	public static final byte SCREEN_SOUND = 7;
	/**
	 * Main menu rows shown at once.
	 */
	private static int maxVisibleItems = 5;
	/**
	 * Main menu labels. runMenuAction maps positions 0 to 5 to resume, help, save, load, sound
	 * settings and quit.
	 */
	private static final String[] menuItems = { "继续游戏", "游戏帮助", "保存游戏",
			"载入游戏", "声音设置", "返回主菜单" };
	/**
	 * Pixel width of the label with the most characters, computed in the constructor.
	 */
	private static int menuWidth = 0;
	final static String[][] optionGroups = {
			{ "调查", "移动", "交谈", "物品" }, { "调查", "交谈" },
			{ "调查", "移动" }, { "调查", "移动", "交谈" },
			{ "", "移动", "交谈", "物品" } };
	private static final int KEY_SOFT_RIGHT = -7;
	private static final int KEY_0 = 48;
	/**
	 * Token codes for evaluateCondition. Codes 0 to 6 index the precedence table, and 7 and 8 mark
	 * operands that are already evaluated.
	 */
	private static final byte TOKEN_AND = 2;
	private static final byte TOKEN_CONDITION = 0;
	private static final byte TOKEN_FALSE = 8;
	private static final byte TOKEN_LPAREN = 4;
	private static final byte TOKEN_NOT = 1;
	private static final byte TOKEN_OR = 3;
	private static final byte TOKEN_RPAREN = 5;
	private static final byte TOKEN_TRUE = 7;
	private static final byte TOKEN_END = 6;
	private static final byte MENU_TALK = 2;
	private static final byte MENU_INVESTIGATE = 0;
	private static final byte MENU_ITEM = 3;
	private static final byte MENU_MOVE = 1;
	/**
	 * Lookup for K n tokens and for the '#M' key fields: the digit keys, '*', '#', -6 and -7, then
	 * the Canvas game actions UP, DOWN, LEFT, RIGHT and FIRE.
	 */
	private static final int[] keyCodes = { 48, 49, 50, 51, 52, 53, 54, 55, 56,
			57, 42, 35, -6, -7, 1, 6, 2, 5, 8 };

	private static final byte SLOT_COUNT = 20;
	/**
	 * Set by the caller before onKeyPressed; getGameAction returns this field, so the handlers see
	 * whatever value was stored last.
	 */
	public int gameAction;
	/**
	 * Percentage from 0 to 100, updated while loadScriptFile scans the data and drawn in
	 * SCREEN_LOADING.
	 */
	public int loadProgress;
	public byte screenState;

	/**
	 * Builds empty script state, measures the main menu and loads the shared interface images. Any
	 * exception while loading the images is printed, and the images after it stay unset.
	 */
	public ScriptExecutor(GameCanvas game, int screenWidth, int screenHeight) {
		scriptLines = new Vector(500);
		labelBlocks = null;
		callStack = new Vector();
		stateRegisters = (new int[] { 0, 0, 0, 0, 0, 0, 0 });
		percentVariables = new int[SLOT_COUNT];
		pictures = null;
		animations = null;
		currentPicture = null;
		currentPictureId = -1;
		pictureQueue = new Vector(5);
		animationQueue = new Vector();
		palette = null;
		menuParams = null;
		hotspotRects = null;
		intVariables = null;
		boolVariables = null;
		stringVariables = null;
		dataTable = null;
		choiceLists = null;
		currentIndex = 0;
		currentLine = null;
		currentOpcode = -1;
		currentBlock = -1;
		needRedraw = true;
		parsePos = 0;
		frameCounter = 0;
		shortcutsEnabled = true;
		lineReady = false;
		listIndex = 0;
		menuCursor = 0;
		screenState = SCREEN_IDLE;
		backColor = 0;
		textSpeed = 1;
		defaultTextColor = 0xffffff;
		textColor = 0xffffff;
		savedTextColor = 0xffffff;
		speakerName = null;
		dialogueText = null;
		drawnChars = 0;
		visibleChars = 0;
		lastLineWidth = 0;
		scrollOffset = 0;
		endVisible = 0;
		endOffset = 0;
		savedDrawn = 0;
		savedVisible = 0;
		hasMoreText = false;
		holdMessage = false;
		textDone = false;
		quitRequested = false;
		waitFrames = 0;
		talkBoxReady = false;
		menuIndex = 0;
		previewTitle = null;
		previewText = null;
		portraitImage = null;
		choiceList = 0;
		choiceId = 0;
		choicePrompt = null;
		choiceTexts = null;
		cancelable = false;
		firstItem = 0;
		lastItem = -1;
		optionTexts = null;
		itemMarked = null;
		optionIndexes = null;
		optionWidth = 0;
		firstOption = 0;
		lastOption = -1;
		hotspotIds = null;
		cursorX = 0;
		cursorY = 0;
		savedCursorX = 0;
		savedCursorY = 0;
		menuScroll = 0;
		menuLastVisible = -1;
		heldKey = 0;
		shaking = false;
		shakeStep = 0;
		shakeOffsets = (new int[][] { { -3, 3 }, { 3, 3 }, { 0, 0 },
				{ -3, -3 }, { 3, -3 }, { 0, 0 }, { -3, 3 }, { -3, -3 },
				{ 0, 0 } });
		audioTrack = -1;
		audioLoop = 0;
		volumePending = true;
		savedSoundVolume = 0;
		loading = false;
		// Finds the label with the most characters and stores its pixel width. With labels of one
		// script, the most characters also means the widest.
		int maxIndex = 0;
		menuWidth = menuItems[0].length();
		for (int k = 1; k < menuItems.length; k++) {
			if (menuWidth < menuItems[k].length()) {
				maxIndex = k;
				menuWidth = menuItems[k].length();
			}
		}

		menuWidth = measureStringWidth(menuItems[maxIndex]);
		operatorNames = (new String[] { "condition", "!", "&&", "||", "(", ")",
				"#", "true", "false" });
		condStack = new Vector(30);
		cursor = null;
		arrowImages = new Image[2];
		talkBox = null;
		menuImages = new Image[4];
		blinkTick = 0;
		loadProgress = 0;
		slideOffsets = new int[2];
		step = -1;
		this.game = game;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		wrapWidth = screenWidth - 6;
		// At most twelve CJK characters wide, but never wider than the screen less 8. For example,
		// 12-pixel glyphs on a 176-pixel screen give min(144, 168) = 144.
		boxWidth = 12 * GameCanvas.cjkCharWidth <= screenWidth - 8 ? 12 * GameCanvas.cjkCharWidth
				: screenWidth - 8;
		for (int k = 0; k < SLOT_COUNT; k++)
			percentVariables[k] = 0;

		screenState = SCREEN_IDLE;
		try {
			talkBox = GameUtil.loadImage("talkbox.png", false);
			// The talk box image sits on the bottom edge. The name panel is lineHeight + 8 tall and
			// overlaps it by one pixel.
			bottomY = this.screenHeight - talkBox.getHeight();
			nameY = (bottomY - (lineHeight + 2 + 6)) + 1;
			menuImages[0] = GameUtil.loadImage("menu0.png", false);
			menuImages[1] = GameUtil.loadImage("menu1.png", false);
			menuImages[2] = GameUtil.loadImage("menu2.png", false);
			menuImages[3] = GameUtil.loadImage("menu3.png", false);
			menuY = 0;
			menuCellWidth = menuImages[0].getWidth();
			objectImage = GameUtil.loadImage("object.png", false);
			cursor = new Animation(1);
			// Two-frame cursor; drawSearchScreen animates it only while it is over a hotspot.
			cursor.addStrip(GameUtil.loadImage("cur.png", false), 2);
			arrowImages[0] = GameUtil.loadImage("arrow0.png", false);
			arrowImages[1] = GameUtil.loadImage("arrow1.png", false);
		} catch (Exception e) {
			System.out.println("load error " + e);
		}
	}

	private void drawTalkBox(Graphics g) {
		g.drawImage(talkBox, BASE_OFFSET, bottomY, 20);
	}

	private void addToVariable() {
		// Rewind the shared tokenizer and skip the opcode, which parseCommand has already read;
		// most handlers below start this way.
		parsePos = 0;
		nextToken(currentLine);
		String var = nextToken(currentLine);
		if (var.charAt(0) == '%') {
			int index = Integer.parseInt(var.substring(1));
			int amount = evalInt(nextToken(currentLine));
			percentVariables[index] += amount;
		} else {
			int index = Integer.parseInt(var.substring(1));
			int amount = evalInt(nextToken(currentLine));
			intVariables[index] += amount;
		}
		needRedraw = true;
	}

	private void enableShortcuts() {
		shortcutsEnabled = true;
		needRedraw = true;
	}

	/**
	 * ASS var value. 'I' stores the evalInt value, 'B' stores the parseBool value, and any other
	 * prefix writes percentVariables. For example, 'ASS B3 B1' copies flag 1 into flag 3.
	 */
	private void assignVariable() {
		parsePos = 0;
		nextToken(currentLine);
		String var = nextToken(currentLine);
		if (var.charAt(0) == 'I') {
			int index = Integer.parseInt(var.substring(1));
			int value = evalInt(nextToken(currentLine));
			intVariables[index] = value;
		} else if (var.charAt(0) == 'B') {
			int index = Integer.parseInt(var.substring(1));
			boolean value = parseBool(nextToken(currentLine));
			boolVariables[index] = value;
		} else {
			int index = Integer.parseInt(var.substring(1));
			int value = evalInt(nextToken(currentLine));
			percentVariables[index] = value;
		}
		needRedraw = true;
	}

	/**
	 * CA n pushes the position after this line and starts block n at index 0, which is the header
	 * line kept from '#P'.
	 */
	private void pushCallFrame() {
		int stackState[] = new int[2];
		stackState[0] = currentBlock;
		stackState[1] = currentIndex;
		callStack.addElement(stackState);
		parsePos = 0;
		nextToken(currentLine);
		currentBlock = Integer.parseInt(nextToken(currentLine));
		currentIndex = 0;
		needRedraw = true;
	}

	private void disableShortcuts() {
		shortcutsEnabled = false;
		needRedraw = true;
	}

	/**
	 * The background becomes a palette colour and the background picture is dropped. A lingering
	 * held message is cleared as well.
	 */
	private void setBackColor() {
		parsePos = 0;
		nextToken(currentLine);
		int idx = Integer.parseInt(nextToken(currentLine));
		backColor = palette[idx];
		currentPicture = null;
		currentPictureId = -1;
		holdMessage = false;
		needRedraw = true;
	}

	/**
	 * END leaves SCREEN_RUNNING, so tick stops executing lines, and paintScene draws nothing in
	 * the new state.
	 */
	private void nextScript() {
		screenState = SCREEN_NEXT_SCRIPT;
	}

	private void redraw() {
		needRedraw = true;
	}

	private void gameOver() {
		screenState = SCREEN_GAME_OVER;
	}

	/**
	 * K does nothing on its own. The line stays current until a key reaches setKeyState.
	 */
	private void waitAnyKey() {
		if (frameCounter == 0) {
		}
	}

	/**
	 * G n continues at index n of the current block or main body; indexes count from 0 after the
	 * '#' sections have been removed.
	 */
	private void gotoLine() {
		parsePos = 0;
		nextToken(currentLine);
		currentIndex = Integer.parseInt(nextToken(currentLine));
		needRedraw = true;
	}

	/**
	 * HA n drops every queue record for slot n but keeps the loaded animation for later A
	 * commands. After a removal, i steps back so that the record shifted into place is checked
	 * too.
	 */
	private void hideAnimation() {
		parsePos = 0;
		nextToken(currentLine);
		int a_name = Integer.parseInt(nextToken(currentLine));
		for (int i = 0; i < animationQueue.size(); i += 7) {
			int aniName = ((Integer) animationQueue.elementAt(i)).intValue();
			if (aniName == a_name) {
				animationQueue.removeElementAt(i + 6);
				animationQueue.removeElementAt(i + 5);
				animationQueue.removeElementAt(i + 4);
				animationQueue.removeElementAt(i + 3);
				animationQueue.removeElementAt(i + 2);
				animationQueue.removeElementAt(i + 1);
				animationQueue.removeElementAt(i);
				i -= 7;
			}
		}
		needRedraw = true;
	}

	/**
	 * HP n drops the queue entries of slot n but keeps its image, and HP -1 empties the whole
	 * queue. Resetting step releases tick in case a slide was still holding it.
	 */
	private void hidePicture() {
		parsePos = 0;
		nextToken(currentLine);
		int p_name = Integer.parseInt(nextToken(currentLine));
		if (p_name != -1) {
			for (int i = 0; i < pictureQueue.size(); i += 3) {
				int picName = ((Integer) pictureQueue.elementAt(i)).intValue();
				if (picName == p_name) {
					pictureQueue.removeElementAt(i + 2);
					pictureQueue.removeElementAt(i + 1);
					pictureQueue.removeElementAt(i);
					i -= 3;
				}
			}

			step = -1;
		} else {
			pictureQueue.removeAllElements();
		}
		needRedraw = true;
	}

	/**
	 * IF cond n. The condition is the text from index 3 up to the first space, so it is written
	 * without spaces, and nextToken splits it at the operators. When the condition is false,
	 * execution jumps to index n; when it is true, it falls through.
	 */
	private void ifGoto() {
		int i = 0;
		int nameLen = currentLine.length();
		StringBuffer name = new StringBuffer();
		for (i = 3; i < nameLen; i++) {
			char ch = currentLine.charAt(i);
			if (ch == ' ') {
				i++;
				name.append('\r');
				break;
			}
			name.append(ch);
		}

		boolean isCase = evaluateCondition(name.toString());
		condStack.removeAllElements();
		System.gc();

		name.delete(0, name.length());
		// The target index is the run of digits after the space.
		for (; i < nameLen; i++) {
			char ch = currentLine.charAt(i);
			if (ch < '0' || ch > '9')
				break;
			name.append(ch);
		}

		int target = Integer.parseInt(name.toString());
		if (!isCase)
			currentIndex = target;
		needRedraw = true;
	}

	/**
	 * INV n negates flag B n.
	 */
	private void toggleFlag() {
		parsePos = 0;
		nextToken(currentLine);
		int idx = Integer.parseInt(nextToken(currentLine));
		boolVariables[idx] = !boolVariables[idx];
		needRedraw = true;
	}

	/**
	 * LA slot file height width count. Any animation already in the slot is cleared first, and
	 * loading suppresses painting while the new strip is built.
	 */
	private void loadAnimation() {
		loading = true;
		parsePos = 0;
		nextToken(currentLine);
		int index = Integer.parseInt(nextToken(currentLine));
		String fileName = readString(currentLine);
		byte height = Byte.parseByte(nextToken(currentLine));
		byte width = Byte.parseByte(nextToken(currentLine));
		byte count = Byte.parseByte(nextToken(currentLine));
		if (animations[index] != null) {
			animations[index].animation.clear();
			animations[index] = null;

			System.gc();
		}

		animations[index] = new ScriptAnimation(fileName, height, width, count);
		needRedraw = true;
		loading = false;
	}

	/**
	 * LP slot name [ox oy w h]. Without the four numbers, the picture takes its size from the
	 * image and uses zero offsets.
	 */
	private void loadPicture() {
		loading = true;
		parsePos = 0;
		nextToken(currentLine);
		int slot = Integer.parseInt(nextToken(currentLine));
		String imageName = readString(currentLine);
		String opt = nextToken(currentLine);
		if (opt == null) {
			setPictureSimple(slot, imageName);
		} else {
			setPicture(slot, imageName, Integer.parseInt(opt), Integer
					.parseInt(nextToken(currentLine)), Integer
					.parseInt(nextToken(currentLine)), Integer
					.parseInt(nextToken(currentLine)));
		}
		needRedraw = true;
		loading = false;
	}

	private void subtractFromVariable() {
		parsePos = 0;
		nextToken(currentLine);
		String var = nextToken(currentLine);
		if (var.charAt(0) == '%') {
			int index = Integer.parseInt(var.substring(1));
			int amount = evalInt(nextToken(currentLine));
			percentVariables[index] -= amount;
		} else {
			int index = Integer.parseInt(var.substring(1));
			int amount = evalInt(nextToken(currentLine));
			intVariables[index] -= amount;
		}
		needRedraw = true;
	}

	/**
	 * PL track loop plays only when track is at least 0 and loop is non-zero, and any negative
	 * loop is passed on as -1. Otherwise the line simply advances. The pair is kept for saving and
	 * for replay after the sound settings.
	 */
	private void playMusic() {
		parsePos = 0;
		nextToken(currentLine);
		int param1 = Integer.parseInt(nextToken(currentLine));
		int param2 = Integer.parseInt(nextToken(currentLine));
		if (param1 >= 0 && param2 != 0) {
			if (param2 < 0)
				param2 = -1;
			audioTrack = param1;
			audioLoop = param2;
			game.soundPlayer.play(param1, param2);
			needRedraw = true;
			return;
		}
		needRedraw = true;
	}

	/**
	 * PO list value removes every occurrence of value. After a removal, i steps back so that the
	 * element moved into the freed index is checked.
	 */
	private void removeChoice() {
		parsePos = 0;
		nextToken(currentLine);
		int listIdx = Integer.parseInt(nextToken(currentLine));
		int val = Integer.parseInt(nextToken(currentLine));
		for (int i = 0; i < choiceLists[listIdx].size(); i++) {
			int v = ((Integer) choiceLists[listIdx].elementAt(i)).intValue();
			if (val == v) {
				choiceLists[listIdx].removeElementAt(i);
				i--;
			}
		}

		needRedraw = true;
	}

	/**
	 * PE ends a subroutine block by resuming at the frame that CA saved. It needs a frame on
	 * callStack, since the top is read at size - 1.
	 */
	private void popCallFrame() {
		int stackState[] = new int[2];
		int topIndex = callStack.size() - 1;
		stackState = (int[]) callStack.elementAt(topIndex);
		callStack.removeElementAt(topIndex);
		currentBlock = stackState[0];
		currentIndex = stackState[1];
		needRedraw = true;
	}

	private void refreshScreen() {
		needRedraw = true;
	}

	/**
	 * PU list value appends value, duplicates included.
	 */
	private void addChoice() {
		parsePos = 0;
		nextToken(currentLine);
		int listIdx = Integer.parseInt(nextToken(currentLine));
		int val = Integer.parseInt(nextToken(currentLine));
		choiceLists[listIdx].addElement(new Integer(val));
		needRedraw = true;
	}

	/**
	 * R clears the background picture, both queues and every picture and animation slot.
	 */
	private void resetAll() {
		currentPicture = null;
		currentPictureId = -1;
		if (pictureQueue != null)
			pictureQueue.removeAllElements();
		clearPictureSlots();
		if (animationQueue != null)
			animationQueue.removeAllElements();
		clearAnimationSlots();
		needRedraw = true;
	}

	/**
	 * R2 clears the animation queue and every animation slot.
	 */
	private void clearAnimations() {
		if (animationQueue != null)
			animationQueue.removeAllElements();
		clearAnimationSlots();
		needRedraw = true;
	}

	/**
	 * R1 clears the background picture, the picture queue and every picture slot.
	 */
	private void clearPictures() {
		currentPicture = null;
		currentPictureId = -1;
		if (pictureQueue != null)
			pictureQueue.removeAllElements();
		clearPictureSlots();
		needRedraw = true;
	}

	/**
	 * RA n works like HA, but also frees the slot and its ImageCache entry. Exceptions raised
	 * inside are swallowed.
	 */
	private void removeAnimation() {
		try {
			parsePos = 0;
			nextToken(currentLine);
			int id = Integer.parseInt(nextToken(currentLine));
			for (int i = 0; i < animationQueue.size(); i += 7) {
				int aniName = ((Integer) animationQueue.elementAt(i))
						.intValue();
				if (aniName == id) {
					animationQueue.removeElementAt(i + 6);
					animationQueue.removeElementAt(i + 5);
					animationQueue.removeElementAt(i + 4);
					animationQueue.removeElementAt(i + 3);
					animationQueue.removeElementAt(i + 2);
					animationQueue.removeElementAt(i + 1);
					animationQueue.removeElementAt(i);
					i -= 7;
				}
			}
			if (animations[id] != null) {
				ImageCache.remove(animations[id].fileName);
				animations[id].animation.clear();
				animations[id] = null;
			}
			System.gc();
			needRedraw = true;
		} catch (Exception e) {
		}
	}

	/**
	 * RP n also drops the background if it shows slot n, then frees the slot and its cached image.
	 */
	private void removePicture() {
		try {
			parsePos = 0;
			nextToken(currentLine);
			int id = Integer.parseInt(nextToken(currentLine));
			if (id == currentPictureId) {
				currentPicture = null;
				currentPictureId = -1;
			}
			for (int i = 0; i < pictureQueue.size(); i += 3) {
				int picName = ((Integer) pictureQueue.elementAt(i)).intValue();
				if (picName == id) {
					pictureQueue.removeElementAt(i + 2);
					pictureQueue.removeElementAt(i + 1);
					pictureQueue.removeElementAt(i);
					i -= 3;
				}
			}
			if (pictures[id] != null) {
				ImageCache.remove(pictures[id].name);
				pictures[id].image = null;
				pictures[id] = null;
			}
			System.gc();
			needRedraw = true;
		} catch (Exception e) {
		}
	}

	/**
	 * RE returns from a block the same way PE does.
	 */
	private void popReturnFrame() {
		int stackState[] = new int[2];
		int topIndex = callStack.size() - 1;
		stackState = (int[]) callStack.elementAt(topIndex);
		callStack.removeElementAt(topIndex);
		currentBlock = stackState[0];
		currentIndex = stackState[1];
		needRedraw = true;
	}

	/**
	 * B n shows slot n full-screen behind everything. An unloaded slot only prints a message and
	 * keeps the old background.
	 */
	private void setBackgroundPicture() {
		holdMessage = false;
		parsePos = 0;
		nextToken(currentLine);
		int picIdx = Integer.parseInt(nextToken(currentLine));
		if (pictures[picIdx] == null || pictures[picIdx].image == null) {
			System.out.println("script setBackGround error.");
			System.out.println("unLoaded picture variable found.");
		} else {
			currentPicture = pictures[picIdx];
			currentPictureId = picIdx;
		}
		needRedraw = true;
	}

	/**
	 * SK restarts the shake from the first offset pair; paintScene stops it after the last pair.
	 */
	private void startShake() {
		shaking = true;
		shakeStep = 0;
		needRedraw = true;
	}

	/**
	 * A x y slot n [t m]. The strip is reset and queued with n as both its play count and its
	 * plays left. The token after n is only checked for presence; when it is there, the one after
	 * it becomes the hold length, stored twice, and otherwise both are -1.
	 */
	private void showAnimation() {
		parsePos = 0;
		nextToken(currentLine);
		int posX = Integer.parseInt(nextToken(currentLine));
		int posY = Integer.parseInt(nextToken(currentLine));
		int aniIdx = Integer.parseInt(nextToken(currentLine));
		int loop = Integer.parseInt(nextToken(currentLine));
		if (animations[aniIdx] != null) {
			animations[aniIdx].animation.reset();
			animationQueue.addElement(new Integer(aniIdx));
			animationQueue.addElement(new Integer(posX));
			animationQueue.addElement(new Integer(posY));
			animationQueue.addElement(new Integer(loop));
			animationQueue.addElement(new Integer(loop));
		} else {
			System.out.println("script _showAni error.");
			System.out.println("unLoaded animate variable found.");
		}

		if (nextToken(currentLine) == null) {
			animationQueue.addElement(new Integer(-1));
			animationQueue.addElement(new Integer(-1));
		} else {

			int loopA = Integer.parseInt(nextToken(currentLine));

			animationQueue.addElement(new Integer(loopA));
			animationQueue.addElement(new Integer(loopA));
		}
		needRedraw = true;
	}

	/**
	 * AS count [C] prompt item1 ... itemN sets up a numbered list. S3 starts at 0 and
	 * handleMenuKey moves it; with C, the cancel key sets S3 to -1.
	 */
	private void startMenu() {
		if (frameCounter == 0) {
			parsePos = 0;
			nextToken(currentLine);
			int count = Integer.parseInt(nextToken(currentLine));
			// Remember the position so that, when the token is not C, it can be read again as the
			// prompt.
			int prevParsePos = parsePos;
			String token = nextToken(currentLine);
			if (token.compareTo("C") == 0) {
				cancelable = true;
			} else {
				cancelable = false;
				parsePos = prevParsePos;
			}

			choicePrompt = readString(currentLine);
			choiceTexts = new String[count];
			for (int i = 0; i < count; i++) {
				choiceTexts[i] = readString(currentLine);
			}

			stateRegisters[3] = 0;
			firstItem = 0;
			lastItem = -1;
			lineReady = true;
		}
	}

	/**
	 * L total, then total triples of visible flag, mark flag and text. The first pass counts
	 * visible entries so the arrays can be sized, and the second pass fills them. For example, (1
	 * 0 "A") (0 0 "B") (1 1 "C") gives rows A and C, optionIndexes {0, 2}, and C drawn with a
	 * mark.
	 */
	private void startSelectMenu() {
		if (frameCounter == 0) {
			parsePos = 0;
			nextToken(currentLine);
			int count = 0;
			int total = Integer.parseInt(nextToken(currentLine));
			// first pass counts the visible options
			for (int i = 0; i < total; i++) {
				if (parseBool(nextToken(currentLine)))
					count++;
				// Hidden entries still consume their mark flag and text, so that the next triple
				// lines up.
				parseBool(nextToken(currentLine));
				readString(currentLine);
			}
			parsePos = 0;
			nextToken(currentLine);
			nextToken(currentLine);
			optionTexts = new String[count];
			itemMarked = new boolean[count];
			optionIndexes = new int[count];
			int visibleCount = 0;
			// The boxes are at least four CJK characters wide and grow to the widest visible text.
			optionWidth = 4 * GameCanvas.cjkCharWidth;
			for (int i = 0; i < total; i++) {
				if (parseBool(nextToken(currentLine))) {
					itemMarked[visibleCount] = parseBool(nextToken(currentLine));

					optionTexts[visibleCount] = readString(currentLine);
					optionIndexes[visibleCount] = i;
					optionWidth = Math.max(optionWidth, measureStringWidth(optionTexts[visibleCount]));
					visibleCount++;
				} else {
					nextToken(currentLine);
					readString(currentLine);
				}
			}

			stateRegisters[2] = 0;
			firstOption = 0;
			lastOption = -1;
			if (optionWidth > screenWidth)
				optionWidth = screenWidth;
			lineReady = true;
		}
	}

	/**
	 * M n lays out the bar from menuParams[n], and S0 starts on the first cell.
	 */
	private void startMenuBar() {
		if (frameCounter == 0) {
			parsePos = 0;
			nextToken(currentLine);
			menuIndex = Integer.parseInt(nextToken(currentLine));
			stateRegisters[0] = 0;
			lineReady = true;
		}
	}

	/**
	 * MO count id1 ... idN lists the region indexes the cursor can pick. Calls after the first
	 * move the cursor by the held key.
	 */
	private void startInvestigation() {
		if (frameCounter == 0) {
			parsePos = 0;
			nextToken(currentLine);
			int count = Integer.parseInt(nextToken(currentLine));
			hotspotIds = null;
			hotspotIds = new int[count];
			for (int i = 0; i < count; i++) {

				hotspotIds[i] = Integer.parseInt(nextToken(currentLine));
			}

			stateRegisters[4] = 0;
			// A 0 in either saved coordinate counts as no saved position, so the cursor starts in
			// the middle of the area above the talk box.
			if (savedCursorX == 0 || savedCursorY == 0) {
				cursorX = screenWidth / 2;
				cursorY = bottomY / 2;
			} else {
				cursorX = savedCursorX;
				cursorY = savedCursorY;
			}
			heldKey = 0;
			lineReady = true;
		} else {
			moveCursor();
		}
	}

	/**
	 * O n shows data row n (title, text and portrait) in the object panel, starting from its first
	 * page.
	 */
	private void showPreview() {
		if (frameCounter == 0) {
			parsePos = 0;
			resetScriptCounters();
			backupCounters();
			System.out.println("index=" + drawnChars + " num" + visibleChars);
			nextToken(currentLine);
			int idx = Integer.parseInt(nextToken(currentLine));
			loadPreview(idx);
			lineReady = true;
		}
	}

	/**
	 * P n shows slot n sliding in, and P x y n places it, with x and y read through evalInt. The
	 * queue is first cut down to its front entry, so at most the old front and the new picture
	 * remain.
	 */
	private void showSpriteAt() {
		parsePos = 0;
		nextToken(currentLine);
		String param1 = nextToken(currentLine);
		String param2 = nextToken(currentLine);
		int posX = -1;
		int posY = -1;
		int pictIdx = 0;
		if (param2 != null) {
			posX = evalInt(param1);
			posY = evalInt(param2);
			System.out.println("_showPic:x=" + posX + " y=" + posY);
			pictIdx = Integer.parseInt(nextToken(currentLine));
		} else {
			posX = -1;
			posY = -1;
			pictIdx = Integer.parseInt(param1);
		}
		if (pictures[pictIdx] != null) {
			// Drop any second entry, because only the front picture can become the one that slides
			// out.
			if (pictureQueue.size() > 3)
				try {
					pictureQueue.removeElementAt(3);
					pictureQueue.removeElementAt(3);
					pictureQueue.removeElementAt(3);
				} catch (Exception ex) {
					System.out.println("_showPic:" + ex + "size="
							+ pictureQueue.size());
				}
			if (pictureQueue.size() != 0) {
				int topIdx = ((Integer) pictureQueue.elementAt(0)).intValue();
				// Showing the picture that is already at the front changes nothing.
				if (topIdx != pictIdx) {
					pictureQueue.insertElementAt(new Integer(pictIdx), 0);
					pictureQueue.insertElementAt(new Integer(posX), 1);
					pictureQueue.insertElementAt(new Integer(posY), 2);
					// The old front starts at its centred position and slides right, and the new
					// picture starts at the right edge.
					slideOffsets[1] = (screenWidth - pictures[topIdx].width) / 2;
					slideOffsets[0] = screenWidth;
					pictureY = 0;
					// step 0 holds tick until paintScene finishes the slide or places the picture.
					step = 0;
				}
			} else {
				pictureQueue.addElement(new Integer(pictIdx));
				pictureQueue.addElement(new Integer(posX));
				pictureQueue.addElement(new Integer(posY));
				// There is nothing to slide out, so the second offset is parked off screen.
				slideOffsets[0] = screenWidth;
				slideOffsets[1] = screenWidth;
				pictureY = 0;
				step = 0;
			}
		}
		needRedraw = true;
	}

	/**
	 * S n browses list n from its first entry and previews that entry's data row, so the list must
	 * not be empty. The text counters are backed up so that restoreCounters can restore them when
	 * the choice ends.
	 */
	private void showChoiceStack() {
		if (frameCounter == 0) {
			parsePos = 0;
			backupCounters();
			nextToken(currentLine);
			choiceList = Integer.parseInt(nextToken(currentLine));
			choiceId = ((Integer) choiceLists[choiceList].elementAt(0))
					.intValue();
			stateRegisters[1] = 0;
			if (choiceId >= 0 && choiceId < dataTable.length) {
				loadPreview(choiceId);
			}
		}
	}

	/**
	 * T name text [hold]. The first call reads the parts, and later calls reveal one glyph every
	 * textSpeed frames. A full reveal ends the line at once when hold is on, and otherwise waits
	 * for FIRE; an overflowing text waits for FIRE before its next part.
	 */
	private void typeText() {
		if (frameCounter == 0) {
			parsePos = 0;
			nextToken(currentLine);
			visibleChars = 0;
			hasMoreText = false;
			textDone = false;
			lastLineWidth = 0;
			textColor = defaultTextColor;
			speakerName = readString(currentLine);
			dialogueText = readString(currentLine);
			// Any third token, whatever its value, turns hold on.
			if (nextToken(currentLine) == null)
				holdMessage = false;
			else
				holdMessage = true;
		} else if (hasMoreText) {
			lineReady = true;
		} else {
			// The length counts glyphs, so $ markup costs no frames of typing.
			int len = measureLength(dialogueText);
			if (visibleChars < len) {
				if (frameCounter % textSpeed == 0)
					visibleChars++;
			} else {
				textDone = true;
				if (holdMessage)
					needRedraw = true;
				else
					lineReady = true;
			}
		}
	}

	private void waitFrame() {
		needRedraw = true;
	}

	private void redrawFrame() {
		needRedraw = true;
	}

	private void stopSound() {
		game.soundPlayer.stop();
		audioTrack = -1;
		needRedraw = true;
	}

	private void endShake() {
		shaking = false;
		needRedraw = true;
	}

	/**
	 * W n waits until frameCounter reaches n, and with n at most 0 it ends on the first call. For
	 * example, W 20 ends on the call where frameCounter is 20.
	 */
	private void waitTimer() {
		if (frameCounter == 0) {
			parsePos = 0;
			nextToken(currentLine);
			waitFrames = Integer.parseInt(nextToken(currentLine));
			if (waitFrames <= 0)
				needRedraw = true;
		} else if (frameCounter >= waitFrames) {
			needRedraw = true;
		}
	}

	/**
	 * The ASCII space and the full-width space are both 8 pixels, any other char above 256 has the
	 * fixed CJK width, and the rest use the font's own width.
	 */
	private int charWidth(char ch) {
		if (ch == ' ' || ch == '　')
			return 8;
		if (ch > 256)
			return GameCanvas.cjkCharWidth;
		return GameCanvas.font.charWidth(ch);
	}

	/**
	 * Linear search through opcodeNames; a token that matches no name leaves currentOpcode as it
	 * was.
	 */
	private void parseCommand() {
		if (currentLine != null) {
			parsePos = 0;
			String opcode = nextToken(currentLine);
			for (byte j = 0; j < OP_COUNT; j++) {
				if (opcode.compareTo(opcodeNames[j]) == 0) {
					currentOpcode = j;
					return;
				}
			}

		}
	}

	/**
	 * Returns 1 to 5 for '!', '&&', '||', '(' and ')', or -1 for any other token.
	 */
	int findOperator(String token) {
		for (int i = 1; i < 6; i++)
			if (token.compareTo(operatorNames[i]) == 0)
				return i;

		return -1;
	}

	/**
	 * Draws the AS screen: the prompt wrapped in a top panel, and below it the numbered items,
	 * with the S3 row highlighted in grey.
	 */
	private void drawPageList(Graphics g) {
		int textLines = measureText(choicePrompt, wrapWidth);
		// Leaves room at the bottom for three item rows plus padding; everything above holds the
		// prompt.
		int top = (screenHeight - 12) - (lineHeight + 1) * 3;
		GameUtil.drawPanel(g, 0, 0, screenWidth, top);
		g.setColor(255, 255, 255);
		// Drawing the prompt borrows the typing counters, so they are saved here and restored
		// afterwards.
		int savedDrawn = drawnChars;
		int savedVisible = visibleChars;
		int index = 0;
		drawnChars = 0;
		// The whole prompt is visible at once.
		visibleChars = measureLength(choicePrompt);
		for (int i = 0; i < textLines; i++)
			index = drawWrappedText(g, choicePrompt, index, 5, 5 + i
					* (lineHeight + 2), wrapWidth);

		visibleChars = savedVisible;
		drawnChars = savedDrawn;
		int itemCount = choiceTexts.length;
		int height = screenHeight - top;
		int width = screenWidth;
		GameUtil.drawPanel(g, 0, top, width, height);
		int lineH = lineHeight + 2;
		int lineW = screenWidth - 6 - 2;
		int lineX = 0 + 4;
		int lineY = top + 4 + (stateRegisters[3] - firstItem) * lineH;
		g.setColor(153, 153, 153);
		g.fillRect(lineX, lineY, lineW, lineH);
		g.setColor(255, 255, 255);
		for (int i = firstItem; i < itemCount; i++) {
			// Items are drawn while they fit above the bottom margin. The first one that does not
			// fit sets lastItem once, which enables scrolling.
			if ((top + 5 + (i - firstItem) * (lineHeight + 2) + lineHeight) < (screenHeight - 3)) {
				drawText(g, (i + 1) + "." + choiceTexts[i], BASE_OFFSET + 5,
						top + 5 + (i - firstItem) * (lineHeight + 2), 20);
			} else {
				if (lastItem < 0)
					lastItem = i - 1;
				break;
			}
		}

		if (firstItem > 0)
			Sprite.drawClippedImage(g, arrowImages[1], screenWidth - 10,
					top + 2, 0, 0, 8, 8);
		if (lastItem > 0 && lastItem < itemCount - 1)
			Sprite.drawClippedImage(g, arrowImages[1], screenWidth - 10,
					screenHeight - 10, 0, 8, 8, 8);
	}

	/**
	 * Draws the L options as centred boxes from the top, the S2 row in the first colour pair, and
	 * the prompt in the talk box.
	 */
	private void drawChoiceMenu(Graphics g) {
		if (optionTexts == null && optionTexts.length > 0)
			return;
		int lineH = lineHeight + 4 + 4;
		int lineW = optionWidth + 4 + 4;
		int lineX = (screenWidth - lineW) / 2;
		int lineY = 3;
		int lineSpacing = 2;
		int itemCount = optionTexts.length;
		int colorSetIdx = 0;
		int colors[][] = { { 8519680, 16777215 }, { 4079166, 10000536 } };
		for (int i = firstOption; i < itemCount; i++) {
			// Boxes are drawn while they fit above the talk box; the first that does not fit sets
			// lastOption once.
			if ((lineY + (i - firstOption) * (lineH + lineSpacing) + lineH) < bottomY) {
				colorSetIdx = stateRegisters[2] == i ? 0 : 1;
				if (itemMarked[i]) {
					// Marked options are 8 pixels wider, which leaves room for the red dot on the
					// left.
					lineW = optionWidth + 4 + 4 + 8;
					lineX = (screenWidth - lineW) / 2;
				} else {
					lineW = optionWidth + 4 + 4;
					lineX = (screenWidth - lineW) / 2;
				}
				g.setColor(colors[colorSetIdx][1]);
				g.fillRect(lineX, lineY + (i - firstOption)
						* (lineH + lineSpacing), lineW, lineH);
				g.setColor(colors[colorSetIdx][0]);
				g.drawRect(lineX, lineY + (i - firstOption)
						* (lineH + lineSpacing), lineW, lineH);
				g.drawRect(lineX + 1, lineY + (i - firstOption)
						* (lineH + lineSpacing) + 1, lineW - 2, lineH - 2);
				drawText(g, optionTexts[i], screenWidth / 2, lineY
						+ (i - firstOption) * (lineH + lineSpacing) + 4, 17);
				if (itemMarked[i]) {
					g.setColor(255, 0, 0);
					g.fillArc(lineX + 3, lineY + (i - firstOption)
							* (lineH + lineSpacing) + 4 + 2, 6, 6, 0, 360);
				}
				drawTalkBox(g);
				g.setColor(defaultTextColor);
				drawText(g, "请选择.", 5, bottomY + 5, 20);
			} else {
				if (lastOption < 0)
					lastOption = i - 1;
				break;
			}
		}

		if (firstOption > 0)
			Sprite.drawClippedImage(g, arrowImages[1], lineX + lineW + 4, lineY
					+ lineH / 2 - 4, 0, 0, 8, 8);
		if (lastOption > 0 && lastOption < itemCount - 1)
			Sprite.drawClippedImage(g, arrowImages[1], lineX + lineW + 4, lineY
					+ (lastOption - firstOption) * (lineH + lineSpacing)
					+ lineH / 2 - 4, 0, 8, 8, 8);
	}

	/**
	 * Draws the M cells centred at the top. Each cell is a frame image with a 28x14 label clipped
	 * from menuImages[1]; the selected cell is drawn at menuY and the others 5 pixels higher.
	 */
	private void drawMenuBar(Graphics g) {
		int y = menuY;
		int count;

		// Types 0 and 1 are the two-cell and three-cell layouts, and any other type gives the cell
		// count directly, the same as in handleMenuNav.
		if (menuParams[menuIndex][0] == 0)
			count = 2;
		else if (menuParams[menuIndex][0] == 1)
			count = 3;
		else
			count = menuParams[menuIndex][0];
		int totalWidth = menuCellWidth * count;
		menuX = (screenWidth - totalWidth) / 2;
		System.out.println("m_nMenuPara=" + menuParams[menuIndex][0]);
		switch (menuParams[menuIndex][0]) {
		case 0:
			// Type 0 uses labels 0 and 2, because sub shifts the second cell's label by one.
			for (int i = 0; i < 2; i++) {
				int sub = 0;
				if (i == 1)
					sub = 1;
				if (stateRegisters[0] == i) {
					g.drawImage(menuImages[0], menuX + i * menuCellWidth, y, 20);
					Sprite.drawClippedImage(g, menuImages[1], menuX + i
							* menuCellWidth + 3, y + 2, 28 * (i + sub), 0, 28,
							14);
				} else {
					g.drawImage(menuImages[0], menuX + i * menuCellWidth,
							y - 5, 20);
					Sprite.drawClippedImage(g, menuImages[1], menuX + i
							* menuCellWidth + 3, y, 28 * (i + sub), 0, 28, 14);
				}
			}

			break;

		case 1:
		case 2:
		case 3:
			// Label range [l, k): type 1 uses labels 0 to 2, type 2 uses 0 and 1, and type 3 uses
			// 1 to 3. The cell position and the S0 value are j - l.
			int l = 0, k = 2;
			if (menuParams[menuIndex][0] == 3) {
				l = 1;
				k = 4;
			}
			if (menuParams[menuIndex][0] == 1) {
				l = 0;
				k = 3;
			}
			for (int j = l; j < k; j++) {
				if (stateRegisters[0] == j - l) {
					g.drawImage(menuImages[0], menuX + (j - l) * menuCellWidth,
							y, 20);
					Sprite.drawClippedImage(g, menuImages[1], menuX + (j - l)
							* menuCellWidth + 3, y + 4, 28 * j, 0, 28, 14);
				} else {
					g.drawImage(menuImages[0], menuX + (j - l) * menuCellWidth,
							y - 5, 20);
					Sprite.drawClippedImage(g, menuImages[1], menuX + (j - l)
							* menuCellWidth + 3, y, 28 * j, 0, 28, 14);
				}
			}

			break;
		case 4:
			for (int h = 0; h < 4; h++) {
				if (stateRegisters[0] == h) {
					g.drawImage(menuImages[0], menuX + h * menuCellWidth, y, 20);
					Sprite.drawClippedImage(g, menuImages[1], menuX + h
							* menuCellWidth + 3, y + 2, 28 * h, 0, 28, 14);
				} else {
					g.drawImage(menuImages[0], menuX + h * menuCellWidth,
							y - 5, 20);
					Sprite.drawClippedImage(g, menuImages[1], menuX + h
							* menuCellWidth + 3, y, 28 * h, 0, 28, 14);
				}
			}

			break;
		}
		drawTalkBox(g);
		g.setColor(defaultTextColor);
		drawText(g, "请选择要执行的操作.", 5, bottomY + 5, 20);
	}

	/**
	 * Draws one raised cell at the top-left with label idx, as a header for the investigation and
	 * preview screens.
	 */
	public void drawMenuFrame(Graphics g, int idx) {
		int y = -5;
		int offset = 2;
		g.drawImage(menuImages[0], 0, y, 20);
		Sprite.drawClippedImage(g, menuImages[1], offset, 0, 28 * idx, 0, 28,
				14);
	}

	/**
	 * Draws the MO cursor. It animates only while it is over one of the listed regions, and
	 * otherwise rests on frame 0.
	 */
	private void drawSearchScreen(Graphics g) {
		drawMenuFrame(g, 0);
		cursor.paintFrame(g, cursorX, cursorY);
		boolean flag = false;
		for (int i = 0; i < hotspotIds.length; i++) {
			flag = false;
			if (hitTest(cursorX, cursorY, hotspotRects[hotspotIds[i]])) {
				cursor.update();
				flag = true;
				break;
			}
		}

		if (!flag) {
			cursor.setCurrentIndex(0);
		}
		drawTalkBox(g);
		g.setColor(defaultTextColor);
		drawText(g, "请选择要调查的物品.", 5, bottomY + 5, 20);
	}

	/**
	 * Draws the object panel centred above the talk box, with the title in yellow, the portrait,
	 * and visibleLines lines of text from scrollOffset. With showArrows, the left and right browse
	 * arrows are drawn too.
	 */
	private void drawPreviewBox(Graphics g, boolean showArrows) {
		int panelX = (screenWidth - objectImage.getWidth()) / 2;
		int panelY = (screenHeight - (screenHeight - bottomY) - objectImage
				.getHeight()) / 2;

		int drawnSaved = scrollOffset;
		drawMenuFrame(g, 3);
		g.drawImage(objectImage, panelX, panelY, 20);
		if (previewTitle != null && previewTitle.length() > 0) {
			g.setColor(255, 255, 0);
			drawText(g, previewTitle, panelX
					+ (objectImage.getWidth() - measureStringWidth(previewTitle))
					/ 2, (panelY + 3) - 2, 20);
		}
		drawTalkBox(g);
		if (previewText != null && previewText.length() > 0) {
			g.setColor(255, 255, 255);

			// For text without $ markup, text indexes and glyph counts are equal, so starting
			// drawnChars at the page start lets visibleChars stop the page at the end of the text.
			drawnChars = drawnSaved;
			visibleChars = measureLength(previewText);
			for (int i = 0; i < visibleLines; i++)
				drawnSaved = drawWrappedText(g, previewText, drawnSaved, 5,
						bottomY + (lineHeight + 2) * i + 5, wrapWidth);

		}
		// These values are what DOWN uses to turn the page; the down arrow shows only while glyphs
		// remain past this page.
		if (visibleChars - drawnSaved >= 0) {
			endVisible = visibleChars;
			endOffset = drawnSaved;
			if (visibleChars - drawnSaved > 0) {
				Sprite.drawClippedImage(g, arrowImages[0], screenWidth / 2 - 4,
						screenHeight - 7, 16, 0, 7, 8);
			}
		}
		if (portraitImage != null) {
			// The portrait is centred in an 86 by 44 area at (17, 28) inside the panel.
			g.drawImage(portraitImage, panelX + 17
					+ (86 - portraitImage.getWidth()) / 2, panelY + 28
					+ (44 - portraitImage.getHeight()) / 2, 20);
		}
		int btnX1 = 7 + panelX + 2;
		int btnX2 = 102 + panelX;
		int btnY = 34 + panelY + 10;
		if (showArrows) {
			Sprite.drawClippedImage(g, arrowImages[0], btnX1, btnY, 0, 0, 8, 8);
			Sprite.drawClippedImage(g, arrowImages[0], btnX2, btnY, 8, 0, 8, 8);
		}

		// Lets handlePageKey act only after the panel has been drawn once.
		talkBoxReady = true;
	}

	private void drawText(Graphics g, String text, int x, int y, int anchor) {
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Draws one line of text starting at textIndex and returns the index where the next line
	 * starts. It stops at maxWidth, at '$n', or when drawnChars reaches visibleChars. '$$' and
	 * '$"' draw their second character, and '$c' switches to a palette colour. Each run is drawn
	 * with a black shadow one pixel down and to the right.
	 */
	private int drawWrappedText(Graphics g, String text, int textIndex,
			int startX, int startY, int maxWidth) {
		int lineWidth = 0;
		int totalWidth = 0;
		int originalIndex = textIndex;
		StringBuffer lineBuffer = new StringBuffer();
		StringBuffer colorBuffer = new StringBuffer();
		while (drawnChars < visibleChars && totalWidth < maxWidth) {
			originalIndex = textIndex;

			char ch = text.charAt(textIndex);
			if (ch == '$') {
				textIndex++;
				ch = text.charAt(textIndex);
				switch (ch) {
				case '$':
				case '"':
					lineBuffer.append(ch);
					lineWidth += charWidth(ch);
					totalWidth += charWidth(ch);
					drawnChars++;
					textIndex++;
					continue;

				case 'c':
					// A colour change first draws the text collected so far in the old colour,
					// then moves startX past it.
					if (lineBuffer.length() > 0) {
						int oldColor = g.getColor();
						g.setColor(0);
						drawText(g, lineBuffer.toString(), startX + 1,
								startY + 1, 20);
						g.setColor(oldColor);

						drawText(g, lineBuffer.toString(), startX, startY, 20);
						lineBuffer.delete(0, lineBuffer.length());
						startX += lineWidth;
						lineWidth = 0;
					}
					colorBuffer.delete(0, colorBuffer.length());
					// Skip 'c' and the character after it, read the digits of the palette index,
					// then skip one closing character.
					textIndex += 2;
					for (char digit = text.charAt(textIndex); digit >= '0' && digit <= '9'; digit = text
							.charAt(textIndex)) {
						colorBuffer.append(digit);
						textIndex++;
					}
					g.setColor(palette[Integer.parseInt(colorBuffer.toString())]);
					textIndex++;
					continue;

				case 'n':
					if (lineBuffer.length() > 0) {
						int oldColor = g.getColor();
						g.setColor(0);
						drawText(g, lineBuffer.toString(), startX + 1,
								startY + 1, 20);
						g.setColor(oldColor);
						drawText(g, lineBuffer.toString(), startX, startY, 20);
					}
					textIndex++;
					return textIndex;

				// Any other letter is left at textIndex, so the next pass draws it as ordinary
				// text.
				default:
					continue;
				}
			}
			lineBuffer.append(ch);
			lineWidth += charWidth(ch);
			totalWidth += charWidth(ch);
			drawnChars++;
			textIndex++;
		}
		if (lineBuffer.length() > 0) {
			// The character that pushed the width past maxWidth is taken back, so it starts the
			// next line.
			if (totalWidth >= maxWidth) {
				lineBuffer.deleteCharAt(lineBuffer.length() - 1);
				textIndex = originalIndex;
				drawnChars--;
			}
			int oldColor = g.getColor();
			g.setColor(0);
			drawText(g, lineBuffer.toString(), startX + 1, startY + 1, 20);
			g.setColor(oldColor);
			drawText(g, lineBuffer.toString(), startX, startY, 20);
		}
		return textIndex;
	}

	/**
	 * Draws the main menu panel in the middle of the screen, showing up to maxVisibleItems rows
	 * from menuScroll with the cursor row highlighted.
	 */
	private void drawMainMenu(Graphics g) {
		int items = maxVisibleItems;
		if (menuItems.length < maxVisibleItems)
			items = menuItems.length;
		// Five rows, six 2-pixel gaps and 6 pixels of border; with lineHeight 14 this gives 70 +
		// 12 + 6 = 88.
		int boxHeight = lineHeight * items + 2 * (items + 1) + 3 * 2;
		int boxWidth = menuWidth + 2 * 2 + 3 * 2;
		int boxX = (screenWidth - boxWidth) / 2;
		int boxY = (screenHeight - boxHeight) / 2;
		GameUtil.drawPanel(g, boxX, boxY, boxWidth, boxHeight);
		int highlightHeight = lineHeight + 2;
		int highlightWidth = menuWidth + 2;
		int highlightX = boxX + 2 * 2;
		int highlightY = boxY + 2 * 2 + (menuCursor - menuScroll)
				* highlightHeight;
		// The highlight uses the complement of the colour that drawPanel left set.
		g.setColor(~g.getColor());
		g.fillRect(highlightX, highlightY, highlightWidth, highlightHeight);
		g.setColor(255, 255, 255);
		for (int l = 0; l < items; l++)
			drawText(g, menuItems[l + menuScroll], screenWidth / 2, boxY + 5
					+ (lineHeight + 2) * l, 17);

		// When there are more items than rows, the first paint sets the last visible index: 0 + 5
		// - 1 = 4.
		if (menuScroll + items < menuItems.length && menuLastVisible < 0) {
			menuLastVisible = (menuScroll + items) - 1;
		}
		if (menuScroll > 0)
			Sprite.drawClippedImage(g, arrowImages[1], boxX + boxWidth / 2 - 5,
					boxY - 4, 0, 0, 8, 8);
		if (menuLastVisible > 0 && menuLastVisible < menuItems.length - 1)
			Sprite.drawClippedImage(g, arrowImages[1], boxX + boxWidth / 2 - 5,
					(boxY + boxHeight) - 3, 0, 8, 8, 8);
	}

	/**
	 * Draws the T screen: the speaker panel above the talk box when there is a name, then up to
	 * three wrapped lines of dialogueText within the visibleChars budget.
	 */
	private void drawMessage(Graphics g) {
		int nameWidth = 0;
		if (speakerName != null)
			nameWidth = measureStringWidth(speakerName);
		int nameHeight = lineHeight + 2 + 3 * 2;
		int nameBoxWidth = nameWidth + 2 + 3 * 2;
		g.setFont(GameCanvas.font);
		if (nameWidth > 0) {
			int nameBoxY = nameY;
			GameUtil.drawPanel(g, BASE_OFFSET, nameBoxY, nameBoxWidth,
					nameHeight);
			g.setColor(0);
			drawText(g, speakerName, 5, nameBoxY + 5, 20);
			g.setColor(255, 255, 255);
			drawText(g, speakerName, 5 - 1, nameBoxY + 5 - 1, 20);
		}
		g.drawImage(talkBox, BASE_OFFSET, bottomY, 20);
		g.setColor(textColor);
		int k = 0;
		drawnChars = 0;
		for (int l = 0; l < 3; l++)
			if (dialogueText != null)
				k = drawWrappedText(g, dialogueText, k, 5, bottomY
						+ (lineHeight + 2) * l + 3, wrapWidth);

		// Glyphs remain after three lines, so record where the third line ended and the colour in
		// effect there, which lets FIRE continue from that point.
		if (drawnChars < visibleChars) {
			lastLineWidth = k;
			hasMoreText = true;
			savedTextColor = g.getColor();
		}
		if (!holdMessage) {
			if (textDone || hasMoreText) {
				// The arrow shows on every second paint: an even tick draws it and resets to 0,
				// and the increment below makes the next paint odd.
				if (blinkTick % 2 == 0) {
					Sprite.drawClippedImage(g, arrowImages[0],
							screenWidth / 2 - 4, screenHeight - 7, 16, 0, 7, 8);
					blinkTick = 0;
				}
			}
		}
		blinkTick++;
	}

	/**
	 * Makes one call for the current opcode. tick calls this on every frame while the line is
	 * current, so handlers that do not check frameCounter run once and set needRedraw straight
	 * away.
	 */
	private void executeOpcode() {
		switch (currentOpcode) {
		// START, PS, FI and Q only move on to the next line.
		case OP_START:
			redrawFrame();
			break;

		case OP_END:
			nextScript();
			break;

		case OP_PS:
			refreshScreen();
			break;

		case OP_PE:
			popCallFrame();
			break;

		case OP_CS:
			setBackColor();
			break;

		case OP_LP:
			loadPicture();
			break;

		case OP_B:
			setBackgroundPicture();
			break;

		case OP_P:
			showSpriteAt();
			break;

		case OP_HP:
			hidePicture();
			break;

		case OP_RP:
			removePicture();
			break;

		case OP_LA:
			loadAnimation();
			break;

		case OP_A:
			showAnimation();
			break;

		case OP_HA:
			hideAnimation();
			break;

		case OP_RA:
			removeAnimation();
			break;

		case OP_R1:
			clearPictures();
			break;

		case OP_R2:
			clearAnimations();
			break;

		case OP_R:
			resetAll();
			break;

		case OP_T:
			typeText();
			break;

		case OP_M:
			startMenuBar();
			break;

		case OP_O:
			showPreview();
			break;

		case OP_S:
			showChoiceStack();
			break;

		case OP_L:
			startSelectMenu();
			break;

		case OP_AS:
			startMenu();
			break;

		case OP_MO:
			startInvestigation();
			break;

		case OP_ADD:
			addToVariable();
			break;

		case OP_MIN:
			subtractFromVariable();
			break;

		case OP_ASS:
			assignVariable();
			break;

		case OP_INV:
			toggleFlag();
			break;

		case OP_G:
			gotoLine();
			break;

		case OP_IF:
			ifGoto();
			break;

		case OP_FI:
			redraw();
			break;

		case OP_W:
			waitTimer();
			break;

		case OP_CA:
			pushCallFrame();
			break;

		case OP_RE:
			popReturnFrame();
			break;

		case OP_PU:
			addChoice();
			break;

		case OP_PO:
			removeChoice();
			break;

		case OP_AK:
			enableShortcuts();
			break;

		case OP_CK:
			disableShortcuts();
			break;

		case OP_K:
			waitAnyKey();
			break;

		case OP_SK:
			startShake();
			break;

		case OP_UK:
			endShake();
			break;

		case OP_PL:
			playMusic();
			break;

		case OP_ST:
			stopSound();
			break;

		case OP_E:
			gameOver();
			break;

		case OP_Q:
			waitFrame();
			break;

		default:
			break;
		}
	}

	/**
	 * Reads the line at currentIndex from the main body or from the current block and moves past
	 * it, so currentIndex is always one beyond the running line.
	 */
	private void fetchNextLine() {
		if (currentBlock == -1) {
			currentLine = (String) scriptLines.elementAt(currentIndex);
			currentIndex++;
		} else {
			currentLine = (String) labelBlocks[currentBlock]
					.elementAt(currentIndex);
			currentIndex++;
		}
	}

	/**
	 * '1' and '0' are literals, and 'B n' reads a flag; anything else, including other single
	 * characters, is false.
	 */
	private boolean parseBool(String token) {
		if (token.compareTo("1") == 0)
			return true;

		if (token.compareTo("0") == 0)
			return false;

		if (token.length() > 1)
			if (token.charAt(0) == 'B') {
				String idxStr = token.substring(1);
				int idx = Integer.parseInt(idxStr);
				return boolVariables[idx];
			} else {
				return false;
			}

		return false;
	}

	/**
	 * Two numeric operands support =, <>, <, <=, > and >=, while two boolean operands support only
	 * =. A mix, such as 'I0 = B1', is false.
	 */
	private boolean compareCondition(String left, String op, String right) {
		if (isValueToken(left) && isValueToken(right)) {
			int valLeft = evalInt(left);
			int valRight = evalInt(right);
			if (op.compareTo("=") == 0) {
				if (valLeft == valRight)
					return true;
				return false;
			} else if (op.compareTo("<>") == 0) {
				if (valLeft != valRight)
					return true;
				return false;
			} else if (op.compareTo("<") == 0) {
				if (valLeft < valRight)
					return true;
				return false;
			} else if (op.compareTo("<=") == 0) {
				if (valLeft <= valRight)
					return true;
				return false;
			} else if (op.compareTo(">") == 0) {
				if (valLeft > valRight)
					return true;
				return false;
			} else if (op.compareTo(">=") == 0) {
				if (valLeft >= valRight)
					return true;
				return false;
			}
			return false;
		}

		if (isBoolToken(left) && isBoolToken(right)) {
			boolean boolLeft = parseBool(left);
			boolean boolRight = parseBool(right);
			if (op.compareTo("=") == 0) {
				if (boolLeft == boolRight)
					return true;
			} else {
				return false;
			}

			return false;
		}

		return false;
	}

	/**
	 * Estimates the wrapped line count from the total pixel width, skipping markup: total / width
	 * + 1. For example, 400 pixels at width 170 gives 3 lines.
	 */
	private int measureText(String text, int width) {
		int totalWidth = 0;
		int textLength = text.length();
		for (int i = 0; i < textLength; i++) {
			char ch = text.charAt(i);
			switch (ch) {
			case '$':
				i++;
				ch = text.charAt(i);
				switch (ch) {
				case '$':
				case '"':
					totalWidth += charWidth(ch);
					break;

				case 'c':
				case 'p':
					i += 2;
					for (ch = text.charAt(i); ch >= '0' && ch <= '9'; ch = text
							.charAt(i))
						i++;

					break;

				default:
					break;
				}
				break;

			default:
				totalWidth += charWidth(ch);
				break;
			}
		}

		return (totalWidth / width) + 1;
	}

	public int getGameAction() {
		return gameAction;
	}

	/**
	 * Literals are parsed directly, and the I, S, K and % prefixes read intVariables,
	 * stateRegisters, keyCodes and percentVariables. For example, 'S3' gives the AS choice and
	 * 'K12' gives -6. Any other token gives 0.
	 */
	private int evalInt(String token) {
		if (isInteger(token))
			return Integer.parseInt(token);

		if (token.length() > 1) {
			char type = token.charAt(0);
			if (type == 'I') {
				String idxStr = token.substring(1);
				int idx = Integer.parseInt(idxStr);
				return intVariables[idx];
			}
			if (type == 'S') {
				String idxStr = token.substring(1);
				int idx = Integer.parseInt(idxStr);
				return stateRegisters[idx];
			}
			if (type == 'K') {
				String idxStr = token.substring(1);
				int idx = Integer.parseInt(idxStr);
				return keyCodes[idx];
			}
			if (type == '%') {
				String idxStr = token.substring(1);
				int idx = Integer.parseInt(idxStr);
				return percentVariables[idx];
			}
			return 0;
		}

		return 0;
	}

	/**
	 * Evaluates a condition by operator precedence. Each comparison is three tokens collapsed into
	 * TOKEN_TRUE or TOKEN_FALSE; the resulting sequence, with TOKEN_END appended, is shifted onto
	 * condStack (which starts with TOKEN_END) and reduced by the precedence table. Success leaves
	 * END, result, END: 'I0>3&&B1=1' with I0 = 5 and B1 false reduces TRUE && FALSE to FALSE when
	 * END arrives.
	 */
	boolean evaluateCondition(String expr) {
		if (expr != null) {
			Vector postfix = new Vector();
			condStack.removeAllElements();
			condStack.addElement(new Integer(TOKEN_END));
			parsePos = 0;
			for (String token = nextToken(expr); token != null; token = nextToken(expr))
				if (isValueToken(token)) {
					if (compareCondition(token, nextToken(expr),
							nextToken(expr)))
						postfix.addElement(new Integer(TOKEN_TRUE));
					else
						postfix.addElement(new Integer(TOKEN_FALSE));
				} else if (isBoolToken(token)) {
					if (compareCondition(token, nextToken(expr),
							nextToken(expr)))
						postfix.addElement(new Integer(TOKEN_TRUE));
					else
						postfix.addElement(new Integer(TOKEN_FALSE));
				} else {
					int op = findOperator(token);
					postfix.addElement(new Integer(op));
				}

			postfix.addElement(new Integer(TOKEN_END));
			while (postfix.size() > 0) {
				int cmp = topOperator(condStack);
				int cur = ((Integer) postfix.elementAt(0)).intValue();
				if (cur != TOKEN_TRUE && cur != TOKEN_FALSE) {
					// Table value 0 reduces the top of the stack, 1 and 2 shift the incoming
					// operator, and 3 is a syntax error that makes the whole condition false.
					if (cmp >= 0) {
						switch (precedence[cmp][cur]) {
						case 0:
							if (!reduceStack())
								return false;
							continue;

						case 1:
						case 2:
							postfix.removeElementAt(0);
							condStack.addElement(new Integer(cur));
							continue;

						case 3:
							return false;

						default:
							continue;
						}
					}
					return false;
				}
				// Operands are always shifted.
				postfix.removeElementAt(0);
				condStack.addElement(new Integer(cur));
			}
			if (condStack.size() == 3) {
				if (((Integer) condStack.elementAt(1)).intValue() == TOKEN_TRUE)
					return true;
				if (((Integer) condStack.elementAt(1)).intValue() == TOKEN_FALSE)
					return false;
				return false;
			}
			return false;
		}
		return false;
	}

	/**
	 * Reads one token from the line at parsePos and advances parsePos. There is no bounds check,
	 * so every line must end in '\r'. loadScriptFile keeps that '\r', and ifGoto appends one to
	 * its condition. Reaching '\r' returns null, which marks the end of the line for the callers.
	 */
	private String nextToken(String text) {
		StringBuffer buf = new StringBuffer();
		for (; text.charAt(parsePos) == ' ' || text.charAt(parsePos) == '\t'; parsePos++)
			;
		switch (text.charAt(parsePos)) {
		case '\r':
			return null;

		// Two-character operators are read greedily: '<=' and '<>' here, '>=', '&&' and '||'
		// below.
		case '<':
			parsePos++;
			if (text.charAt(parsePos) == '=') {
				parsePos++;
				buf.append("<=");
			} else if (text.charAt(parsePos) == '>') {
				parsePos++;
				buf.append("<>");
			} else {
				buf.append('<');
			}
			break;

		case '>':
			parsePos++;
			if (text.charAt(parsePos) == '=') {
				parsePos++;
				buf.append(">=");
			} else {
				buf.append('>');
			}
			break;

		case '=':
			parsePos++;
			buf.append('=');
			break;

		case '(':
			parsePos++;
			buf.append('(');
			break;

		case ')':
			parsePos++;
			buf.append(')');
			break;

		case '!':
			parsePos++;
			buf.append('!');
			break;

		case '&':
			parsePos++;
			if (text.charAt(parsePos) == '&') {
				parsePos++;
				buf.append("&&");
			} else {
				buf.append('&');
			}
			break;

		case '|':
			parsePos++;
			if (text.charAt(parsePos) == '|') {
				parsePos++;
				buf.append("||");
			} else {
				buf.append('|');
			}
			break;

		case '"':
			parsePos++;
			buf.append('"');
			break;

		case '[':
			parsePos++;
			buf.append('[');
			break;

		case ']':
			parsePos++;
			buf.append(']');
			break;
		}
		// Single punctuation is returned on its own.
		if (buf.length() > 0)
			return buf.toString();
		buf.delete(0, buf.length());
		// Otherwise a word runs up to the next blank, operator, quote, bracket or '\r'. For
		// example, 'I0>=3' reads as 'I0', '>=' and '3'.
		while (text.charAt(parsePos) != ' ' && text.charAt(parsePos) != '\t'
				&& text.charAt(parsePos) != '>'
				&& text.charAt(parsePos) != '<'
				&& text.charAt(parsePos) != '='
				&& text.charAt(parsePos) != '"'
				&& text.charAt(parsePos) != '['
				&& text.charAt(parsePos) != ']'
				&& text.charAt(parsePos) != '('
				&& text.charAt(parsePos) != ')'
				&& text.charAt(parsePos) != '!'
				&& text.charAt(parsePos) != '&'
				&& text.charAt(parsePos) != '|'
				&& text.charAt(parsePos) != '\r') {
			buf.append(text.charAt(parsePos));
			parsePos++;
		}
		return buf.toString();
	}

	/**
	 * Clears the preview, then fills the title, text and portrait from data row index; an index
	 * out of range leaves all three null.
	 */
	private void loadPreview(int index) {
		previewTitle = null;
		previewText = null;
		portraitImage = null;
		if (index >= 0 && index < dataTable.length) {
			previewTitle = dataTable[index][0];
			previewText = dataTable[index][1];
			String face = dataTable[index][2];
			if (face != null && face.length() > 0)
				portraitImage = GameUtil.loadImage(face, false);
		}
	}

	/**
	 * Counts displayable glyphs. '$$' and '$"' count one, '$c' and '$p' with their digits count
	 * none, and any other '$' escape also counts none.
	 */
	private int measureLength(String text) {
		if (text == null)
			return 0;
		int length = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '$') {
				i++;
				switch (text.charAt(i)) {
				case 'c':
				case 'p':
					i += 2;
					for (char ch = text.charAt(i); ch >= '0' && ch <= '9'; ch = text
							.charAt(i))
						i++;

					break;

				case '$':
				case '"':
					length++;
					break;
				}
			} else {
				length++;
			}
		}

		return length;
	}

	private void parseScript() {
		String token;
		parsePos = 0;
		int colorNum = Integer.parseInt(nextToken((String) scriptLines
				.elementAt(0)));

		int menuNum = Integer.parseInt(nextToken((String) scriptLines
				.elementAt(0)));

		int regionNum = Integer.parseInt(nextToken((String) scriptLines
				.elementAt(0)));

		int pictureNum = Integer.parseInt(nextToken((String) scriptLines
				.elementAt(0)));

		int animNum = Integer.parseInt(nextToken((String) scriptLines
				.elementAt(0)));

		int intVarNum = Integer.parseInt(nextToken((String) scriptLines
				.elementAt(0)));

		int boolVarNum = Integer.parseInt(nextToken((String) scriptLines
				.elementAt(0)));

		int stringVarNum = Integer.parseInt(nextToken((String) scriptLines
				.elementAt(0)));

		int dataNum = Integer.parseInt(nextToken((String) scriptLines
				.elementAt(0)));

		int choiceNum = Integer.parseInt(nextToken((String) scriptLines
				.elementAt(0)));

		int labelNum = Integer.parseInt(nextToken((String) scriptLines
				.elementAt(0)));

		scriptLines.removeElementAt(0);
		if (colorNum > 0)
			palette = new int[colorNum];
		if (menuNum > 0)
			menuParams = new int[menuNum][5];
		if (regionNum > 0)
			hotspotRects = new int[regionNum][4];
		if (pictureNum > 0)
			pictures = new ScriptPicture[pictureNum];
		for (int pi = 0; pi < pictureNum; pi++)
			pictures[pi] = null;

		if (animNum > 0)
			animations = new ScriptAnimation[animNum];
		for (int ai = 0; ai < animNum; ai++)
			animations[ai] = null;

		if (intVarNum > 0)
			intVariables = new int[intVarNum];
		if (boolVarNum > 0)
			boolVariables = new boolean[boolVarNum];
		if (stringVarNum > 0)
			stringVariables = new String[stringVarNum];
		if (dataNum > 0)
			dataTable = new String[dataNum][3];
		if (choiceNum > 0)
			choiceLists = new Vector[choiceNum];

		for (int ci = 0; ci < choiceNum; ci++)
			choiceLists[ci] = new Vector();
		if (labelNum > 0)
			labelBlocks = new Vector[labelNum];
		for (int li = 0; li < labelNum; li++)
			labelBlocks[li] = new Vector();
		int dataIdx = 0;
		int stringVarIdx = 0;
		int labelIdx = 0;
		for (; scriptLines.size() > 0; scriptLines.removeElementAt(0)) {
			String lastLine = (String) scriptLines.elementAt(0);
			if (lastLine.charAt(0) != '#') {
				System.gc();
				return;
			}
			switch (lastLine.charAt(1)) {
			case 'C':
				parsePos = 0;
				nextToken((String) scriptLines.elementAt(0));
				for (int i = 0; i < colorNum; i++) {
					int colorValue = 0;
					// Three numbers pack into 0xRRGGBB; for example, 255 128 0 gives 0xFF8000.
					colorValue += Integer.parseInt(nextToken((String) scriptLines
							.elementAt(0))) << 16;
					colorValue += Integer.parseInt(nextToken((String) scriptLines
							.elementAt(0))) << 8;
					colorValue += Integer.parseInt(nextToken((String) scriptLines
							.elementAt(0)));
					palette[i] = colorValue;
				}

				break;

			case 'M':
				parsePos = 0;
				nextToken((String) scriptLines.elementAt(0));
				for (int i = 0; i < menuNum; i++) {
					menuParams[i][0] = Integer.parseInt(nextToken((String) scriptLines
							.elementAt(0)));
					int mapIdx = Integer.parseInt(nextToken((String) scriptLines
							.elementAt(0)));
					menuParams[i][1] = keyCodes[mapIdx];
					mapIdx = Integer.parseInt(nextToken((String) scriptLines
							.elementAt(0)));
					menuParams[i][2] = keyCodes[mapIdx];
					mapIdx = Integer.parseInt(nextToken((String) scriptLines
							.elementAt(0)));
					menuParams[i][3] = keyCodes[mapIdx];
					token = nextToken((String) scriptLines.elementAt(0));
					// A '-' in the last key field stores -1.
					if (token.charAt(0) == '-') {
						menuParams[i][4] = -1;
					} else {
						mapIdx = Integer.parseInt(token);
						menuParams[i][4] = keyCodes[mapIdx];
					}
				}

				break;

			case 'R':
				parsePos = 0;
				nextToken((String) scriptLines.elementAt(0));
				for (int i = 0; i < regionNum; i++) {
					hotspotRects[i][0] = Integer.parseInt(nextToken((String) scriptLines
							.elementAt(0)));
					hotspotRects[i][1] = Integer.parseInt(nextToken((String) scriptLines
							.elementAt(0)));
					hotspotRects[i][2] = Integer.parseInt(nextToken((String) scriptLines
							.elementAt(0)));
					hotspotRects[i][3] = Integer.parseInt(nextToken((String) scriptLines
							.elementAt(0)));
				}

				break;

			// One string per '#S' line, filled in order.
			case 'S':
				parsePos = 0;
				nextToken((String) scriptLines.elementAt(0));
				stringVariables[stringVarIdx] = readString((String) scriptLines
						.elementAt(0));
				stringVarIdx++;
				break;

			// One data row per '#O' line: title, text and portrait image name.
			case 'O':
				parsePos = 0;
				nextToken((String) scriptLines.elementAt(0));
				dataTable[dataIdx][0] = readString((String) scriptLines
						.elementAt(0));
				dataTable[dataIdx][1] = readString((String) scriptLines
						.elementAt(0));
				dataTable[dataIdx][2] = readString((String) scriptLines
						.elementAt(0));
				dataIdx++;
				break;

			// '#TC' sets the default text colour and '#TS' the text speed. The number after '#TL'
			// is parsed, so it must be numeric, but it is not kept.
			case 'T':
				parsePos = 0;
				if (lastLine.charAt(2) == 'C') {
					nextToken((String) scriptLines.elementAt(0));
					defaultTextColor = Integer.parseInt(nextToken((String) scriptLines
							.elementAt(0))) << 16;
					defaultTextColor += Integer.parseInt(nextToken((String) scriptLines
							.elementAt(0))) << 8;
					defaultTextColor += Integer.parseInt(nextToken((String) scriptLines
							.elementAt(0)));
					textColor = defaultTextColor;
				} else if (lastLine.charAt(2) == 'S') {
					nextToken((String) scriptLines.elementAt(0));
					textSpeed = Integer.parseInt(nextToken((String) scriptLines
							.elementAt(0)));
				} else if (lastLine.charAt(2) == 'L') {
					nextToken((String) scriptLines.elementAt(0));
					Integer.parseInt(nextToken((String) scriptLines
							.elementAt(0)));
				}
				break;

			case 'B':
				parsePos = 0;
				nextToken((String) scriptLines.elementAt(0));
				for (int i = 0; i < boolVarNum; i++)
					if (nextToken((String) scriptLines.elementAt(0)).charAt(0) == '1') {
						boolVariables[i] = true;
					} else {
						boolVariables[i] = false;
					}

				break;

			case 'I':
				parsePos = 0;
				nextToken((String) scriptLines.elementAt(0));
				for (int i = 0; i < intVarNum; i++) {
					intVariables[i] = Integer.parseInt(nextToken((String) scriptLines
							.elementAt(0)));
				}

				break;

			// A block keeps its header line minus '#', then every plain line up to the next '#'
			// line. A '#PE' line closes the block and moves on to the next block index; the loop
			// update removes that closing '#' line either way.
			case 'P':
				labelBlocks[labelIdx].addElement(lastLine.substring(1));
				scriptLines.removeElementAt(0);
				for (lastLine = (String) scriptLines.elementAt(0); lastLine
						.charAt(0) != '#'; lastLine = (String) scriptLines
						.elementAt(0)) {
					labelBlocks[labelIdx].addElement(lastLine);
					scriptLines.removeElementAt(0);
				}

				if (lastLine.charAt(1) == 'P' && lastLine.charAt(2) == 'E') {
					labelBlocks[labelIdx].addElement(lastLine.substring(1));
					labelIdx++;
				}
				break;
			}
		}
	}

	/**
	 * Reads a string argument. A number is an index into stringVariables, and a double-quoted run
	 * is taken literally up to the next unescaped quote. Any other token, an index out of range or
	 * a missing closing quote returns null and restores parsePos. '$' keeps itself and the next
	 * character, so '$"' stays inside the string for drawWrappedText.
	 */
	private String readString(String line) {
		StringBuffer ret = new StringBuffer();
		int textLen = line.length();
		boolean isEscape = false;
		int oldPos = parsePos;
		String token = nextToken(line);
		if (isInteger(token)) {
			int idx = Integer.parseInt(token);
			if (idx >= 0 && idx < stringVariables.length) {
				return stringVariables[idx];
			} else {
				parsePos = oldPos;
				return null;
			}
		}
		parsePos = oldPos;
		for (; line.charAt(parsePos) == ' ' || line.charAt(parsePos) == '\t'; parsePos++)
			;
		if (line.charAt(parsePos) == '"') {
			for (int i = parsePos + 1; i < textLen; i++) {
				if (isEscape) {
					ret.append(line.charAt(i));
					isEscape = false;
					continue;
				}
				if (line.charAt(i) == '"') {
					parsePos = i + 1;
					return ret.toString();
				}
				if (line.charAt(i) == '$') {
					isEscape = true;
					ret.append(line.charAt(i));
				} else {
					ret.append(line.charAt(i));
				}
			}

			parsePos = oldPos;
			return null;
		}
		parsePos = oldPos;
		return null;
	}

	/**
	 * Returns the topmost operator code from 0 to 6, skipping TRUE and FALSE operands, or -1 if
	 * there is none.
	 */
	private int topOperator(Vector stack) {
		for (int i = stack.size() - 1; i >= 0; i--) {
			int op = ((Integer) stack.elementAt(i)).intValue();
			if (op >= 0 && op <= 6)
				return op;
		}

		return -1;
	}

	public void stopMusic() {
		if (game.soundPlayer != null) {
			game.soundPlayer.stop();
		}
	}

	/**
	 * '1', '0' and any longer token starting with 'B' count as boolean.
	 */
	private boolean isBoolToken(String token) {
		if (token.compareTo("1") == 0 || token.compareTo("0") == 0)
			return true;
		if (token.length() > 1)
			if (token.charAt(0) == 'B')
				return true;
			else
				return false;
		return false;
	}

	/**
	 * An optional leading '-' followed only by digits. '-' on its own, the empty string and null
	 * are false.
	 */
	boolean isInteger(String s) {
		if (s == null)
			return false;
		int len = s.length();
		int i = 0;
		if (len <= 0)
			return false;
		if (len > 1 && s.charAt(0) == '-')
			i = 1;
		for (; i < len; i++)
			if (s.charAt(i) < '0' || s.charAt(i) > '9')
				return false;

		return true;
	}

	/**
	 * Integers and names starting with I, S, K or % count as numeric. This means '1' and '0' take
	 * the numeric path in evaluateCondition before the boolean test is tried.
	 */
	private boolean isValueToken(String token) {
		if (isInteger(token))
			return true;
		if (token.length() > 1)
			if (token.charAt(0) == 'I' || token.charAt(0) == 'S'
					|| token.charAt(0) == 'K' || token.charAt(0) == '%')
				return true;
			else
				return false;
		return false;
	}

	/**
	 * Soft key -6 opens the main menu and '0' opens the choice-list browser. Both work only when
	 * the running command is set up (lineReady) and AK has not been cancelled by CK. Otherwise the
	 * key goes to the current command's handler.
	 */
	public void onKeyPressed(int key) {
		try {

			// The game action comes from the public field, so the caller must set gameAction for
			// this key before the call.
			int gameAction = getGameAction();
			if (screenState == SCREEN_RUNNING) {
				// shortcutsEnabled is toggled by the AK and CK commands. It gates only these two
				// shortcuts.
				if (shortcutsEnabled && lineReady) {
					// '0' opens the list browser at list 0, item 0. The text counters are backed
					// up so that handleListKey can restore them on return.
					if (choiceLists != null && choiceLists.length > 0
							&& key == '0' && screenState != SCREEN_LIST) {
						System.out.println("showStack");
						screenState = SCREEN_LIST;
						resetScriptCounters();
						backupCounters();
						choiceList = 0;
						listIndex = 0;
						if (choiceLists != null
								&& choiceLists[choiceList].size() > 0)
							loadPreview(((Integer) choiceLists[choiceList]
									.elementAt(listIndex)).intValue());
						return;
					}
					if (key == GameCanvas.SOFT_KEY_LEFT) {
						screenState = SCREEN_MAIN_MENU;
						menuCursor = 0;
						menuScroll = 0;
						menuLastVisible = -1;
						return;
					}
				}
				// Any other key goes to the running command's handler, chosen by opcode.
				switch (currentOpcode) {
				case OP_T:
					handleTextKey(key, gameAction);
					break;

				case OP_M:
					handleMenuNav(key, gameAction);
					break;

				case OP_O:
					handlePageKey(key, gameAction);
					break;

				case OP_S:
					handleChoiceKey(key, gameAction);
					break;

				case OP_L:
					handleSelectMenuKey(key, gameAction);
					break;

				case OP_AS:
					handleMenuKey(key, gameAction);
					break;

				case OP_MO:
					handleMapKey(key, gameAction);
					break;

				case OP_K:
					setKeyState(key, gameAction);
					break;

				default:
					break;
				}
			} else if (screenState == SCREEN_MAIN_MENU) {
				handleMainMenuKey(key, gameAction);
			} else if (screenState == SCREEN_LIST) {
				handleListKey(key, gameAction);
			} else if (screenState == SCREEN_SOUND) {
				handleSoundKey(key, gameAction);
			}
		} catch (Exception e) {
			System.out.println("keyPressed " + e);
		}
	}

	/**
	 * Releasing any key stops the MO cursor.
	 */
	public void onKeyReleased(int key) {
		try {
			if (screenState == SCREEN_RUNNING && currentOpcode == OP_MO) {
				heldKey = 0;
			}
		} catch (Exception e) {
			System.out.println("keyRelease " + e);
		}
	}

	/**
	 * Moves the cursor 5 pixels per frame in the held direction, keeping x between 0 and
	 * screenWidth - 1 and y between 0 and bottomY.
	 */
	private void moveCursor() {
		switch (heldKey) {
		case Canvas.UP:
			if (cursorY >= 5)
				cursorY -= 5;
			break;

		case Canvas.LEFT:
			if (cursorX >= 5)
				cursorX -= 5;
			break;

		case Canvas.RIGHT:
			if (cursorX <= screenWidth - 6)
				cursorX += 5;
			break;

		case Canvas.DOWN:
			if (cursorY <= bottomY - 5)
				cursorY += 5;
			break;

		default:
			break;
		}
	}

	/**
	 * K ends on any key: S5 gets the key code and S6 the game action, for the script to test.
	 */
	private void setKeyState(int keyCode, int gameAction) {
		stateRegisters[5] = keyCode;
		stateRegisters[6] = gameAction;
		needRedraw = true;
	}

	/**
	 * Choice-list browser. '0' moves to the next list, soft key -7 goes back to the script, LEFT
	 * and RIGHT wrap, DOWN pages the preview.
	 */
	private void handleListKey(int keyCode, int gameAction) {
		if (keyCode != '0' && keyCode != GameCanvas.SOFT_KEY_RIGHT
				&& gameAction != Canvas.LEFT && gameAction != Canvas.RIGHT
				&& gameAction != Canvas.UP && gameAction != Canvas.DOWN)
			return;
		int categories = choiceLists.length;
		// Size of the list currently in view, taken before any switch to another list.
		int cat = choiceLists[choiceList].size();
		boolean flag = false;
		// With a single list, '0' falls through to the move keys below.
		if (keyCode == '0' && categories > 1) {
			choiceList = (choiceList + 1) % categories;
			listIndex = 0;
			if (choiceLists != null && choiceLists[choiceList].size() > 0)
				loadPreview(((Integer) choiceLists[choiceList]
						.elementAt(listIndex)).intValue());
			return;
		}
		if (keyCode == GameCanvas.SOFT_KEY_RIGHT) {

			restoreCounters();
			resetScriptCounters();
			screenState = SCREEN_RUNNING;
			return;
		}
		int n;
		// An empty list ignores the movement keys.
		if (cat > 0) {
			switch (gameAction) {
			case Canvas.LEFT:
				n = listIndex;
				// Wraps around: from 0 in a list of 4, LEFT gives (0 + 4 - 1) % 4 = 3.
				listIndex = (listIndex + cat - 1) % cat;
				if (listIndex != n) {
					flag = true;
					resetScriptCounters();
				}
				break;

			case Canvas.RIGHT:
				n = listIndex;
				listIndex = (listIndex + 1) % cat;
				if (listIndex != n) {
					flag = true;
					resetScriptCounters();
				}
				break;

			case Canvas.DOWN:
				// The next page starts where the last drawn page ended; past the end, it returns
				// to the first page.
				scrollOffset = endOffset;
				if (endVisible - scrollOffset <= 0)
					resetScriptCounters();
				break;
			}
			if (choiceLists != null && choiceLists[choiceList].size() > 0
					&& flag)
				loadPreview(((Integer) choiceLists[choiceList]
						.elementAt(listIndex)).intValue());
		}
	}

	/**
	 * AS keys. UP and DOWN move S3, and scroll the window once lastItem is known. FIRE advances
	 * with S3 as the 0-based choice, and the SOFT_KEY_RIGHT case cancels only when the C flag was
	 * given.
	 */
	private void handleMenuKey(int keyCode, int gameAction) {
		int count = choiceTexts.length;
		switch (gameAction) {
		case GameCanvas.SOFT_KEY_RIGHT:
			if (cancelable) {
				stateRegisters[3] = -1;
				needRedraw = true;
			}
			break;

		case Canvas.UP:
			if (stateRegisters[3] > 0)
				stateRegisters[3]--;
			// The window slides up one row when the selection leaves it at the top.
			if (lastItem > 0
					&& (stateRegisters[3] < firstItem && firstItem > 0)) {
				firstItem--;
				lastItem--;
			}
			break;

		case Canvas.DOWN:
			if (stateRegisters[3] < count - 1)
				stateRegisters[3]++;
			// The window slides down one row when the selection passes lastItem.
			if (lastItem > 0
					&& (stateRegisters[3] > lastItem && lastItem < count - 1)) {
				firstItem++;
				lastItem++;
			}
			break;

		case Canvas.FIRE:
			needRedraw = true;
			break;

		default:
			break;
		}
	}

	/**
	 * L keys. FIRE turns the visible row in S2 into the original option index before advancing,
	 * and the SOFT_KEY_RIGHT case stores -1.
	 */
	private void handleSelectMenuKey(int keyCode, int gameAction) {
		if (optionTexts == null)
			return;
		int count = optionTexts.length;
		switch (gameAction) {
		case GameCanvas.SOFT_KEY_RIGHT:
			stateRegisters[2] = -1;
			needRedraw = true;
			break;

		case Canvas.UP:
			if (stateRegisters[2] > 0)
				stateRegisters[2]--;
			if (lastOption > 0
					&& (stateRegisters[2] < firstOption && firstOption > 0)) {
				firstOption--;
				lastOption--;
			}
			break;

		case Canvas.DOWN:
			if (stateRegisters[2] < count - 1)
				stateRegisters[2]++;
			if (lastOption > 0
					&& (stateRegisters[2] > lastOption && lastOption < count - 1)) {
				firstOption++;
				lastOption++;
			}
			break;

		case Canvas.FIRE:
			// For example, with optionIndexes {0, 2}, choosing the second visible row stores 2.
			stateRegisters[2] = optionIndexes[stateRegisters[2]];
			needRedraw = true;
			break;

		default:
			break;
		}
	}

	/**
	 * M keys. LEFT and RIGHT wrap S0 over the cells, and FIRE advances with S0 as the chosen cell
	 * position.
	 */
	private void handleMenuNav(int keyCode, int gameAction) {
		int count;

		if (menuParams[menuIndex][0] == 0)
			count = 2;
		else if (menuParams[menuIndex][0] == 1)
			count = 3;
		else
			count = menuParams[menuIndex][0];
		switch (gameAction) {
		case Canvas.LEFT:
			stateRegisters[0] = (stateRegisters[0] + count - 1) % count;
			break;

		case Canvas.RIGHT:
			stateRegisters[0] = (stateRegisters[0] + 1) % count;
			break;

		case Canvas.FIRE:
			needRedraw = true;
			break;
		}
	}

	/**
	 * MO keys. A new key counts only after the last one has been released. FIRE stores the index
	 * within hotspotIds of the first region under the cursor, or the list length when there is
	 * none, and remembers the cursor for the next MO; cancel stores -1 and forgets it.
	 */
	private void handleMapKey(int keyCode, int gameAction) {
		if (heldKey != 0)
			return;
		// Every accepted key, FIRE included, stays held until release, and the held value also
		// drives moveCursor.
		heldKey = gameAction;
		switch (gameAction) {
		case GameCanvas.SOFT_KEY_RIGHT:
			stateRegisters[4] = -1;
			savedCursorX = 0;
			savedCursorY = 0;
			needRedraw = true;
			break;

		case Canvas.FIRE:
			stateRegisters[4] = hotspotIds.length;
			for (int i = 0; i < hotspotIds.length; i++)
				if (hitTest(cursorX, cursorY, hotspotRects[hotspotIds[i]])) {
					stateRegisters[4] = i;
					break;
				}

			savedCursorX = cursorX;
			savedCursorY = cursorY;
			needRedraw = true;
			break;

		default:
			break;
		}
	}

	/**
	 * O: once the panel has been drawn, any key clears the preview and advances the script.
	 */
	private void handlePageKey(int keyCode, int gameAction) {
		if (!talkBoxReady)
			return;
		previewTitle = null;
		previewText = null;
		portraitImage = null;
		needRedraw = true;
		switch (gameAction) {
		case Canvas.DOWN:
			scrollOffset = endOffset;
			if (endVisible - scrollOffset <= 0)
				resetScriptCounters();
			break;

		default:
			break;
		}
	}

	/**
	 * S keys. '0' moves to the next list, LEFT and RIGHT wrap within the list, and DOWN pages the
	 * text. FIRE or the left soft key stores the data row in view in S1 and advances, and the
	 * right soft key stores -1. While browsing, S1 holds the position in the list rather than the
	 * row.
	 */
	private void handleChoiceKey(int keyCode, int gameAction) {
		if (gameAction != Canvas.LEFT && gameAction != Canvas.RIGHT && gameAction != Canvas.FIRE
				&& gameAction != Canvas.UP && gameAction != Canvas.DOWN
				&& gameAction != GameCanvas.SOFT_KEY_LEFT
				&& gameAction != GameCanvas.SOFT_KEY_RIGHT && keyCode != '0')
			return;
		Vector current = choiceLists[choiceList];
		int count = current.size();
		boolean flag = false;
		if (keyCode == '0') {
			choiceList = (choiceList + 1) % choiceLists.length;
			current = choiceLists[choiceList];
			stateRegisters[1] = 0;
			flag = true;
			resetScriptCounters();
		} else {
			switch (gameAction) {
			case GameCanvas.SOFT_KEY_LEFT:
			case Canvas.FIRE:
				stateRegisters[1] = choiceId;
				restoreCounters();
				resetScriptCounters();
				needRedraw = true;
				break;

			case GameCanvas.SOFT_KEY_RIGHT:
				stateRegisters[1] = -1;
				restoreCounters();
				resetScriptCounters();
				needRedraw = true;
				break;

			case Canvas.LEFT:
				int old = stateRegisters[1];
				stateRegisters[1] = (stateRegisters[1] + count - 1) % count;
				if (old != stateRegisters[1]) {
					flag = true;
					resetScriptCounters();
				}
				break;

			case Canvas.RIGHT:
				old = stateRegisters[1];
				stateRegisters[1] = (stateRegisters[1] + 1) % count;
				if (old != stateRegisters[1]) {
					flag = true;
					resetScriptCounters();
				}
				break;

			case Canvas.DOWN:
				scrollOffset = endOffset;
				if (endVisible - scrollOffset <= 0)
					resetScriptCounters();
				break;

			default:
				break;
			}
		}
		// After a move, look up the row at the new position and preview it.
		if (flag) {
			choiceId = ((Integer) current.elementAt(stateRegisters[1]))
					.intValue();
			if (choiceId >= 0)
				loadPreview(choiceId);
		}
	}

	/**
	 * T: FIRE shows the next part of an overflowing text, or ends a text that is fully typed.
	 */
	private void handleTextKey(int keyCode, int gameAction) {
		if (gameAction != Canvas.FIRE)
			return;
		if (hasMoreText) {
			visibleChars = 0;

			// Drop the part already shown and type the rest from its first glyph; the colour in
			// effect at the cut carries over.
			dialogueText = dialogueText.substring(lastLineWidth);
			textColor = savedTextColor;
			hasMoreText = false;
			lineReady = false;
		} else if (textDone) {
			needRedraw = true;
		}
	}

	/**
	 * Sound screen. LEFT sets the volume to 0 and RIGHT sets it to 9, applied at once as player
	 * volume 0 or 90. Confirm saves the setting, pauses or resumes playback and returns to the
	 * main menu; cancel restores the volume found on entry.
	 */
	private void handleSoundKey(int keyCode, int gameAction) {
		// remember the volume on entry so cancel can restore it
		if (volumePending) {
			savedSoundVolume = GameUtil.soundVolume;
			volumePending = false;
		}
		switch (gameAction) {
		case GameCanvas.SOFT_KEY_LEFT:
		case Canvas.FIRE:
			GameUtil.saveSoundSetting();
			volumePending = true;
			// On confirm, the slider images are dropped; runMenuAction loads them again on the
			// next visit.
			menuImages[2] = null;
			menuImages[3] = null;
			if (GameUtil.soundVolume == 0) {
				game.soundPlayer.setPaused(true);
			} else {
				game.soundPlayer.setPaused(false);
				playAudio();
			}
			screenState = SCREEN_MAIN_MENU;
			break;

		case GameCanvas.SOFT_KEY_RIGHT:
			GameUtil.soundVolume = savedSoundVolume;
			game.soundPlayer.setVolume(GameUtil.soundVolume * 10);
			volumePending = true;
			screenState = SCREEN_MAIN_MENU;
			break;

		case Canvas.LEFT:
			if (GameUtil.soundVolume > 0) {
				GameUtil.soundVolume = 0;
				game.soundPlayer.setVolume(GameUtil.soundVolume * 10);
			}
			break;

		case Canvas.RIGHT:
			if (GameUtil.soundVolume < 9) {
				GameUtil.soundVolume = 9;
				game.soundPlayer.setVolume(GameUtil.soundVolume * 10);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Main menu keys. UP from the top wraps to the last item and scrolls so that the last five
	 * items show, and DOWN from the bottom wraps to the first. With six items, UP at 0 gives
	 * cursor 5, menuScroll 1 and menuLastVisible 5.
	 */
	private void handleMainMenuKey(int keyCode, int gameAction) {
		int menuLen = menuItems.length;
		int maxVisible = maxVisibleItems;
		if (menuLen < maxVisibleItems)
			maxVisible = menuLen;
		switch (gameAction) {
		case GameCanvas.SOFT_KEY_LEFT:
		case Canvas.FIRE:
			runMenuAction(menuCursor);
			break;

		case GameCanvas.SOFT_KEY_RIGHT:
			screenState = SCREEN_RUNNING;
			break;

		case Canvas.UP:
			if (menuCursor > 0) {
				menuCursor--;
			} else {
				menuCursor = menuLen - 1;
				menuScroll = menuLen - maxVisible;
				menuLastVisible = menuLen - 1;
			}
			// Scroll up one row when the cursor leaves the window at the top.
			if (menuLastVisible > 0
					&& (menuCursor < menuScroll && menuScroll > 0)) {
				menuScroll--;
				menuLastVisible--;
			}
			break;

		case Canvas.DOWN:
			if (menuCursor < menuLen - 1) {
				menuCursor++;
			} else {
				menuCursor = 0;
				menuScroll = 0;
				menuLastVisible = -1;
			}
			// Scroll down one row when the cursor passes the last visible item.
			if (menuLastVisible > 0
					&& (menuCursor > menuLastVisible && menuLastVisible < menuLen - 1)) {
				menuScroll++;
				menuLastVisible++;
			}
			break;

		default:
			break;
		}
	}

	private void runMenuAction(int idx) {
		switch (idx) {
		case 0:
			screenState = SCREEN_RUNNING;
			break;

		case 1:
			// The help form replaces this screen on the display.
			HelpForm help = new HelpForm(game, true);
			Display.getDisplay(Midlet.instance).setCurrent(help);
			break;

		case 2:
			saveGame();
			screenState = SCREEN_RUNNING;
			break;

		case 3:
			// Loading runs on its own thread and sets SCREEN_RUNNING when it finishes.
			loadGame();
			break;

		case 4:
			GameUtil.loadSoundSetting(game);
			menuImages[2] = GameUtil.loadImage("menu2.png", false);
			menuImages[3] = GameUtil.loadImage("menu3.png", false);
			screenState = SCREEN_SOUND;
			break;

		case 5:
			quitRequested = true;
			break;

		default:
			break;
		}
	}

	/**
	 * Paints one frame for the current screenState. In SCREEN_RUNNING the order is shake offset,
	 * background, picture queue, animation queue, talk box, held message, then the running
	 * command's interface. The list, main menu and sound screens draw over the background instead.
	 */
	public void paintScene(Graphics g) {
		g.setFont(menuFont);
		g.setClip(0, 0, screenWidth, screenHeight);
		if (loading) {
			return;
		}
		if (screenState == SCREEN_RUNNING) {
			int oldTranX = g.getTranslateX();
			int oldTranY = g.getTranslateY();
			if (shaking) {
				// Undo the translation left by the previous shake step before applying the next
				// offset; the edge this exposes is filled white.
				g.translate(-oldTranX, -oldTranY);
				int dx = shakeOffsets[shakeStep][0];
				int dy = shakeOffsets[shakeStep][1];
				g.setColor(255, 255, 255);
				if (dx > 0)
					g.fillRect(0, 0, dx, screenHeight);
				if (dx < 0)
					g.fillRect(screenWidth + dx, 0, -dx, screenHeight);
				if (dy > 0)
					g.fillRect(0, 0, screenWidth, dy);
				if (dy < 0)
					g.fillRect(0, screenHeight + dy, screenWidth, -dy);
				g.translate(dx, dy);
				if (shakeStep == shakeOffsets.length - 1) {
					shaking = false;
				} else {
					shakeStep++;
				}
			} else if (oldTranX != 0 || oldTranY != 0) {
				g.translate(-oldTranX, -oldTranY);
			}

			if (currentPicture != null) {
				currentPicture.draw(g, 0, 0);
			} else {
				g.setColor(backColor);
				g.fillRect(0, 0, screenWidth, screenHeight);
			}

			boolean posError = false;
			// Pictures are hidden while MO or L runs.
			if (pictureQueue != null && pictureQueue.size() >= 3
					&& currentOpcode != OP_MO
					&& currentOpcode != OP_L) {
				for (int l3 = 0; l3 < pictureQueue.size(); l3 += 3) {
					int picIdx = ((Integer) pictureQueue.elementAt(l3))
							.intValue();
					if (pictures == null || pictures[picIdx] == null) {
					} else {
						int poX = ((Integer) pictureQueue.elementAt(l3 + 1))
								.intValue();
						int poY = ((Integer) pictureQueue.elementAt(l3 + 2))
								.intValue();
						if (poX == -1 && poY == -1) {
							// slide the new picture in and the old one out
							if (l3 >= 0 && l3 <= 2) {
								// The front entry moves 10 pixels left per paint until it is
								// centred, then step 3 lets tick continue. For a 96-pixel picture
								// on a 176-pixel screen: 176, 166, ..., 46, then it snaps to 40.
								if (slideOffsets[0] - 10 > (screenWidth -
								pictures[picIdx].width) / 2) {
									slideOffsets[0] -= 10;
								} else {
									slideOffsets[0] = (screenWidth -
									pictures[picIdx].width) / 2;
									step = 3;
								}
							} else if (slideOffsets[1] + 10 <= screenWidth) {
								slideOffsets[1] += 10;
							} else {
								slideOffsets[1] = screenWidth;
								pictureQueue.removeElementAt(3);
								pictureQueue.removeElementAt(3);
								pictureQueue.removeElementAt(3);
								l3 -= 3;
								posError = true;
							}
							if (posError)
								continue;
							// Sliding pictures stand on the top edge of the talk box.
							pictureY = bottomY - pictures[picIdx].height;
							pictures[picIdx].draw(g, slideOffsets[l3 / 3],
									pictureY);
						} else {
							// -1 and -2 are layout codes: x -1 centres and x -2 right-aligns, y -1
							// stands on the talk box and y -2 centres above it. A position that is
							// still negative is not drawn.
							if (poX == -1)
								poX = (screenWidth - pictures[picIdx].width) / 2;
							if (poX == -2)
								poX = screenWidth - pictures[picIdx].width;
							if (poY == -1)
								poY = bottomY - pictures[picIdx].height;
							if (poY == -2)
								poY = (bottomY - pictures[picIdx].height) / 2;
							if (poX >= 0 && poY >= 0)
								pictures[picIdx].draw(g, poX, poY);
							// A placed picture releases tick at once.
							step = -1;
						}
					}
				}
			}
			if (animationQueue != null) {
				for (int l3 = 0; l3 < animationQueue.size(); l3 += 7) {
					int aniIdx = ((Integer) animationQueue.elementAt(l3))
							.intValue();
					if (animations == null || animations[aniIdx] == null)
						continue;
					int posX = ((Integer) animationQueue.elementAt(l3 + 1))
							.intValue();
					int posY = ((Integer) animationQueue.elementAt(l3 + 2))
							.intValue();
					int delay = ((Integer) animationQueue.elementAt(l3 + 3))
							.intValue();
					int counter = ((Integer) animationQueue.elementAt(l3 + 4))
							.intValue();
					int loop = ((Integer) animationQueue.elementAt(l3 + 5))
							.intValue();
					int loopCounter = ((Integer) animationQueue.elementAt(l3 + 6))
							.intValue();
					animations[aniIdx].animation.paintFrame(g, posX, posY);
					animations[aniIdx].animation.update();
					// Plays left count down each time the strip finishes, and the strip restarts
					// until none remain.
					if (delay > 0)
						if (counter > 0) {
							if (animations[aniIdx].animation.isFinished())
								if (--counter <= 0) {
									animationQueue.setElementAt(new Integer(
											counter), l3 + 4);
								} else {
									animations[aniIdx].animation.reset();
									animationQueue.setElementAt(new Integer(
											counter), l3 + 4);
								}
						}
					// After that, if a hold length is set, each paint on the finished strip counts
					// it down; at 0 the strip restarts and both counters are refilled. With play
					// count 2 and hold 30, the strip plays twice, holds its last frame for about
					// 30 paints, and repeats.
					if (loop > 0)
						if (counter <= 0)
							if (animations[aniIdx].animation.isFinished())
								if (--loopCounter <= 0) {
									animations[aniIdx].animation.reset();
									animationQueue.setElementAt(new Integer(
											loop), l3 + 6);
									animationQueue.setElementAt(new Integer(
											delay), l3 + 4);
								} else {
									animationQueue.setElementAt(new Integer(
											loopCounter), l3 + 6);
								}
				}

			}
			drawTalkBox(g);
			// A message typed with holdMessage set stays on screen while the following commands
			// run.
			if (textDone && holdMessage)
				drawMessage(g);
			// Command interfaces are drawn from the second frame on, after the handler's setup
			// call.
			if (frameCounter != 0)
				switch (currentOpcode) {
				case OP_T:
					drawMessage(g);
					break;

				case OP_M:
					drawMenuBar(g);
					break;

				case OP_O:
					drawPreviewBox(g, false);
					break;

				case OP_S:
					if (choiceLists == null || choiceLists[choiceList] == null)
						break;
					if (choiceLists[choiceList].size() > 1)
						drawPreviewBox(g, true);
					else
						drawPreviewBox(g, false);
					break;

				case OP_L:
					drawChoiceMenu(g);
					break;

				case OP_AS:
					drawPageList(g);
					break;

				case OP_MO:
					drawSearchScreen(g);
					break;
				}
		} else if (screenState == SCREEN_LIST) {
			if (currentPicture != null) {
				currentPicture.draw(g, 0, 0);
			} else {
				g.setColor(backColor);
				g.fillRect(0, 0, screenWidth, screenHeight);
			}
			drawTalkBox(g);
			if (choiceLists == null)
				return;
			if (choiceLists[choiceList] == null)
				return;
			if (choiceLists[choiceList].size() > 1)
				drawPreviewBox(g, true);
			else
				drawPreviewBox(g, false);
		} else if (screenState == SCREEN_MAIN_MENU) {
			if (currentPicture != null) {
				currentPicture.draw(g, 0, 0);
			} else {
				g.setColor(backColor);
				g.fillRect(0, 0, screenWidth, screenHeight);
			}
			drawTalkBox(g);
			drawMainMenu(g);
		} else if (screenState == SCREEN_SOUND) {
			if (currentPicture != null) {
				currentPicture.draw(g, 0, 0);
			} else {
				g.setColor(backColor);
				g.fillRect(0, 0, screenWidth, screenHeight);
			}
			drawTalkBox(g);
			// The slider knob moves 4 pixels per volume step, from 0 up to 36 at volume 9.
			int x = (screenWidth / 2) - 48;
			int y = (screenHeight / 2 - 25);
			g.drawImage(menuImages[2], x, y, 20);
			g.drawImage(menuImages[3], (x + 26) + GameUtil.soundVolume * 4,
					(y + 34), 20);
		} else if (screenState != SCREEN_IDLE) {
			if (screenState == SCREEN_LOADING) {
				GameUtil.drawLoadingBar(g, loadProgress, 100);
			}
		}
	}

	/**
	 * Half-open test: x in [x, x + w) and y in [y, y + h).
	 */
	private boolean hitTest(int x, int y, int box[]) {
		int boxX = box[0];
		int boxY = box[1];
		int boxW = box[2];
		int boxH = box[3];
		if (x < boxX + boxW && x >= boxX && y < boxY + boxH && y >= boxY)
			return true;
		return false;
	}

	/**
	 * Clears every loaded strip and empties the animation slots.
	 */
	private void clearAnimationSlots() {
		if (animations != null) {
			for (int i = 0; i < animations.length; i++)
				if (animations[i] != null) {
					animations[i].animation.clear();
					animations[i] = null;
				}

			System.gc();
		}
	}

	/**
	 * Empties every picture slot and the background, and clears ImageCache.
	 */
	private void clearPictureSlots() {
		currentPicture = null;
		currentPictureId = -1;
		if (pictures != null) {
			for (int i = 0; i < pictures.length; i++)
				if (pictures[i] != null) {
					pictures[i].image = null;
					pictures[i] = null;
				}

			ImageCache.clear();
			System.gc();
		}
	}

	/**
	 * Drops everything loaded from the current script so that another can be loaded.
	 * percentVariables, the text colour and speed, and the audio fields are kept.
	 */
	public void resetState() {
		scriptName = null;
		scriptLines.removeAllElements();
		if (labelBlocks != null) {
			for (int i = 0; i < labelBlocks.length; i++)
				labelBlocks[i].removeAllElements();

			labelBlocks = null;
		}
		callStack.removeAllElements();
		for (int i = 0; i < stateRegisters.length; i++)
			stateRegisters[i] = 0;

		clearPictureSlots();
		pictures = null;
		clearAnimationSlots();
		animations = null;

		currentPicture = null;
		currentPictureId = -1;

		pictureQueue.removeAllElements();
		animationQueue.removeAllElements();
		palette = null;
		menuParams = null;
		hotspotRects = null;
		intVariables = null;
		boolVariables = null;
		stringVariables = null;
		dataTable = null;
		if (choiceLists != null) {
			for (int i = 0; i < choiceLists.length; i++) {
				choiceLists[i].removeAllElements();
				choiceLists[i] = null;
			}

			choiceLists = null;
		}
		currentIndex = 0;
		currentLine = null;
		currentOpcode = -1;
		currentBlock = -1;
		needRedraw = true;
		shortcutsEnabled = true;
		lineReady = false;
		screenState = SCREEN_IDLE;
		heldKey = 0;
		shaking = false;
		ImageCache.clear();
		System.gc();
	}

	/**
	 * Returns the preview paging to the first page.
	 */
	private void resetScriptCounters() {
		scrollOffset = 0;
		endVisible = 0;
		endOffset = 0;
	}

	/**
	 * Restores the typing counters saved by backupCounters and clears the backup.
	 */
	private void restoreCounters() {
		drawnChars = savedDrawn;
		visibleChars = savedVisible;
		savedDrawn = 0;
		savedVisible = 0;
	}

	/**
	 * Writes the whole run state to record 1 of the record store, adding the record when the store
	 * is empty. The field order must match loadGame exactly. Slots are written one entry each, '$'
	 * for an empty slot, so both sides need the same slot counts from the script header.
	 */
	public void saveGame() {
		try {
			ByteArrayOutputStream kk = new ByteArrayOutputStream();
			DataOutputStream jj = new DataOutputStream(kk);
			jj.writeUTF(scriptName);
			jj.writeInt(currentBlock);
			// currentIndex already points past the running line; saving one less makes loadGame
			// fetch that line and run it again.
			jj.writeInt(currentIndex - 1);
			jj.writeInt(callStack.size());
			for (int i = 0; i < callStack.size(); i++) {
				int stackState[] = (int[]) callStack.elementAt(i);
				jj.writeInt(stackState[0]);
				jj.writeInt(stackState[1]);
			}

			jj.writeInt(stateRegisters[0]);
			jj.writeInt(stateRegisters[1]);
			jj.writeInt(stateRegisters[2]);
			jj.writeInt(stateRegisters[3]);
			jj.writeInt(stateRegisters[4]);
			jj.writeInt(stateRegisters[5]);
			jj.writeInt(stateRegisters[6]);
			if (pictures != null)
				for (int i = 0; i < pictures.length; i++)
					if (pictures[i] != null) {
						jj.writeUTF(pictures[i].name);
						jj.writeInt(pictures[i].offsetX);
						jj.writeInt(pictures[i].offsetY);
						jj.writeInt(pictures[i].width);
						jj.writeInt(pictures[i].height);
					} else {
						jj.writeUTF("$");
					}
			if (animations != null)
				for (int i = 0; i < animations.length; i++)
					if (animations[i] != null) {
						jj.writeUTF(animations[i].fileName);
						jj.writeByte(animations[i].frameHeight);
						jj.writeByte(animations[i].frameWidth);
						jj.writeByte(animations[i].frameCount);
					} else {
						jj.writeUTF("$");
					}
			jj.writeInt(currentPictureId);
			jj.writeInt(backColor);
			jj.writeInt(pictureQueue.size());
			for (int i = 0; i < pictureQueue.size(); i++) {
				int data = ((Integer) pictureQueue.elementAt(i)).intValue();
				jj.writeInt(data);
			}

			// running counters are saved as their initial values
			jj.writeInt(animationQueue.size());
			for (int i = 0; i < animationQueue.size(); i++)
				if (i % 7 == 4 || i % 7 == 6) {
					int data = ((Integer) animationQueue.elementAt(i - 1))
							.intValue();
					jj.writeInt(data);
				} else {
					int data = ((Integer) animationQueue.elementAt(i))
							.intValue();
					jj.writeInt(data);
				}

			// All 20 % slots are always written.
			if (percentVariables != null)
				for (int i = 0; i < SLOT_COUNT; i++)
					jj.writeInt(percentVariables[i]);

			if (intVariables != null)
				for (int i = 0; i < intVariables.length; i++)
					jj.writeInt(intVariables[i]);

			if (boolVariables != null)
				for (int i = 0; i < boolVariables.length; i++)
					jj.writeBoolean(boolVariables[i]);

			if (choiceLists != null)
				for (int i = 0; i < choiceLists.length; i++) {
					jj.writeInt(choiceLists[i].size());
					for (int j = 0; j < choiceLists[i].size(); j++) {
						Integer tmp = (Integer) choiceLists[i].elementAt(j);
						int data = tmp.intValue();
						jj.writeInt(data);
					}

				}

			jj.writeInt(audioTrack);
			jj.writeInt(audioLoop);
			byte data[] = kk.toByteArray();
			RecordStore myRecordStore = RecordStore.openRecordStore("judge",
					true);
			if (myRecordStore.getNumRecords() == 0)
				myRecordStore.addRecord(data, 0, data.length);
			else
				myRecordStore.setRecord(1, data, 0, data.length);
			myRecordStore.closeRecordStore();
			System.gc();
		} catch (Exception ex) {
			System.out.println("CScriptExecutor::saveGame() error.");
			ex.printStackTrace();
		}
	}

	private void backupCounters() {
		savedDrawn = drawnChars;
		savedVisible = visibleChars;
	}

	/**
	 * Reduces the top of condStack according to the operator found there: '!' x, x '&&' y, x '||'
	 * y and '(' x ')' each collapse to one TRUE or FALSE. Any other shape returns false, which
	 * fails the whole condition.
	 */
	private boolean reduceStack() {
		int top = topOperator(condStack);
		int backIndex = condStack.size();
		int cur = 0;
		int val1 = 0;
		int op = 0;
		switch (top) {
		case TOKEN_CONDITION:
			return false;

		case TOKEN_NOT:
			if (backIndex >= 2) {
				cur = ((Integer) condStack.elementAt(backIndex - 1))
						.intValue();
				op = ((Integer) condStack.elementAt(backIndex - 2)).intValue();
				if (op == TOKEN_NOT && cur == TOKEN_TRUE) {
					condStack.removeElementAt(condStack.size() - 1);
					condStack.removeElementAt(condStack.size() - 1);
					condStack.addElement(new Integer(TOKEN_FALSE));
					return true;
				}
				if (op == TOKEN_NOT && cur == TOKEN_FALSE) {
					condStack.removeElementAt(condStack.size() - 1);
					condStack.removeElementAt(condStack.size() - 1);
					condStack.addElement(new Integer(TOKEN_TRUE));
					return true;
				}
				return false;
			} else {
				return false;
			}

		case TOKEN_AND:
			if (backIndex >= 3) {
				cur = ((Integer) condStack.elementAt(backIndex - 1))
						.intValue();
				op = ((Integer) condStack.elementAt(backIndex - 2)).intValue();
				val1 = ((Integer) condStack.elementAt(backIndex - 3))
						.intValue();
				if (op == TOKEN_AND && (cur == TOKEN_TRUE || cur == TOKEN_FALSE)
						&& (val1 == TOKEN_TRUE || val1 == TOKEN_FALSE)) {
					condStack.removeElementAt(condStack.size() - 1);
					condStack.removeElementAt(condStack.size() - 1);
					condStack.removeElementAt(condStack.size() - 1);
					if (cur == TOKEN_TRUE && val1 == TOKEN_TRUE)
						condStack.addElement(new Integer(TOKEN_TRUE));
					else
						condStack.addElement(new Integer(TOKEN_FALSE));
					return true;
				}
				return false;
			} else {
				return false;
			}

		case TOKEN_OR:
			if (backIndex >= 3) {
				cur = ((Integer) condStack.elementAt(backIndex - 1))
						.intValue();
				op = ((Integer) condStack.elementAt(backIndex - 2)).intValue();
				val1 = ((Integer) condStack.elementAt(backIndex - 3))
						.intValue();
				if (op == TOKEN_OR && (cur == TOKEN_TRUE || cur == TOKEN_FALSE)
						&& (val1 == TOKEN_TRUE || val1 == TOKEN_FALSE)) {
					condStack.removeElementAt(condStack.size() - 1);
					condStack.removeElementAt(condStack.size() - 1);
					condStack.removeElementAt(condStack.size() - 1);
					if (cur == TOKEN_FALSE && val1 == TOKEN_FALSE)
						condStack.addElement(new Integer(TOKEN_FALSE));
					else
						condStack.addElement(new Integer(TOKEN_TRUE));
					return true;
				}
				return false;
			} else {
				return false;
			}

		case TOKEN_LPAREN:
			return false;

		case TOKEN_RPAREN:
			if (backIndex >= 3) {
				cur = ((Integer) condStack.elementAt(backIndex - 1))
						.intValue();
				op = ((Integer) condStack.elementAt(backIndex - 2)).intValue();
				val1 = ((Integer) condStack.elementAt(backIndex - 3))
						.intValue();
				// For ')', the top of the stack is the ')' itself, with the value and the '('
				// beneath it.
				if (cur == TOKEN_RPAREN && (op == TOKEN_TRUE || op == TOKEN_FALSE)
						&& val1 == TOKEN_LPAREN) {
					condStack.removeElementAt(condStack.size() - 1);
					condStack.removeElementAt(condStack.size() - 1);
					condStack.removeElementAt(condStack.size() - 1);
					if (op == TOKEN_TRUE)
						condStack.addElement(new Integer(TOKEN_TRUE));
					else
						condStack.addElement(new Integer(TOKEN_FALSE));
					return true;
				}
				return false;
			} else {
				return false;
			}

		case TOKEN_END:
			return false;
		}
		return false;
	}

	/**
	 * Replays the last PL track, for example after the sound settings; it does nothing when
	 * audioTrack is -1.
	 */
	public void playAudio() {
		if (audioTrack >= 0 && game.soundPlayer != null)
			game.soundPlayer.play(audioTrack, audioLoop);
	}

	/**
	 * Pixel width through charWidth, with no markup handling.
	 */
	private int measureStringWidth(String text) {
		int textWidth = 0;

		for (int i = 0; i < text.length(); i++)
			textWidth += charWidth(text.charAt(i));

		return textWidth;
	}

	/**
	 * One game step. A pending quit switches to the menu screen; then, in SCREEN_RUNNING, the next
	 * line is fetched when needRedraw is set, and the current command runs once. Both wait while a
	 * picture slide keeps step at 0.
	 */
	public void tick() {
		if (quitRequested) {
			quitRequested = false;
			game.switchScreen(game.menuScreen);
		}
		if (screenState == SCREEN_RUNNING) {
			if (needRedraw) {
				if (step == 3 || step == -1) {
					fetchNextLine();
					parseCommand();
					needRedraw = false;
					lineReady = false;
					// frameCounter 0 marks the handler's first call for this line.
					frameCounter = 0;
				}
			}
			if (step == 3 || step == -1)
				executeOpcode();
			frameCounter++;
		}
	}

	/**
	 * Restores a save on a new thread. If a different script is loaded, it is reloaded first; then
	 * the fields are read in saveGame's order and running resumes. A missing store or any read
	 * error is ignored.
	 */
	public void loadGame() {
		(new Thread() {
			public void run() {
				try {
					RecordStore myRecordStore = RecordStore.openRecordStore(
							"judge", false);
					byte data[] = myRecordStore.getRecord(1);
					myRecordStore.closeRecordStore();
					ByteArrayInputStream kk = new ByteArrayInputStream(data);
					DataInputStream jk = new DataInputStream(kk);
					String str = jk.readUTF();
					if (scriptName != null) {
						if (str.compareTo(scriptName) != 0) {
							resetState();
							loadScriptFile(str);
						} else {
							// Same script: the parsed state is reused and only the saved values
							// are read over it.
							screenState = SCREEN_LOADING;
						}
					} else {
						resetState();
						loadScriptFile(str);
					}

					// With currentIndex restored to the saved line, the next tick fetches that
					// line and runs it again.
					needRedraw = true;
					currentBlock = jk.readInt();
					currentIndex = jk.readInt();
					int stackSize = jk.readInt();
					callStack.removeAllElements();
					int stackState[] = null;
					for (int i = 0; i < stackSize; i++) {
						stackState = new int[2];
						stackState[0] = jk.readInt();
						stackState[1] = jk.readInt();
						callStack.addElement(stackState);
					}

					stateRegisters[0] = jk.readInt();
					stateRegisters[1] = jk.readInt();
					stateRegisters[2] = jk.readInt();
					stateRegisters[3] = jk.readInt();
					stateRegisters[4] = jk.readInt();
					stateRegisters[5] = jk.readInt();
					stateRegisters[6] = jk.readInt();
					// Slots are rebuilt from the saved names and sizes, loading each image again.
					clearPictureSlots();
					if (pictures != null)
						for (int i = 0; i < pictures.length; i++) {
							String name = jk.readUTF();
							if (name.compareTo("$") == 0) {
								pictures[i] = null;
							} else {
								int offsetX = jk.readInt();
								int offsetY = jk.readInt();
								int width = jk.readInt();
								int height = jk.readInt();
								setPicture(i, name, offsetX, offsetY, width,
										height);
							}
						}

					clearAnimationSlots();
					if (animations != null)
						for (int i = 0; i < animations.length; i++) {
							String name = jk.readUTF();
							if (name.compareTo("$") == 0) {
								animations[i] = null;
								continue;
							}
							byte fh = jk.readByte();
							byte fw = jk.readByte();
							byte fc = jk.readByte();
							animations[i] = null;
							animations[i] = new ScriptAnimation(name, fh, fw,
									fc);
						}

					currentPictureId = jk.readInt();
					if (currentPictureId >= 0 && pictures != null
							&& pictures[currentPictureId] != null)
						currentPicture = pictures[currentPictureId];
					else
						currentPicture = null;
					backColor = jk.readInt();
					int os = jk.readInt();
					pictureQueue.removeAllElements();
					for (int i = 0; i < os; i++) {
						int data1 = jk.readInt();
						pictureQueue.addElement(new Integer(data1));
					}

					int as = jk.readInt();
					animationQueue.removeAllElements();
					for (int i = 0; i < as; i++) {
						int data1 = jk.readInt();
						animationQueue.addElement(new Integer(data1));
					}

					if (percentVariables != null)
						for (int i = 0; i < SLOT_COUNT; i++) {
							percentVariables[i] = jk.readInt();
						}
					if (intVariables != null)
						for (int i = 0; i < intVariables.length; i++)
							intVariables[i] = jk.readInt();

					if (boolVariables != null)
						for (int i = 0; i < boolVariables.length; i++)
							boolVariables[i] = jk.readBoolean();

					if (choiceLists != null)
						for (int i = 0; i < choiceLists.length; i++) {
							choiceLists[i].removeAllElements();
							int cs = jk.readInt();
							for (int j = 0; j < cs; j++) {
								int data1 = jk.readInt();
								choiceLists[i].addElement(new Integer(data1));
							}

						}

					audioTrack = jk.readInt();
					audioLoop = jk.readInt();
					// Playback follows the saved track, or stops when none was playing.
					if (audioTrack >= 0)
						game.soundPlayer.play(audioTrack, audioLoop);
					else
						game.soundPlayer.stop();
					jk.close();
					kk.close();
					screenState = SCREEN_RUNNING;
				} catch (RecordStoreNotFoundException ex) {
				} catch (Exception ex) {
				}
			}
		}).start();
	}

	/**
	 * Replaces slot index with a picture loaded from name; loading suppresses painting meanwhile.
	 */
	private void setPicture(int index, String name, int offsetX, int offsetY,
			int width, int height) {
		loading = true;
		if (pictures[index] != null)
			pictures[index] = null;
		pictures[index] = new ScriptPicture(name, offsetX, offsetY, width,
				height);
		loading = false;
	}

	private void setPictureSimple(int index, String name) {
		loading = true;
		if (pictures[index] != null)
			pictures[index] = null;
		pictures[index] = new ScriptPicture(name);
		loading = false;
	}

	/**
	 * Reads a resource whose first two bytes give the data length, splits the data at '\n' into
	 * UTF-8 lines, and parses them. Bytes after the last '\n' are not kept. Errors are swallowed,
	 * which leaves screenState at SCREEN_LOADING.
	 */
	private void loadScriptFile(String scriptPath) {
		scriptName = scriptPath;
		screenState = SCREEN_LOADING;
		try {
			InputStream is = getClass().getResourceAsStream(scriptName);

			// two-byte big-endian length header
			int size = (short) (is.read() * 256 + is.read());
			// The cast makes the length signed, so a usable size is at most 32767 bytes.
			byte data[] = new byte[size];
			new DataInputStream(is).readFully(data, 0, size);
			is.close();
			System.gc();

			int start = 0;
			int len = 0;
			for (int i = 0; i < data.length; i++) {
				// Progress is the percentage of bytes scanned; byte 500 of 1000 gives 50.
				loadProgress = (i * 100 + 1) / data.length;
				if (loadProgress >= 100)
					loadProgress = 100;
				if ((char) data[i] == '\n') {
					byte row[] = new byte[len];
					for (int j = 0; j < len; j++)
						row[j] = data[j + start];

					scriptLines.addElement(new String(row, "UTF-8"));

					start = i + 1;
					len = 0;
				} else {
					len++;
				}
			}

			System.gc();
			parseScript();
		} catch (Exception exception) {
		}
	}

	/**
	 * Loads on a new thread, then sets SCREEN_RUNNING whether or not the parse succeeded.
	 */
	public void loadScriptAsync(final String scriptPath) {
		(new Thread() {
			public void run() {
				loadScriptFile(scriptPath);
				screenState = SCREEN_RUNNING;
			}
		}).start();
	}

	/**
	 * A loaded animation slot: the Animation built from one sprite sheet, plus the values that
	 * saveGame writes so the slot can be rebuilt.
	 */
	class ScriptAnimation {

		public Animation animation;
		public String fileName;
		public int frameWidth;
		public int frameHeight;
		public int frameCount;

		ScriptAnimation(String image, byte height, byte width, byte count) {
			animation = null;
			fileName = null;

			frameHeight = 1;
			frameWidth = 1;
			frameCount = 1;

			fileName = image;
			Image img = GameUtil.loadImage(image, true);
			frameHeight = height;
			frameWidth = width;
			frameCount = count;
			animation = null;
			animation = new Animation(count);
			// The sheet is cut by dividing its size by the given counts; a 120x40 image with width
			// 3 and height 1 passes 40 and 40.
			animation.addGrid(img, img.getWidth() / width, img.getHeight() / height);
			// The strip does not loop, so paintScene can tell when a play has finished.
			animation.setLooping(false);
		}

		ScriptAnimation() {
			animation = null;
			fileName = null;

			frameHeight = 1;
			frameWidth = 1;
			frameCount = 1;

		}
	}

	/**
	 * A picture slot: the image, its resource name for saving and cache removal, a draw offset,
	 * and the size used for layout.
	 */
	class ScriptPicture {

		public Image image;
		public String name;
		private int offsetX;
		private int offsetY;
		private int width;
		private int height;

		ScriptPicture(String nameStr, Image imageObj, int locX, int locY,
				int sizeX, int sizeY) {
			image = null;
			name = null;

			offsetX = 0;
			offsetY = 0;
			width = 0;
			height = 0;

			name = nameStr;
			image = imageObj;
			offsetX = locX;
			offsetY = locY;
			width = sizeX;
			height = sizeY;
		}

		ScriptPicture(String nameStr, int locX, int locY, int sizeX, int sizeY) {
			image = null;
			name = null;

			offsetX = 0;
			offsetY = 0;
			width = 0;
			height = 0;

			name = nameStr;
			image = GameUtil.loadImage(nameStr, true);
			offsetX = locX;
			offsetY = locY;
			width = sizeX;
			height = sizeY;
		}

		ScriptPicture(String nameStr, Image imageObj) {
			image = null;
			name = null;
			offsetX = 0;
			offsetY = 0;
			width = 0;
			height = 0;

			name = nameStr;
			image = imageObj;
			offsetX = 0;
			offsetY = 0;
			if (image == null) {
				width = 0;
				height = 0;
			} else {
				width = image.getWidth();
				height = image.getHeight();
			}
		}

		/**
		 * Takes its size from the loaded image and uses zero offsets.
		 */
		ScriptPicture(String nameStr) {
			image = null;
			name = null;
			offsetX = 0;
			offsetY = 0;
			width = 0;
			height = 0;

			name = nameStr;
			image = GameUtil.loadImage(nameStr, true);
			offsetX = 0;
			offsetY = 0;
			width = image.getWidth();
			height = image.getHeight();
		}

		ScriptPicture() {
			image = null;
			name = null;
			offsetX = 0;
			offsetY = 0;
			width = 0;
			height = 0;
		}

		/**
		 * Shifts the image back by the offset, so (x, y) is where the offset point lands.
		 */
		public void draw(Graphics g, int x, int y) {
			if (image != null)
				g.drawImage(image, x - offsetX, y - offsetY, 20);
		}
	}
}
