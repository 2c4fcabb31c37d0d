/*
 * Runs the foosball game's screens: mode choice, team grid, versus card, rod layout choice, live
 * pitch and results. Each screen is a drawX method paired with a handleXKey method that moves the
 * shared state field on. Images load lazily in two groups, menu and in-game: the first draw that
 * needs a group loads it, and the release methods null it again so it is rebuilt for the next
 * teams. The live match runs on a separate thread over gameLoop. This screen reads the loop's
 * ball, rod and kick fields each frame, turns its one-shot event flags into local countdown
 * timers, and calls wake when an overlay finishes. Chosen teams, ratings and winStreak flow from
 * team selection through pickOpponents into handleResultsKey, which writes finalScore.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Per-run state (chosen teams, ratings, opponent pool, cursor) lives in instance fields, while
 * winStreak, finalScore and the pause and match-over flags are static.
 */
public final class FoosGameScreen extends GameCanvasBase {
    
    /**
     * Read but never set within this class; once it is true, the next drawPlayField frame switches
     * to the results state.
     */
    public static boolean matchOver;
    /**
     * While true, drawPlayField draws only the pause banner, so none of its countdown timers
     * advance.
     */
    public static boolean paused; // not paused by default
    /**
     * Set to goals times 100 plus winStreak squared times 200 just before each move to
     * STATE_SCORE_SUBMIT; for example 6 goals with winStreak 2 gives 600 + 800 = 1400.
     */
    public static int finalScore;
    public static boolean soundOn;
    /**
     * Also drives the bracket title in drawVersus (0 and 1 are rounds one and two, 2 to 4 are
     * quarter, semi and final) and the bonus of winStreak squared times 200.
     */
    public static int winStreak; // number of tournament rounds completed
    // team indices eligible as opponents
    public static int[] opponentIndices = {6, 0, 1, 7, 8, 14};
    /**
     * Team indices still to be met in later rounds: null until the first pickOpponents call of a
     * run, then four entries, shrinking by one per later call.
     */
    private int[] remainingOpponents;
    // country name and strength rating (1-4)
    private String[][] teams = {{"brazil", "3"}, {"argentina", "4"}, {"bulgaria", "2"}, {"czech_republic", "2"},
                                    {"chile", "1"}, {"china", "2"}, {"england", "2"}, {"france", "4"},
                                    {"germany", "1"}, {"greece", "3"}, {"india", "4"}, {"indonesia", "1"},
                                    {"nigeria", "3"}, {"malaysia", "1"}, {"italy", "4"}, {"mexico", "1"},
                                    {"philipines", "3"}, {"portugal", "2"}, {"saudi_arabia", "1"},
                                    {"russia", "4"}, {"spain", "2"}, {"south_africa", "1"}, {"slovenia", "4"},
                                    {"thailand", "3"}, {"turkey", "2"}};    
    /**
     * One cursor shared by the team grid (0 to 24) and by the mode and layout menus (0 or 1); each
     * of the three FIRE handlers that use it resets it to 0, so the next screen starts on its
     * first entry.
     */
    private int selectedIndex;
    /**
     * True when row 0 of the mode menu is chosen; the run is then one match under the final
     * banner, with no opponent pool.
     */
    private boolean isTournament;
    /**
     * homeTeam indexes teams, and homeRating is its parsed rating from 1 to 4, which picks the
     * home player sprites, score digits and level badge.
     */
    private int homeTeam, homeRating;
    /**
     * awayRating is the away team's listed rating unless that equals homeRating, in which case a
     * different random value from 1 to 4 replaces it.
     */
    private int awayTeam, awayRating;
    public Image titleImage;
    public Image selectFlagImage, versusImage, round1Image, round2Image, quarterImage,
                     semiImage, finalImage, roundImage; // round images for bracket
    public Image dotImage;
    public Image[] teamFlagImages; // all country flags
    public Image[] levelImages;
    public Image[] digitImages;
    public Image[] layoutImages; // 3 formation modes
    private Image maskImage, timeOverImage, homeFlagImage, awayFlagImage, goldenImage,
                    goalImage, rodImage, gameBackground, ballImage, scoreBackground;
    private Image wonImage, lostImage;
    private Image[] starImages, goalImages, awayDigitImages, homeDigitImages;
    private Image[] homePlayerImages, awayPlayerImages;
    private boolean menuImagesLoaded;
    /**
     * Set at the end of loadGameImages even when an IOException cut loading short, and cleared
     * only by releaseGameImages.
     */
    private boolean gameImagesLoaded;
    /**
     * Per-frame countdowns for the goal, golden goal and time over overlays; goalTimer also drives
     * the results animation.
     */
    private int goalTimer, goldenTimer, timeOverTimer;
    /**
     * The thread currently running gameLoop; startGameLoop waits for it to end before it starts
     * another.
     */
    private Thread gameThread; // runs the game loop

    public FoosGameScreen(FoosBall_N60 midlet) {
        super(midlet);
    }

    /**
     * Handles a press during play: the pause keys also drop the in-game images and jump to state
     * 12, and since gameImagesLoaded is cleared, every image reloads on the next draw. Only the
     * four directions and FIRE are forwarded to gameLoop; other keys are dropped.
     */
    public final void handleGameKey(int key) {
            if (key == KEY_STAR || key == -6) { // * key or left soft key
                paused = true;
                releaseGameImages();
                state = 12;
                return;
            }
            if (key != KEY_POUND && key != -7) { // # key or right soft key
                if (key == UP || key == DOWN
                        || key == FIRE || key == LEFT || key == RIGHT) {
                    gameLoop.setKey(key);
                }
            } else {
                paused = !paused; // pause toggle
            }
    }

    public final void keyReleased(int i) {
        // Releases go through getGameAction, while presses are passed to the loop as they arrive
        // in handleGameKey.
        gameLoop.releaseKey(getGameAction(i));
    }

