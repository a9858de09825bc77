/*
 * Runs a race game's main loop on its own thread and routes every key press to the right screen
 * handler. run() calls updateState once per frame, and updateState advances only three screens (0,
 * 13 and 22); every other screen changes only through handleKey. handleKey picks a handler by
 * state.gameState, and the handlers edit the shared RaceGame fields and move between screens with
 * goTo and setPanel. The name-entry TextBox sends its commands back through commandAction into
 * handleKey. Both state and canvas must be assigned before start(), because run() reads state at
 * once.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The same instance serves as the frame loop and as the command listener for the name box, so the
 * loop thread and the UI thread both read and write the shared state.
 */
public final class RaceLoop extends Thread implements CommandListener {
	public RaceGame state = null;
	public RaceCanvas canvas = null;
	/**
	 * Set on the first counting tick so that setPanel(6, 0) is called once. Nothing in this class
	 * sets it back to false.
	 */
	public boolean started = false;
	/**
	 * Reset to 0 as soon as it reaches 1, so playerMaturity steps once per counting tick through
	 * 0, 1, 2, 3.
	 */
	public int tickCounter = 0;
	/**
	 * Whole seconds since the race clock started; in the results race the three-second lead-in is
	 * left out. It indexes horseTimes rows and is compared with horseFinishTimes. The skip key can
	 * overwrite it.
	 */
	public int elapsedSeconds = 0;
	/**
	 * Milliseconds since raceStartMillis, updated only until it reaches 3000; after that the
	 * lead-in is over and the clock branch runs.
	 */
	public int warmupMillis = 0;
	/**
	 * Counts commentary lines shown so far. It also gates the marker rows, which move only when it
	 * equals accelPhase + 1.
	 */
	public int stepCount = 0;
	/**
	 * Stays true until the player's horse (index 0) first reaches raceDistance. At that point its
	 * finish time is fixed and the order is re-sorted, exactly once.
	 */
	public boolean waiting = true;

	/**
	 * Only reacts while the name box is open. Both commands finish input through
	 * handleKey(KEY_SELECT); handleNameInput reads the box text whatever key it is given.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (state.nameInputOpen) {
			if (command == state.okCommand) {
				handleKey(RaceCanvas.KEY_SELECT);
			} else if (command == state.cancelCommand) {
				// Puts the previous name back into the box before submitting, so Cancel keeps the
				// old name instead of the typed text.
				state.nameBox.setString(state.playerName);
				handleKey(RaceCanvas.KEY_SELECT);
			}
		}
	}

	/**
	 * Fixed-step loop: each pass measures how long the update took and sleeps for the rest of
	 * RaceCanvas.frameMillis. For example, with 50 ms frames and a 12 ms update it sleeps 38 ms;
	 * if the update takes 60 ms, spare is negative and the next frame starts at once.
	 */
	public final void run() {
		long frameStart = 0;
		long spare = 0;
		while (!state.finished) {
			frameStart = System.currentTimeMillis();
			updateState();
			Runtime rt = Runtime.getRuntime();
			// When less than an eighth of the heap is free, pending repaints are flushed first and
			// then a collection is requested.
			if (rt.freeMemory() < rt.totalMemory() / 8) {
				canvas.serviceRepaints();
				System.gc();
			}
			// sleep for whatever is left of the frame time
			spare = RaceCanvas.frameMillis - (System.currentTimeMillis() - frameStart);
			if (spare > 0) {
				try {
					sleep(spare);
				} catch (Exception e) {
				}
			}
		}
		// Reached when finished becomes true; shutdown() then also ends the application.
		shutdown();
	}

	/**
	 * Screens not listed here do nothing per frame. Screens 13 and 22 also need gameRunning to be
	 * true.
	 */
	public final void updateState() {
		switch (state.gameState) {
		case 0:
			updateCountdown();
			break;
		case 13:
			if (state.gameRunning) {
				updateRaceResults();
			}
			break;
		case 22:
			if (state.gameRunning) {
				updateRacing();
			}
			break;
		}
	}

	/**
	 * Drives the digit-tapping mode on screen 22. Each horses row is {x, digit}. Rows slide right
	 * each tick and come back at the left with a new digit when they pass trackWidth, while the
	 * player's horse follows its per-second table and the camera follows it.
	 */
	public final void updateRacing() {
		int bias = 0;
		if (!started) {
			state.setPanel(6, 0);
			started = true;
		}
		elapsedSeconds = (int) ((System.currentTimeMillis() - state.raceStartMillis) / 1000);
		tickCounter++;
		// The session ends once the player's horse is drawn past the track width; resetRace runs
		// after goTo(26).
		if (state.horseX[0] > RaceCanvas.trackWidth) {
			state.goTo(26);
			state.resetRace();
			return;
		}
		// Nothing moves during the first second.
		if (elapsedSeconds > 0) {
			for (int i = 0; i < state.horses.length; i++) {
				// Speed rises every two training levels because of integer division. Levels 0 and
				// 1 move 5 px per tick, 2 and 3 move 8, and 4 moves 11.
				state.horses[i][0] += 5 + 3 * (state.trainingLevel / 2);
				if (state.horses[i][0] > RaceCanvas.trackWidth) {
					// (i + 3) % 4 is the row before this one in a cycle of four; for example, row
					// 0 looks at row 3. If that row is still within 26 px of the left edge, this
					// row is placed 26 px behind it so the rows keep their spacing; otherwise it
					// starts at 0.
					if (state.horses[(i + 3) % 4][0] < 26) {
						state.horses[i][0] = state.horses[(i + 3) % 4][0] - 26;
					} else {
						state.horses[i][0] = 0;
					}
					// Redraws until the digit differs from the previous row's, so two neighbouring
					// rows never show the same digit.
					do {
						state.horses[i][1] = RandomUtil.randomBelow(10);
					} while (state.horses[i][1] == state.horses[(i + 3) % 4][1]);
					// A row that leaves untouched still adds 3 to the maximum rating, the same
					// amount a hit adds in resolveHit.
					state.ratingMax += 3;
				}
			}
			if (tickCounter >= 1) {
				tickCounter = 0;
				state.playerMaturity = (state.playerMaturity + 1) % 4;
			}
			// Track position of the player's horse, in track units, computed by
			// RandomUtil.sumWithTail from its per-second table, the elapsed whole seconds and the
			// millisecond part of the current second.
			int rawPos = RandomUtil.sumWithTail(elapsedSeconds, state.horseTimes[0],
					(int) (System.currentTimeMillis() - state.raceStartMillis) % 1000, 4);
			// Track units become pixels at 400/100, which is 4 px per unit. Three camera cases
			// follow. Near the start the camera stays still and the horse walks across the left
			// half: with a 240 px screen the limit is 240/2*100/400 = 30 units, so rawPos 20 is
			// drawn at 80 px.
			if (rawPos < BaseCanvas.width / 2 * 100 / 400) {
				state.horseX[0] = rawPos * 400 / 100;
				bias = -(canvas.horseSpriteWidth / 2 * 100 / 400);
			} else if (rawPos > state.raceDistance + canvas.horseSpriteWidth / 2 * 100 / 400) {
				state.horseX[0] = (rawPos - state.raceDistance) * 400 / 100 - canvas.horseSpriteWidth / 2
						+ BaseCanvas.width / 2;
				bias = state.raceDistance - BaseCanvas.width / 2 * 100 / 400;
			} else {
				state.horseX[0] = BaseCanvas.width / 2;
				bias = rawPos - (BaseCanvas.width / 2 + canvas.horseSpriteWidth / 2) * 100 / 400;
			}
			// bias is turned into pixels and wrapped into [0, trackLength). Adding trackLength
			// before the modulo keeps the small negative bias of the start case non-negative.
			state.cameraX = (bias * 400 / 100 + state.trackLength) % state.trackLength;
		}
	}

