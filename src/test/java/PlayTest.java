/*
 * The tests share one Phone started once for the class. Before each test a game is started and the
 * loop is paused, so the helpers run the game by hand. keys feeds presses through the display and
 * then drains them with processEvents, step runs one physics frame and advances frameCounter, and
 * place and hit put the ball where a rule fires. Each test then checks score, messages and lamp
 * states against the rule it names.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Play and its rules. The game loop is held (as behind a menu) and its work done here one frame
 * at a time: the keys go through the emulator's display, then the game's own processEvents and
 * updatePhysics run, and the ball is placed on the table where a rule needs it.
 */
public class PlayTest {

	/**
	 * Started once in start and shared by every test, so each test begins on whatever the previous
	 * one left and relies on newGame to reset the table.
	 */
	static Phone phone;
	Object table;
	/**
	 * GameScreen's class, used to reach its static frameCounter and isqrt.
	 */
	Class<?> game;

	@BeforeClass
	public static void start() throws Exception {
		phone = Phone.attract();
	}

	@AfterClass
	public static void stop() {
		phone.stop();
	}

	@Before
	public void newGame() throws Exception {
		table = phone.startGame();
		game = phone.gameClass("GameScreen");
		// The pause stops the game loop so that only keys and step advance play. The 50 ms wait
		// lets any frame already running finish first.
		Phone.set(phone.screen, "paused", true);
		Thread.sleep(50);
		// With multiplier 1 the scores asserted below are base values. For example, a skill shot
		// reads 2000 plus 100 for the lane, 2100.
		Phone.set(table, "multiplier", 1);
		// A cooldown far below zero lets the first nudge of a test count as a fresh one.
		Phone.set(table, "nudgeCooldown", -256);
	}

	void keys(int... keys) {
		for (int key : keys)
			phone.press(key);
		phone.sync();
		// The paused loop no longer drains the game's event queue, so processEvents runs here.
		// keys() with no arguments still processes a key pressed or released directly on the
		// display.
		Phone.call(phone.screen, "processEvents");
	}

	void step() {
		Phone.call(table, "updatePhysics");
		// frameCounter is advanced by hand because the paused loop no longer does it. Timers such
		// as nightShiftEnd and lamp timeouts are measured against it.
		Phone.set(game, "frameCounter", frame() + 1);
	}

	int frame() {
		return Phone.getInt(game, "frameCounter");
	}

	void place(double x, double y) {
		// Positions are stored in 1/1024-pixel fixed point. place(40, 262) sets ballX to 40960 and
		// ballY to 268288, and both velocities are zeroed so only the next step moves the ball.
		Phone.set(table, "ballX", (int) (x * 1024));
		Phone.set(table, "ballY", (int) (y * 1024));
		Phone.set(table, "velocityX", 0);
		Phone.set(table, "velocityY", 0);
	}

	/** Rolls the ball over a target zone, from an open spot that rearms every zone. */
	void hit(int... zones) {
		for (int zone : zones) {
			// A step at the open spot (30, 130) comes first, so that a zone just hit can fire
			// again.
			place(30, 130);
			step();
			Object z = ((Object[]) Phone.get(table, "targets"))[zone];
			// Target bounds are read in fixed point and divided by 1024 back to pixels, putting
			// the ball on the zone's centre.
			place((Phone.getInt(z, "x") + Phone.getInt(z, "width") / 2) / 1024.0,
					(Phone.getInt(z, "y") + Phone.getInt(z, "height") / 2) / 1024.0);
			step();
		}
	}

	/** Shows the ball with fire, then pulls and lets go at once: the weakest launch. */
	void launch() {
		keys('5');
		phone.display.keyPressed('5');
		keys();
		phone.display.keyReleased('5');
		keys();
		// Letting go at once gives 60% of the full launch of -4096: -4096 * 60 / 100 is -2457 in
		// integer arithmetic.
		assertEquals(-4096 * 60 / 100, Phone.getInt(table, "velocityY"));
		assertTrue((Boolean) Phone.get(table, "running"));
	}

	Object lamp(int group, int i) {
		// lamps is grouped: group 0 holds the five top-lane lamps, and other groups hold the
		// ramps, taxi destinations, night shift and bumpers, as the tests use them.
		return ((Object[][]) Phone.get(table, "lamps"))[group][i];
	}

