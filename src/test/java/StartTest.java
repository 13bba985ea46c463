/*
 * Checks the attract loop without any input. After loading, the game screen shows the Start and
 * Menu commands, then the demo starts on its own, launches a ball within 2 s, and raises a flipper
 * within a minute by itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class StartTest {

	@Test
	public void loadsThenShowsHighScoresThenPlaysTheDemoByItself() throws Exception {
		final Phone phone = Phone.attract();
		try {
			assertEquals(phone.screen, phone.current());
			Vector commands = phone.commands(phone.current());
			assertTrue(commands.contains(Phone.get(phone.screen, "startCommand")));
			assertTrue(commands.contains(Phone.get(phone.screen, "menuCommand")));

			phone.waitFor("the demo", 10000, () -> phone.state() == Phone.DEMO);
			final Object table = phone.table();
			phone.waitFor("the demo's launch", 2000, () -> (Boolean) Phone.get(table, "running"));
			final Object[] flippers = (Object[]) Phone.get(phone.screen, "flipperSprites");
			phone.waitFor("a flipper raised by the demo", 60000, () -> {
				for (Object flipper : flippers)
					if (Phone.getInt(flipper, "state") == 1)
						return true;
				return false;
			});
		} finally {
			phone.stop();
		}
	}
}