	/**
	 * Plays the multi-horse race on screen 13. After a three-second lead-in, every horse's
	 * position is recomputed each tick from its table. The method places the followed horse and
	 * the distance markers, ranks the field, spreads the lanes, and goes to screen 14 once the
	 * last finisher is done.
	 */
	public final void updateRaceResults() {
		int bias = 0;
		// the race clock starts after a three second lead-in
		if (warmupMillis >= 3000) {
			if (!started) {
				state.setPanel(6, 0);
				started = true;
			}
			// Taking away 3000 makes elapsedSeconds start at 0 when the lead-in ends. During the
			// lead-in it keeps its old value.
			elapsedSeconds = (int) ((System.currentTimeMillis() - state.raceStartMillis - 3000) / 1000);
			tickCounter++;
		} else {
			warmupMillis = (int) (System.currentTimeMillis() - state.raceStartMillis);
		}
		// The race keeps running while the horse last in finishOrder has not passed its finish
		// time, or is not yet drawn past trackWidth.
		if (elapsedSeconds <= state.horseFinishTimes[state.finishOrder[state.rivalCount]]
				|| state.horseX[state.finishOrder[state.rivalCount]] <= RaceCanvas.trackWidth) {
			if (tickCounter >= 1) {
				tickCounter = 0;
				state.playerMaturity = (state.playerMaturity + 1) % 4;
			}
			// One entry per horse; index 0 is the player's horse and 1..rivalCount are the rivals.
			int[] positions = new int[state.rivalCount + 1];
			for (int i = 0; i < state.rivalCount + 1; i++) {
				positions[i] = RandomUtil.sumWithTail(elapsedSeconds, state.horseTimes[i],
						(int) (System.currentTimeMillis() - state.raceStartMillis) % 1000, 4);
			}
			if (state.raceStarted && elapsedSeconds > 0) {
				// While the player is still short of the line, or has already been marked
				// finished, the marker rows advance by timeBudget. This happens only on the
				// commentary step that matches accelPhase + 1.
				if (positions[0] < state.raceDistance || !waiting) {
					if (stepCount == state.accelPhase + 1) {
						for (int i = 0; i < state.horses.length; i++) {
							state.horses[i][0] += state.timeBudget;
							if (state.horses[i][0] > RaceCanvas.trackWidth) {
								// Here (i + 2) % 3 picks the previous row in a cycle of three, and
								// the same 26 px spacing rule as the other modes applies.
								if (state.horses[(i + 2) % 3][0] < 26) {
									state.horses[i][0] = state.horses[(i + 2) % 3][0] - 26;
								} else {
									state.horses[i][0] = 0;
								}
							}
						}
					}
				} else {
					// Runs once, the first tick the player's horse reaches raceDistance. Its
					// finish time is set one second before that tick, and finishOrder is re-sorted
					// so the ranking below uses the new time.
					state.horseFinishTimes[0] = elapsedSeconds - 1;
					state.sortFinishOrder();
					waiting = false;
					// Writes each rival's current position to standard output, separated by
					// slashes.
					for (int i = 1; i < state.rivalCount + 1; i++) {
						System.out.print(positions[i] + "/");
					}
				}
			}
			// Same three-case camera as updateRacing, but it follows horse raceSeed, which is
			// chosen with up and down before the race.
			if (positions[state.raceSeed] < BaseCanvas.width / 2 * 100 / 400) {
				state.horseX[state.raceSeed] = positions[state.raceSeed] * 400 / 100;
				bias = -(canvas.horseSpriteWidth / 2 * 100 / 400);
			} else if (positions[state.raceSeed] > state.raceDistance + canvas.horseSpriteWidth / 2 * 100 / 400) {
				state.horseX[state.raceSeed] = (positions[state.raceSeed] - state.raceDistance) * 400 / 100
						- canvas.horseSpriteWidth / 2 + BaseCanvas.width / 2;
				bias = state.raceDistance - BaseCanvas.width / 2 * 100 / 400;
			} else {
				state.horseX[state.raceSeed] = BaseCanvas.width / 2;
				bias = positions[state.raceSeed] - (BaseCanvas.width / 2 + canvas.horseSpriteWidth / 2) * 100 / 400;
			}
			// markers[0] holds pixel x and markers[1] holds track units, with one marker every 100
			// units. Below zero, the first marker is unit 0. Otherwise it is the next hundred
			// above bias: for bias 250, 250 % 100 = 50, so the marker sits at unit 300 and (100 -
			// 50) * 4 = 200 px.
			if (bias <= 0) {
				state.markers[0][0] = -bias * 400 / 100;
				state.markers[1][0] = 0;
			} else {
				state.markers[0][0] = (100 - bias % 100) * 400 / 100;
				state.markers[1][0] = 100 - bias % 100 + bias;
			}
			// Each later marker is 400 px and 100 units further right.
			for (int k = 1; k < state.markers[0].length; k++) {
				state.markers[0][k] = state.markers[0][k - 1] + 400;
				state.markers[1][k] = state.markers[1][k - 1] + 100;
			}
			state.cameraX = (bias * 400 / 100 + state.trackLength) % state.trackLength;
			// Rebuilt every tick. Row 0 holds horse indices and row 1 their positions, with the
			// leader first.
			state.horseOrder = new int[2][state.rivalCount + 1];
			int rankIndex = 0;
			int insertStart = 0;
			// Horses whose finish time has already passed take the leading slots in final
			// finishing order. insertStart keeps the running horses from being placed ahead of
			// them. The bound is checked first so finishOrder is never read past its end.
			while (rankIndex <= state.rivalCount && state.horseFinishTimes[state.finishOrder[rankIndex]] < elapsedSeconds) {
				state.horseOrder[0][rankIndex] = state.finishOrder[rankIndex];
				state.horseOrder[1][rankIndex] = positions[state.finishOrder[rankIndex]];
				rankIndex++;
				insertStart = rankIndex;
			}
			// The other horses are drawn relative to the followed one, at 4 px per unit of gap.
			for (int i = 0; i < state.rivalCount + 1; i++) {
				if (i != state.raceSeed) {
					state.horseX[i] = state.horseX[state.raceSeed]
							+ (positions[i] - positions[state.raceSeed]) * 400 / 100;
				}
				if (positions[i] > state.raceDistance) {
					continue;
				}
				// Finds the first slot from insertStart whose stored position is smaller. Unfilled
				// slots hold 0, so a horse at position 0 finds no slot and is left out.
				int slot = -1;
				for (int j = insertStart; j < state.horseOrder[0].length; j++) {
					if (positions[i] > state.horseOrder[1][j]) {
						slot = j;
						break;
					}
				}
				if (slot < 0) {
					continue;
				}
				// Shifts the tail down one place, dropping the last entry, then inserts, which
				// keeps the order descending. For example, [50, 30, 0] with 40 becomes [50, 40,
				// 30].
				for (int j = state.rivalCount - 1; j >= slot; j--) {
					state.horseOrder[0][j + 1] = state.horseOrder[0][j];
					state.horseOrder[1][j + 1] = state.horseOrder[1][j];
				}
				state.horseOrder[0][slot] = i;
				state.horseOrder[1][slot] = positions[i];
			}
			// The leader's position is capped at raceDistance so the lane formula stops changing
			// after the finish.
			int topPosition = state.horseOrder[1][0];
			if (topPosition > state.raceDistance) {
				topPosition = state.raceDistance;
			}
			// laneX is each horse's sideways offset, clamped to [0, trackWidth/2]. The base offset
			// shrinks as the leader advances, and each unit a horse trails adds more. With
			// trackWidth 200, distance 1000 and leader at 100, the base is 100*1000/2000 = 50, and
			// a horse at 70 gets 50 + 100*30/300 = 60.
			for (int i = 0; i < state.rivalCount + 1; i++) {
				if (positions[i] == 0) {
					state.laneX[i] = RaceCanvas.trackWidth / 2;
					continue;
				}
				int defaultOffset = RaceCanvas.trackWidth / 2 * state.raceDistance
						/ (topPosition * 10 + state.raceDistance);
				state.laneX[i] = defaultOffset + RaceCanvas.trackWidth / 2 * (topPosition - positions[i]) / 300;
				if (state.laneX[i] > RaceCanvas.trackWidth / 2) {
					state.laneX[i] = RaceCanvas.trackWidth / 2;
				} else if (state.laneX[i] < 0) {
					state.laneX[i] = 0;
				}
			}
			state.updateCamera(positions);
			// Reads the horse in the fourth slot. A new commentary line is shown each time it
			// passes the next quarter of raceDistance (0, 250, 500… for 1000), and the first line
			// comes as soon as it moves.
			if (positions[state.horseOrder[0][3]] > stepCount * state.raceDistance / 4) {
				state.setCommentary(stepCount);
				stepCount++;
			}
		} else {
			// Race over: if the player entered, its index in finishOrder is its rank, and that
			// rank is written to the records before moving to screen 14.
			if (state.raceStarted) {
				int i = 0;
				while (true) {
					if (i >= state.finishOrder.length) {
						break;
					}
					if (state.finishOrder[i] == 0) {
						state.writeWrankRecord(i);
						break;
					}
					i++;
				}
			}
			state.goTo(14);
		}
	}

