/*
 * Covers the stable and office actions on the shared game, with each test starting from state 17:
 * buying the upgrade, the training mini-game, a week's rest and the horse record screen. The
 * training test sets horse positions by hand with gameRunning off, so its key presses meet known
 * values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class StableTest {
	private RaceGame game;

	@BeforeClass
	public static void newGame() throws Exception {
		Phone.toOfficeMessageClosed();
	}

	@Before
	public void atOffice() {
		game = Phone.game;
		game.goTo(17);
	}

	@Test
	public void shippenUpgradeNeedsMoney() {
		game.listIndex = 1;
		Phone.press(Phone.FIRE);
		assertEquals(8, game.gameState);
		Phone.press(Phone.FIRE);
		assertEquals(21, game.gameState);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		assertEquals("Sorry! You don't get enough money!", game.message);
		assertEquals(0, game.trainingLevel);
		Phone.press(Phone.FIRE);
		assertNull(game.message);
		// With 600000 the upgrade goes through and leaves 100000, so it costs 500000.
		game.money = 600000;
		Phone.press(Phone.FIRE);
		assertEquals(8, game.gameState);
		assertEquals(1, game.trainingLevel);
		assertEquals(100000, game.money);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(8, game.gameState);
		assertEquals(1, game.trainingLevel);
	}

	@Test
	public void trainingHitsRaiseScoreAndSpeed() throws Exception {
		game.goTo(8);
		game.listIndex = 1;
		Phone.press(Phone.FIRE);
		assertEquals(22, game.gameState);
		assertEquals(4, game.horses.length);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(8, game.gameState);
		game.listIndex = 1;
		Phone.press(Phone.FIRE);
		game.gameRunning = false;
		game.horses[0][0] = BaseCanvas.trackWidth - 1;
		game.horses[0][1] = 7;
		// horses[0] sits one pixel short of trackWidth with value 7, and horses[1] sits stepCount
		// × 2 + 1 short with value 2; keys 7, 2 and 3 then give a sum of 4 out of 6.
		game.horses[1][0] = BaseCanvas.trackWidth - game.stepCount * 2 - 1;
		game.horses[1][1] = 2;
		Phone.press('7');
		Phone.press('2');
		Phone.press('3');
		assertEquals(4, game.ratingSum);
		assertEquals(6, game.ratingMax);
		int speed = game.prizeEarned;
		int fatigue = game.horseCondition;
		game.gameRunning = true;
		game.timeSkip = true;
		Phone.press('#');
		assertTrue(Phone.waitFor(26, 10000));
		// The score is a percentage with integer division: 4 × 100 / 6 gives 66.
		assertEquals(game.ratingSum * 100 / game.ratingMax, game.trainingScore);
		assertTrue(game.prizeEarned > speed);
		// A training session adds 5 to horseCondition.
		assertEquals(fatigue + 5, game.horseCondition);
	}

	@Test
	public void restPassesAWeek() {
		game.goTo(7);
		game.listIndex = 2;
		Phone.press(Phone.FIRE);
		assertEquals(31, game.gameState);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		assertEquals(7, game.gameState);
		game.goTo(31);
		// Stage 0 with event stage 0 makes resting answer with the race confirmation message
		// first.
		game.stage = 0;
		game.raceEventStage = 0;
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		assertTrue(game.message.startsWith("Race confirmation is received"));
		Phone.press(Phone.FIRE);
		game.stage = 2;
		game.horseCondition = 100;
		int week = game.raceDay;
		Phone.press(Phone.FIRE);
		assertEquals(17, game.gameState);
		assertEquals(week + 1, game.raceDay);
		// A week's rest at condition 100 leaves 70.
		assertEquals(70, game.horseCondition);
	}

	@Test
	public void horseStatus() {
		game.listIndex = 2;
		Phone.press(Phone.FIRE);
		assertEquals(27, game.gameState);
		// the best horses, rated above every class, are Elites
		game.horseRank = 6;
		// Drawing into a 176 × 208 offscreen image runs the record view for rank 6 without the
		// display.
		Phone.screen.drawHorseRecord(Image.createImage(176, 208).getGraphics());
		Phone.press(Phone.FIRE);
		assertEquals(17, game.gameState);
	}
}
