/*
 * GameScreen is a fixed 128 by 128 canvas that runs the whole pinball game on one loop thread,
 * started once by startThread. That thread loads resources, shows the logo, then cycles between
 * the scrolling high score table and a self-playing demo until a game starts; STATE_ENTERNAME
 * follows a qualifying score. Flipper, plunger and nudge keys arrive on the UI thread and are only
 * queued; the loop thread drains the queue in processEvents after each physics step, and both
 * methods are synchronized. paint renders through drawScreen into backBuffer, and table
 * coordinates are fixed point with 10 fraction bits. Options and high scores are kept in two
 * single-record stores.
 */
import com.hellomoto.fullscreen.FullCn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

/**
 * Also its own command listener, for the soft keys on the canvas and for the menu and help screens
 * built in createMenus.
 */
public class GameScreen extends FullCn implements Runnable, CommandListener {

	/**
	 * Values for state, which setState also uses to choose the soft-key commands. STATE_LOAD is
	 * the lowest, and keyPressed tests state <= STATE_LOAD, so the initial -1 also counts as
	 * loading.
	 */
	private static final int STATE_LOAD = 0;
	private static final int STATE_PLAYING = 1;
	private static final int STATE_HIGHSCORES = 2;
	private static final int STATE_START = 3;
	private static final int STATE_LOGO = 5;
	private static final int STATE_TITLE = 11;
	// high score table shown between demo runs
	private static final int STATE_MENU = 12;
	private static final int STATE_DEMO = 13;
	private static final int STATE_ENTERNAME = 20;

	// Input event bits: action in the low bits, target above them
	private static final int EVENT_RELEASE = 1;
	private static final int EVENT_PRESS = 2;
	private static final int EVENT_LEFT = 4;
	private static final int EVENT_RIGHT = 8;
	private static final int EVENT_PLUNGER = 0x10;
	private static final int EVENT_NUDGE = 0x20;
	/**
	 * These combine the nudge bit with a direction bit: 33 is 0x20 | 1, 36 is 0x20 | 4 and 40 is
	 * 0x20 | 8. processEvents sends 33 into its release branch, but that branch finds no left,
	 * right or plunger bit, so for all three only the nudge test acts.
	 */
	private static final int EVENT_NUDGE_UP = 33;
	private static final int EVENT_NUDGE_LEFT = 36;
	private static final int EVENT_NUDGE_RIGHT = 40;

	/**
	 * Counts playing and demo passes; the HUD text cycle, sprite blinking and the demo's flipper
	 * release timing all read it.
	 */
	public static int frameCounter = 0;
	public static int screenWidth, screenHeight;
	public static boolean soundOn = true;
	public static boolean vibraOn = false;

	// Pinball / game objects
	private Vector sprites = new Vector();
	private AnimatedSprite ballSprite;
	private AnimatedSprite[] flipperSprites;
	private AnimatedSprite springSprite;

	/**
	 * Static, so startThread starts at most one loop thread for the class.
	 */
	private static Thread thread = null;
	private static Random random = new Random();
	
	/**
	 * Stays -1 only until the constructor calls setState(STATE_LOAD).
	 */
	private int state = -1;
	private int stateTimer = 0;
	/**
	 * True while the plunger is being pulled; the loop moves plungerPosition down each pass and
	 * keyReleased then sends plunger releases instead of flipper releases.
	 */
	private boolean plungerHeld = false;
	/**
	 * True when a ball is waiting to be shown; the first plunger press only makes the ball
	 * visible, and the next one starts the pull.
	 */
	private boolean ballReady = true;
	private boolean launchPending = false;
	/**
	 * x of the spring sprite, and with 4 added, the x where the ball rests before launch.
	 */
	private int springX = 92;
	/**
	 * Rest position is 265; holding the plunger adds one per loop pass up to 275, and the distance
	 * pulled sets launch strength.
	 */
	private int plungerPosition = 265;
	/**
	 * Chooses the camera rule in drawScreen; 0 falls to the default, ball-centred rule.
	 */
	private int scrollMode = 0;
	private int ballsLeft = 3;
	/**
	 * Which half of the table scroll mode 2 is showing; -1 means not yet chosen.
	 */
	private int lastSide = -1;
	private int shotSide = -1;
	private int speed = 10;
	/**
	 * Duration in loop passes of one high score scroll; the demo runs four times as long.
	 */
	private int menuScrollRange = 128;
	/**
	 * Playing and demo passes repaint only on every fourth pass; physics runs on every pass.
	 */
	private int redrawInterval = 4;
	private int redrawCounter = 0;
	/**
	 * The table is drawn below a HUD bar one text row high. getWidth and getHeight are overridden
	 * to return 128, so these fields are fixed, and rowHeight is static, so it is already set when
	 * they are.
	 */
	public int topOffset = rowHeight;
	public int width = getWidth();
	public int visibleHeight = getHeight() - topOffset;

	/**
	 * The loop only advances states while this is false; showNotify and hideNotify flip it.
	 */
	public boolean paused = true;
	public boolean exiting = false;
	public boolean inGame = false;

	public Pinball table;
	public SpaceTaxi midlet;
	public static Display display;

	public int loadProgress = 0;
	/**
	 * Message queue: messages[0] is the one shown in the HUD and messageTimers[0] its remaining
	 * passes; messageCount entries are in use.
	 */
	public String[] messages = new String[16];
	public int[] messageTimers = new int[16];
	public int messageCount = 0;
	public Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public int lineHeight = 1+font.getHeight();
	public int startOffset = -lineHeight;
	/**
	 * Defaults, replaced by loadHighScores when the "ST40" record can be read.
	 */
	public String[] highScoreNames = new String[] {
		"ABC","ABC","ABC","ABC","ABC","ABC","ABC","ABC","ABC","ABC"};
	public int[] highScores = new int[] {
		500000,300000,100000,70000,60000,50000,40000,30000,20000,0 };
	public Image logoImage = null;
	/**
	 * Only held for the logo phase in run, which sets it back to null afterwards.
	 */
	public Image splashImage = null;
	public Image hintImage;
	/**
	 * Left and right halves of the parallax backdrop, drawn left-aligned and right-aligned.
	 */
	public Image[] backgroundImages = new Image[2];
	public Command startCommand = new Command("Start", Command.SCREEN, 0);
	public Command menuCommand = new Command("Menu", Command.SCREEN, 1);
	private int lastLeftHit;
	private int lastRightHit;
	/**
	 * Codes matched for the flipper keys; the negative values below are matched for the
	 * directional keys and fire.
	 */
	private int key1 = '1';
	private int key3 = '3';
	private int UP = -1;
	private int LEFT = -3;
	private int RIGHT = -4;
	private int DOWN = -2;
	private int keyFire = -5;
	/**
	 * Last five key codes while the ball is in play, newest at index 0.
	 */
	public int[] keyHistory = new int[] {0,0,0,0,0};
	/**
	 * Sixteen slots, but queueEvent stops at fifteen entries.
	 */
	public int[] pendingEvents = new int[16];
	public int eventCount = 0;
	/**
	 * Every frame is drawn here first and then copied to the screen in paint.
	 */
	public Image backBuffer = Image.createImage(getWidth(),getHeight());
	public Graphics backGraphics = backBuffer.getGraphics();