	/**
	 * A negative raceStartMillis marks the countdown as not started. The first call stamps the
	 * time, and any call after more than 3000 ms moves to screen 1.
	 */
	public final void updateCountdown() {
		if (state.raceStartMillis < 0) {
			state.raceStartMillis = System.currentTimeMillis();
		} else if (System.currentTimeMillis() - state.raceStartMillis > 3000) {
			state.goTo(1);
		}
	}

	/**
	 * Central key dispatch. A pending message takes the key only to be dismissed. isLocked drops a
	 * key that arrives while a handler is still running. Most confirm paths call setPanel(3, 1)
	 * and back paths call setPanel(2, 1).
	 */
	public final void handleKey(int keyCode) {
		int mapped = canvas.mapKey(keyCode);
		if (state.message != null) {
			state.message = null;
			return;
		}
		if (!state.isLocked) {
			state.isLocked = true;
			switch (state.gameState) {
			case 1:
				state.goTo(2);
				break;
			case 2:
				handleMainMenuKey(mapped);
				break;
			case 4:
				handleListKey(mapped);
				break;
			case 5:
				handleSceneKey(mapped);
				break;
			case 6:
				handleNameInput(mapped);
				break;
			case 7:
				handleRaceMenuKey(mapped);
				break;
			case 8:
				handleSubKey(mapped);
				break;
			case 9:
				handleSlotKey(mapped);
				break;
			case 10:
				handleShopKey(mapped);
				break;
			case 11:
				handleMoveKey(mapped);
				break;
			case 12:
				state.setPanel(3, 1);
				state.goTo(9);
				break;
			case 13:
				handleBetToggle(mapped);
				break;
			case 14:
				handleSelectKey(mapped);
				break;
			case 15:
				state.goTo(2);
				break;
			case 16:
				handleBackKey(mapped);
				break;
			case 17:
				handleOptionKey(mapped);
				break;
			case 18:
				handleCountSelect(mapped);
				break;
			case 19:
				handleMoneyKey(mapped);
				break;
			case 20:
				handleToggleKey(mapped);
				break;
			case 21:
				handleLaneKey(mapped);
				break;
			case 22:
				handleDigitKey(mapped);
				break;
			case 23:
				handleBetKey(mapped);
				break;
			case 24:
				handleNumberKey(mapped);
				break;
			case 25:
				handleCountKey(mapped);
				break;
			case 26:
				// Confirm keys either close an open hint, setting raceEventStage to 3, or go to
				// screen 8. Up and down scroll only while the hint is shown.
				if (mapped == RaceCanvas.KEY_SELECT || mapped == RaceCanvas.KEY_OK || mapped == RaceCanvas.KEY_BACK
						|| mapped == RaceCanvas.KEY_ACTION || mapped == RaceCanvas.KEY_FIRE) {
					state.setPanel(3, 1);
					if (state.forceSpecial_Hint) {
						state.forceSpecial_Hint = false;
						state.raceEventStage = 3;
					} else {
						state.goTo(8);
					}
				} else if (mapped == RaceCanvas.KEY_UP || mapped == RaceCanvas.KEY_UP_ALT) {
					if (state.forceSpecial_Hint) {
						canvas.scrollUp();
					}
				} else if ((mapped == RaceCanvas.KEY_DOWN || mapped == RaceCanvas.KEY_DOWN_ALT) && state.forceSpecial_Hint) {
					canvas.scrollDown();
				}
				break;
			case 27:
				handleRaceKey(mapped);
				break;
			case 28:
				handleRaceTipsKey(mapped);
				break;
			case 29:
				// Any key leaves this screen. A placed bet goes to screen 30 first; otherwise the
				// next race is prepared straight away.
				state.setPanel(3, 1);
				if (state.betAmount > 0) {
					state.goTo(30);
				} else {
					state.resetRace();
					state.prepareRace(true);
				}
				break;
			case 30:
				if (mapped == RaceCanvas.KEY_SELECT || mapped == RaceCanvas.KEY_OK || mapped == RaceCanvas.KEY_BACK
						|| mapped == RaceCanvas.KEY_ACTION || mapped == RaceCanvas.KEY_FIRE) {
					if (state.forceSpecial_Hint) {
						state.forceSpecial_Hint = false;
						state.raceEventStage = 3;
					} else {
						state.resetRace();
						state.prepareRace(true);
					}
				} else if (mapped == RaceCanvas.KEY_UP || mapped == RaceCanvas.KEY_UP_ALT) {
					if (state.forceSpecial_Hint) {
						canvas.scrollUp();
					}
				} else if ((mapped == RaceCanvas.KEY_DOWN || mapped == RaceCanvas.KEY_DOWN_ALT) && state.forceSpecial_Hint) {
					canvas.scrollDown();
				}
				break;
			case 31:
				handleHelpKey(mapped);
				break;
			case 3:
				handleHorseKey(mapped);
				break;
			}
			state.isLocked = false;
		}
	}

	/**
	 * Screen 14, after a race. While a hint is open, confirm moves the story on. Without one, a
	 * top-three finish by the player (horse 0 at finishOrder 0, 1 or 2) goes to screen 29 with
	 * selectedSlot set to that place.
	 */
	public final void handleSelectKey(int keyCode) {
		if (state.forceSpecial_Hint) {
			if (keyCode == RaceCanvas.KEY_UP_ALT || keyCode == RaceCanvas.KEY_UP) {
				canvas.scrollUp();
			} else if (keyCode == RaceCanvas.KEY_DOWN_ALT || keyCode == RaceCanvas.KEY_DOWN) {
				canvas.scrollDown();
			} else if (keyCode == RaceCanvas.KEY_SELECT || keyCode == RaceCanvas.KEY_FIRE
					|| keyCode == RaceCanvas.KEY_OK || keyCode == RaceCanvas.KEY_ACTION
					|| keyCode == RaceCanvas.KEY_BACK) {
				state.setPanel(3, 1);
				// Before stage 19, confirm only closes the hint.
				if (state.stage < 19) {
					state.forceSpecial_Hint = false;
					state.raceEventStage = 3;
					return;
				}
				// Event stage 1 moves to the next stage. Event stage 2 jumps from stage 19 to 24,
				// and from any later stage to 25.
				if (state.raceEventStage == 1) {
					state.stage++;
				} else if (state.raceEventStage == 2) {
					if (state.stage == 19) {
						state.stage = 24;
					} else {
						state.stage = 25;
					}
				}
				// Stage 25 ends the story: the record is saved only when addRecord reports true,
				// then the selection is cleared and screen 15 opens.
				if (state.stage == 25) {
					if (state.addRecord()) {
						state.saveRecords();
					}
					state.clearSelection();
					state.goTo(15);
				}
			}
		} else {
			if (state.finishOrder[0] == 0 && state.raceStarted) {
				state.selectedSlot = 0;
				state.goTo(29);
				return;
			}
			if (state.finishOrder[1] == 0 && state.raceStarted) {
				state.selectedSlot = 1;
				state.goTo(29);
				return;
			}
			if (state.finishOrder[2] == 0 && state.raceStarted) {
				state.selectedSlot = 2;
				state.goTo(29);
				return;
			}
			// No placing: a bet still leads to screen 30; otherwise the next race starts.
			if (state.betAmount > 0) {
				state.goTo(30);
				return;
			}
			state.resetRace();
			state.prepareRace(true);
		}
	}

