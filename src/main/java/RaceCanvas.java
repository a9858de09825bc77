/*
 * Draws every screen of a horse-racing game on an MIDP Canvas and passes key presses to the loop
 * controller. drawScreen picks one drawer from game.gameState and then draws game.message on top
 * of it. loadScreen preloads the image ids that screenImageIds lists for a state. While it runs,
 * game.loaded is false, so drawScreen skips those frames. The drawers mostly read fields of game,
 * but some keep their own animation counters (scrollOffset, progress, animFrame) that move on as
 * frames are drawn, and the race and training screens clear game.hitFlash after showing it.
 * keyPressed forwards each key to controller.handleKey and drops keys while game.isLocked is set
 * or an earlier key is still being handled.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The single Canvas in the game. Owns all rendering logic plus the key
 * dispatcher that routes inputs to {@link RaceLoop}.
 */
public final class RaceCanvas extends BaseCanvas {

    // === Back references =================================================

    /** Game model. */
    public RaceGame game = null;
    /** Game loop controller. */
    public RaceLoop controller = null;

    /** Per-screen image ID tables; loadScreen() pulls the right set into {@link #images}. */
    public static final int[][] screenImageIds = new int[32][];

    /**
     * Indexed by horse number in the mini-map loop of drawRaceTrack. There are eleven entries, so
     * game.horseX may hold at most eleven horses; images[110] is likewise cut into eleven number
     * frames.
     */
    public int[]   horseImageIds     = {83,84,85,86,87,88,89,90,91,92,93};
    /**
     * One row per horse index and four columns, picked by (playerMaturity + horse index) % 4. Each
     * row repeats one id, so every column draws the same sprite. Row 0, column 0 also appears in
     * screenImageIds[26]; that works because field initializers run before the constructor body
     * calls initScreenTable.
     */
    public int[][] jockeyImageIds    = {{57,57,57,57},{58,58,58,58},{59,59,59,59},{60,60,60,60},
                                        {61,61,61,61},{62,62,62,62},{63,63,63,63},{64,64,64,64},
                                        {65,65,65,65},{66,66,66,66},{67,67,67,67}};
    /**
     * Horizontal and vertical jockey shifts relative to the horse anchor, indexed by the same 0..3
     * column as jockeyImageIds. The Y value is subtracted, so a larger number raises the jockey.
     */
    public int[]   jockeyOffsetX     = {16,16,16,16};
    public int[]   jockeyOffsetY     = {14,14,14,14};
    /**
     * Marquee x for course names in drawWinResult and drawAwardsFee. Each drawn frame subtracts 4,
     * and once the value falls below -width it jumps to width, so the text re-enters from the
     * right edge. Both screens share this field, so the position carries over between them.
     */
    public int     scrollOffset      = 0;
    /**
     * Sprite width used to place horse and jockey around the screen x given by width - horseX.
     */
    public int     horseSpriteWidth  = 51;
    /**
     * Lane step for the race. Neighbouring lanes are drawn horseSpacing / 2 - progress pixels
     * apart, which is 14 px before progress starts counting.
     */
    public int     horseSpacing      = 28;
    /**
     * Lane compression counter, advanced only by drawRaceTrack. It rises by one every 500 ms once
     * controller.warmupMillis reaches 3000 and stops at horseSpacing / 4 (7 with the default 28),
     * so the lane gap shrinks from 14 to 7 px. Nothing in this class resets it.
     */
    public int     progress          = 0;
    /**
     * Earliest time at which progress may next increase.
     */
    public long    nextProgressTime  = 0L;
    /**
     * Computed once, from the static width, when the canvas is built: the mini-map finish x, one
     * fifth of the width in from the right edge. For a width of 128 it is 128 - 128/5 = 103. A
     * later change of width does not update it.
     */
    public int     finishLineX       = RaceCanvas.width - (RaceCanvas.width / 5);
    /**
     * Frame counter for the moving arrows in drawStartScreen. It is kept within 0..2.
     */
    public int     animFrame         = 0;
    /**
     * Earliest time at which animFrame may next advance (every 500 ms).
     */
    public long    nextAnimTime      = 0L;
    /**
     * Indexed by game.selectedSlot in drawWinResult, together with a three-entry multiplier table,
     * so selectedSlot must stay within 0..2.
     */
    public int[]   placeImageIds     = {0,1,2};
    /**
     * Guard that makes keyPressed drop a key arriving while the previous one is still inside
     * controller.handleKey.
     */
    public boolean keyBusy           = false;

    public RaceCanvas() {
        // Must run before any loadScreen call. The table is static, so each new canvas rewrites
        // the same shared slots.
        initScreenTable();      // populates screenImageIds
        // A one-element resource list handed to the inherited loadData.
        String[] resList = new String[1];
        resList[0] = "data://res.dat";
        loadData(resList);
    }

    // === Rendering ======================================================

    public final void drawScreen(Graphics g) {
        // The clip is reset to the full screen at the start of each frame, because drawers and
        // drawClippedBox narrow it.
        g.setClip(0, 0, width, height);
        // The frame is skipped until a model is attached, while loadScreen has loaded set to
        // false, or while the inherited busy flag is set.
        if (game == null || !game.loaded || busy)
        {
            return;
        }
        // Each screen starts with the default font and black. Drawers that switch fonts do not
        // always switch back.
        g.setFont(font);
        g.setColor(0x000000);
        // Any exception from a drawer, such as an unloaded image slot or an index out of range, is
        // swallowed. The frame stays partly drawn and the message overlay below still runs.
        try
        {
            // Each gameState selects one drawer. States 3/4, 6/18 and 16/19 share a drawer, and
            // each drawer tells those states apart by reading game.gameState itself where it needs
            // to.
            switch (game.gameState)
            {
            case 0:
                drawSplash(g);
                break;

            case 1:
                drawPressAnyKey(g);
                break;

            case 2:
                drawStartScreen(g);
                break;

            case 3:
            case 4:
                drawProductionCredits(g);
                break;

            case 5:
                drawAudioSettings(g);
                break;

            case 6:
            case 18:
                drawHorseSelect(g);
                break;

            case 7:
                drawOptionScreen(g);
                break;

            case 8:
                drawInfoScreen(g);
                break;

            case 9:
                drawTitleScreen(g);
                break;

            case 10:
                drawMainMenu(g);
                break;

            case 11:
                drawExitConfirm(g);
                break;

            case 12:
                drawAwards(g);
                break;

            case 13:
                drawRaceTrack(g);
                break;

            case 14:
                drawRaceResult(g);
                break;

            case 15:
                drawRanking(g);
                break;

            case 16:
            case 19:
                drawOwnerInfo(g);
                break;

            case 17:
                drawEntry(g);
                break;

            case 20:
                drawAwardsFee(g);
                break;

            case 21:
                drawCourse(g);
                break;

            case 22:
                drawTrainingGait(g);
                break;

            case 23:
                drawRaceOdds(g);
                break;

            case 24:
                drawHorseInfo(g);
                break;

            case 25:
                drawAcceleration(g);
                break;

            case 26:
                drawTraining(g);
                break;

            case 27:
                drawHorseRecord(g);
                break;

            case 28:
                drawRacePreview(g);
                break;

            case 29:
                drawWinResult(g);
                break;

            case 30:
                drawResultMoney(g);
                break;

            case 31:
                drawRest(g);
                break;

            // A state outside 0..31 draws nothing here but still gets the message overlay.
            default:
                break;
            }
        }
        catch(Exception e)
        {
        }
        // A non-empty game.message is drawn over whatever the state drawer produced, whether or
        // not that drawer finished.
        if(game.message != null && !game.message.equals(""))
        {
            // The panel runs from y 50 to 13 px above the bottom edge, so its height is height -
            // 63.
            drawPanel(g, 2, 50, width - 4, height - 50 - 13);
            try
            {
                // Image 76 is loaded on demand because the current screen's preload list may not
                // include it. Load failures are ignored.
                loadImage(76);
            }
            catch(Exception exception1) { }
            g.drawImage(images[76], width - 5, 50, 40);
            g.setFont(font);
            g.setColor(0x000000);
            // The message wraps inside a box that starts at (10, 55) and is width - 35 wide,
            // leaving room for the image at the right.
            drawText(g, game.message, 10, 55, width - 35, 55, false);
        }
    }

    /** Race info screen (gameState 12): course name, sponsor, awards, distance and track badges. */
    public final void drawAwards(Graphics g) {
        g.setColor(0x4dbd39);
        g.fillRect(0, 0, width, height);
        // Tiles images[95] over the whole screen, stepping columns by images[96]'s width and rows
        // by images[95]'s height.
        for(int i = 0; i < width; i += images[96].getWidth())
        {
            for(int i1 = 0; i1 < height; i1 += images[95].getHeight())
                g.drawImage(images[95], i, i1, 20);
        }
        // A row of images[96] at y 36, then a row of images[82] bottom-anchored (BOTTOM|LEFT) so
        // that its bottom edge sits 2 px below the bottom of the images[96] row.
        for(int j = 0; j < width; j += images[96].getWidth())
            g.drawImage(images[96], j, 36, 20);
        for(int k = 0; k < width; k += images[82].getWidth())
            g.drawImage(images[82], k, 36 + images[96].getHeight() + 2, 36);

        // Header bands over the top 26 px, the same bands that drawHeader draws.
        g.setColor(0x49750c);
        g.fillRect(0, 0, width, 2);
        g.setColor(0x559218);
        g.fillRect(0, 2, width, 3);
        g.setColor(0x75ae24);
        g.fillRect(0, 5, width, 18);
        g.setColor(0x9acf30);
        g.fillRect(0, 23, width, 2);
        g.setColor(0x75ae24);
        g.fillRect(0, 25, width, 1);
        g.drawImage(images[16], width / 2, height, 33);
        g.drawImage(images[37], width - 2, height - 1, 40);
        g.drawImage(images[70], width, 0, 24);

        // Four border colours drawn as nested rectangles, from outside to inside.
        int ai[] = {
            0x9e7300, 0xfaec8e, 0x9e7300, 0x1b4700
        };
        // Each rectangle starts one pixel further in and is two pixels narrower and shorter. Every
        // one spans from x = -4 to width + 4, so its sides fall off screen and only the top and
        // bottom 1-px bands show. The last colour fills the inside of the 40-px banner.
        int j1 = 0 - ai.length;
        int l1 = 0;
        int j2 = width + ai.length * 2;
        for(int j3 = 0; j3 < ai.length; j3++)
        {
            g.setColor(ai[j3]);
            g.fillRect(j1 + j3, l1 + j3, j2 - j3 * 2, 40 - j3 * 2);
        }

        // images[4] is drawn twice, centred, at y 4 and y 19.
        g.drawImage(images[4], width / 2, l1 + ai.length, 17);
        g.drawImage(images[4], width / 2, (l1 + ai.length) + 15, 17);
        g.setColor(0xffffff);
        drawText(g, game.courseNames[game.currentRace], 0, 4, width, 38, false);
        // Column 5 of the race's horseData row indexes raceLocationNames, so it must be a valid
        // location index.
        drawText(g, game.raceLocationNames[game.horseData[game.currentRace][5]], width / 2, 70, 65, 0, 0xffffff);
        drawText(g, "Awards", 4, 110, 68, 0, 0xffffff);
        // Column 3 of horseData is shown as "$<value>K", right-aligned at width - 3.
        drawText(g, "$" + game.horseData[game.currentRace][3] + "K", width - 3, 110, 72,0, 0xffffff);
        // The distance badge is one of six equal frames of images[53]: 1000 gives frame 0 and
        // 1200, 1400, 1600, 2000 and 2400 give frames 1 to 5. For 1400 the source x is (w / 6) *
        // 2. Any other distance draws no badge.
        if(game.raceDistance == 1000)
        {
            drawImageRegion(g, images[53], width / 2, 75, 0, 0, images[53].getWidth() / 6, images[53].getHeight(), 24);
        } else
        if(game.raceDistance == 1200)
        {
            drawImageRegion(g, images[53], width / 2, 75, images[53].getWidth() / 6, 0, images[53].getWidth() / 6, images[53].getHeight(), 17);
        } else
        if(game.raceDistance == 1400)
        {
            drawImageRegion(g, images[53], width / 2, 75, (images[53].getWidth() / 6) * 2, 0, images[53].getWidth() / 6, images[53].getHeight(), 17);
        } else
        if(game.raceDistance == 1600)
        {
            drawImageRegion(g, images[53], width / 2, 75, (images[53].getWidth() / 6) * 3, 0, images[53].getWidth() / 6, images[53].getHeight(), 17);
        } else
        if(game.raceDistance == 2000)
        {
            drawImageRegion(g, images[53], width / 2, 75, (images[53].getWidth() / 6) * 4, 0, images[53].getWidth() / 6, images[53].getHeight(), 17);
        } else
        if(game.raceDistance == 2400)
        {
            drawImageRegion(g, images[53], width / 2, 75, (images[53].getWidth() / 6) * 5, 0, images[53].getWidth() / 6, images[53].getHeight(), 17);
        }
        // images[54] is cut into eight frames chosen by trackIndex, which must therefore lie
        // within 0..7.
        drawImageRegion(g, images[54], width - 3, 75, (images[54].getWidth() / 8) * game.trackIndex, 0, images[54].getWidth() / 8, images[54].getHeight(), 24);
    }