	// Midlet menu
	public List currentMenu;
	public List mainMenu;
	public List pauseMenu;
	/**
	 * Both help screens stay null until createMenus runs after the logo phase.
	 */
	public HelpScreen helpScreen = null;
	public HelpScreen aboutScreen = null;
	public String startText = "Start game";
	public String highScoresText = "High scores";
	public String instructionsText = "Instructions";
	public String aboutText = "About";
	public String exitText = "Exit";
	public String restartText = "Restart";
	public String soundLabel = "Sound: ";
	public String vibraLabel = "Vibra: ";
	public Command backCommand = new Command("Back", Command.CANCEL, 1);
	public Command continueCommand = new Command("Continue", Command.CANCEL, 1);
	public Command okCommand = new Command("OK", Command.OK, 0);
	public Command selectCommand = new Command("Select", Command.OK, 0);
	
	/**
	 * Which of the three initials is being edited; moving past the third one commits the score.
	 */
	private int initialsIndex = 0;
	public char[] initials = {'A','A','A'}; 
	private static Font titleFont = Font.getFont(Font.FACE_MONOSPACE,
			Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	private static int textColor = 0xFF9F00;
	/**
	 * Length of each row in charTable, and the modulus used when cycling initials.
	 */
	private static final int textChars = 51; 

	/**
	 * Static initializers run in source order, so titleFont, declared above, already exists when
	 * fontHeight is called here.
	 */
	public static final int rowHeight = fontHeight() + 2;

	private static char[][] charTable = new char[2][textChars];
	
	static {
	    // Row 0 takes characters 0 to 50 of the string and row 1 characters 51 to 101; indexOfChar
	    // matches a character in either row.
	    for (int i = 0; i < textChars; i++) {
		  charTable[0][i] = (
				"ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-+.!\u00dc\u00c4\u00d6\u00df'\u00c0\u00d9\u00a1\u00c1\u00d3\u00c9 abcdefghijklmn\u00f1opqrstuvwxyz0123456789-+.!\u00fc\u00e4\u00f6\u00df'\u00e0\u00f9\u00a1\u00e1\u00f3\u00e9 "
				).charAt(i);
		  charTable[1][i] = (
				"ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-+.!\u00dc\u00c4\u00d6\u00df'\u00c0\u00d9\u00a1\u00c1\u00d3\u00c9 abcdefghijklmn\u00f1opqrstuvwxyz0123456789-+.!\u00fc\u00e4\u00f6\u00df'\u00e0\u00f9\u00a1\u00e1\u00f3\u00e9 "
		  			).charAt(textChars + i);
	    }
	}
	
	/**
	 * A fixed 128 whatever the real screen is; clearLine's width, the high score scroll distance
	 * and the table camera all depend on this value.
	 */
	public int getHeight() {
		return 128;
	}

	public int getWidth() {
		return 128;
	}
	
	/**
	 * The logo is loaded first so the loading screen can draw it before loadResources runs on the
	 * loop thread.
	 */
	public GameScreen(SpaceTaxi stMIDlet) {
		midlet = stMIDlet;
		display = Display.getDisplay(midlet);

		screenWidth = getWidth();
		screenHeight = getHeight();
         
		logoImage = loadImage("/logo.png");
		setState(GameScreen.STATE_LOAD,0);
		setCommandListener(this);
	}

	/**
	 * Both game commands are removed first and then added back according to the new state, so
	 * repeated calls never stack duplicates. The title, menu and demo states get Start and Menu,
	 * playing gets Menu only, and the rest get none. duration sets stateTimer, which the loop
	 * counts down once per pass.
	 */
	public void setState(int toState, int duration) {
		removeCommand(startCommand);
		removeCommand(menuCommand);
		if (toState==GameScreen.STATE_TITLE || 
				toState==GameScreen.STATE_MENU || 
				toState==GameScreen.STATE_DEMO) {
			addCommand(startCommand);
			addCommand(menuCommand);
		} else if (toState==GameScreen.STATE_PLAYING) {
			addCommand(menuCommand);
		}

		state = toState;
		stateTimer = duration;
	}

	/**
	 * Runs on the loop thread; each setProgress repaints the load bar at once. Sprites are added
	 * to the vector in drawing order (lamps, flippers, spring, then the ball on top), because
	 * drawSprites paints in vector order.
	 */
	public void loadResources() {
        setProgress(4);
        loadOptions();
        loadHighScores();
        setProgress(10);
		table = new Pinball(this);
		setProgress(40);
		System.gc();
		System.gc();

		for (int i = 0; i < table.lamps.length; i++) {
			for (int s = 0; s < table.lamps[i].length; s++) {
				sprites.addElement(table.lamps[i][s].sprite);
			}				
		}

		// Four flipper sprites indexed like table.padImages; table.padSetups lists which indexes
		// each side's button moves.
		flipperSprites = new AnimatedSprite[4];
		for (int f = 0; f < 4; f++) {
			
			flipperSprites[f] = new AnimatedSprite(table.padImages[f]);
			sprites.addElement(flipperSprites[f]);
			flipperSprites[f].setPosition(table.padSpritePos[f][0],
				table.padSpritePos[f][1]);

			flipperSprites[f].setActive(false);
		    System.gc();
		    setProgress(50 + f*2);
		}

		hintImage = loadImage("/nuolet.png");
			
		springSprite = new AnimatedSprite(loadImage("/spring.png"));
		springSprite.setActive(true);
		// Placed at its rest position here; drawScreen moves it to plungerPosition on every frame.
		springSprite.setPosition(springX,plungerPosition);
		sprites.addElement(springSprite);

		ballSprite = new AnimatedSprite(loadImage("/ball.png"));
		ballSprite.setActive(false);
		sprites.addElement(ballSprite);
		setProgress(60);
        System.gc();
		backgroundImages[0] = loadImage("/back_vas.png");
		backgroundImages[1] = loadImage("/back_oik.png");			
			
        setProgress(70);
        setProgress(75);
        System.gc();
        setProgress(80);
        // Sounds load last, after the images have been created.
        SoundManager.load(this);
        System.gc();
	    setProgress(100);
	    noOp();
	    System.gc();
	    noOp();
	}
	
	/**
	 * Clears the table, the plunger, the demo's flipper timers and every queued message. The menu
	 * soft key then opens the pause menu, and the game soft keys change when setState moves to
	 * playing.
	 */
	public void startGame() {
		inGame = false;
		table.reset();
		currentMenu = pauseMenu;
		ballReady = true;
		plungerHeld = false;
		plungerPosition = 265;
		lastLeftHit = -1;
		lastRightHit = -1;
		launchPending = false;
		for (int i = 0; i < messages.length; i++) {
			messages[i] = null;
			messageTimers[i] = 0;
		}
		messageCount = 0;
		if (display.getCurrent() != this) {
			display.setCurrent(this);
		}
		SoundManager.stopAll();
        playEffect(20);
		setState(STATE_PLAYING, 0);
	}

	/**
	 * Reached after a game ends and from the pause menu's restart item; the high score scroll
	 * starts again, and the menu soft key opens the main menu.
	 */
	public void returnToMenu() {
		setState(GameScreen.STATE_MENU,this.menuScrollRange);
		currentMenu = mainMenu;
		if (display.getCurrent() != this) {
			display.setCurrent(this);
		}
		notifySound(19);
	}

	public void quitGame() {
		exiting = true;
		midlet.destroyApp(false);
	}

	/**
	 * Loading and both splash waits run here, before the main loop, so the loop's switch only sees
	 * them once they have ended. Each wait lasts its full time unless a key press in keyPressed
	 * moves state on first.
	 */
	public void run() {
		
		try {
			// Short pause before heavy loading begins.
			Thread.sleep(100);
		} catch (Exception e) { };
		
	    System.gc();
		long loadStart = System.currentTimeMillis();

		// Load everything
		loadResources();
		
		// Wait
		while (System.currentTimeMillis() - loadStart < 5000 &&
			   state == STATE_LOAD) { 
		   
		   try {
			Thread.sleep(100);
		   } catch (Exception e) {  }
		}  	
	    System.gc();
		splashImage = loadImage("/mrg.png");
		
		// show the splash logo
		setState(GameScreen.STATE_LOGO,0);
        notifySound(19);
		repaint();
		serviceRepaints();
		loadStart = System.currentTimeMillis();

		// Wait
		while (System.currentTimeMillis() - loadStart < 4000 && 
				state == STATE_LOGO) { 
			   
			   try {
				Thread.sleep(100);
			   } catch (Exception e) {  }
			}
		splashImage = null;
		
		System.gc();
		// Menus are only built here, after loading and the logo phase.
		createMenus();

		while (!exiting) {
			if (!paused)	{
				switch (state) {
					case STATE_LOAD:
						Thread.yield();
						break;
					case STATE_PLAYING:
						// Game over takes effect once the last message has scrolled away;
						// checkHighScore then changes state, so it runs only once.
						if (table.gameOver && messages[0] == null) {
							checkHighScore();
						} else {					
							if (table.running) {
								table.updatePhysics();
							} else {
								if (!table.gameOver) {
									// While held, the plunger moves one pixel per pass up to 275,
									// ten past its rest of 265; processEvents turns the distance
									// into launch strength.
									if (plungerHeld && plungerPosition < 275) plungerPosition++;
								}
								// keep the ball resting on the plunger
								table.ballY = (plungerPosition  << 10) - 2560;
								// With 10 fraction bits, a plunger at 265 gives ballY 271360 -
								// 2560 = 268800 (262.5 px), and ballX is (92 + 4) << 10 = 98304
								// (96 px).
								table.ballX = ((springX + 4) << 10);
							}
							
							// Queued input is applied after the physics step of the same pass.
							processEvents();
							updateMessages();
							redrawCounter++;
							if (redrawCounter >= redrawInterval) {
								redrawCounter = 0;
								repaint();
								serviceRepaints();
							}
							frameCounter++;
							Thread.yield();
						}
						break;
					case STATE_HIGHSCORES:
						this.repaint();
						serviceRepaints();
						Thread.yield();
						break;
					case STATE_START:
					case STATE_TITLE:
						// stateTimer <= 0 also covers a state entered with duration 0, which moves
						// to the menu on its first pass.
						if (stateTimer <= 0) {
							setState(GameScreen.STATE_MENU, menuScrollRange);
						}
						
						this.repaint();
						serviceRepaints();
						Thread.yield();
						break;
					case STATE_LOGO:
						// Only reached after run's four-second logo wait ends with the logo still
						// up; the timer is already zero, so the menu follows at once.
						if (stateTimer <= 0) setState(GameScreen.STATE_MENU, menuScrollRange);
						Thread.yield();
						break;
					case STATE_MENU:
						if (stateTimer <= 0) {
							// The menu lasts menuScrollRange passes (128) and the demo four times
							// that (512) before they swap again.
							setState(GameScreen.STATE_DEMO, menuScrollRange << 2);
						}
						this.repaint();
						serviceRepaints();
						Thread.yield();
						break;
					case STATE_DEMO:
						if (stateTimer <= 0) {
							setState(GameScreen.STATE_MENU, menuScrollRange);
						}
						// Two physics steps per pass make the demo play at double speed; a ball
						// that has stopped running is relaunched at full strength, 100.
						if (table.running) {
							table.updatePhysics();
							table.updatePhysics();
						} else {
							table.launchBall(100);
						}
						autoFlip();
						processEvents();
						updateMessages();
						frameCounter++;
						redrawCounter++;
						if (redrawCounter >= redrawInterval) {
							redrawCounter = 0;
							repaint();
							serviceRepaints();
						}
						Thread.yield();
						break;
					case STATE_ENTERNAME:
						this.repaint();
						serviceRepaints();
						Thread.yield();
						break;
					default:
						Thread.yield();
						break;
					}
				
				// stateTimer counts loop passes; each pass sleeps 10 ms below, so timed states
				// last about that many hundredths of a second.
				stateTimer--;
				}
			else {
				// While hidden, stateTimer is not decremented, so timed states resume where they
				// stopped.
				Thread.yield();
			}
			try {
				Thread.sleep(10);
			} catch (Exception e) {  }
		}
	}

	// When program resumes, do this
	public void showNotify() {
		paused = false;
	}

	// When program is paused, do this
	public void hideNotify() {
		paused = true;
	}

	// Demo mode: flip automatically while the ball is in a flipper zone
	public void autoFlip() {
		for (int b = 0; b < table.padSetups[0].length; b++) {
			int pad = table.padSetups[0][b];
			boolean padHit = table.hitsZone(table.padBounds[0][pad], table.ballX, table.ballY);
			
			if (padHit) {
				lastLeftHit = frameCounter;
				queueEvent(EVENT_PRESS | EVENT_LEFT);
			}
		}
		// Release the flipper 4 frames after the last hit
		if (lastLeftHit + 4 < frameCounter) {
            lastLeftHit = -1;
            queueEvent(EVENT_RELEASE | EVENT_LEFT);
		}
		for (int r = 0; r < table.padSetups[1].length; r++) {
			int pad = table.padSetups[1][r];
			boolean padHit = table.hitsZone(table.padBounds[1][pad], table.ballX, table.ballY);
			
			if (padHit) {
				lastRightHit = frameCounter;
				queueEvent(EVENT_PRESS | EVENT_RIGHT);
			}
		}
		// Release the flipper 4 frames after the last hit
		if (lastRightHit + 4 < frameCounter) {
			lastRightHit = -1;
            queueEvent(EVENT_RELEASE | EVENT_RIGHT);
		}		
	}

	public void keyPressed(int keyCode) {
		// During loading, '4' turns sound off in memory only; once loadProgress reaches 100, any
		// key moves to the logo, which ends run's loading wait.
		if (state <= STATE_LOAD) {
			if (keyCode=='4') soundOn = false;
			if (loadProgress == 100) {
				setState(STATE_LOGO,0);
				notifySound(19);
			}
			
		} else 
		if (state == STATE_LOGO) {
			setState(GameScreen.STATE_MENU, menuScrollRange);
			
		} else 
		if (state == STATE_PLAYING) {
			if (table.running) {
	            // Shift the history along before storing the newest key at index 0.
	            for (int j = 4; j > 0; j--)
	            	keyHistory[j] = keyHistory[j - 1];       
				keyHistory[0] = keyCode;
				// typing 7-2-6-7-3 awards bonus points
	            if (keyHistory[4] == '7' && keyHistory[3] == '2' && keyHistory[2] == '6' && keyHistory[1] == '7' && keyHistory[0] == '3') {
	                showMessage("+" + table.addScore(10000));
	            }
				if (keyCode == key1 || keyCode == '1') {
					queueEvent(EVENT_PRESS | EVENT_LEFT);
				} else if (keyCode == key3 || keyCode == '3') {
					queueEvent(EVENT_PRESS | EVENT_RIGHT);
				} else if (keyCode == '2') {
					queueEvent(EVENT_PRESS | EVENT_LEFT);
					queueEvent(EVENT_PRESS | EVENT_RIGHT);
				} else if (keyCode == UP) {
					queueEvent(EVENT_NUDGE_UP);
				} else if (keyCode == LEFT) {
					queueEvent(EVENT_NUDGE_LEFT);
				} else if (keyCode == RIGHT) {
					queueEvent(EVENT_NUDGE_RIGHT);
				} 
			}
			
			else {
				// Before launch, any of these keys sends a plunger press: the first shows the
				// ball, and the next starts the pull.
				if (keyCode == UP ||
						keyCode == DOWN ||
						keyCode ==  LEFT ||
						keyCode == RIGHT ||
						keyCode == keyFire || 
						(keyCode == '5' ||
							keyCode == key1 ||
							keyCode == key3) ) {
					queueEvent(EVENT_PRESS | EVENT_PLUNGER);
				} else if (keyCode == '0') showMainMenu();
			}
		} else if (state == STATE_ENTERNAME) {
            // indexOfChar is 1-based. Up steps back with wrap-around: index 1 gives (1 - 2 + 51) %
            // 51 + 1 = 51, the last table entry. Down steps forward: index 51 gives 51 % 51 + 1 =
            // 1. A character not in the table has index 0, so up gives 50 and down gives 1.
            if ((keyCode == key1) || (keyCode==UP)) {
                initials[initialsIndex] = charFromIndex((indexOfChar(initials[initialsIndex])-2+textChars) % textChars + 1);
            } else if ((keyCode == key3) || (keyCode==DOWN)) {
                initials[initialsIndex] = charFromIndex((indexOfChar(initials[initialsIndex]) % textChars + 1));
            } else if ((keyCode == '5') || (keyCode==RIGHT) || (keyCode==keyFire)) {
                initialsIndex++;
                // After the third initial, addHighScore stores the entry and changes state, so
                // further presses stop reaching this branch.
                if (initialsIndex > 2) {
                    // enter high score
                    addHighScore(new String(initials));
                }    
            } else if ((keyCode == LEFT) && (initialsIndex > 0)) {
                initialsIndex--;
            }
		}
	}

	/**
	 * While the plunger is held, releases of the plunger keys let it go, and flipper releases are
	 * not queued.
	 */
	public void keyReleased(int keyCode) {
		if (state == STATE_PLAYING) {
			if (!plungerHeld) {
				if (keyCode == key1 || keyCode == '1') {
					queueEvent(EVENT_RELEASE | EVENT_LEFT);
				} else if (keyCode == key3 || keyCode == '3') {
					queueEvent(EVENT_RELEASE | EVENT_RIGHT);
				} else if (keyCode == '2') {
					queueEvent(EVENT_RELEASE | EVENT_LEFT);
					queueEvent(EVENT_RELEASE | EVENT_RIGHT);
				}
			} else {
			if (keyCode == UP ||
					keyCode == DOWN ||
					keyCode ==  LEFT ||
					keyCode == RIGHT ||
					keyCode == keyFire || 
					(keyCode == '5' ||
						keyCode == key1 ||
						keyCode == key3) ) {
				queueEvent(EVENT_RELEASE | EVENT_PLUNGER);
			}
		  }
		}
	}

	/**
	 * Key callbacks on the UI thread and processEvents on the loop thread share this buffer, hence
	 * the lock. Events beyond fifteen are dropped until the next drain.
	 */
	public synchronized void queueEvent(int event) {
		if (eventCount < 15) pendingEvents[eventCount++] = event;
	}

	/**
	 * A tilted table discards all queued input. The press bit is tested before the release bit, so
	 * an event with both counts as a press, and the nudge bit is tested on its own for every
	 * event.
	 */
	public synchronized void processEvents() {
		if (table.tilted) {
			eventCount = 0;
			return;
		}
		
		for (int i = 0; i < eventCount; i++) {
			int event = pendingEvents[i];
			if ((event & EVENT_PRESS) != 0) {
				if ((event & EVENT_LEFT) != 0 ) {
					table.kickFlipper(0);
					for (int v = 0; v < table.padSetups[0].length; v++) {
						flipperSprites[table.padSetups[0][v]].
						setActive(true);
					}
				} else if ((event & EVENT_RIGHT) != 0) {
					table.kickFlipper(1);
					for (int v = 0; v < table.padSetups[1].length; v++) {
						flipperSprites[table.padSetups[1][v]].
						setActive(true);
					}
				} else if ((event & EVENT_PLUNGER) != 0) {
					// fire: show the ball first, then start pulling the plunger
					if (ballReady) {
						ballReady = false;
						ballSprite.setActive(true);
					} else if (!table.running && !table.gameOver) {
						launchPending = true;
						plungerHeld = true;
					}
				}
			
			} else if ((event & EVENT_RELEASE) != 0) {
				if ((event & EVENT_LEFT) != 0 ) {
					table.releaseFlipper(0);
					for (int v = 0; v < table.padSetups[0].length; v++) {
						flipperSprites[table.padSetups[0][v]].
						setActive(false);
					}
				} else if ((event & EVENT_RIGHT) != 0) {
					table.releaseFlipper(1);
					for (int v = 0; v < table.padSetups[1].length; v++) {
						flipperSprites[table.padSetups[1][v]].
						setActive(false);
					}
				} else if ((event & EVENT_PLUNGER) != 0) {
					if (plungerHeld) {
						plungerHeld = false;
						// Strength falls by 4 for each pixel short of full pull: 275 gives 100,
						// 270 gives 80, and an unpulled 265 gives 60.
						int strength = 100 - ((275 - plungerPosition) << 2);
						
						plungerPosition = 265;
						// The ball is moved back up with the plunger before launch so the shot
						// starts from the rest position.
						table.ballY = (plungerPosition << 10) - 2560;
						table.launchBall(strength);
						ballReady = true;				
					}
				}
			}
			if ((event & EVENT_NUDGE) != 0) {
				table.nudge(event);
			}
		}	
		eventCount = 0;
	}
	/**
	 * Repaints synchronously, so the bar moves while loadResources is still running on the loop
	 * thread.
	 */
	public void setProgress(int progress) {
		loadProgress = progress;
		this.repaint();
		serviceRepaints();
		System.gc();		
	}
	public void paint(Graphics g) {
		// Everything is drawn to the off-screen buffer, then copied in one step.
		drawScreen(backGraphics);
		g.drawImage(backBuffer,0,0,Graphics.TOP|Graphics.LEFT);
	}

	/**
	 * Draws one frame for the current state into the given Graphics, which paint always passes as
	 * backGraphics.
	 */
	public void drawScreen(Graphics gc) {
		if (state == STATE_LOAD) {
			
			if (logoImage != null) {
				gc.drawImage(logoImage,0,0,Graphics.TOP|Graphics.LEFT);
			}
			if (loadProgress >= 0) {
				gc.setColor(0xffffff);
				gc.fillRect(0, getHeight()-10, getWidth(), 10);
				gc.setColor(0x000000);
				gc.fillRect(1, getHeight()-9, getWidth()-2, 8);
				
				gc.setColor(0xFEC03D);
				// The bar fills the 124 inner pixels in proportion: at 50 percent, 50 * 124 / 100
				// = 62 px.
				gc.fillRect(2, getHeight()-8, loadProgress*(getWidth() - 4)/100, 6);
			}
		} else
		if (state == STATE_PLAYING || state == STATE_DEMO) {
			int x = 0;
			int y = 0;
			
			if (table.running) {
				// ball is in play, scroll with it

				if (!ballSprite.isActive()) ballSprite.setActive(true);
				// Centres the 100 px wide table: (128 - 100) >> 1 = 14.
				x = (width - 100) >> 1;
				int ballYOnScreen = table.ballY >> 10;
				switch (scrollMode) {
					default:
						// normal mode
						y = Math.min(0, Math.max(visibleHeight - 280, (visibleHeight >> 1) - (table.ballY >> 10)));
						break;
						
					case 1:
						// Two zones: the upper half follows the ball at half speed between y = 0
						// and -30, and the lower half between -140 and -170.
						if (ballYOnScreen < 140) {
							if (ballYOnScreen < 40)	y = 0;
							else if (ballYOnScreen > 100) y = -30;
							else y = (40 - ballYOnScreen) >> 1;
						} else {
							if (ballYOnScreen < 180) y = -140;
							else if (ballYOnScreen > 240) y = -170;
							else y = -140 + ((180 - ballYOnScreen) >> 1);
						}
					break;
					case 2:
						// Hysteresis: the view moves to the lower half only when the ball passes
						// 150 and back only below 130, so a ball near 140 does not flip the view
						// every frame.
						if (lastSide == -1) lastSide = ballYOnScreen / 140;
						if (lastSide == 0 && ballYOnScreen > 150) lastSide = 1;
						else if (lastSide == 1 && ballYOnScreen < 130) lastSide = 0;
						if (lastSide == 0) {
							// first screen
							if (ballYOnScreen < 40) y = 0;
							else if (ballYOnScreen > 110) y = -50;
							else y = (ballYOnScreen - 40) * -50 / 70;
						} else {
							// second screen
							if (ballYOnScreen < 170) y = -120;
							else if (ballYOnScreen > 240) y = -170;
							else y = -120 +((ballYOnScreen - 170) * -50 / 70);
						}
					break;
				}
			} else if (ballReady && !table.gameOver) {
				if (ballSprite.isActive()) ballSprite.setActive(false);
				// handle idle movement
				long scrollTime = (System.currentTimeMillis() >> 2) % (500 * speed);
				x = (width - 100) >> 1;
				switch ((int)(scrollTime / (125 * speed))) {
					default:
						// halfway
						y =  (visibleHeight - 280) >> 1;
						break;
					case 0:
						// top
						y = 0;
						break;
                    case 2:
						// bottom
						y = visibleHeight - 280;
						break;
				}
			} else {
				// Game over or a shown but unlaunched ball: the view stays at the bottom, where
				// the plunger is.
				if (table.gameOver) ballSprite.setActive(false);
				x = (width - 100) >> 1;
				y = visibleHeight - 280;
			}
		
			// shake the table after a nudge
			if (table.getNudgeCooldown() > 0) {
				// Shake range grows with the cooldown: a cooldown of 8 gives offset 3, and
				// randomRange(-3, 4) shifts by -3 to 3.
				int offset = ((table.getNudgeCooldown() >> 2) + 1);
				x += randomRange(-offset,offset + 1);
				y += randomRange(-offset,offset + 1);
			}
			
			// background scrolls in parallax to the table
			int backgroundY =
				(y*(backgroundImages[0].getHeight() - visibleHeight))
				/
				(280 - visibleHeight);
			// backgroundY maps the table's scroll range onto the backdrop's: y = 0 puts it at 0,
			// and y = visibleHeight - 280 puts it at visibleHeight - image height, so both bottom
			// edges meet together.
			gc.drawImage(backgroundImages[0],0,backgroundY+topOffset,Graphics.TOP|Graphics.LEFT);
			gc.drawImage(backgroundImages[1],getWidth(),backgroundY+topOffset,Graphics.TOP |Graphics.RIGHT);
			int tileY = 0;
			
			// The table is a vertical strip of tiles, each as tall as tile 0; only tiles
			// overlapping the screen are drawn.
			for (int tile = 0; tile < table.tileImages.length; tile++) {
				if (	( y +	topOffset + tileY + table.tileImages[0].getHeight()) >= 0 &&
						( y +	topOffset + tileY) < screenHeight) {
					gc.drawImage(table.tileImages[tile],(width - table.tileImages[0].getWidth()) >> 1,y + topOffset +
							 tileY,Graphics.TOP|Graphics.LEFT);
				}

				tileY+=table.tileImages[0].getHeight();
				
			}
			// set sprites' positions
			ballSprite.setPosition((table.ballX - 2048) >> 10, (table.ballY - 2048) >> 10);

			springSprite.setPosition(springX, plungerPosition);

			// Sprite positions are in table coordinates and are shifted by the same scroll offset
			// as the tiles.
			drawSprites(gc, x, y + topOffset);
			
			// draw hud bar
			clearLine(gc, 0, 0);
			
			if (table.tilted) {
				drawTitle(gc,"TILT!");
			} else {
				if (messageCount > 0) {
					drawTitle(gc,messages[0]);
				} else {
					// With no message or tilt, the HUD shows balls left (or DEMO) for 80 frames,
					// then the score for 80.
					switch ((frameCounter % 160) / 80) {
						default: break;
						case 0: 
							if (state == STATE_PLAYING)
								drawTitle(gc,
										table.lives + " " +
										 (table.lives == 1 ? "BALL" : "BALLS"));
							else drawTitle(gc,"DEMO");
							
							break;
								
						case 1: drawTitle(gc,"" + table.score); 
					}
				}		
			}

			// Clip reset before the hint drawing, which clips again for each piece of the hint
			// image.
			gc.setClip(0,0,getWidth(),getHeight());
			
			if (state == STATE_DEMO) {
				drawOverlay(gc);
			} else if (ballReady && !table.running && !table.gameOver) {
				// draw control hints
				gc.setFont(font);
				gc.setColor(0xffffff);

				// Half the widest hint word plus 6, so each centred column sits 6 px from its
				// screen edge.
				int flipperHintX = 6 + 
						(Math.max(
							Math.max(font.stringWidth("Left"),font.stringWidth("flipper")),
							Math.max(font.stringWidth("Right"),font.stringWidth("flipper")))>>1)
							;

				drawOutlinedText(gc,"Left", flipperHintX, 90, Graphics.TOP | Graphics.HCENTER);
				drawOutlinedText(gc,"flipper", flipperHintX, 90+12, Graphics.TOP | Graphics.HCENTER);
				drawOutlinedText(gc,"1", flipperHintX, 90+24, Graphics.TOP | Graphics.HCENTER);
				drawOutlinedText(gc,"Right", getWidth() - flipperHintX, 90, Graphics.TOP | Graphics.HCENTER);
				drawOutlinedText(gc,"flipper", getWidth() - flipperHintX, 90+12, Graphics.TOP | Graphics.HCENTER);
				drawOutlinedText(gc,"3", getWidth() - flipperHintX, 90+24, Graphics.TOP | Graphics.HCENTER);
				// Only a 17 by 12 area of hintImage shows through at 55, 95.
				gc.setClip(55,95,17,12);
				gc.drawImage(hintImage,55,95,Graphics.TOP | Graphics.LEFT);
				gc.setClip(0,0,getWidth(),getHeight());
		        long t = System.currentTimeMillis();
		        // Alternates every second between the shoot hint and the nudge hint.
		        if ((t % 2000) < 1000) {
					drawOutlinedText(gc,"Push", 64, 72, Graphics.TOP | Graphics.HCENTER);
					drawOutlinedText(gc,"to shoot", 64, 82, Graphics.TOP | Graphics.HCENTER);
		        } else {
					int msgw = Math.max(font.stringWidth("Hit the"),font.stringWidth("table"));

					gc.setColor(0xff0000);
					drawOutlinedText(gc,"Hit the",64, 72, Graphics.TOP | Graphics.HCENTER);
					drawOutlinedText(gc,"table",64, 83, Graphics.TOP | Graphics.HCENTER);
					// arrow pieces are clipped out of the hint image
					gc.setClip(55,60,17,12);
					gc.drawImage(hintImage,26,60,
							Graphics.TOP | Graphics.LEFT);
					// Arrow pieces go 1 px outside each side of the centred text, found from its
					// width msgw; each image is shifted so that the wanted 12 by 17 piece falls
					// inside the clip.
					gc.setClip(64 - (msgw >> 1) - 12 - 1,132 - 58,12,17);
					gc.drawImage(hintImage,64 - (msgw >> 1) - 12 - 17 - 1,132 - 58,
							Graphics.TOP | Graphics.LEFT);
					gc.setClip(64 - (msgw >> 1) + msgw + 1,132 - 58,12,17);
					gc.drawImage(hintImage,64 - (msgw >> 1) + msgw + 1 - 46,132 - 58,
							Graphics.TOP | Graphics.LEFT);
		        }
				gc.setClip(0,0,getWidth(),getHeight());
			}

		} // if state is playing
		else if (state == STATE_HIGHSCORES || state == STATE_MENU) {
			// show HIGH SCORES

			final int passes = 10;
			int shift = 1;
			// diff is how far the ten entries, each two text rows plus 2 px, extend below the
			// screen once the title row is allowed for; that is the distance to scroll.
			int diff = (passes*(titleFont.getHeight()+titleFont.getHeight()+2))-4 - 128 + titleFont.getHeight() + 4 + lineHeight + 1;
			int inc;
			
			// halve the scroll distance until it fits into the scroll time
			do {
				// Each pass halves the scroll distance (diff >> shift) until the hold time at
				// each end, inc, is no longer negative. The shift starts at 1, so at least half
				// the distance is always used.
				inc = (menuScrollRange - (diff >> shift)) >> 1;
				shift++;
			} while (inc < 0);

			int scrollPosition;
			// stateTimer counts down from menuScrollRange: the list rests at the top for the first
			// inc passes, scrolls linearly, then rests at the bottom for the last inc. With a
			// range of 128 and diff >> 1 of 100, inc is 14, and at timer 64 the list has moved
			// (128 - 14 - 64) / 100, half of diff.
			if (stateTimer > ((menuScrollRange - inc))) {
				scrollPosition = titleFont.getHeight()+2;
			} else if (stateTimer < inc) {
				scrollPosition = (titleFont.getHeight()+2)-diff;
			} else {
				scrollPosition = (titleFont.getHeight()+2) - ((menuScrollRange - inc - stateTimer)*(diff))/(menuScrollRange - inc - inc);
			}

			// Stripes one pixel shorter than a text row are each filled a row plus 2 px tall, so
			// together they cover all 128 px.
			for (int x = 0; x < getHeight(); x+=fontHeight() - 1) {
				clearLine(gc, 0, x);
			}
			drawTitleAt(gc,"HIGH SCORES", 0);
			// Entries are clipped below the title row, so scrolled lines never cover the heading.
			gc.setClip(0,titleFont.getHeight()+2,getWidth(),getHeight());
			for (int i = 0; i < passes; i++) {
				// Rank and name share one row; the score sits right-aligned on the next, with 2 px
				// before the next entry.
				drawFontString(gc,(i+1) + ".", 12, scrollPosition, Graphics.TOP|Graphics.LEFT);
				drawFontString(gc,toUpperLatin(highScoreNames[i]),34, scrollPosition, Graphics.TOP|Graphics.LEFT);
				scrollPosition+=fontHeight();
					
				drawFontString(gc,"" + highScores[i],getWidth()-16, scrollPosition, Graphics.TOP|Graphics.RIGHT);
				scrollPosition+=fontHeight();
				scrollPosition+=2;
			}
			
			gc.setClip(0,0,getWidth(),getHeight());
			
			drawOverlay(gc);
		} // show high scores
		else if (state == STATE_LOGO) {
			gc.setColor(0xffffff);
			gc.fillRect(0,0,getWidth(),getHeight());
			// A white screen is shown even before run has loaded the splash image.
			if (splashImage != null) {
				gc.drawImage(splashImage,(getWidth() - splashImage.getWidth()) >> 1,
						(getHeight() - splashImage.getHeight()) >> 1,Graphics.TOP|Graphics.LEFT);
			}
		} else if (state == STATE_TITLE) {
			gc.drawImage(logoImage,0,0,Graphics.TOP|Graphics.LEFT);
			drawOverlay(gc);
		} else if (state == STATE_ENTERNAME) {
			gc.setClip(0,0,getWidth(),getHeight());
			gc.setColor(0);
			gc.fillRect(0,0,getWidth(),getHeight());
			drawFontString(gc,"HIGH SCORE!",getWidth()>>1,0,Graphics.TOP|Graphics.HCENTER);
			drawFontString(gc,"",getWidth()>>1,18,Graphics.TOP|Graphics.HCENTER);
			drawFontString(gc,"PLEASE",getWidth()>>1,40,Graphics.TOP|Graphics.HCENTER);
			drawFontString(gc,"ENTER YOUR",getWidth()>>1,58,Graphics.TOP|Graphics.HCENTER);
			drawFontString(gc,"INITIALS",getWidth()>>1,76,Graphics.TOP|Graphics.HCENTER);
			// Three 12 px slots centred on screen: (128 - 36) >> 1 = 46.
			int offset = (getWidth() - 36) >> 1;
			
			for (int i = 0; i < 3; i++) {
				// the letter being edited blinks
				if (initialsIndex != i || (System.currentTimeMillis() & 1023) < 512) {
					drawTextAt(gc,"" + initials[i], 
							offset + (12 - 
								stringWidth(""+initials[i])) / 4 * 2,106);
				}
				offset+=12;
			}
		} // enter your high score name

	}

	public void drawSprites(Graphics g, int xt, int yt) {
		// Draw sprites; state 1 is shown, state 2 blinks
		
		for (int i = 0; i < sprites.size(); i++) {
			AnimatedSprite sprite = (AnimatedSprite) sprites.elementAt(i);
			if (sprite.getState() == 1 ||
					(sprite.getState() == 2 && 
					(frameCounter & 0xf) < 8)) {
				g.drawImage(sprite.getImage(),
					sprite.getX() + xt, sprite.getY() + yt, Graphics.TOP|Graphics.LEFT);
			}
		}

	}
	
	/**
	 * Twelve black copies, one on each of the 8 neighbouring pixels and 4 more 2 px out, form an
	 * outline; the text itself is then drawn in the colour the caller had set.
	 */
	public void drawOutlinedText(Graphics g, String s, int x, int y, int alignment) {
		int oldColor = g.getColor();
		
		g.setColor(0x000000);
		g.drawString(s,x+1,y,alignment);
		g.drawString(s,x-1,y,alignment);
		g.drawString(s,x,y+1,alignment);
		g.drawString(s,x,y-1,alignment);
		g.drawString(s,x-1,y-1,alignment);
		g.drawString(s,x+1,y-1,alignment);
		g.drawString(s,x-1,y+1,alignment);
		g.drawString(s,x+1,y+1,alignment);
		g.drawString(s,x+2,y,alignment);
		g.drawString(s,x-2,y,alignment);
		g.drawString(s,x,y+2,alignment);
		g.drawString(s,x,y-2,alignment);
		
		g.setColor(oldColor);
		
		g.drawString(s, x,y,alignment);
	}

	/**
	 * The last slot always stays empty, because updateMessages copies messages[i + 1] while
	 * shifting. Text too wide for the screen is split at its first space, and each piece, split
	 * again if needed, becomes its own message with the full duration.
	 */
	public void showMessageFor(String message, int duration) {
		if (messageCount >= messages.length-1) return;
		
		String res = toUpperLatin(message);
		
		//	 check message length and split by space
		if (titleFont.stringWidth(res) > getWidth() && res.indexOf(' ') >= 0) {

			showMessageFor(res.substring(0,res.indexOf(' ')), duration);
			showMessageFor(res.substring(res.indexOf(' ') + 1), duration);
		} else {
			messages[messageCount] = res;
			messageTimers[messageCount] = duration;
			messageCount++;
		}
	}

	public void showMessage(String message) {
		// 64 passes, about two thirds of a second at 10 ms per pass.
		showMessageFor(message,64);
	}

	/**
	 * Only the head message counts down. When it expires, the entries move left, and the empty
	 * slot past the last one is copied in, which clears the old last slot.
	 */
	public void updateMessages() {
		if (messages[0] == null) return;
		if (--messageTimers[0] <= 0) {
			for (int i = 0; i < messageCount; i++) {
				messages[i] = messages[i + 1];
				messageTimers[i] = messageTimers[i + 1];
			}
			messageCount--;
		}
	}

	public void startThread() {
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	/**
	 * Reads length bytes starting at offset by first reading offset bytes into a scratch array; on
	 * any failure it prints the name and returns null.
	 */
	public static byte[] readResource(String fileName, int offset, int length) {
		try {
			byte[] result = new byte[length];
			InputStream is = fileName.getClass().getResourceAsStream(
					fileName);
			is.read(new byte[offset], 0, offset);
			is.read(result, 0, length);
			is.close();
			return result;
		} catch (Exception e) {
			System.out.println("FILE: " + fileName);
		}
		return null;
	}

	/**
	 * Draws nothing; every caller uses it as the last step of a frame.
	 */
	public void drawOverlay(Graphics g) {
	}

	/**
	 * On failure it prints the name and returns a 1 by 1 image, so callers never receive null.
	 */
	public static Image loadImage(String fileName) {
		Image result = null;
		try {
			result = Image.createImage(fileName);
		} catch (Exception e) {
			
			System.out.println("IMAGE: " + fileName);
			result = Image.createImage(1,1);
		}
		return result;
	}

	/**
	 * Returns a value from rangeBegin up to rangeEnd - 1. rangeEnd must be larger than rangeBegin,
	 * since a zero range divides by zero.
	 */
	public static int randomRange(int rangeBegin, int rangeEnd) {
		int range = rangeEnd - rangeBegin;
		int result = Math.abs(random.nextInt()) % (range);
		
		result += rangeBegin;

		return result;
	}

	// Fixed point square root (Newton's method)
	public static int isqrt(int n) {
		int precision = 2;
		int xn = n;
		int xn1;
		while (true) {
			// A zero estimate is raised to 1 so the division never divides by zero; for n = 0 the
			// first step gives 0, which is returned.
			if (xn == 0) xn = 1;
			// Newton step for the square root of n scaled by 2^8. The result is in 4-bit fixed
			// point: for n = 16 it converges to 64, which is 4.0. Estimates within 1 of each other
			// end it, as integer steps may alternate between two neighbours.
			xn1 = (xn + ((n << 8) / xn)) >> 1; 
			if ((xn - xn1) < precision && (xn1 - xn) < precision) return xn1;
			xn = xn1;
		}
	}

	/**
	 * Builds the main and pause menus, which differ in the first item and in their back command.
	 * commandAction matches selections by text, so every label has to be different. The sound
	 * item's text comes from the current setting.
	 */
	public void createMenus() {
		mainMenu = new List("Menu",List.IMPLICIT);
		mainMenu.append(startText,null);
		mainMenu.append(highScoresText,null);
		mainMenu.append(soundLabel + (soundOn ? "on" : "off"),null);
		mainMenu.append(instructionsText,null);	
		mainMenu.append(aboutText,null);	
		mainMenu.append(exitText,null);	
		mainMenu.addCommand(backCommand);
		mainMenu.setCommandListener(this);
		pauseMenu = new List("Menu",List.IMPLICIT);
		pauseMenu.append(restartText,null);
		pauseMenu.append(soundLabel + (soundOn ? "on" : "off"),null);
		pauseMenu.append(instructionsText,null);	
		pauseMenu.append(aboutText,null);	
		pauseMenu.append(exitText,null);	
		pauseMenu.addCommand(continueCommand);
		pauseMenu.setCommandListener(this);
		currentMenu = mainMenu;
		helpScreen = new HelpScreen(instructionsText);
		helpScreen.setText("Your primary mission is to pick up clients and take them to their destinations. Activate \"IN\" to activate the yellow taxi stand light. Pick up clients from the active taxi stand by entering the curve from below. Take the client to the destination indicated by a green light.\n \nRamp scores are indicated by arrows. Light up \"CAR\" to activate the left ramp light. Ramp score is increased with every successful ramp run when the left ramp light is lit. The right ramp doesn't need to be activated first.\n \n\"NITE\" activates Nightshift mode, during which all scores are doubled.\n \n\"SPACE\" increases the multiplier. Active letters can be rotated with flippers. If you manage to light up the blinking light after shooting, a skill shot bonus is awarded.\n \n\"GAS\" and bumpers increase the score.\n \nExtra balls are awarded when the score is high enough, the first one at 100,000 points.\n \nDrive carefully...\n \nControls during the game:\nFlippers: 1, 2 and 3\nShoot: 5\nPush the table: Up, left and right\nMenu: Left softkey\n \nControls during the start loop:\nStart game: Left softkey\nMenu: Right softkey\n");
		helpScreen.addCommand(backCommand);
		helpScreen.setCommandListener(this);
		aboutScreen = new HelpScreen("About");
		aboutScreen.setText("Copyright Example Studio Ltd 2003. All rights reserved. This game is protected by copyright and is proprietary to Example Studio Ltd. Any copying, modification, distribution or public display of this game without the written consent of Example Studio Ltd is strictly prohibited.\n \nemail: info@\nstudio.example\n");
		aboutScreen.addCommand(backCommand);
		aboutScreen.setCommandListener(this);
	}

	/**
	 * startGame points currentMenu at the pause menu, and returnToMenu and createMenus point it
	 * back at the main one.
	 */
	public void showMainMenu() {
		display.setCurrent(currentMenu);
	}

	/**
	 * Dispatches by the screen that raised the command: canvas soft keys, a selection in the
	 * current menu, or Back from either help screen. Menu items are found by their text, with
	 * sound and vibra found by prefix because their text changes.
	 */
	public void commandAction(Command c, Displayable s) {

		if (s == this) {
			if (c == startCommand) {
				startGame();
			}
			else if (c == menuCommand) {
				showMainMenu();
			}
		} else if (s == currentMenu) {
			if (c == List.SELECT_COMMAND || c == selectCommand) {
				int currentIndex = currentMenu.getSelectedIndex();
				String currentItem = currentMenu.getString(currentIndex);
				if (currentItem.equals(startText)) {
					startGame();
				} else if (currentItem.equals(highScoresText)) {
					setState(GameScreen.STATE_MENU, menuScrollRange);
					display.setCurrent(this);
				} else if (currentItem.equals(instructionsText)) {
					System.gc();
					display.setCurrent(helpScreen);
				} else if (currentItem.equals(aboutText)) {
					display.setCurrent(aboutScreen);
				} else if (currentItem.equals(exitText)) {
					quitGame();
				} else if (currentItem.equals(restartText)) {
					// Restart leaves the game and returns to the high score and demo cycle, and
					// the main menu becomes current.
					returnToMenu();
				} else if (currentItem.startsWith(soundLabel)) {
					soundOn = !soundOn;	
					saveOptions();
					SoundManager.stopAll();
					
					// The loop stops at the shorter list, which still covers the sound item in
					// both lists.
					for (int i = 0; i < mainMenu.size() && i < pauseMenu.size(); i++) {
						if (mainMenu.getString(i).startsWith(soundLabel))
							mainMenu.set(i,soundLabel + (soundOn ? "on" : "off"),null);
						if (pauseMenu.getString(i).startsWith(soundLabel))
							pauseMenu.set(i,soundLabel + (soundOn ? "on" : "off"),null);
					}
				} else if (currentItem.startsWith(vibraLabel)) {
					vibraOn = !vibraOn;
					saveOptions();
					for (int i = 0; i < mainMenu.size() && i < pauseMenu.size(); i++) {
						if (mainMenu.getString(i).startsWith(vibraLabel)) {
							mainMenu.set(i,vibraLabel + (vibraOn ? "on" : "off"),null);
						}
						if (pauseMenu.getString(i).startsWith(vibraLabel)) {
							pauseMenu.set(i,vibraLabel + (vibraOn ? "on" : "off"),null);
						}
					}
				}
			} else if (c == backCommand || c == continueCommand) {
				display.setCurrent(this);
			}
		} else if (s == helpScreen) {
			if (c == backCommand || c == continueCommand) {				
				display.setCurrent(currentMenu);
				System.gc();
			}
		} else if (s == aboutScreen) {
			if (c == backCommand || c == continueCommand) {				
				display.setCurrent(currentMenu);
				System.gc();
			}
		}
	}
	
	public void checkHighScore() {
		// A score equal to the tenth entry also qualifies.
		if (table.score < highScores[9]) {
			returnToMenu();		
		} else {
			notifySound(21);
			initialsIndex = 0;
			setState(GameScreen.STATE_ENTERNAME,0);
		}
	}

	public void addHighScore(String name) {
		// Inserts at the first slot whose score is not higher, moving lower entries down and
		// dropping the tenth. A tie goes above the older equal score: with 60000 and 50000 listed,
		// a new 50000 becomes the second of the three.
		for (int i = 0; i < 10; i++) {
			if (table.score >= highScores[i]) {
				for (int s = 9; s > i; s--) {
					highScores[s] = highScores[s - 1];
					highScoreNames[s] = highScoreNames[s - 1];
				}
				highScores[i] = table.score;
				highScoreNames[i] = name;
				break;
			}
		}
		saveHighScores();
		returnToMenu();
	}

	/**
	 * Record layout is two booleans, sound then vibra; a missing or short record leaves the
	 * current values.
	 */
	public void loadOptions() {
		try {
			byte[] data = readRecord("Options");
			ByteArrayInputStream bs = new ByteArrayInputStream(data);
			DataInputStream ds = new DataInputStream(bs);
			soundOn = ds.readBoolean();
			vibraOn = ds.readBoolean();
		} catch (Exception e) { };
	}

	public void saveOptions() {
		try {
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			DataOutputStream ds = new DataOutputStream(bs);
			ds.writeBoolean(soundOn);
			ds.writeBoolean(vibraOn);
			writeRecord("Options", bs.toByteArray());	
	} catch (Exception e) { e.printStackTrace(); };
}

	/**
	 * Record holds ten pairs of a UTF name and an int score. If reading fails partway, the entries
	 * already read stay, and the rest keep their earlier values.
	 */
	public void loadHighScores() {
		try {
			byte[] data = readRecord("ST40");
			ByteArrayInputStream bs = new ByteArrayInputStream(data);
			DataInputStream ds = new DataInputStream(bs);
			for (int i = 0; i < highScores.length; i++) {
				highScoreNames[i] = ds.readUTF();
				highScores[i] = ds.readInt();
			}
        } catch (Exception r) { r.printStackTrace(); }
    }
		
    public void saveHighScores() {
        try {
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			DataOutputStream ds = new DataOutputStream(bs);
			for (int i = 0; i < highScores.length; i++) {
				ds.writeUTF(highScoreNames[i]);
				ds.writeInt(highScores[i]);
			}
			writeRecord("ST40", bs.toByteArray());
        } catch (Exception r) { r.printStackTrace(); }
    }

	public static byte[] readRecord(String name) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(name,true);
		// Throws when the store is empty, for example on first run. The callers catch this and
		// keep the defaults; the store is closed either way.
		try {
			return rs.getRecord(1);
		} finally {
			rs.closeRecordStore();
		}
	}
	
	/**
	 * Each store holds one record: record 1 is replaced when present, otherwise it is added.
	 */
	public static void writeRecord(String name, byte[] data) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(name,true);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(data, 0, data.length);
		byte[] record = baos.toByteArray();
		if (rs.getNumRecords() == 1) {
			rs.setRecord(1,record,0,record.length);
		} else
            rs.addRecord(record, 0, record.length);
		rs.closeRecordStore();
	}

