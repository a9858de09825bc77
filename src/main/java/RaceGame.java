/*
 * Keeps the whole state of a horse-racing management game in one object and drives its screens:
 * money, the player's horse, the story stage, the current race field, bets, and the saved game and
 * high-score table. goTo is the central transition: it runs the setup for the target state, then
 * stores the old state in returnState, sets gameState and asks the canvas to load that screen. A
 * race is built in goTo(12) through setupRace, generateHorses, calcRaceTime and sortFinishOrder,
 * so the finishing order is fixed before anything runs. goTo(13) takes the bet and splits each
 * finish time with rollTimes, writeWrankRecord books the result and prize, and goTo(30) pays the
 * bet. prepareRace advances the week and the story; saves are pipe-separated text in numbered
 * slots of two named stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

public final class RaceGame {
    public RaceCanvas  canvas = null;
    /**
     * Race animation loop; goTo clears its started flag before races 13 and 22, and setupRace
     * resets its counters.
     */
    public RaceLoop    view = null;
    public GameMidlet  midlet = null;
    /**
     * Index into raceEntries of the horse the player bet on, or -1 for none; goTo(30) pays only
     * when it equals finishOrder[0].
     */
    public int         chosenHorse = -1;
    public int         focus = 0;
    public boolean     optionsOpen = false;
    public boolean     isPaused = false;
    /**
     * Set by setCommentary to three seconds after the current time.
     */
    public long        nextRaceTime = 0L;
    public boolean     paused = false;
    public boolean     betReady = false;
    public int         subMode = 0;
    public int         betIndex = 0;
    /**
     * Four bet step sizes, from largest to smallest.
     */
    public int[]       betAmounts = { 10000, 1000, 100, 10 };
    public int         crowdTimer = 0;
    public int         camHorse = 43;
    public int         horseIndex = 0;
    public int         returnState = 0;
    public int         gameState = 0;
    public int         listIndex = 0;
    /**
     * Acceleration phase picked for the player's horse; rollTimes passes it to splitIntoParts in
     * place of the random 0 to 3 phase used for the other runners.
     */
    public int         accelPhase = 0;
    /**
     * Sound level; setPanel plays at 20 times this, so the default 3 gives 60. Saved as the last
     * field of the game record.
     */
    public int         volume = 3;
    public int         nextCrowdTime = 0;
    public int         pauseTicks = 0;
    /**
     * One row per mini-game runner from initRivals: column 0 is a negative start position and
     * column 1 a value from 0 to 9 that differs from the previous row's.
     */
    public int[][]     horses;
    /**
     * initRivals starts stepCount at 17 and zeroes ratingSum and ratingMax; computeRating turns
     * the ratio ratingSum/ratingMax into a percentage score.
     */
    public int         stepCount = 0;
    public int         ratingSum = 0;
    public int         ratingMax = 0;
    public boolean     enteredRace = false;
    public int         currentRace = 0;
    public int         raceClass = 0;
    public int         trackIndex = 0;
    /**
     * Percentage by which calcRaceTime stretches every finish time, picked per race through
     * trackIndex (0 to 7); index 5 makes a 44-second time 44*112/100 = 49.
     */
    public int[]       oddsTable = { 100, 102, 105, 107, 110, 112, 115, 117 };
    /**
     * When true, slot 0 of every race array is the player's horse, taken from this object's fields
     * rather than generated.
     */
    public boolean     raceStarted = true;
    public int         raceDistance = 1000;
    /**
     * Per-runner times from rollTimes, each the runner's total finish time split over the race
     * distance.
     */
    public int[][]     horseTimes;
    public int         playerMaturity = 0;
    public int         bestPlace = 0;
    public int         raceSeed = 0;
    /**
     * Two rows of four; setCommentary names horses from row 0 and updateCamera reads the leader's
     * distance from row 1, column 0.
     */
    public int[][]     horseOrder;
    public int[]       horseX;
    /**
     * Runner indices sorted from fastest to slowest finish time; index 0 is the winner and the
     * player's horse is runner 0.
     */
    public int[]       finishOrder;
    public int[]       laneX;
    /**
     * Rival count of the last built field: 7 to 10 for a class race, always 10 for a scheduled
     * race.
     */
    public int         rivalCount = 6;
    /**
     * Whole-race time per runner in seconds from calcRaceTime; the smaller the time, the earlier
     * the runner finishes.
     */
    public int[]       horseFinishTimes;
    public int[][]     markers;
    /**
     * Tenth of the track width, set once by the constructor.
     */
    public int         timeBudget = 0;
    public int         timerCounter = 0;
    // distance, fastest and slowest finish time
    public static final int[][] distanceTimes = {
        { 1000, 38, 41 }, { 1200, 43, 46 }, { 1400, 52, 55 }, { 1600, 56, 59 }, { 2000, 64, 68 }, { 2400, 73, 76 }
    };
    /**
     * Reset to the current time on each goTo, so it marks when the current screen began.
     */
    public long        raceStartMillis = -1L;
    public boolean     flagG = false;
    public boolean     flagH = false;
    public boolean     flagI = false;
    public String[]    statusMenuTexts = new String[6];
    public String[]    savedGameMenuTexts = new String[3];
    public String[]    raceMainMenuTexts = new String[3];
    public String[]    shippenMainMenuTexts = new String[2];
    public String[]    officeMainMenuTexts = new String[5];
    public String[]    phaseLabels = new String[4];
    /**
     * Static three rows of four image ids filled by initTexts.
     */
    public static int[][] portraitIds = new int[3][4];
    public String[]    conditionLabels = new String[3];
    public String[]    statusTips = new String[20];
    /**
     * Twenty-five win/loss text pairs, rebuilt by initStoryTexts whenever the player or horse name
     * changes.
     */
    public String[][]  raceRunComments = new String[25][];
    public int[]       messageStyles = { 0, 0, 0, 0, 0, 0, 0, 1, 2, 0, 3, 4, 0, 0, 0, 1, 2, 3, 0, 0, 4, 1, 2, 3, 0 };
    public String      message = null;
    public boolean     offerPending = false;
    public String[][]  horseNameParts;
    public String[][]  ownerNameParts;
    public String[]    jockeyTrainingComments;
    public String[]    jockeyPerformanceComments;
    public String      raceCommentary;
    public String[]    raceOptions;
    /**
     * One row of six per runner: 0 is the first race stat, 1 ability, 2 odds in percent set by
     * goTo(23), 3 a number from 1 to 30 unique in the field, 4 races run and 5 wins.
     */
    public int[][]     raceEntries;
    public String[]    horseNames;
    public String[]    ownerNames;
    /**
     * Filled by countRecords: firsts, seconds, thirds and the total of all races.
     */
    public int[]       recordCounts = new int[4];
    /**
     * One int[] per race run: race index, race day and finishing place (0 is first). Saved in
     * record 3 of the game store.
     */
    public Vector      jockeyRecords = new Vector();
    public int         shopIndex = 0;
    public int         hintTimer = 0;
    public String      playerName = "Alex";
    /**
     * Cash in hand; bets come off at race start and prizes and payouts are added here.
     */
    public int         money = 10000;
    /**
     * Lifetime prize money; only writeWrankRecord raises it, and addRecord uses it as the
     * high-score value.
     */
    public int         prizeMoney = 0;
    /**
     * Index into originNames, startingPrices and the like, or -1 when no game has been started;
     * saveGame writes only this value while it is negative.
     */
    public int         originIndex = -1;
    /**
     * Training points; setupRace uses prizeEarned/100 as the first race stat, so 4000 gives a stat
     * of 40.
     */
    public int         prizeEarned = 0;
    /**
     * Body state derived from horseCondition by updateBonusType: 0 normal, 1 above 80, 2 below 20;
     * matches the three conditionLabels and cuts training gains in computeRating when non-zero.
     */
    public int         horseStateType = 0;
    /**
     * Second race stat; places in writeWrankRecord move it by +5 down to -2 and it decides
     * horseRank through gradeTable.
     */
    public int         horseAbility = 0;
    /**
     * Raised by 5 per training and 20 per race; updateBonusType maps it onto horseStateType.
     */
    public int         horseCondition = 0;
    /**
     * Class from 0 to 6, an index into horseRanks and gradeTable; recomputed from horseAbility
     * after each race and on load.
     */
    public int         horseRank = 0;
    public String      originName;
    /**
     * Week counter; prepareRace adds one, and each jockey record stores it.
     */
    public int         raceDay = 0;
    /**
     * Seven labels, one per gradeTable row and horseRank value.
     */
    public String[]    horseRanks = { "New Horse", "Class 5", "Class 4", "Class 3", "Class 2", "Class 1", "Elites" };
    /**
     * The three starting arrays are read by selectHome with the same origin index: prizeEarned,
     * horseStateType and horseCondition.
     */
    public int[]       startingPrices = { 4000, 3500, 3000 };
    public int[]       startingStates = { 1, 2, 0 };
    public int[]       startingSavings = { 100, 0, 50 };
    public String[]    originNames = { "Quite Witness", "Local Residence", " Green River" };
    /**
     * One state per horseData row: 0 free to offer, 1 set when the story schedules that race;
     * prepareRace turns 2 back into 0 when no free race of the class is left.
     */
    public int[]       horseLocations = new int[39];
    /**
     * Columns read here: 1 is the class a special race belongs to (99 is never matched by a
     * class), 2 the distance (-1 in the first seven rows, the class races with a random distance),
     * 3 the prize base that writeWrankRecord multiplies by 625, 250 or 125.
     */
    public int[][]     horseData = {
        {	0, 	0, 	-1, 		750, 	2250, 	0 }, 
        {	1, 	1, 	-1, 		450, 	1350, 	0 }, 
        {	2, 	2, 	-1, 		570, 	1710, 	0 }, 
        {	3, 	3, 	-1, 		750, 	2250, 	0 }, 
        {	4, 	4, 	-1, 	1000, 	3000, 	0 }, 
        {	5, 	5, 	-1, 	1600, 	4800, 	0 }, 
        {	6, 	6, 	-1, 	2000, 	6000, 	0 }, 
        {	6, 	3, 	1000, 	2300, 	-1, 		0 }, 
        {	7, 	3, 	2000, 	2300, 	-1, 		0 }, 
        {	8, 	5, 	1600, 	8000, 	-1, 		0 }, 
        {	9, 	5, 	2000, 	8000, 	-1, 		0 }, 
        {	10, 	5, 	1200, 	4500, 	-1, 		0 }, 
        {	11, 	4, 	1600, 	3000, 	-1, 		0 }, 
        {	12, 	4, 	1600, 	3000, 	-1, 		0 }, 
        {	13, 	5, 	2000, 	14000, 	-1, 		0 }, 
        {	14, 	3, 	2400, 	2300, 	-1, 		0 }, 
        {	15, 	5, 	2400, 	8000, 	-1, 		0 }, 
        {	16, 	5, 	2000, 	14000, 	-1, 		0 }, 
        {	17, 	5, 	2000, 	14000, 	-1, 		1 }, 
        {	18, 	5, 	2400, 	10000, 	-1, 		2 }, 
        {	19, 	5, 	2000, 	8000, 	-1, 		3 }, 
        {	20, 	5, 	2400, 	8000, 	-1, 		4 }, 
        {	21, 	5, 	2000, 	8000, 	-1, 		5 }, 
        {	22, 	5, 	2400, 	20000, 	-1, 		6 }, 
        {	23, 	5, 	2000, 	18600, 	-1, 		7 }, 
        {	24, 	5, 	2400, 	13000, 	-1, 		8 }, 
        {	25, 	5, 	2400, 	16000, 	-1, 		3 }, 
        {	26, 	5, 	2000, 	32000, 	-1, 		3 }, 
        {	27, 	5, 	2400, 	36000, 	-1, 		9 }, 
        {	28, 	5, 	2000, 	18000, 	-1, 		0 }, 
        {	29, 	5, 	1000, 	2800, 	-1, 		7 }, 
        {	30, 	5, 	1200, 	2300, 	-1, 		7 }, 
        {	31, 	5, 	1000, 	2700, 	-1, 		2 }, 
        {	32, 	5, 	1200, 	4800, 	-1, 		2 }, 
        {	33, 	5, 	1200, 	8400, 	-1, 		9 }, 
        {	34, 	5, 	1200, 	13000, 	-1, 		9 }, 
        {	35, 	5, 	1000, 	10000, 	-1, 		0 },
        {	36, 	99,	1200,	38000,	-1,		0 },
        {	37, 	99, 	2400, 	38000,	-1,		0 }
    };
    /**
     * Thirty-nine names, one per horseData row.
     */
    public String[]    courseNames;
    public String[]    raceLocationNames;
    /**
     * Strength of each of the 15 name parts; generateHorses adds the values of a first and second
     * part to get a rival's strength of 2 to 6.
     */
    public int[]       horseDifficulty = { 3, 1, 1, 2, 2, 3, 1, 2, 2, 1, 1, 2, 3, 3, 3 };
    /**
     * Ability band per class as (low, high]; a horse belongs to row i when low < ability <= high,
     * and the later row wins when two match, so ability 40 is class 1. No match gives class 6.
     */
    public int[][]     gradeTable = {
        { 15, 40 }, { 15, 40 }, { 40, 60 }, { 60, 80 }, { 80, 95 }, { 95, 110 }, { 110, 130 }
    };
    /**
     * Multiplies training gains by (trainingLevel + 4) / 4, so level 2 gives one and a half times.
     */
    public int         trainingLevel = 0;
    public int[]       upgradeFees = { 500, 1500, 2500, 5000, 10000 };
    public int         betAmount = 0;
    public int         betHorse = 0;
    /**
     * Story chapter; prepareRace advances it and raceEventStage, and several methods test specific
     * stage and nextRace pairs for the rival challenges.
     */
    public int         stage = 0;
    /**
     * Outcome of the current chapter's task: 0 still open, 1 done or won, 2 failed; prepareRace
     * moves on only when it is non-zero.
     */
    public int         raceEventStage = 0;
    /**
     * Set whenever a chapter event should show its hint; loadGame clears it.
     */
    public boolean     forceSpecial_Hint = true;
    /**
     * High-score table of five entries, kept in descending order by addRecord; an empty name marks
     * a free slot.
     */
    public int[]       raceRecordScore = { 0, 0, 0, 0, 0 };
    public String[]    raceRecordName = { "", "", "", "", "" };
    public TextBox     nameBox;
    public Command     okCommand, cancelCommand;
    public boolean     boughtSomethingFlag = false;
    public boolean     playerBoughtHorse = false;
    public boolean     leaveBarn = false;
    public String[]    beepLabel;
    public SoundPlayer soundPlayer;
    public String      gameInfo = null;
    public String      gameDescription = null;
    public String      racePreviewText = "";
    /**
     * A value of 0 to 2 per runner, rolled in goTo(13).
     */
    public int[]       raceGroup;
    /**
     * True while goTo is running its state setup.
     */
    public boolean     isLocked = false;
    /**
     * Money before goTo(30) settles the bet, kept so the result screen can compare.
     */
    public int         previousMoney = 0;
    /**
     * Index of a scheduled horseData race, or -1 for the ordinary class race; writeWrankRecord
     * clears it after the race.
     */
    public int         nextRace = -1;
    /**
     * Weeks counted by prepareRace once the horse qualifies for the world races; week 1 opens
     * stage 18 and week 5 onward schedules race 37 or 38.
     */
    public int         championWeeks = 0;
    /**
     * Grade 0 to 4 from computeRating, 0 for a score of 95 or more.
     */
    public int         resultGrade = 0;
    public int         trainingScore = 0;
    /**
     * Subset of jockeyRecords with place 0, rebuilt by rebuildWinRecords; its size is the player's
     * win count in setupRace.
     */
    public Vector      winRecords = new Vector();
    /**
     * Points from special-race wins: +1 for races 7 to 16 at class 5 or higher, +2 for races 17
     * on; prepareRace needs 10 for the world-champion chapter.
     */
    public int         careerWins = 0;
    /**
     * Action ids for the race menu, kept beside menuLabels so each label keeps the same id whether
     * or not "Command" is shown.
     */
    public int[]       menuIds;
    public String[]    menuLabels;
    /**
     * Metres of race distance per screen unit in updateCamera.
     */
    public int         mapScale = 3;
    /**
     * Screen x per runner from updateCamera; 11 slots cover the largest field of 10 rivals plus
     * the player.
     */
    public int[]       camera = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Race distance at the left edge of the view, kept 240 metres behind the leader.
     */
    public int         cameraOffset = 0;
    public int[]       potentialStars = {1, 2, 3};
    public int[]       speedStars = {3, 2, 1};
    public int         upgradeChoice = 0;
    public boolean     acceptOffer = false;
    public int         selectedSlot = 0;
    public int         hitFlash = 0;
    public int         cameraX = 0;
    public int         raceView = 0;
    public boolean     loaded = false;
    public boolean     nameInputOpen = false;
    public boolean     gameRunning = true;
    public boolean     timeSkip = false;
    public boolean     finished = false;
    // background wrap length, one ground tile
    public static final int trackLength = 32;

    /**
     * Sets up texts and sounds, then loads any saved game and score table; any exception while
     * loading is swallowed, so the defaults in the field initialisers stay for whatever was not
     * read.
     */
    public RaceGame() {
		// Derived from RaceCanvas.trackWidth, so that static value must be ready before the first
		// RaceGame is built.
		timeBudget = RaceCanvas.trackWidth / 10;
	
		initTexts();
		
        initSounds(); //Set up sounds

		// The high-score table loads even when no game save exists, because each store is checked
		// on its own.
		try {
			if (RaceCanvas.hasSave("HORSESAVEGAME"))
				loadGame();
			if (RaceCanvas.hasSave("HORSESAVERECORD"))
				loadRecords();
		} catch (Exception e) {
		}
	}

    /**
     * Makes a new SoundPlayer and maps sound ids 0 to 6 to resource names; setPanel takes these
     * ids as its level argument.
     */
    public final void initSounds() {
        soundPlayer = new SoundPlayer();
        beepLabel = new String[7];
        beepLabel[0] = "/openning";
        beepLabel[1] = "/beginrace";
        beepLabel[2] = "/cancel";
        beepLabel[3] = "/confirm";
        beepLabel[4] = "/win";
        beepLabel[5] = "/gameover";
        beepLabel[6] = "/racing";
    }

    /**
     * Plays sound id level with the given loop count; sound errors are swallowed so a missing
     * sound never breaks the game.
     */
    public final void setPanel(int level,int loop) {
        try
        {
        	// the racing sound plays at a fifth of the volume
        	if (level!=6){
        		soundPlayer.play(beepLabel[level], loop, 20 * this.volume);
        	}else{
        		soundPlayer.play(beepLabel[level], loop, 20 * this.volume / 5);
        	}
        }catch(Exception e){
        }
    }

    /**
     * Stops whatever SoundPlayer is playing; goTo calls it when leaving states 22 or 13.
     */
    public final void stopSound() {
        try {
            soundPlayer.stop();
        } catch (Exception e1) {
        }
    }

    /**
     * Puts playerName and prizeMoney into the descending score table and returns true, or false
     * when all five slots are taken by scores at least as high. A free slot gets the entry only
     * after every filled slot before it has been passed, and a tie goes below the existing entry.
     */
    public final boolean addRecord() {
        for (int i = 0; i < raceRecordScore.length; i++) {
            if ((raceRecordName[i] == null) || raceRecordName[i].equals("")) {
                raceRecordName[i] = playerName;
                raceRecordScore[i] = prizeMoney;
                return true;
            }
            else if (raceRecordScore[i] < prizeMoney) {
                // Shifts lower entries down one from the bottom up so nothing is overwritten
                // before it moves; empty slots are not copied. With scores 500, 300 and a prize of
                // 400, 300 moves to slot 2 and 400 lands in slot 1.
                for (int j = raceRecordScore.length - 1; j > i; j--) {
                    if (!raceRecordName[j - 1].equals("")) {
                        raceRecordScore[j] = raceRecordScore[j - 1];
                        raceRecordName[j] = raceRecordName[j - 1];
                    }
                }
                // The bottom entry is lost when all five were filled.
                raceRecordName[i] = playerName;
                raceRecordScore[i] = prizeMoney;
                
                return true;
            }
        }
        // Reached only when every slot holds a name and a score not below prizeMoney.
        return false;
    }
    
    /**
     * Reads the names from record 1 as UTF-8 and the scores from record 2 of the score store, both
     * pipe-separated in slot order; any error stops loading and leaves what was already read.
     */
    public final void loadRecords() {
        try {
            byte[] recordTxt = RaceCanvas.readSave("HORSESAVERECORD", 1);
            ByteArrayInputStream input = null;
            InputStreamReader reader = null;
            char[] buffer = null;
            int readLength = 0;
            String text = null;

            input = new ByteArrayInputStream(recordTxt);
            reader = new InputStreamReader(input, "UTF-8");

            // The byte count is at least the char count for UTF-8, so one read fills the whole
            // text.
            buffer = new char[input.available()];
            if ((readLength = reader.read(buffer)) >= 0) {
                text = String.valueOf(buffer, 0, readLength);
                reader.close();
                input.close();
                // Slots are filled from 0 onward, so names and scores line up only when both
                // records were written by saveRecords from the same table.
                String[] part = RaceCanvas.split(text, "|");
                for (int i = 0; i < part.length; i++) {
                    raceRecordName[i] = part[i];
                }
                // Scores are decimal digits only, so reading them with the platform charset gives
                // the same text.
                part = RaceCanvas.split(new String(RaceCanvas.readSave("HORSESAVERECORD", 2)), "|");
                for (int i = 0; i < part.length; i++) {
                    raceRecordScore[i] = Integer.parseInt(part[i]);
                }

            }

        } catch (Exception e) {
            
        }
    }

    /**
     * Writes the table back as two pipe-joined lists, names in UTF-8 and scores as plain digits,
     * skipping empty slots; the records keep slot order so loadRecords rebuilds the same ranking.
     */
    public final void saveRecords() {
        String strPutText = new String();
        String strPutText1 = new String();
        for (int i = 0; i < raceRecordName.length; i++) {
            if ((raceRecordName[i] == null) || raceRecordName[i].equals("")) {
                continue;
            }

            strPutText += raceRecordName[i] + "|";
            strPutText1 += raceRecordScore[i] + "|";
        }

        // With no named entry nothing is written, so an older stored table stays as it is.
        if (strPutText.equals("")) {
            return;
        }

        try {
            ByteArrayOutputStream outPut = null;
            OutputStreamWriter writer = null;

            outPut = new ByteArrayOutputStream();
            writer = new OutputStreamWriter(outPut, "UTF-8");
            writer.write(strPutText);
            writer.flush();
            RaceCanvas.writeSave("HORSESAVERECORD", 1, outPut.toByteArray());

            writer.close();
            outPut.close();

            // Written after the names, so if this write fails the store can hold new names with
            // old scores.
            RaceCanvas.writeSave("HORSESAVERECORD", 2, strPutText1.getBytes());

        } catch (Exception e) {
            
        }
    }

    /**
     * Restores the game from three records of the game store: record 1 holds the 15 fields in the
     * exact order saveGame writes them, record 2 the horse locations and record 3 the jockey
     * records. Derived values such as horseStateType, horseRank, winRecords and the story texts
     * are computed again rather than stored.
     */
    public final void loadGame() {
        try {
            byte[] recordTxt = RaceCanvas.readSave("HORSESAVEGAME", 1);
            ByteArrayInputStream input = null;
            InputStreamReader reader = null;
            char[] buffer = null;
            int readLength = 0;
            String text = null;

            input = new ByteArrayInputStream(recordTxt);
            reader = new InputStreamReader(input, "UTF-8");

            // Sizes the char buffer by byte count, enough for all the UTF-8 text in one read.
            buffer = new char[input.available()];
            if ((readLength = reader.read(buffer)) >= 0) {
                text = String.valueOf(buffer, 0, readLength);
                reader.close();
                input.close();

                // a save holding only the origin index means no game in progress
                if (recordTxt.length > 1) {
                    // Field order must match saveGame field by field; adding a field means adding
                    // it in the same place in both methods.
                    String[] part = RaceCanvas.split(text, "|");
                    int i = 0;
                    originIndex = Integer.parseInt(part[i++]);
                    originName = this.originNames[originIndex];
                    playerName = part[i++];
                    money = Integer.parseInt(part[i++]);
                    prizeMoney = Integer.parseInt(part[i++]);
                    prizeEarned = Integer.parseInt(part[i++]);
                    horseAbility = Integer.parseInt(part[i++]);
                    horseCondition = Integer.parseInt(part[i++]);
                    trainingLevel = Integer.parseInt(part[i++]);
                    raceDay = Integer.parseInt(part[i++]);
                    nextRace = Integer.parseInt(part[i++]);
                    careerWins = Integer.parseInt(part[i++]);
                    championWeeks = Integer.parseInt(part[i++]);
                    stage = Integer.parseInt(part[i++]);
                    raceEventStage = Integer.parseInt(part[i++]);
                    this.volume = Integer.parseInt(part[i++]);
                    
                    // Runs after horseCondition is read, because horseStateType is not saved and
                    // comes from it.
                    this.updateBonusType();
                    // Needs playerName and originName already set, since the story texts are built
                    // with them.
                    this.initStoryTexts();

                    // The chapter hint is not shown again right after loading.
                    this.forceSpecial_Hint = false;
                    // Expects one value per horseLocations entry; fewer throws and ends loading
                    // here, leaving the later state unread.
                    part = RaceCanvas.split(new String(RaceCanvas.readSave("HORSESAVEGAME", 2)), "|");
                    for (i = 0; i < this.horseLocations.length; i++) {
                        horseLocations[i] = Integer.parseInt(part[i]);
                    }
                    // Each record is the race index, race day and place joined by "&", and records
                    // are joined by "|".
                    part = RaceCanvas.split(new String(RaceCanvas.readSave("HORSESAVEGAME", 3)), "|");
                    for (i = 0; i < part.length; i++) {
                        String[] part2 = RaceCanvas.split(part[i], "&");
                        int[] raceRecord = new int[part2.length];
                        for (int j = 0; j < part2.length; j++) {
                            raceRecord[j] = Integer.parseInt(part2[j]);
                        }
                        this.jockeyRecords.addElement(raceRecord);
                    }

                    // With no races run the horse stays class 0 whatever its ability, as the race
                    // for new horses is its first race.
                    if (this.jockeyRecords.size() == 0) {
                        horseRank = 0;
                    }
                    else {
                        // Same mapping as writeWrankRecord: the last matching gradeTable row wins,
                        // and 6 is kept when none matches.
                        horseRank = 6;
                        for (i = 0; i < this.gradeTable.length; i++) {
                            if ((horseAbility <= this.gradeTable[i][1]) && (horseAbility > this.gradeTable[i][0])) {
                                horseRank = i;
                            }
                        }
                    }
                         
                    // winRecords is rebuilt from the loaded jockey records, so it is never stored
                    // itself.
                    this.rebuildWinRecords();
                    leaveBarn = true;
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Writes the game to three records of the game store, all as "|"-terminated fields, in the
     * order loadGame reads them; any write error is swallowed.
     */
    public final void saveGame() {

        // No game yet: only the origin index goes to record 1 and records 2 and 3 are left
        // untouched.
        if (originIndex < 0) {
            try {
                RaceCanvas.writeSave("HORSESAVEGAME", 1, new StringBuffer().append(originIndex).append("|").toString().getBytes());
            } catch (Exception e) {
                
            }
            return;
        }
        // Fifteen fields, each followed by "|"; horseStateType, horseRank and the story texts are
        // not saved because loadGame derives them.
        String strPutText = new StringBuffer()
                .append(originIndex).append("|")
                .append(playerName).append("|")
                .append(money).append("|")
                .append(prizeMoney).append("|")
                .append(prizeEarned).append("|")
                .append(horseAbility).append("|")
                .append(horseCondition).append("|")
                .append(trainingLevel).append("|")
                .append(raceDay).append("|")
                .append(nextRace).append("|")
                .append(careerWins).append("|")
                .append(championWeeks).append("|")
                .append(stage).append("|")
                .append(raceEventStage).append("|")
                .append(this.volume).append("|")
                .toString();

        // Every horse location is written, 39 values, so record 2 always has the count loadGame
        // reads back.
        String strData = "";
        for (int i = 0; i < this.horseLocations.length; i++) {
            strData += this.horseLocations[i] + "|";
        }
        // A record of {race, day, place} becomes "race&day&place&|"; loadGame splits on both
        // separators to rebuild each int[].
        String strData2 = "";
        for (int i = 0; i < this.jockeyRecords.size(); i++) {
            int[] temp = (int[]) jockeyRecords.elementAt(i);
            for (int j = 0; j < temp.length; j++) {
                strData2 += temp[j] + "&";
            }
            strData2 += "|";
        }

        try {
            ByteArrayOutputStream outPut = null;
            OutputStreamWriter writer = null;

            outPut = new ByteArrayOutputStream();
            writer = new OutputStreamWriter(outPut, "UTF-8");
            writer.write(strPutText);
            writer.flush();
            RaceCanvas.writeSave("HORSESAVEGAME", 1, outPut.toByteArray());

            writer.close();
            outPut.close();
            RaceCanvas.writeSave("HORSESAVEGAME", 2, strData.getBytes());
            RaceCanvas.writeSave("HORSESAVEGAME", 3, strData2.getBytes());

        } catch (Exception e) {
            
        }
    }

    /**
     * Fills the fixed menu, label and name tables; none of them depend on the player, unlike the
     * story texts built by initStoryTexts.
     */
    private void initTexts() {
        statusMenuTexts[0] = "Game Start";
        statusMenuTexts[1] = "Information";
        statusMenuTexts[2] = "Ranking";
        statusMenuTexts[3] = "Setting";
        statusMenuTexts[4] = "Profile";
        statusMenuTexts[5] = "Exit";
        gameInfo = "This Game is produced by Harbor Pixel co. Ltd \n\n"
            		+ "Copyright:(c)2006 HARBOR-PIXEL LTD\n\n"
            		+ "Production Team:"
                + "\n"
                + " Game Director:" 
                + "\nJAMIE STONE"
                + "\nGame Design:" + "\nCASEY HILL" + "\nROBIN FORD" 
                + "\n\nProgrammer:" + "\nTAYLOR REED" + "\nDREW LANE" 
                + "\n\nGraphics Designer:" + "\nMORGAN BELL" + "\nJORDAN WEST" 
                + "\n\nAudio Director:" + "\nQUINN PARK" 
                + "\n\nCompany's Website:" + "\nwww.harbor-pixel.example";
        gameDescription = "In succession to Your Grandfather's heritage, you are now a new Horse Owner with eager devotion in Horse Racing. "
        	+ "You would like to fulfill your grandfather's cherished desire, therefore you finally decided to enter the field, "
        	+ "managing to operate the shippen, hoping to bring up a Horse that can amaze the world with a single brilliant feat. "
        	+ "That is the Prime King of Horse.\n"
        	+ "At the start, you will be provided a certain amount of money, in which it is used to invest in buying and training a Horse. "
        	+ "If you do this well, the horse will attain to maturity soon. By that time, you can join any race and try to win the Prize. "
        	+ "Users can use the money won from horse race to rebuild the Shippen(s), or take the bet for other horse Racing Events.\n"
        	+ "Game Control\n"
        	+ "Menu Interface\n"
        	+ "Directional stick pointing up or Number 2: Moving Upward\n"
        	+ "Directional stick pointing down or Number 8: Moving downward\n"
        	+ "Left function key or Number 5: Confirm\n";
        savedGameMenuTexts[0] = "Continue";
        savedGameMenuTexts[1] = "Back to Menu";
        savedGameMenuTexts[2] = "Exit";
        raceMainMenuTexts[0] = "Race Arrange";
        raceMainMenuTexts[1] = "Race Record";
        raceMainMenuTexts[2] = "Taking Rest";
        shippenMainMenuTexts[0] = "Shippen";
        shippenMainMenuTexts[1] = "Training";
        officeMainMenuTexts[0] = "Office";
        officeMainMenuTexts[1] = "Shippen";
        officeMainMenuTexts[2] = "Horse Status";
        officeMainMenuTexts[3] = "Racecourse";
        officeMainMenuTexts[4] = "Setting";
        // Rows of image ids kept in a static array, so every RaceGame instance shares them.
        portraitIds[0] = new int[] { 41, 44, 47, 50 };
        portraitIds[1] = new int[] { 42, 45, 48, 51 };
        portraitIds[2] = new int[] { 43, 46, 49, 52 };
        conditionLabels[0] = "Normal";
        conditionLabels[1] = "Too Thin";
        conditionLabels[2] = "Overweight";
        phaseLabels = new String[] { "Beginning", "Overall", "Middle", "Last min." };
        // Two lists of 15 parts each; generateHorses picks owner parts by a formula modulo 15, so
        // both lists must keep 15 entries.
        ownerNameParts = new String[][] {
            { "Chan", "Lee", "Hui", "Wong", "Ho", "Au", "Chau", "Woo", "Ma", "Mak", "Sze", "Liu", "Lam", "Pak", "Choi" },
            { " S.C.", " K.C.", " Y.K.", " Y.K.", " John", " Kam", " Man", " Sam", " Peter", " K.K.", " S.Y.",
                " Alex", " Yuki", " Alan", " Karl" }
        };
        // Fifteen first and 15 second name parts, one per horseDifficulty entry; a rival's name
        // and strength come from the same pair of indices.
        horseNameParts = new String[][] {
            { "Elites", "Lucky", "Viva", "Happy", "Electronic", "Shrimp", "Honesty", "Energetic",
                "Winning", "Profit", "sturdy", "Victory", "Stiff", "Tibet", "Desert" },
            { " G.Master", " King", " Kid", " Treasure", " Unicorn", " Knight", " Home", " Master", " Proud",
                " Lots", " Joy", " Star", " Lucky", " Handsome", " Hero" }
        };
        jockeyTrainingComments = new String[] {
                "Easily win the race by Taking Active Running Pace.",
                "Gentle and Mild Horse, must have quality performance provided that it has a good head start.",
                "Active and Spirited.",
                "Free and Relaxed Steps.",
                "Strong fit body, with powerful and energetic limbs.",
                "Overweight! Keep Sweating by only running half the course",
                "Active! The horse is so aggressive that it keeps running around",
                "Powerful limbs running with Energetic Pace!",
                "Horse in High Spirit, this time it must have high quality performance!",
                "Light and refreshed Pace! The Horse is in excellent condition.",
            };
        jockeyPerformanceComments = new String[] {
                "In good temper, performing its actual strength",
                "Average, Keeping the average timing!",
                "Just fair, but not as good in the past!",
                "Quite Strong body, but not in the mood of winning.",
                "Just the same as before, Nothing Special.",
                "Strong steps! Keep going!",
                "Strong fit Body! Keep it!",
        };
        // One name for each of the 39 horseData rows, in the same order.
        courseNames = new String[] { "Race for New Horses", "Race for 5 Class Horses", "Race for 4 Class Horses",
                "Race for 3 Class Horses", "Race for 2 Class Horses", "Race for 1 Class Horses",
                "Race for Elites Horses", "Shatin Sprint Trophy", "Centenary Sprint Cup", "Stewards' cup",
                "Hong Kong Gold Cup", "Chairman's Sprint Prize", "Chairman's Trophy", "HK Derby Trial", "HK Derby",
                "Queen Mother Memorial Cup", "HK Champions & Chater Cup", "Audemars Piguet QE II Cup", "SingAir Cup",
                "England Diamond Stakes", "Arlington Million", "Grosser VW Preis von Naden", "Irish Champion stakes",
                "Paris Barriere", "Cox Plate", "Canadian International", "Breeders' Cup Turf", "Breeders' Cup Classic",
                "Japan Cup", "CY Hong Kong Cup", "Lightning Stakes", "Australia Stakes", "Royal Stakes",
                "Gold Jubilee Stakes", "Dragon Stakes", "Juvenile Sprint Trophy", "Hong Kong Sprint Trophy",
                "World Sprint", "World Mile Challenge" };
        raceLocationNames = new String[] { "Shatin RaceCourse", "Singapore Racecourse", "UK Racecourse", "US Racecourse",
                "Germany Racecourse", "Irish Racecourse", "France Racecourse", "Australia Racecourse",
                "Canada Racecourse", "Japan Racecourse" };
        String[] gradeLabels = { "Excellent", "Good To Excellent", "Good", "Fair to Good", "Fair", "Fair to Pass", "Pass", "Fail" };
    }

    /**
     * Builds the chapter tips and the race result texts from playerName and originName, so it must
     * run again after either changes; loadGame calls it after reading both.
     */
    public final void initStoryTexts() {
        statusTips[0] = playerName
                + ", hello! If you want to know your horse's performance, it is the best way to let it to join a race. There is a Race for New Horses this week, let's join it! In order to have better result, you can press the left function key in order during the match!";
        statusTips[1] = "Different Horses will come with Different level of Maturity. If you want your horse to run faster and win more prize, you need to train your horse. Let's Do the training now!";
        statusTips[2] = "Practice makes perfect, but excessive training and matches, will make the horse become too tired, and this will affect its overall performance! Let "
                + originName + " to  take a rest this week!.";
        statusTips[3] = "I think it is time for " + originName
                + " to join the race! But, I recommend that you should make sure its speed is above 40, and then you will sure win!";
        statusTips[4] = "let's join the same race!";
        statusTips[5] = "You can earn money by getting awards by your horse, besides, you can also try to bet on the horse racing, it can also help you to earn more money. Let's go to the Racecourse to see see!";
        statusTips[6] = "I know you are not professional in betting, let me give you some hints! Win odds means the horse you have chosen win the match, that is the champion; whereas Place means the 3 horses you have chosen are the champion, 1st runner-up and the 2nd Runner-up; Quinella means the 2 of the3 horses you have chosen is the Champion and 1st runner-up in either order in a race. You can try to bet now!";
        statusTips[7] = "Jack Smith: Are you the owner of " + originName
                + "? I heard that your horse has won 2 matches , don't be satisfied so easily! Do you have the courage to have a match with my horse in Sha Tin Racecourse?(Betting Amount:$100,000, Match: Sha Tin Sprint Trophy, Distance:1000)";
        statusTips[8] = "Paul Robert: Nice to meet you, I am the owner of Flyer! I heard that your " + originName
                + " will participate in the Chairman's Trophy, right? Are you sure to have a match with my flyer? ( Betting Amount:$200,000, Race: Chairman's Trophy, Distance:1600)";
        statusTips[9] = " If you want to take the challenge for class 1 race, " + originName
                + "'s maturity needs to be above 80";
        statusTips[10] = "KY Chau:" + playerName
                + "! Class 1 horse is much better than Class 2 Horse! Don't think it is easy to stay in Class 1! Are you sure to accept my challenge?( Betting Amount:$300,000, Race: ercedes-Benz Hong Kong Derby, Distance:2000)";
        statusTips[11] = "Father: My Son, I got a little bit sick, I guess it is just a flu, but the doctor said it is better to stay in hospital for abversation! Don't Worry! I will be ok! Work Hard!";
        statusTips[12] = "The Horse that join the World class Race, are the Elites among elites! They have Plentiful experiences in Horsing Race! If you want to join the race, you must have much more training for your horse!";
        statusTips[13] = playerName
                + "! Your Father's health is deteriorating\u2026we must win the next match in order to make him delighted!";
        statusTips[14] = " Your father's cherished wish is to win the World's Horse Champion, Let's join the World's horse Champion Race!";
        statusTips[15] = "Jack Smith: It is unpredictable that your horse has really became a class 1 Horse, but don't forget that my Speedone has already been the 2nd Runner-up for two times in the World's 1st class matches! Are you sure to challenge my Speedone in the Australia Stakes? ( Betting Amount:$500,000, Race: Australia Stakes, Distance:1200)";
        statusTips[16] = "Paul Robert: Long time no see, my friend! I have confident in winning the Paris Barriere. Although we are both representatives for Hong Kong, I won't let you win! Are you sure to Take the challenge from my Flyer? ( Betting Amount:$500,000, Race: Pris de L'Arc de Triomphe Lucien Barriere, Distance:2400)";
        statusTips[17] = "KY Chau:Long time no see, my friend! I have confident in winning the Paris Barriere. Although we are both representatives for Hong Kong, I won't let you win! Are you sure to Take the challenge from my Flyer? ( Betting Amount:$500,000, Race: Pris de L'Arc de Triomphe Lucien Barriere, Distance:2400)";
        statusTips[18] = playerName
                + "! Congratulations! You now have the qualifications to join the World's Horse Champion Cup! If you can win the match, your father will be very very happy! There is only 1 month left , Let's Prepare for the matches now!";
        statusTips[19] = "World's Horse Champion Cup is getting started! A Horse can only join the match once in a lifetime! No matter you win or lose in the race, your glorious moment is in it! It is so amazing that "
                + originName + " is growing faster and faster, now it can finally join the World's Horse Champion.";
        // each entry holds the text after a win and after a loss
        raceRunComments[0] = new String[] { originName + " is really great horse! Remember training is also very important!",
                "Never Mind! This match helps to know " + originName + " more in depth!" };
        raceRunComments[1] = new String[] { "See! After the Training, " + originName
                + " become so strong! But, Don't do too much or excessive training!", "" };
        raceRunComments[2] = new String[] { "Taking Rest is part of the Training Programme! If your horse become bad tempered, or its weight keep droping, that means there are too much training or training is too packed, you should let "
                + originName + " take a rest immediately.", "" };
        raceRunComments[3] = new String[] { "Training is in great progress! " + originName
                + " is already in excellent condition.", "" };
        raceRunComments[4] = new String[] { originName + " is marvelous! I think it can win much many matches for you!",
                "Dun be so upset! Horse are divided in 2 types, that is early-Matured and lately-Matured, the lately-matured type will grow slower, but its goldern period is much long then the others!" };
        raceRunComments[5] = new String[] { "Remember to rea the Horse Racing Post! There are Tips in the Post!", "" };
        raceRunComments[6] = new String[] { "You see the tips in the Horse Racing Post, Right? The Commenter is  your father's friend!",
                "" };
        raceRunComments[7] = new String[] { "Jack Smith: " + originName
                + " is really a great horse, you are so lucky! But, I won't be bitten down by you so easily; I must be the champion next time! (You win:$100,000)",
                "Jack Smith: Nothing so Special!" };
        raceRunComments[8] = new String[] { "Paul Robert: Congratulations!", "Paul Robert: Thank You!" };
        raceRunComments[9] = new String[] { originName
                + "keeps growing everyday, it is so mature now, I am getting more and more confident with it!", "" };
        raceRunComments[10] = new String[] { "KY Chau:Woo! You Win! My Caesar lose! It means that " + originName
                + " has the potential to be a world class 1 Horse!",
                "Chau Lwol Yim: Ohoh! U cannot even win, although my Caesar were not giving out all its power! Be careful your horse will be promoted back to the lower class." };
        raceRunComments[11] = new String[] { "", "" };
        raceRunComments[12] = new String[] { originName
                + "has already reached the standard of world-class Horse. I am sure it will be the world's champion, if it can have more racing experiences.",
                "" };
        raceRunComments[13] = new String[] { "Father: My good son! I need to stay in hospital for observation, because of high peak of influenza virus. I am ok now! Thank you for your greetings, my son!",
                playerName + " Your Father's health is deteriorating, he has gone to US to have some medical treatment." };
        raceRunComments[14] = new String[] { "", "" };
        raceRunComments[15] = new String[] { "Jack Smith: See you next time in the World Matches! My Speedone will become the Best next time!",
                "Jack Smith: I think your horse needs more training! I think it at least needs to train for another 100 years." };
        raceRunComments[16] = new String[] { "Paul Robert: Ar! My Flyer is getting old\u2026it is the last time it can join the Pris de L'Arc de Triomphe Lucien Barriere\u2026I hope that you can win the world's horse champion, let's Win the Glory for Hong Kong!",
                "Paul Robert: I think your horse needs more training! I think it at least needs to train for another 100 years." };
        raceRunComments[17] = new String[] { "KY Chau: Woo! You surely can win the World's Horse Champion back!",
                "KY Chau: Oh! You think you can win the World's Horse Champion? Are you kidding?" };
        raceRunComments[18] = new String[] { "", "" };
        raceRunComments[19] = new String[] { "Yeah! Yeah! " + originName
                + " win the World's Horse Champion! Yeah! So Great!" + playerName + "! It is a call form your Father!",
                "Don't be so upset, It is only the matter of time, " + originName
                + " will surly win the champion next time, because it is a world class horse with talent!" };
        raceRunComments[20] = new String[] { "My son! I saw you on the live broadcasting on TV! Congratulations! You finally win the World's Horse Champion! I am Proud of you, I am Proud to have a son like you!",
                "" };
        raceRunComments[21] = new String[] { "Great! It is not strange that my Speedone will lose, Because " + originName
                + " is really great!", "" };
        raceRunComments[22] = new String[] { "Congratulations! Congratulations for bring honor to Hong Kong!", "" };
        raceRunComments[23] = new String[] { "HaHa, My jundgement is not worng! " + originName
                + " is really a world class Horse", "" };
        raceRunComments[24] = new String[] { "END\n Thank you for playing Harbor Pixel's Game.",
                "END\n Thank you for playing Harbor Pixel's Game." };
    }

    /**
     * Fills raceCommentary for a race moment: kinds 0 to 3 talk about the running order in row 0
     * of horseOrder, and kind 4 announces the result from finishOrder. One of four wordings is
     * picked at random, and any other kind leaves the old text in place.
     */
    public final void setCommentary(int commentaryKind) {
        BaseCanvas.resetScroll();
        // The next commentary is held back for three seconds after this one.
        this.nextRaceTime = System.currentTimeMillis() + 3000L;
        // The wording is chosen before the switch so each kind picks from its own four variants; a
        // value outside 0 to 3 keeps the old text.
        int style = RandomUtil.randomBelow(4);
        switch (commentaryKind) {
            case 0:
                switch (style) {
                case 0:
            		raceCommentary = "Wah! The race is getting started! " 
            			+ horseNames[horseOrder[0][0]] + " is leading other horses, then It comes " 
            			+ horseNames[horseOrder[0][1]] + "," + horseNames[horseOrder[0][2]] 
            			+ "," + horseNames[horseOrder[0][3]] + " and " + horseNames[horseOrder[0][4]] + ".";
                break;
                case 1:
                	raceCommentary = "Once the race get started, " 
            			+ horseNames[horseOrder[0][0]] + " keeps running in the front , and running faster and faster. "
            			+ "And then, " + horseNames[horseOrder[0][1]] + " keeps running after hum, then here comes " 
            			+ horseNames[horseOrder[0][2]] + "," + horseNames[horseOrder[0][3]] 
            			+ " and " + horseNames[horseOrder[0][4]] + ".";
                break;
                case 2:
                	raceCommentary = "Woo! Game is started! " 
            			+ horseNames[horseOrder[0][0]] + " is running very fast, but " 
            			+ horseNames[horseOrder[0][1]] + " is also running quite fast, then here comes " 
            			+ horseNames[horseOrder[0][2]] + "," + horseNames[horseOrder[0][3]] 
            			+ " and " + horseNames[horseOrder[0][4]] + ", they are all keeping tight with " 
            			+ horseNames[horseOrder[0][0]];
                break;
                case 3:
                	raceCommentary = "On your mark, get set, go! " 
            			+ horseNames[horseOrder[0][0]] + " is running very fast , in the front of all horses, then it comes " 
            			+ horseNames[horseOrder[0][1]] + "," + horseNames[horseOrder[0][2]] + ", after that it comes " 
            			+ horseNames[horseOrder[0][3]] + " and  " + horseNames[horseOrder[0][4]] + ".";
                break;
                default:
                break;
                }
                return;
            // The runners from third place onward are joined into strRank, but only the first two
            // are named in the texts below.
            case 1:
            	String strRank = "";
                for (int p = 2; p < this.horseOrder[0].length; p++) {
                    strRank = strRank + horseNames[horseOrder[0][p]] + ",";
                }
           
                switch (style) {
                case 0:
                	raceCommentary = "The champion is " 
                        + horseNames[horseOrder[0][0]] + ", then it is "
                        + horseNames[horseOrder[0][1]] + ","
                        + horseNames[horseOrder[0][0]] + " is faster than " 
                        + horseNames[horseOrder[0][1]] + " for about 5 horses body in length!";
                break;
                case 1:
                	raceCommentary = "The champion is " 
                        + horseNames[horseOrder[0][0]] + ","
                        + horseNames[horseOrder[0][1]] 
                        + "," + horseNames[horseOrder[0][0]] + " is faster than " 
                        + horseNames[horseOrder[0][1]] + " for about 6 horses body in length!";
                break;
                case 2:
                	raceCommentary = "The horse leading is " 
                        + horseNames[horseOrder[0][0]] + ","
                        + horseNames[horseOrder[0][1]] 
                        + " is running after " + horseNames[horseOrder[0][0]] 
                        + "," + horseNames[horseOrder[0][0]] + " is faster than " 
                        + horseNames[horseOrder[0][1]] + " for about 7 horses body in length!";
                break;
                case 3:
                	raceCommentary = horseNames[horseOrder[0][0]] + " keeps running very fast, then the horse in second is " 
                        + horseNames[horseOrder[0][1]] + ", it is about 8 horses body in " 
                        + "length apart from " + horseNames[horseOrder[0][0]] + ".";
                break;
                default:
                break;
                }
                return;
            case 2:
            	switch (style) {
                case 0:
                	raceCommentary = horseNames[horseOrder[0][0]] 
                        + " is running in the very front, then the second one is "
                        + horseNames[horseOrder[0][1]] + ", then it comes " 
                        + horseNames[horseOrder[0][2]] + ".";
                break;
                case 1:
                	raceCommentary = "In the front, it is "
                        + horseNames[horseOrder[0][0]] + ", then it is "
                        + horseNames[horseOrder[0][1]] + ", and here comes " 
                        + horseNames[horseOrder[0][2]] + ".";
                break;
                case 2:
                	raceCommentary = "The race is half-seas-over, " + horseNames[horseOrder[0][0]]
                        + " is keeping its first position, 1 horse body apart , it comes " 
                        + horseNames[horseOrder[0][1]] + ", then it is " 
                        + horseNames[horseOrder[0][2]] + ".";
                break;
                case 3:
                	raceCommentary = horseNames[horseOrder[0][0]] 
                        + " is leading the horse team, it is 1 horse body apart from, "
                        + horseNames[horseOrder[0][1]] + ", and " 
                        + horseNames[horseOrder[0][2]] + " is still in his third position.";
                break;
                default:
                break;
                }
                return;
            case 3:
                switch (style) {
                case 0:
                    // Reports a quarter of the distance as left, so a 1600 m race shows 400 m.
                    raceCommentary = "There is only around " + (this.raceDistance / 4)
                        + "m left, In the front, it is " + horseNames[horseOrder[0][0]]
                        + ", after that it is " + horseNames[horseOrder[0][1]]
                        + ", it is around 1 horse body apart from " + horseNames[horseOrder[0][0]]
                        + ", after that , it comes " + horseNames[horseOrder[0][2]] + ".";
                break;
                case 1:
                    raceCommentary = horseNames[horseOrder[0][0]]
                        + " keeps running faster and faster, but " + horseNames[horseOrder[0][1]]
                        + " is running very much faster also, it keeps in very tight distance with "
                        + horseNames[horseOrder[0][0]];
                break;
                case 2:
                    raceCommentary = "WAH! We can see that , " + horseNames[horseOrder[0][0]]
                        + " is leading the team , then it is " + horseNames[horseOrder[0][1]] + ", but "
                        + horseNames[horseOrder[0][2]] + " is chasing after " + horseNames[horseOrder[0][1]] + ".";
                break;
                case 3:
                    raceCommentary = horseNames[horseOrder[0][0]] + " and "
                        + horseNames[horseOrder[0][1]] + " are in keen competition, and " + horseNames[horseOrder[0][2]]
                        + " are chasing at the back, and running faster and faster.";
                break;
                default:
                break;
                }
                return;
            // Result text needs finishOrder to hold at least three runners, which every rival
            // field of 7 or more gives.
            case 4:
                switch (style) {
                case 0:
                    raceCommentary = horseNames[finishOrder[0]]
                        + " is leading the team, other horses keep chasing after it, but all are failed. Wah! The champion is "
                        + horseNames[finishOrder[0]] + ", the 1st runner-up is " + horseNames[finishOrder[1]]
                        + ", 2nd Runner-up is " + horseNames[finishOrder[2]] + "." + horseNames[finishOrder[0]]
                        + " is like having race with noone, running extremely fast at the end of the match.";
                    return;
                case 1:
                    raceCommentary = "The champion is " + horseNames[finishOrder[0]]
                        + ", 1st runner-up is " + horseNames[finishOrder[1]] + ", and the 2nd runner-up is "
                        + horseNames[finishOrder[2]] + "." + horseNames[finishOrder[1]]
                        + " is chasing very tightly with " + horseNames[finishOrder[0]]
                        + ", but unluckily, " + horseNames[finishOrder[1]] + " still lose the game.";
                    return;
                case 2:
                    raceCommentary = horseNames[finishOrder[0]] + " is the champion, 1st runner-up is "
                        + horseNames[finishOrder[1]] + " and the 2nd runner-up is " + horseNames[finishOrder[2]]
                        + "." + horseNames[finishOrder[0]]
                        + " has already won a match, and it wins again now! ";
                    return;
                case 3:
                    raceCommentary = horseNames[finishOrder[0]]
                        + " is running faster and faster, and it finally wins the match, it is the champion, then the 1st runner-up is "
                        + horseNames[finishOrder[1]] + ", and the 2nd runner-up is " + horseNames[finishOrder[2]] + ".";
                    return;
                default:
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Moves the game to screen s: runs that screen's setup below, then records the old state in
     * returnState, sets gameState and asks the canvas to load it. Several cases test gameState
     * before it is overwritten, so they see the screen being left. If any setup throws, the state
     * is not changed but the lock is still released.
     */
    public final void goTo(int s) {
        // Leaving either race screen stops its sound before the next screen starts its own.
        if ((this.gameState == 22) || (this.gameState == 13)) {
            stopSound();
        }
        // Lock set for the whole transition and released after the catch, so it never stays set
        // after an exception.
        this.isLocked = true;
        try {
            System.gc();
            // Every screen change restarts this timer and clears the shown message and scroll.
            this.raceStartMillis = System.currentTimeMillis();

            this.message = null;
            BaseCanvas.resetScroll();
            switch (s) {
                case 1:
                    setPanel(0, 20);
                    break;
                case 2:
                    // The list cursor is reset only when coming from state 1 or 10; from other
                    // states it keeps its position.
                    if ((this.gameState != 1) && (this.gameState != 10)) {
                        break;
                    }
                    this.listIndex = 0;
                    break;
                case 3:
                case 4:
                    BaseCanvas.resetScroll();
                    break;
                case 5:
                    focus = 0;
                    optionsOpen = false;
                    isPaused = false;
                    break;
                case 6:
                    this.okCommand = new Command("OK", 4, 0);
                    this.cancelCommand = new Command("CANCEL", 8, 0);
                    break;
                case 7:
                case 8:
                case 10:
                case 17:
                    this.listIndex = 0;
                    break;
                case 9:
                    setupMenus();
                    break;
                case 11:
                    this.listIndex = 0;
                    break;
                case 12: {
                    // Builds a new race only when entered from 17 or 20; coming back from other
                    // screens keeps the current field, odds and bet.
                    setPanel(1, 1);
                    if ((this.gameState != 17) && (this.gameState != 20)) {
                        break;
                    }
                    this.betAmount = 0;
                    this.chosenHorse = -1;
                    this.betHorse = 0;
                    this.listIndex = 0;
                    // From 17 the race is a class race at a random distance; from 20 class and
                    // distance were already set there.
                    if (this.gameState == 17) {
                        this.currentRace = this.horseRank;
                        this.raceClass = this.horseRank;
                        this.raceDistance = distanceTimes[RandomUtil.randomBelow(distanceTimes.length)][0];
                    }
                    // A scheduled race always has ten rivals; a class race draws from the 7 to 10
                    // range.
                    if (this.nextRace < 0) {
                        this.rivalCount = RandomUtil.randomBelow(4) + 7;
                    }
                    else {
                        this.rivalCount = 10;
                    }
                    setupRace(this.rivalCount);
                    sortFinishOrder();

                    // in a challenge race the rival's horse takes the place of the fastest other runner
                    if (this.raceEventStage == 0) {
                        // The rival is the fastest runner other than the player (runner 0), so it
                        // is finishOrder[1] when the player is the favourite.
                        int i = 0;
                        if (this.finishOrder[0] == 0) {
                            i = 1;
                        }
                        if (((this.stage == 7) && (this.nextRace == 7)) || ((this.stage == 15) && (this.nextRace == 31))) {
                            horseNames[this.finishOrder[i]] = "Speedone";
                            ownerNames[this.finishOrder[i]] = "Jack Smith";
                        }
                        else if (((this.stage == 8) && (this.nextRace == 12)) || ((this.stage == 16) && (this.nextRace == 23))) {
                            horseNames[this.finishOrder[i]] = "Flyer";
                            ownerNames[this.finishOrder[i]] = "Paul Robert";
                        }
                        else if (((this.stage == 10) && (this.nextRace == 14)) || ((this.stage == 17) && (this.nextRace == 28))) {
                            horseNames[this.finishOrder[i]] = "Caesar";
                            ownerNames[this.finishOrder[i]] = "KY Chau";
                        }
                    }
                    this.betReady = false;
                    this.subMode = 0;
                    this.betIndex = 0;
                    this.raceOptions = new String[3];
                    // Thirty percent of the time the first tip names the runner-up instead of the
                    // winner, so tips can mislead.
                    if (RandomUtil.randomBelow(10) < 3) {
                        this.raceOptions[0] = (this.horseNames[this.finishOrder[1]] + this.jockeyTrainingComments[RandomUtil.randomBelow(this.jockeyTrainingComments.length)]);
                    } else {
                        this.raceOptions[0] = (this.horseNames[this.finishOrder[0]] + this.jockeyTrainingComments[RandomUtil.randomBelow(this.jockeyTrainingComments.length)]);
                    }
                    // Second tip names a horse that finishes third to sixth (finishOrder 2 to 5)
                    // with one of the first three performance texts.
                    this.raceOptions[1] = (this.horseNames[this.finishOrder[(RandomUtil.randomBelow(4) + 2)]] + this.jockeyPerformanceComments[RandomUtil.randomBelow(this.jockeyPerformanceComments.length / 2)]);
                    // Third tip names a horse from seventh place down with one of the later
                    // performance texts; with 7 rivals finishOrder has 8 entries, so it picks
                    // place 6 or 7.
                    this.raceOptions[2] = (this.horseNames[this.finishOrder[(RandomUtil.randomBelow(this.finishOrder.length - 4 - 2) + 4 + 2)]] + this.jockeyPerformanceComments[RandomUtil.randomBelow(this.jockeyPerformanceComments.length - this.jockeyPerformanceComments.length / 2) + this.jockeyPerformanceComments.length / 2]);
                    break;
                }
                // Starts the race run: resets the camera and progress, rolls a group per runner,
                // takes the stake out of money and splits finish times; goTo(30) later pays
                // winnings.
                case 13:
                    resetCamera();
                    canvas.progress = 0;
                    canvas.nextProgressTime = 0L;
                    this.raceGroup = new int[this.raceEntries.length];
                    for (int j = 0; j < this.raceEntries.length; j++) {
                        // Gives a value of 0, 1 or 2.
                        this.raceGroup[j] = (RandomUtil.randomBelow(9) % 3);
                    }
                    // The stake leaves money now, so a winning payout in goTo(30) includes the
                    // stake.
                    if (this.betAmount > 0) {
                        this.money -= this.betAmount;
                    }
                    
                    raceCommentary = "";
                    // Must follow any change to accelPhase, because the player's split is fixed
                    // here for the whole race.
                    rollTimes();
                    view.started = false;
                    break;
                case 14:
                    // A hint is forced after a race when the chapter task is decided (stage 1 or
                    // 2) and the chapter is not one of those listed.
                    if ((this.raceEventStage < 3) && (this.raceEventStage > 0) && (this.stage != 1)
                            && (this.stage != 2) && (this.stage != 3) && (this.stage != 6)
                            && (this.stage != 9) && (this.stage != 11) && (this.stage != 12)
                            && (this.stage != 14) && (this.stage != 18)) {
                        this.forceSpecial_Hint = true;
                    }
                    setPanel(4, 1);
                    break;
                case 18:
                    originIndex = 0;
                    break;
                case 19:
                    countRecords();
                    break;
                // A class race uses the horse's class and a random distance; a scheduled race uses
                // its own index and the horseData distance, while raceClass stays the horse's
                // class.
                case 20:
                    this.enteredRace = false;
                    if (this.nextRace < 0) {
                        this.currentRace = this.horseRank;
                        this.raceClass = this.horseRank;
                        this.raceDistance = distanceTimes[RandomUtil.randomBelow(distanceTimes.length)][0];
                        break;
                    }
                    this.currentRace = this.nextRace;
                    this.raceClass = this.horseRank;
                    this.raceDistance = horseData[this.currentRace][2];
                    break;
                // A lone run for the player's horse over 1000 m with no rivals; with one entry
                // calcRaceTime returns the slowest 1000 m time.
                case 22:
                    this.raceStarted = true;
                    this.view.started = false;
                    this.raceDistance = 1000;
                    setupRace(0);
                    rollTimes();
                    break;
                case 23:
                    // Odds in percent are 10000 divided by a third of ability: ability 60 gives
                    // 10000/20 = 500, a 5-to-1 payout, and ability 90 gives 333.
                    for (int j = 0; j < this.raceEntries.length; j++) {
                        int k = this.raceEntries[j][1] / 3;
                        this.raceEntries[j][2] = (10000 / k);
                    }
                    break;
                case 24:
                    this.pauseTicks = 0;
                    break;
                case 26:
                    this.computeRating();
                    if ((this.raceEventStage < 3) && (this.raceEventStage > 0) && ((this.stage == 1) || (this.stage == 3) || (this.stage == 9) || (this.stage == 12))) {
                        this.forceSpecial_Hint = true;
                    }
                    break;
                case 27:
                    this.shopIndex = 0;
                    break;
                case 28:
                    BaseCanvas.resetScroll();
                    this.racePreviewText = "";
                    for (int sc = 0; sc < this.raceOptions.length; sc++) {
                        this.racePreviewText += this.raceOptions[sc] + "\n";
                    }
                    break;
                case 30:
                    // Money is remembered before payout so the result screen can show the change.
                    this.previousMoney = this.money;
                    if (this.betAmount > 0) {
                        // Winning pays bet*odds/100, so 1000 at 500 percent adds 5000.
                        if (this.finishOrder[0] == this.chosenHorse) {
                            this.money += this.betAmount * this.raceEntries[this.finishOrder[0]][2] / 100;
                            // In stage 6 the first bet decides the chapter task: 1 for a win, 2
                            // for a loss; later bets change nothing.
                            if ((this.stage == 6) && (this.raceEventStage == 0)) {
                                this.raceEventStage = 1;
                            }
                        }
                        else if ((this.stage == 6) && (this.raceEventStage == 0)) {
                            this.raceEventStage = 2;
                        }
                    }
                    if ((this.raceEventStage < 3) && (this.raceEventStage > 0) && (this.stage == 6)) {
                        this.forceSpecial_Hint = true;
                    }
                    break;
                default:
                    break;
            }

            // The state being left is kept so a screen can return to it.
            this.returnState = this.gameState;
            this.gameState = s;
            canvas.loadScreen(this.gameState);
        } catch (Exception e) {
            
        }
        this.isLocked = false;
    }

    /**
     * Ends the week: optionally saves first, so the save holds the week before the increment, then
     * moves the counters and story on and shows screen 17. Only when no race is scheduled may the
     * world-race countdown run, a special race be offered, or the chapter advance.
     */
    public final void prepareRace(boolean save) {
        if (save) {
            saveGame();
        }
        // Condition may have changed since the last update, so the body state is recomputed with
        // the new week.
        this.raceDay++;
        updateBonusType();
        // Special races start from class 3; lower classes only run class races.
        if ((this.nextRace < 0) && (this.horseRank >= 3)) {
            // Ten career wins after the last rival challenge start the countdown: week 1 opens
            // stage 18 and week 5 onward schedules world race 37 or 38 as stage 19.
            if ((this.careerWins >= 10) && (this.stage >= 17)) {
                this.championWeeks++;
                if (this.championWeeks == 1) {
                    this.stage = 18;
                    this.forceSpecial_Hint = true;
                    this.raceEventStage = 0;
                }
                else if (this.championWeeks > 4) {
                    // Marks the chosen world race so it is not offered as an ordinary special
                    // race.
                    this.nextRace = RandomUtil.randomBelow(2) + 37;
                    this.stage = 19;
                    this.forceSpecial_Hint = true;
                    this.raceEventStage = 0;
                    this.horseLocations[this.nextRace] = 1;
                }
            }
            else if (RandomUtil.randomBelow(10) < 2) {
                // pick an unraced special race of the horse's class, reopening lost ones when none is left
                Vector candidates = new Vector();
                for (int i = 7; i < this.horseData.length; i++) {
                    // Class 6 horses are offered class 5 races; the other classes need an exact
                    // class match, and rows 0 to 6 are skipped because they are the class races.
                    if (((this.horseRank == 6) && (this.horseData[i][1] == 5) || (this.horseData[i][1] == this.horseRank))
                            && (this.horseLocations[i] == 0)) {
                        candidates.addElement(String.valueOf(i));
                    }
                }
                // When every race of the class has state 2 they are reopened, so the offer list
                // never stays empty for a class that has races.
                if (candidates.size() == 0) {
                    for (int i = 7; i < this.horseData.length; i++) {
                        if (((this.horseRank == 6) && (this.horseData[i][1] == 5) || (this.horseData[i][1] == this.horseRank))
                                && (this.horseLocations[i] == 2)) {
                            this.horseLocations[i] = 0;
                            candidates.addElement(String.valueOf(i));
                        }
                    }
                }
                // Race indices were stored as strings in the Vector and are parsed back here.
                if (candidates.size() > 0) {
                    this.nextRace = Integer.parseInt((String) candidates.elementAt(RandomUtil.randomBelow(candidates.size())));
                    this.offerPending = true;
                }
            }
        }
        // The chapter moves only when its task has an outcome (raceEventStage 1 or 2).
        if ((this.nextRace < 0) && (this.raceEventStage > 0)) {
            // Stage 2 waits in place: its hint is shown again each week without advancing.
            if (this.stage == 2) {
                this.forceSpecial_Hint = true;
            }
            else if ((this.stage >= 6) && (this.stage != 11) && (this.stage != 12) && (this.stage != 8)) {
                // Stages 6, 7, 9, 14, 15 and 16 advance only when their threshold is met, each
                // scheduling its rival challenge race and reopening the task; until then they
                // wait.
                if ((this.stage != 10) && (this.stage != 13) && (this.stage != 18)) {
                    // Stage 6 needs class 3 and schedules race 7; 7 needs class 4 and race 12; 9
                    // needs class 5 and race 14; the later three need 1, 2 and 6 career wins.
                    if ((this.stage == 6) && (this.horseRank >= 3)) {
                        this.stage++;
                        this.nextRace = 7;
                        this.forceSpecial_Hint = true;
                        this.raceEventStage = 0;
                        this.horseLocations[this.nextRace] = 1;
                    }
                    else if ((this.stage == 7) && (this.horseRank >= 4)) {
                        this.stage++;
                        this.nextRace = 12;
                        this.forceSpecial_Hint = true;
                        this.raceEventStage = 0;
                        this.horseLocations[this.nextRace] = 1;
                    }
                    else if ((this.stage == 9) && (this.horseRank >= 5)) {
                        this.stage++;
                        this.nextRace = 14;
                        this.forceSpecial_Hint = true;
                        this.raceEventStage = 0;
                        this.horseLocations[this.nextRace] = 1;
                    }
                    else if ((this.stage == 14) && (this.careerWins >= 1)) {
                        this.stage++;
                        this.nextRace = 31;
                        this.forceSpecial_Hint = true;
                        this.raceEventStage = 0;
                        this.horseLocations[this.nextRace] = 1;
                    }
                    else if ((this.stage == 15) && (this.careerWins >= 2)) {
                        this.stage++;
                        this.nextRace = 23;
                        this.forceSpecial_Hint = true;
                        this.raceEventStage = 0;
                        this.horseLocations[this.nextRace] = 1;
                    }
                    else if ((this.stage == 16) && (this.careerWins >= 6)) {
                        this.stage++;
                        this.nextRace = 28;
                        this.forceSpecial_Hint = true;
                        this.raceEventStage = 0;
                        this.horseLocations[this.nextRace] = 1;
                    }
                }
                else {
                    // Stages 10, 13 and 18 advance at once but keep their raceEventStage.
                    this.stage++;
                    this.forceSpecial_Hint = true;
                }
            }
            else {
                // Early stages and 8, 11 and 12 advance at once and open the next task.
                this.stage++;
                this.forceSpecial_Hint = true;
                this.raceEventStage = 0;
            }
        }
        goTo(17);
    }

    /**
     * Scores the finished training as a percentage of ratingMax (100 if a horse was bought), turns
     * it into a grade and a gain, adds that gain to prizeEarned and may complete the chapter task.
     * A score of 92 with trainingLevel 2 gives 150*6/4 = 225, or 75 when the horse is too thin or
     * overweight.
     */
    public final void computeRating() {
        if (this.playerBoughtHorse) {
            this.trainingScore = 100;
        }
        else {
            // ratingMax must be above zero here; initRivals sets it to 0 before each session and
            // the session must raise it.
            this.trainingScore = this.ratingSum * 100 / this.ratingMax;
        }
        int gain;
        if (this.trainingScore >= 95) {
            gain = 200;
            this.resultGrade = 0;
        }
        else if (this.trainingScore >= 90) {
            gain = 150;
            this.resultGrade = 1;
        }
        else if (this.trainingScore >= 80) {
            gain = 125;
            this.resultGrade = 2;
        }
        else if (this.trainingScore >= 70) {
            gain = 100;
            this.resultGrade = 3;
        }
        else {
            gain = 50;
            this.resultGrade = 4;
        }
        int total = gain * (this.trainingLevel + 4) / 4;
        if (this.horseStateType != 0) {
            total /= 3;
        }
        // prizeEarned is the player's first race stat times 100, so 225 points raise that stat by
        // 2.
        this.prizeEarned += total;
        // Each training adds 5 condition; enough training moves the body state from normal to
        // above 80.
        this.horseCondition += 5;
        updateBonusType();
        // Only an open task can be completed: stage 1 by any training, stages 3, 9 and 12 by
        // reaching 4000, 8000 and 9500 points.
        if (this.raceEventStage == 0) {
            if (this.stage == 1) {
                this.raceEventStage = 1;
                return;
            }
            if ((this.stage == 3) && (this.prizeEarned >= 4000)) {
                this.raceEventStage = 1;
                return;
            }
            if ((this.stage == 9) && (this.prizeEarned >= 8000)) {
                this.raceEventStage = 1;
                return;
            }
            if ((this.stage == 12) && (this.prizeEarned >= 9500)) {
                this.raceEventStage = 1;
            }
        }
    }

    /**
     * Starts a fresh game: resets the career fields and writes the empty-game marker through
     * saveGame. Ability, training points, body state and origin name are left for selectHome to
     * set.
     */
    public final void clearSelection() {
        this.originIndex = -1;
        this.playerName = "Alex";
        this.money = 10000;
        this.horseRank = 0;
        this.prizeMoney = 0;
        this.trainingLevel = 0;
        this.raceDay = 0;
        this.nextRace = -1;
        this.careerWins = 0;
        this.championWeeks = 0;
        this.stage = 0;
        this.raceEventStage = 0;
        this.forceSpecial_Hint = true;
        this.horseLocations = new int[39];
        this.jockeyRecords = new Vector();
        this.winRecords = new Vector();
        this.leaveBarn = false;
        this.saveGame();
    }

    /**
     * Prepares the training run: zeroes the rating counters and places count runners at negative x
     * positions, one per slot of trackWidth/count.
     */
    public final void initRivals(int count) {
        this.ratingSum = 0;
        this.ratingMax = 0;
        this.stepCount = 17;
        this.horses = new int[count][2];
        // Each runner starts inside its own slot, at least 26 units before its slot's end; with
        // width 240 and count 3, runner 1 starts between -80 and -133.
        int spacing = RaceCanvas.trackWidth / this.horses.length;
        for (int i = 0; i < this.horses.length; i++) {
            this.horses[i][0] = -(RandomUtil.randomBelow(spacing - 26) + spacing * i);
            // Re-rolls until the value differs from the previous runner's, so neighbours never
            // share it.
            do {
                this.horses[i][1] = RandomUtil.randomBelow(10);
            } while ((i > 0) && (this.horses[i][1] == this.horses[i - 1][1]));
        }
    }

    /**
     * Fills finishOrder with runner indices sorted by ascending finish time using pairwise swaps;
     * times 45, 43 and 47 give order 1, 0, 2.
     */
    public final void sortFinishOrder() {
        for (int i = 0; i < this.finishOrder.length; i++) {
            this.finishOrder[i] = i;
        }
        // Each pass leaves the fastest remaining runner at position i.
        for (int i = 0; i < this.horseFinishTimes.length - 1; i++) {
            for (int j = i + 1; j < this.horseFinishTimes.length; j++) {
                if (this.horseFinishTimes[this.finishOrder[i]] > this.horseFinishTimes[this.finishOrder[j]]) {
                    int temp = this.finishOrder[i];
                    this.finishOrder[i] = this.finishOrder[j];
                    this.finishOrder[j] = temp;
                }
            }
        }
    }

    /**
     * Splits each runner's finish time over the race distance with an acceleration phase: the
     * player's chosen phase for runner 0, a random one from 0 to 3 for the rest.
     */
    public final void rollTimes() {
        for (int i = 0; i < this.horseTimes.length; i++) {
            if ((i == 0) && (this.raceStarted)) {
                this.horseTimes[i] = RandomUtil.splitIntoParts(this.horseFinishTimes[i], this.raceDistance, this.accelPhase);
            }
            else {
                this.horseTimes[i] = RandomUtil.splitIntoParts(this.horseFinishTimes[i], this.raceDistance, RandomUtil.randomBelow(4));
            }
        }
    }

    /**
     * Maps a runner's stat sum m + s into the time window of the race distance, then scales it by
     * the track factor. For 1200 m (43 to 46 s) and field sums from 100 to 160, a sum of 130 gives
     * 46 - 30*3/60 = 45, times 105 percent on track 2 gives 47.
     */
    public final int calcRaceTime(int m, int s) {
        int speed = m + s;
        int largestSpeed;
        // Min and max are taken over the whole field, so the fastest horse gets the window's lower
        // bound and the slowest its upper bound.
        int smallestSpeed = largestSpeed = this.raceEntries[0][0] + this.raceEntries[0][1];
        for (int i = 1; i < this.raceEntries.length; i++) {
            if (this.raceEntries[i][0] + this.raceEntries[i][1] > largestSpeed) {
                largestSpeed = this.raceEntries[i][0] + this.raceEntries[i][1];
            }
            else if (this.raceEntries[i][0] + this.raceEntries[i][1] < smallestSpeed) {
                smallestSpeed = this.raceEntries[i][0] + this.raceEntries[i][1];
            }
        }
        int minRtime = smallestSpeed;
        int maxRtime = largestSpeed;
        int dp = largestSpeed - minRtime;
        int[] times = gradeRange(this.raceDistance);
        int dt = times[1] - times[0];
        // A field of equal sums, such as a single runner, returns the slowest time with no track
        // factor.
        if (dp == 0) return times[1];
        // faster horses get a time closer to the lower bound
        int time = (speed - minRtime) * dt / dp;
        // Integer maths leaves only a few distinct times per race, so ties are common and
        // sortFinishOrder decides among them.
        time = (times[1] - time) * oddsTable[this.trackIndex] / 100;
        return time;
    }

    /**
     * Looks up the fastest and slowest finish time for a race distance in distanceTimes.
     */
    public final int[] gradeRange(int g) {
        for (int i = 0; i < distanceTimes.length; i++) {
            if (distanceTimes[i][0] == g) {
                return new int[] { distanceTimes[i][1], distanceTimes[i][2] };
            }
        }
        // Any distance not in the table gives -1 for both.
        return new int[] { -1, -1 };
    }

    /**
     * Builds a new field of rivals plus one: resets the race view, fills the player's slot when
     * raceStarted, generates rivals, then computes every finish time. The track is picked before
     * the time loop because calcRaceTime reads it.
     */
    public final void setupRace(int rivals) {
        this.raceSeed = 0;
        this.camHorse = 43;
        view.elapsedSeconds = 0;
        view.tickCounter = 0;
        view.warmupMillis = 0;
        view.stepCount = 0;
        view.waiting = true;
        // All race arrays share the size rivals + 1, and slot 0 is always the player's horse.
        this.raceEntries = new int[rivals + 1][6];
        this.horseNames = new String[rivals + 1];
        this.ownerNames = new String[rivals + 1];
        if (this.raceStarted) {
            // The player's stats come from training points/100 and ability, with races run and
            // wins taken from the jockey records.
            this.raceEntries[0][0] = this.prizeEarned / 100;
            this.raceEntries[0][1] = this.horseAbility;
            this.horseNames[0] = originName;
            this.ownerNames[0] = playerName;
            // This number is later kept unique by generateHorses, which checks each rival against
            // every earlier slot.
            this.raceEntries[0][3] = (RandomUtil.randomBelow(30) + 1);
            this.raceEntries[0][4] = this.jockeyRecords.size();
        	this.raceEntries[0][5] = this.winRecords.size();
        	// State 8 gets four training runners, every other state three.
        	if (this.gameState == 8) initRivals(4); else initRivals(3);
        }
       
        // setupRace(0) is the lone run: no rivals are generated.
        if (rivals > 0) {
            generateHorses();
        }
        this.trackIndex = RandomUtil.randomBelow(8);
        this.horseTimes = new int[rivals + 1][];
        this.laneX = new int[rivals + 1];
        this.horseFinishTimes = new int[rivals + 1];
        this.horseOrder = new int[2][4];

        this.horseX = new int[rivals + 1];
        this.finishOrder = new int[rivals + 1];
        // Finish times must follow generateHorses, since calcRaceTime reads every row's stats to
        // find the range.
        for (int i = 0; i < this.raceEntries.length; i++) {
            this.horseFinishTimes[i] = calcRaceTime(this.raceEntries[i][0], this.raceEntries[i][1]);
            this.finishOrder[i] = -1;
        }
        // Sized from trackLength/400, which with trackLength 32 gives one column.
        this.markers = new int[2][trackLength / 400 + 1];

    }

    /**
     * Starts a new horse from origin index: ability 40 and the origin's training points, body
     * state and condition. Origin 1 gives 3500 points (stat 35), condition 0 and body state 2,
     * which matches updateBonusType for condition 0.
     */
    public final void selectHome(int index) {
        this.originIndex = index;

        this.horseAbility = 40;
        this.prizeEarned = startingPrices[originIndex];
        this.horseStateType = startingStates[originIndex];
        this.originName = originNames[originIndex];
        this.horseCondition = startingSavings[originIndex];
    }

    /**
     * Fills the rival rows of raceEntries with unique name pairs whose strength fits the race
     * class, then rolls their stats around that strength. Each pair is removed once used, so no
     * two rivals share a name.
     */
    public final void generateHorses() {

        int[] combo = new int[2];
        Vector combos = new Vector();
        // collect name combinations whose strength fits the race class
        for (int i = 0; i < horseDifficulty.length; i++) {
            for (int j = 0; j < horseDifficulty.length; j++) {
                // Strength is 2 to 6 and its band is strength*20 plus or minus 9; a pair is kept
                // when either end lands inside the class band. For class 3 (60 to 80), sums 3 (51
                // to 69) and 4 (71 to 89) qualify.
                int high = horseDifficulty[j] + horseDifficulty[i];
                combo[0] = high * 20 - 9;
                combo[1] = high * 20 + 9;
                // Class 0 keeps only pairs of two difficulty-1 parts and class 6 only pairs of two
                // difficulty-3 parts; each list has 5 such parts, giving 25 pairs, enough for 10
                // rivals.
                if (combo[1] > this.gradeTable[this.raceClass][0] && combo[1] <= this.gradeTable[this.raceClass][1]
                        || combo[0] > this.gradeTable[this.raceClass][0] && combo[0] <= this.gradeTable[this.raceClass][1]) {
                    combos.addElement(new int[] { i, j });
                }
            }
        }
        // Rival rows start after the player's slot when raceStarted.
        int tab = 0;
        if (this.raceStarted) {
            tab = 1;
        }
        int i = tab;
        while (i < this.raceEntries.length) {
            // The picked pair is removed so a later rival cannot get the same name.
            int choice = RandomUtil.randomBelow(combos.size());
            int[] picked = (int[]) combos.elementAt(choice);
            combos.removeElementAt(choice);
            while (true) {
                boolean dup = false;
                // Re-rolled until no earlier slot, including the player's, holds the same number.
                this.raceEntries[i][3] = (RandomUtil.randomBelow(30) + 1);
                for (int j = 0; j < i; j++) {
                    if (this.raceEntries[j][3] == this.raceEntries[i][3]) {
                        dup = true;
                        break;
                    }
                }
                if (!dup) {
                    this.horseNames[i] = (this.horseNameParts[0][picked[0]] + this.horseNameParts[1][picked[1]]);
                    // Owner parts come from the name indices, so a given horse name always gets
                    // the same owner: parts 2 and 5 give owner parts 9 and 13.
                    int owner1 = (picked[0] * 17 + picked[1]) % 15;
                    int owner2 = (picked[0] * 19 + picked[1]) % 15;
                    this.ownerNames[i] = (this.ownerNameParts[0][owner1] + this.ownerNameParts[1][owner2]);

                    // First stat is about five sixths of strength*20, plus or minus up to 9: sum 4
                    // gives 66 and a range of 57 to 75.
                    int delta = horseDifficulty[picked[0]] + horseDifficulty[picked[1]];
                    if (RandomUtil.randomBelow(2) == 0) {
                        this.raceEntries[i][0] = delta * 20 * 5 / 6 - RandomUtil.randomBelow(10);
                    }
                    else {
                        this.raceEntries[i][0] = delta * 20 * 5 / 6 + RandomUtil.randomBelow(10);
                    }

                    // Ability is rerolled until inside the class band; for class 3 and sum 4,
                    // values 71 to 80 are kept and 81 to 89 rejected.
                    do {
                        if (RandomUtil.randomBelow(2) == 0) {
                            this.raceEntries[i][1] = delta * 20 - RandomUtil.randomBelow(10);
                        }
                        else {
                            this.raceEntries[i][1] = delta * 20 + RandomUtil.randomBelow(10);
                        }
                    } while (this.raceEntries[i][1] <= this.gradeTable[this.raceClass][0]
                            || this.raceEntries[i][1] > this.gradeTable[this.raceClass][1]);

                    // World races 37 and 38 raise both stats by 10, which can lift ability above
                    // the class band.
                    if (this.currentRace >= 37) {
                        this.raceEntries[i][0] += 10;
                        this.raceEntries[i][1] += 10;
                    }

                    // Class 0 rivals keep 0 races and 0 wins; from class 1 the race count is near
                    // ability/10 and wins scale with the horse's position in the band.
                    if (this.raceClass > 0) {
                        int div = this.raceEntries[i][1] / 10;
                        int off = RandomUtil.randomBelow(div / 2);
                        if (RandomUtil.randomBelow(2) == 0) {
                            this.raceEntries[i][4] = div - off;
                        }
                        else {
                            this.raceEntries[i][4] = div + off;
                        }
                        // Position in the class band as a percent: ability 75 in class 3 gives
                        // (75-60)*100/20 = 75.
                        int percent = (this.raceEntries[i][1] - this.gradeTable[this.raceClass][0]) * 100
                                / (this.gradeTable[this.raceClass][1] - this.gradeTable[this.raceClass][0]);
                        off = RandomUtil.randomBelow(20);
                        if (RandomUtil.randomBelow(2) == 0) {
                            this.raceEntries[i][5] = this.raceEntries[i][4] * (percent - off - 10) / 100;
                        }
                        else {
                            this.raceEntries[i][5] = this.raceEntries[i][4] * (percent + off - 10) / 100;
                        }
                        // Wins are clamped to between 0 and the race count; 7 races at 75 percent
                        // plus 5 gives 7*70/100 = 4.
                        if (this.raceEntries[i][5] < 0) {
                            this.raceEntries[i][5] = 0;
                        }
                        else if (this.raceEntries[i][5] > this.raceEntries[i][4]) {
                            this.raceEntries[i][5] = this.raceEntries[i][4];
                        }
                    }
                    i++;
                    break;
                }
            }
        }

    }

    /**
     * Drops the race arrays so a later screen must build a new field before using them.
     */
    public final void resetRace() {
        this.raceEntries = null;
        this.laneX = null;
        this.horseFinishTimes = null;
    }

    /**
     * Maps condition onto body state: under 20 gives 2, 20 to 80 gives 0 and above 80 gives 1.
     */
    public final void updateBonusType() {
        if (this.horseCondition < 20) {
            this.horseStateType = 2;
            return;
        }
        if (this.horseCondition <= 80) {
            this.horseStateType = 0;
            return;
        }
        this.horseStateType = 1;
    }

    /**
     * Rebuilds winRecords as the jockey records with place 0, sharing the same int[] objects.
     */
    public final void rebuildWinRecords() {
        this.winRecords = new Vector();
        for (int i = 0; i < this.jockeyRecords.size(); i++) {
            int[] temp = (int[]) this.jockeyRecords.elementAt(i);
            if (temp[2] == 0) {
                this.winRecords.addElement(temp);
            }
        }
    }

    /**
     * Counts the jockey records by place into a new recordCounts: firsts, seconds, thirds and the
     * total of all records.
     */
    public final void countRecords() {
        this.recordCounts = new int[4];
        for (int i = 0; i < this.jockeyRecords.size(); i++) {
            int[] temp = (int[]) this.jockeyRecords.elementAt(i);
            if (temp[2] == 0) {
                this.recordCounts[0]++;
            }
            else if (temp[2] == 1) {
                this.recordCounts[1]++;
            }
            else if (temp[2] == 2) {
                this.recordCounts[2]++;
            }
            this.recordCounts[3]++;
        }
    }

    /**
     * Books a finished race, where wins is the finishing place (0 is first): settles an open story
     * race, clears the schedule, stores the record, pays prize money, moves ability and recomputes
     * the class. Place 0 of race 7 (prize base 2300) pays 1,437,500; second pays 575,000 and third
     * 287,500.
     */
    public final void writeWrankRecord(int wins) {
        // Only an open task on the race the chapter asked for is decided here: the first class
        // race, stages 4 and 13, each rival challenge, or the world race.
        if ((this.raceEventStage == 0) && (
                (this.currentRace == 0 && this.stage == 0) || (this.stage == 4) || (this.stage == 13)
                || ((this.stage == 7) && (this.nextRace == 7)) || ((this.stage == 8) && (this.nextRace == 12))
                || ((this.stage == 10) && (this.nextRace == 14)) || ((this.stage == 15) && (this.nextRace == 31))
                || ((this.stage == 16) && (this.nextRace == 23)) || ((this.stage == 17) && (this.nextRace == 28))
            || (this.stage == 19 && this.nextRace >= 37))) {
        	if (this.stage == 19 && this.nextRace >= 37) setPanel(5, 1);
            if (wins == 0) {
                this.raceEventStage = 1;
            }
            else {
                this.raceEventStage = 2;
            }
        }
        
        // The scheduled race is spent whether it was won or lost.
        if (this.nextRace >= 0) {
            this.nextRace = -1;
        }

        // Stored with the race index and week so records can be shown and counted later.
        this.jockeyRecords.addElement(new int[] { this.currentRace, this.raceDay, wins });
        if (wins == 0) {
            this.horseAbility += 5;
            this.money += (this.horseData[this.currentRace][3] * 625);
            this.prizeMoney += (this.horseData[this.currentRace][3] * 625);
            // Career wins count only wins in the special races: races 7 to 16 at class 5 or above
            // add one, races 17 on add two.
            if (this.currentRace >= 7 && this.currentRace < 17 && this.raceClass >= 5) {
            	this.careerWins++;
            } else if (this.currentRace >= 17) {
            	this.careerWins += 2;
            }
        }
        else if (wins == 1) {
            this.horseAbility += 4;
            this.money += (this.horseData[this.currentRace][3] * 250);
            this.prizeMoney += (this.horseData[this.currentRace][3] * 250);
        }
        else if (wins == 2) {
            this.horseAbility += 3;
            this.money += (this.horseData[this.currentRace][3] * 125);
            this.prizeMoney += (this.horseData[this.currentRace][3] * 125);
        }
        else if (wins == 3) {
            this.horseAbility += 2;
        }
        else if (wins == 4) {
            this.horseAbility++;
        }
        else {
            this.horseAbility -= 2;
        }

        // Same class mapping as loadGame, run after the ability change so a win can move the horse
        // up a class.
        this.horseRank = 6;
        for (int i = 0; i < this.gradeTable.length; i++) {
            if ((this.horseAbility <= this.gradeTable[i][1]) && (this.horseAbility > this.gradeTable[i][0])) {
                this.horseRank = i;
            }
        }
        
        // Every race adds 20 condition, so racing often pushes the body state above 80.
        this.horseCondition += 20;
        this.rebuildWinRecords();
    }

    /**
     * Builds the race menu: with the player's horse in the race the list starts with "Command" (id
     * 0); otherwise it is dropped and ids 1 to 4 stay with the same labels.
     */
    public final void setupMenus() {
        if (this.raceStarted) {
        	menuIds = new int[5];
            menuIds[0] = 0;
            menuIds[1] = 1;
            menuIds[2] = 2;
            menuIds[3] = 3;
            menuIds[4] = 4;
        	
            menuLabels = new String[5];
            menuLabels[0] = "Command";
            menuLabels[1] = "Information";
            menuLabels[2] = "Observation";
            menuLabels[3] = "Make a bet";
            menuLabels[4] = "Race Start";
            return;
        }
    	menuIds = new int[4];
        menuIds[0] = 1;
        menuIds[1] = 2;
        menuIds[2] = 3;
        menuIds[3] = 4;
        
        menuLabels = new String[4];
        menuLabels[0] = "Information";
        menuLabels[1] = "Observation";
        menuLabels[2] = "Make a bet";
        menuLabels[3] = "Race Start";
    }

    /**
     * Puts every runner's screen x at a fifth of the track width, the same position updateCamera
     * uses for runners past the finish.
     */
    public final void resetCamera() {
        this.cameraOffset = 0;
        for (int i = 0; i < this.camera.length; i++) {
            this.camera[i] = (RaceCanvas.trackWidth / 5);
        }
    }

    /**
     * Places each runner on screen from its distance run: the view's left edge trails the leader
     * by 240 metres, kept between 0 and raceDistance - 240, and each runner's x is the finish-line
     * x plus its gap to that edge divided by mapScale.
     */
    public final void updateCamera(int[] dist) {
        this.cameraOffset = horseOrder[1][0];
        
        // Before the leader passes 240 m the offset is forced to 0, so the start stays in view.
        if (this.cameraOffset < 240) {
            this.cameraOffset -= horseOrder[1][0];
        }
        else {
            this.cameraOffset -= 240;
        }
        
        // In a 1000 m race the offset stops at 760, so the finish stays in view.
        if (this.cameraOffset > this.raceDistance - 240) {
            this.cameraOffset = (this.raceDistance - 240);
        }

        // With the offset at 360 and mapScale 3, a runner at 500 m is drawn at finishLineX - 46.
        for (int i = 0; i < dist.length; i++) {
            this.camera[i] = (canvas.finishLineX + (this.cameraOffset - dist[i]) / this.mapScale);

            // horses past the finish are parked off to the side
            if (dist[i] > this.raceDistance) {
                this.camera[i] = (RaceCanvas.trackWidth / 5);
            }
        }
    }
}
