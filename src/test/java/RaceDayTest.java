/*
 * Plays one race day as the owner on the shared game: entering race 0, checking the generated
 * times, giving paddock commands, watching the race move, skipping to the end and settling prize
 * money by finishing place. The place is random, so both the prize branch and the no-prize branch
 * are checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceDayTest {
	@Test
	public void wholeRaceDayAsOwner() throws Exception {
		Phone.toOfficeMessageClosed();
		RaceGame game = Phone.game;
		Phone.press(Phone.FIRE);
		assertEquals(7, game.gameState);
		Phone.press(Phone.FIRE);
		assertEquals(20, game.gameState);
		assertEquals(0, game.currentRace);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		assertEquals(12, game.gameState);
		assertEquals(10000 - 2250, game.money);
		assertTrue(game.raceStarted);
		int runners = game.rivalCount + 1;
		assertEquals(runners, game.raceEntries.length);
		// every runner's time lies in its distance's range, stretched by the track
		int[] range = game.gradeRange(game.raceDistance);
		int track = game.oddsTable[game.trackIndex];
		for (int i = 0; i < runners; i++) {
			assertTrue(game.horseFinishTimes[i] >= range[0] * track / 100);
			assertTrue(game.horseFinishTimes[i] <= range[1] * track / 100);
		}
		Phone.press(Phone.FIRE);
		assertEquals(9, game.gameState);
		assertEquals("Command", game.menuLabels[0]);

		Phone.press(Phone.FIRE);
		assertEquals(25, game.gameState);
		Phone.press(Phone.DOWN, 2);
		Phone.press(Phone.FIRE);
		assertEquals(9, game.gameState);
		assertEquals(2, game.accelPhase);

		game.listIndex = 2;
		Phone.press(Phone.FIRE);
		assertEquals(24, game.gameState);
		Phone.press(Phone.RIGHT, 20);
		// Twenty presses stop at rivalCount - 1, so that is the top value of pauseTicks.
		assertEquals(game.rivalCount - 1, game.pauseTicks);
		Phone.press(Phone.FIRE);

		game.listIndex = 4;
		Phone.press(Phone.FIRE);
		assertEquals(13, game.gameState);
		Thread.sleep(3600);
		assertTrue(Phone.loop.started);
		assertTrue(Phone.loop.elapsedSeconds >= 0);
		// horseOrder[1][0] grows while the race runs, and the camera leaves its start at a fifth
		// of trackWidth.
		int leader = game.horseOrder[1][0];
		Thread.sleep(1200);
		assertTrue(game.horseOrder[1][0] > leader);
		assertTrue(game.camera[0] != BaseCanvas.trackWidth / 5);
		game.timeSkip = true;
		Phone.press('#');
		assertTrue(Phone.waitFor(14, 20000));
		assertEquals(1, game.jockeyRecords.size());
		// Index 2 of the record is the player's place, and finishOrder at that place is runner 0,
		// the player's horse.
		int place = ((int[]) game.jockeyRecords.elementAt(0))[2];
		assertEquals(0, game.finishOrder[place]);
		assertTrue(game.raceCommentary.length() > 0);

		assertTrue(game.forceSpecial_Hint);
		Phone.press(Phone.FIRE);
		assertFalse(game.forceSpecial_Hint);
		Phone.press(Phone.FIRE);
		int[] prize = { 750 * 625, 750 * 250, 750 * 125 };
		if (place < 3) {
			assertEquals(29, game.gameState);
			assertEquals(place, game.selectedSlot);
			assertEquals(10000 - 2250 + prize[place], game.money);
			Phone.press(Phone.FIRE);
		} else {
			assertEquals(10000 - 2250, game.money);
		}
		assertEquals(17, game.gameState);
		assertEquals(1, game.raceDay);
		assertEquals(null, game.raceEntries);
	}
}