	public void onNudge(int direction) {
	}

	public static void noOp() {
	}

	/**
	 * Black strip across the full 128 px, as tall as a text row plus 2.
	 */
	public static void clearLine(Graphics gc, int x, int y) {
		gc.setColor(0);
		gc.fillRect(x,y,128,titleFont.getHeight()+2);
	}

	/**
	 * Draws centred at y = 1 in the HUD bar, in textColor with titleFont.
	 */
	public static void drawTitle(Graphics graphics, String message) {
        drawFontString(graphics,message,GameScreen.screenWidth>>1,1,Graphics.TOP|Graphics.HCENTER);
	}

	public static void drawTitleAt(Graphics graphics, String message, int y) {
		drawFontString(graphics,message,GameScreen.screenWidth>>1,y,Graphics.TOP|Graphics.HCENTER);
	}

	public static void drawTextAt(Graphics graphics, String message, int x, int y) {
		drawFontString(graphics,message,x,y,Graphics.TOP|Graphics.LEFT);
	}

    public static void drawFontString(Graphics g, String text, int x, int y, int alignment) {
		g.setColor(textColor);
        g.setFont(titleFont);
        g.drawString(text, x, y, alignment);
	}

    /**
     * Returns a 1-based position in either row of charTable, or 0 when the character is in
     * neither.
     */
    private static int indexOfChar(char ch) {
        for (int i = 0; i < charTable[0].length; i++)
            if ((charTable[0][i] == ch) || (charTable[1][i] == ch)) return i+1;
        return 0;
    }
    