	int lampState(int group, int i) {
		// The tests read 0 as off, 1 as lit and 2 as flashing.
		return (Integer) Phone.call(lamp(group, i), "getState");
	}

	int score() {
		return Phone.getInt(table, "score");
	}

	int flippersUp() {
		// Builds a bitmask with bit f set when flipper sprite f is raised. Key '1' gives 5 (bits 0
		// and 2), '3' gives 10 (bits 1 and 3), and '2' gives 15 (all four).
		int up = 0;
		Object[] sprites = (Object[]) Phone.get(phone.screen, "flipperSprites");
		for (int f = 0; f < 4; f++)
			if (Phone.getInt(sprites[f], "state") == 1)
				up |= 1 << f;
		return up;
	}

	boolean padIs(int pad, int variant) {
		byte[] playfield = (byte[]) Phone.get(table, "playfield");
		byte[] tile = ((byte[][][]) Phone.get(table, "padTiles"))[pad][variant];
		int[] at = ((int[][]) Phone.get(table, "padTilePos"))[pad];
		// Compares the 18-row by 16-column block of the playfield at padTilePos with the pad's
		// tile variant. The playfield is 100 cells wide, so cell (x, y) is at y * 100 + x.
		for (int r = 0; r < 18; r++)
			for (int c = 0; c < 16; c++)
				if (playfield[(at[1] + r) * 100 + at[0] + c] != tile[r * 16 + c])
					return false;
		return true;
	}

	@Test
	public void theGameRunsAtAPaceAPersonCanFollow() throws Exception {
		Phone.set(phone.screen, "paused", false);
		int start = frame();
		Thread.sleep(1000);
		int frames = frame() - start;
		// Over one real second the loop must manage more than 20 frames and no more than 100.
		assertTrue(frames + " frames a second", frames > 20 && frames <= 100);
	}

	@Test
	public void firePullsThePlungerToItsStopAndLaunchesWithItsStrength() throws Exception {
		Phone.set(phone.screen, "paused", false);
		// '0' opens the pause menu and Continue returns to play, so the loop runs with the game
		// screen current and PLAYING.
		phone.press('0');
		phone.shows(Phone.get(phone.screen, "pauseMenu"));
		phone.command(Phone.get(phone.screen, "continueCommand"), phone.current());
		phone.shows(phone.screen);

		phone.press(Phone.FIRE);
		phone.waitFor("the ball shown", 2000, () -> !(Boolean) Phone.get(phone.screen, "ballReady"));
		assertTrue((Boolean) Phone.call(Phone.get(phone.screen, "ballSprite"), "isActive"));
		phone.display.keyPressed(Phone.FIRE);
		// Once the plunger reaches 275 it must stay there 200 ms later, so 275 is its stop.
		phone.waitFor("the full pull", 3000, () -> Phone.getInt(phone.screen, "plungerPosition") == 275);
		Thread.sleep(200);
		assertEquals(275, Phone.getInt(phone.screen, "plungerPosition"));
		// The loop is paused before release, so the launch is handled by keys() below and its
		// velocity can be read before any physics step runs.
		Phone.set(phone.screen, "paused", true);
		Thread.sleep(50);
		phone.display.keyReleased(Phone.FIRE);
		keys();
		assertEquals(-4096, Phone.getInt(table, "velocityY"));
		// A full pull launches at -4096 and leaves the plunger back at 265.
		assertEquals(265, Phone.getInt(phone.screen, "plungerPosition"));
		assertTrue((Boolean) Phone.get(table, "running"));
	}

