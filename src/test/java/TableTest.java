/*
 * Plays one ball through the real game loop: a full plunger pull launches it, the lane gate closes
 * behind it, and the loop runs until the ball drains. While the ball runs, the lowest column it
 * reached is tracked. A drain must cost a life, show CRASH and put the next ball back on the
 * plunger at column 96.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TableTest {

	@Test
	public void aLaunchedBallClosesTheLaneGateRollsAboutTheTableAndDrains() throws Exception {
		final Phone phone = Phone.attract();
		try {
			final Object table = phone.startGame();
			assertEquals(3, Phone.getInt(table, "lives"));
			phone.press('5');
			phone.display.keyPressed('5');
			phone.waitFor("the plunger pulled", 5000, () -> Phone.getInt(phone.screen, "plungerPosition") == 275);
			phone.display.keyReleased('5');
			phone.waitFor("the launch", 2000, () -> (Boolean) Phone.get(table, "running"));

			final Object gate = ((Object[]) Phone.get(table, "walls"))[0];
			phone.waitFor("the lane gate closing behind the ball", 2000, () -> (Boolean) Phone.get(gate, "active"));
			final byte[] playfield = (byte[]) Phone.get(table, "playfield");
			// the gate's bar now stands across the lane, below the ball
			assertEquals(1, playfield[257 * 100 + 95]);

			// The lowest column seen is kept in an array so the lambda can update it. It starts at
			// 99.
			final int[] left = {99};
			phone.waitFor("the ball to drain", 120000, () -> {
				if ((Boolean) Phone.get(table, "running"))
					left[0] = Math.min(left[0], Phone.getInt(table, "ballX") >> 10);
				return Phone.getInt(table, "lives") == 2;
			});
			assertTrue(phone.messages().startsWith("CRASH|"));
			assertTrue("the ball stayed in the lane", left[0] < 60);
			assertFalse((Boolean) Phone.get(table, "running"));
			// The next ball sits 2560 fixed-point units, two and a half rows, above row 265.
			phone.waitFor("the next ball on the plunger", 2000, () -> Phone.getInt(table, "ballY") == (265 << 10) - 2560);
			assertEquals(96 << 10, Phone.getInt(table, "ballX"));
		} finally {
			phone.stop();
		}
	}
}