	/**
	 * Scroll keys move the text. Any confirm key, including KEY_EXTRA, returns to screen 23.
	 */
	public final void handleRaceTipsKey(int keyCode) {
		if (keyCode == RaceCanvas.KEY_UP_ALT || keyCode == RaceCanvas.KEY_UP) {
			canvas.scrollUp();
		} else if (keyCode == RaceCanvas.KEY_DOWN_ALT || keyCode == RaceCanvas.KEY_DOWN) {
			canvas.scrollDown();
		} else if (keyCode == RaceCanvas.KEY_SELECT || keyCode == RaceCanvas.KEY_FIRE || keyCode == RaceCanvas.KEY_OK
				|| keyCode == RaceCanvas.KEY_ACTION || keyCode == RaceCanvas.KEY_BACK
				|| keyCode == RaceCanvas.KEY_EXTRA) {
			state.setPanel(3, 1);
			state.goTo(23);
		}
	}

	/**
	 * Two-choice prompt where left picks 1 and right picks 0. Only choice 1 with a confirm key
	 * starts a race; choice 0 and back return to screen 7.
	 */
	public final void handleHelpKey(int keyCode) {
		if (keyCode == RaceCanvas.KEY_SELECT || keyCode == RaceCanvas.KEY_FIRE || keyCode == RaceCanvas.KEY_OK
				|| keyCode == RaceCanvas.KEY_ACTION) {
			if (state.listIndex == 1) {
				// Outside the listed story stages, with no event running, the race is refused and
				// a message is shown instead.
				if (state.raceEventStage == 0 && state.stage != 1 && state.stage != 2 && state.stage != 3
						&& state.stage != 5 && state.stage != 6 && state.stage != 9
						&& state.stage != 11 && state.stage != 12 && state.stage != 14
						&& state.stage != 18) {
					state.message = "Race confirmation is received, quickly go to the office to arrange the race!";
				} else {
					state.setPanel(3, 1);
					// Condition is halved, but never lowered by more than 30. For example, 100
					// becomes 70 because half would drop 50, while 40 becomes 20.
					if (state.horseCondition / 2 > 30) {
						state.horseCondition -= 30;
					} else {
						state.horseCondition = state.horseCondition / 2;
					}
					if (state.nextRace < 0 && state.stage == 2 && state.raceEventStage == 0) {
						state.raceEventStage = 1;
					}
					state.prepareRace(true);
				}
			} else {
				state.setPanel(2, 1);
				state.goTo(7);
			}
		} else if (keyCode == RaceCanvas.KEY_BACK) {
			state.setPanel(2, 1);
			state.goTo(7);
		} else if (keyCode == RaceCanvas.KEY_LEFT_ALT || keyCode == RaceCanvas.KEY_LEFT) {
			state.listIndex = 1;
		} else if (keyCode == RaceCanvas.KEY_RIGHT_ALT || keyCode == RaceCanvas.KEY_RIGHT) {
			state.listIndex = 0;
		}
	}

	/**
	 * Browses winRecords with wrap-around; any confirm or back key returns to screen 7.
	 */
	public final void handleMoneyKey(int keyCode) {
		if (keyCode == RaceCanvas.KEY_SELECT || keyCode == RaceCanvas.KEY_FIRE || keyCode == RaceCanvas.KEY_OK
				|| keyCode == RaceCanvas.KEY_BACK || keyCode == RaceCanvas.KEY_ACTION) {
			state.setPanel(3, 1);
			state.goTo(7);
		} else if (keyCode == RaceCanvas.KEY_UP_ALT || keyCode == RaceCanvas.KEY_UP) {
			state.horseIndex--;
			if (state.horseIndex < 0) {
				state.horseIndex = state.winRecords.size() - 1;
			}
		} else if (keyCode == RaceCanvas.KEY_DOWN_ALT || keyCode == RaceCanvas.KEY_DOWN) {
			state.horseIndex++;
			if (state.horseIndex >= state.winRecords.size()) {
				state.horseIndex = 0;
			}
		}
	}

	public final void handleNumberKey(int keyCode) {
		if (keyCode == RaceCanvas.KEY_SELECT || keyCode == RaceCanvas.KEY_FIRE || keyCode == RaceCanvas.KEY_OK
				|| keyCode == RaceCanvas.KEY_ACTION || keyCode == RaceCanvas.KEY_BACK) {
			state.setPanel(3, 1);
			state.goTo(9);
		} else if (keyCode == RaceCanvas.KEY_LEFT_ALT || keyCode == RaceCanvas.KEY_LEFT) {
			// Unlike the lists, this value is clamped rather than wrapped, to 0..rivalCount-1.
			state.pauseTicks--;
			if (state.pauseTicks < 0) {
				state.pauseTicks = 0;
			}
		} else if (keyCode == RaceCanvas.KEY_RIGHT_ALT || keyCode == RaceCanvas.KEY_RIGHT) {
			state.pauseTicks++;
			if (state.pauseTicks >= state.rivalCount) {
				state.pauseTicks = state.rivalCount - 1;
			}
		}
	}

	public final void handleRaceKey(int keyCode) {
		if (keyCode == RaceCanvas.KEY_UP_ALT || keyCode == RaceCanvas.KEY_UP) {
			state.shopIndex--;
			if (state.shopIndex < 0) {
				state.shopIndex = state.jockeyRecords.size() - 1;
			}
		} else if (keyCode == RaceCanvas.KEY_DOWN_ALT || keyCode == RaceCanvas.KEY_DOWN) {
			state.shopIndex++;
			if (state.shopIndex >= state.jockeyRecords.size()) {
				state.shopIndex = 0;
			}
		} else if (keyCode == RaceCanvas.KEY_SELECT || keyCode == RaceCanvas.KEY_FIRE || keyCode == RaceCanvas.KEY_OK
				|| keyCode == RaceCanvas.KEY_ACTION || keyCode == RaceCanvas.KEY_BACK) {
			state.setPanel(3, 1);
			state.goTo(17);
		}
	}

	/**
	 * Left picks upgrade (1) and right picks skip (0). An upgrade costs upgradeFees[trainingLevel]
	 * thousands; for example, a fee of 5 needs 5000 money. Raising trainingLevel also speeds up
	 * the rows in updateRacing.
	 */
	public final void handleLaneKey(int keyCode) {
		if (keyCode == RaceCanvas.KEY_LEFT_ALT || keyCode == RaceCanvas.KEY_LEFT) {
			state.upgradeChoice = 1;
		} else if (keyCode == RaceCanvas.KEY_RIGHT_ALT || keyCode == RaceCanvas.KEY_RIGHT) {
			state.upgradeChoice = 0;
		} else if (keyCode == RaceCanvas.KEY_SELECT || keyCode == RaceCanvas.KEY_FIRE || keyCode == RaceCanvas.KEY_OK
				|| keyCode == RaceCanvas.KEY_ACTION) {
			state.setPanel(3, 1);
			if (state.upgradeChoice == 1) {
				if (state.money >= state.upgradeFees[state.trainingLevel] * 1000) {
					state.money = state.money - state.upgradeFees[state.trainingLevel] * 1000;
					state.trainingLevel++;
					state.goTo(8);
				} else {
					state.message = "Sorry! You don't get enough money!";
				}
			} else {
				state.goTo(8);
			}
		} else if (keyCode == RaceCanvas.KEY_BACK) {
			state.setPanel(2, 1);
			state.goTo(8);
		}
	}

