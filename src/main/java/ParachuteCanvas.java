import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ParachuteCanvas extends JilCanvas {

	/** The random number generator. */
	public static Random random = new Random();
	/** Delay values used by the runLoop. */
	long gameDelay, menuDelay, idleDelay;
	/** The game difficulty. */
	int difficulty;
	/** Sound identifiers. These are IDs for SoundPlayer. */
	int soundStart, soundCountdown, soundKeyOk, soundHit, soundWrong, soundTripleHit;
	int soundBonus, soundSelect, soundFail, soundGameOver, soundSilence;
	/** Screen dimensions etc. */
	public static int screenWidth, screenHeight, centerX, centerY, hudSize;
	public static int anchorTopLeft;
	public static int cellWidth;
	public static int frameStep, anchorBottomCenter;
	public static int spareInt;
	public static int trackLength;
	public Graphics screen;
	/** Images of digits, used for rendering numbers. */
	Image[] digitImages;
	/**
	 * The current game screen state; idle (25) until runLoop, so a paint of the shown canvas
	 * before the first game draws nothing.
	 */
	public int screenState = 25, stateTimer;
	/** Algorithm variables. */
	public int level, score, paintFlag, targetHits;
	public int menuChoice, planeX, planeY, altitude, tick, cursor;
	public int hits, landings, planeSpeed, columnWidth, tileCount, specialSpawns;
	public int normalSpawns, maxAltitude, spawnInterval, spawnDelay;
	public int textX, spareInt2;
	public String[] targetCodes;
	public String typedSoFar;
	public boolean[] codeActive;
	public boolean hintVisible, hintShown;
	/** Arrays of item related variables. Indexes from 0 to 14. */
	public int[] itemX, itemY, itemSpeed, itemState, itemFrame;
	public int[] itemColumn, columnCooldown;
	/** Array of cloud coordinates on x and y axes (tileCount for each layer). */
	public int[][] layerX, layerY;
	/** Both high scores and player names. */
	static int[] highScores;
	static String[] highNames;
	/** Sprites handling. */
	public Sprite jumperSprite, cloudSprite, parachuteSprite, arrowSprite;
	public Sprite textSprite, digitSprite, groundSprite, planeSprite;
	public Sprite sightsSprite, rulerSprite, startSprite, selSprite, readySprite;
	/** Level titles. */
	public static String[] levelTitles = { Strings.messages[0], Strings.messages[1],
			Strings.messages[2], Strings.messages[3], Strings.messages[4],
			Strings.messages[5], Strings.messages[6], Strings.messages[7],
			Strings.messages[8], Strings.messages[9] };
	boolean startRequested = false;
	/** Remaining tries before the game is over. */
	int failCountdown;
	/** Altitude thresholds at which special and normal items are spawned. */
	int[] specialThresholds;
	int[] normalThresholds;

	/** Set this flag to request gameplay start. It is picked up by the loop or the start menu. */
	public void requestStart() {
		startRequested = true;
	}
	Font font; int lineHeight;
	MidletHost host;
	/** Whether the game has started or not. */
	boolean gameActive = false;
	/** The back buffer image. */
	Image backBuffer;

	/** Lock event processing while navigating(menus). */
	private boolean navigating = false;
	/** Pre-rendered images of the scrolling info text. */
	private Image[] textImages;
	/** Whether the current round has been finished. */
	private boolean roundOver;

	/**
	 * Losing the foreground leaves the game unless a prompt or screen change opened by the game
	 * itself caused it.
	 */
	public void hideNotify() {
		// We lost the foreground, leave unless we are navigating or the game has ended
		if (!navigating && gameActive && keepLooping) {
			host.showMenu(this);
		}
	}

	public void showNotify() {
		// We got the foreground again, unlock navigation
		navigating = false;
	}

	/**
	 * Scores stay sorted in descending order; a new score goes above the first entry it beats, and
	 * ties go below. Returns 0 if it was inserted and -1 if not.
	 */
	public int insertHighScore() {
		// go through current high scores and see if they get higher or not
		for (int i = 0; i < highScores.length; i++) {
			if (score > highScores[i]) {
				// lock all input processing here
				navigating = true;
				// ask for their name
				String name = host.promptText(Strings.messages[10], "");
				// now insert into the i'th place and move the rest
				for (int j = highScores.length - 1; j > i; j--) {
					highScores[j] = highScores[j - 1];
					highNames[j] = highNames[j - 1];
				}
				// now place the new score and name
				highScores[i] = score;
				highNames[i] = name;
				// at last, save the scores
				saveScores();
				// and redraw the high scores screen
				drawScoreTable();
				// and keep navigation locked
				navigating = true;
				// report the new high score
				return 0;
			}
		}
		return -1;
	}

	/** Save high scores to the permanent storage. In MIDP it's RMS. */
	private void saveScores() {
		// Each entry is written as a name followed by a score; loadScores reads them back in the
		// same order.
		try {
			// serialize the scores and their names
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// save the scores
			for (int i = 0; i < highScores.length; i++) {
				dos.writeUTF(highNames[i]); // the name
				dos.writeInt(highScores[i]); // and the score
			}
			// write to the persistent storage
			Storage.writeRecord("Ff", baos.toByteArray());
		} catch (Exception e) {
			// we won't be able to save
			e.printStackTrace();
		}
	}

	/** Load the previously saved scores and names. */
	private void loadScores() {
		// If the stored data is missing or short, the entries read so far stay and the rest keep
		// their defaults; saving then writes a complete table again.
		try {
			// read the scores
			byte[] data = Storage.readRecord("Ff");
			// parse the UTF informations
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			// get the names and scores
			for (int i = 0; i < highScores.length; i++) {
				highNames[i] = dis.readUTF();
				highScores[i] = dis.readInt();
			}
		} catch (Exception e) {
			// we need to create them if we couldn't load them first
			saveScores();
		} finally {
			// redraw the table at last
			drawScoreTable();
		}
	}

	/** Paint the high score table. */
	private void drawScoreTable() {
		// handle the graphics assigned to the score table
		Graphics scoreGraphics = backBuffer.getGraphics();
		// always use the game font for scores
		scoreGraphics.setFont(font);
		// always white backgrounds
		scoreGraphics.setColor(0x00FFFFFF);
		// repaint the background
		scoreGraphics.fillRect(0, 0, backBuffer.getWidth(), backBuffer
				.getHeight());
		// and use black foregrounds
		scoreGraphics.setColor(0x00000000);
		// draw the title "high scores"
		textSprite.draw(scoreGraphics, 0, 0, -12, anchorTopLeft);
		// our coordinates
		int numDotLeft = font.stringWidth("10.") + 2;
		int rightMargin = backBuffer.getWidth() - 8;
		int currentRaiser = font.getBaselinePosition();
		int rowTop = 20 + currentRaiser;
		// make an ordered list of the scores and names with dots
		for (int i = 0; i < 10; i++) { // draw for all scores!
			// draw the ordered list nums
			scoreGraphics.drawString(Integer.toString(i + 1) + ".", numDotLeft, rowTop, Graphics.BASELINE | Graphics.RIGHT);
			// draw the names
			scoreGraphics.drawString(highNames[i], numDotLeft + 1, rowTop, Graphics.BASELINE | Graphics.LEFT);
			// draw the scores
			scoreGraphics.drawString(Integer.toString(highScores[i]), rightMargin, rowTop,
					Graphics.BASELINE | Graphics.RIGHT);
			// now decide where to start the points and where to finish
			int startDots = numDotLeft + 7
					+ font.stringWidth(highNames[i]);
			int endDots = rightMargin
					- font.stringWidth(Integer.toString(highScores[i])) - 2;
			// correct the values to nearest gap of 5
			startDots = startDots / 5 * 5;
			// while there's space, draw points
			if (startDots < endDots) {
				while (startDots < endDots) {
					scoreGraphics.drawLine(startDots, rowTop, startDots,
							rowTop);
					startDots += 5;
				}
			}
			// switch to the next row
			rowTop += font.getHeight();
		}
	}

	/** Render each of the given strings into its own image. */
	public void buildTextImages(String[] strings) {
		// The array is replaced as a whole, so the number of text pieces on screen always matches
		// the last call.
		textImages = new Image[strings.length];
		// take the text that was given and draw it on a string image
		for (int i = 0; i < strings.length; i++) {
			try {
				// get an image of the string width & font height
				textImages[i] = Image.createImage(
						font.stringWidth(strings[i]), font.getHeight());
				// get the graphics for drawing on that image
				Graphics textGraphics = textImages[i].getGraphics();
				// be sure to use the game font while drawing the string
				textGraphics.setFont(font);
				// draw the text in black
				textGraphics.setColor(0x00000000);
				// now draw the string on it
				textGraphics.drawString(strings[i], 0, 0, anchorTopLeft);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		System.gc(); // collect garbage here
	}

	/** Create the canvas and the default high score table. */
	public ParachuteCanvas(MidletHost host) {
		this.host = host;
		// The table size of 10 is also hard-coded in drawScoreTable and the defaults; all of them
		// must stay in step.
		highScores = new int[10]; // 10 high scores
		highNames = new String[10]; // 10 high score names
		// initialize the array with 100s
		for (int i = 0; i < 10; i++) {
			// Default scores run from 1000 down to 100.
			highScores[i] = (10 - i) * 100; // last is only 100
			highNames[i] = "Ace"; // anonymous high score keepers
		}
		// initialize the dimensions and drawing variables
		screenWidth = this.getWidth(); // get the screen width
		screenHeight = this.getHeight(); // get the screen height
		centerX = screenWidth >> 1; // center on x axis
		centerY = screenHeight >> 1; // center on y axis
		trackLength = 128;
		frameStep = 17;
		anchorBottomCenter = Graphics.BOTTOM | Graphics.HCENTER;
		hudSize = 36;
		anchorTopLeft = Graphics.TOP | Graphics.LEFT;
		cellWidth = 24;
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		// initialize the delay values
		gameDelay = 50; // delay on gameplay
		menuDelay = 20; // delay on menu screens
		idleDelay = 20; // delay on idle screens
		// default values for game difficulty & altitude
		difficulty = 1;  // for beginners
		maxAltitude = 128;
	}

	/** Get all the sprite and sound resources. */
	protected void initGame() {
		// start the loading progress
		MidletHost.setProgressMax(14);
		lineHeight = font.getHeight();
		// load the sprites
		jumperSprite = new Sprite(1, "jumpers");
		MidletHost.incProgress();
		cloudSprite = new Sprite(3, "cloud");
		MidletHost.incProgress();
		parachuteSprite = new Sprite(1, "parachut");
		MidletHost.incProgress();
		arrowSprite = new Sprite(2, "arrow");
		MidletHost.incProgress();
		textSprite = new Sprite(1, "texts");
		readySprite = new Sprite(1, "readygo");
		MidletHost.incProgress();
		digitSprite = new Sprite(1, "num");
		digitImages = new Image[10];
		// for performance, we don't use the sprite system for numbers,
		// but separate images cut from that sprite.
		for (int i = 0; i < 10; i++) {
			digitImages[i] = Image.createImage(5, 7);
			// Each digit is 5 pixels wide in the source strip; the strip is drawn shifted left by
			// i*5 into a 5x7 image, cutting out one digit.
			digitSprite.draw(digitImages[i].getGraphics(), 0, -(i * 5), 0, anchorTopLeft);
		}
		MidletHost.incProgress();
		groundSprite = new Sprite(1, "ground");
		MidletHost.incProgress();
		planeSprite = new Sprite(1, "plane");
		MidletHost.incProgress();
		sightsSprite = new Sprite(3, "sights");
		MidletHost.incProgress();
		startSprite = new Sprite(1, "start");
		MidletHost.incProgress();
		selSprite = new Sprite(1, "sel");
		MidletHost.incProgress();
		// calculate the width of a parachute column
		columnWidth = (screenWidth - 12) / 5;

		// calculate the number of clouds that will cover the screen's width
		// with no gaps
		tileCount = (screenWidth - 12 - 1) / cloudSprite.frameWidth(0) + 1;
		// draw the altitude ruler
		buildRuler();
		MidletHost.incProgress();
		// create the column cooldowns
		columnCooldown = new int[5];
		// now initialize the cloud location numbers all zero
		layerX = new int[3][tileCount];
		layerY = new int[3][tileCount];
		// initialize the falling item arrays
		itemX = new int[3 * 5];
		itemY = new int[3 * 5];
		itemSpeed = new int[3 * 5];
		itemState = new int[3 * 5];
		itemFrame = new int[3 * 5];
		itemColumn = new int[3 * 5];

		// initialize the code arrays
		targetCodes = new String[] { "", "", "", "", "" };
		codeActive = new boolean[] { false, false, false, false, false };
		// now create the large back buffer and assign it to backBuffer
		backBuffer = Image.createImage(screenWidth,
				(screenHeight >= textSprite.frameHeight(0) / 2
						+ lineHeight * 10) ? screenHeight : 10 + textSprite.frameHeight(0) / 2
						+ lineHeight * 10);
		// draw the score table into the back buffer
		drawScoreTable();
		// now load the highest scores from permanent storage
		loadScores();
		MidletHost.incProgress();
		// initialize the sound IDs, from 0 to the biggest
		initSoundIds();
		// the last progress is final!
		MidletHost.incProgress();
	}

	public void initSoundIds() {
		// initialize the sound IDs, from 0 to the biggest
		soundSilence = 0;
		soundStart = 8;
		soundCountdown = 2;
		soundKeyOk = 3;
		soundHit = 4;
		soundWrong = 5;
		soundTripleHit = 6;
		soundBonus = 7;
		soundSelect = 1;
		soundFail = 10;
		soundGameOver = 9;
	}

	/** Add some points to the current score. */
	void addScore(int points) {
		// Points are doubled before they are added, and the score is clamped to zero so it never
		// goes negative.
		score += points << 1;
		if (score < 0) {
			score = 0;
		}
	}

	/** Call this method to stop the gameplay. */
	protected void stopGame() {
		gameActive = false;
	}

	/** Get any buffers that should not be garbage collected. */
	Image[] getBuffers() {
		return new Image[] { backBuffer };
	}

	/** Draw a string horizontally centered on x. */
	public void drawCenteredString(String s, int x, int y) {
		screen.drawString(s, x - font.stringWidth(s) / 2, y, anchorTopLeft);
	}

	/** Provides a non-negative random number. */
	static int nextRandom() {
		// Keeps the low 19 bits, so the result is always in 0..524287 and never negative; callers
		// rely on this when they use % to pick a column, a digit or an offset.
		return (int) (random.nextInt() & ((1L << 19) - 1));
	}

	/** Enter a new screen state for the number of ticks. */
	public void setState(int newState, int numTicks) {
		screenState = newState;
		stateTimer = numTicks;
	}

	/** Build our rulers image. */
	void buildRuler() {
		// now create an image of screen height and 12 pixels width
		Image tape = Image.createImage(12, screenHeight);
		// draw what we need into the graphics
		Graphics g = tape.getGraphics();
		g.setColor(0x00000000);
		g.fillRect(0, 0, 12, screenHeight);
		g.setColor(0x00FFFFFF);
		for (int y = 0; y < screenHeight - 2; y++) {
			if ((y % 12) == 0) {
				g.drawLine(0, screenHeight - y - 2, 9, screenHeight - y - 2);
			} else if ((y % 6) == 0) {
				g.drawLine(0, screenHeight - y - 2, 6, screenHeight - y - 2);
			} else if ((y % 2) == 0) {
				g.drawLine(0, screenHeight - y - 2, 3, screenHeight - y - 2);
			}
		}
		rulerSprite = new Sprite(tape);
	}

	int findItemAtCursor() {
		// Returns -1 when no falling item is in the cursor column.
		return findItemInColumn(cursor);
	}

	/**
	 * Picks the lowest falling item (states 1, 3 or 4) in the column, that is the one with the
	 * largest itemY; -1 if there is none.
	 */
	int findItemInColumn(int column) {
		int bestY = -100;
		int bestItem = -1;
		for (int i = 0; i < itemState.length; i++) {
			if (itemState[i] == 1 || itemState[i] == 3 || itemState[i] == 4) {
				// if this is in the same column, and lower than the
				// previous, get a pointer to it
				if (itemColumn[i] == column) { // same column
					if (itemY[i] > bestY) { // lower
						// if so, assign it to best item
						bestItem = i;
						bestY = itemY[i];
					}
				}
			}
		}
		return bestItem;
	}

	/** Handle the press of a digit. A digit can be between 0 and 9. */
	void handleDigit(int digit) {
		// confirm if there's a code being entered for the current cursor's
		// parachute.
		if (codeActive[cursor] == false) {
			return;
		}
		// typedSoFar is always shorter than the target code here, because it is cleared as soon as
		// its length reaches the code length, so charAt stays in range.
		if (String.valueOf(targetCodes[cursor].charAt(typedSoFar.length()))
				.equals(String.valueOf(digit))) {
			// build the typed code so far
			typedSoFar += digit;
			// have we reached the entire length?
			if (typedSoFar.length() >= targetCodes[cursor].length()) {
				// code released.
				codeActive[cursor] = false;
				// get the item to hit
				int item = findItemAtCursor();
				if (item != -1) {
					// a normal jumper
					if (itemState[item] == 1) {
						// change the item's state
						itemState[item] = 2;
						// add score
						addScore(10 + (level * 5));
						// increment item hits
						hits++;
						// play the hit sound
						SoundPlayer.playSound(soundHit);
						Storage.vibrate(100);
					} else if (itemState[item] == 3) {
						// triple item
						itemState[item] = 5;
						// add triple score for this
						addScore(20 * (level + 1));
						// now hit all the falling items
						for (int i = 0; i < itemState.length; i++) {
							// hit all here
							if (itemState[i] == 1) {
								itemState[i] = 2;
								addScore(10 + (level * 5));
								hits++;
							} else if (itemState[i] == 3) {
								itemState[i] = 5;
								addScore(40 * (level + 1));
							} else if (itemState[i] == 4) {
								itemState[i] = 6;
							}
						}
						// and release all codes
						for (int i = 0; i < codeActive.length; i++) {
							codeActive[i] = false;
						}
						// play the triple hit sound
						SoundPlayer.playSound(soundTripleHit);
						Storage.vibrate(200);
					} else if ((itemState[item] == 4)) {
						// State 4 becomes 6 and costs the player something: all items still
						// falling gain 2 speed.
						itemState[item] = 6;
						// speed up all the falling items
						for (int i = 0; i < itemState.length; i++) {
							if ((itemState[i] == 1) ||
									(itemState[i] == 3) || (itemState[i] == 4)) {
								itemSpeed[i] += 2;
							}
						}
						// play the bonus sound
						SoundPlayer.playSound(soundBonus);
					}
				}
				// reset the typed characters so far
				typedSoFar = "";
			} else {
				// play the okay sound
				SoundPlayer.playSound(soundKeyOk);
			}
		} else { // bad press
			SoundPlayer.playSound(soundWrong);
			// speed up the item at the cursor
			int item = findItemAtCursor();
			if (item != -1) {
				// A wrong digit makes the target fall faster and drops its code; assignCodes gives
				// it a new code on the next gameplay frame.
				itemSpeed[item] += 2;
			}
			// release it.
			codeActive[cursor] = false;
			// reset the typed characters so far
			typedSoFar = "";
		}
	}

	protected void keyPressed(int kc) {
		// a menu key stops here and opens the menu
		if (Storage.isMenuKey(kc)) {
			// lock navigation
			navigating = true;
			// show the menu
			host.showMenu(this);
			return;
		}

		// if they're waiting for the press of a key, do whatever should
		// be done
		if (screenState < 5) {
			// go into to-be game screen (ready go)
			SoundPlayer.playSound(soundSelect);
			setState(5, 25);
			return;
		} else if (screenState >= 9 && screenState <= 12) {
			setState(14, 16);
			MidletHost.playFeedback();
			return;
		} else if (screenState == 22) {
			// start screen
			if ((kc == KEY_NUM2) || (kc == KEY_NUM8)
					|| (getGameAction(kc) == UP)
					|| (getGameAction(kc) == DOWN)) {
				// options
				MidletHost.playBeep();
				// "start" -> menuChoice == 0
				// "high scores" -> menuChoice == 1
				menuChoice = 1 - menuChoice;
				return;
			} else if ((kc == KEY_NUM5) || (getGameAction(kc) == FIRE)) {
				// selected
				MidletHost.playFeedback();
				switch (menuChoice) {
				case 0:
					// game requested to start
					setState(0, 5);
					host.setGameMenuItems();
					SoundPlayer.playSound(soundStart);
					return;
				default:
					// scores requested to be drawn
					// lock navigation
					navigating = true;
					// draw the high scores
					host.showScores();
					return;
				}
			}
		} else if (screenState == 7) {
			switch (kc) {
			case KEY_NUM0:
				handleDigit(0);
				return;
			case KEY_NUM1:
				handleDigit(1);
				return;
			case KEY_NUM2:
				handleDigit(2);
				return;
			case KEY_NUM3:
				handleDigit(3);
				return;
			case KEY_NUM4:
				handleDigit(4);
				return;
			case KEY_NUM5:
				handleDigit(5);
				return;
			case KEY_NUM6:
				handleDigit(6);
				return;
			case KEY_NUM7:
				handleDigit(7);
				return;
			case KEY_NUM8:
				handleDigit(8);
				return;
			case KEY_NUM9:
				handleDigit(9);
				return;
			}
			// now the arrows
			if (getGameAction(kc) == LEFT || kc == KEY_STAR) {
				// left..
				if (cursor > 0) {
					cursor--;
					typedSoFar = "";
				}
				return;
			}
			if (getGameAction(kc) == RIGHT || kc == KEY_POUND) {
				if (cursor < 4) {
					// right..
					cursor++;
					typedSoFar = "";
				}
				return;
			}
		}
	}

	/** Start the gameplay by setting all variables to zero. */
	public void startNewGame() {
		level = 0;
		// set the new score to zero
		score = 0;
		failCountdown = 1;
		// reset the current menu choice
		menuChoice = 0;
		resetRound();
	}

	// This single place should keep all your round-starting variables.
	public void resetRound() {
		// reset the motion text X to start off the right side of the screen
		textX = screenWidth + 6;
		// now the level's target hits
		targetHits = 2 * level + 4;
		// reset the plane's X
		planeX = -35;
		// reset the plane's speed
		planeSpeed = 1;
		// reset the plane's Y
		planeY = screenHeight - 23;
		// how many specials have we made so far
		specialSpawns = 0;
		// how many normals have we made so far
		normalSpawns = 0;
		// ticks per altitude step
		spawnInterval = 2 + (level / 2);
		// reset the cloud locations
		// reset the Y locations
		for (int i = 0; i < tileCount; i++) {
			layerY[0][i] = nextRandom();
			// nextRandom is never negative, so the modulo leaves the value in 0..screenHeight-1.
			layerY[0][i] %= screenHeight;
		}
		for (int i = 0; i < tileCount; i++) {
			layerY[1][i] = nextRandom();
			layerY[1][i] %= screenHeight;
		}
		for (int i = 0; i < tileCount; i++) {
			layerY[2][i] = nextRandom();
			layerY[2][i] %= screenHeight;
		}
		// reset the X locations as in the Y
		for (int i = 0; i < tileCount; i++) {
			layerX[1][i] = nextRandom();
			layerX[1][i] %= screenWidth;
		}
		for (int i = 0; i < tileCount; i++) {
			layerX[2][i] = nextRandom();
			layerX[2][i] %= screenWidth;
		}
		// reset the altitude to maxAltitude
		altitude = maxAltitude;
		// set the initial cursor
		cursor = 2;
		// also the column cooldowns
		columnCooldown[0] = columnCooldown[1] = columnCooldown[2] = columnCooldown[3] = columnCooldown[4] = 0;
		// now the gap before spawning the first
		spawnDelay = (10 - (difficulty * 2)
				+ Math.max(12 - level - 2 * difficulty, -8) + nextRandom()
				% 5 + nextRandom() % (level + 1) - nextRandom() % (level + 1));
		// reset all items as not on the playing field
		for (int i = 0; i < itemState.length; i++) {
			itemState[i] = 0; // nothing
		}
		// and all codes to inactive status
		for (int i = 0; i < codeActive.length; i++) {
			codeActive[i] = false;
		}
		// clear all codes
		for (int i = 0; i < targetCodes.length; i++) {
			targetCodes[i] = "";
		}
		// and the typed code
		typedSoFar = "";
		// how many items have we hit
		hits = 0;
		// how many items have landed
		landings = 0;
		// altitude thresholds for special items, up to 5
		specialThresholds = new int[Math.min(5, level / 2)];
		for (int i = 0; i < specialThresholds.length; i++) {
			// Thresholds fall evenly from about 120 toward 20 with random jitter inside each band;
			// with 2 specials they are 120 + r%50 and 70 + r%50. The array is empty below level 2,
			// so the division by its length never runs then.
			specialThresholds[i] = 20 + ((specialThresholds.length - i) * 100
					/ specialThresholds.length)
					+ nextRandom() % (100 / specialThresholds.length);
		}
		// Twice the hits the level needs: 8 normal jumpers on level 0, then 2 more each level.
		normalThresholds = new int[(2 * level + 4) * 2];
		for (int i = 0; i < normalThresholds.length; i++) {
			// The normal thresholds split the track of 128 into equal bands from the top down,
			// with random jitter inside each band; with 8 entries they are 128 + r%16, 112 + r%16
			// and so on. Past 128 entries (level 31 on) a band is under 1 and has no jitter.
			normalThresholds[i] = ((normalThresholds.length - i) * 128
					/ normalThresholds.length)
					+ nextRandom() % Math.max(1, 128 / normalThresholds.length);
		}
		// build the information text
		buildTextImages(new String[] {
				// level number
				Strings.messages[11] + " " + (level + 1) + ", ",
				// level title
				levelTitles[level % 10] + ". ",
				// number of hits needed
				Strings.format(Strings.messages[12], "%", targetHits+"")	+ " ",
				// spawn interval
				Strings.format(Strings.messages[13], "%", (spawnInterval * 1000)+"") });
		// set the round as not complete
		roundOver = false;
	}

	/**
	 * Convert given altitude to Y coordinate related to screen size and track length.
	 */
	int altitudeToY(int altitude) {
		// the jumper's sprite height is subtracted so that altitude 0 is
		// just above the top of the screen.
		return -jumperSprite.frameHeight(0)
				+ (altitude * (screenHeight + jumperSprite.frameHeight(0)) / trackLength);
	}

	/** Handle the drawing of items with update coordinates. */
	void drawItems() {
		for (int i = 0; i < itemState.length; i++) {
			if ((itemState[i] == 1) || (itemState[i] == 3) || (itemState[i] == 4)) {
				// Position and frame advance here, during drawing, so drawItems must run once per
				// gameplay tick.
				itemY[i] += itemSpeed[i];
				itemFrame[i]++;
				// Normal jumpers cycle between frames 1 and 2; other states use their state number
				// as the frame.
				if (itemFrame[i] > 2) {
					itemFrame[i] = 1;
				}
				// clip to the jumper's frame
				setClipRect(screen, itemX[i], altitudeToY(itemY[i]),
						frameStep, 26);
				// draw the item
				if (itemState[i] == 1) {
					jumperSprite.draw(screen, 0, itemX[i] - (itemFrame[i] * frameStep),
					altitudeToY(itemY[i]), anchorTopLeft);
				} else {
					jumperSprite.draw(screen, 0, itemX[i] - (itemState[i] * frameStep),
							altitudeToY(itemY[i]), anchorTopLeft);
				}
				// check if its reached the screen's bottom
				if (itemY[i] >= trackLength) {
					if (itemState[i] == 1) {
						landings++;
					}
					// the column's code goes with the item only when it is the lowest one, the one
					// that holds the code
					if (findItemInColumn(itemColumn[i]) == i) {
						// give up this code
						codeActive[itemColumn[i]] = false;
						if (itemColumn[i] == cursor) {
							// reset the typed code
							typedSoFar = "";
						}
					}
					// remove the item
					itemState[i] = 0;
				}
			} else if (itemState[i] == 2 || itemState[i] == 5
					|| itemState[i] == 6) {
				// a hit item slows down and floats back up
				itemY[i] += itemSpeed[i];
				// Speed drops by one each tick, so a hit item slows, stops and then rises until
				// itemY is below 0, when the slot is freed.
				itemSpeed[i]--;
				setClipRect(screen, 0, 0, screenWidth, screenHeight);
				// draw the open parachute above the jumper
				parachuteSprite.draw(screen, 0, itemX[i] - 1, altitudeToY(itemY[i])
						- 20, anchorTopLeft);
				setClipRect(screen, itemX[i], altitudeToY(itemY[i]),
						frameStep, 26);
				if (itemState[i] == 2) {
					// if it is a normal one
					jumperSprite.draw(screen, 0, itemX[i], altitudeToY(itemY[i]),
					anchorTopLeft);
				} else {
					jumperSprite.draw(
							screen,
							0,
							itemX[i] - frameStep * (itemState[i] - 2),
							altitudeToY(itemY[i]), anchorTopLeft);
				}
				// once it has left the top of the track, make it inactive
				if (itemY[i] < 0) {
					itemState[i] = 0;
				}
			}
		}
		setClipRect(screen, 0, 0, screenWidth, screenHeight);
	}

	/** Return whether the round has completed or not*/
	public boolean isRoundDone() {
		for (int i = 0; i < itemState.length; i++) {
			// if any item is running, this is not complete yet.
			if (itemState[i] > 0) {
				return false;
			}
		}
		// again, if there are remaining items to spawn, this is not
		// complete yet.
		if (normalSpawns < normalThresholds.length
				|| specialSpawns < specialThresholds.length) {
			return false;
		}
		// otherwise all have been spawned and none is running
		return true;
	}

	/** The cached label image used to draw codes. */
	Image labelImage = null;
	String labelText = null;

	void drawLabel(String text, int x, int y) {
		// The label image is rebuilt only when the text changes, which saves an allocation each
		// frame.
		if (labelImage == null || !text.equals(labelText)) {
			int len = text.length();
			// x position of the next digit
			int pixX = 1;
			// now create the image
			labelText = text;
			labelImage = Image.createImage(len * 6 + 1, 9);
			Graphics g = labelImage.getGraphics();
			// draw the rounded label background
			g.fillRect(1, 0, 6 * len - 1, 9);
			g.fillRect(0, 1, 6 * len + 1, 7);
			for (int i = 0; i < len; i++) {
				// first translate the code number
				int digit = text.charAt(i) - '0';
				g.drawImage(digitImages[digit], pixX, 1, anchorTopLeft);
				pixX += 6; // 6-pixel per digit.
			}
		}
		// draw the cached image
		screen.drawImage(labelImage, x, y, anchorTopLeft);
	}

	/** Function to assign codes to all that are running with no code. */
	void assignCodes() {
		// A column gets a new code only after the previous one was released, so a code is never
		// replaced while it is being typed.
		for (int column = 0; column < 5; column++) {
			if (codeActive[column] == false) {
				// give a code only to the lowest item of that column.
				int lowestItem = findItemInColumn(column);
				if (lowestItem != -1) {
					// if there is an item there, give a code
					codeActive[column] = true;
					// and a random code whose length depends on the level
					targetCodes[column] = "";
					// Every 10 levels the level used for code length drops by 8; for example level
					// 10 counts as 2 and level 19 as 11.
					int effectiveLevel = (level - ((level / 10) * 8));
					// Code length is 2 + 2/3 of the effective level + 0 or 1 for states 1 and 4,
					// and 6 more than that base for state 3, capped at 13; for example effective
					// level 3 gives 4 or 5 digits for a normal jumper.
					int length = Math.min(13, (itemState[lowestItem] != 1
							&& itemState[lowestItem] != 4 ? (6 + (((effectiveLevel * 2) / 3)
							+ (nextRandom() & 1)))
							: (2 + (((effectiveLevel * 2) / 3) + (nextRandom() & 1)))));
					for (int i = 0; i < length; i ++) {
						targetCodes[column] += nextRandom() % 10;
					}
				}
			}
		}
	}

	/** Draw the cursor and the current code at the bottom of the screen. */
	void drawHud() {
		setClipRect(screen, 12, 0, screenWidth - 12, screenHeight);
		arrowSprite.draw(screen, 1, 22 + (columnWidth * cursor),
				screenHeight, anchorBottomCenter);
		int targetCodeX = 22 + (columnWidth * cursor);
		// is there a code at our cursor area
		if (codeActive[cursor]) {
			// width of the part still to be typed
			int targetCodeWidth = 6
					* (targetCodes[cursor].length() - typedSoFar.length());
			// The label is centered on the cursor and then held between the ruler edge at 14 and
			// the right screen edge.
			int targetCodeLeft = targetCodeX - (targetCodeWidth >> 1);
			// if the targetCodeLeft is out of screen, move it to in screen
			if (targetCodeLeft < 14) {
				targetCodeLeft = 14;
			}
			// if the targetCodeRight is out of screen, move it more to the
			// left
			if ((targetCodeLeft + targetCodeWidth) >= (screenWidth - 1)) {
				// we must move it inside the right margin
				targetCodeLeft -= (targetCodeLeft + targetCodeWidth)
						- screenWidth + 2;
			}
			drawLabel(targetCodes[cursor].substring(typedSoFar.length()),
					targetCodeLeft, screenHeight - 16);
		}
	}

	/** Return an index of the unused space in the item lists. */
	int findFreeSlot() {
		for (int i = 0; i < 15; i++) {
			// check if there's any free location
			if (itemState[i] == 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 *  Return a column to place parachutes, starting from a random one.
	 *  A column is not free while cooling down or holding a state 4 item.
	 */
	int findFreeColumn() {
		// The search starts at a random column and wraps around, so spawns spread out and no
		// column is favored.
		int column = nextRandom() % 5;
		for (int i = 0; i < 5; i++) {
			// assume free through loop
			boolean free = true;
			// if the column is still recharging
			if (columnCooldown[column] >= 1) {
				free = false;
			}
			// look for a state 4 item in this column
			for (int j = 0; free && (j < 15); j++) {
				if (itemColumn[j] == column && itemState[j] == 4) {
					free = false;
				}
			}
			// if still free, return this place
			if (free) {
				return column;
			}
			// otherwise go on looking for a column
			column++;
			// wrap around to the first column
			if (column > 4) {
				column = 0;
			}
		}
		// free space unavailable
		return -1;
	}

	/** Update the scene: clouds, altitude, round end and spawning. */
	void updateFrame() {
		// move the upper clouds up
		layerY[0][0]--;
		// The top cloud row wraps to the bottom after it has moved 42 pixels above the screen.
		if (layerY[0][0] < (-42)) {
			// reset to the bottom.
			layerY[0][0] = screenHeight;
		}

		// now set all the cloud locations..
		for (int i = 0; i < tileCount; i++) {
			// medium clouds go faster..
			layerY[1][i] -= 2;
			// if it has left the screen's top
			if (layerY[1][i] < -22) {
				// re-generate the cloud and place it at the bottom
				layerY[1][i] = screenHeight;
				layerX[1][i] = nextRandom() % screenWidth;
			}
			// small clouds go much faster.
			layerY[2][i] -= 3;
			// if it has left the screen's top
			if (layerY[2][i] < -16) {
				// re-generate the cloud and place it at the bottom
				layerY[2][i] = screenHeight;
				layerX[2][i] = nextRandom() % screenWidth;
			}
		}

		// wait for the tick
		tick++;
		if (tick >= spawnInterval) {
			tick = 0;
			// decrease the altitude until the round is over
			if (!isRoundDone() && altitude > 0) {
				altitude--;
			} else {
				// round complete, add points for the remaining altitude
				addScore(((level + 1) * ((200 * altitude) / maxAltitude + 200)));
				setState(8, 25);
				// roundOver is set in both branches; whether the round passed is decided again in
				// state 14 from hits and targetHits.
				if (hits >= targetHits) {
					roundOver = true;
					buildTextImages(new String[] {
					// level accomplished
							Strings.messages[14] + " ",
							(landings == 1 ? Strings.format(Strings.messages[15], "%", hits+""):
							(Strings.format(Strings.format(Strings.messages[16], "$", landings+""),
									"%", hits+""))),
							" " + Strings.messages[17]
					});
				}

				else {
					// level failed
					roundOver = true;
					buildTextImages(new String[] {
							Strings.messages[18] + " ",
							(hits == 1 ? Strings.format(Strings.messages[19], "%", targetHits+"") :
								(Strings.format(
									Strings.format(Strings.messages[20], "$", targetHits+""), "%", hits+""))),
							" " + Strings.messages[21]
					});
				}
				// restart text and plane
				textX = screenWidth + 6;
				planeX = -35;
				planeSpeed = 12;
				planeY = screenHeight - 53;
				// play the round end sound
				SoundPlayer.playSound(soundGameOver);
			}
		}
		// handle column updates
		for (int i = 0; i < 5; i++) {
			// reduce the column cooldown counts for if any
			if (columnCooldown[i] > 0) {
				columnCooldown[i]--;
			}
		}
		// wait until the spawn delay runs out
		if (spawnDelay > 0) {
			spawnDelay--;
		} else {
			// spawn a special item once its altitude threshold is reached
			if (specialSpawns < specialThresholds.length
					&& altitude <= specialThresholds[specialSpawns]) {
				// find a free column
				int column = findFreeColumn();
				int freeSlot = findFreeSlot();
				if (freeSlot != -1 && column != -1) {
					// if this slot and the column exist, assign and place them
					itemColumn[freeSlot] = column;
					itemX[freeSlot] = 14 + (column * columnWidth);
					itemY[freeSlot] = 0;
					itemSpeed[freeSlot] = difficulty;
					// state 3 with a chance of 3 in 8, otherwise state 4
					itemState[freeSlot] = 3
							+ (((nextRandom() & 7) < 3) ? 0 : 1);
					itemFrame[freeSlot] = 0;
					// cool down the column and count the special spawn
					columnCooldown[column] = 25;
					specialSpawns++;
				}
				// a new one after spawn time
				spawnDelay = (10 - (difficulty * 2)
						+ Math.max(12 - level - 2 * difficulty, -8)
						+ nextRandom() % 5 + nextRandom() % (level + 1) - nextRandom()
						% (level + 1));
			}
			// spawn a normal item at its threshold or when the field is empty
			if (normalSpawns < normalThresholds.length
					&& (noActiveItems() || altitude <= normalThresholds[normalSpawns])) {
				// find a free column
				int column = findFreeColumn();
				int freeSlot = findFreeSlot();
				if (freeSlot != -1 && column != -1) {
					// if this slot and the column exist, assign and place them
					itemColumn[freeSlot] = column;
					itemX[freeSlot] = 14 + (column * columnWidth);
					itemY[freeSlot] = 0;
					itemSpeed[freeSlot] = difficulty;
					itemState[freeSlot] = 1;
					itemFrame[freeSlot] = 1 + (nextRandom() % 2);
					// cool down the column and count the normal spawn
					columnCooldown[column] = 25;
					normalSpawns++;
				}
				// a new one after spawn time
				spawnDelay = (10 - (difficulty * 2)
						+ Math.max(12 - level - 2 * difficulty, -8)
						+ nextRandom() % 5 + nextRandom() % (level + 1) - nextRandom()
						% (level + 1));
			}
		}
	}

	/** Draw the background elements like the ruler and the clouds. */
	void drawBackground() {
		screen.setColor(0x00FFFFFF);
		setClipRect(screen, 0, 0, screenWidth, screenHeight);
		// draw the background
		screen.fillRect(0, 0, screenWidth, screenHeight);
		// draw the side ruler
		rulerSprite.draw(screen, 0, 0, 0, anchorTopLeft);
		// draw the altitude arrow
		arrowSprite.draw(screen, 0, 6,
				1
						+ (((maxAltitude - altitude) * (screenHeight - 2)) / maxAltitude)
						- 4, anchorTopLeft);
		setClipRect(screen, 12, 0, screenWidth - 12, screenHeight);
		// draw clouds for layer 0 (top layer) onto the screen
		for (int i = 0; i < tileCount; i++) {
			cloudSprite.draw(screen, 0, 12 + (cloudSprite.frameWidth(0) * i), layerY[0][0], anchorTopLeft);
		}
		for (int i = 0; i < tileCount; i++) {
			cloudSprite.draw(screen, 1, layerX[1][i], layerY[1][i], anchorTopLeft);
		}
		for (int i = 0; i < tileCount; i++) {
			cloudSprite.draw(screen, 2, layerX[2][i], layerY[2][i], anchorTopLeft);
		}
		// restore black foreground and we're back
		screen.setColor(0x00000000);
	}

	/** Draw one frame of the sights sprite. */
	void drawSights(Graphics graphics, int frame, int x, int y, int anchor) {
		// clip to a single 24x32 frame
		setClipRect(graphics, x, y, cellWidth, 32);
		// pick the sprite frame and the offset within it
		int column = frame / 4;
		int position = frame % 4;
		sightsSprite.draw(graphics, column, x - (position * cellWidth), y, anchorTopLeft);
	}

	/** Return whether none of the item slots is in use. */
	public boolean noActiveItems() {
		for (int i = 0; i < itemState.length; i++) {
			if (itemState[i] > 0) {
				return false;
			}
		}
		return true;
	}

	/** False once the loop has been asked to stop. */
	private boolean keepLooping = true;


	public void stopLoop() {
		// end the runLoop()
		keepLooping = false;
	}

	/**
	 * Returns 0 when the game ended on its own and the score entered the table, and -1 otherwise,
	 * including when stopLoop ended the loop.
	 */
	public int runLoop() {
		// start with a new game.
		startNewGame();
		gameActive = true;
		keepLooping = true;
		if (startRequested) {
			// a start was requested, go straight to the game
			setState(0, 5);
			host.setGameMenuItems();
			startRequested = false;
			SoundPlayer.playSound(soundStart);
		} else {
			// otherwise show the start menu
			setState(22, 128);
		}
		// Game logic advances inside paint, so each repaint plus serviceRepaints is one tick; the
		// sleep after it sets the speed.
		while (gameActive && keepLooping) {
			// run a tick in the game's lifetime
			try {
				repaint();
				serviceRepaints();
				if (screenState == 7) {
					// delay during the actual game
					Thread.sleep(gameDelay);
				} else if ((screenState >= 0 && screenState <= 4)
						|| (screenState >= 8 && screenState <= 13)) {
					// delay during the intro and outro screens
					Thread.sleep(menuDelay);
				} else {
					// Otherwise..
					Thread.sleep(idleDelay);
				}
			} catch (Exception e) {
				// ignore and just continue the loop
			}
		}
		// report gameplay end
		navigating = true;
		// idle, so a paint before the next game's loop neither draws nor takes a start request
		setState(25, 0);
		// keepLooping is still true only when gameActive ended the loop, so a game stopped through
		// stopLoop never asks for a high score name.
		if (keepLooping) {
			return insertHighScore();

		}
		return -1;		
	}


	/** Parachute canvas' paint method. */
	public synchronized void paint(Graphics g) {
		// set the global graphics object to g
		screen = g;
		// The state machine below both draws and advances the game, so paint must run exactly once
		// per tick.
		paintFlag = 0;
		// ensure basic color/graphics initialization
		setClipRect(g, 0, 0, screenWidth, screenHeight);
		g.setFont(font);
		// always white backgrounds
		g.setColor(0x00FFFFFF);
		switch (screenState) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
			// draw the ground background and the plane
			if (groundSprite.height < screenHeight) {
				// fill the area above the ground
				g.setColor(0x00FFFFFF);
				g.fillRect(0, 0, screenWidth, screenHeight - groundSprite.height);
			}
			// tile the ground
			for (int i = 0; i < screenWidth; i += groundSprite.width) {
				groundSprite.draw(g, 0, i, screenHeight - groundSprite.height,
						anchorTopLeft);
			}
			hintVisible = hintShown = false;
			// draw the sights for the level
			drawSights(g, level % 10, 62, screenHeight - 16 - 33, anchorTopLeft);
			setClipRect(g, 0, 0, screenWidth, screenHeight);
			// draw the plane at its new place
			planeSprite.draw(g, 0, planeX, planeY, anchorTopLeft);
			g.setColor(0x00000000);
			// now draw the score
			int textY = 0; // font top anchor.
			drawCenteredString(Strings.messages[22] + " " + score, centerX, textY);
			// switch down for the text
			int textYBaseline = textY + lineHeight;
			int imageX = 0;
			// draw the scrolling info text
			for (int i = 0; i < textImages.length; i++) {
				g.drawImage(textImages[i], textX + imageX, textYBaseline, anchorTopLeft);
				imageX += textImages[i].getWidth();
			}
			// slide the text
			textX -= 3;
			// In states 0 to 2 the plane flies in until x reaches 0 and then holds; in state 3 it
			// speeds up and climbs during its last 15 ticks.
			if ( screenState < 3 ) {
				if (planeX < 0) {
					planeSpeed = 2;
				} else {
					planeSpeed = 0;
				}
			}
			if(screenState==3) {
				planeSpeed++;
				if(stateTimer < 15) {
					planeY -= 1;
				}
			}
			// Speed is in half pixels per tick.
			planeX += planeSpeed >> 1;
			// go to the next state when the timer runs out
			if (stateTimer < 1) {
				if (screenState == 4) {
					SoundPlayer.playSound(soundSelect);
				}
				setState(screenState + 1, 34);
			}
			break;
		case 5: // ready
		case 6: // go
			drawBackground();
			drawHud();
			setClipRect(g, 0, 0, screenWidth, screenHeight);
			g.setColor(0x00000000);
			// draw the 'ready' and 'go' halves of the image
			if (screenState == 5) {
				setClipRect(g, 6 + centerX - readySprite.width / 2, centerY
						- (readySprite.height / 4), readySprite.width,
						readySprite.height / 2);
				// Only the top half of the sprite ("ready") falls inside the clip.
				readySprite.draw(g, 6 + centerX - readySprite.width / 2, centerY
						- (readySprite.height / 4), anchorTopLeft);
				setClipRect(g, 0, 0, screenWidth, screenHeight);
			}
			if (screenState == 6) {
				setClipRect(g, 6 + centerX - readySprite.width / 2, centerY
						- (readySprite.height / 4), readySprite.width,
						readySprite.height / 2);
				// Drawn half a sprite higher, so the bottom half ("go") falls inside the same
				// clip.
				readySprite.draw(g, 6 + centerX - readySprite.width / 2, centerY
						- (readySprite.height / 2) - (readySprite.height / 4),
						anchorTopLeft);
				setClipRect(g, 0, 0, screenWidth, screenHeight);
			}
			// go to the next state when the timer runs out
			if (stateTimer < 1) {
				// play the countdown sound
				if (screenState == 5) {
					SoundPlayer.playSound(soundCountdown);
				}
				setState(screenState + 1, 18);
			}
			break;
		case 7: // gameplay
			drawBackground();
			updateFrame();
			drawItems();
			assignCodes();
			drawHud();
			break;
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
			// draw the ground background
			if (groundSprite.height < screenHeight) {
				// fill the area above the ground
				g.setColor(0x00FFFFFF);
				g.fillRect(0, 0, screenWidth, screenHeight - groundSprite.height);
			}
			// tile the ground
			for (int i = 0; i < screenWidth; i += groundSprite.width) {
				groundSprite.draw(g, 0, i, screenHeight - groundSprite.height,
						anchorTopLeft);
			}
			// draw the sights for the level
			drawSights(g, level % 10, 62, screenHeight - 16 - 33, anchorTopLeft);
			setClipRect(g, 0, 0, screenWidth, screenHeight);
			// draw the plane at its new place
			planeSprite.draw(g, 0, planeX, planeY, anchorTopLeft);
			g.setColor(0x00000000);
			int secondTextY = lineHeight;
			// draw the score
			drawCenteredString(Strings.messages[22] + " " + score, centerX, 0);
			int currentImageX = 0;
			// draw the scrolling info text
			for (int i = 0; i < textImages.length; i++) {
				g.drawImage(textImages[i], textX + currentImageX, secondTextY,
						anchorTopLeft);
				currentImageX += textImages[i].getWidth();
			}
			// go to the next state when the timer runs out
			if (stateTimer < 1) {
				// After state 10 the summary goes straight to the fade; states 11 to 13 are
				// reached only if a key press changes the flow.
				if (screenState > 10) {
					setState(14, 16);
				} else {
					setState(screenState + 1, 34);
				}
			}
			// slide the text
			textX -= 3;
			planeX += planeSpeed >> 1;
			// bring the plane back down
			if (planeY < screenHeight - 23) {
				planeY += 2;
			}
			break;
		case 14: // fade out after a round
			g.setColor(0x00000000);
			// A black cover grows from the top in sixteenths of the screen as stateTimer counts
			// from 16 to 0.
			g.fillRect(0, 0, screenWidth, (16 - stateTimer) * screenHeight >> 4);
			// Level goes up only when enough hits were scored; difficulty also goes up every 10
			// levels, which speeds items up and shortens spawn gaps.
			if (stateTimer < 1) {
				if (hits >= targetHits) {
					// enough hits, next level
					level++;
					// raise the difficulty every 10 levels
					if ((level % 10) == 0) {
						difficulty++;
					}
					setState(15, 16);
				} else {
					// use up a try
					failCountdown--;
					// failCountdown starts at 1, so the first failed round ends the game.
					if (failCountdown < 1) {
						// fail.. end game
						setState(16, 16);
						SoundPlayer.playSound(soundFail);
					} else {
						setState(15, 16);
					}
				}
			}
			break;
		case 15: // next round wipe
			// draw the ground background
			if (groundSprite.height < screenHeight) {
				// fill the area above the ground
				g.setColor(0x00FFFFFF);
				g.fillRect(0, 0, screenWidth, screenHeight - groundSprite.height);
			}
			// tile the ground
			for (int i = 0; i < screenWidth; i += groundSprite.width) {
				groundSprite.draw(g, 0, i, screenHeight - groundSprite.height,
						anchorTopLeft);
			}
			// draw the sights for the level
			drawSights(g, level % 10, 62, screenHeight - 16 - 33, anchorTopLeft);
			setClipRect(g, 0, 0, screenWidth, screenHeight);
			// wipe the black cover to the right
			g.setColor(0x00000000);
			// Same 16-step scale as the fade, but the black area shrinks from the left edge to
			// uncover the next screen.
			g.fillRect((16 - stateTimer) * screenWidth >> 4, 0, screenWidth, screenHeight);
			if (stateTimer < 1) {
				// prepare for the next level
				resetRound();
				// start game
				setState(0, 5);
				SoundPlayer.playSound(soundStart);
			}
			break;
		case 16: // game over
			g.setColor(0x00FFFFFF);
			g.fillRect(0, 0, screenWidth, screenHeight);
			setClipRect(g, centerX - textSprite.frameWidth(0) / 2,
							centerY - textSprite.height / 4, textSprite.frameWidth(0),
							textSprite.frameHeight(0) / 2);
			textSprite.draw(g, 0, centerX - (textSprite.frameWidth(0) / 2),
					centerY - (textSprite.frameHeight(0) / 4), anchorTopLeft);
			setClipRect(g, 0, 0, screenWidth, screenHeight);
			g.setColor(0x00000000);
			g.fillRect((16 - stateTimer) * screenWidth >> 4, 0, screenWidth, screenHeight);
			if (stateTimer < 1) {
				// State 50 shows the final screen for 50 ticks and then sets gameActive to false,
				// which ends runLoop.
				setState(50, 50);
			}
			break;
		case 22: // start menu
			int startY = (screenHeight - startSprite.height + 1) >> 1;
			int startX = (screenWidth - startSprite.width) >> 1;
			g.setColor(0x00FFFFFF);
			g.fillRect(0, 0, screenWidth, screenHeight);
			startSprite.draw(g, 0, startX, startY, anchorTopLeft);
			// blink the selection bar
			if (((stateTimer & 15) < 8)) {
				setClipRect(g, 15+startX, 48+(menuChoice*7)+startY,
						selSprite.width,
						7);
				selSprite.draw(g, 0, startX + 15, 48 + startY, anchorTopLeft);
				setClipRect(g, 0, 0, screenWidth, screenHeight);
			}
			// A start requested from outside is picked up on the next menu frame.
			if (startRequested) {
				setState(0, 5);
				host.setGameMenuItems();
				SoundPlayer.playSound(soundStart);
				startRequested = false;
			}
			// The menu timer restarts at 128 so the blink keeps going.
			if (stateTimer == 0) {
				stateTimer = 128;
			}
			break;
		case 50: // final game over
			g.setColor(0x00FFFFFF);
			g.fillRect(0, 0, screenWidth, screenHeight);
			setClipRect(g, centerX - textSprite.frameWidth(0) / 2,
					centerY - textSprite.frameHeight(0) / 4,
					textSprite.frameWidth(0), textSprite.frameHeight(0) / 2);
			textSprite.draw(g, 0, centerX - (textSprite.frameWidth(0) / 2),
					centerY - textSprite.height / 4, anchorTopLeft);
			setClipRect(g, 0, 0, screenWidth, screenHeight);
			if (stateTimer < 1) {
				setState(25, 100);
				// stop the whole game
				gameActive = false;
			}
			break;
		}
		// count down the state timer
		if (stateTimer > 0) {
			stateTimer--;
		}
	}

	public void setClipRect(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

}