	@Test
	public void flippersRiseKickTheBallAndFallBack() {
		launch();
		// (40, 262) puts the ball over the left flippers, so raising them kicks it right and up
		// and sets its row to 252.
		place(40, 262);
		phone.display.keyPressed('1');
		keys();
		assertEquals(5, flippersUp());
		assertTrue(padIs(0, 1) && padIs(2, 1) && padIs(1, 0) && padIs(3, 0));
		assertTrue(Phone.getInt(table, "velocityX") > 0 && Phone.getInt(table, "velocityY") < -1000);
		assertEquals(252 << 10, Phone.getInt(table, "ballY"));
		assertEquals("the kick's square root, in 4-bit fixed point", 64, Phone.call(game, "isqrt", 16));
		phone.display.keyReleased('1');
		keys();
		assertEquals(0, flippersUp());
		assertTrue(padIs(0, 0) && padIs(2, 0));

		place(60, 262);
		phone.display.keyPressed('3');
		keys();
		assertEquals(10, flippersUp());
		assertTrue(Phone.getInt(table, "velocityX") < 0 && Phone.getInt(table, "velocityY") < -1000);
		phone.display.keyReleased('3');
		phone.display.keyPressed('2');
		keys();
		assertEquals(15, flippersUp());
		assertTrue(padIs(0, 1) && padIs(1, 1) && padIs(2, 1) && padIs(3, 1));
		phone.display.keyReleased('2');
		keys();
		assertEquals(0, flippersUp());
		assertTrue(padIs(0, 0) && padIs(1, 0) && padIs(2, 0) && padIs(3, 0));

		// With multiplier 2, the key sequence below pays 10000 doubled, 20000.
		Phone.set(table, "multiplier", 2);
		int before = score();
		keys('7', '2', '6', '7', '3');
		assertEquals(before + 20000, score());
		assertTrue(phone.messages().contains("+20000|"));
	}

	@Test
	public void theBallBouncesOffAWallBeforeItsCentreReachesItAndOutOfACornerTheWayItCame() {
		launch();
		place(30, 6);
		Phone.set(table, "velocityY", -1000);
		int top = 99;
		// The ball starts at row 6 moving up at -1000. Because it bounces before its centre
		// reaches the wall's lowest row, the highest row it reaches is 3.
		for (int i = 0; i < 20; i++) {
			step();
			top = Math.min(top, Phone.getInt(table, "ballY") >> 10);
		}
		assertEquals("the wall's lowest row is 2", 3, top);
		assertTrue(Phone.getInt(table, "velocityY") > 0);

		// the square corner of row 245's ceiling and column 83's wall, met along its diagonal (gravity
		// takes velocityY to -2048 before the bounce)
		place(85.5, 247.5);
		Phone.set(table, "velocityX", -2048);
		Phone.set(table, "velocityY", -2056);
		step();
		assertTrue(Phone.getInt(table, "velocityX") > 0);
		// Equal, positive velocities after the bounce mean the ball left the corner along the same
		// diagonal it came in on.
		assertEquals(Phone.getInt(table, "velocityX"), Phone.getInt(table, "velocityY"));
	}

	@Test
	public void aSecondQuickNudgeWarnsAndAThirdTilts() {
		int v = Phone.getInt(table, "velocityX");
		// Before launch an arrow only works the plunger, so velocityX must not change.
		keys(Phone.LEFT);
		assertEquals("an arrow pulls the plunger while the ball waits", v, Phone.getInt(table, "velocityX"));
		launch();
		v = Phone.getInt(table, "velocityX");
		keys(Phone.LEFT);
		// The first nudge pushes velocityX down by at least 192 and gives no message. The second,
		// within the cooldown, warns, and the third tilts.
		assertTrue(Phone.getInt(table, "velocityX") <= v - 192);
		assertEquals("", phone.messages());
		keys(Phone.RIGHT);
		assertEquals("WARNING!|", phone.messages());
		assertFalse((Boolean) Phone.get(table, "tilted"));
		keys(Phone.UP);
		assertTrue((Boolean) Phone.get(table, "tilted"));
		assertTrue(phone.messages().endsWith("TILT!|"));
		for (Object[] group : (Object[][]) Phone.get(table, "lamps"))
			for (Object lamp : group)
				assertFalse((Boolean) Phone.call(lamp, "isActive"));

		// While tilted the flippers must not rise and the targets must pay nothing.
		phone.display.keyPressed('1');
		keys();
		assertEquals(0, flippersUp());
		int before = score();
		hit(25, 26, 27);
		assertEquals(before, score());

		// Draining at row 290 costs the ball, 3 lives to 2, and clears the tilt.
		place(50, 290);
		step();
		assertFalse((Boolean) Phone.get(table, "tilted"));
		assertEquals(2, Phone.getInt(table, "lives"));
	}