    /**
     * Draws one frame of the live match. It reloads images if they were released and returns after
     * the banner when paused. Otherwise it turns each one-shot flag from gameLoop into a
     * countdown, draws pitch and players, then draws any running overlay and steps its countdown.
     */
    public final void drawPlayField(Graphics graphics) {
        if (!gameImagesLoaded) {
            loadGameImages();
        }
        if (paused) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(5, 84, 166, 20);
            graphics.setColor(255, 255, 255);
            graphics.drawString("- PAUSE -", 88, 86, 17);
            return;
        }
        // Each flag is cleared as soon as it is seen, so one event starts its timer only once.
        if (gameLoop.goalScored) {
            gameLoop.goalScored = false;
            goalTimer = 80;
        }
        if (gameLoop.goldenGoalPending) {
            gameLoop.goldenGoalPending = false;
            goldenTimer = 40;
        }
        if (gameLoop.timeOverPending) {
            gameLoop.timeOverPending = false;
            timeOverTimer = 40;
        }
        drawPitch(graphics);
        drawPlayers(graphics);
        // The ball is hidden while goalTimer is non-zero, because drawPlayers draws it only
        // when the timer is 0.
        if (goalTimer > 0) {
            // goalTimer starts at 80: frames 80 to 51 show the goal banner, 50 to 36 slide the
            // score panel in from the right, 35 to 16 hold it still, and 15 to 2 slide it back
            // out.
            if (goalTimer > 50) {
                graphics.drawImage(goalImage, 88, 104, 3);
            } else if (goalTimer > 35) {
                // Panel x is 176 - (50 - goalTimer) * 5, moving 5 px a frame: 176 at goalTimer 50,
                // 106 at 36. Anchor 36 is LEFT | BOTTOM and 20 is LEFT | TOP, leaving a gap
                // between y 94 and 114.
                graphics.drawImage(scoreBackground, 176 - (50 - goalTimer) * 5, 94, 36);
                graphics.drawImage(scoreBackground, 176 - (50 - goalTimer) * 5, 114, 20);
                graphics.drawImage(awayFlagImage, 176 - (50 - goalTimer) * 5 + 36, 91 - scoreBackground.getHeight(), 33);
                graphics.drawImage(homeFlagImage, 176 - (50 - goalTimer) * 5 + 36, 117 + scoreBackground.getHeight(), 17);
                DigitRenderer.drawNumber(graphics, awayDigitImages, 176 - (50 - goalTimer) * 5 + 51, 40, 1, gameLoop.rightGoals);
                DigitRenderer.drawNumber(graphics, homeDigitImages, 176 - (50 - goalTimer) * 5 + 51, 134, 1, gameLoop.leftGoals);
            } else if (goalTimer > 15) {
                // Held still with RIGHT anchors (40 is RIGHT | BOTTOM, 24 is RIGHT | TOP) at the
                // screen's right edge, x 176.
                graphics.drawImage(scoreBackground, 176, 94, 40);
                graphics.drawImage(scoreBackground, 176, 114, 24);
                graphics.drawImage(awayFlagImage, 135, 91 - scoreBackground.getHeight(), 33);
                graphics.drawImage(homeFlagImage, 135, 117 + scoreBackground.getHeight(), 17);
                DigitRenderer.drawNumber(graphics, awayDigitImages, 150, 40, 1, gameLoop.rightGoals);
                DigitRenderer.drawNumber(graphics, homeDigitImages, 150, 134, 1, gameLoop.leftGoals);
            } else {
                // Slides out using goalTimer directly: x is 101 at goalTimer 15 and 166 at
                // goalTimer 2.
                graphics.drawImage(scoreBackground, 176 - goalTimer * 5, 94, 36);
                graphics.drawImage(scoreBackground, 176 - goalTimer * 5, 114, 20);
                graphics.drawImage(awayFlagImage, 176 - goalTimer * 5 + 36, 91 - scoreBackground.getHeight(), 33);
                graphics.drawImage(homeFlagImage, 176 - goalTimer * 5 + 36, 117 + scoreBackground.getHeight(), 17);
                DigitRenderer.drawNumber(graphics, awayDigitImages, 176 - goalTimer * 5 + 51, 40, 1, gameLoop.rightGoals);
                DigitRenderer.drawNumber(graphics, homeDigitImages, 176 - goalTimer * 5 + 51, 134, 1, gameLoop.leftGoals);
            }
            // Decremented after drawing, so the value 1 is never drawn.
            goalTimer--;
        }
        // Reaching 1 ends the overlay: zeroing the timer also lets drawPlayers show the ball
        // again, and gameLoop.wake is called once.
        if (goalTimer == 1) {
            goalTimer = 0;
            gameLoop.wake();
        }
        // The golden goal and time over overlays follow the same pattern from 40: drawn at 40 down
        // to 2, then zeroed with a wake at 1.
        if (goldenTimer > 0) {
            graphics.drawImage(goldenImage, 88, 104, 3);
            goldenTimer--;
        }
        if (goldenTimer == 1) {
            goldenTimer = 0;
            gameLoop.wake();
        }
        if (timeOverTimer > 0) {
            graphics.drawImage(timeOverImage, 88, 104, 3);
            timeOverTimer--;
        }
        if (timeOverTimer == 1) {
            timeOverTimer = 0;
            gameLoop.wake();
        }
        // goalTimer is reused as the results countdown. drawResults shows won or lost above 35,
        // slides the panel from 35 to 21, and shows the totals at 0.
        if (matchOver) {
            // Checked after the overlays, so the frame on which the match ends is still drawn
            // before the switch.
            goalTimer = 65;
            state = STATE_RESULTS;
        }
    }

    /**
     * The entry at index i is drawn with titleFont and every other entry with highlightFont.
     * Rows are 17 px apart starting at y=30.
     */
    public final void drawMenuItems(Graphics graphics, String items[], int i) {
        for (int j = 0; j < items.length; j++) {
            if (j == i) {
                TextRenderer.drawMenuText(graphics, items[j], 88, 30 + j * 17, titleFont);
            } else {
                TextRenderer.drawMenuText(graphics, items[j], 88, 30 + j * 17, highlightFont);
            }
        }
    }

    /**
     * Builds every in-game image from homeTeam, awayTeam, homeRating and awayRating, so
     * handleTeamKey must have set them first. The arrays are recreated on each call, so a reload
     * after releaseGameImages picks up the new teams.
     */
    private void loadGameImages() {
        homePlayerImages = new Image[3];
        awayPlayerImages = new Image[3];
        goalImages = new Image[2];
        homeDigitImages = new Image[10];
        awayDigitImages = new Image[10];
        starImages = new Image[3];
        layoutImages = new Image[3];
        digitImages = new Image[10];
        // One try covers every load: an IOException skips the remaining images, which stay null,
        // and gameImagesLoaded is still set, so they are not retried.
        try {
            homeFlagImage = Image.createImage((new StringBuffer()).append("/graphics/flags/").append(teams[homeTeam][0]).append(".png").toString());
            awayFlagImage = Image.createImage((new StringBuffer()).append("/graphics/flags/").append(teams[awayTeam][0]).append(".png").toString());
            timeOverImage = Image.createImage("/graphics/time_over.png");
            wonImage = Image.createImage("/graphics/won.png");
            dotImage = Image.createImage("/graphics/nos/dot.png");
            lostImage = Image.createImage("/graphics/lost.png");
            goalImage = Image.createImage("/graphics/goal.png");
            goldenImage = Image.createImage("/graphics/golden.png");
            maskImage = Image.createImage("/graphics/mask.png");
            textFont = Image.createImage("/text/nstext.png");
            scoreBackground = Image.createImage("/graphics/score/scorebg.png");
            ballImage = Image.createImage("/graphics/ball.png");
            gameBackground = Image.createImage("/graphics/gamebg.png");
            rodImage = Image.createImage("/graphics/rod.png");
            for (int i = 0; i < 3; i++) {
                layoutImages[i] = Image.createImage((new StringBuffer()).append("/graphics/f").append(i).append(".png").toString());
                // Sprite names join the rating, a literal 0 and a frame number: home rating 3
                // gives 304, 305 and 306, and away rating 2 gives 201, 202 and 203. Index 0 is the
                // image drawPlayers uses for players at rest.
                homePlayerImages[i] = Image.createImage((new StringBuffer()).append("/graphics/").append(homeRating).append("0").append(i + 4).append(".png").toString());
                awayPlayerImages[i] = Image.createImage((new StringBuffer()).append("/graphics/").append(awayRating).append("0").append(i + 1).append(".png").toString());
                starImages[i] = Image.createImage((new StringBuffer()).append("/graphics/star").append(i + 1).append(".png").toString());
            }
            for (int j = 0; j < 10; j++) {
                digitImages[j] = Image.createImage((new StringBuffer()).append("/graphics/nos/").append(j).append(".png").toString());
                // Score digits come from one folder per rating, for example
                // /graphics/score/3/7.png for a 7 at home rating 3.
                homeDigitImages[j] = Image.createImage((new StringBuffer()).append("/graphics/score/").append(homeRating).append("/").append(j).append(".png").toString());
                awayDigitImages[j] = Image.createImage((new StringBuffer()).append("/graphics/score/").append(awayRating).append("/").append(j).append(".png").toString());
            }
            for (int k = 0; k < 2; k++) {
                goalImages[k] = Image.createImage((new StringBuffer()).append("/graphics/goal").append(k).append(".png").toString());
            }
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
        gameImagesLoaded = true;
    }

    /**
     * Nulls every in-game image reference and clears gameImagesLoaded; textFont, which
     * loadMenuImages also sets, is nulled here as well.
     */
    private void releaseGameImages() {
        digitImages = null;
        layoutImages = null;
        starImages = null;
        awayDigitImages = null;
        homeDigitImages = null;
        goalImages = null;
        awayPlayerImages = null;
        homePlayerImages = null;
        rodImage = null;
        gameBackground = null;
        ballImage = null;
        scoreBackground = null;
        textFont = null;
        maskImage = null;
        goldenImage = null;
        goalImage = null;
        lostImage = null;
        wonImage = null;
        dotImage = null;
        timeOverImage = null;
        homeFlagImage = null;
        awayFlagImage = null;
        gameImagesLoaded = false;
    }

    /**
     * Loads the menu images, which stay until releaseMenuImages. It builds one flag per entry in
     * teams by name, plus four level badges /graphics/107.png to /graphics/407.png, indexed by
     * rating minus one.
     */
    private void loadMenuImages() {
        teamFlagImages = new Image[teams.length];
        levelImages = new Image[4];
        try {
            titleImage = Image.createImage("/graphics/menu.png");
            titleFont = Image.createImage("/text/sMenu.png");
            selectedFont = Image.createImage("/text/stext.png");
            highlightFont = Image.createImage("/text/nsMenu.png");
            textFont = Image.createImage("/text/nstext.png");
            logoImage = Image.createImage("/graphics/joystick.png");
            selectFlagImage = Image.createImage("/graphics/flags/select.png");
            versusImage = Image.createImage("/graphics/vs.png");
            round1Image = Image.createImage("/graphics/1.png");
            round2Image = Image.createImage("/graphics/2.png");
            quarterImage = Image.createImage("/graphics/quarter.png");
            semiImage = Image.createImage("/graphics/semi.png");
            finalImage = Image.createImage("/graphics/final.png");
            roundImage = Image.createImage("/graphics/round.png");
            for (int i = 0; i < teamFlagImages.length; i++) {
                teamFlagImages[i] = Image.createImage((new StringBuffer()).append("/graphics/flags/").append(teams[i][0]).append(".png").toString());
            }
            for (int j = 0; j < 4; j++) {
                levelImages[j] = Image.createImage((new StringBuffer()).append("/graphics/").append(j + 1).append("07.png").toString());
            }
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
        menuImagesLoaded = true;
    }

    public final void releaseMenuImages() {
        teamFlagImages = null;
        levelImages = null;
        roundImage = null;
        finalImage = null;
        semiImage = null;
        quarterImage = null;
        round2Image = null;
        round1Image = null;
        versusImage = null;
        selectFlagImage = null;
        logoImage = null;
        textFont = null;
        highlightFont = null;
        selectedFont = null;
        titleFont = null;
        titleImage = null;
        menuImagesLoaded = false;
    }

    public final void clearScreen(Graphics graphics) {
        drawMenuBackground(graphics);
    }

    /**
     * drawTeamSelect, drawModeSelect and drawVersus all call this first, so it makes
     * teamFlagImages, levelImages and the fonts exist before they are used.
     */
    public final void drawMenuBackground(Graphics graphics) {
        if (!menuImagesLoaded) {
            loadMenuImages();
        }
        graphics.drawImage(titleImage, 0, 0, 20);
    }

    public final void stopGame() {
        gameLoop.stopGame();
    }

    /**
     * Starts a fresh game thread; goalTimer is zeroed so the ball is drawn from the first frame.
     */
    private void startGameLoop() {
        goalTimer = 0;
        if (gameThread != null) {
            // Spins until the previous thread has finished, so the old loop has exited before
            // gameLoop is reset and handed to a new thread.
            while (gameThread.isAlive()) {}
            gameThread = null;
        }
        gameThread = new Thread(gameLoop);
        // reset runs on the calling thread before start, so the new thread begins from the reset
        // state.
        gameLoop.reset();
        gameThread.start();
    }

    private void drawPitch(Graphics graphics) {
        graphics.drawImage(gameBackground, 0, 0, 20);
        graphics.drawImage(goalImages[0], 88, 10, 33);
        graphics.drawImage(goalImages[1], 88, 198, 17);
    }

    /**
     * Draws the ball, any kick sparks, the eight rods, the kicking player's frame, the resting
     * players of both sides and the match clock. Rods are rows 0 to 7 at y = 13 + row * 26: home
     * uses rows 2, 4, 6 and 7 and the computer rows 0, 1, 3 and 5. hitInfo holds the kicker's
     * index on its rod and its row, or -1 in both when no kick is showing.
     */
    private void drawPlayers(Graphics graphics) {
        // The ball stays hidden while the goal overlay runs.
        if (goalTimer == 0) {
            graphics.drawImage(ballImage, gameLoop.ballX, gameLoop.ballY, 3); // HCENTER | VCENTER
            // check for spark flag
            if (gameLoop.kicked) {
                // kicked is cleared here, so the sparks appear for a single frame per kick.
                gameLoop.kicked = false;
                for (int i2 = 0; i2 < 3; i2++) {
                    // Java's % keeps the sign of nextInt(), so each star lands within -19 to 19 px
                    // of the ball on each axis.
                    graphics.drawImage(starImages[i2], gameLoop.ballX + gameLoop.random.nextInt() % 20, gameLoop.ballY + gameLoop.random.nextInt() % 20, 3); // HCENTER | VCENTER
                }
            }
        }
        // draw the rods
        for (int i = 0; i < 8; i++) {
            // Anchor 6 is VCENTER | LEFT, so each rod is centred on its row's y.
            graphics.drawImage(rodImage, 0, 13 + i * 26, 6);
        }

        // draw the kicking player's animation frame
        if (gameLoop.kickTimer != 0) {
            // kickTimer is decremented before indexing, so it shows frames 2, 1 and 0 of the
            // three-image set and must start no higher than 3. On a rod of n players, x is offset
            // + (j + 1) * 176 / (n + 1); with n = 3 that gives 44, 88 and 132.
            if (gameLoop.hitInfo[1] == 2) {
                graphics.drawImage(homePlayerImages[--gameLoop.kickTimer],
                        gameLoop.playerRodOffset + (1 + gameLoop.hitInfo[0]) * 176 / (gameLoop.playerRodCounts[0] + 1),
                        13 + gameLoop.hitInfo[1] * 26, 3); // HCENTER | VCENTER
            } else if (gameLoop.hitInfo[1] == 4) {
                graphics.drawImage(homePlayerImages[--gameLoop.kickTimer],
                        gameLoop.playerRodOffset + (1 + gameLoop.hitInfo[0]) * 176 / (gameLoop.playerRodCounts[1] + 1),
                        13 + gameLoop.hitInfo[1] * 26, 3); // HCENTER | VCENTER
            } else if (gameLoop.hitInfo[1] == 6) {
                graphics.drawImage(homePlayerImages[--gameLoop.kickTimer],
                        gameLoop.playerRodOffset + (1 + gameLoop.hitInfo[0]) * 176 / (gameLoop.playerRodCounts[2] + 1),
                        13 + gameLoop.hitInfo[1] * 26, 3); // HCENTER | VCENTER
            } else if (gameLoop.hitInfo[1] == 7) {
                graphics.drawImage(homePlayerImages[--gameLoop.kickTimer],
                        gameLoop.playerRodOffset + (1 + gameLoop.hitInfo[0]) * 176 / (gameLoop.playerRodCounts[3] + 1),
                        13 + gameLoop.hitInfo[1] * 26, 3); // HCENTER | VCENTER
            } else if (gameLoop.hitInfo[1] == 0) {
                // Computer rows map to enemyRodCounts in reverse: row 0 uses entry 3, row 1 entry
                // 2, row 3 entry 1 and row 5 entry 0.
                graphics.drawImage(awayPlayerImages[--gameLoop.kickTimer],
                        gameLoop.rodOffset + (1 + gameLoop.hitInfo[0]) * 176 / (gameLoop.enemyRodCounts[3] + 1),
                        13 + gameLoop.hitInfo[1] * 26, 3); // HCENTER | VCENTER
            } else if (gameLoop.hitInfo[1] == 1) {
                graphics.drawImage(awayPlayerImages[--gameLoop.kickTimer],
                        gameLoop.rodOffset + (1 + gameLoop.hitInfo[0]) * 176 / (gameLoop.enemyRodCounts[2] + 1),
                        13 + gameLoop.hitInfo[1] * 26, 3); // HCENTER | VCENTER
            } else if (gameLoop.hitInfo[1] == 3) {
                graphics.drawImage(awayPlayerImages[--gameLoop.kickTimer],
                        gameLoop.rodOffset + (1 + gameLoop.hitInfo[0]) * 176 / (gameLoop.enemyRodCounts[1] + 1),
                        13 + gameLoop.hitInfo[1] * 26, 3); // HCENTER | VCENTER
            } else if (gameLoop.hitInfo[1] == 5) {
                graphics.drawImage(awayPlayerImages[--gameLoop.kickTimer],
                        gameLoop.rodOffset + (1 + gameLoop.hitInfo[0]) * 176 / (gameLoop.enemyRodCounts[0] + 1),
                        13 + gameLoop.hitInfo[1] * 26, 3); // HCENTER | VCENTER
            }
            // Clearing hitInfo when the animation ends lets the resting loops below draw the
            // kicker again.
            if (gameLoop.kickTimer == 0) {
                gameLoop.hitInfo[1] = -1;
                gameLoop.hitInfo[0] = -1;
            }
        }
        // draw the resting players
        // player team
        for (int i = 0; i < gameLoop.playerRodCounts.length; i++) {
            // The first three counts are home rows 2, 4 and 6 (y 65, 117, 169) and the fourth is
            // row 7 (y 195), so four entries are expected.
            for (int j1 = 0; j1 < gameLoop.playerRodCounts[i]; j1++)
            if (i < 3) { // rods at rows 65, 117 and 169
                if (gameLoop.hitInfo[1] == 2 || gameLoop.hitInfo[1] == 4 || gameLoop.hitInfo[1] == 6) {
                    // (row >> 1) - 1 maps rows 2, 4 and 6 to rods 0, 1 and 2, so only the kicking
                    // player is skipped and the rest of that rod is still drawn.
                    if (j1 != gameLoop.hitInfo[0] || (gameLoop.hitInfo[1] >> 1) - 1 != i) {
                        graphics.drawImage(homePlayerImages[0],
                                gameLoop.playerRodOffset + (1 + j1) * 176 / (gameLoop.playerRodCounts[i] + 1),
                                65 + i * 52, 3); // HCENTER | VCENTER
                    }
                } else {
                    graphics.drawImage(homePlayerImages[0],
                            gameLoop.playerRodOffset + (1 + j1) * 176 / (gameLoop.playerRodCounts[i] + 1),
                            65 + i * 52, 3); // HCENTER | VCENTER
                }
            } else { // last rod
                // On the last rod, the whole rod is left out while its kick animation plays.
                if (gameLoop.hitInfo[1] != 7) {
                    graphics.drawImage(homePlayerImages[0],
                            gameLoop.playerRodOffset + (1 + j1) * 176 / (gameLoop.playerRodCounts[i] + 1),
                            91 + (i - 1) * 52, 3); // HCENTER | VCENTER
                }
            }
        }
        // computer team
        for (int i = 0; i < gameLoop.enemyRodCounts.length; i++) {
            // Entries 0 to 2 sit at y 143, 91 and 39 (rows 5, 3 and 1), and entry 3 sits at y 13
            // (row 0).
            for (int j1 = 0; j1 < gameLoop.enemyRodCounts[i]; j1++)
            if (i < 3) { // rods at rows 143, 91 and 39
                if (gameLoop.hitInfo[1] == 1 || gameLoop.hitInfo[1] == 3 || gameLoop.hitInfo[1] == 5) {
                    // row >> 1 maps rows 5, 3 and 1 to 2, 1 and 0, which is compared with 2 - i to
                    // find the kicker's rod.
                    if (j1 != gameLoop.hitInfo[0] || gameLoop.hitInfo[1] >> 1 != 2 - i) {
                        graphics.drawImage(awayPlayerImages[0],
                                gameLoop.rodOffset + (1 + j1) * 176 / (gameLoop.enemyRodCounts[i] + 1),
                                39 + (2 - i) * 52, 3); // HCENTER | VCENTER
                    }
                } else {
                    graphics.drawImage(awayPlayerImages[0],
                            gameLoop.rodOffset + (1 + j1) * 176 / (gameLoop.enemyRodCounts[i] + 1),
                            39 + (2 - i) * 52, 3); // HCENTER | VCENTER
                }
            } else { // last rod at row 13
                // As on the home side, the whole last rod is hidden while it kicks.
                if (gameLoop.hitInfo[1] != 0) {
                    graphics.drawImage(awayPlayerImages[0],
                            gameLoop.rodOffset + (1 + j1) * 176 / (gameLoop.enemyRodCounts[i] + 1),
                            13, 3); // HCENTER | VCENTER
                }
            }
        }
        // display elapsed match time
        if (gameLoop.elapsed < 90000L) {
            // elapsed is in milliseconds and shows as tens, units, dot, tenths and hundredths of a
            // second: 47385 gives 4, 7, 3 and 8, read as 47.38. The int cast binds before the
            // division.
            graphics.drawImage(digitImages[(int) (gameLoop.elapsed) / 10000],
                    152 - digitImages[0].getWidth() * 4, 2, 20); // LEFT | TOP
            graphics.drawImage(digitImages[(int) gameLoop.elapsed % 10000 / 1000],
                    153 - digitImages[0].getWidth() * 3, 2, 20); // LEFT | TOP
            graphics.drawImage(digitImages[(int) gameLoop.elapsed % 1000 / 100],
                    155 - digitImages[0].getWidth(), 2, 20); // LEFT | TOP
            graphics.drawImage(digitImages[(int) gameLoop.elapsed % 100 / 10],
                    156, 2, 20); // LEFT | TOP
            // decimal point between seconds and fractions
            graphics.drawImage(dotImage,
                    154 - digitImages[0].getWidth() * 2, 2, 20); // LEFT | TOP
        } else { // fixed display 90 sec (90000 ms) once you hit or exceed
            // From 90000 ms on, the clock stays at 90.00.
            graphics.drawImage(digitImages[9],
                    152 - digitImages[0].getWidth() * 4, 2, 20); // LEFT | TOP
            graphics.drawImage(digitImages[0],
                    153 - digitImages[0].getWidth() * 3, 2, 20); // LEFT | TOP
            graphics.drawImage(digitImages[0],
                    155 - digitImages[0].getWidth() * 1, 2, 20); // LEFT | TOP
            graphics.drawImage(digitImages[0],
                    156, 2, 20); // LEFT | TOP
            graphics.drawImage(dotImage,
                    154 - digitImages[0].getWidth() * 2, 2, 20); // LEFT | TOP
        }
    }

    /**
     * Animates the end-of-match screen from the goalTimer of 65 set in drawPlayField: 65 to 36
     * show won or lost, 35 to 21 slide the panel in, and 20 down to 1 hold it. The timer stops at
     * 0, so the totals box, when shown, stays on every later frame.
     */
    protected final void drawResults(Graphics graphics) {
        graphics.drawImage(gameBackground, 0, 0, 20); // LEFT | TOP
        // 64 mask tiles on an 8 by 8 grid with 22 by 26 px steps cover 176 by 208 px over the
        // pitch.
        for (int i = 0; i < 64; i++) {
            graphics.drawImage(maskImage, i % 8 * 22, i / 8 * 26, 20); // LEFT | TOP
        }
        if (goalTimer > 35) {
            // Home goals are leftGoals; equal scores show the lost image.
            if (gameLoop.rightGoals < gameLoop.leftGoals) {
                graphics.drawImage(wonImage, 88, 104, 3); // HCENTER | VCENTER
            } else {
                graphics.drawImage(lostImage, 88, 104, 3); // HCENTER | VCENTER
            }
        } else {
            if (goalTimer > 20) {
                // x = 176 - (35 - goalTimer) * 5 runs from 176 at 35 to 106 at 21, the same slide
                // as the in-match goal panel.
                graphics.drawImage(scoreBackground, 176 - (35 - goalTimer) * 5, 94, 36); // LEFT | BOTTOM
                graphics.drawImage(scoreBackground, 176 - (35 - goalTimer) * 5, 114, 20); // LEFT | TOP
                graphics.drawImage(awayFlagImage, 176 - (35 - goalTimer) * 5 + 36, 91 - scoreBackground.getHeight(), 33); // HCENTER | BOTTOM
                graphics.drawImage(homeFlagImage, 176 - (35 - goalTimer) * 5 + 36, 117 + scoreBackground.getHeight(), 17); // HCENTER | TOP
                DigitRenderer.drawNumber(graphics, awayDigitImages, 176 - (35 - goalTimer) * 5 + 51, 40, 1, gameLoop.rightGoals);
                DigitRenderer.drawNumber(graphics, homeDigitImages, 176 - (35 - goalTimer) * 5 + 51, 134, 1, gameLoop.leftGoals);
            } else {
                graphics.drawImage(scoreBackground, 176, 94, 40); // RIGHT | BOTTOM
                graphics.drawImage(scoreBackground, 176, 114, 24); // RIGHT | TOP
                graphics.drawImage(awayFlagImage, 135, 91 - scoreBackground.getHeight(), 33); // HCENTER | BOTTOM
                graphics.drawImage(homeFlagImage, 135, 117 + scoreBackground.getHeight(), 17); // HCENTER | TOP
                DigitRenderer.drawNumber(graphics, awayDigitImages, 150, 40, 1, gameLoop.rightGoals);
                DigitRenderer.drawNumber(graphics, homeDigitImages, 150, 134, 1, gameLoop.leftGoals);
            }
        }

        // Totals are shown after a loss, in tournament mode, or once winStreak passes 4. The score
        // formula must stay the same as the finalScore calculations in handleResultsKey and
        // saveAndExit.
        if (goalTimer == 0 && (winStreak > 4 || gameLoop.rightGoals > gameLoop.leftGoals || isTournament)) {
            graphics.setColor(0);
            graphics.fillRect(5, 84, 90, 55);
            // For example, a score of 7 with winStreak 3 shows Goals:700, Bonus:1800 and
            // Total:2500.
            TextRenderer.drawText(graphics, "Goals:" + gameLoop.score * 100, 50, 89, textFont);
            TextRenderer.drawText(graphics, "Bonus:" + winStreak * winStreak * 200, 50, 104, textFont);
            TextRenderer.drawText(graphics, "Total:" + (gameLoop.score * 100 + winStreak * winStreak * 200), 50, 119, textFont);
        }
        if (goalTimer > 0) {
            goalTimer--;
        }
    }

    /**
     * Lays the flags out 5 per row, 29 px apart across and 28 px down, with the select frame and
     * upper-cased name over the chosen one. For index 12 (column 2, row 2) the flag is at 74, 86
     * and the frame at 71, 81.
     */
    public final void drawTeamSelect(Graphics graphics) {
        drawMenuBackground(graphics);
        TextRenderer.drawMenuText(graphics, "Choose Your Team", 88, 10, titleFont);
        for (int i = 0; i < teamFlagImages.length; i++) {
            graphics.drawImage(teamFlagImages[i], 16 + i % 5 * 29, 30 + i / 5 * 28, 20); // LEFT | TOP
        }
        graphics.drawImage(selectFlagImage, 13 + selectedIndex % 5 * 29, 30 + selectedIndex / 5 * 28 - 5, 20); // LEFT | TOP
        TextRenderer.drawText(graphics, teams[selectedIndex][0].toUpperCase(), 30 + selectedIndex % 5 * 29, 30 + selectedIndex / 5 * 28 - 10, textFont);
    }

    /**
     * Moves the grid cursor, or on FIRE fixes the home team and picks the first opponent. UP and
     * DOWN step a row of 5 and do nothing when that would leave the grid; LEFT and RIGHT step by
     * one through the whole list, so they wrap onto the previous or next row.
     */
    protected final void handleTeamKey(int keyCode) {
        if (keyCode == DOWN) {
            if (selectedIndex + 5 < teams.length) {
                selectedIndex += 5;
                return;
            }
            if (teams.length - selectedIndex > 5) {
                selectedIndex = teams.length - 1;
                return;
            }
        } else if (keyCode == UP) {
            if (selectedIndex - 5 >= 0) {
                selectedIndex -= 5;
                return;
            }
        } else if (keyCode == RIGHT) {
            if (selectedIndex + 1 < teams.length) {
                selectedIndex++;
                return;
            }
        } else if (keyCode == LEFT) {
            if (selectedIndex - 1 >= 0) {
                selectedIndex--;
                return;
            }
        } else if (keyCode == FIRE) {
            homeTeam = selectedIndex; // save the chosen team
            selectedIndex = 0;
            state = STATE_VERSUS;
            homeRating = Integer.parseInt(teams[homeTeam][1]); // save its rating
            // In the single-match mode, one opponent is drawn at random from opponentIndices,
            // retrying until it differs from the home team; & 0x7fffffff clears the sign bit so
            // the modulo is never negative.
            if (isTournament) {
                do {
                    awayTeam = opponentIndices[(gameLoop.random.nextInt() & 0x7fffffff) % opponentIndices.length];
                } while (awayTeam == homeTeam);
                // Ensures awayRating ends up different from homeRating: for example, argentina (4)
                // against france (4) forces a random away rating from 1 to 3.
                if (Integer.parseInt(teams[awayTeam][1]) != homeRating) {
                    awayRating = Integer.parseInt(teams[awayTeam][1]);
                    return;
                }
                do {
                    awayRating = (gameLoop.random.nextInt() & 3) + 1;
                } while (awayRating == homeRating);
            } else {
                pickOpponents();
            }
        }
    }

    /**
     * On FIRE, applies the chosen rod layout and starts the match thread; other keys toggle the
     * cursor between the two rows.
     */
    protected final void handleLayoutKey(int keyCode) {
        if (keyCode == FIRE) {
            introTimer = 0;
            // Assigned before startGameLoop, so the new thread starts with this layout.
            gameLoop.playerRodCounts = GameLoop.ROD_LAYOUTS[selectedIndex];
            startGameLoop();
            state = STATE_PLAYING;
            selectedIndex = 0;
            return;
        }
        moveCursor(keyCode);
    }

    /**
     * On FIRE, fixes the mode and moves to team selection; other keys toggle between the two rows.
     */
    protected final void handleModeKey(int keyCode) {
        if (keyCode == FIRE) {
            introTimer = 0;
            // Either mode clears the streak and the score, so no earlier run adds to the new total.
            winStreak = 0; // reset tournament progress
            gameLoop.score = 0;
            // Row 0 leaves remainingOpponents as it was, since that mode's path never reads it.
            if (selectedIndex == 0) {
                isTournament = true;
            } else {
                isTournament = false;
                // The other mode also clears the opponent pool, so the run begins from round one.
                remainingOpponents = null;
            }
            selectedIndex = 0;
            state = STATE_TEAM_SELECT;
            return;
        }
        moveCursor(keyCode);
    }

    /**
     * Flips selectedIndex between 0 and 1 for UP or DOWN and ignores other keys. Trace: DOWN at 0
     * skips the first branch and reaches the increment, giving 1; DOWN at 1 gives 0; UP does the
     * same. The cursor must already be 0 or 1.
     */
    private void moveCursor(int keyCode) {
        if (keyCode == DOWN) {
            if (selectedIndex != 0) {
                selectedIndex--;
                return;
            }
        } else {
            if (keyCode != UP) {
                return;
            }
            if (selectedIndex == 1) {
                selectedIndex--;
                return;
            }
        }
        selectedIndex++;
    }

    /**
     * Loads the in-game images here, after handleTeamKey has set both teams and ratings, because
     * the mask and background belong to that group. Each of the two rows shows three formation
     * images, and the frame at y 42 + selectedIndex * 52 marks the chosen row.
     */
    protected final void drawLayoutSelect(Graphics graphics) {
        if (!gameImagesLoaded) {
            loadGameImages();
        }
        graphics.drawImage(gameBackground, 0, 0, 20);
        for (int i = 0; i < 64; i++) {
            graphics.drawImage(maskImage, i % 8 * 22, i / 8 * 26, 20);
        }

        TextRenderer.drawText(graphics, "Choose Your Layout", 88, 10, textFont);
        graphics.setColor(0);
        graphics.fillRect(48, 65, 20, 5);
        graphics.fillRect(108, 65, 20, 5);
        graphics.fillRect(48, 117, 20, 5);
        graphics.fillRect(108, 117, 20, 5);
        
        graphics.drawImage(layoutImages[1], 88, 52, 17);
        graphics.drawImage(layoutImages[2], 88, 104, 17);
        graphics.drawImage(layoutImages[2], 44, 52, 24);
        graphics.drawImage(layoutImages[1], 44, 104, 24);
        graphics.drawImage(layoutImages[0], 132, 52, 20);
        graphics.drawImage(layoutImages[0], 132, 104, 20);

        // frame around the selected row
        graphics.drawRect(5, 42 + selectedIndex * 52, 166, 52);
    }

    /**
     * Draws the two mode rows as white boxes 50 px apart; the frame of the row at selectedIndex is
     * red and the other is grey.
     */
    protected final void drawModeSelect(Graphics graphics) {
        drawMenuBackground(graphics);

        graphics.setColor(0xFFFFFF); // white boxes
        graphics.fillRect(20, 54, 136, 15);
        graphics.fillRect(20, 104, 136, 15);

        TextRenderer.drawMenuText(graphics, "Single Match", 88, 58, titleFont);
        TextRenderer.drawMenuText(graphics, "Tournament", 88, 108, titleFont);

        graphics.setColor(0x7F7F7F);
        for (int i = 0; i < 2; i++) {
            if (i == selectedIndex) {
                graphics.setColor(0xFF0000); // red frame
            } else {
                graphics.setColor(0x7F7F7F); // gray frame
            }
            graphics.drawRect(18, 52 + i * 50, 139, 18);
        }
    }

    /**
     * Draws the match card: a round banner, both flags with upper-cased names, the versus image
     * and each side's level badge.
     */
    protected final void drawVersus(Graphics graphics) {
        drawMenuBackground(graphics);

        // In the single-match mode the final banner is shown whatever winStreak holds.
        if (!isTournament) {
            switch (winStreak) {
                default:
                    break;
                case 0:
                    graphics.drawImage(roundImage, 78, 10, 17); // "ROUND" text
                    graphics.drawImage(round1Image, 128, 10, 17); // "1" text
                    break;
                case 1:
                    graphics.drawImage(roundImage, 78, 10, 17); // "ROUND" text
                    graphics.drawImage(round2Image, 128, 10, 17); // "2" text
                    break;
                case 2:
                    graphics.drawImage(quarterImage, 88, 10, 17);
                    break;
                case 3:
                    graphics.drawImage(semiImage, 88, 10, 17);
                    break;
                case 4:
                    graphics.drawImage(finalImage, 88, 10, 17);
                    break;
            }
        } else {
            graphics.drawImage(finalImage, 88, 10, 17);
        }

        graphics.drawImage(teamFlagImages[homeTeam], 88, 50, 17);
        TextRenderer.drawText(graphics, teams[homeTeam][0].toUpperCase(), 88, 70, textFont);
        graphics.drawImage(versusImage, 88, 90, 17);
        graphics.drawImage(teamFlagImages[awayTeam], 88, 120, 17);
        TextRenderer.drawText(graphics, teams[awayTeam][0].toUpperCase(), 88, 140, textFont);
        // Ratings index levelImages as rating - 1, so both must lie in 1 to 4.
        graphics.drawImage(levelImages[homeRating - 1], 108, 38, 20);
        graphics.drawImage(levelImages[awayRating - 1], 108, 108, 20);
    }

    /**
     * Sets awayTeam and awayRating for the next match in the multi-round mode. The first call of a
     * run builds the pool, and each later call removes one team from it at random.
     */
    private void pickOpponents() { // picks the next opponent and keeps the rest for later rounds
        if (remainingOpponents != null) {
            // Selection sampling over a pool of n: entry i is taken with chance 1 / (n - i) if
            // none has been taken yet, which makes every entry equally likely and forces a pick at
            // the last one. The rest are copied into the n - 1 array. handleResultsKey calls this
            // at winStreak 1 to 4, so in a run it sees pools of 4, 3, 2 and 1.
            int[] remaining = new int[remainingOpponents.length - 1];
            int j = 0;
            for (int i = 0, k = 0; i < remainingOpponents.length; i++) {
                if (j == 0 && (gameLoop.random.nextInt() & 0x7fffffff) % (remainingOpponents.length - i) == 0) {
                    awayTeam = remainingOpponents[i];
                    j = 1;
                } else {
                    remaining[k] = remainingOpponents[i];
                    // Once the copy is full and an opponent has been taken, the loop stops early.
                    if (++k == remaining.length && j != 0) {
                        break;
                    }
                }
            }
            remainingOpponents = remaining;
        } else {
            // Candidates are the opponentIndices entries other than the home team, five or six of
            // them. Each is taken as the opponent with chance 1 / (4 - l), where l counts those
            // already stored, so a pick is certain once three are stored. The others fill the four
            // slots, and the loop stops once the pool is full and a pick is made.
            remainingOpponents = new int[4];
            int k = 0;
            int l = 0;
            for (int i1 = 0; i1 < opponentIndices.length; i1++) {
                if (opponentIndices[i1] != homeTeam) {
                    if (k == 0) {
                        if (l == remainingOpponents.length) {
                            awayTeam = opponentIndices[i1];
                            break;
                        }
                        if ((gameLoop.random.nextInt() & 0x7fffffff) % (remainingOpponents.length - l) == 0) {
                            awayTeam = opponentIndices[i1];
                            k = 1;
                            continue;
                        }
                    }
                    remainingOpponents[l] = opponentIndices[i1];
                    l++;
                }
                if (l == remainingOpponents.length && k != 0) {
                    break;
                }
            }
        }
        // Same rule as in handleTeamKey: keep the listed rating unless it equals homeRating,
        // otherwise draw from 1 to 4 until it differs.
        if (Integer.parseInt(teams[awayTeam][1]) != homeRating) {
            awayRating = Integer.parseInt(teams[awayTeam][1]);
        } else {
            do {
                awayRating = (gameLoop.random.nextInt() & 3) + 1;
            } while (awayRating == homeRating);
        }

        // Prints the remaining pool to standard output, comma-separated, then ends the line.
        for (int i = 0; i < remainingOpponents.length; i++) {
            System.out.print((new StringBuffer()).append(remainingOpponents[i]).append(",").toString());
        }

        System.out.println();
    }

    /**
     * On FIRE after the results, ends the run or advances to the next round. A fifth win
     * ends it with the bonus based on a winStreak of 5.
     */
    protected final void handleResultsKey(int keyCode) {
        // Acts only on FIRE; the in-game images are released first so the next match loads the new
        // opponent's flag and sprites.
        if (keyCode == FIRE) {
            releaseGameImages();
            if (keyCode == FIRE) {
                if (isTournament) {
                    if (gameLoop.rightGoals < gameLoop.leftGoals) {
                        // In this mode the score is recorded only after a win, and the screen
                        // moves to the score prompt either way.
                        finalScore = gameLoop.score * 100 + winStreak * winStreak * 200;
                    }
                    state = STATE_SCORE_SUBMIT;
                    return;
                }
                // In the multi-round mode a loss ends the run with the current streak's bonus;
                // equal goals skip this branch and advance like a win.
                if (gameLoop.rightGoals > gameLoop.leftGoals) {
                    finalScore = gameLoop.score * 100 + winStreak * winStreak * 200;
                    state = STATE_SCORE_SUBMIT;
                    return;
                }
                // For example, a fourth win makes winStreak 4, so one more match follows under the
                // final banner; a fifth makes it 5 and ends the run with a bonus of 5 * 5 * 200 =
                // 5000.
                winStreak++;
                if (winStreak > 4) {
                    finalScore = gameLoop.score * 100 + winStreak * winStreak * 200;
                    state = STATE_SCORE_SUBMIT;
                    return;
                }
                pickOpponents();
                state = STATE_VERSUS;
                goalTimer = 0;
            }
        }
    }

    /**
     * Stops the game loop first, then either records the score and moves to the prompt, or returns to
     * the menu.
     */
    protected final void saveAndExit() {
        stopGame();
        // In the multi-round mode the score with the current streak is recorded; the single-match
        // mode returns to the menu without setting finalScore.
        if (!isTournament) {
            finalScore = gameLoop.score * 100 + winStreak * winStreak * 200;
            state = STATE_SCORE_SUBMIT;
            return;
        } else {
            state = STATE_MENU;
            return;
        }
    }
}