	public final void handleBackKey(int keyCode) {
		if (keyCode == RaceCanvas.KEY_UP_ALT || keyCode == RaceCanvas.KEY_UP) {
			state.horseIndex--;
			if (state.horseIndex < 0) {
				state.horseIndex = state.winRecords.size() - 1;
			}
		} else if (keyCode == RaceCanvas.KEY_DOWN_ALT || keyCode == RaceCanvas.KEY_DOWN) {
			state.horseIndex++;
			if (state.horseIndex >= state.winRecords.size()) {
				state.horseIndex = 0;
			}
		} else if (keyCode == RaceCanvas.KEY_SELECT || keyCode == RaceCanvas.KEY_FIRE || keyCode == RaceCanvas.KEY_OK
				|| keyCode == RaceCanvas.KEY_ACTION) {
			state.setPanel(3, 1);
			state.goTo(state.returnState);
		} else if (keyCode == RaceCanvas.KEY_BACK) {
			state.setPanel(2, 1);
			state.goTo(state.returnState);
		}
	}

	/**
	 * Bet form with three fields chosen by subMode: 0 is the horse, 1 is the amount and 2 is the
	 * confirm/cancel toggle. Up and down move between fields, left and right change the focused
	 * field, and select commits it. Money is checked here but not deducted.
	 */
	public final void handleBetKey(int keyCode) {
		if (keyCode == RaceCanvas.KEY_SELECT || keyCode == RaceCanvas.KEY_FIRE || keyCode == RaceCanvas.KEY_OK
				|| keyCode == RaceCanvas.KEY_ACTION) {
			state.setPanel(3, 1);
			if (state.subMode == 0) {
				state.chosenHorse = state.betHorse;
			} else if (state.subMode == 1) {
				state.betAmount = state.betAmounts[state.betIndex];
			} else if (state.subMode == 2) {
				// betReady false means cancel, which clears the whole bet. Confirming needs an
				// amount above 0, a chosen horse and enough money.
				if (!state.betReady) {
					state.chosenHorse = -1;
					state.betHorse = 0;
					state.betAmount = 0;
					state.goTo(9);
				} else if (state.betAmount <= 0 || state.chosenHorse <= -1) {
					state.message = "Fail to bet, Please Confirm that you have fill in the number of horse and the betting amount.";
				} else if (state.betAmount <= state.money) {
					state.goTo(9);
				} else {
					state.message = "Sorry! You don't get enough money!";
				}
			}
		} else if (keyCode == RaceCanvas.KEY_BACK) {
			state.setPanel(3, 1);
			state.goTo(28);
		} else if (keyCode == RaceCanvas.KEY_NUM_0) {
			state.chosenHorse = -1;
			state.betHorse = 0;
			state.betAmount = 0;
			state.goTo(9);
		} else if (keyCode == RaceCanvas.KEY_LEFT_ALT || keyCode == RaceCanvas.KEY_LEFT) {
			if (state.subMode == 0) {
				state.betHorse--;
				if (state.betHorse < 0) {
					state.betHorse = state.raceEntries.length - 1;
				}
			} else if (state.subMode == 1) {
				state.betIndex--;
				if (state.betIndex < 0) {
					state.betIndex = state.betAmounts.length - 1;
				}
			} else if (state.subMode == 2) {
				state.betReady = true;
			}
		} else if (keyCode == RaceCanvas.KEY_RIGHT_ALT || keyCode == RaceCanvas.KEY_RIGHT) {
			if (state.subMode == 0) {
				state.betHorse++;
				if (state.betHorse >= state.raceEntries.length) {
					state.betHorse = 0;
				}
			} else if (state.subMode == 1) {
				state.betIndex++;
				if (state.betIndex >= state.betAmounts.length) {
					state.betIndex = 0;
				}
			} else if (state.subMode == 2) {
				state.betReady = false;
			}
		} else if (keyCode == RaceCanvas.KEY_UP_ALT || keyCode == RaceCanvas.KEY_UP) {
			state.subMode--;
			if (state.subMode < 0) {
				state.subMode = 2;
			}
		} else if (keyCode == RaceCanvas.KEY_DOWN_ALT || keyCode == RaceCanvas.KEY_DOWN) {
			state.subMode++;
			// Wraps 2 back to 0 when moving down.
			state.subMode %= 3;
		}
	}

	/**
	 * accelPhase cycles 0..3. updateRaceResults moves the marker rows when stepCount equals
	 * accelPhase + 1. Back resets it to 0.
	 */
	public final void handleCountKey(int keyCode) {
		if (keyCode == RaceCanvas.KEY_UP_ALT || keyCode == RaceCanvas.KEY_UP) {
			state.accelPhase--;
			if (state.accelPhase < 0) {
				state.accelPhase = 3;
			}
		} else if (keyCode == RaceCanvas.KEY_DOWN_ALT || keyCode == RaceCanvas.KEY_DOWN) {
			state.accelPhase++;
			if (state.accelPhase > 3) {
				state.accelPhase = 0;
			}
		} else if (keyCode == RaceCanvas.KEY_SELECT || keyCode == RaceCanvas.KEY_FIRE || keyCode == RaceCanvas.KEY_OK
				|| keyCode == RaceCanvas.KEY_ACTION) {
			state.setPanel(3, 1);
			state.goTo(9);
		} else if (keyCode == RaceCanvas.KEY_BACK) {
			state.setPanel(2, 1);
			state.accelPhase = 0;
			state.goTo(9);
		}
	}

	/**
	 * When timeSkip is on, the skip key moves raceStartMillis back so that the clock lands on the
	 * player's finish time. Back leaves to screen 8 before any digit is checked.
	 */
	public final void handleDigitKey(int keyCode) {
		if (state.timeSkip && keyCode == RaceCanvas.KEY_SKIP) {
			elapsedSeconds = state.horseFinishTimes[0];
			state.raceStartMillis = System.currentTimeMillis() - 1000 * state.horseFinishTimes[0];
		}
		if (keyCode == RaceCanvas.KEY_BACK) {
			state.goTo(8);
			state.setPanel(2, 1);
			return;
		}
		if (keyCode == RaceCanvas.KEY_NUM_0) {
			resolveHit(0);
		} else if (keyCode == RaceCanvas.KEY_NUM_1) {
			resolveHit(1);
		} else if (keyCode == RaceCanvas.KEY_UP) {
			resolveHit(2);
		} else if (keyCode == RaceCanvas.KEY_NUM_3) {
			resolveHit(3);
		} else if (keyCode == RaceCanvas.KEY_LEFT) {
			resolveHit(4);
		} else if (keyCode == RaceCanvas.KEY_FIRE) {
			resolveHit(5);
		} else if (keyCode == RaceCanvas.KEY_RIGHT) {
			resolveHit(6);
		} else if (keyCode == RaceCanvas.KEY_NUM_7) {
			resolveHit(7);
		} else if (keyCode == RaceCanvas.KEY_DOWN) {
			resolveHit(8);
		} else if (keyCode == RaceCanvas.KEY_NUM_9) {
			resolveHit(9);
		}
	}

	/**
	 * Scores every row showing this digit within 3 × state.stepCount px of the right edge. The
	 * count used is the game's stepCount, not this class's. With trackWidth 200 and stepCount 10:
	 * x ≥ 190 scores 3, 180–189 scores 2, 170–179 scores 1, and anything lower is ignored.
	 */
	public final void resolveHit(int digit) {
		for (int i = 0; i < state.horses.length; i++) {
			if (state.horses[i][0] < RaceCanvas.trackWidth - state.stepCount * 3
					|| state.horses[i][1] != digit) {
				continue;
			}
			if (state.horses[i][0] >= RaceCanvas.trackWidth - state.stepCount) {
				state.hitFlash = 3;
				state.ratingSum += 3;
			} else if (state.horses[i][0] >= RaceCanvas.trackWidth - state.stepCount * 2) {
				state.hitFlash = 2;
				state.ratingSum += 2;
			} else {
				state.hitFlash = 1;
				state.ratingSum++;
			}
			// Respawns the hit row behind the previous row. If that row has already moved further
			// right than the row before it, the distance it still has to travel is added to the
			// offset, so the gap stays the same.
			if (state.horses[(i + 3) % 4][0] < 26) {
				state.horses[i][0] = state.horses[(i + 3) % 4][0] - 26;
			} else if (state.horses[(i + 3) % 4][0] > state.horses[(i + 2) % 4][0]) {
				state.horses[i][0] = -(RaceCanvas.trackWidth - state.horses[(i + 3) % 4][0]) - 26;
			} else {
				state.horses[i][0] = 0;
			}
			do {
				state.horses[i][1] = RandomUtil.randomBelow(10);
			} while (state.horses[i][1] == state.horses[(i + 3) % 4][1]);
			state.ratingMax += 3;
			// The hit value is added to the player's table for the next second, which moves its
			// horse further. This happens only while that second is inside the table.
			if (elapsedSeconds + 1 <= state.horseTimes[0].length - 1) {
				state.horseTimes[0][elapsedSeconds + 1] += state.hitFlash;
			}
		}
	}