	@Test
	public void theTopLanesPayTheSkillShotRotateWithTheFlippersAndRaiseTheMultiplier() {
		launch();
		int flashing = -1;
		for (int i = 0; i < 5; i++)
			if (lampState(0, i) == 2)
				flashing = i;
		assertTrue(flashing >= 0);
		// Top-lane zones are 2 to 6, one for each lamp in group 0, so 2 + flashing is the lit
		// lane.
		hit(2 + flashing);
		assertEquals("SKILL SHOT|+2000|", phone.messages());
		assertEquals(2100, score());
		assertEquals(1, lampState(0, flashing));

		keys('1');
		// '1' moves the lit lanes one place left, so lane flashing goes to (flashing + 4) % 5, and
		// '3' moves them back.
		assertEquals(1, lampState(0, (flashing + 4) % 5));
		assertEquals(0, lampState(0, flashing));
		keys('3');
		assertEquals(1, lampState(0, flashing));

		for (int i = 0; i < 5; i++)
			if (i != flashing)
				hit(2 + i);
		// Lighting all five lanes raises the multiplier to 2, lights lamp (8, 0), pays 10000 and
		// clears the lanes.
		assertEquals(2, Phone.getInt(table, "multiplier"));
		assertEquals(1, lampState(8, 0));
		assertTrue(phone.messages().endsWith("MULTIPLIER 2X|+10000|"));
		for (int i = 0; i < 5; i++)
			assertEquals(0, lampState(0, i));
	}

	@Test
	public void carLightsTheRampWhoseSequenceInItsWindowPaysANewCar() {
		launch();
		hit(16, 17, 18);
		assertTrue(phone.messages().endsWith("GET CAR|+1000|"));
		// GET CAR sets ramp lamp (5, 0) flashing. Zones 10 to 12 then count only inside a time
		// window.
		assertEquals(2, lampState(5, 0));
		assertEquals(0, lampState(1, 0));

		int before = score();
		hit(10, 11);
		// 512 extra frames between zones 11 and 12 put the last hit outside the window. The score
		// stays put, which shows the zones pay nothing on their own.
		Phone.set(game, "frameCounter", frame() + 512);
		hit(12);
		assertEquals("too late: nothing", before, score());

		hit(10, 11, 12);
		assertTrue(phone.messages().endsWith("NEW CAR|+1000|"));
		assertEquals(before + 1000, score());
		assertEquals(1, lampState(6, 0));
		// lampState reads frameCounter directly, so moving it on 1501 frames is enough to see the
		// ramp lamp time out without a step.
		Phone.set(game, "frameCounter", frame() + 1501);
		assertEquals("the ramp lamp goes out", 0, lampState(5, 0));
	}

	@Test
	public void theTaxiPicksUpAClientOnTheOrbitEitherWayAndAHoleHoldsThenPaysTheRide() throws Exception {
		launch();
		hit(13, 14, 15);
		// The orbit, zones 13 to 15, pays nothing until the taxi lamp is lit by zones 23 and 24.
		assertEquals("no client without the taxi lamp", 0, score());
		hit(23, 24);
		assertTrue(phone.messages().endsWith("PICK UP|+2000|"));
		assertEquals(2, lampState(5, 1));

		// Going round the orbit with a client pays 4000, puts out lamp (5, 1) and sets one
		// destination lamp in (5, 2..4) flashing.
		hit(13, 14, 15);
		assertEquals(0, lampState(5, 1));
		assertTrue(phone.messages().endsWith("+4000|"));
		int dest = -1;
		for (int i = 2; i < 5; i++)
			if (lampState(5, i) == 2)
				dest = i;
		assertTrue(dest >= 2);

		// holes 0, 2 and 3, whose lamps are 2, 3 and 4
		int[][] holes = {{5, 50}, {76, 125}, {5, 197}};
		int before = score();
		place(holes[dest - 2][0], holes[dest - 2][1]);
		step();
		assertTrue(phone.messages().endsWith("THANKS!|+5000|"));
		// The hole pays 200 itself plus 5000 for the ride.
		assertEquals(before + 200 + 5000, score());
		assertEquals(0, lampState(5, dest));
		Object hole = Phone.get(table, "lastHole");
		int x = Phone.getInt(hole, "holdX");
		int vx = Phone.getInt(table, "velocityX");
		assertEquals(x, Phone.getInt(table, "ballX"));
		// The hole still holds the ball after 500 ms. After 1100 ms it releases the ball, which
		// moves one and a half times its exit velocity in a single step.
		Thread.sleep(500);
		step();
		assertEquals("held", x, Phone.getInt(table, "ballX"));
		Thread.sleep(600);
		step();
		assertEquals("released with its exit speed", x + vx + (vx >> 1), Phone.getInt(table, "ballX"));

		// The same ride round the orbit in the other direction must pay as well.
		hit(23, 24, 15, 14, 13);
		assertTrue(phone.messages().endsWith("+4000|"));
		assertEquals(0, lampState(5, 1));
	}

