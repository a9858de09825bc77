/*
 * Drives the betting screens by key presses on the one game that Phone shares. The class setup
 * reaches the office once, and atOffice resets stage, money and state 17 before each test, so no
 * test depends on another's spending. The helpers chain together: toBetBoard walks the menus, bet
 * picks a horse and a stake, and startRace and finishRace run the race through to its result,
 * state 30.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class BettingTest {
	private RaceGame game;

	@BeforeClass
	public static void newGame() throws Exception {
		Phone.toOfficeMessageClosed();
	}

	@Before
	public void atOffice() {
		game = Phone.game;
		game.stage = 5;
		// A set hint would take the next FIRE press, so clearing it lets the helpers' first FIRE
		// reach the menu.
		game.forceSpecial_Hint = false;
		game.money = 10000;
		game.goTo(17);
	}

	/** Office → Racecourse → race card → paddock → bet board. */
	private void toBetBoard() {
		game.listIndex = 3;
		Phone.press(Phone.FIRE);
		assertEquals(12, game.gameState);
		Phone.press(Phone.FIRE);
		assertEquals(9, game.gameState);
		assertEquals("Information", game.menuLabels[0]);
		game.listIndex = 2;
		Phone.press(Phone.FIRE);
		assertEquals(23, game.gameState);
	}

	/** Picks horse h and the stake at index amount, then confirms. */
	private void bet(int h, int amount) {
		// Pressing RIGHT h times lands on horse h, as the chosenHorse check in the winning test
		// shows; stake index 1 gives a bet of 1000.
		Phone.press(Phone.RIGHT, h);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT, amount);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
	}

	private void startRace() {
		game.listIndex = 3;
		Phone.press(Phone.FIRE);
		assertEquals(13, game.gameState);
	}

	/** Skips to the finish and goes on to the bet result. */
	private void finishRace() throws Exception {
		game.timeSkip = true;
		Phone.press('#');
		assertTrue(Phone.waitFor(14, 20000));
		if (game.forceSpecial_Hint) {
			Phone.press(Phone.FIRE);
		}
		Phone.press(Phone.FIRE);
		assertEquals(30, game.gameState);
	}

	@Test
	public void refusalsAndCancel() {
		toBetBoard();
		Phone.press(Phone.DOWN, 2);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		assertTrue(game.message.startsWith("Fail to bet"));
		Phone.press(Phone.FIRE);
		assertNull(game.message);
		Phone.press(Phone.UP, 2);
		game.money = 5000;
		bet(1, 0);
		assertEquals("Sorry! You don't get enough money!", game.message);
		assertEquals(23, game.gameState);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(28, game.gameState);
		Phone.press(Phone.FIRE);
		assertEquals(23, game.gameState);
		Phone.press('0');
		assertEquals(9, game.gameState);
		assertEquals(0, game.betAmount);
		assertEquals(-1, game.chosenHorse);
	}

	@Test
	public void winningBetPaysStakeTimesOdds() throws Exception {
		toBetBoard();
		// finishOrder is known before the race, so this bets on the horse that will win. The
		// payout is stake × odds / 100: odds of 250 give 1000 × 250 / 100 = 2500, so money ends at
		// 9000 + 2500.
		int winner = game.finishOrder[0];
		int odds = game.raceEntries[winner][2];
		bet(winner, 1);
		assertEquals(9, game.gameState);
		assertEquals(winner, game.chosenHorse);
		assertEquals(1000, game.betAmount);
		startRace();
		finishRace();
		assertEquals(10000, game.previousMoney + 1000);
		assertEquals(9000 + 1000 * odds / 100, game.money);
		int week = game.raceDay;
		Phone.press(Phone.FIRE);
		assertEquals(17, game.gameState);
		assertEquals(week + 1, game.raceDay);
	}

	@Test
	public void losingBetPaysNothingAndSpectatorFollowsRunners() throws Exception {
		toBetBoard();
		bet(game.finishOrder[1], 3);
		startRace();
		Phone.press(Phone.DOWN);
		assertEquals(0, game.raceSeed);
		// The first DOWN came before any effect on raceSeed; this waits up to 100 × 100 ms for
		// progress to pass a quarter of horseSpacing, after which DOWN moves it.
		for (int i = 0; i < 100 && Phone.screen.progress < Phone.screen.horseSpacing / 4; i++) {
			Thread.sleep(100);
		}
		Phone.press(Phone.DOWN);
		assertEquals(1, game.raceSeed);
		// Two UP presses from 1 pass 0 and wrap to rivalCount, the last runner.
		Phone.press(Phone.UP, 2);
		assertEquals(game.rivalCount, game.raceSeed);
		finishRace();
		assertEquals(10000 - 10, game.money);
	}
}