    /**
     * A one-week rest confirmation with two buttons. game.listIndex picks which button is
     * highlighted.
     */
    public final void drawRest(Graphics g)
    {
        drawHeader(g, "", 15);
        drawPanel(g, 0, 20, width, 100);
        g.drawImage(images[73], 0, 0, 20);
        drawText(g, "Rest", images[73].getWidth() / 2, 0, 17, 0x0d4400, 0xffffff);
        g.setColor(0x95954a);
        g.drawRect(5, 25, width - 10, 60);
        g.setColor(0);
        drawText(g, "It takes one week to take the rest, are you sure to do that?", 10, 30, width - 20, 40, false, true);
        g.setColor(0xf4fee0);
        // Button bar: an 80 by 20 box at x = width / 3, with images[34] centred 20 px in and
        // images[24] centred 60 px in, both vertically centred on y 100.
        g.fillRect(width / 3, 90, 80, 20);
        g.setColor(0x3d5b38);
        g.drawRect(width / 3, 90, 80, 20);
        g.drawImage(images[34], (width / 3) + 20, 100 - images[34].getHeight() / 2, 17);
        g.drawImage(images[24], (width / 3) + 60, 100 - images[34].getHeight() / 2, 17);
        // listIndex 1 highlights the right button and any other value the left one. Both highlight
        // boxes use images[34]'s size.
        if(game.listIndex == 1)
        {
            drawClippedBox(g, (width / 3) + 60 - images[34].getWidth() / 2, 100 - images[34].getHeight() / 2, images[34].getWidth(), images[34].getHeight());
        } else
        {
            drawClippedBox(g, (width / 3) + 20 - images[34].getWidth() / 2, 100 - images[34].getHeight() / 2, images[34].getWidth(), images[34].getHeight());
        }
    }

    /**
     * Three value rows: money before the race, the prize, and money now. Only the first two rows
     * get a label.
     */
    public final void drawResultMoney(Graphics g)
    {
        drawHeader(g, "", -1);
        drawPanel(g, 0, 0, width, 115);

        g.setColor(0x94944a);
        g.fillRect(3, 5, 45, 17);
        g.fillRect(3, 23, 45, 17);
        g.setColor(0xffffff);
        g.drawString("Money", 25, 18, 65);

        g.drawString("Prize", 25, 36, 65);
        g.setColor(0xddddbe);
        g.fillRect(50, 5, 75, 17);
        g.fillRect(50, 23, 75, 17);
        g.fillRect(50, 41, 75, 17);
        g.setColor(0);
        g.drawString("" + game.previousMoney, 85, 18, 65);
        // The bet wins only when the first finisher is the chosen horse. raceEntries[h][2] holds
        // odds times 100, so the prize is betAmount * odds / 100. For example, 200 at odds 350
        // gives 70000 / 100 = 700. The multiplication runs before the division in int, so the
        // product must fit an int.
        if(game.finishOrder[0] == game.chosenHorse)
        {
            g.drawString("" + game.betAmount * game.raceEntries[game.finishOrder[0]][2] / 100, 85, 36, 65);
            drawText(g, "Congratulations!" + game.horseNames[game.chosenHorse] + "win the race", 3, 65, width - 6, 56, false);
        } else
        {
            drawText(g, "Remember to read the horse racing post next time!", 3, 65, width - 6, 56, false);
            g.drawString("0", 85, 36, 65);
        }
        g.drawString("" + game.money, 85, 54, 65);
        // The hint overlay reads raceRunComments[stage][raceEventStage - 1], so raceEventStage
        // must be at least 1 whenever forceSpecial_Hint is set on this screen.
        if(game.forceSpecial_Hint)
            drawMessageBox(g, game.raceRunComments[game.stage][game.raceEventStage - 1], game.messageStyles[game.stage]);
    }

    public final void drawWinResult(Graphics g)
    {
        // The same nested-rectangle banner as drawAwards, but only 25 px tall.
        int ai[] = {
            0x9e7300, 0xfaec8e, 0x9e7300, 0x1b4700
        };
        int i = 0 - ai.length;
        int j = 0;
        int k = width + ai.length * 2;
        for(int k1 = 0; k1 < ai.length; k1++)
        {
            g.setColor(ai[k1]);
            g.fillRect(i + k1, j + k1, k - k1 * 2, 25 - k1 * 2);
        }

        g.drawImage(images[4], width / 2, j + ai.length, 17);
        g.setColor(0xffffff);
        // Moves the shared marquee 4 px left each frame and wraps it back to the right edge.
        scrollOffset -= 4;
        if(scrollOffset < -1 * width)
            scrollOffset = width;
        g.drawString(game.courseNames[game.currentRace], scrollOffset, 18, 68);
        // selectedSlot picks both the place image here and the multiplier below.
        g.drawImage(images[placeImageIds[game.selectedSlot]], width / 2, height / 2 - 10, 3);
        g.drawImage(images[3], width / 2, height / 2 + 10, 3);
        drawPanel(g, 0, 85, width, height - 85);
        // Payout multipliers by slot 0..2.
        int ai1[] = {
            625, 250, 125
        };
        g.setColor(0);
        // The amount is horseData[currentRace][3] times the slot multiplier. For value 40 in slot
        // 1 that is 40 * 250 = 10000. The product is computed before string concatenation because
        // * binds tighter than +.
        drawText(g, "Congratulations! You WIN!" + game.horseData[game.currentRace][3] * ai1[game.selectedSlot], 5, 90, width - 10, height - 90, false);
    }