	/**
	 * Left enters and right declines. Entering sets raceStarted and charges a fee: column 4 of
	 * horseData when no offer race is pending, otherwise twice column 3.
	 */
	public final void handleToggleKey(int keyCode) {
		if (keyCode == RaceCanvas.KEY_SELECT || keyCode == RaceCanvas.KEY_FIRE || keyCode == RaceCanvas.KEY_OK
				|| keyCode == RaceCanvas.KEY_ACTION) {
			state.setPanel(3, 1);
			if (state.enteredRace) {
				state.raceStarted = true;
				if (state.nextRace < 0) {
					state.money -= state.horseData[state.currentRace][4];
				} else {
					state.money -= state.horseData[state.currentRace][3] * 2;
				}
				state.goTo(12);
			} else {
				state.goTo(7);
			}
		} else if (keyCode == RaceCanvas.KEY_BACK) {
			state.setPanel(2, 1);
			state.goTo(7);
		} else if (keyCode == RaceCanvas.KEY_LEFT_ALT || keyCode == RaceCanvas.KEY_LEFT) {
			state.enteredRace = true;
		} else if (keyCode == RaceCanvas.KEY_RIGHT_ALT || keyCode == RaceCanvas.KEY_RIGHT) {
			state.enteredRace = false;
		}
	}

	public final void handleBetToggle(int keyCode) {
		// The skip key jumps the clock to the first finisher's finish time. The extra 3000 ms
		// covers the lead-in that updateRaceResults takes away.
		if (state.timeSkip && keyCode == RaceCanvas.KEY_SKIP) {
			elapsedSeconds = state.horseFinishTimes[state.finishOrder[0]];
			state.raceStartMillis = System.currentTimeMillis() - (1000 * state.horseFinishTimes[state.finishOrder[0]] + 3000);
		}
		if (keyCode == RaceCanvas.KEY_UP_ALT || keyCode == RaceCanvas.KEY_UP) {
			// The followed horse can only change before a race the player entered, and once
			// canvas.progress reaches a quarter of horseSpacing. It wraps over 0..rivalCount.
			if (!state.raceStarted && canvas.progress >= canvas.horseSpacing / 4) {
				state.raceSeed--;
				if (state.raceSeed < 0) {
					state.raceSeed = state.rivalCount;
				}
			}
		} else if (keyCode == RaceCanvas.KEY_DOWN_ALT || keyCode == RaceCanvas.KEY_DOWN) {
			if (!state.raceStarted && canvas.progress >= canvas.horseSpacing / 4) {
				state.raceSeed++;
				if (state.raceSeed > state.rivalCount) {
					state.raceSeed = 0;
				}
			}
		} else if ((keyCode == RaceCanvas.KEY_SELECT || keyCode == RaceCanvas.KEY_FIRE || keyCode == RaceCanvas.KEY_OK
				|| keyCode == RaceCanvas.KEY_ACTION) && state.raceStarted) {
			for (int i = 0; i < state.horses.length; i++) {
				// Rows within 2 × timeBudget of the right edge score 3, 2 or 1. With trackWidth
				// 200 and timeBudget 20, the bands are ≥180, ≥170 and ≥160. Because hitFlash must
				// be 0, at most one row scores per press.
				if (state.horses[i][0] >= RaceCanvas.trackWidth - state.timeBudget * 2 && state.hitFlash == 0) {
					if (state.horses[i][0] >= RaceCanvas.trackWidth - state.timeBudget) {
						state.hitFlash = 3;
					} else if (state.horses[i][0] >= RaceCanvas.trackWidth - state.timeBudget * 3 / 2) {
						state.hitFlash = 2;
					} else {
						state.hitFlash = 1;
					}
					if (state.horses[(i + 2) % 3][0] < 26) {
						state.horses[i][0] = state.horses[(i + 2) % 3][0] - 26;
					} else if (state.horses[(i + 2) % 3][0] > state.horses[(i + 1) % 3][0]) {
						state.horses[i][0] = -(RaceCanvas.trackWidth - state.horses[(i + 2) % 3][0]) - 26;
					} else {
						state.horses[i][0] = 0;
					}
					if (elapsedSeconds + 1 <= state.horseTimes[0].length - 1) {
						state.horseTimes[0][elapsedSeconds + 1] += state.hitFlash;
					}
				}
			}
		}
	}

	/**
	 * Two-choice exit prompt. Choice 0 ends the application through shutdown; the other choice, or
	 * back, returns to returnState.
	 */
	public final void handleMoveKey(int keyCode) {
		if (keyCode == RaceCanvas.KEY_LEFT_ALT || keyCode == RaceCanvas.KEY_LEFT) {
			state.listIndex--;
			if (state.listIndex < 0) {
				state.listIndex = 1;
			}
		} else if (keyCode == RaceCanvas.KEY_RIGHT_ALT || keyCode == RaceCanvas.KEY_RIGHT) {
			state.listIndex++;
			if (state.listIndex > 1) {
				state.listIndex = 0;
			}
		} else if (keyCode == RaceCanvas.KEY_SELECT || keyCode == RaceCanvas.KEY_FIRE || keyCode == RaceCanvas.KEY_OK
				|| keyCode == RaceCanvas.KEY_ACTION) {
			state.setPanel(3, 1);
			if (state.listIndex == 0) {
				shutdown();
			} else {
				state.goTo(state.returnState);
			}
		} else if (keyCode == RaceCanvas.KEY_BACK) {
			state.setPanel(2, 1);
			state.goTo(state.returnState);
		}
	}

