/*
 * Checks that the splash holds state 0 for about 2 s, then reaches state 1 with loaded set. Any
 * key then opens the start menu, whose six entries RIGHT cycles through and LEFT wraps back from
 * the first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void splashThenPressAnyKeyThenStartMenu() throws Exception {
		Phone.start();
		Thread.sleep(2000);
		assertEquals(0, Phone.game.gameState);
		assertTrue(Phone.waitFor(1, 3000));
		assertTrue(Phone.game.loaded);
		Phone.press('7');
		assertEquals(2, Phone.game.gameState);
		String[] seen = new String[6];
		for (int i = 0; i < 6; i++) {
			seen[i] = Phone.game.statusMenuTexts[Phone.game.listIndex];
			Phone.press(Phone.RIGHT);
		}
		assertEquals("Game Start,Information,Ranking,Setting,Profile,Exit", String.join(",", seen));
		assertEquals(0, Phone.game.listIndex);
		Phone.press(Phone.LEFT);
		assertEquals("Exit", Phone.game.statusMenuTexts[Phone.game.listIndex]);
		assertFalse(Phone.game.isLocked);
	}
}