    /**
     * Scrollable text page. The thumb of the side indicator follows the inherited scrollTop,
     * lineCount and visibleLines.
     */
    public final void drawRacePreview(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);
        g.drawImage(images[75], width / 2, 0, 17);
        g.setColor(0x52978f);
        // Indicator track 6 px wide from y 15, with a 1-px inner line.
        g.fillRect(4, 15, 6, 90);
        g.setColor(0xb5d7d3);
        g.fillRect(6, 16, 1, 89);
        int yPos;
        try
        {
            // The thumb travels 85 px: y = 15 + 85 * scrollTop / (lineCount - visibleLines). With
            // scrollTop 3 and a range of 6 it sits at 15 + 42 = 57. When lineCount equals
            // visibleLines the division throws ArithmeticException, and the catch pins the thumb
            // at the top.
            yPos = 15 + (85 * scrollTop) / (lineCount - visibleLines);
        }
        catch(Exception exception)
        {
            yPos = 15;
        }
        g.setColor(0xb0ffef);
        g.fillRect(3, yPos, 8, 5);
        g.setColor(0x185ca8);
        g.drawRect(3, yPos, 8, 5);
        g.drawImage(images[16], width / 2, height, 33);
        g.drawImage(images[37], width - 2, height - 1, 40);
        g.setColor(0, 0, 0);
        drawText(g, game.racePreviewText, 15, 15, width - 15, 100, false, true);
    }

    /**
     * Six label and value rows 19 px apart, describing the player's horse.
     */
    public final void drawHorseRecord(Graphics g)
    {
        drawHeader(g, "", 15);
        drawPanel(g, 0, 0, width, 120);
        g.setColor(0x94944a);
        g.fillRect(3, 3, 55, 17);
        g.fillRect(3, 22, 55, 17);
        g.fillRect(3, 41, 55, 17);
        g.fillRect(3, 60, 55, 17);
        g.fillRect(3, 79, 55, 17);
        g.fillRect(3, 98, 55, 17);
        g.setColor(0xffffff);
        g.drawString("Horse", 28, 17, 65);
        g.drawString("Speed", 28, 36, 65);
        g.drawString("Records", 28, 55, 65);
        g.drawString("Status", 28, 74, 65);
        g.drawString("Class", 28, 93, 65);
        g.drawString("Rating", 28, 112, 65);
        g.setColor(0xddddbe);
        g.fillRect(60, 3, 65, 17);
        g.fillRect(60, 22, 65, 17);
        g.fillRect(60, 41, 65, 17);
        g.fillRect(60, 60, 65, 17);
        g.fillRect(60, 79, 65, 17);
        g.fillRect(60, 98, 65, 17);
        g.setColor(0);
        g.drawString("" + game.originName, 90, 17, 65);
        // The row labelled Speed shows prizeEarned divided by 100, truncated.
        g.drawString("" + game.prizeEarned / 100, 90, 36, 65);
        // Shows the number of entries in jockeyRecords with the number of entries in winRecords in
        // brackets.
        g.drawString("" + game.jockeyRecords.size() + "(" + game.winRecords.size() + " Wins)", 90, 55, 65);
        // horseStateType, horseRank and the other indexes here must be valid for their label
        // tables.
        g.drawString("" + game.conditionLabels[game.horseStateType], 90, 74, 65);
        g.drawString("" + game.horseRanks[game.horseRank], 90, 93, 65);
        g.drawString("" + game.horseAbility, 90, 112, 65);
    }

    /**
     * Shows a training outcome: a grade frame, a percentage, the new value and the horse portrait.
     */
    public final void drawTraining(Graphics g)
    {
        drawHeader(g, "", 15);
        g.drawImage(images[73], 0, 0, 20);
        drawText(g, "Training Result", images[73].getWidth() / 2, 3, 68, 0x0d4400, 0xffffff);
        drawPanel(g, 0, 20, width, 95);
        g.setFont(largeFont);
        g.drawImage(images[108], 25, 47, 33);
        // images[101] holds five grade frames. The source x is (w * resultGrade) / 5, so for w 100
        // and grade 3 it is 60. resultGrade must lie within 0..4.
        drawImageRegion(g, images[101], 60, 50, (images[101].getWidth() * game.resultGrade) / 5, 0, images[101].getWidth() / 5, images[101].getHeight(), 33);
        g.setFont(smallFont);
        g.setColor(0x94944a);
        g.fillRect(10, 60, 40, 16);
        g.setColor(0xdeddbe);
        // The value cell runs from x 51 to width - 10.
        g.fillRect(10 + 41, 60, (width - 10) - (10 + 41), 16);
        g.setColor(0xffffff);
        g.drawString("\u6210\u7e3e", 30, 73, 65);
        g.setColor(0);
        // The score is drawn right-aligned (BASELINE|RIGHT) with a percent sign.
        g.drawString(game.trainingScore + "%", width - 15, 73, 72);
        drawText(g, "Speed Increased to" + game.prizeEarned / 100, 10, 80, width - 20, 40, false);
        try
        {
            // The portrait for the chosen origin, column 0, is loaded on demand. A failed load
            // skips the portrait.
            loadImage(RaceGame.portraitIds[game.originIndex][0]);
            g.drawImage(images[RaceGame.portraitIds[game.originIndex][0]], width - 5, 25, 24);
        }
        catch(Exception exception) { }
        // The jockey image for row 0, column 0, placed relative to the right edge of the screen.
        g.drawImage(images[jockeyImageIds[0][0]], (width - 15) - horseSpriteWidth / 2, 23, 20);
        // Same hint overlay as drawResultMoney, with the same need for raceEventStage to be at
        // least 1.
        if(game.forceSpecial_Hint)
            drawMessageBox(g, game.raceRunComments[game.stage][game.raceEventStage - 1], game.messageStyles[game.stage]);
    }

    public final void drawAcceleration(Graphics g)
    {
        // Same tiled grass and rail background as drawAwards, with the rail rows at y 37.
        for(int i = 0; i < width; i += images[96].getWidth())
        {
            for(int j = 0; j < height; j += images[95].getHeight())
                g.drawImage(images[95], i, j, 20);
        }
        for(int k = 0; k < width; k += images[96].getWidth())
            g.drawImage(images[96], k, 37, 20);
        for(int l = 0; l < width; l += images[82].getWidth())
            g.drawImage(images[82], l, 37 + images[96].getHeight() + 2, 36);

        drawHeader(g, "", -1);
        g.drawImage(images[73], 0, 0, 20);
        drawText(g, "Acceleration", images[73].getWidth() / 2, 12, 65, 0x0d4400, 0xffffff);
        drawPanel(g, 15, 20, width - 30, 95);
        // One row per phaseLabels entry, 21 px apart. The row equal to accelPhase uses images[30]
        // with white text; the others use images[29] with black text.
        for(int i1 = 0; i1 < game.phaseLabels.length; i1++)
        {
            if(game.accelPhase == i1)
            {
                g.drawImage(images[30], width / 2, 44 + 21 * i1, 33);
                g.setColor(0xffffff);
            } else
            {
                g.drawImage(images[29], width / 2, 44 + 21 * i1, 33);
                g.setColor(0);
            }
            g.drawString(game.phaseLabels[i1], width / 2, 40 + 21 * i1, 65);
        }
    }

    /** Draws the selection highlight image clipped to the given box. */
    public final void drawClippedBox(Graphics g, int i, int j, int k, int l)
    {
        g.setClip(i, j, k, l);
        try
        {
            loadImage(69);
        }
        catch(Exception exception) { }
        g.drawImage(images[69], i, j, 20);
        g.setClip(0, 0, width, height);
    }

    /**
     * Detail card for one race entry. game.pauseTicks serves as the horse index throughout.
     */
    public final void drawHorseInfo(Graphics g)
    {
        g.setColor(0x4dbd39);
        g.fillRect(0, 0, width, height);
        drawPanel(g, 0, 0, width, 115);

        g.setColor(0x94944a);
        g.fillRect(3, 3, 37, 17);
        g.fillRect(3, 21, 37, 17);
        g.fillRect(3, 39, 37, 17);
        g.fillRect(3, 57, 37, 17);
        g.fillRect(3, 75, 37, 17);
        g.fillRect(3, 93, 37, 17);
        g.setColor(0xffffff);
        g.drawString("Horse", 20, 17, 65);
        g.drawString("Place", 20, 35, 65);
        g.drawString("No.", 20, 53, 65);
        g.drawString("Owner", 20, 71, 65);
        g.drawString("Rating", 20, 89, 65);
        g.drawString("Record", 20, 107, 65);
        g.setColor(0xddddbe);
        g.fillRect(42, 3, 82, 17);
        g.fillRect(42, 21, 82, 17);
        g.fillRect(42, 39, 82, 17);
        g.fillRect(42, 57, 82, 17);
        g.fillRect(42, 75, 82, 17);
        g.fillRect(42, 93, 82, 17);
        g.setColor(0);

        // pauseTicks must be a valid index into horseNames, ownerNames and raceEntries. The Place
        // row shows pauseTicks + 1.
        g.drawString("" + (game.horseNames[game.pauseTicks]), 77, 17, 65);
        g.drawString("" + (game.ownerNames[game.pauseTicks]), 77, 71, 65);
        g.drawString("" + (game.pauseTicks + 1), 77, 35, 65);
        // Columns 3, 1, 4 and 5 of the entry row fill the No., Rating and Record rows; Record
        // shows column 4 with column 5 as wins.
        g.drawString("" + (game.raceEntries[game.pauseTicks][3]), 77, 53, 65);
        g.drawString("" + (game.raceEntries[game.pauseTicks][1]), 77, 89, 65);
        g.drawString("" + (game.raceEntries[game.pauseTicks][4]) + "(" + (game.raceEntries[game.pauseTicks][5]) + " Wins)", 77, 107, 65);
        g.drawImage(images[16], width / 2, height, 33);
        g.drawImage(images[37], width - 2, height - 1, 40);
    }

    /**
     * Betting screen. subMode 0 picks a horse, subMode 1 picks an amount, and subMode 2 confirms
     * or refuses.
     */
    public final void drawRaceOdds(Graphics g)
    {
        g.setColor(0x4dbd39);
        g.fillRect(0, 0, width, height);
        g.drawImage(images[16], width / 2, height, 33);
        g.setColor(0xffffff);
        g.fillRect(5, 1, width - 10, 80);
        g.setColor(0);
        g.drawRect(5, 1, width - 10, 80);
        g.drawImage(images[7], width / 2, 3, 17);
        g.drawImage(images[12], 10, 10, 20);
        g.setColor(0xff0000);
        g.drawString("Win Odds", width - 5, 10, 24);
        g.fillRect(53, 55, 5, 25);
        g.setFont(font);
        // Column step of the number grid: entry n sits at x = 15 + 14 * n on the first row (y 28)
        // for n < 8. Entries from 8 on restart at x 15 on the second row (y 53).
        int l1 = 14;
        for(int i2 = 0; i2 < game.raceEntries.length; i2++)
            if(i2 < 8)
            {
                g.setColor(0xff0000);
                g.drawImage(images[13], 15 + l1 * i2, 28, 17);
                g.drawString("" + (i2 + 1), 15 + l1 * i2, 43, 65);
            } else
            {
                g.setColor(0xff0000);
                g.drawImage(images[13], 15 + l1 * (i2 - 8), 53, 17);
                g.drawString("" + (i2 + 1), 15 + l1 * (i2 - 8), 68, 65);
            }

        // A second pass draws the overlays on top of the grid: the bouncing pointer on betHorse
        // while in subMode 0, and images[5] over chosenHorse when it is not -1.
        for(int j2 = 0; j2 < game.raceEntries.length; j2++)
            if(j2 < 8)
            {
                g.setColor(0xff0000);
                if(j2 == game.betHorse)
                {
                    if(game.subMode == 0)
                    {
                        // Bounce offset from the time within a 1500 ms cycle: up to 500 ms gives
                        // -7, 501 to 1000 ms gives -1, and later gives 5. At 1200 ms into the
                        // cycle the pointer sits 5 px lower.
                        int i3 = -7;
                        if(System.currentTimeMillis() % 1500L > 500L && System.currentTimeMillis() % 1500L <= 1000L)
                            i3 = -1;
                        else
                        if(System.currentTimeMillis() % 1500L > 1000L)
                            i3 = 5;
                        g.drawImage(images[77], 15 + l1 * j2, 40 + i3, 36);
                    }
                    g.setColor(0, 0, 0);
                }
                if(j2 == game.chosenHorse && game.chosenHorse != -1)
                    g.drawImage(images[5], (15 + l1 * j2) - images[5].getWidth() / 2, 25, 20);
            } else
            {
                g.setColor(0xff0000);
                if(j2 == game.betHorse && game.subMode == 0)
                {
                    int k2 = -7;
                    if(System.currentTimeMillis() % 1500L > 500L && System.currentTimeMillis() % 1500L <= 1000L)
                        k2 = -1;
                    else
                    if(System.currentTimeMillis() % 1500L > 1000L)
                        k2 = 5;
                    if(game.subMode == 0 && j2 == game.betHorse)
                        g.drawImage(images[77], 15 + l1 * (j2 - 8), 65 + k2, 36);
                }
                if(j2 == game.chosenHorse && game.chosenHorse != -1)
                    g.drawImage(images[5], (15 + l1 * (j2 - 8)) - images[5].getWidth() / 2, 50, 20);
            }

        // Four amount boxes. images[14] is the frame and images[11], [10], [9], [8] are drawn on
        // top at the positions held in ai and ai1.
        g.drawImage(images[14], 77, 53, 17);
        g.drawImage(images[14], 107, 53, 17);
        g.drawImage(images[14], 77, 68, 17);
        g.drawImage(images[14], 107, 68, 17);
        g.drawImage(images[11], 77, 53, 17);
        g.drawImage(images[10], 107, 53, 17);
        g.drawImage(images[9], 77, 68, 17);
        g.drawImage(images[8], 107, 68, 17);
        // The x and y of the four amount boxes. Both betIndex and the betAmounts index use this
        // table, so betIndex must lie within 0..3 and betAmounts may have at most four entries.
        int ai[] = {
            53, 83, 53, 83
        };
        int ai1[] = {
            57, 57, 70, 70
        };
        // In subMode 1 the pointer slides left over a 1500 ms cycle in steps of 0, -13 and -27 px.
        if(game.subMode == 1)
        {
            int l = 0;
            if(System.currentTimeMillis() % 1500L > 500L && System.currentTimeMillis() % 1500L <= 1000L)
                l = -13;
            else
            if(System.currentTimeMillis() % 1500L > 1000L)
                l = -27;
            g.drawImage(images[77], ai[game.betIndex] + 26 + l, ai1[game.betIndex], 36);
        }
        g.setColor(0);
        // A tick goes on the box whose amount equals betAmount. No tick appears when betAmount is
        // 0 or matches no entry.
        if(game.betAmount > 0)
        {
            for(int j3 = 0; j3 < game.betAmounts.length; j3++)
                if(game.betAmount == game.betAmounts[j3])
                    g.drawImage(images[6], ai[j3] + 10, ai1[j3], 20);

        }
        g.setColor(0x3c5a38);
        // Footer bar with a fixed 140 px width, starting off screen at x -4.
        g.fillRect(-4, 80, 140, 20);
        g.setColor(0xf4fde0);
        g.fillRect(-2, 82, 136, 16);
        if(game.subMode == 0)
        {
            g.setColor(0);
            g.drawString(game.betHorse + 1 + "." + game.horseNames[game.betHorse], width / 2, 95, 65);
            g.setColor(0x94944a);
            g.fillRect(0, 101, width, 16);
            g.setColor(0xffffff);
            // Odds are stored times 100. 305 prints as 3 + "." + "0" + 5 = "3.05", and 350 prints
            // as "3.50". The "0" is inserted only when the remainder is below 10.
            g.drawString("Odds " + game.raceEntries[game.betHorse][2] / 100 + "." + (game.raceEntries[game.betHorse][2] % 100 < 10 ? "0" : "") + game.raceEntries[game.betHorse][2] % 100, width / 2, 114, 65);
        } else
        {
            g.setColor(0xf4fde0);
            g.fillRect((width / 3) + 5, 95, 80, 20);
            g.setColor(0x3c5a38);
            g.drawRect((width / 3) + 5, 95, 80, 20);
            g.drawImage(images[34], (width / 3) + 25, 105 - images[34].getHeight() / 2, 17);
            g.drawImage(images[24], (width / 3) + 65, 105 - images[34].getHeight() / 2, 17);
            // In subMode 2, betReady highlights the right button and shows the confirm text;
            // otherwise the left button and the refuse text. Any other non-zero subMode always
            // highlights the right button and shows money.
            if(game.subMode == 2)
            {
                if(game.betReady)
                    drawClippedBox(g, (width / 3) + 65 - images[34].getWidth() / 2, 105 - images[34].getHeight() / 2, images[34].getWidth(), images[34].getHeight());
                else
                    drawClippedBox(g, (width / 3) + 25 - images[34].getWidth() / 2, 105 - images[34].getHeight() / 2, images[34].getWidth(), images[34].getHeight());
                g.setColor(0,0,0);
                if(game.betReady)
                    g.drawString("Confirm Betting", width / 2, 95, 65);
                else
                    g.drawString("Refuse Betting", width / 2, 95, 65);
            } else
            {
                drawClippedBox(g, (width / 3) + 65 - images[34].getWidth() / 2, 105 - images[34].getHeight() / 2, images[34].getWidth(), images[34].getHeight());
                g.setColor(0,0,0);
                g.drawString("Money:" + game.money, width / 2, 95, 65);
            }
        }
        g.drawImage(images[55], width, height, 40);
    }

    /** Scrolling track background; i is the vertical offset of the track. */
    public final void drawTrack(Graphics g, int i)
    {
        // Clips to the track band from y 29 to y 164.
        g.setClip(0, 29, width, 136);
        // Columns start one tile left of cameraX, so a partial tile covers the left edge as
        // cameraX scrolls. Each column tiles images[95] downward from 25 + i and places one
        // images[96] at i + 26.
        for(int j = game.cameraX - images[96].getWidth(); j < width; j += images[96].getWidth())
        {
            for(int k = 25 + i; k < height; k += images[95].getHeight())
                g.drawImage(images[95], j, k, 20);

            g.drawImage(images[96], j, i + 26, 20);
        }

        g.setColor(0x526235);
        g.fillRect(0, i + 40, width, 2);
        g.setColor(0x013f00);
        g.fillRect(0, i + 44, width, 1);
        // Distance markers are drawn only in the race state 13. markers[0] holds x offsets from
        // the right edge and markers[1] holds distances compared with raceDistance.
        if(game.gameState == 13)
        {
            for(int l = 0; l < game.markers[0].length; l++)
            {
                // The track clip is re-applied before each marker.
                g.setClip(0, 29, width, 136);
                // When raceDistance - markers[1][l] is a non-zero multiple of 400, images[79] is
                // drawn. When the difference is zero, images[81] is drawn plus two 2-px white bars
                // 3 px apart, running 130 - i px down.
                if((game.raceDistance - game.markers[1][l]) % 400 == 0 && game.raceDistance - game.markers[1][l] != 0)
                    g.drawImage(images[79], (width - game.markers[0][l]) + 5, i + 42, 33);
                else
                if(game.raceDistance - game.markers[1][l] == 0)
                {
                    g.drawImage(images[81], (width - game.markers[0][l]) + 5, i + 42, 33);
                    g.setColor(0xffffff);
                    g.fillRect(((width - game.markers[0][l]) + 5) - 2, 45 + i, 2, 130 - i);
                    g.fillRect(((width - game.markers[0][l]) + 5) - 2 + 3, 45 + i, 2, 130 - i);
                }
                // Label frames of images[105] by difference: 2000 gives frame 4, 1600 frame 3,
                // 1200 frame 2, 800 frame 1 and 400 frame 0. For example, raceDistance 1600 with a
                // marker at 400 gives 1200, so images[79] is drawn with frame 2.
                if(game.raceDistance - game.markers[1][l] == 2000)
                    drawImageRegion(g, images[105], (width - game.markers[0][l]) + 5, i + 30, (images[105].getWidth() / 5) * 4, 0, images[105].getWidth() / 5, images[105].getHeight(), 33);
                else
                if(game.raceDistance - game.markers[1][l] == 1600)
                    drawImageRegion(g, images[105], (width - game.markers[0][l]) + 5, i + 30, (images[105].getWidth() / 5) * 3, 0, images[105].getWidth() / 5, images[105].getHeight(), 33);
                else
                if(game.raceDistance - game.markers[1][l] == 1200)
                    drawImageRegion(g, images[105], (width - game.markers[0][l]) + 5, i + 30, (images[105].getWidth() / 5) * 2, 0, images[105].getWidth() / 5, images[105].getHeight(), 33);
                else
                if(game.raceDistance - game.markers[1][l] == 800)
                    drawImageRegion(g, images[105], (width - game.markers[0][l]) + 5, i + 30, images[105].getWidth() / 5, 0, images[105].getWidth() / 5, images[105].getHeight(), 33);
                else
                if(game.raceDistance - game.markers[1][l] == 400)
                    drawImageRegion(g, images[105], (width - game.markers[0][l]) + 5, i + 30, 0, 0, images[105].getWidth() / 5, images[105].getHeight(), 33);
            }

        }
        // The rail row uses a narrower clip, from y 25 to y 124. It starts one images[96] width
        // left of cameraX and steps by images[82]'s width.
        g.setClip(0, 25, width, 100);
        for(int i1 = game.cameraX - images[96].getWidth(); i1 < width; i1 += images[82].getWidth())
            g.drawImage(images[82], i1, i + 47, 36);

        g.setClip(0, 0, width, height);
    }

    /**
     * Training mini-game: the track, the player horse, moving targets from game.horses, and a zone
     * at the right whose hit result flashes.
     */
    public final void drawTrainingGait(Graphics g)
    {
        g.setColor(0x44bc11);
        g.fillRect(0, 0, width, height);
        g.setColor(0x49750c);
        g.fillRect(0, 0, width, 2);
        g.setColor(0x559218);
        g.fillRect(0, 2, width, 3);
        g.setColor(0x75ae24);
        g.fillRect(0, 5, width, 17);
        g.setColor(0x9acf30);
        g.fillRect(0, 22, width, 2);
        g.setColor(0x75ae24);
        g.fillRect(0, 24, width, 1);
        g.drawImage(images[16], width / 2, height, 33);
        g.drawImage(images[37], width - 2, height - 1, 40);
        g.drawImage(images[70], width, 0, 24);
        // Track drawn with no vertical offset. The marker block inside it runs only in state 13,
        // so no markers appear here.
        drawTrack(g, 0);
        g.setColor(0x106b00);
        g.fillRect(0, 97, width, 5);
        g.setColor(0x42ad18);
        g.fillRect(0, 98, width, 3);
        g.setColor(0xc6ff94);
        g.fillRect(0, 99, width, 1);
        g.setColor(0x176e00);
        g.fillRect(0, 100, width, 28);
        g.setColor(0x168600);
        g.fillRect(0, 101, width, 26);
        g.setColor(0x1d9c00);
        g.fillRect(0, 103, width, 18);
        g.setColor(0x29a818);
        g.fillRect(0, 106, width, 8);
        g.setColor(0x41be1b);
        g.fillRect(0, 107, width, 2);
        g.setColor(0x106b00);
        g.fillRect(0, 125, width, 5);
        g.setColor(0x42ad18);
        g.fillRect(0, 126, width, 3);
        g.setColor(0xc6ff94);
        g.fillRect(0, 127, width, 1);
        g.drawImage(images[4], width / 2, 100, 17);
        try
        {
            // The player portrait is chosen by origin and maturity and placed relative to
            // horseX[0]. A failed load skips it.
            loadImage(RaceGame.portraitIds[game.originIndex][game.playerMaturity]);
            g.drawImage(images[RaceGame.portraitIds[game.originIndex][game.playerMaturity]], (width - game.horseX[0]) + horseSpriteWidth / 2, height / 2, 40);
        }
        catch(Exception exception) { }
        // The jockey image uses the same maturity column for its image and for its offsets.
        g.drawImage(images[jockeyImageIds[0][game.playerMaturity]], ((width - game.horseX[0]) + jockeyOffsetX[game.playerMaturity]) - horseSpriteWidth / 2, height / 2 - jockeyOffsetY[game.playerMaturity], 36);
        g.setColor(0);
        drawText(g, "Training Gait", 0, 15, 68, 0xffffff, 0);
        drawText(g, "LV " + (game.trainingLevel + 1), 91, 15, 65, 0xffffff, 0);
        g.setColor(0xcf3333);
        // Nested red bands form the hit zone. It starts half an images[100] width left of width -
        // 10 and extends to the right edge.
        g.fillRect(width - 10 - images[100].getWidth() / 2, 100, width, 28);
        g.setColor(0xdd3737);
        g.fillRect(width - 10 - images[100].getWidth() / 2, 101, width, 26);
        g.setColor(0xe34141);
        g.fillRect(width - 10 - images[100].getWidth() / 2, 103, width, 18);
        g.setColor(0xe85656);
        g.fillRect(width - 10 - images[100].getWidth() / 2, 106, width, 8);
        g.setColor(0xec6666);
        g.fillRect(width - 10 - images[100].getWidth() / 2, 107, width, 2);
        // Each game.horses row is read as {x, value}. images[100] is drawn at that x and the value
        // is centred under it at y 120.
        for(int k = 0; k < game.horses.length; k++)
        {
            g.drawImage(images[100], game.horses[k][0], 101, 20);
            g.setColor(0xffffff);
            g.drawString("" + game.horses[k][1], game.horses[k][0] + images[100].getWidth() / 2, 120, 65);
        }

        g.setColor(0xea1212);
        // A 3-px line marks the left edge of the hit zone.
        g.fillRect(width - 10 - images[100].getWidth() / 2, 100, 3, 30);
        g.setColor(0xfde8e8);
        g.fillRect((width - 10 - images[100].getWidth() / 2) + 1, 101, 1, 28);
        // hitFlash 3, 2 and 1 show frames 0, 1 and 2 of images[104], right-aligned at the screen
        // edge. The field is then reset to 0, so each result shows for one drawn frame; 0 shows
        // nothing.
        if(game.hitFlash == 3)
        {
            g.setColor(0xea1212);
            drawImageRegion(g, images[104], width, 113, 0, 0, images[104].getWidth() / 3, images[104].getHeight(), 40);
            game.hitFlash = 0;
        } else
        if(game.hitFlash == 2)
        {
            g.setColor(0xea1212);
            drawImageRegion(g, images[104], width, 113, images[104].getWidth() / 3, 0, images[104].getWidth() / 3, images[104].getHeight(), 40);
            game.hitFlash = 0;
        } else
        if(game.hitFlash == 1)
        {
            g.setColor(0xea1212);
            drawImageRegion(g, images[104], width, 113, (images[104].getWidth() / 3) * 2, 0, images[104].getWidth() / 3, images[104].getHeight(), 40);
            game.hitFlash = 0;
        }
    }

    /**
     * Upgrade offer: current and next level badges, money, fee, the balance left afterwards, and
     * yes/no buttons.
     */
    public final void drawCourse(Graphics g)
    {
        drawHeader(g, "", 15);
        drawPanel(g, 0, 0, width, 115);

        g.setColor(0x94944a);
        g.fillRect(3, 3, width - 6, 17);
        g.setColor(0xffffff);
        g.drawString("Course", width / 2, 5, 17);
        g.drawImage(images[56], width / 2, 26, 17);
        g.setColor(0x94944a);
        g.fillRect(5, 38, 50, 16);
        g.fillRect(5, 55, 50, 16);
        g.setColor(0xffffff);
        g.drawString("Money", 30, 50, 65);
        g.drawString("Upgr. Fee", 30, 67, 65);
        g.setColor(0xddddbe);
        g.fillRect(57, 38, 65, 16);
        g.fillRect(57, 55, 65, 16);
        g.fillRect(57, 72, 65, 16);
        g.setColor(0);
        g.drawString("" + game.money, 87, 50, 65);
        // upgradeFees is indexed by trainingLevel and scaled by 1000. An entry of 30 shows as
        // 30000.
        g.drawString("" + game.upgradeFees[game.trainingLevel] * 1000, 87, 67, 65);
        // Balance after the upgrade. It can be negative: money 20000 against a fee of 30000 shows
        // -10000.
        g.drawString("" + (game.money - game.upgradeFees[game.trainingLevel] * 1000), 87, 84, 65);
        g.drawImage(images[102], 5, 21, 20);
        // images[103] holds six level frames. The current level's frame is drawn on the left and
        // the next level's on the right, so the next frame exists only while trainingLevel is at
        // most 4.
        drawImageRegion(g, images[103], 25, 21, (images[103].getWidth() / 6) * game.trainingLevel, 0, images[103].getWidth() / 6, images[103].getHeight(), 20);
        g.drawImage(images[102], width - 15, 21, 24);
        drawImageRegion(g, images[103], width - 5, 21, (images[103].getWidth() / 6) * (game.trainingLevel + 1), 0, images[103].getWidth() / 6, images[103].getHeight(), 24);
        g.setColor(0xf4fee0);
        g.fillRect(width / 3, 90, 80, 20);
        g.setColor(0x3d5b38);
        g.drawRect(width / 3, 90, 80, 20);
        g.drawImage(images[34], (width / 3) + 20, 100 - images[34].getHeight() / 2, 17);
        g.drawImage(images[24], (width / 3) + 60, 100 - images[34].getHeight() / 2, 17);
        // upgradeChoice 1 highlights the right button and any other value the left one.
        if(game.upgradeChoice == 1)
        {
            drawClippedBox(g, (width / 3) + 60 - images[34].getWidth() / 2, 100 - images[34].getHeight() / 2, images[34].getWidth(), images[34].getHeight());
        } else
        {
            drawClippedBox(g, (width / 3) + 20 - images[34].getWidth() / 2, 100 - images[34].getHeight() / 2, images[34].getWidth(), images[34].getHeight());
        }
    }

    /**
     * Race entry offer, showing the scrolling course name, the award, the fee and a yes/no choice.
     */
    public final void drawAwardsFee(Graphics g)
    {
        drawPanel(g, 0, 25, width, 90);
        int ai[] = {
            0x9e7300, 0xfaec8e, 0x9e7300, 0x1b4700
        };
        int i = 0 - ai.length;
        int j = 0;
        int k = width + ai.length * 2;
        for(int i1 = 0; i1 < ai.length; i1++)
        {
            g.setColor(ai[i1]);
            g.fillRect(i + i1, j + i1, k - i1 * 2, 27 - i1 * 2);
        }

        g.drawImage(images[4], width / 2, j + ai.length, 17);
        g.setColor(0xffffff);
        scrollOffset -= 4;
        if(scrollOffset < -1 * width)
            scrollOffset = width;
        g.drawString(game.courseNames[game.currentRace], scrollOffset, 18, 68);
        g.setColor(0x94944a);
        g.fillRect(3, 30, 55, 17);
        g.fillRect(3, 49, 55, 17);
        g.setColor(0xffffff);
        g.drawString("Awards", 35, 43, 65);
        g.drawString("Fee", 35, 62, 65);
        g.setColor(0xddddbe);
        g.fillRect(60, 30, 65, 17);
        g.fillRect(60, 49, 65, 17);
        g.setColor(0);
        g.drawString("$" + game.horseData[game.currentRace][3] + "K", 87, 43, 65);
        // With nextRace below 0 the fee comes from column 4 of the race row. Otherwise it is twice
        // the award column, so an award of 50 gives a fee of 100.
        if(game.nextRace < 0){
          g.drawString("" + game.horseData[game.currentRace][4], 87, 62, 65);
        }
        else
          g.drawString("" + game.horseData[game.currentRace][3]*2, 87, 62, 65);
        g.setColor(0);
        g.setFont(smallFont);
        // The prompt is drawn in the small font, and the normal font is restored for the buttons.
        drawText(g, "Participating the game?", 6, height / 2 + 10, width - 12, 30, false, true);
        g.setFont(font);
        g.setColor(0xf4fee0);
        g.fillRect(width / 3, 90, 80, 20);
        g.setColor(0x3d5b38);
        g.drawRect(width / 3, 90, 80, 20);
        g.drawImage(images[34], (width / 3) + 20, 100 - images[34].getHeight() / 2, 17);
        g.drawImage(images[24], (width / 3) + 60, 100 - images[34].getHeight() / 2, 17);
        // enteredRace true highlights the right button; false highlights the left.
        if(game.enteredRace)
        {
            drawClippedBox(g, (width / 3) + 60 - images[34].getWidth() / 2, 100 - images[34].getHeight() / 2, images[34].getWidth(), images[34].getHeight());
        } else
        {
            drawClippedBox(g, (width / 3) + 20 - images[34].getWidth() / 2, 100 - images[34].getHeight() / 2, images[34].getWidth(), images[34].getHeight());
        }
    }

    /**
     * Owner card, plus one win record under it when any wins exist.
     */
    public final void drawOwnerInfo(Graphics g)
    {
        drawHeader(g, "", -1);
        drawPanel(g, 0, 0, width, 80);
        g.setColor(0x94944a);
        g.fillRect(3, 3, 55, 17);
        g.fillRect(3, 22, 55, 17);
        g.fillRect(3, 41, 55, 17);
        g.fillRect(3, 60, 55, 17);
        g.setColor(0xffffff);
        g.drawString("Owner", 30, 17, 65);
        g.drawString("Money", 30, 36, 65);
        g.drawString("Awards", 30, 55, 65);
        g.drawString("Horse", 30, 74, 65);
        g.setColor(0xddddbe);
        g.fillRect(60, 3, 65, 17);
        g.fillRect(60, 22, 65, 17);
        g.fillRect(60, 41, 65, 17);
        g.fillRect(60, 60, 65, 17);
        g.setColor(0);
        g.drawString("" + game.playerName, 92, 17, 65);
        g.drawString("" + game.money, 92, 36, 65);
        g.drawString("" + game.prizeMoney, 92, 55, 65);
        g.drawString("" + game.originName, 92, 74, 65);
        g.setColor(0xffffff);
        g.fillRect(0, 80, width, 37);
        g.drawImage(images[31], width, 80, 24);
        g.drawImage(images[17], width, height - 11, 40);
        g.setColor(0, 0, 0);
        g.drawImage(images[109], 3, 80, 20);
        // Each winRecords element is read as an int array: index 0 is a courseNames index and
        // index 1 is a week number. horseIndex selects the element and must be below the size.
        // Nothing is drawn when the Vector is empty.
        if(game.winRecords.size() > 0)
        {
            int record[] = (int[])game.winRecords.elementAt(game.horseIndex);
            g.drawString("Week " + record[1], width - 15, 80, 24);
            g.drawString(game.courseNames[record[0]], 5, 112, 36);
        }
    }

    /**
     * Menu screen used by several states: a header with title s and bottom image i (none when
     * negative), then one row per entry of as.
     */
    public final void drawMenuList(Graphics g, String s, String as[], int i)
    {
        drawHeader(g, s, i);
        // The week counter is shown on every caller's screen except states 2 and 10.
        if(game.gameState != 2 && game.gameState != 10)
            drawText(g, "WEEK " + game.raceDay, width - 3, 0, 24, 0, 0xffffff);
        // Rows are 16 px apart from y 25. The row equal to listIndex uses images[73] and drawText;
        // the others use images[72] and drawString.
        for(int j = 0; j < as.length; j++)
          if(game.listIndex == j)
          {
              g.drawImage(images[73], 0, 25 + 16 * j, 20);
              drawText(g, as[j], images[73].getWidth() / 2, 38 + j * 16, 65, 0x0c4500, 0xffffff);
          } else
          {
              g.drawImage(images[72], 0, 25 + 16 * j, 20);
              g.setColor(0x30690c);
              g.drawString(as[j], images[72].getWidth() / 2, 38 + j * 16, 65);
          }
    }

    public final void drawEntry(Graphics g)
    {
        drawMenuList(g, "", game.officeMainMenuTexts, 15);
        // A pending offer shows a confirmation dialog in place of the hint. Its coordinates (144,
        // 114, 154, 170) are absolute, not derived from width or height.
        if(game.offerPending)
        {
            drawPanel(g, 2, 98, width - 4, 96);
            g.drawImage(images[76], 144, 98, 33);
            g.setFont(smallFont);
            g.setColor(0);
            // nextRace must be a valid courseNames index while offerPending is set.
            drawText(g, "Are you sure to take part in the " + game.courseNames[game.nextRace] + "?", 10, 108, width - 30, 70, false);
            g.drawImage(images[34], 114, 170 - images[34].getHeight() / 2, 17);
            g.drawImage(images[24], 154, 170 - images[34].getHeight() / 2, 17);
            if(game.acceptOffer)
            {
                drawClippedBox(g, 154 - images[34].getWidth() / 2, 170 - images[34].getHeight() / 2, images[34].getWidth(), images[34].getHeight());
            } else
            {
                drawClippedBox(g, 114 - images[34].getWidth() / 2, 170 - images[34].getHeight() / 2, images[34].getWidth(), images[34].getHeight());
            }
        } else
        if(game.forceSpecial_Hint)
            if(game.stage == 2 && game.raceEventStage > 0)
                drawMessageBox(g, game.raceRunComments[game.stage][game.raceEventStage - 1], game.messageStyles[game.stage]);
            else
                drawMessageBox(g, game.statusTips[game.stage], game.messageStyles[game.stage]);
    }

    /**
     * Hint panel. style picks the image shown at the top right.
     */
    public final void drawMessageBox(Graphics g, String message, int style)
    {
        drawPanel(g, 2, 50, width - 4, height - 50 - 13);

        // Maps style to image id: 0 gives 76, 1 gives 68, 2 gives 39, 3 gives 36 and 4 gives 38. A
        // style outside 0..4 throws before anything is drawn after the panel.
        int ai[] = {
            76, 68, 39, 36, 38
        };
        try
        {
            // Loaded on demand; a failure is ignored and the draw is still attempted.
            loadImage(ai[style]);
        }
        catch(Exception exception) { }
        g.drawImage(images[ai[style]], width - 5, 50, 40);
        g.setFont(smallFont);
        g.setColor(0);
        drawText(g, message, 10, 55, width - 25, 55, false);
        g.drawImage(images[31], width - 5, 55, 24);
        g.drawImage(images[17], width - 5, height - 15, 40);
    }

    public final void drawRanking(Graphics g)
    {
        drawHeader(g, "", 15);
        drawPanel(g, 0, 18, width, 100);
        drawText(g, "Ranking", 64, 13, 65, 0, 0xffffff);
        // One row per name, 17 px apart from y 40, with place number, name and score.
        // raceRecordScore must be at least as long as raceRecordName.
        for(int j = 0; j < game.raceRecordName.length; j++)
        {
            g.setColor(0, 0, 0);
            g.drawString(game.raceRecordName[j], 45, 40 + j * 17, 65);
            g.drawString("" + game.raceRecordScore[j], 102, 40 + j * 17, 65);
            g.drawString("" + (j + 1) + ".", 10, 40 + j * 17, 65);
        }

    }

    public final void drawRaceResult(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        // Always five rows, 23 px apart, so finishOrder needs at least five entries. Each row
        // shows the place, the horse number (index + 1) and the name.
        for(int j1 = 0; j1 < 5; j1++)
        {
            g.drawImage(images[97], width / 2, j1 * 23, 17);
            g.setColor(0xffe258);
            g.drawString("" + (j1 + 1), 10, 15 + j1 * 23, 65);
            g.drawString("" + (game.finishOrder[j1] + 1), 33, 15 + j1 * 23, 65);
            g.drawString(game.horseNames[game.finishOrder[j1]], 85, 15 + j1 * 23, 65);
        }

        g.drawImage(images[16], width / 2, height, 33);
        g.drawImage(images[37], width - 2, height - 1, 40);
        // In stage 13 with raceEventStage 1 the box always uses style 4. Other stages use their
        // messageStyles entry.
        if(game.forceSpecial_Hint)
            if(game.stage == 13 && game.raceEventStage == 1)
                drawMessageBox(g, game.raceRunComments[game.stage][game.raceEventStage - 1], 4);
            else
                drawMessageBox(g, game.raceRunComments[game.stage][game.raceEventStage - 1], game.messageStyles[game.stage]);
    }

    /**
     * Race view. Top to bottom it draws the mini-map strip, the scrolling track with lanes, a
     * blinking number over the focused horse, the commentary line and, during an acceleration
     * step, a timing bar.
     */
    public final void drawRaceTrack(Graphics g)
    {
        g.setClip(0, 0, width, height);
        g.setColor(0x49750c);
        g.fillRect(0, 0, width, 2);
        g.setColor(0x559218);
        g.fillRect(0, 2, width, 3);
        g.setColor(0x75ae24);
        g.fillRect(0, 5, width, 21);
        g.setColor(0x9acf30);
        g.fillRect(0, 26, width, 2);
        g.setColor(0x75ae24);
        g.fillRect(0, 28, width, 1);
        g.drawImage(images[16], width / 2, height, 33);
        g.drawImage(images[70], width, 0, 24);
        g.setColor(0x106b00);
        g.fillRect(0, 29, width, 5);
        g.setColor(0x42ad18);
        g.fillRect(0, 30, width, 3);
        g.setColor(0xc6ff94);
        g.fillRect(0, 31, width, 1);
        // vertical track offset, scrolled so the focused horse stays visible
        int trackTop = 5;
        if(game.raceSeed > 3)
            trackTop = -(game.raceSeed - 2) * (horseSpacing / 2 - progress) + 5;
        drawTrack(g, trackTop);

        // distance markers on the mini-map, one every 400
        int marker = 4 - (game.raceDistance / 400 - 1);
        // The first tick sits raceDistance % 400 behind cameraOffset. Each pass then moves 400
        // further back and increments marker, stopping once pos reaches -raceDistance.
        int pos = game.cameraOffset - game.raceDistance % 400;
        // Trace for raceDistance 1600 and cameraOffset 0: pos 0, -400, -800 and -1200 with markers
        // 1 to 4. Marker 1 gets only a tick because its label is skipped when raceDistance is
        // 1600. Markers 2, 3 and 4 get frames 2, 1 and 0.
        while(pos > 0 - game.raceDistance)
        {
            g.setColor(0xffffff);
            // Track distance is divided by game.mapScale and offset by finishLineX, so mapScale
            // must not be zero.
            g.fillRect(pos / game.mapScale + finishLineX, 4, 1, 21);
            if(marker == 0 && game.raceDistance != 2000)
                drawImageRegion(g, images[106], pos / game.mapScale + finishLineX, 0, (images[106].getWidth() / 5) * 4, 0, images[106].getWidth() / 5, images[106].getHeight(), 17);
            else
            if(marker == 1 && game.raceDistance != 1600)
                drawImageRegion(g, images[106], pos / game.mapScale + finishLineX, 0, (images[106].getWidth() / 5) * 3, 0, images[106].getWidth() / 5, images[106].getHeight(), 17);
            else
            if(marker == 2 && game.raceDistance != 1200)
                drawImageRegion(g, images[106], pos / game.mapScale + finishLineX, 0, (images[106].getWidth() / 5) * 2, 0, images[106].getWidth() / 5, images[106].getHeight(), 17);
            else
            if(marker == 3 && game.raceDistance != 800)
                drawImageRegion(g, images[106], pos / game.mapScale + finishLineX, 0, images[106].getWidth() / 5, 0, images[106].getWidth() / 5, images[106].getHeight(), 17);
            else
            if(marker == 4 && game.raceDistance != 400)
                drawImageRegion(g, images[106], pos / game.mapScale + finishLineX, 0, 0, 0, images[106].getWidth() / 5, images[106].getHeight(), 17);
            else
            if(marker == 5)
            {
                drawImageRegion(g, images[107], pos / game.mapScale + finishLineX + 1, 0, images[107].getWidth() / 2, 0, images[107].getWidth() / 2, images[107].getHeight(), 17);
                g.fillRect(pos / game.mapScale + finishLineX + 2, 4, 1, 21);
            }
            pos -= 400;
            marker++;
        }
        // The left half of images[107] plus a tick mark the cameraOffset position on the mini-map.
        drawImageRegion(g, images[107], game.cameraOffset / game.mapScale + finishLineX, 0, 0, 0, images[107].getWidth() / 2, images[107].getHeight(), 17);
        g.setColor(0xffffff);
        g.fillRect(game.cameraOffset / game.mapScale + finishLineX, 4, 1, 21);
        // Each horse gets an icon at game.camera[i4], 2 px lower per index, with its number frame
        // from images[110] under it.
        for(int i4 = 0; i4 < game.horseX.length; i4++)
        {
            g.drawImage(images[horseImageIds[i4]], game.camera[i4], 3 + i4 * 2, 17);
            drawImageRegion(g, images[110], game.camera[i4], 3 + i4 * 2 + images[horseImageIds[i4]].getHeight(), (images[110].getWidth() / 11) * i4, 0, images[110].getWidth() / 11, images[110].getHeight(), 33);
        }

        g.setClip(0, 29, width, 136);
        // Lanes start compressing only after controller.warmupMillis reaches 3000 ms, one step per
        // 500 ms, until progress reaches horseSpacing / 4.
        if(progress < horseSpacing / 4 && controller.warmupMillis >= 3000 && nextProgressTime < System.currentTimeMillis())
        {
            progress++;
            nextProgressTime = System.currentTimeMillis() + 500L;
        }
        // Lane sprites are drawn only in raceView 0. The mini-map, the blinking marker and the
        // commentary are drawn in every view.
        if(game.raceView == 0)
        {
            for(int i4 = 0; i4 < game.horseX.length; i4++)
            {
                if(game.raceSeed == i4)
                    g.setColor(0xff0000);
                else
                    g.setColor(0x0000ff);
                // A horse is drawn only while its screen x (width - horseX) is positive and its
                // sprite starts left of the right edge, and while its lane y lies between 37 and
                // 119 with one horseSpacing of headroom.
                if(width - game.horseX[i4] > 0 && width - game.horseX[i4] - horseSpriteWidth < width
                        && height / 2 - 10 + (horseSpacing / 2 - progress) * i4 + trackTop > 37
                        && height / 2 - 10 + (horseSpacing / 2 - progress) * i4 + trackTop - horseSpacing < 119)
                {
                    // Once the race has started, horse 0 uses the player's origin portrait. Its
                    // lane y omits the progress term, which changes nothing because that term is
                    // multiplied by i4 = 0.
                    if(i4 == 0 && game.raceStarted)
                    {
                        try
                        {
                            loadImage(RaceGame.portraitIds[game.originIndex][(game.playerMaturity + i4) % 4]);
                            g.drawImage(images[RaceGame.portraitIds[game.originIndex][(game.playerMaturity + i4) % 4]], width - game.horseX[i4] + horseSpriteWidth / 2, height / 2 - 10 + (horseSpacing / 2) * i4 + trackTop, 40);
                        }
                        catch(Exception exception) { }
                        try
                        {
                            loadImage(jockeyImageIds[i4][(game.playerMaturity + i4) % 4]);
                            g.drawImage(images[jockeyImageIds[i4][(game.playerMaturity + i4) % 4]], width - game.horseX[i4] - horseSpriteWidth + jockeyOffsetX[(game.playerMaturity + i4) % 4] + horseSpriteWidth / 2, height / 2 - 10 + (horseSpacing / 2) * i4 - jockeyOffsetY[(game.playerMaturity + i4) % 4] + trackTop, 36);
                        }
                        catch(Exception exception) { }
                    } else
                    {
                        // Other horses take their portrait row from raceGroup[i4] % 3. The column
                        // (playerMaturity + i4) % 4 varies the portrait and jockey between
                        // neighbouring horses.
                        try
                        {
                            loadImage(RaceGame.portraitIds[game.raceGroup[i4] % 3][(game.playerMaturity + i4) % 4]);
                            g.drawImage(images[RaceGame.portraitIds[game.raceGroup[i4] % 3][(game.playerMaturity + i4) % 4]], width - game.horseX[i4] + horseSpriteWidth / 2, height / 2 - 10 + (horseSpacing / 2 - progress) * i4 + trackTop, 40);
                        }
                        catch(Exception exception) { }
                        try
                        {
                            loadImage(jockeyImageIds[i4][(game.playerMaturity + i4) % 4]);
                            g.drawImage(images[jockeyImageIds[i4][(game.playerMaturity + i4) % 4]], width - game.horseX[i4] - horseSpriteWidth + jockeyOffsetX[(game.playerMaturity + i4) % 4] + horseSpriteWidth / 2, height / 2 - 10 + (horseSpacing / 2 - progress) * i4 - jockeyOffsetY[(game.playerMaturity + i4) % 4] + trackTop, 36);
                        }
                        catch(Exception exception) { }
                    }
                }
                // images[80] is drawn once per lane, at markers[0][0], when the first marker's
                // distance is 0.
                if(game.markers[1][0] == 0)
                    g.drawImage(images[80], width - game.markers[0][0] + 15, 38 + i4 * horseSpacing / 2, 20);
            }
        }
        g.setClip(0, 0, width, height);
        // The number over the focused horse bobs 3 px on a one-second cycle, sitting higher during
        // the second half.
        if(System.currentTimeMillis() % 1000L > 500L)
        {
            drawImageRegion(g, images[110], width - game.horseX[game.raceSeed], height / 2 + (horseSpacing / 2 - progress) * game.raceSeed + trackTop - horseSpacing - 3 - 7, (images[110].getWidth() / 11) * game.raceSeed, 0, images[110].getWidth() / 11, images[110].getHeight(), 33);
        } else
        {
            drawImageRegion(g, images[110], width - game.horseX[game.raceSeed], height / 2 + (horseSpacing / 2 - progress) * game.raceSeed + trackTop - horseSpacing - 7, (images[110].getWidth() / 11) * game.raceSeed, 0, images[110].getWidth() / 11, images[110].getHeight(), 33);
        }
        g.setFont(smallFont);
        drawPanel(g, 0, 110, width, 20);
        g.drawImage(images[35], 3, 113, 20);
        g.setColor(0);
        // While commentary text exists, onComment is called at most once every 3000 ms, timed by
        // game.nextRaceTime.
        if(game.raceCommentary != null && !game.raceCommentary.equals(""))
        {
            g.setFont(smallFont);
            drawText(g, game.raceCommentary, 25, 112, width - 30, 20, false);
            g.setFont(font);
            if(System.currentTimeMillis() > game.nextRaceTime)
            {
                onComment();
                game.nextRaceTime = System.currentTimeMillis() + 3000L;
            }
        }
        // The timing bar shows only after the start, during the controller step that equals
        // accelPhase + 1.
        if(game.raceStarted && controller.stepCount == game.accelPhase + 1)
        {
            g.setColor(0xffffff);
            g.fillRect(0, 105, width, 7);
            g.setColor(0);
            g.fillRect(1, 106, width - 2, 5);
            g.setColor(0xff8a8a);
            g.fillRect(3, 108, width - 6, 1);
            g.setColor(0xfff0b4);
            // The highlighted span is timeBudget plus half an images[94] width long and ends 3 px
            // from the right edge.
            g.fillRect(width - game.timeBudget - 3 - images[94].getWidth() / 2, 108, game.timeBudget + images[94].getWidth() / 2, 1);
            for(int i5 = 0; i5 < game.horses.length; i5++)
                g.drawImage(images[94], game.horses[i5][0], 105, 24);

            g.setColor(0xff0000);
            // hitFlash is cleared before its frame is drawn, so each result flashes for one drawn
            // frame. The frame is drawn at width - timeBudget.
            if(game.hitFlash == 3)
            {
                game.hitFlash = 0;
                drawImageRegion(g, images[104], width - game.timeBudget, 105, 0, 0, images[104].getWidth() / 3, images[104].getHeight(), 33);
            } else
            if(game.hitFlash == 2)
            {
                game.hitFlash = 0;
                drawImageRegion(g, images[104], width - game.timeBudget, 105, images[104].getWidth() / 3, 0, images[104].getWidth() / 3, images[104].getHeight(), 33);
            } else
            if(game.hitFlash == 1)
            {
                game.hitFlash = 0;
                drawImageRegion(g, images[104], width - game.timeBudget, 105, (images[104].getWidth() / 3) * 2, 0, images[104].getWidth() / 3, images[104].getHeight(), 33);
            }
        }
    }

    public final void drawSplash(Graphics g)
    {
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);
        g.drawImage(images[74], width / 2, height / 2, 3);
    }

    public final void drawPressAnyKey(Graphics g)
    {
        g.drawImage(images[40], width / 2, height, 33);
        // "Press any Key" is visible for the first 750 ms of every 1500 ms.
        if(System.currentTimeMillis() % 1500L < 750L)
            drawText(g, "Press any Key", width / 2, height - 25, 33, 0, 0xffffff);
    }

    /**
     * Draws the shared screen header. A non-negative i also draws that image id bottom-right, and
     * s is drawn centred in the header.
     */
    public final void drawHeader(Graphics g, String s, int i)
    {
        // Each image is loaded on demand before drawing, because the state's preload list may not
        // contain it. Failures are ignored.
        if(i >= 0)
        {
            try
            {
                loadImage(i);
            }
            catch(Exception exception) { }
            g.drawImage(images[i], width, height - 12, 40);
        }
        g.setColor(0x49750c);
        g.fillRect(0, 0, width, 2);
        g.setColor(0x559218);
        g.fillRect(0, 2, width, 3);
        g.setColor(0x75ae24);
        g.fillRect(0, 5, width, 18);
        g.setColor(0x9acf30);
        g.fillRect(0, 23, width, 2);
        g.setColor(0x75ae24);
        g.fillRect(0, 25, width, 1);
        try
        {
            loadImage(71);
        }
        catch(Exception exception1) { }
        g.drawImage(images[71], 0, 0, 20);
        drawText(g, s, width / 2, 5, 17, 0, 0xffffff);
        try
        {
            loadImage(16);
        }
        catch(Exception exception2) { }
        g.drawImage(images[16], width / 2, height, 33);
        // The title screen (state 9) leaves out image 37.
        if(game.gameState != 9)
        {
            try
            {
                loadImage(37);
            }
            catch(Exception exception3) { }
            g.drawImage(images[37], width - 2, height - 1, 40);
        }
        try
        {
            loadImage(70);
        }
        catch(Exception exception4) { }
        g.drawImage(images[70], width, 0, 24);
    }

    /**
     * Framed panel: a 2-px border filled first, then the inner area. Width and height below 4 make
     * the inner fill empty. For example, (0, 24, 118, 93) gives an inner area from (2, 26) that is
     * 114 by 89.
     */
    public final void drawPanel(Graphics g, int i, int j, int k, int l) {
        g.setColor(0x598250);
        g.fillRect(i, j, k, l);
        g.setColor(0xfffaec);
        g.fillRect(i + 2, j + 2, k - 4, l - 4);
    }

    public final void drawProductionCredits(Graphics g)
    {
        String s1 = null;
        String s2 = null;
        String s = "Production Team";
        String s3 = game.gameInfo;
        // State 4 shows gameInfo under "Production Team". Every other state that reaches this
        // drawer, here state 3, shows gameDescription under "Game Description".
        if(game.gameState != 4)
        {
            s = "Game Description";
            s3 = game.gameDescription;
        }

        drawHeader(g, "", 15);
        drawText(g, s, width / 2, 16, 65, 0x0d4400, 0xffffff);
        drawPanel(g, 0, 24, 118, 93);
        g.drawImage(images[22], 0, 6, 20);
        g.drawImage(images[27], width, 6, 24);
        g.setColor(0);
        drawText(g, s3, 10, 34, 98, 73, false, false);
        drawScrollBar(g, 122, 24, 5, 93);
    }

    public final void drawScrollBar(Graphics g, int i, int j, int k, int l)
    {
        int i1 = g.getColor();
        int j1 = 0;
        // The thumb travels l - 11 px. For (122, 24, 5, 93) with scrollTop 5 in a range of 10 it
        // sits at 24 + 82 * 5 / 10 = 65. lineCount must differ from visibleLines.
        int k1 = j + ((l - 11) * scrollTop) / (lineCount - visibleLines);
        int ai[] = {
            0xffffff, 0xf49947
        };
        Object obj = null;
        int ai1[] = {
            0, 0xffffff
        };
        // Two nested rectangles, each inset 1 px, form the scroll track centred on x = i.
        for(int l1 = 0; l1 < ai1.length; l1++)
        {
            g.setColor(ai1[l1]);
            g.fillRect(i - k / 2 + l1, j + l1, k - l1 * 2, l - l1 * 2);
        }

        try
        {
            loadImage(98);
        }
        catch(Exception exception) { }
        g.drawImage(images[98], i - 5, k1, 20);
        // The caller's colour is restored after drawing.
        g.setColor(i1);
    }

    public final void drawStartScreen(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.drawImage(images[40], width / 2, height, 33);
        drawPanel(g, width / 2 - 50, 85, 100, 25);
        drawText(g, game.statusMenuTexts[game.listIndex], width / 2, height-25, 65, 0xffffff, 0);
        // animFrame advances once per 500 ms and is wrapped to 0..2 below.
        if(nextAnimTime < System.currentTimeMillis())
        {
            animFrame++;
            nextAnimTime = System.currentTimeMillis() + 500L;
        }
        animFrame %= 3;
        // Three fixed arrow copies sit 3 px apart on each side. An animated copy is drawn on top,
        // animFrame * 3 px outward.
        for(int i = 0; i < 3; i++)
        {
            g.drawImage(images[23], 32 - i * 3, 93, 24);
            g.drawImage(images[28], width - 32 + i * 3, 93, 20);
        }

        g.drawImage(images[22], 32 - animFrame * 3, 93, 24);
        g.drawImage(images[27], width - 32 + animFrame * 3, 93, 20);
    }

    public final void drawMainMenu(Graphics g)
    {
        drawHeader(g, "", 15);
        g.drawImage(images[73], 0, 0, 20);
        drawText(g, "Menu", images[73].getWidth() / 2, 12, 65, 0x0d4400, 0xffffff);
        drawPanel(g, 15, 20, width - 30, 74);
        // Rows 21 px apart. The row at listIndex uses images[30] with white text; the others use
        // images[29] with black text.
        for(int j1 = 0; j1 < game.savedGameMenuTexts.length; j1++)
        {
            if(game.listIndex == j1)
            {
                g.drawImage(images[30], width / 2, 44 + 21 * j1, 33);
                g.setColor(0xffffff);
            } else
            {
                g.drawImage(images[29], width / 2, 44 + 21 * j1, 33);
                g.setColor(0);
            }
            g.drawString(game.savedGameMenuTexts[j1], width / 2, 40 + 21 * j1, 65);
        }
    }

    public final void drawExitConfirm(Graphics g)
    {
        drawPanel(g, 2, 50, width - 4, height - 50 - 13);
        g.drawImage(images[76], width - 5, 50, 40);
        g.setFont(font);
        g.setColor(0);
        g.setColor(0);
        g.drawString("Exit?", width / 2, height / 2, 17);
        g.setFont(font);
        // images[34] is right-anchored and images[24] left-anchored at the centre line, so they
        // sit side by side at y 90 minus half the height of images[34].
        int i = 90 - images[34].getHeight() / 2;
        g.drawImage(images[34], width / 2, i, 24);
        g.drawImage(images[24], width / 2, i, 20);
        // listIndex 0 highlights the right half, over images[24]. Any other value highlights the
        // left half.
        if(game.listIndex == 0)
            drawClippedBox(g, width / 2, i, images[34].getWidth(), images[34].getHeight());
        else
            drawClippedBox(g, width / 2 - images[34].getWidth(), i, images[34].getWidth(), images[34].getHeight());
    }

    public final void drawAudioSettings(Graphics g) {
        drawHeader(g, "", 15);
        drawPanel(g, 0, 0, width, 115);
        int i = width / 3;
        g.setColor(0x94944a);
        g.fillRect(3, 5, width - 6, 15);
        g.setColor(0xdeddbe);
        g.fillRect(3, 21, width - 6, 23);
        g.setColor(0xffffff);
        g.drawString("Audio Setting", width / 2, 18, 65);
        // Bar k sits at x = width / 3 + 7k with height 7 + 3k and its bottom at y 42. For k = 3
        // that is x + 21, y 26, 16 tall. Bars from the fourth onward use the second fill colour.
        for(int k = 0; k < game.volume; k++)
        {
            g.setColor(0);
            g.fillRect(i + 6 * k + k, 35 - 3 * k, 6, 7 + 3 * k);
            if(k > 2)
                g.setColor(0x0873c6);
            else
                g.setColor(0x04aef9);
            g.fillRect(i + 6 * k + 1 + k, (35 - 3 * k) + 1, 4, 7 + 3 * k - 2);
        }

        g.setColor(0x94944a);
        g.fillRect(3, 50, width - 6, 15);
        g.setColor(0xdeddbe);
        g.fillRect(3, 66, width - 6, 23);
        g.setColor(0xffffff);
        g.drawString("Delete Record", width / 2, 63, 65);
        // optionsOpen darkens "Yes" and greys "No", the reverse when clear, and only when set
        // shows the confirm buttons.
        if(game.optionsOpen)
            g.setColor(0, 0, 0);
        else
            g.setColor(0x949594);
        g.drawString("Yes", width / 2 - 20, 85, 65);
        if(!game.optionsOpen)
            g.setColor(0, 0, 0);
        else
            g.setColor(0x949594);
        g.drawString("No", width / 2 + 20, 85, 65);
        if(game.optionsOpen)
        {
            g.setColor(0xf4fee0);
            g.fillRect(width / 3, 90, 80, 20);
            g.setColor(0x3d5b38);
            g.drawRect(width / 3, 90, 80, 20);
            g.drawImage(images[34], (width / 3) + 20, 100 - images[34].getHeight() / 2, 17);
            g.drawImage(images[24], (width / 3) + 60, 100 - images[34].getHeight() / 2, 17);
            // isPaused true highlights the right button; false highlights the left.
            if(game.isPaused)
                drawClippedBox(g, (width / 3) + 60 - images[34].getWidth() / 2, 100 - images[34].getHeight() / 2, images[34].getWidth(), images[34].getHeight());
            else
                drawClippedBox(g, (width / 3) + 20 - images[34].getWidth() / 2, 100 - images[34].getHeight() / 2, images[34].getWidth(), images[34].getHeight());
        }
        // focus 0 highlights the Delete Record header; any other value highlights the Audio
        // Setting header.
        if(game.focus == 0)
            drawClippedBox(g, 3, 50, width - 6, 15);
        else
            drawClippedBox(g, 3, 5, width - 6, 15);
        g.setColor(0);
    }

    public final void drawHorseSelect(Graphics g)
    {
        g.setColor(0x885410);
        // The card fills the screen above images[16], with a 4-px white inset.
        g.fillRect(0, 0, width, height - images[16].getHeight());
        g.setColor(0xc1913e);
        g.drawRect(0, 0, width, height - images[16].getHeight());
        g.setColor(0xffffff);
        g.fillRect(4, 4, width - 8, height - 8 - images[16].getHeight());
        g.setColor(0xff0000);
        g.drawString("Mobile Jockey Club", width / 2, 19, 65);
        g.fillRect(5, 22, width - 10, 1);
        g.fillRect(5, 24, width - 10, 1);
        g.fillRect(48, 46, 67, 1);
        g.fillRect(48, 69, 67, 1);
        g.setColor(0);
        g.drawString("Owner", 21, 44, 65);
        g.drawString("Horse", 21, 67, 65);
        g.drawString(game.playerName, 80, 44, 65);
        g.drawImage(images[16], width / 2, height, 33);
        g.drawImage(images[21], 47, 67, 33);
        g.drawImage(images[26], 116, 67, 33);
        // originIndex -1 means no origin is chosen, so only the owner row appears. Otherwise the
        // name and star rows come from the tables at that index, with stars 14 px apart.
        if(game.originIndex != -1)
        {
            g.drawString(game.originNames[game.originIndex], 80, 67, 65);
            g.setColor(0, 0, 0);
            g.drawString("Speed", 35, 88, 65);
            g.drawString("Potential", 35, 107, 65);
            for(int j = 0; j < game.speedStars[game.originIndex]; j++)
                g.drawImage(images[99], 67 + 14 * j, 88, 33);

            for(int k = 0; k < game.potentialStars[game.originIndex]; k++)
                g.drawImage(images[99], 67 + 14 * k, 107, 33);

        }
    }

    public final void drawOptionScreen(Graphics g)
    {
        // Both of these screens are plain menus over different label tables.
        drawMenuList(g, "", game.raceMainMenuTexts, 15);
    }

    public final void drawInfoScreen(Graphics g)
    {
        drawMenuList(g, "", game.shippenMainMenuTexts, 15);
    }

    public final void drawTitleScreen(Graphics g)
    {
        for(int i = 0; i < width; i += images[96].getWidth())
        {
            for(int j = 0; j < height; j += images[95].getHeight())
                g.drawImage(images[95], i, j, 20);
        }

        for(int k = 0; k < width; k += images[96].getWidth())
            g.drawImage(images[96], k, 37, 20);

        for(int l = 0; l < width; l += images[82].getWidth())
            g.drawImage(images[82], l, 37 + images[96].getHeight() + 2, 36);

        // The menu is drawn over the tiled background with no header image (-1).
        drawMenuList(g, "", game.menuLabels, -1);
    }

    /**
     * Fills screenImageIds by gameState with the image ids that loadScreen preloads for that
     * state. State 15 gets no entry, so its images load only on demand.
     */
    private void initScreenTable()
    {
        screenImageIds[11] = new int[] {73, 72, 34, 24, 76, 37};
        screenImageIds[16] = new int[] {73, 72, 34, 24, 31, 17, 73, 109};
        screenImageIds[6] = new int[] {21, 26, 16, 37, 99};
        screenImageIds[18] = new int[] {21, 26, 37, 16, 99};
        screenImageIds[29] = new int[] {0, 1, 2, 4, 37, 3, 16};
        screenImageIds[4] = new int[] {73, 22, 27};
        screenImageIds[3] = new int[] {73, 22, 27};
        screenImageIds[0] = new int[] {74};
        screenImageIds[23] = new int[] {77, 12, 73, 34, 24, 11, 10, 9, 8, 7, 14, 13, 5, 6, 95, 96, 82, 16, 55};
        screenImageIds[2] = new int[] {20, 25, 21, 26, 22, 27, 23, 28, 40};
        screenImageIds[1] = new int[] {22, 27, 40};
        screenImageIds[13] = new int[] {107, 78, 95, 96, 82, 16, 37, 70, 98, 104, 94, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93,
                110, 79, 105, 81, 80, 35, 106};
        // The last id comes from jockeyImageIds, which is already set because field initializers
        // run before the constructor body.
        screenImageIds[26] = new int[] {73, 41, 108, 76, 31, 17, 101, jockeyImageIds[0][0]};
        screenImageIds[22] = new int[] {16, 37, 70, 4, 95, 96, 82, 100, 104, 76, 31, 17, 57};
        screenImageIds[5] = new int[] {73, 72, 34, 24};
        screenImageIds[17] = new int[] {73, 72, 76, 31, 17, 34, 24};
        screenImageIds[8] = new int[] {73, 72};
        screenImageIds[7] = new int[] {73, 72};
        screenImageIds[9] = new int[] {73, 72, 95, 96, 82};
        screenImageIds[31] = new int[] {73, 72, 34, 24};
        screenImageIds[21] = new int[] {34, 24, 73, 72, 56, 102, 103};
        screenImageIds[10] = new int[] {73, 72, 30, 29};
        screenImageIds[20] = new int[] {73, 72, 34, 24, 4};
        screenImageIds[12] = new int[] {73, 72, 34, 24, 4, 37, 53, 54, 20, 25, 95, 96, 82, 16, 70};
        screenImageIds[24] = new int[] {73, 72, 34, 24, 20, 25, 16, 37};
        screenImageIds[19] = new int[] {73, 72, 34, 24, 31, 17, 73, 109, 37};
        screenImageIds[25] = new int[] {29, 30, 34, 24, 73, 72, 37, 95, 96, 82};
        screenImageIds[28] = new int[] {75, 16, 37};
        screenImageIds[27] = new int[] {73, 72, 34, 24, 31, 37, 17, 73};
        screenImageIds[14] = new int[] {73, 72, 34, 24, 31, 37, 17, 73, 97, 16, 76};
        screenImageIds[30] = new int[] {73, 72, 34, 24, 31, 37, 17, 73, 97, 16, 76};
    }

    public final void loadScreen(int id)
    {
        // drawScreen skips frames while loaded is false.
        game.loaded = false;
        try
        {
            // An id outside 0..31 throws here and is caught. A null entry skips preloading. In
            // both cases loaded is still set to true.
            if(screenImageIds[id] != null)
                loadImages(screenImageIds[id]);
        }
        catch(Exception exception) { }
        game.loaded = true;
    }

    public final void keyPressed(int i)
    {
        // Keys are dropped while the model is locked or an earlier key is still being handled.
        if(game.isLocked || keyBusy)
        {
            return;
        }
        // The flag is cleared after handleKey returns or throws an Exception. Exceptions from
        // handleKey are swallowed.
        keyBusy = true;
        try
        {
            controller.handleKey(i);
        }
        catch(Exception exception) { }
        keyBusy = false;
    }

    /**
     * Nothing happens when the canvas is hidden.
     */
    public final void hideNotify()
    {
    }

}
