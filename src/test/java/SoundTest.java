/*
 * Checks which MIDI file SoundPlayer loaded at each step: the opening, menu, cancel, race start,
 * racing and win. It does this by comparing the player's private buffer with the resource bytes. A
 * fresh SoundPlayer at volume 0 then shows that nothing is loaded.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import org.junit.Test;

public class SoundTest {
	/** The MIDI bytes SoundPlayer last loaded for a request (null when it loaded none). */
	private static byte[] lastLoaded(RaceGame game) throws Exception {
		// Reflection reads the private field, and setAccessible lifts the access check.
		Field f = SoundPlayer.class.getDeclaredField("soundData");
		f.setAccessible(true);
		return (byte[]) f.get(game.soundPlayer);
	}

	private static void assertLoaded(String name, RaceGame game) throws Exception {
		assertArrayEquals(BaseCanvas.loadBytes("/" + name + ".mid"), lastLoaded(game));
	}

	@Test
	public void soundsFollowTheGameAtTheSetVolume() throws Exception {
		Phone.start();
		RaceGame game = Phone.game;
		Phone.waitFor(1, 5000);
		assertLoaded("openning", game);
		Phone.press(Phone.FIRE);
		game.listIndex = 1;
		Phone.press(Phone.FIRE);
		assertLoaded("confirm", game);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(11, game.gameState);
		assertLoaded("cancel", game);

		game.selectHome(0);
		game.goTo(17);
		game.listIndex = 3;
		game.stage = 5;
		game.forceSpecial_Hint = false;
		Phone.press(Phone.FIRE);
		assertEquals(12, game.gameState);
		assertLoaded("beginrace", game);
		game.goTo(13);
		// The racing sound is checked only after a 3.5 s wait in state 13.
		Thread.sleep(3500);
		assertLoaded("racing", game);
		game.goTo(14);
		assertLoaded("win", game);

		// volume 0 plays nothing
		game.volume = 0;
		// A new player starts with no data, so a null buffer proves nothing was loaded.
		game.soundPlayer = new SoundPlayer();
		Phone.press(Phone.FIRE);
		assertNull(lastLoaded(game));
	}
}