	/**
	 * Three modes in priority order: a pending race offer, an open hint, then the office menu.
	 */
	public final void handleOptionKey(int keyCode) {
		if (state.offerPending) {
			if (keyCode == RaceCanvas.KEY_SELECT || keyCode == RaceCanvas.KEY_FIRE || keyCode == RaceCanvas.KEY_OK
					|| keyCode == RaceCanvas.KEY_ACTION) {
				state.setPanel(3, 1);
				// Accepting marks the offered race as 1 and keeps nextRace. Declining or back
				// marks it as 2 and clears nextRace to -1.
				if (state.acceptOffer) {
					state.offerPending = false;
					state.horseLocations[state.nextRace] = 1;
				} else {
					state.horseLocations[state.nextRace] = 2;
					state.nextRace = -1;
					state.offerPending = false;
				}
			} else if (keyCode == RaceCanvas.KEY_BACK) {
				state.setPanel(2, 1);
				state.horseLocations[state.nextRace] = 2;
				state.nextRace = -1;
				state.offerPending = false;
			} else if (keyCode == RaceCanvas.KEY_LEFT_ALT || keyCode == RaceCanvas.KEY_LEFT) {
				state.acceptOffer = true;
			} else if (keyCode == RaceCanvas.KEY_RIGHT_ALT || keyCode == RaceCanvas.KEY_RIGHT) {
				state.acceptOffer = false;
			}
		} else if (state.forceSpecial_Hint) {
			if (keyCode == RaceCanvas.KEY_SELECT || keyCode == RaceCanvas.KEY_FIRE || keyCode == RaceCanvas.KEY_OK
					|| keyCode == RaceCanvas.KEY_ACTION || keyCode == RaceCanvas.KEY_BACK) {
				state.setPanel(3, 1);
				// At stage 2 with an event running, confirm moves to stage 3 and keeps the hint
				// open; otherwise it closes the hint.
				if (state.stage == 2 && state.raceEventStage > 0) {
					state.stage++;
					state.raceEventStage = 0;
				} else {
					state.forceSpecial_Hint = false;
				}
			} else if (keyCode == RaceCanvas.KEY_UP_ALT || keyCode == RaceCanvas.KEY_UP) {
				canvas.scrollUp();
			} else if (keyCode == RaceCanvas.KEY_DOWN_ALT || keyCode == RaceCanvas.KEY_DOWN) {
				canvas.scrollDown();
			}
		} else if (keyCode == RaceCanvas.KEY_UP_ALT || keyCode == RaceCanvas.KEY_UP) {
			state.listIndex--;
			if (state.listIndex < 0) {
				state.listIndex = state.officeMainMenuTexts.length - 1;
			}
		} else if (keyCode == RaceCanvas.KEY_DOWN_ALT || keyCode == RaceCanvas.KEY_DOWN) {
			state.listIndex++;
			if (state.listIndex >= state.officeMainMenuTexts.length) {
				state.listIndex = 0;
			}
		} else if (keyCode == RaceCanvas.KEY_SELECT || keyCode == RaceCanvas.KEY_FIRE || keyCode == RaceCanvas.KEY_OK
				|| keyCode == RaceCanvas.KEY_ACTION) {
			state.setPanel(3, 1);
			switch (state.listIndex) {
			case 0:
				state.goTo(7);
				break;
			case 1:
				state.goTo(8);
				break;
			case 2:
				state.goTo(27);
				break;
			case 3:
				// Same story-stage gate as handleHelpKey. When the gate passes, the race entry
				// flag is cleared before screen 12 opens.
				if (state.raceEventStage == 0 && state.stage != 1 && state.stage != 2 && state.stage != 3
						&& state.stage != 5 && state.stage != 6 && state.stage != 9
						&& state.stage != 11 && state.stage != 12 && state.stage != 14
						&& state.stage != 18) {
					state.message = "Race confirmation is received, quickly go to the office to arrange the race!";
					break;
				}
				state.raceStarted = false;
				if (state.stage == 5 && state.raceEventStage == 0) {
					state.raceEventStage = 1;
				}
				state.goTo(12);
				break;
			case 4:
				state.goTo(5);
				break;
			}
		} else if (keyCode == RaceCanvas.KEY_BACK) {
			state.setPanel(2, 1);
			state.goTo(10);
		}
	}

	public final void handleRaceMenuKey(int keyCode) {
		if (keyCode == RaceCanvas.KEY_UP_ALT || keyCode == RaceCanvas.KEY_UP) {
			state.listIndex--;
			if (state.listIndex < 0) {
				state.listIndex = state.raceMainMenuTexts.length - 1;
			}
		} else if (keyCode == RaceCanvas.KEY_DOWN_ALT || keyCode == RaceCanvas.KEY_DOWN) {
			state.listIndex++;
			if (state.listIndex >= state.raceMainMenuTexts.length) {
				state.listIndex = 0;
			}
		} else if (keyCode == RaceCanvas.KEY_SELECT || keyCode == RaceCanvas.KEY_FIRE || keyCode == RaceCanvas.KEY_OK
				|| keyCode == RaceCanvas.KEY_ACTION) {
			state.setPanel(3, 1);
			switch (state.listIndex) {
			case 0:
				state.goTo(20);
				break;
			case 1:
				state.goTo(19);
				break;
			case 2:
				state.goTo(31);
				break;
			}
		} else if (keyCode == RaceCanvas.KEY_BACK) {
			state.setPanel(2, 1);
			state.goTo(17);
		}
	}

	public final void handleSubKey(int keyCode) {
		if (keyCode == RaceCanvas.KEY_UP_ALT || keyCode == RaceCanvas.KEY_UP) {
			state.listIndex--;
			if (state.listIndex < 0) {
				state.listIndex = state.shippenMainMenuTexts.length - 1;
			}
		} else if (keyCode == RaceCanvas.KEY_DOWN_ALT || keyCode == RaceCanvas.KEY_DOWN) {
			state.listIndex++;
			if (state.listIndex >= state.shippenMainMenuTexts.length) {
				state.listIndex = 0;
			}
		} else if (keyCode == RaceCanvas.KEY_SELECT || keyCode == RaceCanvas.KEY_FIRE || keyCode == RaceCanvas.KEY_OK
				|| keyCode == RaceCanvas.KEY_ACTION) {
			state.setPanel(3, 1);
			switch (state.listIndex) {
			case 0:
				state.goTo(21);
				break;
			case 1:
				state.goTo(22);
				break;
			}
		} else if (keyCode == RaceCanvas.KEY_BACK) {
			state.setPanel(2, 1);
			state.goTo(17);
		}
	}

	/**
	 * menuIds maps each list position to an action id, so the switch runs on the id and not on the
	 * row. This screen has no back-key branch.
	 */
	public final void handleSlotKey(int keyCode) {
		if (keyCode == RaceCanvas.KEY_UP_ALT || keyCode == RaceCanvas.KEY_UP) {
			state.listIndex--;
			if (state.listIndex < 0) {
				state.listIndex = state.menuIds.length - 1;
			}
		} else if (keyCode == RaceCanvas.KEY_DOWN_ALT || keyCode == RaceCanvas.KEY_DOWN) {
			state.listIndex++;
			if (state.listIndex >= state.menuIds.length) {
				state.listIndex = 0;
			}
		} else if (keyCode == RaceCanvas.KEY_SELECT || keyCode == RaceCanvas.KEY_FIRE || keyCode == RaceCanvas.KEY_OK
				|| keyCode == RaceCanvas.KEY_ACTION) {
			state.setPanel(3, 1);
			switch (state.menuIds[state.listIndex]) {
			case 0:
				// Action 0 needs the player to be entered in the race.
				if (state.raceStarted) {
					state.goTo(25);
				} else {
					state.message = "Sorry! Your Horse hasn't join the match!";
				}
				break;
			case 1:
				state.goTo(12);
				break;
			case 2:
				state.goTo(24);
				break;
			case 3:
				state.goTo(23);
				break;
			case 4:
				state.goTo(13);
				break;
			}
		}
	}

	/**
	 * Called twice. The first call opens a six-character TextBox prefilled with "Alex" and
	 * returns. The second, coming from commandAction, reads the text, puts the canvas back and
	 * moves on to screen 18.
	 */
	public final void handleNameInput(int keyCode) {
		if (!state.nameInputOpen) {
			state.nameBox = new TextBox("ENTER NAME", "Alex", 6, TextField.ANY);
			state.nameBox.addCommand(state.okCommand);
			state.nameBox.addCommand(state.cancelCommand);
			state.nameBox.setCommandListener(this);
			Display.getDisplay(state.midlet).setCurrent(state.nameBox);
			state.nameInputOpen = true;
			return;
		}
		// Newlines and '|' are replaced with spaces before the name is stored. A blank result
		// falls back to "Alex".
		state.playerName = state.nameBox.getString().replace('\n', ' ').replace('|', ' ');
		if (state.playerName == null || state.playerName.trim().equals("")) {
			state.playerName = "Alex";
		}
		Display.getDisplay(state.midlet).setCurrent(canvas);
		state.nameInputOpen = false;
		state.goTo(18);
	}

	/**
	 * originIndex cycles 0..2. Confirm runs selectHome, updateBonusType and initStoryTexts in that
	 * order. Back sets originIndex to -1, which the main menu treats as not yet chosen, and
	 * returns to name entry.
	 */
	public final void handleCountSelect(int keyCode) {
		if (keyCode == RaceCanvas.KEY_SELECT || keyCode == RaceCanvas.KEY_FIRE || keyCode == RaceCanvas.KEY_OK
				|| keyCode == RaceCanvas.KEY_ACTION) {
			state.setPanel(3, 1);
			state.selectHome(state.originIndex);
			state.updateBonusType();
			state.initStoryTexts();
			state.goTo(2);
		} else if (keyCode == RaceCanvas.KEY_BACK) {
			state.setPanel(2, 1);
			state.originIndex = -1;
			state.goTo(6);
		} else if (keyCode == RaceCanvas.KEY_LEFT_ALT || keyCode == RaceCanvas.KEY_LEFT) {
			state.originIndex--;
			if (state.originIndex < 0) {
				state.originIndex = 2;
			}
		} else if (keyCode == RaceCanvas.KEY_RIGHT_ALT || keyCode == RaceCanvas.KEY_RIGHT) {
			state.originIndex++;
			if (state.originIndex > 2) {
				state.originIndex = 0;
			}
		}
	}

