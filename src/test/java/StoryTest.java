/*
 * Tests the story stages on the shared game, where each event raises forceSpecial_Hint and one
 * FIRE press clears it. Before each test any pending race is cleared and horseRank is set to 0, so
 * no random offer interferes. The tests set stage, raceEventStage and related fields directly,
 * then call goTo or prepareRace to fire the event.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class StoryTest {
	private RaceGame game;

	@BeforeClass
	public static void newGameShowsTheFirstMessage() throws Exception {
		Phone.toOffice();
		assertEquals(17, Phone.game.gameState);
		assertTrue(Phone.game.forceSpecial_Hint);
		assertEquals(0, Phone.game.stage);
		Phone.press(Phone.FIRE);
		assertFalse(Phone.game.forceSpecial_Hint);
	}

	@Before
	public void game() {
		game = Phone.game;
		game.nextRace = -1;
		game.horseRank = 0; // no random special-race offers below class 3
		game.forceSpecial_Hint = false;
	}

	@Test
	public void stageAdvancesAfterItsEvent() {
		game.stage = 3;
		game.raceEventStage = 0;
		game.prizeEarned = 3950;
		game.ratingSum = 3;
		game.ratingMax = 3;
		// With a full rating of 3 of 3, entering state 26 starts stage 3's event. Its two messages
		// take raceEventStage to 3 and return to state 8, and the next week moves on to stage 4.
		game.goTo(26);
		assertEquals(1, game.raceEventStage);
		assertTrue(game.forceSpecial_Hint);
		Phone.press(Phone.FIRE);
		assertEquals(3, game.raceEventStage);
		Phone.press(Phone.FIRE);
		assertEquals(8, game.gameState);
		game.prepareRace(true);
		assertEquals(4, game.stage);
		assertEquals(0, game.raceEventStage);
		assertTrue(game.forceSpecial_Hint);
	}

	@Test
	public void specialRaceOfferDeclinedThenAccepted() {
		game.horseRank = 3;
		game.stage = 4;
		game.raceEventStage = 0;
		for (int answer = 0; answer < 2; answer++) {
			game.nextRace = -1;
			// Offers are random, so the week is repeated up to 200 times until one is pending.
			for (int i = 0; i < 200 && !game.offerPending; i++) {
				game.prepareRace(false);
			}
			assertTrue(game.offerPending);
			int race = game.nextRace;
			assertTrue(race >= 7 && game.horseData[race][1] == 3);
			Phone.press(answer == 0 ? Phone.RIGHT : Phone.LEFT);
			Phone.press(Phone.FIRE);
			assertFalse(game.offerPending);
			// Declining with RIGHT marks the race 2 and leaves nextRace at -1; accepting with LEFT
			// marks it 1 and sets nextRace.
			assertEquals(answer == 0 ? 2 : 1, game.horseLocations[race]);
			assertEquals(answer == 0 ? -1 : race, game.nextRace);
		}
		// the accepted race is the one entered, at twice its prize
		int race = game.nextRace;
		game.money = 100000;
		game.goTo(7);
		Phone.press(Phone.FIRE);
		assertEquals(race, game.currentRace);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		// An accepted race costs twice horseData[race][3]: a value of 2000 takes 4000.
		assertEquals(100000 - game.horseData[race][3] * 2, game.money);
	}

	@Test
	public void challengeRaceSetsTheRival() {
		game.horseRank = 3;
		// a random special-race offer may come first: take the week again until the challenge comes
		for (int i = 0; i < 50 && game.stage != 7; i++) {
			game.nextRace = -1;
			game.offerPending = false;
			game.stage = 6;
			game.raceEventStage = 1;
			game.prepareRace(true);
		}
		assertEquals(7, game.stage);
		assertEquals(7, game.nextRace);
		assertTrue(game.forceSpecial_Hint);
		Phone.press(Phone.FIRE);
		game.goTo(20);
		game.enteredRace = true;
		Phone.press(Phone.FIRE);
		assertEquals(12, game.gameState);
		// The rival is whichever of the first two finishers is not runner 0.
		int rival = game.finishOrder[game.finishOrder[0] == 0 ? 1 : 0];
		assertEquals("Speedone", game.horseNames[rival]);
		assertEquals("Jack Smith", game.ownerNames[rival]);
	}

	@Test
	public void endOfGameEntersTheRanking() {
		game.playerName = "Finisher";
		game.prizeMoney = 123456;
		game.stage = 19;
		game.raceEventStage = 2;
		game.saveGame();
		game.goTo(14);
		assertTrue(game.forceSpecial_Hint);
		Phone.press(Phone.FIRE);
		assertEquals(24, game.stage);
		assertEquals(14, game.gameState);
		Phone.press(Phone.FIRE);
		assertEquals(15, game.gameState);
		// Reaching the ranking enters the player's name and clears the origin, and a fresh
		// RaceGame reads both back from the store.
		assertEquals("Finisher", game.raceRecordName[0]);
		assertEquals(-1, game.originIndex);
		RaceGame next = new RaceGame();
		assertEquals("Finisher", next.raceRecordName[0]);
		assertEquals(123456, next.raceRecordScore[0]);
		assertEquals(-1, next.originIndex);
	}
}
