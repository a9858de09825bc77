/*
 * Tests the start-menu entries on the game shared through Phone, each reached by menu, which jumps
 * to state 2 and fires on the given item. All tests run against one live game and one in-memory
 * record store, so records and saves written by one test remain for the next. Fresh RaceGame
 * instances read that store back to check what was saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenusTest {
	private final RaceGame game = Phone.game;

	private void menu(int item) {
		game.goTo(2);
		game.listIndex = item;
		Phone.press(Phone.FIRE);
	}

	static {
		try {
			Phone.start();
			Phone.waitFor(1, 5000);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void informationPagesScroll() throws Exception {
		menu(1);
		assertEquals(3, game.gameState);
		// The wait spans several 100 ms repaints, so drawText has set lineCount and visibleLines
		// for this page.
		Thread.sleep(300);
		assertTrue(BaseCanvas.lineCount > BaseCanvas.visibleLines);
		Phone.press(Phone.DOWN);
		// DOWN scrolls a whole page here, not a single line.
		assertEquals(BaseCanvas.visibleLines, BaseCanvas.scrollTop);
		Phone.press(Phone.UP);
		assertEquals(0, BaseCanvas.scrollTop);
		Phone.press(Phone.RIGHT);
		assertEquals(4, game.gameState);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(2, game.gameState);
	}

	@Test
	public void rankingShowsSavedRecordsAndAnyKeyReturns() throws Exception {
		game.raceRecordName[0] = "Ann";
		game.raceRecordScore[0] = 5000;
		game.saveRecords();
		RaceGame other = new RaceGame();
		assertEquals("Ann", other.raceRecordName[0]);
		assertEquals(5000, other.raceRecordScore[0]);
		menu(2);
		assertEquals(15, game.gameState);
		Phone.press('1');
		assertEquals(2, game.gameState);
	}

	@Test
	public void settingVolumeAndDeleteRecord() throws Exception {
		game.selectHome(2);
		menu(3);
		assertEquals(5, game.gameState);
		assertEquals(0, game.focus);
		Phone.press(Phone.RIGHT, 4);
		assertEquals(5, game.volume);
		// Seven LEFT presses end at 0, so the volume stops at zero.
		Phone.press(Phone.LEFT, 7);
		assertEquals(0, game.volume);
		Phone.press(Phone.DOWN);
		assertEquals(1, game.focus);
		Phone.press(Phone.LEFT);
		assertEquals(0, game.volume);
		assertTrue(game.optionsOpen);
		// No keeps the game
		Phone.press(Phone.FIRE);
		assertEquals(2, game.gameState);
		assertEquals(2, game.originIndex);
		game.jockeyRecords.addElement(new int[] { 0, 0, 0 });
		game.saveGame();
		game.leaveBarn = true;
		menu(3);
		// On the second row the first LEFT opens the delete choice and the second moves it off No,
		// so FIRE deletes the save.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT);
		assertTrue(game.isPaused);
		Phone.press(Phone.FIRE);
		assertEquals(2, game.gameState);
		assertEquals(-1, game.originIndex);
		assertFalse(game.leaveBarn);
		assertEquals(-1, new RaceGame().originIndex);
		// a new game saved before its first race holds none of the old game's races
		game.selectHome(0);
		game.saveGame();
		assertEquals(0, new RaceGame().jockeyRecords.size());
		// without a choice the setting returns where it came from
		menu(3);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(2, game.gameState);
	}

	@Test
	public void profileAsksNameWithoutGameAndStepsWonRaces() throws Exception {
		game.clearSelection();
		menu(4);
		assertEquals(6, game.gameState);
		game.selectHome(0);
		menu(4);
		assertEquals(16, game.gameState);
		Phone.press(Phone.DOWN);
		assertEquals(0, game.horseIndex);
		Phone.press(Phone.FIRE);
		assertEquals(2, game.gameState);

		// Only the two calls with 0 add win records, giving three jockey records but two wins.
		game.currentRace = 3;
		game.writeWrankRecord(0);
		game.raceDay = 4;
		game.writeWrankRecord(1);
		game.currentRace = 5;
		game.writeWrankRecord(0);
		assertEquals(3, game.jockeyRecords.size());
		assertEquals(2, game.winRecords.size());
		game.horseIndex = 0;
		game.goTo(7);
		game.listIndex = 1;
		Phone.press(Phone.FIRE);
		assertEquals(19, game.gameState);
		Phone.press(Phone.DOWN);
		// DOWN steps to the second win record, the one from race 5.
		assertEquals(5, ((int[]) game.winRecords.elementAt(game.horseIndex))[0]);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.UP);
		assertEquals(1, game.horseIndex);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(7, game.gameState);
	}
}