	/**
	 * Left or right switches between screens 4 and 3 (see handleHorseKey); up and down move
	 * through the canvas items.
	 */
	public final void handleListKey(int keyCode) {
		if (keyCode == RaceCanvas.KEY_SELECT || keyCode == RaceCanvas.KEY_FIRE || keyCode == RaceCanvas.KEY_OK
				|| keyCode == RaceCanvas.KEY_ACTION || keyCode == RaceCanvas.KEY_BACK) {
			state.setPanel(3, 1);
			state.goTo(2);
		} else if (keyCode == RaceCanvas.KEY_LEFT_ALT || keyCode == RaceCanvas.KEY_LEFT
				|| keyCode == RaceCanvas.KEY_RIGHT_ALT || keyCode == RaceCanvas.KEY_RIGHT) {
			state.goTo(3);
		} else if (keyCode == RaceCanvas.KEY_UP_ALT || keyCode == RaceCanvas.KEY_UP) {
			canvas.prevItem();
		} else if (keyCode == RaceCanvas.KEY_DOWN_ALT || keyCode == RaceCanvas.KEY_DOWN) {
			canvas.nextItem();
		}
	}

	public final void handleHorseKey(int keyCode) {
		if (keyCode == RaceCanvas.KEY_SELECT || keyCode == RaceCanvas.KEY_FIRE || keyCode == RaceCanvas.KEY_OK
				|| keyCode == RaceCanvas.KEY_ACTION || keyCode == RaceCanvas.KEY_BACK) {
			state.setPanel(3, 1);
			state.goTo(2);
		} else if (keyCode == RaceCanvas.KEY_LEFT_ALT || keyCode == RaceCanvas.KEY_LEFT
				|| keyCode == RaceCanvas.KEY_RIGHT_ALT || keyCode == RaceCanvas.KEY_RIGHT) {
			state.goTo(4);
		} else if (keyCode == RaceCanvas.KEY_UP_ALT || keyCode == RaceCanvas.KEY_UP) {
			canvas.prevItem();
		} else if (keyCode == RaceCanvas.KEY_DOWN_ALT || keyCode == RaceCanvas.KEY_DOWN) {
			canvas.nextItem();
		}
	}

	/**
	 * Settings. Focus 0 sets volume, clamped to 0..5. On focus 1, the first left sets optionsOpen,
	 * a second left sets isPaused, and right clears isPaused. Up and down switch focus only while
	 * both flags are off. Confirm with isPaused set clears the selection and goes to the main menu
	 * instead of returnState.
	 */
	public final void handleSceneKey(int keyCode) {
		if (keyCode == RaceCanvas.KEY_UP_ALT || keyCode == RaceCanvas.KEY_UP) {
			if (!state.optionsOpen && !state.isPaused) {
				if (state.focus == 0) {
					state.focus = 1;
				} else {
					state.focus = 0;
				}
			}
		} else if (keyCode == RaceCanvas.KEY_DOWN_ALT || keyCode == RaceCanvas.KEY_DOWN) {
			if (!state.optionsOpen && !state.isPaused) {
				if (state.focus == 0) {
					state.focus = 1;
				} else {
					state.focus = 0;
				}
			}
		} else if (keyCode == RaceCanvas.KEY_LEFT_ALT || keyCode == RaceCanvas.KEY_LEFT) {
			state.setPanel(3, 1);
			if (state.focus == 0) {
				state.volume--;
				if (state.volume < 0) {
					state.volume = 0;
				}
			} else if (state.focus == 1) {
				if (!state.optionsOpen) {
					state.optionsOpen = true;
				} else {
					state.isPaused = true;
				}
			}
		} else if (keyCode == RaceCanvas.KEY_RIGHT_ALT || keyCode == RaceCanvas.KEY_RIGHT) {
			state.setPanel(3, 1);
			if (state.focus == 0) {
				state.volume++;
				if (state.volume > 5) {
					state.volume = 5;
				}
			} else if (state.focus == 1 && state.optionsOpen) {
				state.isPaused = false;
			}
		} else if (keyCode == RaceCanvas.KEY_SELECT || keyCode == RaceCanvas.KEY_FIRE || keyCode == RaceCanvas.KEY_OK
				|| keyCode == RaceCanvas.KEY_BACK || keyCode == RaceCanvas.KEY_ACTION) {
			state.setPanel(3, 1);
			if (!state.isPaused) {
				state.goTo(state.returnState);
			} else {
				state.clearSelection();
				state.goTo(2);
			}
		}
	}

	/**
	 * Horizontal main menu. Entries 0 and 4 send the player to name entry while no origin is
	 * chosen (originIndex below 0). Entry 0 prepares a race directly when leaveBarn is set.
	 */
	public final void handleMainMenuKey(int keyCode) {
		if (keyCode == RaceCanvas.KEY_LEFT_ALT || keyCode == RaceCanvas.KEY_LEFT) {
			state.listIndex--;
			if (state.listIndex < 0) {
				state.listIndex = state.statusMenuTexts.length - 1;
			}
		} else if (keyCode == RaceCanvas.KEY_RIGHT_ALT || keyCode == RaceCanvas.KEY_RIGHT) {
			state.listIndex++;
			if (state.listIndex >= state.statusMenuTexts.length) {
				state.listIndex = 0;
			}
		} else if (keyCode == RaceCanvas.KEY_SELECT || keyCode == RaceCanvas.KEY_FIRE || keyCode == RaceCanvas.KEY_OK
				|| keyCode == RaceCanvas.KEY_ACTION) {
			state.setPanel(3, 1);
			switch (state.listIndex) {
			case 0:
				if (state.originIndex < 0) {
					state.goTo(6);
					break;
				}
				if (state.leaveBarn) {
					state.prepareRace(false);
					break;
				}
				state.goTo(17);
				break;
			case 1:
				state.goTo(3);
				break;
			case 2:
				state.goTo(15);
				break;
			case 3:
				state.goTo(5);
				break;
			case 4:
				if (state.originIndex < 0) {
					state.goTo(6);
					break;
				}
				state.goTo(16);
				break;
			case 5:
				state.goTo(11);
				break;
			}
		} else if (keyCode == RaceCanvas.KEY_BACK) {
			state.setPanel(2, 1);
			state.goTo(11);
		}
	}

	public final void handleShopKey(int keyCode) {
		if (keyCode == RaceCanvas.KEY_UP_ALT || keyCode == RaceCanvas.KEY_UP) {
			state.listIndex--;
			if (state.listIndex < 0) {
				state.listIndex = state.savedGameMenuTexts.length - 1;
			}
		} else if (keyCode == RaceCanvas.KEY_DOWN_ALT || keyCode == RaceCanvas.KEY_DOWN) {
			state.listIndex++;
			if (state.listIndex >= state.savedGameMenuTexts.length) {
				state.listIndex = 0;
			}
		} else if (keyCode == RaceCanvas.KEY_SELECT || keyCode == RaceCanvas.KEY_FIRE || keyCode == RaceCanvas.KEY_OK
				|| keyCode == RaceCanvas.KEY_ACTION) {
			state.setPanel(3, 1);
			switch (state.listIndex) {
			case 0:
				state.goTo(17);
				break;
			case 1:
				// Clearing leaveBarn makes main-menu entry 0 go to screen 17 instead of preparing
				// a race.
				state.leaveBarn = false;
				state.goTo(2);
				break;
			case 2:
				state.goTo(11);
				break;
			}
		} else if (keyCode == RaceCanvas.KEY_BACK) {
			state.setPanel(2, 1);
			state.goTo(17);
		}
	}

	/**
	 * Setting finished also stops run()'s loop when shutdown is called from a key handler.
	 */
	public final void shutdown() {
		state.finished = true;
		GameMidlet.exit();
	}
}
