/*
 * Checks both ways out of the exit box, state 11. From the start menu, choosing the second option
 * returns to state 2. From the in-game menu, confirming the first option sets finished and ends
 * the loop thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void exitBoxReturnsOrEndsTheMidlet() throws Exception {
		Phone.start();
		Phone.waitFor(1, 5000);
		RaceGame game = Phone.game;
		Phone.press(Phone.FIRE);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(11, game.gameState);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(2, game.gameState);
		game.listIndex = 5;
		Phone.press(Phone.FIRE);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		assertEquals(2, game.gameState);

		// from the in-game menu, then confirm on the first choice
		game.goTo(10);
		game.listIndex = 2;
		Phone.press(Phone.FIRE);
		assertEquals(11, game.gameState);
		assertEquals(0, game.listIndex);
		Phone.press(Phone.FIRE);
		assertTrue(game.finished);
		Phone.loop.join(2000);
		assertFalse(Phone.loop.isAlive());
		// A null context, or the launcher's context, means the MIDlet is no longer running.
		assertTrue(MIDletBridge.getMIDletContext() == null || MIDletBridge.getMIDletContext().isLauncher());
	}
}