	/**
	 * Always answers from row 0; an index outside 1 to 51, including 0, gives the character 0.
	 */
	private static char charFromIndex(int index) {
		try {
			return charTable[0][index - 1];
		} catch (Exception e) {
			return 0;
		}
	}
    
	public static int fontHeight() {
		return titleFont.getHeight();
	}
	public static int stringWidth(String test) {
		return titleFont.stringWidth(test);
	}
	/**
	 * The listed lowercase accented letters are mapped to their uppercase forms directly, for
	 * example 224 to 192; every other character goes through Character.toUpperCase.
	 */
	public static String toUpperLatin(String message) {
        StringBuffer sb = new StringBuffer(message.length());
		for (int i = 0; i < message.length(); i++) {
			char newChar;
			switch (message.charAt(i)) {
				case 224:
					newChar = 192;
					break;
				case 225:
					newChar = 193;
					break;
				case 228:
					newChar = 196;
					break;
				case 233:
					newChar = 201;
					break;
				case 241:
					newChar = 209;
					break;
				case 243:
					newChar = 211;
					break;
				case 246:
					newChar = 214;
					break;
				case 249:
					newChar = 217;
					break;
				case 252:
					newChar = 220;
					break;
				default:
					newChar = Character.toUpperCase(message.charAt(i));
			}
			sb.append(newChar);
		}
		return sb.toString();
	}

    /**
     * It reads table, which loadResources creates, so it must not run before loading has built the
     * table.
     */
    public void notifySound(int sound) {
		// no sounds in demo mode or on a tilted table
		if (state != GameScreen.STATE_DEMO && !(table.tilted && state == GameScreen.STATE_PLAYING))
			SoundManager.play(sound);
	}

    /**
     * Plays through notifySound with the same demo and tilt checks.
     */
    public void playEffect(int sound) {
		notifySound(sound);
	}

}
