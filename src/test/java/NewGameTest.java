/*
 * Follows a new game from the splash through name entry, origin choice and the office. It then
 * proves the save by loading it into a second RaceGame and continuing from Game Start. The name
 * box is a separate screen, so commands are sent by calling commandAction directly, and the test
 * sleeps before checking which screen is current.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class NewGameTest {
	@Test
	public void newGameSavedAndContinued() throws Exception {
		Phone.start();
		RaceGame game = Phone.game;
		assertTrue(Phone.waitFor(1, 5000));
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertEquals(6, game.gameState);
		Phone.press(Phone.FIRE);
		assertTrue(game.nameInputOpen);
		Thread.sleep(300);
		assertSame(game.nameBox, Display.getDisplay(Phone.midlet).getCurrent());
		assertEquals("Alex", game.nameBox.getString());

		game.nameBox.setString("Rider");
		Phone.loop.commandAction(game.okCommand, game.nameBox);
		assertEquals(18, game.gameState);
		assertEquals("Rider", game.playerName);
		Thread.sleep(300);
		assertSame(Phone.screen, Display.getDisplay(Phone.midlet).getCurrent());

		// BACK returns to the name screen; CANCEL keeps the name, a blank name gives Alex
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(6, game.gameState);
		Phone.press(Phone.FIRE);
		game.nameBox.setString("Other");
		Phone.loop.commandAction(game.cancelCommand, game.nameBox);
		assertEquals("Rider", game.playerName);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.press(Phone.FIRE);
		// Spaces, a bar and a newline alone count as a blank name.
		game.nameBox.setString(" |\n");
		Phone.loop.commandAction(game.okCommand, game.nameBox);
		assertEquals("Alex", game.playerName);

		// RIGHT moves to origin 1, whose name and starting prize are checked below.
		Phone.press(Phone.RIGHT);
		assertEquals(1, game.originIndex);
		Phone.press(Phone.FIRE);
		assertEquals(2, game.gameState);
		assertEquals("Local Residence", game.originName);
		assertEquals(3500, game.prizeEarned);
		Phone.press(Phone.FIRE);
		assertEquals(17, game.gameState);
		assertTrue(game.forceSpecial_Hint);
		Phone.press(Phone.FIRE);
		assertFalse(game.forceSpecial_Hint);

		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(10, game.gameState);
		Phone.press(Phone.FIRE);
		assertEquals(17, game.gameState);

		// a week passes (saved), then a new RaceGame loads the save and Game Start continues it
		game.money = 7777;
		game.prepareRace(true);
		int week = game.raceDay;
		RaceGame loaded = new RaceGame();
		assertTrue(loaded.leaveBarn);
		assertEquals("Alex", loaded.playerName);
		assertEquals(1, loaded.originIndex);
		assertEquals(7777, loaded.money);
		// Swapping the loaded game into the canvas and the loop, and pointing it back at them,
		// makes later presses drive the loaded game.
		loaded.canvas = Phone.screen;
		loaded.view = Phone.loop;
		loaded.midlet = Phone.midlet;
		Phone.screen.game = loaded;
		Phone.loop.state = loaded;
		loaded.goTo(2);
		// With leaveBarn set, Game Start goes straight to the office in the same week instead of
		// asking for a name.
		Phone.press(Phone.FIRE);
		assertEquals(17, loaded.gameState);
		assertEquals(week, loaded.raceDay);
		assertFalse(loaded.isLocked);
	}
}
