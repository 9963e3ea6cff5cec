/*
 * Runs a pool game on a 176x208 full-screen canvas and keeps every ball's 16.16 position and
 * velocity in shared static arrays. stepPhysics advances each frame: collideBalls resolves
 * contacts, moveBall handles cushions, pocket gaps and jaw points, and applyFriction slows the
 * balls. tickTimers spreads computer shot planning over several frames through prepareTargets,
 * scoreTargets and verifyTargets, which fill 96 slots of ball by aim point. paint latches the keys
 * and then hands drawing to ScreenRenderer, and drawGame shows the table top-down or in 3D over a
 * cached background. Probes such as canReach and projectPoint return their results in shared
 * fields like dirScreenX, which must be read right after each call.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game panel.
 */
public final class GameCanvas extends FullCanvas implements GameListener {
	String version = "v0.0.1";

	/**
	 * Shared text helper built on the "/small" resource path. showNotify reads fontHeight from it,
	 * wrapText and drawLabelBox measure strings with it, and the draw-text helpers render through
	 * it.
	 */
	static ImageLoader loader = new ImageLoader("/small");

	/**
	 * Plays sound effects through playSound unless soundMuted is set. hideNotify pauses it on
	 * every screen except play.
	 */
	static SoundPlayer soundPlayer = new SoundPlayer();

	static Stage stage = new Stage();

	public static int tickCount = 0;

	public boolean paused = false;

	/**
	 * Line height in pixels, 10 until showNotify reads it from loader. drawMessages spaces wrapped
	 * lines by this amount, and soft-key labels sit this far above the bottom edge.
	 */
	public static int fontHeight = 10;

	public long tickStamp = 0L;

	/**
	 * Selects rules and layout. 2 racks 10 balls from NINE_BALL_POSITIONS and targets only
	 * lowestBall. 3 racks CUSTOM_POSITIONS[trickLevel]. 1 parks a placed cue ball at y = 160 units
	 * and draws an arc in the 3D background. Any other value racks all 16 balls. Modes 2 and 3
	 * also use numbered colours.
	 */
	public static int gameMode = 0;

	int targetOriginX = 0;

	int targetOriginY = 0;

	/**
	 * Set only when the loaded locale code is fr-FR, and passed to every text draw call.
	 */
	public static boolean frenchLocale = false;

	/**
	 * Cue-ball position on the top-down screen, relative to originX/originY. drawBalls copies it
	 * while no shot runs so that drawCue can attach the cue to the ball.
	 */
	public static int cueScreenX;

	public static int cueScreenY;

	/**
	 * Screen point where table coordinate (0, 0) lands in the top-down view. showNotify sets it to
	 * the screen centre, 88 by 104.
	 */
	int originX;

	int originY;

	int flyIconDegrees;

	int flyIconSpeed;

	/**
	 * Cue direction for drawCue in tenths of a degree (0..3599), using the sinOf convention. For
	 * the computer player it is rebuilt from startAngle on every draw.
	 */
	int cueAngle;

	/**
	 * While positive in gameMode 2, every numbered ball that is drawn shows its digits and uses up
	 * one count, so the count is spent per ball drawn rather than per frame.
	 */
	int flashFrames = 0;

	int praiseStep = 0;

	/**
	 * Vertical position of the praise text, which showPraise resets to the bottom screen edge
	 * (208).
	 */
	int praiseY = 208;

	int praiseText = 0;

	/**
	 * Set to 1 when a ball drops (pocketBall) and cleared by rackBalls.
	 */
	int pottedFlag = 0;

	/**
	 * Facts about the last shot: [0] and [1] hold the cue start position from strikeCueBall, [2]
	 * the first ball struck, [3] and [4] where that ball was, [5] the angle between the cue path
	 * and the object path, and [6] the last ball pocketed.
	 */
	int[] shotRecord = new int[8];

	int helpPage = 1;

	int aimBall = 0;

	int helpPageShown = 0;

	int helpRead = 0;

	/**
	 * Divisor from 16.16 table units to top-down pixels. At 167325 a ball is 1000000 / 167325 = 5
	 * pixels across, the side cushion at 7077888 maps 42 pixels from the centre and the end
	 * cushion at 15466496 maps 92 pixels from it, so the table fits the 176x208 screen around
	 * originX/originY.
	 */
	int zoomDivisor = 167325;

	int idleTicks = 0;

	// Create the space for the scanline array
	int[][] scanlines = new int[8][208];

	// The number of edge crossings recorded for each scanline
	int[] scanlineCrossings = new int[208];