	@Test
	public void niteStartsANightShiftThatDoublesScoresUntilItEnds() {
		launch();
		hit(19, 20, 21, 22);
		assertTrue(phone.messages().endsWith("NIGHTSHIFT|2 X SCORES|"));
		for (int i = 0; i < 4; i++)
			assertEquals(2, lampState(2, i));
		int end = Phone.getInt(table, "nightShiftEnd");
		// The night shift lasts 1999 frames from the frame on which it starts.
		assertEquals(frame() + 1999, end);
		int before = score();
		hit(25);
		// During the shift zone 25 pays 200, its base 100 doubled.
		assertEquals(before + 200, score());

		// One frame past nightShiftEnd, a step ends the shift, resets the field to -1 and returns
		// zones to their base 100.
		Phone.set(game, "frameCounter", end + 1);
		step();
		assertTrue(phone.messages().endsWith("SHIFT ENDS|"));
		assertEquals(-1, Phone.getInt(table, "nightShiftEnd"));
		assertEquals(0, lampState(2, 0));
		before = score();
		hit(26);
		assertEquals(before + 100, score());
	}

	@Test
	public void gasTheLongRideAndTheRoundBumpersPay() {
		launch();
		hit(25, 26, 27);
		assertTrue(phone.messages().endsWith("MORE GAS|+3000|"));
		assertEquals(0, lampState(4, 0));
		// 3300 is 3000 for MORE GAS plus 100 for each of the three zones.
		assertEquals(3300, score());

		hit(7, 8, 9);
		assertTrue(phone.messages().endsWith("LONG RIDE!|+1000|"));
		assertEquals(1, lampState(7, 0));
		// 4300 is the long-ride bonus alone, so zones 7 to 9 pay nothing themselves.
		assertEquals(4300, score());

		// The ball is dropped onto a round bumper moving down at 1500. It is stepped until it
		// turns, at most 10 frames, and the bumper pays 10.
		place(46, 107);
		Phone.set(table, "velocityY", 1500);
		for (int i = 0; i < 10 && Phone.getInt(table, "velocityY") > 0; i++)
			step();
		assertTrue("kicked back up", Phone.getInt(table, "velocityY") < -1000);
		assertEquals(4310, score());
		assertEquals(1, lampState(9, 2));
		// Four frames later the bumper's lamp (9, 2) has gone out, read straight from
		// frameCounter.
		Phone.set(game, "frameCounter", frame() + 4);
		assertEquals("the bumper's lamp goes out", 0, lampState(9, 2));
	}

	@Test
	public void extraBallsAtAHundredAndTwoHundredThousandAndTheLastBallEndsTheGame() {
		launch();
		// 99900 plus zone 25's 100 makes exactly 100000, which gives the extra ball and names
		// 200000 as the next threshold.
		Phone.set(table, "score", 99900);
		hit(25);
		assertEquals(4, Phone.getInt(table, "lives"));
		assertTrue(phone.messages().endsWith("EXTRA BALL!|NEXT ONE AT|200000|"));
		Phone.set(table, "score", 199900);
		hit(26);
		assertEquals(5, Phone.getInt(table, "lives"));

		// With one life left, draining ends the game and the message shows the final score of
		// 200000.
		Phone.set(table, "lives", 1);
		place(50, 290);
		step();
		assertTrue((Boolean) Phone.get(table, "gameOver"));
		assertTrue(phone.messages().endsWith("GAME OVER|200000|"));
	}
}