	/**
	 * Vertex buffer for drawPolygon. drawShape overwrites the first three entries for each
	 * triangle before filling it.
	 */
	int[] polyX = { 20, 200, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	int[] polyY = { 220, 220, 380, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	// To speed things up, we'll record the highest and lowest point
	int minY;

	/**
	 * One past the last scanline that scanEdge records and fillScanlines fills. showNotify sets it
	 * to 207, so row 207 itself is never filled, and drawPolygon also starts minY from this value.
	 */
	int maxY;

	/**
	 * Divides the camera offset (shakeX, shakeY) down to model units before drawShape adds it to
	 * each vertex.
	 */
	int scale = 2003;

	/**
	 * Horizontal screen centre for the 3D projection, which drawGame resets to 88 every frame.
	 */
	int viewCenterX = 0;

	/**
	 * The topDownView value the 3D background was last drawn for. A mismatch in drawGame, while
	 * balls move, forces canvasImage to be rebuilt.
	 */
	int drawnView = 0;

	// This array holds all the shapes
	short[][] shapes = new short[32][];

	/**
	 * Face colours per shape, one int per triangle in the matching shapes entry, indexed by face
	 * number in drawShape. Several shapes share the same Models array.
	 */
	int[][] colors = new int[32][];

	/**
	 * Four 13-entry draw orders of shape indices, one per camera quadrant. renderFrame reads
	 * entries frameBase to frameBase + 12.
	 */
	int[] partOrders = { 18, 22, 26, 2, 20, 24, 0, 19, 23, 1, 21, 25, 4, 4, 2,
			21, 20, 25, 24, 0, 18, 1, 22, 19, 26, 23, 4, 1, 21, 19, 25, 23, 0,
			18, 2, 22, 20, 26, 24, 18, 1, 22, 19, 26, 23, 0, 21, 20, 25, 24, 4,
			2 };

	/**
	 * Two shape indices per camera quadrant, drawn over the balls in the 3D view. drawGame picks
	 * the pair at (frameBase / 13) * 2, so quadrant 2 draws shapes 17 and 15.
	 */
	int[] frontParts = { 14, 16, 17, 14, 17, 15, 16, 15 };

	/**
	 * When 1, drawBallIcon moves to the second pair of icon cells. resetSession sets it to 1
	 * except in gameModes 2 and 3.
	 */
	static int groupIcons = 1;

	/**
	 * One entry per target ball and aim point, with slot = ball * 6 + aim index, so 16 balls by 6
	 * aim points fill all 96 slots. 1 means the object ball's path toward that aim point was not
	 * found blocked. prepareTargets resets every slot to 1.
	 */
	int[] pocketPathClear = new int[96];

	/**
	 * Same slots as pocketPathClear. 1 means the cue ball can reach the contact position for that
	 * slot without first striking another ball.
	 */
	int[] cuePathClear = new int[96];

	/**
	 * Per slot, the raw angle in tenths from the cue ball to the contact position behind the
	 * target. scoreTargets writes it and verifyTargets reads it.
	 */
	int[] cueAngles = new int[96];

	/**
	 * Per slot, the cut angle in tenths between the cue direction and the target's path to the aim
	 * point. scoreTargets blocks slots above 800.
	 */
	int[] cutAngles = new int[96];

	/**
	 * Ball indices ordered by sortDepth for the 3D view. Only the first ballCount entries are
	 * used.
	 */
	int[] drawOrder = new int[16];

	/**
	 * Rack layout as whole-unit (x, y) pairs, two ints per ball. rackBalls chooses it and
	 * respotBall reuses it, so rackBalls must have run before any respot.
	 */
	int[] startPositions;

	/**
	 * Index into CUSTOM_POSITIONS for gameMode 3, read by both resetSession and rackBalls.
	 */
	int trickLevel = 0;

	int lastRowShown = 0;

	int portraitSlide = 0;

	/**
	 * Any nonzero value silences playSound.
	 */
	int soundMuted = 0;

	/**
	 * Per soft-key side (0 left, 1 right), the text id last passed to showLabel.
	 */
	static int[] labelTextIds = new int[2];

	static int[] labelHeights = new int[2];

	/**
	 * Per side, showLabel restarts this timer at 0 and endLabels sets both timers to 100.
	 */
	static int[] labelTimers = new int[2];

	static String[] labelTexts = new String[2];

	/**
	 * While the cue ball is in hand, updateInput allows camera turning only when this is 1.
	 * giveBallInHand resets it to 0.
	 */
	int optionIndex = 0;

	/**
	 * A nonzero value blocks camera turning in updateInput.
	 */
	int rotatePad = 0;

	/**
	 * Adds half a turn (2048 of 4096) to the camera quadrant chosen in drawGame and sets where
	 * shape 5 is offset in drawShape. A value of 1 ties that shape to the cue ball's y.
	 */
	int slideAngle = 0;

	/**
	 * Aim point in table units written by aimAt and clamped to the cushion lines.
	 */
	int aimX = 0;

	int aimY = 0;

	/**
	 * Outgoing direction of the struck ball in whole degrees, as found by aimAt.
	 */
	int aimAngle = 0;

	int aimBallsCount = 0;

	/**
	 * Ball indices sorted by bearing from the cue ball, filled by buildNearby. nearbyCount says
	 * how many entries are valid, and each rebuild resets nearbyIndex to 0.
	 */
	int[] nearbyIds = new int[16];

	int nearbyIndex = 0;

	int nearbyCount = 0;

	/**
	 * Cue pull-back level. resetSession sets it to -70 and strikeCueBall sets it to 0. During the
	 * intro drawCue places the tip -(gaugeLevel * 20) + 50 beyond the ball, so -70 gives 1450 and
	 * 0 gives 50.
	 */
	public static int gaugeLevel = -70;

	/**
	 * Shot strength that pickStartAngle chooses for the computer, from -70 to -67. strikeCueBall
	 * arms the ball shake when it is below -55.
	 */
	public static int shotGauge = -70;

	/**
	 * Positive while the shot intro runs. drawGame then holds the 3D camera fixed and drawAimLine
	 * stays hidden.
	 */
	public static int introTicks = 0;

	int gaugeRising = 0;

	/**
	 * Raw angle in tenths along which collideBalls sends targetBall when the cue ball strikes it
	 * for the computer player.
	 */
	int targetAngle = 0;

	/**
	 * Ball that collideBalls redirects along targetAngle. A value of 0 disables the redirect.
	 */
	int targetBall = 0;

	public static int ghostFlag = 1;

	public static int difficulty = 1;

	/**
	 * Set by showNotify when the canvas returns on any screen other than 0, 2, 4, 36, 37 or 38.
	 */
	int resumeFlag = 0;

	int turnShots = 0;

	/**
	 * 1 while the cue ball is being placed. In that state pocketBall ignores drops,
	 * registerCushion ignores the cue ball, separateBalls moves only the cue ball, and the cue
	 * ball blinks. resetSession and giveBallInHand set it.
	 */
	static int ballInHand = 1;

	/**
	 * Set when the computer side gets ball in hand. The next tickTimers call runs placeCueBall and
	 * clears it.
	 */
	int restartPending = 0;

	/**
	 * When set, targets beyond y = 130 units are skipped and placeCueBall keeps the cue ball at y
	 * = 130 units or more.
	 */
	int behindLine = 0;

	/**
	 * Must be positive for drawGame to draw the aim line in the 3D view.
	 */
	int showAim = 0;

	/**
	 * Ball that blinks while flashTimer runs. It is skipped on frames where flashTimer is even,
	 * and drawBalls counts the timer down.
	 */
	int flashBall = 0;

	int flashTimer = 0;

	/**
	 * 0 when player 1's turns are driven by the code. In that case drawCue takes startAngle,
	 * collideBalls applies the targetBall steering, and giveBallInHand leaves placement to
	 * placeCueBall.
	 */
	static int twoPlayer = 0;

	public static int musicOn = 0;

	/**
	 * Opponent choice, cycled through 0..5 by cycleOpponent.
	 */
	public static int cpuOpponent = 0;

	int secondSideEntry = 0;

	int shotTimer = 0;

	int tickerC = 0;

	int tickerD = 0;

	int[] sectorTimes = new int[9];

	/**
	 * Match format. Values 3 and 4 make switchTurn alternate team members.
	 */
	int matchMode = 0;

	public static int playerPortrait = 0;

	int menuTimer = 0;

	public int scoreTotal = 0;

	int bonusCount = 0;

	/**
	 * Fouls per player. The third foul for the same player ends the game through addFoul. Only
	 * resetSession clears these counts.
	 */
	int[] foulCounts = { 0, 0 };

	/**
	 * Group ownership. 0 means the table is open, 1 gives player 0 balls 1..7 and player 1 balls
	 * 9..15, and 2 is the reverse.
	 */
	static int ownedGroups = 0;

	/**
	 * resetSession sets this to 1. While it is positive, rackBalls places the cue ball at a random
	 * x, applyFriction allows the kissFlag skip, and registerCushion records every ball.
	 */
	int breakShot = 1;

	/**
	 * Number of balls with hitCushion set, recounted by registerCushion.
	 */
	int cushionCount = 0;

	int freeShot = 0;

	/**
	 * Ball index used as the outer loop counter by placeCueBall, scoreTargets and verifyTargets.
	 * Each of them resets it before use, and prepareTargets leaves it at firstIndex.
	 */
	int loopIndex = 0;

	/**
	 * Aim-point index 0..5, shared by the same methods in the same way.
	 */
	int innerIndex = 0;

	int probeBaseX = 0;

	int probeBaseY = 0;

	/**
	 * Half-open ball range [firstIndex, lastIndex) that planning targets, set by prepareTargets.
	 * For example, own group 1 gives 9..16, and once that group is cleared only ball 8 remains
	 * (8..9).
	 */
	int firstIndex = 1;

	int lastIndex = 16;

	/**
	 * prepareTargets resets this to 10000000 before each planning pass.
	 */
	int smallestCut;

	int probeAngle;

	int headingAngle = 0;

	int distanceTemp = 0;

	int bearing = 0;

	/**
	 * Sample point that placeCueBall tests around a target ball.
	 */
	int probeXpos;

	int probeYpos;

	/**
	 * Ball shake state. -2 is idle, -1 means armed by a soft strike in strikeCueBall, and 0 means
	 * started by the first cue contact in collideBalls (outside gameMode 3). While it is 0 or
	 * more, drawBalls uses it to index BALL_SHAKE_OFFSETS.
	 */
	int shakeStep = -2;

	/**
	 * When 1, prepareTargets picks a break angle with pickStartAngle instead of scoring targets.
	 */
	int cpuBreak = 0;

	/**
	 * Cleared at each strike so that the first cue contact in collideBalls plays the sound only
	 * once.
	 */
	int hitFlag = 0;

	/**
	 * Frame counter for the shot planning steps in tickTimers. 0 means idle.
	 */
	int planTicks = 0;

	/**
	 * Computer aim in tenths of a degree. drawCue adds 900 to it to get the cue direction.
	 */
	public static int startAngle = 0;

	/**
	 * Side spin, cleared by every cushion contact. On a ball contact collideBalls keeps 100 -
	 * sideSpin percent of the cue speed. When verticalSpin is also set, strikeCueBall cuts the
	 * launch speed by 5 percent per unit.
	 */
	public static int sideSpin = 0;

	/**
	 * Vertical spin in whole degrees, subtracted from the object ball's direction in collideBalls.
	 * Together with sideSpin it sets impulseY in strikeCueBall, and either value being nonzero
	 * hides the aim line.
	 */
	public static int verticalSpin = 0;

	/**
	 * Positive while a winner message is showing. drawMessages then draws nothing and the aim line
	 * is hidden.
	 */
	static int messageTimer = 0;

	/**
	 * Time in milliseconds when declareWinner's message ends, 4 seconds after it is set.
	 */
	long messageExpiry = 0L;

	public static boolean hasSave = false;

	public static String[] playerNames = { "Player 1", "Player 2", "Player 3", "Player 4" };

	/**
	 * Team member names. "#" marks an empty slot, which switchTurn checks before alternating
	 * members in matchMode 3.
	 */
	public static String[] memberNames = { "#", "#", "#", "#", "#", "#", "#", "#", "#", "#", "#", "#" };

	public int selectedName = 0;

	public static int[] avatarIndices = { 0, 1, 2, 3, 4, 5, 0, 1, 0, 0, 0, 0 };

	public static int[] playerRatings = { 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100 };

	public static int introPanelFrames = 0;

	public static int menuScroll = 0;

	public static int[] pairIndices = { -1, -1 };

	public static int sndCount = 0;

	public static String[] entryNames = { "", "", "", "" };

	int[] entryPortraits = { 0, 0, 0, 0 };

	public static int[] entryRatings = { 100, 100, 100, 100 };

	public static int[] entryScores = { 0, 0, 0, 0 };

	int entryCount = 0;

	/**
	 * Whose turn it is, 0 or 1. switchTurn flips it.
	 */
	static int currentPlayer = 0;

	int firstSideMember = 0;

	int secondSideMember = 0;

	int switchTimer = 0;

	/**
	 * First ball the cue ball touched in this shot, 0 until contact. collideBalls sets it once and
	 * resetSession clears it.
	 */
	int firstHitBall = 0;

	int firstHitY = 0;

	int firstPocketed = 0;

	/**
	 * Lowest-numbered ball from 1 to 9 still on the table. In gameMode 2 it is the only target and
	 * the only icon shown.
	 */
	static int lowestBall = 1;

	/**
	 * Four banner slots. Any positive entry keeps hasBanner true, which pauses shot planning.
	 * showMessage and drawMessages use slot 0.
	 */
	static int[] bannerLife = new int[4];

	/**
	 * Per slot, the time in milliseconds at which the banner stops drawing.
	 */
	static long[] bannerExpiry = new long[4];

	int[] bannerX = new int[4];

	static int[] bannerY = new int[4];

	int shotPhase = 0;

	int[] wins = { 0, 0 };

	/**
	 * Player index of the winner, or -1 while there is none.
	 */
	public static int winner = -1;

	int runnerUp = -1;

	public static int statusValue = 0;

	long lastTick;

	/**
	 * Index into AIM_LENGTHS, which sets how many segments the guide shows past the first contact.
	 */
	public static int aimLevel = 0;

	public static int cameraRot = 0;

	public int savedViewDistance;

	public int savedCameraOffset;

	public int cameraSpinA;

	public int cameraSpinB;

	public int cameraEaseStep;

	public int cameraOffset;

	/**
	 * Camera heading in 4096 steps per turn, masked to 0..4095. drawGame converts it to whole
	 * degrees as angle * 360 / 4096, so 1024 becomes 90.
	 */
	public static int cameraAngle = 0;

	int viewDistance;

	/**
	 * Distance added to every projected depth. drawGame sets it to 9000 every frame.
	 */
	int viewDepth;

	/**
	 * Camera tilt in whole degrees, used as a table index. It is held at 120 while balls move.
	 */
	int viewTilt;

	int scrollX;

	int scrollY;

	int scrollTimer;

	public int softKeyX;

	public int softKeyY;

	public int softKeyW;

	public int softKeyH;

	/**
	 * Per ball: screen x, screen y, screen diameter and the unshifted depth key. drawBalls3D fills
	 * it for balls on the table.
	 */
	int[][] projected;

	int charIndex;

	/**
	 * Name entry buffer of ten characters, reset to spaces by showNotify.
	 */
	char[] nameChars;

	int cursorPos;

	int cursorBlink;

	int cursorTimer;

	Image logoImage;

	static int maxBalls = 16;

	/**
	 * Off-screen 176x208 image holding the static 3D scene. renderFrame redraws it and drawGame
	 * copies it behind the balls.
	 */
	Image canvasImage;

	Graphics offGraphics;

	/**
	 * 0 asks renderFrame to rebuild canvasImage. renderFrame sets it to 1 afterwards so later
	 * frames reuse the image.
	 */
	int needRedraw;

	public static int menuOffset = 0;

	public static int menuScrollY = 0;

	public static int menuItem = 0;

	public static int menuTop = 0;

	public static int menuCount = 0;

	public static int menuFlash = 0;

	public static int[] menuValues = new int[4];

	public static int fadeLevel = 0;

	public static int fadeDir = 0;

	public static int transitionTick = 0;

	public static int selectedItem = -1;

	public static int screenTick = 0;

	public static int slideX = 0;

	/**
	 * Horizontal slide applied to the soft-key label boxes. drawLabelBox mirrors it for the right
	 * side and when nextState is 3 or more.
	 */
	public static int softKeyOffset = -176;

	public static int tickerSlow = 0;

	public static int tickerWait = 0;

	/**
	 * Frame index into the ticker offset tables, where 0 means idle. drawTicker advances a nonzero
	 * value on each draw and returns it to 0 after the last frame.
	 */
	public static int tickerA = 0;

	public static int tickerMode = 0;

	/**
	 * Transition target set by handleAction: 3082, paired with nextState 1 for direction 0 or 3
	 * for direction 1.
	 */
	int nextTick;

	int nextState;

	int statusIndex;

	boolean transitionDone;

	/**
	 * Ball positions in 16.16 table units around the table centre. The cushion lines sit at x =
	 * ±108 units (7077888) and y = ±236 units (15466496).
	 */
	static int[] ballXs = new int[maxBalls];

	static int[] ballYs = new int[maxBalls];

	/**
	 * Grows by speed / 5 in each physics pass while a ball moves.
	 */
	static int[] ballRoll = new int[maxBalls];

	/**
	 * Raw angle per ball in tenths. strikeCueBall and aimAt use ballAngle[0] minus 900 as the cue
	 * direction.
	 */
	static int[] ballAngle = new int[maxBalls];

	/**
	 * Velocity magnitude in units of velocity >> 8, recomputed by applyFriction. 0 means the ball
	 * is at rest.
	 */
	static int[] ballSpeed = new int[maxBalls];

	/**
	 * 0 means the ball is on the table. A drop sets it to 1, and each draw pass then adds one, so
	 * the ball stays visible for one more frame and is skipped after that. Only respotBall and
	 * resetSession set it back to 0.
	 */
	static int[] inPocket = new int[maxBalls];

	/**
	 * Index into POCKETS (pocket number * 2) for a dropped ball.
	 */
	static int[] pocketIndex = new int[maxBalls];

	/**
	 * Pocketed balls in drop order, -1 where empty. respotBall removes an entry.
	 */
	static int[] recentIds = new int[maxBalls];

	/**
	 * 1 for each ball that has touched a cushion since the last reset. registerCushion sets it and
	 * resetSession clears it.
	 */
	static int[] hitCushion = new int[maxBalls];

	/**
	 * Displacement per step in 16.16 units, added to the position in each of the two physics
	 * passes per frame.
	 */
	static int[] velX = new int[maxBalls];

	static int[] velY = new int[maxBalls];

	/**
	 * Spin impulse last added to the cue velocity by moveBall. applyFriction decays it to 80
	 * percent per frame.
	 */
	static int velImpX;

	static int velImpY;

	/**
	 * Remaining spin push on the cue ball, set by strikeCueBall. moveBall applies it in each pass
	 * and keeps 80 percent, and applyFriction clears it when the cue ball stops.
	 */
	static int impulseY;

	static int shotRunning = 0;

	/**
	 * strikeCueBall sets this to 20.
	 */
	static int shotDelay = 0;

	int hitCount;

	int ballCount;

	/**
	 * Number of entries in recentIds. pocketBall adds to it and respotBall removes from it.
	 */
	int recentCount;

	int recentTotal;

	/**
	 * Camera turn rate in updateInput, from -40 to 40 steps of 4096 per frame.
	 */
	int turnSpeed;

	/**
	 * 1 for each ball dropped in the current shot. resetSession clears it.
	 */
	int[] pottedThisShot;

	/**
	 * 1 for the flat top-down view, 0 for the 3D view.
	 */
	int topDownView;

	/**
	 * While true, camera turning and the aim line are suspended.
	 */
	boolean frozen;

	/**
	 * Camera offset in 16.16 table units, applied before projection. renderFrame centres it on the
	 * cue ball (x as is, y negated) when play is idle, drawGame pins it to (0, -80 units) while
	 * anything moves, and it is 0 in the top-down view.
	 */
	int shakeX;

	int shakeY;

	static int idleState = 0;

	int soundIndex;

	int[] impactDegree;

	int[] impactSpeed;

	SaveGame saveGame;

	ScreenRenderer renderer;

	Random random;

	Image fontImage;

	Image pocketsImage;

	Image titleImage;

	static int iconWidth;

	static int iconHeight;

	Image gaugeImage;

	Image padImage;

	Image splashImage;

	static Image ballIcons;

	Image menuImage;

	Image frameImage;

	Image spinImage;

	Image starImage;

	Image cpuImage;

	Image charImage;

	Image charImageAlt;

	public static int previousScreen = 0;

	public static int screenState = 0;

	int probeResult;

	/**
	 * Scratch outputs shared by the probes and projections. canReach, traceCushion and
	 * probeCushions leave a table point in dirScreenX/dirScreenZ, projectPoint leaves a screen
	 * point in dirScreenX/dirScreenZ, and mapPoint leaves one in dirScreenX/dirScreenY.
	 */
	int dirScreenX;

	int dirScreenY;

	int dirScreenZ;

	/**
	 * Dot diameter in pixels. drawBalls sets it to the ball size and projectPoint derives it from
	 * the screen y.
	 */
	int dotSize;

	/**
	 * In canReach, the surface gap to the struck ball. In traceCushion, the distance to the jaw
	 * contact.
	 */
	int hitDistance;

	/**
	 * Direction the struck ball leaves in, from canReach, in 16.16 units.
	 */
	int stepX;

	int stepY;

	/**
	 * Position of the moving guide dot, counted in dots along the line. drawAimLine advances it
	 * every frame.
	 */
	int aimDotStep;

	/**
	 * Probe velocity. After a jaw hit it holds the reflected velocity.
	 */
	int probeVelX;

	int probeVelY;

	/**
	 * Crossing parameter of the end-cushion hit (distA) and the side-cushion hit (distB) in
	 * probeCushions. The smaller one tells which velocity component to flip, so callers reset both
	 * to Integer.MAX_VALUE first.
	 */
	int distA;

	int distB;

	/**
	 * Centre distance at the probe start, in 16.16. findShotAngle uses it to pick the nearest ball
	 * hit.
	 */
	int contactDist;

	/**
	 * Set by probeCushions when the probe crosses any cushion line, whether or not it hits.
	 * drawAimLine clears it before probing.
	 */
	boolean edgeFlag;

	/**
	 * Set by traceCushion on a jaw hit. drawAimLine then keeps the velocity that was already
	 * reflected instead of flipping one component.
	 */
	boolean onEdge;

	/**
	 * Camera heading in whole degrees, used as a table index by the projections.
	 */
	int viewAngle;

	/**
	 * Set when the canvas was hidden during play.
	 */
	int hiddenInGame;

	int frameSkip;

	int pendingScreen;

	public static int frameCounter = 0;

	public static int frameMod = 0;

	public static int frameDelta = 0;

	/**
	 * Whole-degree tables with 360 entries, filled by initTrigTables. The projections shift their
	 * products right by 12.
	 */
	short[] cosTable;

	short[] sinTable;

	/**
	 * Lookup used by sinOf and cosOf, indexed in tenths of a degree from 0 to 900.
	 */
	short[] sineFine;

	/**
	 * Indexed by the clamped ratio 0..1000 in angleToRaw, giving tenths of a degree.
	 */
	short[] atanTable;

	/**
	 * Set once showNotify finishes the first-time setup.
	 */
	public boolean initialized;

	/**
	 * Twelve (x, y) points in 16.16 units. When a ball crosses a cushion line inside a gap,
	 * traceCushion bounces it off these as round obstacles. The first four sit at x = ±122 units,
	 * y = ±20 units.
	 */
	public static final int[] CUSHION_POINTS = { -7995392, -1310720, -7995392, 1310720, 7995392, -1310720, 7995392,
			1310720, -7995392, -14548992, -6422528, -16384000, -7995392, 14548992, -6422528, 16384000, 7995392,
			-14548992, 6422528, -16384000, 7995392, 14548992, 6422528, 16384000 };

	/**
	 * Zone 0..5 of the gap a ball was in at the end of the last step, or -1. moveBall reads it on
	 * the next step to decide whether the ball drops into POCKETS[zone], with lastX/lastY holding
	 * that position.
	 */
	int[] lastPocket;

	int[] lastX;

	int[] lastY;

	/**
	 * Set the first time an object ball moves after the break's first contact, so that ball skips
	 * one frame of friction.
	 */
	int kissFlag;

	/**
	 * Pairs of colour and band height for the backdrop on screen 30. Heights above 1 are scaled by
	 * 208 / 300.
	 */
	int[] bgColors;

	/**
	 * Cached soft-key texts, kept with the ids they came from so that readText runs only when an
	 * id changes.
	 */
	String leftLabel;

	String rightLabel;

	int leftLabelId;

	int rightLabelId;

	/**
	 * Keys held this frame, one bit per key as given by keyToBits.
	 */
	public int keyState;

	/**
	 * The keyState of the previous frame.
	 */
	public int keyPrev;

	/**
	 * Keys that went down this frame.
	 */
	public int keyPressed;

	/**
	 * Presses and releases collected by the key callbacks since the last paint.
	 */
	protected int keyPressBits;

	protected int keyReleaseBits;

	/** Used to wrap the message to process the length */
	public static Vector loadedResults = null;

	/** Current active line */
	public static String currentLine = "";

	/**
	 * Message id last wrapped by wrapText, so repeat requests keep the existing lines. It is -1
	 * after free text.
	 */
	public static int lastMsgId = -1;

	/**
	 * The whole locale resource without its length prefix. readText finds word i through the
	 * 4-byte offset at byte 4 * i.
	 */
	static byte[] textTable;

	/**
	 * Index into LOCALE_STRINGS: the low 15 bits of the value passed to loadLocale.
	 */
	static byte localeCode = 0;

	/**
	 * Reader over textTable, which readText rewinds to the start before each lookup.
	 */
	protected static DataInputStream dataReader;

	/**
	 * Locale codes used in resource names and app property names. localeCode must index into this
	 * array.
	 */
	public static final String[] LOCALE_STRINGS = { "de-DE" };

	/**
	 * Item count per menu id. Entries are 0 unless set from menuItemCountPairs or by showNotify
	 * and loadLabelsFlag.
	 */
	public static int[] menuItemCounts = new int[221];

	/**
	 * (menu id, count) pairs that showNotify copies into menuItemCounts.
	 */
	public static int[] menuItemCountPairs = { 1, 0, 2, 2, 6, 1, 7, 4, 20, 1, 27, 4, 64, 3, 78, 1, 79, 7, 86, 6, 92, 1, 93, 3,
			97, 1, 83, 1, 99, 1, 100, 2, 101, 2, 108, 1, 109, 4, 121, 6, 135, 1, 136, 4, 150, 4, 162, 2, 164, 2, 151,
			6, 0, 0, 181, 5 };

	/**
	 * true until checkDemoFlag finds the expected property. Demo mode changes menu counts and
	 * causes the URL to be checked.
	 */
	public static boolean demoMode = false;

	/**
	 * true when a buy link appears in the menu or on exit.
	 */
	public static boolean extraData = false;

	public static boolean hasMenuLink = false;

	public static boolean hasExitLink = false;

	public static long lastKeyPressDelay = 0L;

	/**
	 * When true, screen 29 and label id 195 keep their own left label instead of labelText.
	 */
	public static boolean labelOverride = false;

	public static boolean lastKey2 = false;

	/**
	 * External link from the app properties. checkUrl stores an empty string when it is missing.
	 */
	public static String urlText;

	public static String labelText;

	/**
	 * Sets per-instance defaults and full-screen mode. Images, text and trig tables are built
	 * later, in showNotify.
	 */
	public GameCanvas() {
		lastTick = 0L;
		savedViewDistance = 0;
		savedCameraOffset = 0;
		cameraSpinA = 0;
		cameraSpinB = 0;
		cameraEaseStep = 0;
		cameraOffset = 0;
		viewDistance = 800;
		viewDepth = 0;
		viewTilt = 0;
		scrollX = 0;
		scrollY = 0;
		scrollTimer = 0;
		// Room for 16 balls with four values each: x, y, size and depth key.
		projected = new int[16][4];
		charIndex = 0;
		nameChars = new char[10];
		cursorPos = 0;
		cursorBlink = 0;
		cursorTimer = 0;
		canvasImage = null;
		needRedraw = 1;
		nextTick = 3900;
		nextState = 2;
		statusIndex = 0;
		transitionDone = false;
		hitCount = 0;
		ballCount = 16;
		recentCount = 0;
		recentTotal = 0;
		turnSpeed = 0;
		// Sized to maxBalls so that any ball index can be flagged.
		pottedThisShot = new int[maxBalls];
		topDownView = 0;
		frozen = false;
		shakeX = 0;
		shakeY = 0;
		soundIndex = 0;
		impactDegree = new int[4];
		impactSpeed = new int[4];
		saveGame = new SaveGame();
		renderer = new ScreenRenderer();
		random = new Random();
		charImage = null;
		charImageAlt = null;
		probeResult = 0;
		aimDotStep = 0;
		edgeFlag = false;
		onEdge = false;
		viewAngle = 0;
		hiddenInGame = 0;
		frameSkip = 0;
		pendingScreen = 0;
		// Whole-degree tables with one entry per degree. sineFine has 902 slots for indices 0..900
		// in tenths, and atanTable has 1002 for ratios 0..1000.
		cosTable = new short[360];
		sinTable = new short[360];
		sineFine = new short[902];
		atanTable = new short[1002];
		initialized = false;
		lastPocket = new int[16];
		lastX = new int[16];
		lastY = new int[16];
		kissFlag = 0;
		bgColors = new int[] { 0, 1, 8404992, 8, 7350928, 4, 6298240, 2, 5245552, 6, 3145792, 8, 5245552, 10,
				6298240, 20, 7350928, 30, 8403616, 200 };
		leftLabel = "";
		rightLabel = "";
		leftLabelId = -1;
		rightLabelId = -1;
		keyState = 0;
		keyPrev = 0;
		keyPressed = 0;
		keyPressBits = 0;
		keyReleaseBits = 0;
		// Requests the whole display so the full 176x208 drawing area is available.
		setFullScreenMode(true);
	}

	/**
	 * The first call builds the off-screen image, menu counts, saved names and trig tables, then
	 * moves to screen 37. Later calls clear held keys and flag a resume. Pool.running is set in
	 * both cases unless setup throws.
	 */
	protected final void showNotify() {
		if (!this.initialized) {
			try {
				GameCanvas.fontHeight = GameCanvas.loader.getLineHeight();
				// The 3D background is drawn once into this image and then copied each frame.
				canvasImage = Image.createImage(176, 208);
				offGraphics = canvasImage.getGraphics();
				maxY = 207;
				// Every count is zeroed first, so ids absent from the pairs read 0.
				for (int i = 0; i < menuItemCounts.length; i++) {
					menuItemCounts[i] = 0;
				}
				// menuItemCountPairs holds (index, value) pairs for menuItemCounts, so every index
				// must stay below 221.
				for (int i = 0; i < menuItemCountPairs.length; i += 2) {
					menuItemCounts[menuItemCountPairs[i]] = menuItemCountPairs[i + 1];
				}
				originX = 88;
				originY = 104;
				// Overrides the pair (162, 2), so id 162 always ends up at 1.
				menuItemCounts[162] = 1;
				// Demo mode lowers ids 93 and 164 from 3 and 2 to 1.
				if (demoMode) {
					menuItemCounts[93] = 1;
					menuItemCounts[162] = 1;
					menuItemCounts[164] = 1;
				}
				// Mode 0 is used here, while stopGame passes 1 to syncHighScores.
				saveGame.syncHighScores(this, 0);
				saveGame.syncTeams(this, 0);
				nameChars = "          ".toCharArray();
				entryNames[0] = playerNames[0];
				// A stored "name" record marks that a save exists and restores the player name.
				if (saveGame.hasRecords("name")) {
					hasSave = true;
					saveGame.syncPlayerName(this, 0);
				}
				screenState = 37;
				// Must run before anything reads sinTable or cosTable.
				this.initTrigTables();
				Pool.running = true;
				this.initialized = true;
			} catch (Exception e1) {
				return;
			}
		} else {
			// Clears held keys so that no key stays down across the hide.
			this.keyState = 0;
			this.keyPressed = 0;
			if ((screenState != 4) && (screenState != 2) && (screenState != 36) && (screenState != 37)
					&& (screenState != 38) && (screenState != 0)) {
				this.resumeFlag = 1;
			}
		}
		Pool.running = true;
	}

	/**
	 * Fills all 360 entries of both tables from the 91 values Models.sineTable[0..90]. Each
	 * quarter copies the source forward (i) or backward (90 - i) with the sign shown, so degree
	 * 100 gets sinTable = -sineTable[80] and cosTable = sineTable[10]. Each index from 0 to 359 is
	 * written exactly once.
	 */
	private void initTrigTables() {
		for (int i = 0; i < 90; i++) {
			sinTable[i] = Models.sineTable[i];
			sinTable[i + 270] = Models.sineTable[90 - i];
			sinTable[i + 180] = (short) -Models.sineTable[i];
			sinTable[i + 90] = (short) -Models.sineTable[90 - i];
			cosTable[i] = Models.sineTable[90 - i];
			cosTable[i + 90] = Models.sineTable[i];
			cosTable[i + 180] = (short) -Models.sineTable[90 - i];
			cosTable[i + 270] = (short) -Models.sineTable[i];
		}
	}

	/**
	 * Builds the triangle lists for shapes 0..5 and 14..28 and assigns their face colours. Slots
	 * 6..13 stay null, and renderFrame skips them. Shape 5 is scaled by 6, 9 and 6, and the rest
	 * by 11 on every axis. Shape 28 gets 48 faces of colour 0. The method ends by clearing the
	 * scanline counts so the first polygon starts clean.
	 */
	public final void loadShapes() {
		this.shapes[0] = buildShape(Models.verts0, Models.faces0, 11, 11, 11);
		this.shapes[1] = buildShape(Models.verts1, Models.faces1, 11, 11, 11);
		this.shapes[2] = buildShape(Models.verts2, Models.faces2, 11, 11, 11);
		this.shapes[3] = buildShape(Models.verts3, Models.faces3, 11, 11, 11);
		this.shapes[4] = buildShape(Models.verts4, Models.faces4, 11, 11, 11);
		this.shapes[5] = buildShape(Models.verts5, Models.faces5, 6, 9, 6);
		this.shapes[14] = buildShape(Models.verts14, Models.faces14, 11, 11, 11);
		this.shapes[15] = buildShape(Models.verts15, Models.faces15, 11, 11, 11);
		this.shapes[16] = buildShape(Models.verts16, Models.faces16, 11, 11, 11);
		this.shapes[17] = buildShape(Models.verts17, Models.faces17, 11, 11, 11);
		this.shapes[18] = buildShape(Models.verts18, Models.faces18, 11, 11, 11);
		this.shapes[19] = buildShape(Models.verts19, Models.faces19, 11, 11, 11);
		this.shapes[20] = buildShape(Models.verts20, Models.faces20, 11, 11, 11);
		this.shapes[21] = buildShape(Models.verts21, Models.faces21, 11, 11, 11);
		this.shapes[22] = buildShape(Models.verts22, Models.faces22, 11, 11, 11);
		this.shapes[23] = buildShape(Models.verts23, Models.faces23, 11, 11, 11);
		this.shapes[24] = buildShape(Models.verts24, Models.faces24, 11, 11, 11);
		this.shapes[25] = buildShape(Models.verts25, Models.faces25, 11, 11, 11);
		this.shapes[26] = buildShape(Models.verts26, Models.faces26, 11, 11, 11);
		this.shapes[27] = buildShape(Models.verts27, Models.faces27, 11, 11, 11);
		this.shapes[28] = buildShape(Models.verts28, Models.faces28, 11, 11, 11);
		this.colors[0] = Models.colors0;
		this.colors[3] = Models.colors3;
		this.colors[5] = Models.colors5;
		this.colors[1] = Models.colors1;
		this.colors[2] = Models.colors1;
		this.colors[4] = Models.colors1;
		this.colors[18] = Models.colors1;
		this.colors[19] = Models.colors19;
		this.colors[20] = Models.colors19;
		this.colors[21] = Models.colors19;
		this.colors[22] = Models.colors19;
		this.colors[23] = Models.colors23;
		this.colors[24] = Models.colors23;
		this.colors[25] = Models.colors25;
		this.colors[26] = Models.colors26;
		this.colors[27] = Models.colors27;
		this.colors[28] = new int[48];
		for (int i = 0; i < 48; i++) {
			this.colors[28][i] = 0;
		}
		clearScanline();
	}

	/**
	 * Expands an indexed mesh into a flat list of 9 shorts per triangle (three vertices of x, y,
	 * z), looking up each face index in vertices at index * 3 and scaling each axis. For example,
	 * face (0, 1, 2) with vertex 0 at (2, -1, 3) and scales of 11 starts the list with 22, -11,
	 * 33. faces.length must be a multiple of 3, and the casts to short keep only the low 16 bits.
	 */
	private static short[] buildShape(final int[] vertices, final int[] faces, final int sx, final int sy, final int sz) {
		int n = 0;
		final short[] points = new short[faces.length * 3];
		for (int i = 0; i < faces.length; i += 3) {
			points[n] = (short) (vertices[faces[i] * 3] * sx);
			points[n + 1] = (short) (vertices[faces[i] * 3 + 1] * sy);
			points[n + 2] = (short) (vertices[faces[i] * 3 + 2] * sz);

			points[n + 3] = (short) (vertices[faces[i + 1] * 3] * sx);
			points[n + 4] = (short) (vertices[faces[i + 1] * 3 + 1] * sy);
			points[n + 5] = (short) (vertices[faces[i + 1] * 3 + 2] * sz);

			points[n + 6] = (short) (vertices[faces[i + 2] * 3] * sx);
			points[n + 7] = (short) (vertices[faces[i + 2] * 3 + 1] * sy);
			points[n + 8] = (short) (vertices[faces[i + 2] * 3 + 2] * sz);
			n += 9;
		}

		return points;
	}

	/**
	 * During play (screen 2) this moves to screen 4, sets hiddenInGame and returns before pausing
	 * the sound. On any other screen only the sound is paused.
	 */
	protected final void hideNotify() {
		if (screenState == 2) {
			screenState = 4;
			this.hiddenInGame = 1;
			return;
		}
		if (GameCanvas.soundPlayer != null) {
			GameCanvas.soundPlayer.pause();
		}
	}

	/**
	 * Saves the scores, clears the main loop flag and drops the two large images before asking for
	 * garbage collection.
	 */
	public final void stopGame() {
		this.saveGame.syncHighScores(this, 1);
		Pool.running = false;
		titleImage = null;
		splashImage = null;
		System.gc();
	}

	/**
	 * Needs ballCount already set, because only the first ballCount balls are reset. Start
	 * positions are whole units, stored as 16.16.
	 */
	public final void rackBalls() {
		// The layout chosen here must match the ballCount that resetSession picked: 10 for
		// gameMode 2 and the custom pair count for gameMode 3.
		if (gameMode == 2) {
			this.startPositions = GameListener.NINE_BALL_POSITIONS;
		} else if (gameMode == 3) {
			this.startPositions = GameListener.CUSTOM_POSITIONS[trickLevel];
		} else {
			this.startPositions = GameListener.START_POSITIONS;
		}
		// On screen 0 the positions are left as they are.
		if (screenState != 0) {
			for (int j = 0; j < this.ballCount; j++) {
				ballXs[j] = this.startPositions[j * 2] << 16;
				ballYs[j] = this.startPositions[j * 2 + 1] << 16;
				ballAngle[j] = 0;
				velX[j] = 0;
				velY[j] = 0;
			}
		}
		// The selectable list depends on the new positions, so it is rebuilt after them.
		buildNearby();
		if ((this.breakShot > 0) && (gameMode != 3)) {
			// The shift binds after the subtraction, so (8 - r) << 14 with r from 0 to 15 puts the
			// cue ball between -7 and 8 quarter units, that is -1.75 to 2 units from the centre.
			// This happens only for a break outside gameMode 3.
			ballXs[0] = 8 - randomInt(16) << 14;
		}
		this.shakeStep = -2;
		this.praiseStep = 0;
		this.pottedFlag = 0;
		velImpX = 0;
		velImpY = 0;
		// The help pages restart with each rack until helpRead is set.
		if (this.helpRead == 0) {
			this.helpPage = 1;
			this.helpPageShown = 0;
		}
		this.frozen = false;
	}

	/**
	 * ballCount is chosen before rackBalls, which reads it.
	 */
	public final void resetSession(final boolean complete) {
		// Restores the default top-down zoom described at zoomDivisor.
		this.zoomDivisor = 167325;
		groupIcons = 1;
		if ((gameMode == 2) || (gameMode == 3)) {
			groupIcons = 0;
		}
		this.shotPhase = 0;
		this.hitCount = 0;
		shotDelay = 0;
		shotRunning = 0;
		this.cushionCount = 0;
		this.breakShot = 1;
		messageTimer = 0;
		this.savedViewDistance = 0;
		currentPlayer = 0;
		this.firstSideMember = 0;
		this.secondSideMember = 0;
		this.planTicks = 0;
		this.turnShots = 0;
		this.shotTimer = 0;
		this.freeShot = 0;
		this.cpuBreak = 0;
		ballInHand = 1;
		introTicks = 0;
		this.scrollTimer = 0;
		ownedGroups = 0;
		this.firstPocketed = 0;
		this.behindLine = 0;
		this.firstHitBall = 0;
		this.kissFlag = 0;
		this.topDownView = 1;
		this.idleTicks = 0;
		this.foulCounts[0] = 0;
		this.foulCounts[1] = 0;
		// gameMode 2 uses 10 balls, gameMode 3 takes the count from the custom layout (coordinate
		// pairs), and every other mode uses 16.
		if (gameMode == 2) {
			this.ballCount = 10;
		} else if (gameMode == 3) {
			this.ballCount = GameListener.CUSTOM_POSITIONS[trickLevel].length / 2;
		} else {
			this.ballCount = 16;
		}
		// inPocket must be cleared before rackBalls runs, because its buildNearby call skips
		// pocketed balls.
		for (int i = 0; i < maxBalls; i++) {
			ballSpeed[i] = 0;
			inPocket[i] = 0;
		}
		rackBalls();
		for (int i = 0; i < 16; i++) {
			hitCushion[i] = 0;
		}
		for (int i = 0; i < 4; i++) {
			bannerLife[i] = 0;
		}
		gaugeLevel = -70;
		// A partial reset keeps the camera heading.
		if (complete) {
			cameraAngle = 0;
		}
		lowestBall = 1;
		for (int i = 0; i < maxBalls; i++) {
			this.pottedThisShot[i] = 0;
			recentIds[i] = -1;
		}
		this.recentCount = 0;
		this.restartPending = 0;
		this.hiddenInGame = 0;
		messageTimer = 0;
		this.impactDegree[0] = 0;
		this.impactSpeed[0] = 0;
		this.cameraOffset = -60;
	}

	/**
	 * One frame of the loop: queues a repaint, then sleeps 40 ms, so a caller looping on it runs
	 * at most 25 frames per second. frameCounter drives the blink effects.
	 */
	public final void updateRender() {
		repaint();
		try {
			Thread.sleep(40L);
			Thread.yield();
		} catch (Exception k) {
		}
		frameCounter++;
	}

	/**
	 * Key bits are latched before drawing so the renderer sees this frame's presses in keyPressed.
	 */
	public final void paint(final Graphics g) {
		updateKeysPrev();
		this.renderer.paint(g, this);
	}

	/**
	 * Each call runs two passes. In each pass, contacts are resolved in up to 8 rounds over every
	 * pair with at least one moving ball, stopping early when a round finds none, and then every
	 * moving ball on the table is moved. Friction is applied once per call, after both passes, so
	 * a ball moves twice per frame at the same velocity unless a contact changes it.
	 */
	public final void stepPhysics() {
		for (int pass = 0; pass < 2; pass++) {
			int again = 1;
			for (int iteration = 0; again != 0 && iteration < 8; iteration++) {
				int hits = 0;
				for (int i = 0; i < this.ballCount; i++) {
					if (inPocket[i] <= 0) {
						for (int j = i + 1; j < this.ballCount; j++) {
							if (inPocket[j] <= 0 && (velX[i] != 0 || velY[i] != 0 || velX[j] != 0 || velY[j] != 0)
									&& collideBalls(i, j)) {
								hits++;
							}
						}
					}
				}
				if (hits == 0) {
					again = 0;
				}
			}
			for (int i = 0; i < this.ballCount; i++) {
				if (inPocket[i] <= 0 && (velX[i] != 0 || velY[i] != 0)) {
					moveBall(i);
					if (ballSpeed[i] > 0) {
						ballRoll[i] += ballSpeed[i] / 5;
					}
				}
			}
		}
		applyFriction();
	}

	/**
	 * Swept contact test over one step. Positions and velocities are shifted down by 11 bits (32
	 * per unit), so 448 is a 14-unit contact distance. If the relative motion reaches contact
	 * within this step, both balls move to the touching point, swap their velocity components
	 * along the centre line, and keep 98 percent. Head-on example: a cue ball at 0 moving at 32
	 * and an object ball at 460 give gap 12 and travel 12, and then the cue ball gets 0 and the
	 * object ball 32 * 98 / 100 = 31.
	 */
	private boolean collideBalls(int ball, int other) {
		int x1 = ballXs[ball] >> 11;
		int y1 = ballYs[ball] >> 11;
		int x2 = ballXs[other] >> 11;
		int y2 = ballYs[other] >> 11;
		int vx1 = velX[ball] >> 11;
		int vy1 = velY[ball] >> 11;
		int vx2 = velX[other] >> 11;
		int vy2 = velY[other] >> 11;
		int relX = vx1 - vx2;
		int relY = vy1 - vy2;
		int centerDist = sqrtFast((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
		int gap = centerDist - 448;
		int relSpeed = sqrtFast(relX * relX + relY * relY);
		// Even the full relative step cannot close the gap.
		if (relSpeed < gap) {
			return false;
		}
		int dirX = relX;
		int dirY = relY;
		if (relSpeed != 0) {
			dirX = (dirX << 16) / relSpeed;
			dirY = (dirY << 16) / relSpeed;
		}
		int toX = x2 - x1;
		int toY = y2 - y1;
		int along;
		// The other ball is not ahead along the relative motion.
		if ((along = toX * dirX + toY * dirY >> 16) <= 0) {
			return false;
		}
		int toLen = sqrtFast(toX * toX + toY * toY);
		int perpSq = toLen * toLen - along * along;
		int radiusSq = 448 * 448;
		// The path passes the other ball without touching it.
		if (perpSq >= radiusSq) {
			return false;
		}
		int rest;
		if ((rest = radiusSq - perpSq) < 0) {
			return false;
		}
		// travel is the distance along the path to the first touch: along minus half the chord.
		int travel = along - sqrtFast(rest);
		if (relSpeed < travel) {
			return false;
		}
		// Each ball advances the same fraction travel / relSpeed of its own velocity, so both
		// reach their touching positions together.
		int moveX1 = vx1 * ((travel << 8) / relSpeed) >> 8;
		int moveY1 = vy1 * ((travel << 8) / relSpeed) >> 8;
		ballXs[ball] = ballXs[ball] + (moveX1 << 11);
		ballYs[ball] = ballYs[ball] + (moveY1 << 11);
		int moveX2 = vx2 * ((travel << 8) / relSpeed) >> 8;
		int moveY2 = vy2 * ((travel << 8) / relSpeed) >> 8;
		ballXs[other] = ballXs[other] + (moveX2 << 11);
		ballYs[other] = ballYs[other] + (moveY2 << 11);
		int hitX1 = ballXs[ball] >> 11;
		int hitY1 = ballYs[ball] >> 11;
		int hitX2 = ballXs[other] >> 11;
		int hitY2 = ballYs[other] >> 11;
		int nx = hitX1 - hitX2;
		int ny = hitY1 - hitY2;
		int nLen;
		if ((nLen = sqrtFast(nx * nx + ny * ny)) != 0) {
			nx = (nx << 16) / nLen;
			ny = (ny << 16) / nLen;
		}
		// The 2 and the / 2 cancel, so impulse is the difference of the two velocity components
		// along the unit normal. The balls then exchange these components as equal masses.
		int impulse = 2 * ((vx1 * nx + vy1 * ny >> 16) - (vx2 * nx + vy2 * ny >> 16)) / 2;
		int newVx1 = vx1 - (impulse * nx >> 16);
		int newVy1 = vy1 - (impulse * ny >> 16);
		int newVx2 = vx2 + (impulse * nx >> 16);
		int newVy2 = vy2 + (impulse * ny >> 16);
		velX[ball] = newVx1 * 98 / 100 << 11;
		velY[ball] = newVy1 * 98 / 100 << 11;
		velX[other] = newVx2 * 98 / 100 << 11;
		velY[other] = newVy2 * 98 / 100 << 11;
		// For player 1 with twoPlayer 0, the cue ball loses sideSpin percent of its speed. On
		// targetBall, the object ball keeps its speed but is sent along targetAngle. Speeds are
		// taken from values shifted down by 8 so the squares fit in an int.
		if (currentPlayer == 1 && twoPlayer == 0) {
			if (ball == 0 && other == this.targetBall && this.targetBall != 0) {
				int keep = 100 - sideSpin;
				velX[ball] = velX[ball] * keep / 100;
				velY[ball] = velY[ball] * keep / 100;
				int speed = sqrtFast((velX[other] >> 8) * (velX[other] >> 8) + (velY[other] >> 8) * (velY[other] >> 8));
				velX[other] = sinOf(this.targetAngle) * speed >> 4;
				velY[other] = cosOf(this.targetAngle) * speed >> 4;
			} else if (ball == 0) {
				int keep = 100 - sideSpin;
				velX[ball] = velX[ball] * keep / 100;
				velY[ball] = velY[ball] * keep / 100;
			}
		} else if (ball == 0 && (sideSpin != 0 || verticalSpin != 0)) {
			int keep = 100 - sideSpin;
			velX[ball] = velX[ball] * keep / 100;
			velY[ball] = velY[ball] * keep / 100;
			// With spin, the object ball keeps its speed but its heading in whole degrees is
			// turned by verticalSpin and wrapped to 0..359. With the 4096-scaled table,
			// multiplying and shifting by 4 restores the >> 8 taken when measuring the speed.
			int deflect = angleTo(ballXs[other], ballYs[other], ballXs[other] + velX[other],
					ballYs[other] + velY[other]) - verticalSpin;
			deflect -= 90;
			if (deflect < 0) {
				deflect += 360;
			}
			if (deflect >= 360) {
				deflect -= 360;
			}
			int speed = sqrtFast((velX[other] >> 8) * (velX[other] >> 8) + (velY[other] >> 8) * (velY[other] >> 8));
			velX[other] = this.sinTable[deflect] * speed >> 4;
			velY[other] = this.cosTable[deflect] * speed >> 4;
		}
		// On the shot's first contact, shotRecord stores the struck ball, its position and the
		// angle between the cue path and the object path.
		if (ball == 0 && this.firstHitBall == 0) {
			this.firstHitBall = other;
			this.firstHitY = ballYs[other];
			this.shotRecord[2] = other;
			this.shotRecord[3] = ballXs[other];
			this.shotRecord[4] = ballYs[other];
			this.shotRecord[5] = angleDiff(
					angleTo(hitX1 << 11, hitY1 << 11, (hitX1 << 11) + (vx1 << 11), (hitY1 << 11) + (vy1 << 11)),
					angleTo(ballXs[other], ballYs[other], ballXs[other] + velX[other], ballYs[other] + velY[other]));
			if (this.shakeStep == -1 && gameMode != 3) {
				this.shakeStep = 0;
			}
		}
		// A contact between two resting balls does not count as a hit.
		if (velX[ball] == 0 && velY[ball] == 0 && velX[other] == 0 && velY[other] == 0) {
			return false;
		}
		if (ball == 0 && this.hitFlag == 0) {
			this.hitFlag = 1;
			playSound(1);
		}
		return true;
	}

	/**
	 * The cue ball is ignored while in hand. Any other contact clears sideSpin. The ball is
	 * recorded only on the break or after the first contact, and the total is then recounted over
	 * the 16 flags.
	 */
	private void registerCushion(int ball) {
		if (ball == 0 && ballInHand > 0) {
			return;
		}
		sideSpin = 0;
		if (this.breakShot == 1 || this.firstHitBall > 0) {
			hitCushion[ball] = 1;
		}
		this.cushionCount = 0;
		for (int i = 0; i < 16; i++) {
			if (hitCushion[i] > 0) {
				this.cushionCount++;
			}
		}
	}

	/**
	 * Probes a straight move of ball from along angle (tenths, sinOf convention) at a fixed speed
	 * times step, against ball to. Results go to shared fields that must be read right after the
	 * call. dirScreenX/dirScreenZ hold the contact point, or the probe end when nothing is hit.
	 * stepX/stepY hold the direction the struck ball leaves in, hitDistance the surface gap and
	 * contactDist the starting distance. Returns false when there is no contact or the struck ball
	 * would leave more than 85 degrees (850) off the probe direction.
	 */
	public final boolean canReach(int from, int to, int step, int angle) {
		// Probe velocity at a fixed scale of 5120. step stretches it, and the callers use 26.
		int dirX = sinOf(angle) * 5120 >> 4;
		int dirY = cosOf(angle) * 5120 >> 4;
		this.probeVelX = dirX;
		this.probeVelY = dirY;
		int x1 = ballXs[from] >> 11;
		int y1 = ballYs[from] >> 11;
		int x2 = ballXs[to] >> 11;
		int y2 = ballYs[to] >> 11;
		int moveX = dirX * step >> 11;
		int moveY = dirY * step >> 11;
		int relX = moveX - 0;
		int relY = moveY - 0;
		int centerDist = sqrtFast((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
		this.contactDist = centerDist << 11;
		this.hitDistance = 0;
		int gap = centerDist - 448;
		int moveLen = sqrtFast(relX * relX + relY * relY);
		this.dirScreenX = ballXs[from] + (moveX << 11);
		this.dirScreenZ = ballYs[from] + (moveY << 11);
		// Out of range: dirScreenX/Z keep the probe end.
		if (moveLen < gap) {
			return false;
		}
		int unitX = relX;
		int unitY = relY;
		if (moveLen != 0) {
			unitX = (unitX << 16) / moveLen;
			unitY = (unitY << 16) / moveLen;
		}
		int toX = x2 - x1;
		int toY = y2 - y1;
		int along;
		// Ball to lies behind the probe start.
		if ((along = toX * unitX + toY * unitY >> 16) <= 0) {
			return false;
		}
		int toLen = sqrtFast(toX * toX + toY * toY);
		int perpSq = toLen * toLen - along * along;
		int radiusSq = 448 * 448;
		if (perpSq >= radiusSq) {
			return false;
		}
		int rest;
		if ((rest = radiusSq - perpSq) < 0) {
			return false;
		}
		int travel = along - sqrtFast(rest);
		if (moveLen < travel) {
			return false;
		}
		// Scales the probe to the touching point using 16.16 fractions and records the contact
		// position.
		int hitX = moveX * ((travel << 16) / moveLen) >> 16;
		int hitY = moveY * ((travel << 16) / moveLen) >> 16;
		this.dirScreenX = ballXs[from] + (hitX << 11);
		this.dirScreenZ = ballYs[from] + (hitY << 11);
		this.hitDistance = gap;
		int contactX = this.dirScreenX >> 11;
		int contactY = this.dirScreenZ >> 11;
		int targetX = ballXs[to] >> 11;
		int targetY = ballYs[to] >> 11;
		int nx = contactX - targetX;
		int ny = contactY - targetY;
		int nLen;
		if ((nLen = sqrtFast(nx * nx + ny * ny)) != 0) {
			nx = (nx << 16) / nLen;
			ny = (ny << 16) / nLen;
		}
		// The struck ball starts at rest, so it leaves along the contact normal carrying the
		// probe's normal component.
		int impulse = 2 * (((dirX >> 11) * nx + (dirY >> 11) * ny >> 16) - (0 * nx + 0 * ny >> 16)) / 2;
		int outX = 0 + (impulse * 1 * nx >> 16);
		int outY = 0 + (impulse * 1 * ny >> 16);
		this.stepX = outX << 11;
		this.stepY = outY << 11;
		int outAngle;
		// Converted to the sinOf convention by subtracting 900 and then compared with the probe
		// angle. For example, a probe at 0 that sends the struck ball off at 900 fails, since 900
		// >= 850.
		if ((outAngle = angleToRaw(targetX, targetY, targetX + this.stepX, targetY + this.stepY) - 900) < 0) {
			outAngle += 3600;
		}
		if (Math.abs(angleDiff(angle, outAngle)) >= 850) {
			return false;
		}
		return true;
	}

	/**
	 * The same swept test as canReach, run against a fixed jaw point from CUSHION_POINTS that is
	 * treated as a round obstacle with the same 448 contact distance. An angle of -1 uses the
	 * ball's current velocity. On contact, probeVelX/Y hold the reflected velocity and hitDistance
	 * the distance to the contact point.
	 */
	private boolean traceCushion(int ball, int step, int angle, int cushion) {
		int dirX;
		int dirY;
		// -1 means follow the ball's own velocity, which is how moveBall calls it with step 1.
		if (angle == -1) {
			dirX = velX[ball];
			dirY = velY[ball];
		} else {
			dirX = sinOf(angle) * 5120 >> 4;
			dirY = cosOf(angle) * 5120 >> 4;
		}
		this.probeVelX = dirX;
		this.probeVelY = dirY;
		int x1 = ballXs[ball] >> 11;
		int y1 = ballYs[ball] >> 11;
		int cornerX = CUSHION_POINTS[cushion << 1] >> 11;
		int cornerY = CUSHION_POINTS[(cushion << 1) + 1] >> 11;
		int moveX = dirX * step >> 11;
		int moveY = dirY * step >> 11;
		int relX = moveX - 0;
		int relY = moveY - 0;
		int centerDist = sqrtFast((x1 - cornerX) * (x1 - cornerX) + (y1 - cornerY) * (y1 - cornerY));
		this.contactDist = centerDist << 11;
		this.hitDistance = 0;
		int gap = centerDist - 448;
		int moveLen = sqrtFast(relX * relX + relY * relY);
		this.dirScreenX = ballXs[ball] + (moveX << 11);
		this.dirScreenZ = ballYs[ball] + (moveY << 11);
		if (moveLen < gap) {
			return false;
		}
		int unitX = relX;
		int unitY = relY;
		if (moveLen != 0) {
			unitX = (unitX << 16) / moveLen;
			unitY = (unitY << 16) / moveLen;
		}
		int toX = cornerX - x1;
		int toY = cornerY - y1;
		int along;
		if ((along = toX * unitX + toY * unitY >> 16) <= 0) {
			return false;
		}
		int toLen = sqrtFast(toX * toX + toY * toY);
		int perpSq = toLen * toLen - along * along;
		int radiusSq = 448 * 448;
		if (perpSq >= radiusSq) {
			return false;
		}
		int rest;
		if ((rest = radiusSq - perpSq) < 0) {
			return false;
		}
		int travel = along - sqrtFast(rest);
		if (moveLen < travel) {
			return false;
		}
		int hitX = moveX * ((travel << 16) / moveLen) >> 16;
		int hitY = moveY * ((travel << 16) / moveLen) >> 16;
		this.dirScreenX = ballXs[ball] + (hitX << 11);
		this.dirScreenZ = ballYs[ball] + (hitY << 11);
		// Unlike in canReach, hitDistance here is the travel distance from the ball, so the
		// nearest jaw can be chosen.
		this.hitDistance = distSquared(ballXs[ball], ballYs[ball], this.dirScreenX, this.dirScreenZ);
		int contactX = this.dirScreenX >> 11;
		int contactY = this.dirScreenZ >> 11;
		int nx = contactX - cornerX;
		int ny = contactY - cornerY;
		int nLen;
		if ((nLen = sqrtFast(nx * nx + ny * ny)) != 0) {
			nx = (nx << 16) / nLen;
			ny = (ny << 16) / nLen;
		}
		int vx = dirX >> 11;
		int vy = dirY >> 11;
		// Reflects with restitution: the normal part changes by 20 / 11 of itself. For a normal
		// component of -22, impulse = -44 / 11 = -4 and -22 - (-4 * 10) = 18, so about 82 percent
		// comes back.
		int impulse = 2 * ((vx * nx + vy * ny >> 16) - (0 * nx + 0 * ny >> 16)) / 11;
		this.probeVelX = vx - (impulse * 10 * nx >> 16);
		this.probeVelY = vy - (impulse * 10 * ny >> 16);
		this.probeVelX <<= 11;
		this.probeVelY <<= 11;
		this.onEdge = true;
		return true;
	}

	/**
	 * Moves one ball by its velocity and settles cushion contacts. Each of the four cushion lines
	 * is tested against the step from the old position to the new one, kept at 64 per unit. Inside
	 * the solid span the ball is placed on the crossing and reflected. In a gap it either drops,
	 * if last step already flagged it heading into that pocket, or is tested against the nearest
	 * jaw point. lastPocket/lastX/lastY carry the gap zone into the next call, so a drop takes two
	 * steps.
	 */
	private void moveBall(int ball) {
		int oldX = ballXs[ball] >> 10;
		int oldY = ballYs[ball] >> 10;
		int t = 0;
		int hitX = 0;
		int hitY = 0;
		int bestVelX = 0;
		int bestVelY = 0;
		int newDist = 0;
		int oldDist = 0;
		int best = Integer.MAX_VALUE;
		// Spin push: each step adds sinOf/cosOf of the heading, taken from the current velocity
		// minus 180 degrees and wrapped, times impulseY / 32. impulseY then keeps 80 percent, so
		// 100 becomes 80 and then 64.
		if (ball == 0 && impulseY != 0) {
			int heading;
			if ((heading = angleToRaw(ballXs[ball], ballYs[ball], ballXs[ball] + velX[ball], ballYs[ball] + velY[ball])
					- 1800) < 0) {
				heading += 3600;
			}
			velImpX = sinOf(heading) * impulseY / 32;
			velImpY = cosOf(heading) * impulseY / 32;
			velX[ball] += velImpX;
			velY[ball] += velImpY;
			impulseY = impulseY * 80 / 100;
		}
		ballXs[ball] += velX[ball];
		ballYs[ball] += velY[ball];
		int newX = ballXs[ball] >> 10;
		int newY = ballYs[ball] >> 10;
		int bounced = 0;
		int hitWall = 0;
		int pocket = -1;
		// End cushion at y = -236 units. The crossing parameter t is a 16.16 fraction of the step
		// toward the line through (-108, -236) units. A zero denominator leaves t unchanged, which
		// is 0 unless an earlier test in this call set it.
		if (ballYs[ball] < -15466496) {
			hitWall = 1;
			int num = 13824 * (oldY - -15104) - 0 * (oldX - -6912);
			int den;
			if ((den = 0 * (newX - oldX) - 13824 * (newY - oldY)) >> 16 != 0) {
				t = num / (den >> 16);
			}
			int crossX = oldX + (t * (newX - oldX) >> 16);
			int crossY = oldY + (t * (newY - oldY) >> 16);
			hitX = crossX << 10;
			hitY = crossY << 10;
			newX = hitX >> 10;
			newY = hitY >> 10;
			if (this.lastPocket[ball] >= 0) {
				newDist = distSquared(hitX, hitY, GameListener.POCKETS[this.lastPocket[ball] << 1],
						GameListener.POCKETS[(this.lastPocket[ball] << 1) + 1]);
				oldDist = distSquared(this.lastX[ball], this.lastY[ball], GameListener.POCKETS[this.lastPocket[ball] << 1],
						GameListener.POCKETS[(this.lastPocket[ball] << 1) + 1]);
			}
			// Drops the ball when last step flagged it in a gap and it was within 8 units (524288)
			// of that pocket point or already beyond it in y.
			if (this.lastPocket[ball] >= 0
					&& (oldDist < 524288 || this.lastY[ball] < GameListener.POCKETS[(this.lastPocket[ball] << 1) + 1])) {
				pocket = this.lastPocket[ball];
			} else if ((this.lastPocket[ball] < 0 || newDist <= oldDist) && hitX < 6488064 && hitX > -6488064) {
				ballXs[ball] = hitX;
				ballYs[ball] = hitY;
				velY[ball] = -velY[ball];
				registerCushion(ball);
				bounced = 1;
			}
		}
		// Side cushion at x = 108 units. Its solid spans are 20 < |y| <= 227 units (1310720 and
		// 14876672), which leaves gaps at the middle and the ends. 30208 is the table length of
		// 472 units at 64 per unit.
		if (ballXs[ball] > 7077888) {
			hitWall = 1;
			int num = 0 * (oldY - -15104) - 30208 * (oldX - 6912);
			int den;
			if ((den = 30208 * (newX - oldX) - 0 * (newY - oldY)) >> 16 != 0) {
				t = num / (den >> 16);
			}
			int crossX = oldX + (t * (newX - oldX) >> 16);
			int crossY = oldY + (t * (newY - oldY) >> 16);
			hitX = crossX << 10;
			hitY = crossY << 10;
			newX = hitX >> 10;
			newY = hitY >> 10;
			if (this.lastPocket[ball] >= 0) {
				newDist = distSquared(hitX, hitY, GameListener.POCKETS[this.lastPocket[ball] << 1],
						GameListener.POCKETS[(this.lastPocket[ball] << 1) + 1]);
				oldDist = distSquared(this.lastX[ball], this.lastY[ball], GameListener.POCKETS[this.lastPocket[ball] << 1],
						GameListener.POCKETS[(this.lastPocket[ball] << 1) + 1]);
			}
			if (this.lastPocket[ball] >= 0
					&& (oldDist < 524288 || this.lastX[ball] > GameListener.POCKETS[this.lastPocket[ball] << 1])) {
				pocket = this.lastPocket[ball];
			} else if ((this.lastPocket[ball] < 0 || newDist <= oldDist)
					&& (hitY >= -14876672 && hitY < -1310720 || hitY <= 14876672 && hitY > 1310720)) {
				ballXs[ball] = hitX;
				ballYs[ball] = hitY;
				velX[ball] = -velX[ball];
				registerCushion(ball);
				bounced = 1;
			}
		}
		// Same test for the opposite side cushion at x = -108 units.
		if (ballXs[ball] < -7077888) {
			hitWall = 1;
			int num = 0 * (oldY - -15104) - 30208 * (oldX - -6912);
			int den;
			if ((den = 30208 * (newX - oldX) - 0 * (newY - oldY)) >> 16 != 0) {
				t = num / (den >> 16);
			}
			hitX = oldX + (t * (newX - oldX) >> 16) << 10;
			hitY = oldY + (t * (newY - oldY) >> 16) << 10;
			newX = hitX >> 10;
			newY = hitY >> 10;
			if (this.lastPocket[ball] >= 0) {
				newDist = distSquared(hitX, hitY, GameListener.POCKETS[this.lastPocket[ball] << 1],
						GameListener.POCKETS[(this.lastPocket[ball] << 1) + 1]);
				oldDist = distSquared(this.lastX[ball], this.lastY[ball], GameListener.POCKETS[this.lastPocket[ball] << 1],
						GameListener.POCKETS[(this.lastPocket[ball] << 1) + 1]);
			}
			if (this.lastPocket[ball] >= 0
					&& (oldDist < 524288 || this.lastX[ball] < GameListener.POCKETS[this.lastPocket[ball] << 1])) {
				pocket = this.lastPocket[ball];
			} else if ((this.lastPocket[ball] < 0 || newDist <= oldDist)
					&& (hitY >= -14876672 && hitY < -1310720 || hitY <= 14876672 && hitY > 1310720)) {
				velX[ball] = -velX[ball];
				ballXs[ball] = hitX;
				ballYs[ball] = hitY;
				registerCushion(ball);
				bounced = 1;
			}
		}
		// Same test for the far end cushion at y = +236 units.
		if (ballYs[ball] > 15466496) {
			hitWall = 1;
			int num = 13824 * (oldY - 15104) - 0 * (oldX - -6912);
			int den;
			if ((den = 0 * (newX - oldX) - 13824 * (newY - oldY)) >> 16 != 0) {
				t = num / (den >> 16);
			}
			hitX = oldX + (t * (newX - oldX) >> 16) << 10;
			hitY = oldY + (t * (newY - oldY) >> 16) << 10;
			if (this.lastPocket[ball] >= 0) {
				newDist = distSquared(hitX, hitY, GameListener.POCKETS[this.lastPocket[ball] << 1],
						GameListener.POCKETS[(this.lastPocket[ball] << 1) + 1]);
				oldDist = distSquared(this.lastX[ball], this.lastY[ball], GameListener.POCKETS[this.lastPocket[ball] << 1],
						GameListener.POCKETS[(this.lastPocket[ball] << 1) + 1]);
			}
			if (this.lastPocket[ball] >= 0
					&& (oldDist < 524288 || this.lastY[ball] > GameListener.POCKETS[(this.lastPocket[ball] << 1) + 1])) {
				pocket = this.lastPocket[ball];
			} else if ((this.lastPocket[ball] < 0 || newDist <= oldDist) && hitX < 6488064 && hitX > -6488064) {
				ballXs[ball] = hitX;
				ballYs[ball] = hitY;
				velY[ball] = -velY[ball];
				registerCushion(ball);
				bounced = 1;
			}
		}
		// The zone is cleared on every step and set again below only while the ball is in a gap.
		this.lastPocket[ball] = -1;
		this.lastX[ball] = ballXs[ball];
		this.lastY[ball] = ballYs[ball];
		// The ball crossed a line inside a gap. The code records the zone from its side and from y
		// beyond ±118 units (7733248), then bounces it off the nearest jaw point hit this step, if
		// any. Zones 0..3 are the corners, and 4 and 5 are the middles on the x > 0 and x <= 0
		// sides.
		if (hitWall != 0 && bounced == 0 && pocket == -1) {
			int zone;
			if (this.lastX[ball] > 0 && this.lastY[ball] < -7733248) {
				zone = 3;
			} else if (this.lastX[ball] > 0 && this.lastY[ball] > 7733248) {
				zone = 1;
			} else if (this.lastX[ball] > 0) {
				zone = 4;
			} else if (this.lastY[ball] < -7733248) {
				zone = 2;
			} else if (this.lastY[ball] > 7733248) {
				zone = 0;
			} else {
				zone = 5;
			}
			this.lastPocket[ball] = zone;
			for (int c = 0; c < CUSHION_POINTS.length >> 1; c++) {
				if (traceCushion(ball, 1, -1, c) && this.hitDistance < best) {
					best = this.hitDistance;
					hitX = this.dirScreenX;
					hitY = this.dirScreenZ;
					bestVelX = this.probeVelX;
					bestVelY = this.probeVelY;
					registerCushion(ball);
				}
			}
			if (best != Integer.MAX_VALUE) {
				ballXs[ball] = hitX;
				ballYs[ball] = hitY;
				velX[ball] = bestVelX;
				velY[ball] = bestVelY;
				this.lastX[ball] = ballXs[ball];
				this.lastY[ball] = ballYs[ball];
			}
		}
		// A dropped ball is parked on the pocket coordinate, and pocketBall takes it off the
		// table.
		if (pocket >= 0) {
			ballXs[ball] = GameListener.POCKETS[pocket << 1];
			ballYs[ball] = GameListener.POCKETS[(pocket << 1) + 1];
			pocketBall(ball);
			pocketIndex[ball] = pocket << 1;
		}
	}

	/**
	 * Each moving ball keeps 96 percent of its velocity per frame. The first moving object ball
	 * seen after the first contact skips one frame of friction, once until resetSession clears
	 * kissFlag. ballSpeed is in units of velocity >> 8. Below 64 (a velocity of 16384, a quarter
	 * unit per step) the ball stops, and for the cue ball impulseY is cleared too.
	 */
	private void applyFriction() {
		for (int i = 0; i < this.ballCount; i++) {
			if (inPocket[i] <= 0 && (velX[i] != 0 || velY[i] != 0 || ballSpeed[i] != 0)) {
				if (this.firstHitBall > 0 && this.kissFlag == 0 && this.breakShot > 0 && i != 0) {
					this.kissFlag = 1;
				} else {
					velX[i] = velX[i] * 96 / 100;
					velY[i] = velY[i] * 96 / 100;
					if (i == 0) {
						velImpX = velImpX * 80 / 100;
						velImpY = velImpY * 80 / 100;
					}
				}
				ballSpeed[i] = sqrtFast((velX[i] >> 8) * (velX[i] >> 8) + (velY[i] >> 8) * (velY[i] >> 8));
				// Example: a velocity of 16384 on one axis gives 64 and the ball keeps moving. One
				// more frame at 96 percent gives 15728, a speed of 61, and the ball stops.
				if (ballSpeed[i] < 64) {
					velX[i] = 0;
					velY[i] = 0;
					ballSpeed[i] = 0;
					if (i == 0) {
						impulseY = 0;
					}
				}
			}
		}
	}

	/**
	 * ownedGroups 1 gives player 0 balls 1..7 and player 1 balls 9..15; ownedGroups 2 is the
	 * reverse. Returns true when the current player's whole group is off the table.
	 */
	public final boolean currentGroupCleared() {
		if (lowGroupCleared() && ownedGroups == 1 && currentPlayer == 0) {
			return true;
		}
		if (highGroupCleared() && ownedGroups == 2 && currentPlayer == 0) {
			return true;
		}
		if (lowGroupCleared() && ownedGroups == 2 && currentPlayer == 1) {
			return true;
		}
		if (highGroupCleared() && ownedGroups == 1 && currentPlayer == 1) {
			return true;
		}
		return false;
	}

	/**
	 * true when this shot dropped balls from exactly one of the groups 1..7 and 9..15. Ball 8 is
	 * ignored, and no drops or drops from both groups return false.
	 */
	public final boolean singleGroupPocketed() {
		int[] groups = { 0, 0 };
		for (int i = 1; i < 16; i++) {
			if (this.pottedThisShot[i] > 0 && i < 8) {
				groups[0] = 1;
			} else if (this.pottedThisShot[i] > 0 && i > 8) {
				groups[1] = 1;
			}
		}
		if (groups[0] == 1 && groups[1] == 1 || groups[0] == 0 && groups[1] == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Counts a foul for the current player. The third one awards the game to the other player with
	 * message 75.
	 */
	public final void addFoul() {
		this.foulCounts[currentPlayer]++;
		if (this.foulCounts[currentPlayer] == 3) {
			winner = 1 - currentPlayer;
			declareWinner(winner, 75);
		}
	}

	/**
	 * Places the cue ball where a pocketable shot is possible.
	 */
	private void placeCueBall() {
		// The cue ball starts at the centre. In gameMode 1 it goes to y = 160 units and is left
		// there. Each candidate takes three ints: the ball index in the low byte with the aim
		// point in the next byte, then x, then y. found stops growing at 501, so the last entry is
		// overwritten and writes stay below index 504 of 512.
		int found = 0;
		int[] candidates = new int[512];
		int fallbackX = 0;
		int fallbackY = 0;
		int startRow = 0;
		if (gameMode == 1) {
			startRow = 10485760;
		}
		ballXs[0] = 0;
		ballYs[0] = startRow;
		// Moves the cue ball off any ball it overlaps before anything is scored from its position.
		separateBalls();
		if (gameMode == 1) {
			return;
		}
		// Fills the slot tables from the starting position before the search.
		prepareTargets();
		scoreTargets();
		this.loopIndex = this.firstIndex;
		while (this.loopIndex < this.lastIndex) {
			if (inPocket[this.loopIndex] == 0) {
				this.innerIndex = 0;
				while (this.innerIndex < 6) {
					this.bearing = angleTo(ballXs[this.loopIndex], ballYs[this.loopIndex],
							GameListener.AIM_POINTS_X[this.innerIndex], GameListener.AIM_POINTS_Y[this.innerIndex]);
					this.headingAngle = this.bearing + 180;
					if (this.headingAngle >= 360) {
						this.headingAngle -= 360;
					}
					this.probeAngle = this.headingAngle - 90;
					if (this.probeAngle < 0) {
						this.probeAngle += 360;
					}
					int clear = 1;
					this.probeAngle -= 180;
					if (this.probeAngle < 0) {
						this.probeAngle += 360;
					}
					// Thirteen probe directions, 30 degrees apart, around the line from the aim
					// point through the ball. Only the middle seven are kept as candidates, but
					// any clear direction becomes the fallback. Each direction is sampled at
					// 230..410 times the table sine. A sample is rejected past a cushion line,
					// near another ball, or, with behindLine, for a ball beyond y = 130 units.
					int probeOffset = -6;
					while (probeOffset < 7) {
						for (int dist = 230; dist < 420; dist += 10) {
							this.probeXpos = ballXs[this.loopIndex] + this.sinTable[this.probeAngle] * dist;
							this.probeYpos = ballYs[this.loopIndex] + this.cosTable[this.probeAngle] * dist;
							if (this.probeXpos < -7077888 || this.probeXpos > 7077888 || this.probeYpos > 15466496
									|| this.probeYpos < -15466496
									|| this.behindLine > 0 && ballYs[this.loopIndex] > 8519680) {
								clear = 0;
								this.cuePathClear[this.loopIndex * 6 + this.innerIndex] = 0;
								break;
							}
							for (int o = 1; o < this.ballCount; o++) {
								if (o != this.loopIndex && inPocket[o] == 0
										&& distSquared(this.probeXpos, this.probeYpos, ballXs[o], ballYs[o]) < 917504) {
									this.cuePathClear[this.loopIndex * 6 + this.innerIndex] = 0;
									clear = 0;
									dist = 420;
									break;
								}
							}
						}
						if (clear != 0) {
							if (probeOffset >= -3 && probeOffset <= 3) {
								candidates[found] = this.loopIndex + (this.innerIndex << 8);
								candidates[found + 1] = ballXs[this.loopIndex] + this.sinTable[this.probeAngle] * 410;
								candidates[found + 2] = ballYs[this.loopIndex] + this.cosTable[this.probeAngle] * 410;
								if (found < 500) {
									found += 3;
								}
							}
							fallbackX = ballXs[this.loopIndex] + this.sinTable[this.probeAngle] * 410;
							fallbackY = ballYs[this.loopIndex] + this.cosTable[this.probeAngle] * 410;
						}
						clear = 1;
						this.probeAngle += 30;
						probeOffset++;
						if (this.probeAngle >= 360) {
							this.probeAngle -= 360;
						}
					}
					this.innerIndex++;
				}
			}
			this.loopIndex++;
		}
		// No clear spot was kept: use the last clear direction found, or (0, 0) when there was
		// none.
		if (found == 0) {
			ballXs[0] = fallbackX;
			ballYs[0] = fallbackY;
		} else {
			// Differences here are in whole degrees and stay below 360, so 1000 marks that no
			// candidate qualified.
			int bestDiff = 1000;
			for (int b = 0; b < found; b += 3) {
				this.loopIndex = candidates[b] & 0xff;
				this.innerIndex = candidates[b] >> 8 & 0xff;
				if (this.pocketPathClear[this.loopIndex * 6 + this.innerIndex] == 1) {
					this.bearing = angleTo(ballXs[this.loopIndex], ballYs[this.loopIndex],
							GameListener.AIM_POINTS_X[this.innerIndex], GameListener.AIM_POINTS_Y[this.innerIndex]);
					this.distanceTemp = angleTo(candidates[b + 1], candidates[b + 2], ballXs[this.loopIndex],
							ballYs[this.loopIndex]);
					int diff;
					if ((diff = angleDiff(this.bearing, this.distanceTemp)) < 0) {
						diff = -diff;
					}
					// Prefers the spot whose line to the ball best matches the ball's bearing to
					// its aim point.
					if (diff < bestDiff) {
						ballXs[0] = candidates[b + 1];
						ballYs[0] = candidates[b + 2];
						bestDiff = diff;
					}
				}
			}
			// No candidate had a clear pocket path, so take the first one with a clear cue path,
			// or keep the starting spot.
			if (bestDiff == 1000) {
				for (int b = 0; b < found; b += 3) {
					this.loopIndex = candidates[b] & 0xff;
					this.innerIndex = candidates[b] >> 8 & 0xff;
					if (this.cuePathClear[this.loopIndex * 6 + this.innerIndex] == 1) {
						ballXs[0] = candidates[b + 1];
						ballYs[0] = candidates[b + 2];
						break;
					}
				}
			}
		}
		// With behindLine, the cue ball is never left above y = 130 units (8519680 = 130 << 16).
		if (this.behindLine > 0 && ballYs[0] < 8519680) {
			ballYs[0] = 8519680;
		}
	}

	/**
	 * For each target ball and aim point, finds the contact position behind the ball on the line
	 * to the aim point. cueAngles is the cue's direction to that position and cutAngles the cut
	 * angle. Cuts over 80 degrees (800) are blocked. So are slots where the object ball's path
	 * toward the aim point would first meet another ball.
	 */
	private void scoreTargets() {
		this.loopIndex = this.firstIndex;
		while (this.loopIndex < this.lastIndex) {
			this.innerIndex = 0;
			while (this.innerIndex < 6) {
				final int slot = this.loopIndex * 6 + this.innerIndex;
				// Pocketed balls, and with behindLine also those beyond y = 130 units, get both
				// flags cleared.
				if (inPocket[this.loopIndex] <= 0 && (this.behindLine <= 0 || ballYs[this.loopIndex] <= 8519680)) {
					this.probeBaseX = ballXs[this.loopIndex];
					this.probeBaseY = ballYs[this.loopIndex];
					this.headingAngle = angleToRaw(this.probeBaseX, this.probeBaseY,
							GameListener.AIM_POINTS_X[this.innerIndex], GameListener.AIM_POINTS_Y[this.innerIndex]);
					// Subtracting 900 from the raw heading gives the sinOf convention. The
					// opposite direction points from the ball away from the aim point, to where
					// the cue ball must touch.
					this.probeAngle = this.headingAngle - 900;
					if (this.probeAngle < 0) {
						this.probeAngle += 3600;
					}
					int opposite;
					if ((opposite = this.probeAngle + 1800) >= 3600) {
						opposite -= 3600;
					}
					this.probeXpos = this.probeBaseX + sinOf(opposite) * 224;
					this.probeYpos = this.probeBaseY + cosOf(opposite) * 224;
					this.cueAngles[slot] = angleToRaw(ballXs[0], ballYs[0], this.probeXpos, this.probeYpos);
					int diff;
					if ((diff = angleDiff(this.cueAngles[slot], this.headingAngle)) < 0) {
						diff = -diff;
					}
					this.cutAngles[slot] = diff;
					// The object ball's path is blocked if a probe from it toward the aim point
					// reaches any other ball, the cue ball included.
					if (diff <= 800) {
						for (int o = 0; o < this.ballCount; o++) {
							if (this.loopIndex != o && inPocket[o] < 1 && canReach(this.loopIndex, o, 26, this.probeAngle)) {
								this.pocketPathClear[slot] = 0;
								break;
							}
						}
					} else {
						this.pocketPathClear[slot] = 0;
					}
				} else {
					this.pocketPathClear[slot] = 0;
					this.cuePathClear[slot] = 0;
				}
				this.innerIndex++;
			}
			this.loopIndex++;
		}
	}

	/**
	 * For each slot of a ball on the table, probes from the cue ball along cueAngles (converted by
	 * -900). It clears cuePathClear when any object ball other than the target would be reached.
	 * It must run after scoreTargets, whose angles it reads.
	 */
	private void verifyTargets() {
		this.loopIndex = this.firstIndex;
		while (this.loopIndex < this.lastIndex) {
			if (inPocket[this.loopIndex] <= 0) {
				this.innerIndex = 0;
				while (this.innerIndex < 6) {
					this.headingAngle = this.cueAngles[this.loopIndex * 6 + this.innerIndex];
					this.probeAngle = this.headingAngle - 900;
					if (this.probeAngle < 0) {
						this.probeAngle += 3600;
					}
					for (int o = 1; o < this.ballCount; o++) {
						if (inPocket[o] < 1 && canReach(0, o, 26, this.probeAngle) && o != this.loopIndex) {
							this.cuePathClear[this.loopIndex * 6 + this.innerIndex] = 0;
							break;
						}
					}
					this.innerIndex++;
				}
			}
			this.loopIndex++;
		}
	}

	/**
	 * Makes the lowest-numbered ball from 1 to 9 still on the table the active one. If none
	 * remains, lowestBall is unchanged.
	 */
	public static void findLowestBall() {
		for (int j = 1; j < 10; j++) {
			if (inPocket[j] == 0) {
				lowestBall = j;
				return;
			}
		}
	}

	/**
	 * When the computer plays (player 1 without twoPlayer), placement is deferred to placeCueBall
	 * through restartPending. Otherwise the player places the cue ball in the top-down view with
	 * the camera reset. gameMode 1 also grants a free shot.
	 */
	public final void giveBallInHand() {
		if (gameMode == 1) {
			this.freeShot = 1;
		}
		if (currentPlayer != 0 && twoPlayer != 1) {
			this.restartPending = 1;
			return;
		}
		ballInHand = 1;
		this.optionIndex = 0;
		this.shotPhase = 0;
		cameraAngle = 0;
		this.topDownView = 1;
	}

	/**
	 * Pushes an overlapping ball out to the contact distance from the other. With a 4096-scaled
	 * table, 3584 >> 4 = 224 and 224 * 4096 = 917504. Before the shot (ballInHand > 0) only the
	 * cue ball is moved.
	 */
	public final void separateBalls() {
		for (int j = 0; j < this.ballCount; j++) {
			for (int i = 0; i < this.ballCount; i++) {
				if (j != i && inPocket[i] <= 0 && (ballInHand <= 0 || j == 0)
						&& distSquared(ballXs[j], ballYs[j], ballXs[i], ballYs[i]) < 917504) {
					int away;
					// Ball j is pushed out along a line a quarter turn from angleTo's bearing,
					// while ball i stays. 3584 times the table value >> 4 is 14 units.
					if ((away = angleTo(ballXs[j], ballYs[j], ballXs[i], ballYs[i]) + 90) >= 360) {
						away -= 360;
					}
					ballXs[j] = ballXs[i] + (this.sinTable[away] * 3584 >> 4);
					ballYs[j] = ballYs[i] + (this.cosTable[away] * 3584 >> 4);
				}
			}
		}
	}

	/**
	 * In matchMode 3 and 4, the current side's member toggles before play passes. In matchMode 3
	 * this happens only when the memberNames entry after that side's pairIndices is not "#".
	 */
	public final void switchTurn() {
		if (this.matchMode == 3) {
			if ((currentPlayer == 0) && (memberNames[pairIndices[0] + 1].compareTo("#") != 0)) {
				this.firstSideMember = 1 - this.firstSideMember;
			}
			if ((currentPlayer == 1) && (memberNames[pairIndices[1] + 1].compareTo("#") != 0)) {
				this.secondSideMember = 1 - this.secondSideMember;
			}
		}
		if (this.matchMode == 4) {
			if (currentPlayer == 0) {
				this.firstSideMember = 1 - this.firstSideMember;
			} else {
				this.secondSideMember = 1 - this.secondSideMember;
			}
		}
		currentPlayer = 1 - currentPlayer;
		this.switchTimer = 20;
		this.freeShot = 0;
		this.topDownView = 1;
	}

	/**
	 * true when every ball from 1 to 7 is off the table.
	 */
	public static boolean lowGroupCleared() {
		for (int i = 1; i < 8; i++) {
			if (inPocket[i] == 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * true when any ball from 1 to 7 dropped in this shot.
	 */
	public final boolean lowGroupPotted() {
		for (int i = 1; i < 8; i++) {
			if (this.pottedThisShot[i] == 1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same as lowGroupPotted, but ball 8 also counts.
	 */
	public final boolean lowGroupOrEightPotted() {
		for (int i = 1; i < 9; i++) {
			if (this.pottedThisShot[i] == 1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * true when any ball from 9 to 15 dropped in this shot.
	 */
	public final boolean highGroupPotted() {
		for (int i = 9; i < 16; i++) {
			if (this.pottedThisShot[i] == 1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * true when every ball from 9 to 15 is off the table.
	 */
	public static boolean highGroupCleared() {
		for (int i = 9; i < 16; i++) {
			if (inPocket[i] == 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Puts a ball back on its rack spot at rest. Its first entry in recentIds is removed by
	 * shifting the later entries left, and recentCount and recentTotal each drop by one. For the
	 * cue ball the camera heading is also reset.
	 */
	public final void respotBall(final int ball) {
		final int cp = ball * 2;
		if (ball == 0) {
			cameraAngle = 0;
		}
		inPocket[ball] = 0;
		ballXs[ball] = this.startPositions[cp] << 16;
		ballYs[ball] = this.startPositions[cp + 1] << 16;
		ballSpeed[ball] = 0;
		velX[ball] = 0;
		velY[ball] = 0;
		int i = 0;
		while (i < this.recentCount) {
			if (recentIds[i] != ball) {
				i++;
				continue;
			}
			for (int f = i; f < 15; f++) {
				recentIds[f] = recentIds[f + 1];
			}
			if (this.recentCount > 0) {
				this.recentCount--;
				this.recentTotal--;
				return;
			}
			break;
		}
	}

	/**
	 * Drops are ignored while the cue ball is in hand. Otherwise the ball is marked off the table
	 * (inPocket 1, which drawing then advances), logged in pottedThisShot, shotRecord[6] and
	 * recentIds, and a sound plays.
	 */
	private void pocketBall(final int ball) {
		if (ballInHand == 1) {
			return;
		}
		if (this.firstPocketed == 0) {
			this.firstPocketed = ball;
		}
		inPocket[ball] = 1;
		this.pottedThisShot[ball] = 1;
		ballSpeed[ball] = 0;
		this.shotRecord[6] = ball;
		recentIds[this.recentCount] = ball;
		if (this.recentCount < 31) {
			this.recentCount++;
		}
		this.recentTotal++;
		playSound(1);
		this.pottedFlag = 1;
	}

	/**
	 * Resets the planning tables and picks the target range. It does nothing while a shot runs,
	 * and when cpuBreak is 1 it picks a break angle instead.
	 */
	private void prepareTargets() {
		if (shotRunning > 0) {
			return;
		}
		if (this.cpuBreak == 1) {
			pickStartAngle();
			this.planTicks = 0;
			return;
		}
		for (int a = 0; a < 96; a++) {
			this.pocketPathClear[a] = 1;
			this.cuePathClear[a] = 1;
			this.cueAngles[a] = 0;
			this.cutAngles[a] = 0;
		}
		this.smallestCut = 10000000;
		if (gameMode == 2) {
			this.firstIndex = lowestBall;
			this.lastIndex = lowestBall + 1;
		} else {
			// ownedGroups 0 targets 1..15, ownedGroups 1 targets 9..15 and ownedGroups 2 targets
			// 1..7.
			if (ownedGroups == 0) {
				this.firstIndex = 1;
				this.lastIndex = 16;
			} else if (ownedGroups == 1) {
				this.firstIndex = 9;
				this.lastIndex = 16;
			} else {
				this.firstIndex = 1;
				this.lastIndex = 8;
			}
			if ((ownedGroups == 1) && highGroupCleared()) {
				this.firstIndex = 8;
				this.lastIndex = 9;
			} else if ((ownedGroups == 2) && lowGroupCleared()) {
				this.firstIndex = 8;
				this.lastIndex = 9;
			}
		}
		// On an open table ball 8 is not a target, so its six slots 48..53 (8 * 6 + 0..5) are
		// blocked.
		if ((this.firstIndex == 1) && (this.lastIndex == 16)) {
			this.innerIndex = 0;
			while (this.innerIndex < 6) {
				this.pocketPathClear[48 + this.innerIndex] = 0;
				this.cuePathClear[48 + this.innerIndex] = 0;
				this.innerIndex++;
			}
		}
		// Leaves the shared loop counters at the start for the steps that follow.
		this.loopIndex = this.firstIndex;
		this.innerIndex = 0;
	}

	/**
	 * gameMode 2 starts at 0. Other modes use 3580..3619 wrapped, which stays within 2 degrees
	 * either side of zero.
	 */
	private void pickStartAngle() {
		if (gameMode == 2) {
			startAngle = 0;
		} else {
			startAngle = 3580 + randomInt(40);
		}
		if (startAngle >= 3600) {
			startAngle -= 3600;
		}
		this.targetBall = 0;
		// Gives a value from -70 to -67.
		shotGauge = -70 + randomInt(4);
		introTicks = 1;
	}

	/**
	 * Searches cue directions in 1-degree steps (10 tenths) from 0 for one whose first ball hit
	 * lies in [from, to), either directly or after one or two cushion bounces traced with
	 * probeCushions. The cue ball is moved to each bounce point during the search and restored at
	 * the end. The result gets 900 added to match ballAngle, from which strikeCueBall subtracts
	 * 900. When nothing is found, an angle whose second bounce could reach a target is returned,
	 * or 900.
	 */
	public final int findShotAngle(int from, int to) {
		int savedX = ballXs[0];
		int savedY = ballYs[0];
		int angle = 0;
		int found = 0;
		int fallback = 900;
		while (angle < 3600 && found == 0) {
			int aim = angle;
			int done = 0;
			int nearest = 0;
			ballXs[0] = savedX;
			ballYs[0] = savedY;
			int best = Integer.MAX_VALUE;
			for (int b = 1; b < this.ballCount; b++) {
				if (inPocket[b] <= 0 && canReach(0, b, 26, aim) && this.contactDist < best) {
					best = this.contactDist;
					nearest = b;
				}
			}
			// The nearest ball decides: a target ends the search, and any other ball ends this
			// direction.
			if (nearest >= from && nearest < to) {
				found = 1;
				done = 1;
			} else if (nearest > 0) {
				done = 1;
			}
			int bounce = 0;
			while (bounce < 2 && done == 0) {
				this.distA = Integer.MAX_VALUE;
				this.distB = Integer.MAX_VALUE;
				if (probeCushions(aim, false)) {
					// The end cushion was crossed first, so y reverses. Otherwise x reverses.
					if (this.distA < this.distB) {
						this.probeVelY = -this.probeVelY;
					} else {
						this.probeVelX = -this.probeVelX;
					}
					ballXs[0] = this.dirScreenX;
					ballYs[0] = this.dirScreenZ;
					if ((aim = angleToRaw(this.dirScreenX, this.dirScreenZ, this.dirScreenX + this.probeVelX,
							this.dirScreenZ + this.probeVelY) - 900) < 0) {
						aim += 3600;
					}
					done = 0;
					int closest = Integer.MAX_VALUE;
					int hit = 0;
					for (int b = 1; b < this.ballCount; b++) {
						if (inPocket[b] <= 0 && canReach(0, b, 26, aim)) {
							if (bounce == 1 && b >= from && b < to) {
								fallback = (angle + 900) % 3600;
							}
							if (this.contactDist < closest) {
								closest = this.contactDist;
								hit = b;
							}
						}
					}
					if (hit >= from && hit < to) {
						found = 1;
						done = 1;
					} else if (hit > 0) {
						done = 1;
					}
					bounce++;
					continue;
				}
				done = 1;
			}
			if (found == 0) {
				angle += 10;
			}
		}
		ballXs[0] = savedX;
		ballYs[0] = savedY;
		angle += 900;
		if (angle >= 3600) {
			angle -= 3600;
		}
		if (found == 0) {
			angle = fallback;
		}
		return angle;
	}

	/**
	 * Credits the win and, for a nonzero message id, wraps that text and shows it for 4 seconds.
	 * messageTimer 1 keeps the banner path from drawing meanwhile.
	 */
	public final void declareWinner(int player, int message) {
		messageTimer = 1;
		winner = player;
		this.runnerUp = -1;
		this.wins[player]++;
		if (message != 0) {
			wrapText(null, message, 160);
			this.messageExpiry = System.currentTimeMillis() + 4000L;
		}
	}

	/**
	 * ballIcons is a strip of 13-pixel cells: the clip shows one cell and the negative x offset
	 * selects it. In gameMode 2 the cell is lowestBall + 3. The clip is reset to the full screen
	 * afterwards.
	 */
	static void drawBallIcon(Graphics g, int x, int y, int team) {
		int offset = 0;
		if (gameMode == 2) {
			g.setClip(x, y, 13, 13);
			g.drawImage(ballIcons, x - (lowestBall + 3) * 13, y, 0);
		} else {
			g.setClip(x, y, 13, 13);
			if (gameMode == 1 || groupIcons == 1) {
				offset = 2;
			}
			if (ownedGroups == 1) {
				g.drawImage(ballIcons, x - (1 - team + offset) * 13, y, 0);
			} else if (ownedGroups == 2) {
				g.drawImage(ballIcons, x - (team + offset) * 13, y, 0);
			}
		}
		g.setClip(0, 0, 176, 208);
	}

	/**
	 * Joins up to four text ids, where 0 skips one, and adds text 44 on a new line in gameMode 1
	 * after the break. The result is wrapped to 160 pixels and shown in banner slot 0 for 3
	 * seconds at the given position.
	 */
	public final void showMessage(int word1, int word2, int word3, int word4, int x, int y) {
		String text = "";
		if (word1 > 0) {
			text = text + readText(word1);
		}
		if (word2 > 0) {
			text = text + readText(word2);
		}
		if (word3 > 0) {
			text = text + readText(word3);
		}
		if (word4 > 0) {
			text = text + readText(word4);
		}
		if (gameMode == 1 && this.breakShot == 0) {
			text = text + "\n" + readText(44);
		}
		wrapText(text, 0, 160);
		bannerExpiry[0] = System.currentTimeMillis() + 3000L;
		this.bannerX[0] = x;
		bannerY[0] = y;
		bannerLife[0] = 1;
	}

	/**
	 * Draws the lines wrapText produced last, so the message wrapped most recently is the one that
	 * shows. When the slot expires it is cleared, which lets planning resume.
	 */
	public static void drawMessages(Graphics g) {
		int lineHeight = fontHeight;
		if (messageTimer > 0) {
			return;
		}
		if (bannerExpiry[0] > System.currentTimeMillis()) {
			for (int i = 0; i < loadedResults.size(); i++) {
				currentLine = (String) loadedResults.elementAt(i);
				drawCentered(g, currentLine, bannerY[0] + lineHeight * i, 0, 208);
			}
		} else {
			bannerLife[0] = 0;
		}
	}

	static boolean hasBanner() {
		for (int w = 0; w < 4; w++) {
			if (bannerLife[w] > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Takes tenths of a degree from 0 to 3599 and folds them into 0..900 by quarter-turn symmetry,
	 * so 1200 reads -sineFine[600]. Callers must wrap angles first, because values outside that
	 * range index past the table.
	 */
	public final int sinOf(final int angle) {
		if (angle < 900) {
			return this.sineFine[angle];
		}
		if (angle < 1800) {
			return -this.sineFine[900 - (angle - 900)];
		}
		if (angle < 2700) {
			return -this.sineFine[angle - 1800];
		}
		return this.sineFine[900 - (angle - 2700)];
	}

	/**
	 * Same folding as sinOf: 1200 reads sineFine[300] and 0 reads sineFine[900].
	 */
	public final int cosOf(final int angle) {
		if (angle < 900) {
			return this.sineFine[900 - angle];
		}
		if (angle < 1800) {
			return this.sineFine[angle - 900];
		}
		if (angle < 2700) {
			return -this.sineFine[900 - (angle - 1800)];
		}
		return -this.sineFine[angle - 2700];
	}

	/**
	 * Angle from the second point to the first, in whole degrees.
	 */
	public final int angleTo(final int x1, final int y1, final int x2, final int y2) {
		// Truncates to whole degrees, so 3599 tenths becomes 359.
		return angleToRaw(x1, y1, x2, y2) / 10;
	}

	/**
	 * Angle from the second point to the first, in tenths of a degree.
	 */
	public final int angleToRaw(final int x1, final int y1, final int x2, final int y2) {
		// Uses the ratio of the smaller to the larger difference, scaled by 1000, as an index into
		// atanTable, then places the result by quadrant. A y difference under 1000 gives ratio 0.
		// Exact axes: x1 < x2 on the same y gives 900, the same x with y1 < y2 gives 1800, with y1
		// > y2 gives 0, and x1 > x2 on the same y gives 2700.
		int ratio = 0;
		int dxFull = x1 - x2;
		int dyScaled;
		if ((dyScaled = (y1 - y2) / 1000) != 0) {
			ratio = dxFull / dyScaled;
		}
		int abs;
		int dir;
		if ((abs = Math.abs(ratio)) > 1000) {
			int dxScaled = (x1 - x2) / 1000;
			int dyFull = y1 - y2;
			int inverse = 0;
			if (dxScaled != 0) {
				inverse = dyFull / dxScaled;
			}
			int absInverse;
			if ((absInverse = Math.abs(inverse)) > 1000) {
				absInverse = 1000;
			}
			dir = 900 - this.atanTable[absInverse];
		} else {
			dir = this.atanTable[abs];
		}
		int dx = x1 - x2;
		int dy = y1 - y2;
		if ((dx < 0) && (dy == 0)) {
			dir = 900;
		} else if ((dx == 0) && (dy < 0)) {
			dir = 1800;
		} else if ((dx == 0) && (dy > 0)) {
			dir = 0;
		} else if ((dy == 0) && (dx > 0)) {
			dir = 2700;
		} else if (dx <= 0) {
			if (dx < 0 && dy <= 0) {
				dir = 900 - dir + 900;
			}
		} else if (dy >= 0) {
			dir = 900 - dir;
			dir += 2700;
		} else {
			dir += 1800;
		}
		return dir;
	}

	/**
	 * Returns a2 - a1 wrapped to the short way round, in tenths. a1 = 3500 and a2 = 100 give 200,
	 * and a1 = 100 and a2 = 3500 give -200.
	 */
	private static int angleDiff(int a1, final int a2) {
		int diff;
		int result;
		if ((diff = a1 - a2) <= -1800) {
			result = -3600 - diff;
		} else if (diff >= 1800) {
			result = 3600 - diff;
		} else {
			result = -diff;
		}
		return result;
	}

	/**
	 * Keeps cpuOpponent within 0..5.
	 */
	public static void cycleOpponent(final boolean increment) {
		if (increment) {
			cpuOpponent++;
		}
		if (cpuOpponent >= 6) {
			cpuOpponent = 0;
		}
	}

	/**
	 * Spreads shot planning over several frames. Once planTicks has been set to 1, tick 2
	 * prepares targets, 13 scores them, 14 verifies them, 15 runs Pool.computeShot and 16 ends the
	 * cycle; ticks 3..12 do nothing. Nothing runs while a banner shows or portraitSlide is
	 * positive, and a pending cue placement is handled first.
	 */
	public final void tickTimers() {
		if (!hasBanner() && this.portraitSlide <= 0) {
			// A pending cue placement uses up the whole tick, so planning resumes one tick later.
			if (this.restartPending > 0) {
				placeCueBall();
				this.restartPending = 0;
				return;
			}
			if (this.planTicks > 0) {
				this.planTicks++;
				if (this.planTicks == 2) {
					prepareTargets();
					return;
				}
				if (this.planTicks == 13) {
					scoreTargets();
					return;
				}
				if (this.planTicks == 14) {
					verifyTargets();
					return;
				}
				if (this.planTicks == 15) {
					Pool.computeShot(this);
					return;
				}
				if (this.planTicks == 16) {
					this.planTicks = 0;
				}
			}
			return;
		}
	}

	/**
	 * Drops the title image before loading the character sheet. drawTitle does the reverse, so the
	 * two methods keep only one of these images at a time. A failed load leaves charImage null,
	 * and the next call retries.
	 */
	public final void loadCharImage() {
		if (charImage == null) {
			titleImage = null;
			try {
				charImage = Image.createImage("/chrs.png");
				return;
			} catch (Exception e1) {
				return;
			}
		}
	}

	// ---| Scan line drawing |--------------------------------------------------

	private void clearScanline() {
		for (int i = 0; i < 208; i++) {
			this.scanlineCrossings[i] = 0;
		}
	}

	/**
	 * Walks one edge with an integer line stepper. For each row it crosses, it records the edge's
	 * x in that row's next free slot, storing at most two while the count keeps rising. The row of
	 * the larger y endpoint is skipped, so a vertex shared by two edges counts once, and an
	 * x-major edge keeps only its first x per row. Rows outside 0..maxY - 1 are skipped, and minY
	 * tracks the top.
	 */
	private void scanEdge(int yStart, int yEnd, final int xStart, final int xEnd) {
		int stepX = 1;
		int stepY = 1;
		int err = 0;
		int newRow = 1;
		int top = yStart < yEnd ? yStart : yEnd;
		int bottom = yStart < yEnd ? yEnd : yStart;
		if (top < this.minY) {
			this.minY = top;
		}
		if (top <= 207 && bottom >= 0) {
			int spanX = xEnd - xStart;
			int spanY;
			if ((spanY = yEnd - yStart) < 0) {
				spanY = -spanY;
				stepY = -1;
			}
			if (spanX < 0) {
				spanX = -spanX;
				stepX = -1;
			} else if (spanX == 0) {
				spanX = spanY;
				stepX = 0;
			}
			int cx = xStart;
			int cy = yStart;
			if (spanX > spanY) {
				for (int c = 0; c <= spanX; c++) {
					if ((cy >= 0) && (cy < this.maxY) && (newRow == 1) && (cy != bottom)) {
						if (this.scanlineCrossings[cy] < 2) {
							this.scanlines[this.scanlineCrossings[cy]][cy] = cx;
						}
						this.scanlineCrossings[cy]++;
						newRow = 0;
					}
					cx += stepX;
					if ((err += spanY) >= spanX) {
						err -= spanX;
						cy += stepY;
						newRow = 1;
					}
				}
			} else {
				for (int c = 0; c <= spanY; c++) {
					if ((cy >= 0) && (cy < this.maxY) && (cy != bottom)) {
						if (this.scanlineCrossings[cy] < 2) {
							this.scanlines[this.scanlineCrossings[cy]][cy] = cx;
						}
						this.scanlineCrossings[cy]++;
					}
					cy += stepY;
					if ((err += spanX) >= spanY) {
						err -= spanY;
						cx += stepX;
					}
				}
			}
			return;
		}
	}

	/**
	 * Fills rows from minY downward while each row holds exactly two crossings, drawing the span
	 * between them clipped to 0..175 and zeroing the row's count. The first row without two
	 * crossings ends the fill, which works for the triangles that drawShape sends.
	 */
	private void fillScanlines(final Graphics g, final int color) {
		g.setColor(color);
		int y;
		if ((y = this.minY < 0 ? 0 : this.minY) < 0) {
			y = 0;
		}
		if (y > 207) {
			y = 207;
		}
		for (; (this.scanlineCrossings[y] == 2) && (y < this.maxY); y++) {
			final int x1 = this.scanlines[0][y];
			final int x2 = this.scanlines[1][y];
			int width = Math.abs(x2 - x1) + 1;
			int off;
			if ((off = x1 < x2 ? x1 : x2) + width >= 0 && off < 176) {
				if (off < 0) {
					width += off - 0;
					off = 0;
				}
				if (off + width > 175) {
					width = 176 - off;
				}
				if (width > 0) {
					g.drawLine(off, y, off + width, y);
				}
			}
			this.scanlineCrossings[y] = 0;
		}
	}

	/**
	 * Feeds each edge of the first pointCount vertices, plus the closing edge, to scanEdge,
	 * skipping horizontal edges, and then fills. minY starts at maxY so the first edge lowers it.
	 */
	private void drawPolygon(final Graphics g, final int color, final int pointCount) {
		int x2 = 0;
		int y2 = 0;
		this.minY = this.maxY;
		int x1 = this.polyX[0];
		int y1 = this.polyY[0];
		for (int p = 0; p < pointCount - 1; p++) {
			x2 = this.polyX[p + 1];
			y2 = this.polyY[p + 1];
			if (y1 != y2) {
				scanEdge(y1, y2, x1, x2);
			}
			x1 = x2;
			y1 = y2;
		}
		int endX = x2;
		int startX = this.polyX[0];
		int endY = y2;
		int startYPoint = this.polyY[0];
		if (endY != startYPoint) {
			scanEdge(endY, startYPoint, endX, startX);
		}
		fillScanlines(g, color);
	}

	// ---| Drawing methods |----------------------------------------------------

	public final void drawGame(final Graphics g) {
		// The heading is saved because the moving-ball case below zeroes cameraAngle. The top-down
		// path restores it.
		int savedAngle = cameraAngle;
		this.viewDepth = 9000;
		// While the intro runs, shotRunning is set or the cue ball moves, the 3D view is held at a
		// fixed camera: angle 0, tilt 120, y offset -80 units (-5242880). In the 3D view
		// (topDownView 0), any change from the previous view forces the background to redraw.
		if (introTicks > 0 || shotRunning > 0 || ballSpeed[0] > 0) {
			if (this.drawnView != this.topDownView || cameraAngle != 0 || this.viewTilt != 120 || this.shakeY != -5242880) {
				this.drawnView = this.topDownView;
				if (this.topDownView == 0) {
					this.needRedraw = 0;
				}
			}
			this.viewAngle = 0;
			cameraAngle = 0;
			this.shakeX = 0;
			this.shakeY = -5242880;
			this.viewTilt = 120;
		}
		int frameBase;
		// cameraAngle runs 0..4095 per turn. Its quadrant picks a 13-part draw order (0, 13, 26 or
		// 39) and a pair of frontParts. For example, 2048 gives frameBase 26 and viewAngle 180.
		if ((cameraAngle + this.slideAngle * 2048 & 0xfff) < 1024) {
			frameBase = 0;
		} else if ((cameraAngle + this.slideAngle * 2048 & 0xfff) < 2048) {
			frameBase = 13;
		} else if ((cameraAngle + this.slideAngle * 2048 & 0xfff) < 3072) {
			frameBase = 26;
		} else {
			frameBase = 39;
		}
		this.viewAngle = cameraAngle * 360 / 4096;
		this.viewCenterX = 88;
		if (this.needRedraw == 0) {
			renderFrame(frameBase);
		}
		// Top-down view: no camera offset, the saved heading is restored, and the table, balls and
		// cue are drawn directly.
		if (this.topDownView == 1) {
			this.shakeX = 0;
			this.shakeY = 0;
			cameraAngle = savedAngle;
			if (ballInHand > 0) {
				this.zoomDivisor = 167325;
			}
			SaveGame.drawTable(this, g);
			drawBalls(g);
			drawCue(g);
			return;
		}
		// 3D view: copies the cached background, then draws the balls, the optional aim line and
		// the two front parts for this quadrant.
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		g.drawImage(this.canvasImage, 0, 0, 0);
		drawBalls3D(g, this.viewCenterX, 104, this.viewDepth, this.viewTilt, this.viewAngle);
		if (this.showAim > 0 && (currentPlayer == 0 || twoPlayer > 0) && shotRunning == 0 && introTicks == 0
				&& ballSpeed[0] == 0) {
			drawAimLine(g, 0, 0, 0, 0);
		}
		int front = frameBase / 13 << 1;
		drawShape(g, this.shapes[this.frontParts[front]], Models.frontPartColors, this.viewCenterX, 104, this.viewDepth,
				this.viewTilt, this.viewAngle);
		drawShape(g, this.shapes[this.frontParts[front + 1]], Models.frontPartColors, this.viewCenterX, 104,
				this.viewDepth, this.viewTilt, this.viewAngle);
		// Shape 5 is drawn only when the table is at rest, the cue ball is placed and slideAngle
		// is 0, so the angle passed is 0.
		if (shotRunning == 0 && ballSpeed[0] == 0 && ballInHand == 0 && introTicks == 0 && this.slideAngle == 0) {
			drawShape(g, this.shapes[5], this.colors[5], this.viewCenterX, 104, this.viewDepth, this.viewTilt,
					this.slideAngle * 180);
		}
	}

	/**
	 * Rebuilds canvasImage when needRedraw is 0: the backdrop colour, shape 27, the splash, shapes
	 * 3, 0 and 28, a line across the table, the gameMode 1 arc, then the quadrant's parts in
	 * order. When play is idle the camera first centres on the cue ball.
	 */
	private void renderFrame(int frameBase) {
		if (introTicks == 0 && shotRunning == 0 && ballSpeed[0] == 0 && this.slideAngle == 0) {
			this.viewTilt = 120;
			this.shakeX = ballXs[0];
			this.shakeY = -ballYs[0];
		}
		if (this.needRedraw == 0) {
			this.offGraphics.setColor(4202496);
			this.offGraphics.fillRect(0, 0, 176, 208);
			drawShape(this.offGraphics, this.shapes[27], this.colors[27], this.viewCenterX, 104, this.viewDepth,
					this.viewTilt, this.viewAngle);
			drawSplash(this.offGraphics, 0, 0);
			drawShape(this.offGraphics, this.shapes[3], this.colors[3], this.viewCenterX, 104, this.viewDepth,
					this.viewTilt, this.viewAngle);
			drawShape(this.offGraphics, this.shapes[0], this.colors[0], this.viewCenterX, 104, this.viewDepth,
					this.viewTilt, this.viewAngle);
			drawShape(this.offGraphics, this.shapes[28], this.colors[28], this.viewCenterX, 104, this.viewDepth,
					this.viewTilt, this.viewAngle);
			// Projects both ends of a line across the full table width (±108 units) at a fixed y.
			int lineY = 8433248;
			this.offGraphics.setColor(8425600);
			projectPoint(-7077888 + this.shakeX, lineY + this.shakeY);
			int leftX = this.dirScreenX;
			int leftY = this.dirScreenZ;
			projectPoint(7077888 + this.shakeX, lineY + this.shakeY);
			this.offGraphics.drawLine(this.dirScreenX, this.dirScreenZ, leftX, leftY);
			if (gameMode == 1) {
				// 18 segments of 10 degrees form a half circle of radius 880 times the table
				// value, centred at x = 0 on that line.
				for (int a = 0; a < 180; a += 10) {
					projectPoint(0 + this.sinTable[a] * 880 + this.shakeX, lineY + this.cosTable[a] * 880 + this.shakeY);
					int arcX = this.dirScreenX;
					int arcY = this.dirScreenZ;
					projectPoint(0 + this.sinTable[a + 10] * 880 + this.shakeX,
							lineY + this.cosTable[a + 10] * 880 + this.shakeY);
					this.offGraphics.drawLine(this.dirScreenX, this.dirScreenZ, arcX, arcY);
				}
			}
			// partOrders holds four 13-entry draw orders, one per camera quadrant selected by
			// frameBase, so the parts paint back to front for that view. Entries of 0 and null
			// shapes are skipped.
			for (int k = 0; k < 13; k++) {
				if (this.partOrders[k + frameBase] != 0 && this.shapes[this.partOrders[k + frameBase]] != null) {
					drawShape(this.offGraphics, this.shapes[this.partOrders[k + frameBase]],
							this.colors[this.partOrders[k + frameBase]], this.viewCenterX, 104, this.viewDepth,
							this.viewTilt, this.viewAngle);
				}
			}
			this.needRedraw = 1;
		}
	}

	/**
	 * Projects and fills each triangle of a flat shape list. It adds the camera offset (shakeX,
	 * shakeY divided by scale), rotates x and y by angle + 180, tilts y and z by tilt, then
	 * divides by depth plus z, clamped to at least 1000. For a rotated x of 100 at depth 9000,
	 * (100 << 10) / 9000 = 11, times 228 is 2508, and >> 10 gives 2 pixels right of centerX.
	 * Triangles whose screen cross product is 0 or more are skipped, and each face takes the
	 * colour at its index.
	 */
	private void drawShape(final Graphics g, final short[] points, final int[] faceColors, final int centerX,
			final int centerY, final int depth, final int tilt, int angle) {
		final int faces = points.length / 9;
		int[] palette = faceColors;
		int face = 0;
		final int end = faces * 9;
		angle += 180;
		if (angle >= 360) {
			angle -= 360;
		}
		int offsetX = this.shakeX / this.scale;
		int offsetY = this.shakeY / this.scale;
		// Shape 5 ignores the camera offset. It follows the cue ball's y when slideAngle is 1 and
		// otherwise sits at a fixed 500.
		if (points == this.shapes[5]) {
			if (this.slideAngle == 1) {
				offsetX = 0;
				offsetY = ballYs[0] / this.scale;
			} else {
				offsetX = 0;
				offsetY = 500;
			}
		}
		for (int b = 0; b < end; b += 9) {
			int p0x = points[b] + offsetX;
			int p0y = points[b + 1] + offsetY;
			this.dirScreenX = this.sinTable[angle] * p0x + -this.cosTable[angle] * p0y >> 12;
			this.dirScreenY = this.cosTable[angle] * p0x + this.sinTable[angle] * p0y >> 12;
			this.dirScreenZ = points[b + 2];
			int rot0 = this.dirScreenY;
			this.dirScreenY = this.sinTable[tilt] * this.dirScreenY + -this.cosTable[tilt] * this.dirScreenZ >> 12;
			this.dirScreenZ = this.cosTable[tilt] * rot0 + this.sinTable[tilt] * this.dirScreenZ >> 12;
			int z0;
			if ((z0 = depth + this.dirScreenZ) < 1000) {
				z0 = 1000;
			}
			this.dirScreenX <<= 10;
			this.dirScreenY <<= 10;
			this.polyX[0] = centerX + (this.dirScreenX / z0 * 228 >> 10);
			this.polyY[0] = centerY + (this.dirScreenY / z0 * 228 >> 10);

			int p1x = points[b + 3] + offsetX;
			int p1y = points[b + 4] + offsetY;
			this.dirScreenX = this.sinTable[angle] * p1x + -this.cosTable[angle] * p1y >> 12;
			this.dirScreenY = this.cosTable[angle] * p1x + this.sinTable[angle] * p1y >> 12;
			this.dirScreenZ = points[b + 5];
			int rot1 = this.dirScreenY;
			this.dirScreenY = this.sinTable[tilt] * this.dirScreenY + -this.cosTable[tilt] * this.dirScreenZ >> 12;
			this.dirScreenZ = this.cosTable[tilt] * rot1 + this.sinTable[tilt] * this.dirScreenZ >> 12;
			int z1;
			if ((z1 = depth + this.dirScreenZ) < 1000) {
				z1 = 1000;
			}
			this.dirScreenX <<= 10;
			this.dirScreenY <<= 10;
			this.polyX[1] = centerX + (this.dirScreenX / z1 * 228 >> 10);
			this.polyY[1] = centerY + (this.dirScreenY / z1 * 228 >> 10);

			int p2x = points[b + 6] + offsetX;
			int p2y = points[b + 7] + offsetY;
			this.dirScreenX = this.sinTable[angle] * p2x + -this.cosTable[angle] * p2y >> 12;
			this.dirScreenY = this.cosTable[angle] * p2x + this.sinTable[angle] * p2y >> 12;
			this.dirScreenZ = points[b + 8];
			int rot2 = this.dirScreenY;
			this.dirScreenY = this.sinTable[tilt] * this.dirScreenY + -this.cosTable[tilt] * this.dirScreenZ >> 12;
			this.dirScreenZ = this.cosTable[tilt] * rot2 + this.sinTable[tilt] * this.dirScreenZ >> 12;
			int z2;
			if ((z2 = depth + this.dirScreenZ) < 1000) {
				z2 = 1000;
			}
			this.dirScreenX <<= 10;
			this.dirScreenY <<= 10;
			this.polyX[2] = centerX + (this.dirScreenX / z2 * 228 >> 10);
			this.polyY[2] = centerY + (this.dirScreenY / z2 * 228 >> 10);

			// Back-face culling
			if ((this.polyX[2] - this.polyX[1]) * (this.polyY[0] - this.polyY[1])
					- (this.polyX[0] - this.polyX[1]) * (this.polyY[2] - this.polyY[1]) < 0) {
				drawPolygon(g, palette[face], 3);
			}
			face++;
		}
	}

	/**
	 * Projects every ball on the table onto the table plane, with x mirrored and coordinates
	 * divided by 2000, and sizes it from the projected width of 600000. It then sorts by depth and
	 * draws the shadows, then the bodies with a highlight, and in gameMode 2 while flashFrames
	 * lasts, the number strokes. Pocketed balls keep the projection from an earlier frame.
	 */
	private void drawBalls3D(final Graphics g, final int centerX, final int centerY, final int depth,
			final int tilt, int angle) {
		angle += 180;
		if (angle >= 360) {
			angle -= 360;
		}
		for (int k = 0; k < this.ballCount; k++) {
			if (inPocket[k] <= 0) {
				int p0x = (-ballXs[k] + this.shakeX) / 2000;
				int p0y = (ballYs[k] + this.shakeY) / 2000;
				this.dirScreenX = this.sinTable[angle] * p0x + -this.cosTable[angle] * p0y >> 12;
				this.dirScreenY = this.cosTable[angle] * p0x + this.sinTable[angle] * p0y >> 12;
				this.dirScreenZ = 0;
				int rotY = this.dirScreenY;
				this.dirScreenY = this.sinTable[tilt] * this.dirScreenY + -this.cosTable[tilt] * this.dirScreenZ >> 12;
				int sortKey = this.cosTable[tilt] * rotY + this.sinTable[tilt] * this.dirScreenZ;
				this.dirScreenZ = this.cosTable[tilt] * rotY + this.sinTable[tilt] * this.dirScreenZ >> 12;
				int z;
				if ((z = depth + this.dirScreenZ) < 1000) {
					z = 1000;
				}
				this.dirScreenX <<= 10;
				this.dirScreenY <<= 10;
				int screenX = centerX + (this.dirScreenX / z * 228 >> 10);
				int screenY = centerY + (this.dirScreenY / z * 228 >> 10);
				int size = (this.dirScreenX + 600000) / z * 228 - this.dirScreenX / z * 228 >> 10;
				this.projected[k][0] = screenX;
				this.projected[k][1] = screenY;
				this.projected[k][2] = size;
				this.projected[k][3] = sortKey;
			}
		}
		sortDepth();
		g.setColor(0);
		for (int i = 0; i < this.ballCount; i++) {
			int k = this.drawOrder[i];
			// A pocketed ball (inPocket 1) gets one more shadow. Its counter rises each time it
			// is seen, and from 2 on it is skipped.
			if (inPocket[k] > 0) {
				if (inPocket[k] >= 2) {
					continue;
				}
				inPocket[k]++;
			}
			int half = this.projected[k][2] >> 1;
			// The ball is lifted above its table point more as the tilt moves away from 180: at
			// tilt 120 the lift is half + half * 60 / 90.
			int lift = half + half * (180 - tilt) / 90;
			int shadow;
			if ((shadow = this.projected[k][2] - 4) > 22) {
				shadow = 22;
			}
			g.fillRect(this.projected[k][0] - (this.projected[k][2] >> 1), this.projected[k][1] - lift + shadow + 3,
					shadow + 4, 1);
			g.fillRect(this.projected[k][0] - (this.projected[k][2] >> 1) + 1, this.projected[k][1] - lift + shadow + 4,
					shadow + 2, 1);
		}
		for (int i = 0; i < this.ballCount; i++) {
			int k;
			// The cue ball in hand shows only on odd frames, so it blinks.
			if ((k = this.drawOrder[i]) != 0 || ballInHand <= 0 || (frameCounter & 1) != 0) {
				if (inPocket[k] > 0) {
					if (inPocket[k] >= 2) {
						continue;
					}
					inPocket[k]++;
				}
				int half = this.projected[k][2] >> 1;
				int lift = half + half * (180 - tilt) / 90;
				g.setColor(0);
				g.fillArc(this.projected[k][0] - (this.projected[k][2] >> 1) - 1, this.projected[k][1] - lift - 1,
						this.projected[k][2] + 2, this.projected[k][2] + 2, 0, 360);
				int shade = 0;
				int[] palette;
				if (gameMode != 2 && gameMode != 3) {
					if (k == 0) {
						palette = GameListener.CUE_COLORS;
					} else if (k < 8) {
						palette = GameListener.LOW_GROUP_COLORS;
					} else if (k == 8) {
						palette = GameListener.BLACK_COLORS;
					} else {
						palette = GameListener.HIGH_GROUP_COLORS;
					}
				} else {
					palette = GameListener.NUMBERED_COLORS;
					shade = k * 3;
				}
				g.setColor(palette[shade]);
				g.fillArc(this.projected[k][0] - (this.projected[k][2] >> 1), this.projected[k][1] - lift,
						this.projected[k][2], this.projected[k][2], 0, 360);
				g.setColor(15790320);
				int spot = this.projected[k][2] >> 2;
				g.fillRect(this.projected[k][0] - (this.projected[k][2] >> 1) + spot, this.projected[k][1] - lift + spot,
						spot + 1, spot + 1);
				if (this.flashFrames > 0 && gameMode == 2) {
					int left = this.projected[k][0] - (this.projected[k][2] >> 1);
					int top = this.projected[k][1] - lift;
					int numberX = left + (this.projected[k][2] - (10 * this.projected[k][2] / 20 + 3) >> 1);
					if (k != 0) {
						g.setClip(0, 0, 176, 208);
						if (k == 8) {
							g.setColor(16777215);
						} else {
							g.setColor(GameListener.NUMBERED_COLORS[k * 3]);
						}
						g.fillRect(numberX - 1, top - 1, 10 * this.projected[k][2] / 20 + 3,
								20 * this.projected[k][2] / 20 + 3);
						g.setColor(0);
						for (int s = 0; s < GameListener.DIGIT_STROKES[k].length - 2; s += 2) {
							g.drawLine(numberX + GameListener.DIGIT_STROKES[k][s] * this.projected[k][2] / 20,
									top + GameListener.DIGIT_STROKES[k][s + 1] * this.projected[k][2] / 20,
									numberX + GameListener.DIGIT_STROKES[k][s + 2] * this.projected[k][2] / 20,
									top + GameListener.DIGIT_STROKES[k][s + 3] * this.projected[k][2] / 20);
						}
					}
					this.flashFrames--;
				}
			}
		}
		g.setClip(0, 0, 176, 208);
	}

	/**
	 * Projects a table position; the screen point ends up in dirScreenX / dirScreenZ.
	 */
	private void projectPoint(final int x, final int y) {
		int centerX = this.viewCenterX;
		int angle;
		if ((angle = this.viewAngle + 180) >= 360) {
			angle -= 360;
		}
		int px = x / 2000;
		int py = y / 2000;
		this.dirScreenX = this.sinTable[angle] * px + -this.cosTable[angle] * py >> 12;
		this.dirScreenY = this.cosTable[angle] * px + this.sinTable[angle] * py >> 12;
		this.dirScreenZ = 0;
		int rotY = this.dirScreenY;
		this.dirScreenY = this.sinTable[this.viewTilt] * this.dirScreenY + -this.cosTable[this.viewTilt] * this.dirScreenZ >> 12;
		this.dirScreenZ = this.cosTable[this.viewTilt] * rotY + this.sinTable[this.viewTilt] * this.dirScreenZ >> 12;
		int z;
		if ((z = this.viewDepth + this.dirScreenZ) < 1000) {
			z = 1000;
		}
		this.dirScreenX <<= 10;
		this.dirScreenY <<= 10;
		this.dirScreenX = centerX + (this.dirScreenX / z * 228 >> 10);
		this.dirScreenZ = 104 + (this.dirScreenY / z * 228 >> 10);
		// dotSize grows with screen y: y = 104 gives (104 << 8) / 3000 = 8 pixels.
		this.dotSize = (this.dirScreenZ << 8) / 3000;
	}

	/**
	 * Sort balls back to front by depth.
	 */
	private void sortDepth() {
		for (int i = 0; i < this.ballCount; i++) {
			this.drawOrder[i] = i;
		}
		for (int i = 0; i < this.ballCount; i++) {
			for (int j = 0; j < this.ballCount - 1; j++) {
				// Larger depth keys move toward the front of the order, so those balls draw first,
				// behind the rest.
				if (this.projected[this.drawOrder[j]][3] < this.projected[this.drawOrder[j + 1]][3]) {
					int k = this.drawOrder[j];
					this.drawOrder[j] = this.drawOrder[j + 1];
					this.drawOrder[j + 1] = k;
				}
			}
		}
	}

	/**
	 * On screen 1 the title image is loaded on demand, dropping the character sheet, and then
	 * drawn centred.
	 */
	public final void drawTitle(final Graphics g, final int y) {
		if ((screenState == 1) && (titleImage == null)) {
			charImage = null;
			try {
				titleImage = Image.createImage("/title.png");
			} catch (Exception e1) {
			}
		}
		if (titleImage != null) {
			g.drawImage(titleImage, 176 - titleImage.getWidth() >> 1, y, 0);
		}
	}

	/**
	 * Draws a framed panel: a one-pixel outer border, a body and an inset two pixels in. An x or y
	 * of 0 centres the panel on that axis, so width 100 gives left = (176 - 100) >> 1 = 38.
	 */
	static void drawPanel(final Graphics g, final int width, int height, int x, int y) {
		height += 0;
		int left;
		if (x != 0) {
			left = x;
		} else {
			left = 176 - width >> 1;
		}
		int top;
		if (y != 0) {
			top = y;
		} else {
			top = 208 - height >> 1;
		}
		g.setColor(9474192);
		g.fillRect(left - 1, top - 1, width + 2, height + 2);
		g.setColor(2103361);
		g.fillRect(left, top, width, height);
		g.setColor(4866688);
		g.fillRect(left + 2, top + 2, width - 4, height - 4);
	}

	/**
	 * Finds the lowest-numbered ball the cue would reach along ballAngle[0] and aims at a point on
	 * the struck ball's outgoing line, clamped to the cushion lines. With no hit, the aim goes to
	 * the end cushion at y = -236 units, or at +236 units when the cue ball's y is positive.
	 */
	public final void aimAt(final int unused) {
		this.aimAngle = 0;
		this.aimX = 0;
		this.aimY = -15466496;
		int a;
		if ((a = ballAngle[0] - 900) < 0) {
			a += 3600;
		}
		for (int j = 1; j < this.ballCount; j++) {
			if (canReach(0, j, 26, a)) {
				this.aimAngle = angleTo(ballXs[j], ballYs[j], ballXs[j] + this.stepX, ballYs[j] + this.stepY);
				int back;
				if ((back = this.aimAngle - 90) < 0) {
					back += 360;
				}
				this.aimX = ballXs[j] + (this.sinTable[back] << 12);
				this.aimY = ballYs[j] + (this.cosTable[back] << 12);
				if (this.aimY < -15466496) {
					this.aimY = -15466496;
				} else if (this.aimY > 15466496) {
					this.aimY = 15466496;
				}
				if (this.aimX > 7077888) {
					this.aimX = 7077888;
					return;
				}
				if (this.aimX < -7077888) {
					this.aimX = -7077888;
				}
				return;
			}
		}
		if (ballYs[0] > 0) {
			this.aimY = 15466496;
		}
	}

	/**
	 * Collects the selectable balls ordered by bearing from the camera angle.
	 */
	public final void buildNearby() {
		// Lists own-group balls (all balls for ownedGroups 0, never ball 8) in order of
		// whole-degree bearing from the cue ball, starting at the camera's heading. Each ball
		// appears once. The sweep takes 360 passes over the group. Balls past ballCount are not
		// racked (9-ball, trick shots) and keep stale positions, so they are left out.
		int count = 0;
		int nextSlot = cameraAngle * 360 / 4096;
		int base = 0;
		int groupNumber = 8;
		if (ownedGroups == 0) {
			groupNumber = 16;
		}
		if ((ownedGroups == 1) && (currentPlayer == 1)) {
			base = 8;
		}
		if ((ownedGroups == 2) && (currentPlayer == 0)) {
			base = 8;
		}
		for (int i = 0; i < 16; i++) {
			this.nearbyIds[i] = 0;
		}
		for (int i = 0; i < 360; i++) {
			for (int k = 1; k < groupNumber; k++) {
				if ((k != 8) && (k + base < this.ballCount) && (inPocket[k + base] == 0)
						&& (angleTo(ballXs[0], ballYs[0], ballXs[k + base], ballYs[k + base]) == nextSlot)) {
					int known = 0;
					for (int l = 0; l < count; l++) {
						if (this.nearbyIds[l] == k + base) {
							known = 1;
						}
					}
					if (known == 0) {
						this.nearbyIds[count] = k + base;
						count++;
					}
				}
			}
			if (++nextSlot >= 360) {
				nextSlot -= 360;
			}
		}
		this.nearbyCount = count;
		this.nearbyIndex = 0;
	}

	public static void endLabels() {
		labelTimers[0] = 100;
		labelTimers[1] = 100;
	}

	/**
	 * Looks the text up at once so drawing does not read the table every frame, and restarts that
	 * side's timer.
	 */
	public static void showLabel(final int textId, final int side) {
		labelTextIds[side] = textId;
		labelTexts[side] = readText(textId);
		labelTimers[side] = 0;
	}

	/**
	 * Left or key 4 lowers turnSpeed and right or key 6 raises it. ScreenRenderer.LEFT is LEFT
	 * (65536) plus key 4's bit (16), and RIGHT is RIGHT (16384) plus key 6's bit (64). Left wins
	 * when both are held. Holding accelerates by 1 per frame up to 40 of the 4096 units per turn,
	 * and releasing stops the turn at once.
	 */
	public final void updateInput() {
		if (this.frozen) {
			return;
		}
		if ((ballInHand == 0 || this.optionIndex == 1 && ballInHand == 1) && this.rotatePad == 0) {
			if ((this.keyState & ScreenRenderer.LEFT) == 0) {
				if ((this.keyState & ScreenRenderer.RIGHT) == 0) {
					this.turnSpeed = 0;
				} else {
					this.turnSpeed++;
					if (this.turnSpeed > 40) {
						this.turnSpeed = 40;
					}
				}
			} else {
				this.turnSpeed--;
				if (this.turnSpeed < -40) {
					this.turnSpeed = -40;
				}
			}
			// Holding right from rest gives speeds 1, 2, and so on up to 40 after 40 frames, by
			// which point the camera has turned 820 of 4096 steps. The mask keeps the heading
			// within 0..4095.
			cameraAngle += this.turnSpeed;
			cameraAngle &= 0xfff;
		}
	}

	/**
	 * Starts the praise text at the bottom edge with one of four random picks.
	 */
	public final void showPraise() {
		this.praiseStep = 1;
		this.praiseY = 208;
		this.praiseText = randomInt(4) & 3;
	}

	/**
	 * Converts the stored raw angle to the sinOf convention and sets the cue velocity from
	 * ballSpeed. With both sideSpin and verticalSpin set, impulseY = |verticalSpin| *
	 * |sideSpin| * (speed / 150), negated when verticalSpin is positive. Speed also drops 5
	 * percent per sideSpin, so 2 leaves 90 percent.
	 */
	public final void strikeCueBall() {
		gaugeLevel = 0;
		shotDelay = 20;
		playSound(1);
		this.hitFlag = 0;
		this.shotRecord[0] = ballXs[0];
		this.shotRecord[1] = ballYs[0];
		// A soft strike arms the ball shake, which the first contact then starts.
		if (shotGauge < -55) {
			this.shakeStep = -1;
		}
		int a = ballAngle[0];
		a -= 900;
		if (a < 0) {
			a += 3600;
		}
		velX[0] = sinOf(a) * ballSpeed[0] >> 4;
		velY[0] = cosOf(a) * ballSpeed[0] >> 4;
		if ((sideSpin != 0) && (verticalSpin != 0)) {
			// Example: verticalSpin -3, sideSpin 2 and ballSpeed 3000 give 3 * 2 * 20 = 120, which
			// stays positive, and the launch keeps 90 percent of its speed.
			impulseY = Math.abs(verticalSpin) * Math.abs(sideSpin) * (ballSpeed[0] / 150);
			if (verticalSpin > 0) {
				impulseY = -impulseY;
			}
			velX[0] = velX[0] * (100 - sideSpin * 5) / 100;
			velY[0] = velY[0] * (100 - sideSpin * 5) / 100;
		}
	}

	/**
	 * Writes the screen point to dirScreenX/dirScreenY. The 3D view (topDownView 0) uses the 3D
	 * projection with x mirrored; the top-down view uses its scale.
	 */
	private void mapPoint(final int x, final int y) {
		if (this.topDownView == 0) {
			projectPoint(-x + this.shakeX, y + this.shakeY);
			this.dirScreenY = this.dirScreenZ;
			return;
		}
		// Top-down example: y = 15466496 gives 15466496 / 167325 = 92, plus originY 104, which is
		// 196.
		this.dirScreenX = x / this.zoomDivisor + this.originX;
		this.dirScreenY = y / this.zoomDivisor + this.originY;
	}

	/**
	 * Draws the guide only before a shot and only when sideSpin and verticalSpin are both 0.
	 * The cue path is tested with canReach against every ball, nearest contact first, and against
	 * the cushions when no ball is hit. Dots sit every 14 units (917504). One dot is animated by
	 * aimDotStep, which cycles 0..dots + 8. The path after contact uses AIM_LENGTHS[aimLevel]
	 * segments.
	 */
	public final void drawAimLine(final Graphics g, final int x, final int y, final int depth, final int tilt) {
		if ((sideSpin == 0) && (verticalSpin == 0)) {
			if ((ballInHand <= 0) && (messageTimer <= 0) && !this.frozen) {
				int hitX = 0;
				int hitY = 0;
				int stepDotX = 0;
				int stepDotY = 0;
				int shade = 0;
				int target = 0;
				int outX = 0;
				int outY = 0;
				int missed = 0;
				this.distA = Integer.MAX_VALUE;
				this.distB = Integer.MAX_VALUE;
				this.dirScreenX = 0;
				this.dirScreenZ = 0;
				this.stepX = 0;
				this.stepY = 0;
				int best = Integer.MAX_VALUE;
				// Converts cameraAngle to tenths and subtracts 900 for the sinOf convention, so
				// 1024 becomes 900 and then 0.
				int a = (cameraAngle & 0xfff) * 3600 / 4096;
				a -= 900;
				if (a < 0) {
					a += 3600;
				}
				// Keeps the ball with the smallest starting gap as the first contact.
				for (int i = 1; i < this.ballCount; i++) {
					if (inPocket[i] == 0 && canReach(0, i, 26, a) && this.hitDistance < best) {
						best = this.hitDistance;
						hitX = this.dirScreenX;
						hitY = this.dirScreenZ;
						target = i;
						outX = this.stepX;
						outY = this.stepY;
					}
				}
				if (best == Integer.MAX_VALUE) {
					this.edgeFlag = false;
					this.onEdge = false;
					// probeCushions takes the probe end that canReach left in
					// dirScreenX/dirScreenZ. Every call above uses the same start, step and angle,
					// so that end is the same.
					if (!probeCushions(a, true)) {
						missed = 1;
					} else if (!this.onEdge) {
						// A straight cushion hit reverses one component, while a jaw hit has
						// already reflected the velocity.
						if (this.distA < this.distB) {
							this.probeVelY = -this.probeVelY;
						} else {
							this.probeVelX = -this.probeVelX;
						}
					}
				} else {
					this.dirScreenX = hitX;
					this.dirScreenZ = hitY;
				}
				int endX = this.dirScreenX;
				int endY = this.dirScreenZ;
				mapPoint(ballXs[0], ballYs[0]);
				int startScreenX = this.dirScreenX;
				int startScreenY = this.dirScreenY;
				mapPoint(endX, endY);
				g.setColor(15790320);
				g.drawLine(startScreenX, startScreenY, this.dirScreenX, this.dirScreenY);
				g.fillArc(this.dirScreenX - (this.dotSize >> 1), this.dirScreenY - (this.dotSize >> 1), this.dotSize,
						this.dotSize, 0, 360);
				this.dirScreenX = endX;
				this.dirScreenZ = endY;
				int fromX = ballXs[0];
				int fromY = ballYs[0];
				int toX = this.dirScreenX;
				int toY = this.dirScreenZ;
				int dots;
				// One dot per 14 units of path, so a 70-unit path gives 5 dots.
				if ((dots = distSquared(fromX, fromY, toX, toY) / 917504) > 0) {
					stepDotX = (toX - fromX) / dots;
					stepDotY = (toY - fromY) / dots;
				}
				for (int d = 1; d < dots + 1; d++) {
					int dotX = fromX + d * stepDotX;
					int dotY = fromY + d * stepDotY;
					if (this.aimDotStep == d) {
						fromX = this.dirScreenX;
						fromY = this.dirScreenZ;
						mapPoint(dotX, dotY);
						g.setColor(15790320);
						g.fillArc(this.dirScreenX - (this.dotSize >> 1), this.dirScreenY - (this.dotSize >> 1),
								this.dotSize, this.dotSize, 0, 360);
						this.dirScreenX = fromX;
						this.dirScreenZ = fromY;
					}
				}
				int dirX;
				int dirY;
				if (target > 0) {
					dirX = outX;
					dirY = outY;
					this.dirScreenX = ballXs[target];
					this.dirScreenZ = ballYs[target];
				} else {
					dirX = this.probeVelX;
					dirY = this.probeVelY;
				}
				// The spacing along the outgoing path is scaled so that its steps are also about
				// 14 units.
				int segments;
				if ((segments = distSquared(this.dirScreenX, this.dirScreenZ, this.dirScreenX + 80 * dirX,
						this.dirScreenZ + 80 * dirY) / 917504) > 0) {
					dirX = 80 * dirX / segments;
					dirY = 80 * dirY / segments;
				}
				if (missed == 0) {
					for (int s = 0; s < GameListener.AIM_LENGTHS[aimLevel]; s++) {
						int segX = this.dirScreenX + s * dirX;
						int segY = this.dirScreenZ + s * dirY;
						int[] palette = GameListener.CUE_COLORS;
						if (gameMode != 2 && gameMode != 3) {
							if (target != 0) {
								if (target < 8) {
									palette = GameListener.LOW_GROUP_COLORS;
								} else if (target == 8) {
									palette = GameListener.BLACK_COLORS;
								} else {
									palette = GameListener.HIGH_GROUP_COLORS;
								}
							}
						} else {
							palette = GameListener.NUMBERED_COLORS;
							shade = target * 3;
						}
						g.setColor(palette[shade]);
						// At segment 7 a line joins the contact point to that segment.
						if (s == 7) {
							mapPoint(this.dirScreenX, this.dirScreenZ);
							int anchorX = this.dirScreenX;
							int anchorY = this.dirScreenY;
							mapPoint(segX, segY);
							g.drawLine(this.dirScreenX, this.dirScreenY, anchorX, anchorY);
						}
						// The moving dot carries on from the cue path into the outgoing path.
						if (this.aimDotStep == s + dots) {
							int keepX = this.dirScreenX;
							int keepZ = this.dirScreenZ;
							mapPoint(segX, segY);
							g.fillArc(this.dirScreenX - (this.dotSize >> 1), this.dirScreenY - (this.dotSize >> 1),
									this.dotSize, this.dotSize, 0, 360);
							this.dirScreenX = keepX;
							this.dirScreenZ = keepZ;
						}
					}
				}
				this.aimDotStep++;
				if (this.aimDotStep > dots + 8) {
					this.aimDotStep = 0;
				}
				return;
			}
			return;
		}
	}

	/**
	 * Clips the cue ball's probe segment, from its position to the end in dirScreenX/dirScreenZ,
	 * against the same four cushion lines and solid spans that moveBall uses. Each hit moves the
	 * end to the crossing, so later tests use the shortened segment, and stores t in distA for end
	 * cushions or distB for sides. If a line was crossed only in a gap and useCorners is set, the
	 * nearest jaw point hit with step 26 replaces the end and sets the reflected probe velocity.
	 */
	private boolean probeCushions(int angle, boolean useCorners) {
		int t = 0;
		boolean hit = false;
		int hitX = 0;
		int hitY = 0;
		int bestVelX = 0;
		int bestVelY = 0;
		int best = Integer.MAX_VALUE;
		int oldX = ballXs[0] >> 10;
		int oldY = ballYs[0] >> 10;
		int endX = this.dirScreenX >> 10;
		int endY = this.dirScreenZ >> 10;
		if (this.dirScreenZ < -15466496) {
			int num = 13824 * (oldY - -15104) - 0 * (oldX - -6912);
			int den;
			if ((den = 0 * (endX - oldX) - 13824 * (endY - oldY)) >> 16 != 0) {
				t = num / (den >> 16);
			}
			hitX = oldX + (t * (endX - oldX) >> 16) << 10;
			hitY = oldY + (t * (endY - oldY) >> 16) << 10;
			this.edgeFlag = true;
			if (hitX < 6488064 && hitX > -6488064) {
				this.dirScreenX = hitX;
				this.dirScreenZ = hitY;
				this.distA = t;
				hit = true;
			}
		}
		if (this.dirScreenX > 7077888) {
			int num = 0 * (oldY - -15104) - 30208 * (oldX - 6912);
			int den;
			if ((den = 30208 * (endX - oldX) - 0 * (endY - oldY)) >> 16 != 0) {
				t = num / (den >> 16);
			}
			hitX = oldX + (t * (endX - oldX) >> 16) << 10;
			hitY = oldY + (t * (endY - oldY) >> 16) << 10;
			this.edgeFlag = true;
			if (hitY >= -14876672 && hitY < -1310720 || hitY <= 14876672 && hitY > 1310720) {
				this.distB = t;
				hit = true;
				this.dirScreenX = hitX;
				this.dirScreenZ = hitY;
			}
		}
		if (this.dirScreenX < -7077888) {
			int num = 0 * (oldY - -15104) - 30208 * (oldX - -6912);
			int den;
			if ((den = 30208 * (endX - oldX) - 0 * (endY - oldY)) >> 16 != 0) {
				t = num / (den >> 16);
			}
			hitX = oldX + (t * (endX - oldX) >> 16) << 10;
			hitY = oldY + (t * (endY - oldY) >> 16) << 10;
			this.edgeFlag = true;
			if (hitY >= -14876672 && hitY < -1310720 || hitY <= 14876672 && hitY > 1310720) {
				this.dirScreenX = hitX;
				this.dirScreenZ = hitY;
				this.distB = t;
				hit = true;
			}
		}
		if (this.dirScreenZ > 15466496) {
			int num = 13824 * (oldY - 15104) - 0 * (oldX - -6912);
			int den;
			if ((den = 0 * (endX - oldX) - 13824 * (endY - oldY)) >> 16 != 0) {
				t = num / (den >> 16);
			}
			hitX = oldX + (t * (endX - oldX) >> 16) << 10;
			hitY = oldY + (t * (endY - oldY) >> 16) << 10;
			this.edgeFlag = true;
			if (hitX < 6488064 && hitX > -6488064) {
				this.distA = t;
				hit = true;
				this.dirScreenX = hitX;
				this.dirScreenZ = hitY;
			}
		}
		if (this.edgeFlag && !hit && useCorners) {
			for (int c = 0; c < CUSHION_POINTS.length >> 1; c++) {
				if (traceCushion(0, 26, angle, c) && this.hitDistance < best) {
					best = this.hitDistance;
					hitX = this.dirScreenX;
					hitY = this.dirScreenZ;
					bestVelX = this.probeVelX;
					bestVelY = this.probeVelY;
					hit = true;
				}
			}
			if (best != Integer.MAX_VALUE) {
				this.dirScreenX = hitX;
				this.dirScreenZ = hitY;
				this.probeVelX = bestVelX;
				this.probeVelY = bestVelY;
			}
		}
		return hit;
	}

	/**
	 * Draws the top-down balls in two passes. The shadow pass is offset down-right by a quarter of
	 * the ball size, and the body pass adds a highlight square. At the default zoom the size is 5,
	 * half is 2 and the shadow shift is 1. The shake offset moves every ball sideways, flashTimer
	 * makes its ball skip frames, and gameMode 2 can overlay digit strokes.
	 */
	public final void drawBalls(final Graphics g) {
		int offset = 0;
		if (this.shakeStep >= 0) {
			offset = -GameListener.BALL_SHAKE_OFFSETS[this.shakeStep];
		}
		int size;
		int half = (size = 1000000 / this.zoomDivisor) >> 1;
		int shadowShift;
		if ((shadowShift = size / 4) == 0) {
			shadowShift = 1;
		}
		this.dotSize = size;
		for (int i = 0; i < this.ballCount; i++) {
			if (inPocket[i] > 0) {
				if (inPocket[i] >= 2) {
					continue;
				}
				inPocket[i]++;
			}
			if ((this.flashTimer <= 0 || this.flashBall != i || (this.flashTimer & 1) != 0)
					&& (i != 0 || ballInHand <= 0 || (frameMod & 3) >= 2)) {
				int ballX = ballXs[i] / this.zoomDivisor + offset;
				int ballY = ballYs[i] / this.zoomDivisor;
				int shadowX = ballX - half + this.originX + shadowShift;
				int shadowY = ballY - half + this.originY + shadowShift;
				g.setColor(8192);
				g.fillArc(shadowX, shadowY, size, size, 0, 360);
			}
		}
		// This pass allows inPocket up to 2 because the shadow pass already advanced it, so a
		// pocketed ball stays visible for one frame after dropping.
		for (int i = 0; i < this.ballCount; i++) {
			if (inPocket[i] > 0) {
				if (inPocket[i] >= 3) {
					continue;
				}
				inPocket[i]++;
			}
			if ((this.flashTimer <= 0 || this.flashBall != i || (this.flashTimer & 1) != 0)
					&& (i != 0 || ballInHand <= 0 || (frameCounter & 1) != 0)) {
				int ballX = ballXs[i] / this.zoomDivisor + offset;
				int ballY = ballYs[i] / this.zoomDivisor;
				if (i == 0 && shotRunning == 0) {
					cueScreenX = ballX;
					cueScreenY = ballY;
				}
				int shade = 0;
				int[] palette;
				if (gameMode != 2 && gameMode != 3) {
					if (i == 0) {
						palette = GameListener.CUE_COLORS;
					} else if (i < 8) {
						palette = GameListener.LOW_GROUP_COLORS;
					} else if (i == 8) {
						palette = GameListener.BLACK_COLORS;
					} else {
						palette = GameListener.HIGH_GROUP_COLORS;
					}
				} else {
					palette = GameListener.NUMBERED_COLORS;
					shade = i * 3;
				}
				g.setColor(palette[shade]);
				// Below 3 pixels a ball becomes a 2x2 square with no highlight.
				if (size < 3) {
					g.fillRect(ballX - half + this.originX, ballY - half + this.originY, 2, 2);
				} else {
					g.fillArc(ballX - half + this.originX, ballY - half + this.originY, size, size, 0, 360);
					g.setColor(15790320);
					int spot;
					if ((spot = size >> 2) != 0) {
						g.fillRect(ballX - half + spot + this.originX, ballY - half + spot + this.originY, spot + 1,
								spot + 1);
					}
				}
				if (this.flashFrames > 0 && gameMode == 2) {
					int left = ballX - half + this.originX;
					int top = ballY - half + this.originY;
					int numberX = left + (size - 450000 / this.zoomDivisor >> 1);
					if (i != 0) {
						g.setClip(0, 0, 176, 208);
						if (i == 8) {
							g.setColor(16777215);
						} else {
							g.setColor(GameListener.NUMBERED_COLORS[i * 3]);
						}
						g.fillRect(numberX - 1, top - 1, 450000 / this.zoomDivisor + 3, 900000 / this.zoomDivisor + 3);
						g.setColor(0);
						for (int p = 0; p < GameListener.DIGIT_STROKES[i].length - 2; p += 2) {
							g.drawLine(numberX + GameListener.DIGIT_STROKES[i][p] * 45000 / this.zoomDivisor,
									top + GameListener.DIGIT_STROKES[i][p + 1] * 45000 / this.zoomDivisor,
									numberX + GameListener.DIGIT_STROKES[i][p + 2] * 45000 / this.zoomDivisor,
									top + GameListener.DIGIT_STROKES[i][p + 3] * 45000 / this.zoomDivisor);
						}
					}
					this.flashFrames--;
				}
			}
		}
		g.setClip(0, 0, 176, 208);
		if (this.flashTimer > 0) {
			this.flashTimer--;
		}
	}

	/**
	 * Draws the cue behind the cue ball along cueAngle, with tip, ferrule, shaft and butt
	 * sections at fixed world distances divided by zoomDivisor. pull sets the gap from the ball:
	 * it follows gaugeLevel during the intro and is 250 otherwise. Below a zoomDivisor of 80000
	 * every section gets one more pixel of width. For player 1 with twoPlayer 0, the angle comes
	 * from startAngle shifted by a quarter turn.
	 */
	private void drawCue(final Graphics g) {
		if ((shotRunning <= 0) && (ballInHand <= 0)) {
			if ((currentPlayer == 1) && (twoPlayer == 0)) {
				this.cueAngle = startAngle + 900;
				if (this.cueAngle >= 3600) {
					this.cueAngle -= 3600;
				}
				if (this.cueAngle < 0) {
					this.cueAngle += 3600;
				}
			}
			// At gaugeLevel -70 the tip is 1450 from the ball, and at rest outside the intro it is
			// 250. Tip to ferrule spans 50, ferrule to joint 100, joint to butt 3000 and butt to
			// end 1000, each divided by zoomDivisor.
			int pull = -(gaugeLevel * 20) + 50;
			if (introTicks == 0 && !this.frozen) {
				pull = 250;
			}
			int tipX = cueScreenX + sinOf(this.cueAngle) * pull / this.zoomDivisor + this.originX;
			int tipY = cueScreenY + cosOf(this.cueAngle) * pull / this.zoomDivisor + this.originY;
			int ferruleX = cueScreenX + sinOf(this.cueAngle) * (pull + 50) / this.zoomDivisor + this.originX;
			int ferruleY = cueScreenY + cosOf(this.cueAngle) * (pull + 50) / this.zoomDivisor + this.originY;
			int jointX = cueScreenX + sinOf(this.cueAngle) * (pull + 150) / this.zoomDivisor + this.originX;
			int jointY = cueScreenY + cosOf(this.cueAngle) * (pull + 150) / this.zoomDivisor + this.originY;
			int buttX = cueScreenX + sinOf(this.cueAngle) * (pull + 3150) / this.zoomDivisor + this.originX;
			int buttY = cueScreenY + cosOf(this.cueAngle) * (pull + 3150) / this.zoomDivisor + this.originY;
			int endX = cueScreenX + sinOf(this.cueAngle) * (pull + 4150) / this.zoomDivisor + this.originX;
			int endY = cueScreenY + cosOf(this.cueAngle) * (pull + 4150) / this.zoomDivisor + this.originY;
			int sideX = 0;
			int sideY = 0;
			// The second and third strands of the cue are offset in y when cueAngle is within 45
			// degrees of 0 or 180 and in x when it is within 45 degrees of 90 or 270.
			if (this.cueAngle < 450) {
				sideY = 1;
			} else if (this.cueAngle < 1350) {
				sideX = 1;
			} else if (this.cueAngle < 2250) {
				sideY = 1;
			} else if (this.cueAngle < 3150) {
				sideX = 1;
			} else if (this.cueAngle < 3600) {
				sideY = 1;
			}
			int thick = 0;
			if (this.zoomDivisor < 80000) {
				thick = 1;
			}
			g.setColor(15790320);
			g.drawLine(tipX, tipY, jointX, jointY);
			g.drawLine(tipX + sideX, tipY + sideY, jointX + sideX, jointY + sideY);
			if (thick == 1) {
				g.drawLine(tipX + sideX * 2, tipY + sideY * 2, jointX + sideX * 2, jointY + sideY * 2);
			}
			g.setColor(33023);
			g.drawLine(tipX, tipY, ferruleX, ferruleY);
			g.drawLine(tipX + sideX, tipY + sideY, ferruleX + sideX, ferruleY + sideY);
			if (thick == 1) {
				g.drawLine(tipX + sideX * 2, tipY + sideY * 2, ferruleX + sideX * 2, ferruleY + sideY * 2);
			}
			g.setColor(10510336);
			g.drawLine(jointX, jointY, endX, endY);
			g.drawLine(jointX + sideX, jointY + sideY, endX + sideX, endY + sideY);
			g.drawLine(jointX + sideX, jointY + sideY, endX + sideX * 2, endY + sideY * 2);
			if (thick == 1) {
				g.drawLine(jointX + sideX * 2, jointY + sideY * 2, endX + sideX * 3, endY + sideY * 3);
			}
			g.setColor(16752640);
			g.drawLine(jointX, jointY, buttX, buttY);
			g.drawLine(jointX + sideX, jointY + sideY, buttX + sideX, buttY + sideY);
			g.drawLine(jointX + sideX, jointY + sideY, buttX + sideX * 2, buttY + sideY * 2);
			if (thick == 1) {
				g.drawLine(jointX + sideX * 2, jointY + sideY * 2, buttX + sideX * 3, buttY + sideY * 3);
			}
			return;
		}
	}

	/**
	 * Blits two sprites from fontImage by clipping to the destination and offsetting the sheet.
	 * Each four-entry group of SOFTKEY_RECTS is read as source x, source y, width and height.
	 * Nothing is drawn while slideX is nonzero.
	 */
	public final void drawSoftKeys(final Graphics g, final int leftY, final int rightY, final int showLeft,
			final int showRight) {
		if (slideX != 0) {
			return;
		}
		int x = 176 - GameListener.SOFTKEY_RECTS[2] >> 1;
		if (showLeft == 1) {
			g.setClip(x, leftY, GameListener.SOFTKEY_RECTS[2], GameListener.SOFTKEY_RECTS[3]);
			g.drawImage(fontImage, x - GameListener.SOFTKEY_RECTS[0], leftY - GameListener.SOFTKEY_RECTS[1], 0);
		}
		if (showRight == 1) {
			g.setClip(x, rightY, GameListener.SOFTKEY_RECTS[2], GameListener.SOFTKEY_RECTS[3]);
			g.drawImage(fontImage, x - GameListener.SOFTKEY_RECTS[4], rightY - GameListener.SOFTKEY_RECTS[5], 0);
		}
		g.setClip(0, 0, 176, 208);
	}

	/**
	 * Same sprite blit as drawSoftKeys, using the third and fourth groups of SOFTKEY_RECTS at the
	 * given positions.
	 */
	public final void drawStatusIcons(final Graphics g, final int leftX, final int rightX, final int y,
			final int showLeft, final int showRight) {
		if (showLeft == 1) {
			g.setClip(leftX, y, GameListener.SOFTKEY_RECTS[10], GameListener.SOFTKEY_RECTS[11]);
			g.drawImage(fontImage, leftX - GameListener.SOFTKEY_RECTS[8], y - GameListener.SOFTKEY_RECTS[9], 0);
		}
		if (showRight == 1) {
			g.setClip(rightX, y, GameListener.SOFTKEY_RECTS[14], GameListener.SOFTKEY_RECTS[15]);
			g.drawImage(fontImage, rightX - GameListener.SOFTKEY_RECTS[12], y - GameListener.SOFTKEY_RECTS[13], 0);
		}
		g.setClip(0, 0, 176, 208);
	}

	/**
	 * Draws the ticker sprite 140 pixels right of the given position, shifted by the current
	 * frame's offsets from the table set that tickerMode picks. A started run (tickerA > 0)
	 * advances one frame per draw and returns to 0 after the last entry, so it plays once.
	 */
	public final void drawTicker(final Graphics g, final int positionX, final int positionY) {
		int c = 0;
		int d = 0;
		int[] a;
		int[] b;
		if (tickerMode == 0) {
			a = GameListener.TICKER_X;
			b = GameListener.TICKER_Y;
		} else {
			a = GameListener.TICKER_X_ALT;
			b = GameListener.TICKER_Y_ALT;
		}
		if (tickerA > 0) {
			c = a[tickerA];
			d = b[tickerA];
		}
		g.setClip(positionX + 140 + c, positionY + d, GameListener.TICKER_RECT[2], GameListener.TICKER_RECT[3]);
		g.drawImage(this.fontImage, positionX + 140 - GameListener.TICKER_RECT[0] + c,
				positionY - GameListener.TICKER_RECT[1] + d, 0);
		g.setClip(0, 0, 176, 208);
		if (tickerA > 0) {
			tickerA++;
		}
		if (tickerA >= a.length) {
			tickerA = 0;
		}
	}

	/**
	 * direction 0 and 1 schedule a move to pendingScreen, with nextState 1 or 3. Any other
	 * value only applies the side effects above.
	 */
	public final void handleAction(int screen, final int direction) {
		if (screen == 30) {
			this.cameraSpinA = -16;
			this.cameraSpinB = 0;
			// Screen 30 starts a camera spin from a quarter turn picked by the frame count.
			cameraRot = (frameMod & 3) * 1024;
			this.savedViewDistance = 0;
		}
		sndCount = 0;
		if (screen == 33) {
			this.statusIndex = 0;
		}
		if ((screen == 17) && hasSave) {
			this.saveGame.syncPlayerName(this, 0);
		}
		// Screen 1 triggers a partial session reset that keeps the camera heading.
		if (screen == 1) {
			this.resetSession(false);
		}
		if (direction == 0) {
			this.nextState = 1;
			this.nextTick = 3082;
			this.pendingScreen = screen;
			return;
		}
		if (direction == 1) {
			this.nextTick = 3082;
			this.nextState = 3;
			this.pendingScreen = screen;
		}
	}

	/**
	 * Clears the screen to a backdrop colour, then draws the splash image centred, or raised on
	 * screen 2. On screen 30 it instead draws the image at the top and colour bands from y = 104
	 * down, where a band height of 20 becomes 20 * 208 / 300 = 13 pixels. The soft-key labels are
	 * drawn last.
	 */
	public final void drawSplash(final Graphics g, final int left, final int right) {
		int c = 0;
		int j = 104;
		if (splashImage == null) {
			g.setColor(5855610);
		} else {
			g.setColor(0);
		}
		g.fillRect(0, 0, 176, 208);
		if (splashImage != null) {
			c = 208 - splashImage.getHeight() >> 1;
			if (screenState == 2) {
				if (splashImage.getHeight() >= 208) {
					c = 0 - (splashImage.getHeight() >> 1);
				} else {
					c = 0 - (splashImage.getHeight() >> 2);
				}
			}
		}
		if (screenState == 30) {
			if (splashImage != null) {
				g.drawImage(splashImage, 0, 0, 0);
			}
			for (int k = 0; k < this.bgColors.length; k += 2) {
				int a;
				if ((a = this.bgColors[k + 1]) > 1) {
					a = a * 208 / 300;
				}
				g.setColor(this.bgColors[k]);
				g.fillRect(0, j, 176, a);
				j += a;
			}
		} else if (splashImage != null) {
			g.drawImage(splashImage, 176 - splashImage.getWidth() >> 1, c, 0);
		}
		drawSoftKeyLabels(g, left, right);
	}

	/**
	 * Re-reads a label text only when its id changes, and id 0 means blank. On screen 29, or for
	 * id 195, the left label becomes labelText unless labelOverride is set. Both texts sit
	 * fontHeight above the bottom edge, at the x that drawLabelBox returns.
	 */
	public final void drawSoftKeyLabels(final Graphics g, final int left, final int right) {
		if (left != this.leftLabelId) {
			this.leftLabelId = left;
			if (left == 0) {
				this.leftLabel = "";
			} else {
				this.leftLabel = readText(left);
			}
		}
		if (right != this.rightLabelId) {
			this.rightLabelId = right;
			if (right == 0) {
				this.rightLabel = "";
			} else {
				this.rightLabel = readText(right);
			}
		}
		if ((screenState == 29 || left == 195) && !labelOverride) {
			this.leftLabel = labelText;
		}
		if (left > 0) {
			drawTextBox(g, this.leftLabel, drawLabelBox(g, this.leftLabel, 0), 208 - fontHeight, 0, 208);
		}
		if (right > 0) {
			drawTextBox(g, this.rightLabel, drawLabelBox(g, this.rightLabel, 1), 208 - fontHeight, 0, 208);
		}
	}

	/**
	 * Draws the soft key label background and returns the x position for its text.
	 */
	private int drawLabelBox(final Graphics g, final String text, final int side) {
		int width = loader.measure(text);
		int boxWidth = GameListener.LABEL_RECTS[2];
		int slide = softKeyOffset;
		if (this.nextState >= 3) {
			slide = -slide;
		}
		int left;
		if (side == 0) {
			// A text wider than 54 pixels widens the box by the excess and adds a cap piece. For
			// example, width 70 moves the left piece to x = 16, puts the cap at 0 and adds 16 to
			// boxWidth.
			if (width > 54) {
				left = width - 54;
			} else {
				left = 0;
			}
			g.setClip(left + slide, 208 - GameListener.LABEL_RECTS[3] - 1, GameListener.LABEL_RECTS[2],
					GameListener.LABEL_RECTS[3]);
			g.drawImage(fontImage, left + slide - GameListener.LABEL_RECTS[0],
					208 - GameListener.LABEL_RECTS[3] - GameListener.LABEL_RECTS[1] - 1, 0);
			if (width > 54) {
				left = 0;
				g.setClip(0 + slide, 208 - GameListener.LABEL_RECTS[3] - 1, GameListener.LABEL_RECTS[10],
						GameListener.LABEL_RECTS[11]);
				g.drawImage(fontImage, 0 + slide - GameListener.LABEL_RECTS[0],
						208 - GameListener.LABEL_RECTS[11] - GameListener.LABEL_RECTS[1] - 1, 0);
				boxWidth += width - 54;
			}
		} else {
			slide = -slide;
			left = 176 - GameListener.LABEL_RECTS[6];
			if (width > 54) {
				left -= width - 54;
			}
			g.setClip(left + slide, 208 - GameListener.LABEL_RECTS[7] - 1, GameListener.LABEL_RECTS[6],
					GameListener.LABEL_RECTS[7]);
			g.drawImage(fontImage, left + slide - GameListener.LABEL_RECTS[4],
					208 - GameListener.LABEL_RECTS[7] - GameListener.LABEL_RECTS[5] - 1, 0);
			if (width > 54) {
				int capX = 176 - GameListener.LABEL_RECTS[14];
				g.setClip(capX + slide, 208 - GameListener.LABEL_RECTS[7] - 1, GameListener.LABEL_RECTS[14],
						GameListener.LABEL_RECTS[15]);
				g.drawImage(fontImage, capX + slide - GameListener.LABEL_RECTS[12],
						208 - GameListener.LABEL_RECTS[15] - GameListener.LABEL_RECTS[13] - 1, 0);
				boxWidth += width - 54;
				left = 176 - GameListener.LABEL_RECTS[6] - (width - 54);
			}
		}
		// Centres the text in the box and adds the slide so the text moves with the box.
		int textX = left + (boxWidth - width >> 1);
		g.setClip(0, 0, 176, 208);
		return textX + slide;
	}

	public final void playSound(final int which) {
		if (this.soundMuted == 0) {
			soundPlayer.play(which);
		}
	}

	/**
	 * Entering screen 2 sets the label text slots first. All screen timers restart.
	 */
	public final void setState(final int screen) {
		sndCount = 0;
		if (screen == 2) {
			if (ballInHand <= 0) {
				if (this.frozen) {
					showLabel(180, 0);
				} else if (this.topDownView == 0) {
					showLabel(31, 0);
				}
			}
			showLabel(4, 1);
		}
		screenState = screen;
		screenTick = 0;
		this.menuTimer = 0;
		transitionTick = 0;
		slideX = 0;
	}

	/**
	 * Integer square root, returning 0 for negative n. Below 256 it reads SQRT_TABLE[n] >> 4
	 * directly. Larger n look up a shifted-down n, scale the entry back, refine it with one Newton
	 * step (two above 2^24), and step down by one if the square exceeds n. Every lookup index
	 * stays within 0..255.
	 */
	private static int sqrtFast(final int n) {
		if (n >= 65536) {
			if (n >= 16777216) {
				int r;
				if (n >= 268435456) {
					if (n >= 1073741824) {
						r = GameListener.SQRT_TABLE[n >> 24] << 8;
					} else {
						r = GameListener.SQRT_TABLE[n >> 22] << 7;
					}
				} else if (n >= 67108864) {
					r = GameListener.SQRT_TABLE[n >> 20] << 6;
				} else {
					r = GameListener.SQRT_TABLE[n >> 18] << 5;
				}
				int first;
				int second;
				if ((second = (first = r + 1 + n / r >> 1) + 1 + n / first >> 1) * second > n) {
					second--;
					return second;
				}
				return second;
			}
			int r;
			if (n >= 1048576) {
				if (n >= 4194304) {
					r = GameListener.SQRT_TABLE[n >> 16] << 4;
				} else {
					r = GameListener.SQRT_TABLE[n >> 14] << 3;
				}
			} else if (n >= 262144) {
				r = GameListener.SQRT_TABLE[n >> 12] << 2;
			} else {
				r = GameListener.SQRT_TABLE[n >> 10] << 1;
			}
			int refined;
			if ((refined = r + 1 + n / r >> 1) * refined > n) {
				refined--;
				return refined;
			}
			return refined;
		}
		if (n >= 256) {
			int r;
			if (n >= 4096) {
				if (n >= 16384) {
					r = GameListener.SQRT_TABLE[n >> 8] + 1;
				} else {
					r = (GameListener.SQRT_TABLE[n >> 6] >> 1) + 1;
				}
			} else if (n >= 1024) {
				r = (GameListener.SQRT_TABLE[n >> 4] >> 2) + 1;
			} else {
				r = (GameListener.SQRT_TABLE[n >> 2] >> 3) + 1;
			}
			if (r * r > n) {
				r--;
				return r;
			}
			return r;
		}
		if (n >= 0) {
			return GameListener.SQRT_TABLE[n] >> 4;
		}
		return 0;
	}

	/**
	 * Returns the root of the summed squared differences, in 16.16. Both points are first
	 * truncated to whole units, so (0, 0) to (3, 4) units gives 5 << 16, and points less than a
	 * unit apart can read 0.
	 */
	public static int distSquared(final int x1, final int y1, final int x2, final int y2) {
		int ax = x1 >> 16;
		int ay = y1 >> 16;
		int bx = x2 >> 16;
		int by = y2 >> 16;
		return sqrtFast((ay - by) * (ay - by) + (ax - bx) * (ax - bx)) << 16;
	}

	/**
	 * Returns a value from 0 to range - 1, taken from the magnitude of the remainder. A range of 0
	 * throws inside and yields 0.
	 */
	public final int randomInt(final int range) {
		int r;
		try {
			r = Math.abs(this.random.nextInt() % range);
		} catch (Exception e1) {
			r = 0;
		}
		return r;
	}

	/**
	 * Called once per paint. Presses collected since the last frame are applied, keyPressed takes
	 * the bits newly set this frame, and only then are releases applied. A press and a release
	 * landing in the same frame still count as a press for that frame.
	 */
	private void updateKeysPrev() {
		this.keyPrev = this.keyState;
		this.keyState |= this.keyPressBits;
		this.keyPressed = this.keyState & ~this.keyPrev;
		this.keyState &= ~this.keyReleaseBits;
		this.keyPressBits = 0;
		this.keyReleaseBits = 0;
	}

	/**
	 * Drops every held, new and pending key state, so nothing carries into the next paint.
	 */
	final void resetInput() {
		this.keyReleaseBits = 0;
		this.keyPressBits = 0;
		this.keyPrev = 0;
		this.keyPressed = 0;
		this.keyState = 0;
	}

	/**
	 * Maps a hardware key code to its bit in the key masks.
	 */
	private int keyToBits(final int keyCode) {
		int bit = 0;
		// Digits map to bits 0..9, so key 4 is 16 and key 6 is 64.
		if ((keyCode >= Canvas.KEY_NUM0) && (keyCode <= Canvas.KEY_NUM9)) {
			return 1 << keyCode - Canvas.KEY_NUM0;
		}
		switch (keyCode) {
		// The negative soft-key codes get fixed high bits.
		case -8:
			return 1048576;
		case -7:
			return 262144;
		case -6:
			return 131072;
		case Canvas.KEY_POUND:
			return 2048;
		case Canvas.KEY_STAR:
			return 1024;
		default: {
			int ga;
			// A key with no game action is matched directly against the action constants.
			if ((ga = this.getGameAction(keyCode)) == 0) {
				ga = keyCode;
			}
			switch (ga) {
			case Canvas.UP:
				bit = 8192;
				break;
			case Canvas.LEFT:
				bit = 65536;
				break;
			case Canvas.RIGHT:
				bit = 16384;
				break;
			case Canvas.DOWN:
				bit = 32768;
				break;
			case Canvas.FIRE:
				bit = 4096;
				break;
			default:
				break;
			}
			return bit;
		}
		}
	}

	/**
	 * Only collects the bit. updateKeysPrev applies it at the next paint.
	 */
	protected final void keyPressed(final int k) {
		this.keyPressBits |= this.keyToBits(k);
	}

	/**
	 * Only collects the bit. updateKeysPrev removes it from keyState at the next paint, after that
	 * frame's presses.
	 */
	protected final void keyReleased(final int k) {
		this.keyReleaseBits |= this.keyToBits(k);
	}

	/**
	 * Splits text into lines no wider than width pixels and stores them in loadedResults. With
	 * null text it loads message id and returns at once if that id is already wrapped. Free text
	 * always rewraps and clears the cached id. Lines break after the last space that fits, at each
	 * \n, and inside a word only when no space follows the line start. An exception ends wrapping
	 * with the lines made so far.
	 */
	public static void wrapText(String text, final int message, final int width) {
		if (text == null) {
			if (message == lastMsgId) {
				return;
			}
			lastMsgId = message;
			loadedResults = null;
			text = readText(message);
		} else {
			loadedResults = null;
			lastMsgId = -1;
		}
		final int length = text.length();
		loadedResults = new Vector();
		int startIndex = 0;
		int pos = 0;
		int i = text.indexOf("\n", 0);
		try {
			while (startIndex < length) {
				if (pos >= length) {
					loadedResults.addElement(text.substring(startIndex, pos));
					startIndex = length;
					continue;
				}
				int nextOff;
				if ((nextOff = text.indexOf(" ", pos)) == -1) {
					nextOff = length - 1;
				}
				if ((i != -1) && (nextOff > i)) {
					if (loader.measure(text.substring(startIndex, i)) > width) {
						loadedResults.addElement(text.substring(startIndex, pos - 1));
						startIndex = pos;
					}
					loadedResults.addElement(text.substring(startIndex, i));
					pos = startIndex = i + 1;
					i = text.indexOf("\n", startIndex);
					continue;
				}
				if (loader.measure(text.substring(startIndex, nextOff)) > width) {
					if (text.indexOf(" ", startIndex) == -1) {
						for (; loader.measure(text.substring(startIndex, nextOff)) > width; nextOff--) {
						}
						pos = nextOff + 1;
						loadedResults.addElement(text.substring(startIndex, pos));
						startIndex = pos;
						continue;
					}
					loadedResults.addElement(text.substring(startIndex, pos - 1));
					startIndex = pos;
					continue;
				}
				pos = nextOff + 1;
			}
			return;
		} catch (final Exception e) {
			return;
		}
	}

	/**
	 * Centres on x = 88 shifted by slideX, clipped to the band that starts at scope and runs
	 * height pixels down.
	 */
	public static void drawCentered(final Graphics g, final String str, final int y, final int scope, final int height) {
		g.setClip(0, scope, 176, height);
		loader.drawText(g, str, slideX + 88, y, 1, frenchLocale);
	}

	public static void drawTextBox(final Graphics g, final String str, final int x, final int y, final int scope,
			final int height) {
		g.setClip(0, scope, 176, height);
		loader.drawText(g, str, x, y, 0, frenchLocale);
	}

	/**
	 * Centred at x = 88 without changing the clip or applying slideX.
	 */
	public static void drawTextLine(final Graphics g, final String str, final int y) {
		loader.drawText(g, str, 88, y, 1, frenchLocale);
	}

	public static void drawTextRow(final Graphics g, final String str, final int x, final int y) {
		drawTextBox(g, str, x, y, 0, 208);
	}

	/**
	 * Loads a simple `short` array prefixed by its length.
	 */
	public static void loadShortTable(final String archivePath, final short[] array) {
		// The first short is the count, so array must hold at least that many entries. Errors
		// leave the array partly filled. On a Java SE host Runtime sits in a module that hides the
		// game's resources, so they are looked up from this class.
		DataInputStream stream = new DataInputStream(GameCanvas.class.getResourceAsStream(archivePath));
		// A missing resource makes the first read fail, which leaves the array untouched.
		try {
			final short length = stream.readShort();
			for (int i = 0; i < length; i++) {
				array[i] = stream.readShort();
			}
			stream.close();
			return;
		} catch (final Exception e1) {
			return;
		}
	}

	/**
	 * Loads a language's strings and locale information.
	 */
	public final void loadLocale(final String filename, final int locale) {
		try {
			// Only the low 15 bits pick the locale, and LOCALE_STRINGS must contain that index.
			localeCode = (byte) (locale & 0x7fff);
			String code = LOCALE_STRINGS[localeCode];
			if (code.compareTo("fr-FR") == 0) {
				frenchLocale = true;
			}
			InputStream resource = this.getClass().getResourceAsStream(filename + "." + code);
			InputStream in = resource;
			// When the file is missing, the code falls back between the two English codes. Any
			// other code retries the same name.
			if (resource == null) {
				if (code.compareTo("en-GB") == 0) {
					code = "en-US";
				} else if (code.compareTo("en-US") == 0) {
					code = "en-GB";
				}
				in = this.getClass().getResourceAsStream(filename + "." + code);
			}
			DataInputStream stream;
			int length;
			// The resource starts with an int length, and the loop keeps reading until that many
			// bytes are in textTable.
			textTable = new byte[length = (stream = new DataInputStream(in)).readInt()];
			int offset = 0;
			// Read the whole resource
			while ((offset += stream.read(textTable, offset, length - offset)) < length) {
			}
			stream.close();
		} catch (final Exception e1) {
		}
		// Built after the try, so readText always has a reader over the current textTable.
		dataReader = new DataInputStream(new ByteArrayInputStream(textTable));
	}

	/**
	 * For word i: rewind, skip to byte 4 * i, read an offset counted from just after that int,
	 * skip that many bytes plus 2 more, then read a string with readUTF (2-byte length, then the
	 * bytes). Returns null and prints a console line when the table is too short.
	 */
	public static String readText(int wordIndex) {
		try {
			wordIndex -= 0;
			dataReader.reset();
			dataReader.skip(wordIndex << 2);
			dataReader.skip(dataReader.readInt());
			dataReader.skip(2L);
			return dataReader.readUTF();
		} catch (final IOException e1) {
			System.out.println("Couldn't find word " + wordIndex + " " + e1);
			return null;
		}
	}

	/**
	 * Checks the JAD field "HO-Demo" and sets demo mode accordingly.
	 */
	final void checkDemoFlag() {
		// Demo mode is the default. A trimmed HO-Demo property whose hashCode equals a fixed value
		// turns it off. In demo mode the buy URL is looked up.
		GameCanvas.demoMode = true;
		String s;
		if ((s = Pool.midlet.getAppProperty("HO-Demo")) != null && s.trim().hashCode() == 1703977900) {
			GameCanvas.demoMode = false;
		}
		if (GameCanvas.demoMode) {
			checkUrl();
		}
	}

	/**
	 * Reads the buy setup and URL properties for the current locale. The link shows in the menu or
	 * on exit when a URL exists and the setup text contains "menu" or "exit". If a property is
	 * missing, the try fails quietly and both flags keep their earlier values.
	 */
	static void loadLabelsFlag() {
		final String lastCode = LOCALE_STRINGS[localeCode];
		try {
			final String con = Pool.midlet.getAppProperty("HO-BuySetup").toLowerCase();
			urlText = Pool.midlet.getAppProperty("HO-URL-" + lastCode);
			hasExitLink = urlText != null && urlText.length() > 0 && con.indexOf("exit") > -1;
			hasMenuLink = urlText != null && urlText.length() > 0 && con.indexOf("menu") > -1;
		} catch (final Exception ignored) {
		}
		extraData = hasMenuLink || hasExitLink;
		labelText = readText(195);
		String s;
		if ((s = Pool.midlet.getAppProperty("HO-Label-" + LOCALE_STRINGS[localeCode])) != null && s.length() > 0) {
			labelText = s;
		}
		if (labelText.indexOf("\\u") >= 0) {
			final StringBuffer buffer = new StringBuffer(labelText);
			int i = 0;
			final char[] a = new char[4];
			do {
				if (buffer.charAt(i++) == '\\' && buffer.charAt(i) == 'u') {
					buffer.getChars(i + 1, i + 5, a, 0);
					buffer.setCharAt(i - 1, (char) Integer.parseInt(new String(a), 16));
					buffer.delete(i, i + 5);
				}
			} while (i < buffer.length());
			labelText = buffer.toString();
		}
		// Labels are cut to 12 characters.
		if (labelText.length() > 12) {
			labelText = labelText.substring(0, 12);
		}
		// A menu link or demo mode gives menu 121 a seventh item. Otherwise it keeps the 6 set by
		// the pairs.
		if (extraData && hasMenuLink || demoMode) {
			menuItemCounts[121] = 7;
			return;
		}
		menuItemCounts[121] = 6;
	}

	/**
	 * Loads the locale's URL property, storing an empty string when it is missing, and reports
	 * whether one is set.
	 */
	private static boolean checkUrl() {
		urlText = Pool.midlet.getAppProperty("HO-URL-" + LOCALE_STRINGS[localeCode]);
		if (urlText == null) {
			urlText = "";
		}
		if (urlText.length() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Calls platformRequest to open the configured external URL.
	 */
	static boolean openUrl() {
		boolean good = false;
		try {
			// Returns the result of platformRequest, or false when it throws.
			good = Pool.midlet.platformRequest(urlText);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return good;
	}
}
