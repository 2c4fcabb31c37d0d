/*
 * Drives every screen outside play from one integer, state: keyPressed moves between screens by
 * changing it, and paint switches on the same value to pick a drawing method, so each screen needs
 * a matching case in both. The loading screen comes first and counts introTimer down on each paint
 * until the intro appears. FIRE on the intro closes the music and opens the main menu, which leads
 * to play, the pause menu, the local and global score tables and score submission. Gameplay,
 * results, team, mode, layout and versus screens are left abstract for the subclass. Online scores
 * are fetched on a separate thread and reach paint through the scores and statusMessage fields.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class GameCanvasBase extends FullCanvas {

    /**
     *  Constructor of the GameCanvasBase class
     */
    public GameCanvasBase(FoosBall_N60 midlet) {
        // The midlet is kept so that menu choices can call destroyApp, store the selected country
        // and show the score form through its Display.
        this.midlet = midlet;
        // Schedules a RefreshTask for this canvas on a background timer, first after 80 ms and
        // then every 80 ms.
        Timer timer = new Timer();
        timer.schedule(new RefreshTask(this), 80, 80);
        // 20 is the loading bar's length in steps. drawLoading paints 5 pixels per step, so the
        // bar reaches 100 pixels when the count hits zero.
        introTimer = 20;
        gameLoop = new GameLoop();
        // The intro player is created once here. paint starts it only while the intro screen is
        // showing and the player reports PREFETCHED.
        music = DigitRenderer.createPlayer("/sound/intro.mid");
        // The submission form is built up front so that the score submit and country screens can
        // switch to it directly.
        submitScreen = new ScoreSubmitForm(this.midlet);
        this.text = new TextRenderer(176, 208);
        // Sound starts on, which is why both menus first offer "Sound OFF".
        FoosGameScreen.soundOn = true;
        // If either image fails to load, the exception is only printed and the field stays null.
        // drawLoading and drawIntroImage skip null images, so their screens still draw.
        try {
            loadingImage = Image.createImage("/graphics/loading.png");
            introImage = Image.createImage("/graphics/intro.png");
        } catch (IOException error) {
            error.printStackTrace();
        }
        // State is set last so that the first paint shows the loading screen.
        state = STATE_LOADING;
    }

    /**
     *  Handles key presses
     */
    public void keyReleased(int key) {
        super.keyReleased(key);
    }

    public void keyPressed(int key) {
        // The raw code is kept because getGameAction overwrites key. Soft keys, '*' and '#' are
        // matched later by their raw codes.
        int keyCode = key;
        key = this.getGameAction(key);
        // During play the five directional and fire actions are passed on as game actions and any
        // other key as its raw code, so handleGameKey receives both kinds of value. The return
        // keeps menu handling out of play.
        if (state == STATE_PLAYING) {
            if (key == UP || key == FIRE || key == RIGHT || key == DOWN || key == LEFT) {
                handleGameKey(key);
            } else {
                handleGameKey(keyCode);
            }
            return;
        }
        // Outside play only the five game actions drive the menu screens. Every other key falls
        // through to the raw-code branch below.
        if (key == RIGHT || key == UP || key == DOWN || key == LEFT || key == FIRE) {
            switch (state) {
                case STATE_MENU:
                    if (key == DOWN) {
                        // Pre-increment then modulo wraps the highlight. With seven main menu
                        // entries, index 6 moves to 7 % 7 = 0.
                        mainMenuIndex = ++mainMenuIndex % mainMenu.length;
                    } else if (key == UP) {
                        if (mainMenuIndex > 0) {
                            mainMenuIndex--;
                        } else {
                            // Moving up from the first entry wraps to the last, which is index 6
                            // for the main menu.
                            mainMenuIndex = mainMenu.length - 1;
                        }
                    } else if (key == FIRE) {
                        handleMainMenuSelect();
                    }
                    break;
                case STATE_INTRO:
                    if (key == FIRE) {
                        // Closing and nulling the player keeps paint from starting it again. The
                        // intro image is also released, since that screen is not shown again.
                        if (music != null) {
                            music.close();
                            music = null;
                        }
                        state = STATE_MENU;
                        introImage = null;
                    }
                    break;
                case STATE_COUNTRY_SELECT:
                    switch (key) {
                        case UP:
                            // Up from the first country wraps to the last. itemIndex is 0 there,
                            // so 0 + (length - 1) selects the "other" that ends the group.
                            itemIndex = itemIndex > 0 ? itemIndex - 1 : itemIndex + (countries[countryIndex].length - 1);
                            break;
                        case DOWN:
                            // Down past the last entry of the group wraps to the first.
                            itemIndex = itemIndex >= countries[countryIndex].length - 1 ? 0 : itemIndex + 1;
                            break;
                        case RIGHT:
                            // countryIndex runs from 0 to 25, one value per letter. Right from 'z'
                            // (25) wraps to 'a', and left from 'a' adds 25. itemIndex resets
                            // because groups differ in length and the old index could be out of
                            // range.
                            countryIndex = countryIndex >= 25 ? 0 : countryIndex + 1;
                            itemIndex = 0;
                            break;
                        case LEFT:
                            countryIndex = countryIndex > 0 ? countryIndex - 1 : countryIndex + 25;
                            itemIndex = 0;
                            break;
                        case FIRE:
                            // The chosen country is stored on the midlet before the form is shown,
                            // so the form can read it.
                            midlet.selectedCountry = countries[countryIndex][itemIndex];
                            Display.getDisplay(midlet).setCurrent(submitScreen);
                            break;
                    }
                    break;
                case STATE_TOP5:
                    if (key == FIRE) {
                        state = STATE_MENU;
                    }
                    break;
                case STATE_ABOUT:
                    if (key == FIRE) {
                        state = STATE_MENU;
                    }
                    break;
                case STATE_MODE_SELECT:
                    handleModeKey(key);
                    break;
                case STATE_VERSUS:
                    if (key == FIRE) {
                        releaseMenuImages();
                        // The menu images are released first, then the layout screen is shown.
                        state = STATE_LAYOUT_SELECT;
                    }
                    break;
                case STATE_LAYOUT_SELECT:
                    handleLayoutKey(key);
                    break;
                case STATE_INSTRUCTIONS:
                    if (key == FIRE) {
                        state = STATE_MENU;
                        introTimer = 0;
                        scoreOffset = 0;
                    }
                    break;
                case STATE_TEAM_SELECT:
                    handleTeamKey(key);
                    break;
                case STATE_TOP_SCORES:
                    handleScoreKey(key);
                    break;
                case STATE_RESULTS:
                    handleResultsKey(key);
                    break;
                // State 12 is the pause menu. It is handled like the main menu but works on
                // pauseMenu and pauseMenuIndex.
                case 12:
                    if (key == DOWN) {
                        pauseMenuIndex = ++pauseMenuIndex % pauseMenu.length;
                    } else if (key == UP) {
                        if (pauseMenuIndex > 0) {
                            pauseMenuIndex--;
                        } else {
                            pauseMenuIndex = pauseMenu.length - 1;
                        }
                    } else if (key == FIRE) {
                        handlePauseMenuSelect();
                    }
                    break;
            }
        } else {
            // soft keys and '*' / '#' are checked by their raw key codes
            switch (state) {
                case STATE_SCORE_SUBMIT:
                    // Raw code -6 or '*' means yes. The score is handed to the form as a
                    // submission, and the country picker opens before the form.
                    if (keyCode == -6 || keyCode == KEY_STAR) {
                        submitScreen.setSubmission(true, FoosGameScreen.finalScore);
                        state = STATE_COUNTRY_SELECT;
                    } else if (keyCode == -7 || keyCode == KEY_POUND) {
                        submitScreen.setSubmission(false, FoosGameScreen.finalScore);
                        Display.getDisplay(midlet).setCurrent(submitScreen);
                    }
                    break;
                case STATE_GLOBALSCORES:
                    if (keyCode == -6 || keyCode == KEY_STAR) {
                        statusMessage = "Please wait while retrieving online scores...";
                        state = STATE_TOP_SCORES;
                        // The fetch runs on its own thread, so input and painting go on meanwhile;
                        // a null result shows the failure in place of the table.
                        new Thread() {
                            public void run() {
                                // The fetched table replaces scores. drawTopScores shows
                                // statusMessage while scores is null and the table otherwise.
                                scores = DigitRenderer.fetchGlobalScores();
                                statusMessage = "Connection Failed";
                            }
                        }.start();
                    } else if (keyCode == -7 || keyCode == KEY_POUND) {
                        state = STATE_MENU;
                    }
                    break;
            }
        }
    }

    /**
     *  Handles key operations on the score screen
     */
    protected final void handleScoreKey(int key) {
        // FIRE leaves and resets scoreOffset, so the list opens at rank 1 next time.
        if (key == FIRE) // Go back to the menu screen
        {
            state = STATE_MENU;
            scoreOffset = 0;
            return;
        }

        if (key == UP) {
            if (scoreOffset > 0) // Scroll the scores list up
            {
                scoreOffset--;
            }
        } else if (key == DOWN) // Scroll the scores list down
        {
            // scoreOffset stops at 5. With five rows shown, the lowest reachable rank is 5 + 4 + 1
            // = 10, so drawTopScores reads scores rows up to index 9.
            if (scoreOffset < 5) {
                scoreOffset++;
            }
        }
    }

    /**
     *  Method called to draw the screen
     *  @param g  graphics context
     */
    public void paint(Graphics g) {
        // The clip is reset on every paint, so a clip left by an earlier drawing step cannot cut
        // off the screen being drawn.
        g.setClip(0, 0, 176, 320);
        switch (state) {
            case STATE_MENU:
            case 12:
                drawMenuBackground(g);
                drawMenu(g, state);
                break;
            case STATE_ABOUT:
                drawAbout(g);
                break;
            case STATE_TEAM_SELECT:
                drawTeamSelect(g);
                break;
            case STATE_LOADING:
                // Each paint in the loading state counts introTimer down by one before drawing, so
                // loading lasts 20 paints. drawLoading switches to the intro when the count
                // reaches 0.
                introTimer--;
                drawLoading(g);
                break;
            case STATE_INTRO:
                if (FoosGameScreen.soundOn) {
                    // The intro music starts only once the player has been prefetched.
                    if (music != null && music.getState() == Player.PREFETCHED) {
                        try {
                            // Once started, the player leaves PREFETCHED, so later paints of the
                            // intro skip this call.
                            music.start();
                        } catch (MediaException error) {
                            error.printStackTrace();
                        }
                    }
                }
                drawIntroImage(g);
                break;
            case STATE_COUNTRY_SELECT:
                drawCountryPicker(g);
                break;
            case STATE_TOP5:
                drawTop5(g);
                break;
            case STATE_RESULTS:
                drawResults(g);
                break;
            case STATE_VERSUS:
                drawVersus(g);
                break;
            case STATE_MODE_SELECT:
                drawModeSelect(g);
                break;
            case STATE_LAYOUT_SELECT:
                drawLayoutSelect(g);
                break;
            case STATE_INSTRUCTIONS:
                drawInstructions(g);
                break;
            case STATE_TOP_SCORES:
                drawTopScores(g);
                break;
            case STATE_GLOBALSCORES:
                drawGlobalScores(g);
                break;
            case STATE_PLAYING:
                drawPlayField(g);
                break;
            case STATE_SCORE_SUBMIT:
                drawSubmitPrompt(g);
                break;
        }
    }

    /**
     * Offers a choice between fetching online scores with '*' (or raw -6) and going back with '#'
     * (or raw -7). keyPressed handles both keys in its raw-code branch.
     */
    private void drawGlobalScores(Graphics g) {
        clearScreen(g);
        TextRenderer.drawTitle(g, "Global Scorecard", 88, 30, titleFont);
        this.text.setText("", "Retrieval of Global Scorecard will depend on carrier networks and handset compatibility", 25);
        this.text.drawText(g, 50, 10, 15, titleFont, textFont);
        TextRenderer.drawString(g, "Continue(*)", 44, 143, textFont);
        TextRenderer.drawString(g, "Back(#)", 141, 143, textFont);
    }

    /**
     *  Method that draws the online score card
     *  @param g  graphics context
     */
    protected final void drawTopScores(Graphics g) {
        clearScreen(g);
        // scores is null until a fetch returns a table, and only the status message is drawn until
        // then.
        if (scores != null) {
            g.setColor(0xFFFFFF);
            g.fillRect(16 + 2, 39 + 1, 140, 95);
            g.setColor(0x000000);
            g.fillRect(16 + 4, 39 + 3, 136, 91);
            g.setColor(0xFFFFFF);

            // Draw the scores
            for (int i = 0; i < TOP_SCORES_SHOWN; i++) {

                // Ranks are numbered from the scroll offset. At offset 3 the five rows show ranks
                // 4 to 8.
                TextRenderer.drawString(g, "" + (scoreOffset + i + 1), 35, 60 + (TOP_SCORES_SPACING * i), textFont);


                // Rows past the last entry hold nulls and are left blank.
                if (scores[scoreOffset + i][1] != null) {
                    TextRenderer.drawString(g, scores[scoreOffset + i][1], 123, 60 + (TOP_SCORES_SPACING * i), textFont);
                }
                if (scores[scoreOffset + i][0] != null) {
                    TextRenderer.drawString(g, scores[scoreOffset + i][0], 70, 60 + (TOP_SCORES_SPACING * i), textFont);
                }
                // A separator is drawn 4 pixels above each row's text, spaced TOP_SCORES_SPACING
                // apart like the rows.
                g.drawLine(16 + 6, 56 + TOP_SCORES_SPACING * i, 153, 56 + TOP_SCORES_SPACING * i);
            }
            TextRenderer.drawString(g, "Name", 70, 47, textFont);
            TextRenderer.drawString(g, "Score", 123, 47, textFont);
            TextRenderer.drawString(g, "No", 35, 47, textFont);

            TextRenderer.drawTitle(g, "Global Score Card", 88, 30, highlightFont);
            // Draw scroll icon if needed
            if (scoreOffset != 5) {
                TextRenderer.drawString(g, "}", 88, 143, textFont);
            }
            if (scoreOffset != 0) {
                TextRenderer.drawString(g, "{", 88, 138, textFont);
            }
        } else {
            // statusMessage is set just before the fetch thread starts and replaced when the fetch
            // returns.
            this.text.setText("", statusMessage, 25);
            this.text.drawText(g, 30, 10, 15, null, textFont);
        }
    }

    /**
     *  Method that draws the submit propmt to the user
     *  @param g  graphics context
     */
    private void drawSubmitPrompt(Graphics g) {
        // The yes and no labels match the '*' and '#' keys that keyPressed handles for
        // STATE_SCORE_SUBMIT.
        clearScreen(g);
        TextRenderer.drawTitle(g, "submit score", 88, 30, titleFont);
        this.text.setText("", "Submit your score to compete with gamers all round the globe. (This feature will depend on carrier networks and handset compatibility.)", 25);
        this.text.drawText(g, 30, 10, 10, titleFont, textFont);
        TextRenderer.drawString(g, "Yes(*)", 30, 143, textFont);
        TextRenderer.drawString(g, "No(#)", 150, 143, textFont);
    }

    /**
     *  Method called to draw the team selection screen
     *  @param g  graphics context
     */
    protected void drawTeamSelect(Graphics g) {
        clearScreen(g);
        this.text.setText("", "", 25);
        this.text.drawText(g, 10, 15, 13, selectedFont, textFont);
    }

    /**
     *  Handle the event that the user selects a menu item
     */
    private void handlePauseMenuSelect() {
        // The cases follow the order of pauseMenu: save and exit, continue, sound, main menu,
        // exit.
        switch (pauseMenuIndex) {
            case 0:
                saveAndExit();
                break;
            case 1:
                releaseMenuImages();
                // Continue releases the menu images, flips the shared paused flag and returns to
                // play.
                FoosGameScreen.paused = !FoosGameScreen.paused;
                state = STATE_PLAYING;
                break;
            case 2:
                toggleSound();
                break;
            case 3:
                // Returning to the main menu stops the game loop before the state changes.
                stopGame();
                state = STATE_MENU;
                break;
            case 4:
                try {
                    // destroyApp(true) calls notifyDestroyed, which ends the midlet.
                    midlet.destroyApp(true);
                } catch (MIDletStateChangeException error) {
                    error.printStackTrace();
                }
                break;
        }
    }

    /**
     * The cases follow the order of mainMenu. Index 2 toggles sound without leaving the menu, and
     * "Start Game" goes to mode selection.
     */
    private void handleMainMenuSelect() {
        switch (mainMenuIndex) {
            case 0:
                state = STATE_MODE_SELECT;
                break;
            case 1:
                state = STATE_INSTRUCTIONS;
                break;
            case 2:
                toggleSound();
                break;
            case 3:
                state = STATE_TOP5;
                break;
            case 4:
                state = STATE_GLOBALSCORES;
                break;
            case 5:
                state = STATE_ABOUT;
                break;
            case 6:
                try {
                    midlet.destroyApp(true);
                } catch (MIDletStateChangeException ex) {
                    ex.printStackTrace();
                }
                break;
        }
    }

    /**
     * Flips the shared sound flag and rewrites entry 2 of both menus to offer the opposite
     * setting. With sound now on, both read "sound OFF".
     */
    private void toggleSound() {
        FoosGameScreen.soundOn = !FoosGameScreen.soundOn;
        if (FoosGameScreen.soundOn) {
            mainMenu[2] = "sound OFF";
            pauseMenu[2] = "sound OFF";
        } else {
            mainMenu[2] = "sound ON";
            pauseMenu[2] = "sound ON";
        }
    }

    /**
     *  Method called to draw the about site contents
     *  @param g  graphics context
     */
    protected final void drawAbout(Graphics g) {
        clearScreen(g);
        g.drawImage(logoImage, 88, 143, Graphics.HCENTER | Graphics.TOP);
        TextRenderer.drawTitle(g, "about nimbus", 88, 30, titleFont);
        this.text.setText("", "Did you know that Nimbus is a fatal delicacy? Now experience the same heart pounding but yet deliciously prepared menu of games @ www.nimbusgames.example. What r u waiting for? Get Hooked!", 25);
        this.text.drawText(g, 20, 10, 10, titleFont, textFont);
    }

    /**
     *  Method called to draw the instructions
     *  @param g  graphics context
     */
    protected final void drawInstructions(Graphics g) {
        clearScreen(g);
        TextRenderer.drawTitle(g, "Instructions", 88, 30, titleFont);
        this.text.setText("", "Select the team that you want to represent and then select your field layout. Use 4 & 6 to move your players left and right to connect with the ball. Defeat the opposing team to move on to the next round and become the Foosball Master", 25);
        this.text.drawText(g, 20, 15, 10, selectedFont, textFont);
    }

    /**
     *  Method that draws the top5 players
     *  @param g  graphics context
     */
    private void drawTop5(Graphics g) {
        // Shows the five local high scores held in the midlet's static arrays, which loadSettings
        // fills from the saved score string.
        clearScreen(g);
        g.drawImage(logoImage, 88, 143, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0xFFFFFF);
        g.fillRect(16 + 2, 39 + 1, 140, 95);
        g.setColor(0x000000);
        g.fillRect(16 + 4, 39 + 3, 136, 91);
        g.setColor(0xFFFFFF);

        for (int i = 0; i < TOP_SCORES_SHOWN; i++) {
            TextRenderer.drawString(g, "" + (i + 1), 35, 60 + (TOP_SCORES_SPACING * i), textFont);
            // Row i reads index i of both arrays, so TOP_SCORES_SHOWN must not exceed their five
            // entries.
            TextRenderer.drawString(g, FoosBall_N60.scores[i] + "", 123, 60 + (TOP_SCORES_SPACING * i), textFont);
            TextRenderer.drawString(g, FoosBall_N60.playerNames[i] + "", 70, 60 + (TOP_SCORES_SPACING * i), textFont);
            g.drawLine(16 + 6, 56 + TOP_SCORES_SPACING * i, 153, 56 + TOP_SCORES_SPACING * i);
        }
        TextRenderer.drawString(g, "Name", 70, 47, textFont);
        TextRenderer.drawString(g, "Score", 123, 47, textFont);
        TextRenderer.drawString(g, "Top 5", 35, 47, textFont);

        TextRenderer.drawTitle(g, "TOP Score", 88, 30, highlightFont);
    }

    /**
     *  Method called to draw the country selection screen
     *  @param g  graphics context
     */
    protected final void drawCountryPicker(Graphics g) {
        // Shows fifteen of the 26 letters at a time, with the countries of the selected letter
        // listed below them.
        drawMenuBackground(g);
        TextRenderer.drawTitle(g, "select your country", 88, 30, titleFont);

        // draw the alphabet
        for (int i = 0; i < 15; i++) {
            // While the selected letter is among the first fifteen, letters 'a' to 'o' are shown
            // and the selected one is drawn in titleFont.
            if (countryIndex < 15) {
                if (i == countryIndex) {
                    TextRenderer.drawTitle(g, alphabet[i], 18 + i * 10, 40, titleFont);
                } else {
                    TextRenderer.drawTitle(g, alphabet[i], 18 + i * 10, 40, highlightFont);
                }
            } else {
                // scrolled: the selected letter is always the last one shown
                if (i == 14) {
                    // From 'p' on, the window slides so the selected letter sits in the last slot.
                    // At countryIndex 20 ('u') the slots show letters 6 to 20, 'g' to 'u'.
                    TextRenderer.drawTitle(g, alphabet[i + (countryIndex - 14)], 18 + i * 10, 40, titleFont);
                } else {
                    TextRenderer.drawTitle(g, alphabet[i + (countryIndex - 14)], 18 + i * 10, 40, highlightFont);
                }
            }
        }

        // do the country selection
        for (int i = 0; i < countries[countryIndex].length; i++) {
            // Entries are 9 pixels apart starting at y 50. The longest group has twelve entries
            // and ends at y 149.
            if (i == itemIndex) {
                TextRenderer.drawString(g, countries[countryIndex][i], 88, 50 + (i) * 9, selectedFont);
            } else {
                TextRenderer.drawString(g, countries[countryIndex][i], 88, 50 + (i) * 9, textFont);
            }
        }
    }

    /**
     *  Method called to draw the menu items
     *  @param g  graphics context
     *  @param state  menu state, decides which menu to display
     */
    private void drawMenu(Graphics g, int state) {
        // state is passed in so that one method draws both the main menu and the pause menu, each
        // from its own array and highlight index.
        String[] temp;
        int index;
        drawMenuBackground(g);
        if (state == STATE_MENU) {
            temp = mainMenu;
            index = mainMenuIndex;
        } else {
            temp = pauseMenu;
            index = pauseMenuIndex;
        }
        drawMenuItems(g, temp, index);
    }

    /**
     *  Method to draw the loading screen
     *  @param g  graphics context
     */
    private void drawLoading(Graphics g) {
        // The white background fills 176 by 208 pixels, and the loading image is centred at (88,
        // 104).
        g.setColor(0xffffff);
        g.fillRect(0, 0, 176, 208);
        if (loadingImage != null) {
            g.drawImage(loadingImage, 88, 52 * 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        g.setColor(0, 0, 0);
        g.drawRect(37, 197, 101, 9);
        g.setColor(255, 0, 0);
        // The bar width is 5 * (20 - introTimer): 0 pixels at the start, 50 at introTimer 10 and
        // 100 at 0, inside the 101-pixel outline.
        g.fillRect(38, 198, 5 * (20 - introTimer), 8);
        // At zero the intro takes over and the loading image is dropped. paint has already
        // decremented introTimer before this call.
        if (introTimer == 0) {
            state = STATE_INTRO;
            loadingImage = null;
        }
    }

    /**
     *  Method called to draw the intro screen
     *  @param g  graphics context
     */
    private void drawIntroImage(Graphics g) {
        // Draws nothing if the intro image failed to load or has been released.
        if (introImage != null) {
            g.drawImage(introImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }


    /**
     * The abstract hooks below are called from keyPressed and paint for play, results, team, mode,
     * layout and versus screens and for menu drawing.
     */
    protected abstract void drawPlayField(Graphics g1);

    /**
     *  handles key operations by the user
     */
    protected abstract void handleGameKey(int key);

    /**
     *  Method called to draw the results screen
     *  @param g  graphics context
     */
    protected abstract void drawResults(Graphics g1);

    /**
     *  Releases the menu images when play resumes from the pause menu or the match-up is confirmed
     */
    protected abstract void releaseMenuImages();

    /**
     *  Stops the game loop
     */
    protected abstract void stopGame();

    /**
     *  Method called to draw the canvas and clear the screen
     *  @param g  graphics context
     */
    protected abstract void clearScreen(Graphics g1);

    /**
     *  Method called to draws the menu background
     *  @param g  graphics context
     */
    protected abstract void drawMenuBackground(Graphics g1);

    /**
     *  Method called to draws the menu items
     *  @param g  graphics context
     *  @param temp  The array that contains the menu items
     *  @param index  index of the selected menu item
     */
    protected abstract void drawMenuItems(Graphics g1, String temp[], int index);

    /**
     *  Method that handles key operations on the team selection screen
     */
    protected abstract void handleTeamKey(int key);

    /**
     *  Method that shows the layout selection screen
     *  @param g  graphics context
     */
    protected abstract void drawLayoutSelect(Graphics g1);

    /**
     *  Method that handles key operations on the mode selection screen
     */
    protected abstract void handleModeKey(int key);

    /**
     *  Method that shows the mode selection screen
     *  @param g  graphics context
     */
    protected abstract void drawModeSelect(Graphics g1);

    /**
     *  Method that shows the two teams before a match
     *  @param g  graphics context
     */
    protected abstract void drawVersus(Graphics g1);

    /*
     *  Method that handles key operations on the layout selection screen
     *  @param key  input parameter
     */

    protected abstract void handleLayoutKey(int key);

    /**
     *  Method that handles key operations on the results screen
     */
    protected abstract void handleResultsKey(int key);

    /**
     *  Method called when "Save Game And Exit" is selected in the pause menu
     */
    protected abstract void saveAndExit();
    /**
     * State codes are not contiguous. keyPressed and paint both switch on them, and the pause menu
     * uses the bare value 12.
     */
    public static final int STATE_MENU = 0;
    public static final int STATE_TEAM_SELECT = 3;
    public static final int STATE_INTRO = 7;
    public static final int STATE_LOADING = 8;
    public static final int STATE_SCORE_SUBMIT = 9;
    public static final int STATE_COUNTRY_SELECT = 10;
    public static final int STATE_MODE_SELECT = 21;
    public static final int STATE_VERSUS = 22;
    public static final int STATE_LAYOUT_SELECT = 23;
    public static final int STATE_INSTRUCTIONS = 101;
    public static final int STATE_TOP5 = 103;
    public static final int STATE_GLOBALSCORES = 104;
    public static final int STATE_ABOUT = 105;
    public static final int STATE_TOP_SCORES = 111;
    public static final int STATE_PLAYING = 11;
    public static final int STATE_RESULTS = 109;
    /**
     * menu variables
     */
    protected int state;
    /**
     * Highlight indexes into mainMenu and pauseMenu. They are never reset here, so each menu
     * reopens on its last highlighted entry.
     */
    private int mainMenuIndex;
    private int pauseMenuIndex;
    // menu strings
    private String[] pauseMenu = {"Save Game And Exit", "Continue", "Sound OFF", "Main Menu", "Exit"};
    /**
     * Entry order must match the cases in handleMainMenuSelect. Entry 2 is the sound label that
     * toggleSound rewrites.
     */
    private String[] mainMenu = {"Start Game", "Instructions", "Sound OFF", "Top Score", "Global Scorecard", "About Nimbus Games", "Exit"};
    /**
     * Counts loading steps down from 20. It is also set to 0 when leaving the instructions.
     */
    protected int introTimer;
    protected FoosBall_N60 midlet;
    protected GameLoop gameLoop;
    /**
     * First rank shown on the global score table. handleScoreKey keeps it within 0 to 5, and
     * leaving the table or the instructions resets it to 0.
     */
    protected int scoreOffset;
    private Image introImage;
    /**
     * Text shown on the global score screen while scores is null.
     */
    private String statusMessage;
    protected Image selectedFont;
    protected Image textFont;
    protected Image highlightFont;
    protected Image titleFont;
    protected Image logoImage;
    private Image loadingImage;
    protected TextRenderer text;
    protected Player music;
    /**
     * Rows shown per score table. drawTop5 and drawTopScores both draw this many.
     */
    public final static int TOP_SCORES_SHOWN = 5;
    public final static int TOP_SCORES_SPACING = 15;
    /**
     * Global score table with one row per rank. Column 0 is the name drawn at x 70 and column 1
     * the score at x 123; a null cell leaves that spot blank.
     */
    private String[][] scores;
    /**
     * One letter per group in countries. Both arrays must keep 26 entries because countryIndex
     * wraps at 25.
     */
    private String[] alphabet = {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z"};
    /**
     * Groups are ordered by the countries' first letters, and each group ends with "other", so
     * every letter offers at least one choice.
     */
    private String countries[][] = {
        {"Algeria", "Argentina", "Armenia", "Australia", "Austria", "Azerbaijan", "other"},
        {"Bahrain", "Bangladesh", "Belgium", "Bolivia", "Bosnia", "Botswana", "Brazil", "Brunei", "Bulgaria", "other"},
        {"Cambodia", "Canada", "Chile", "China", "Colombia", "Croatia", "Cuba", "Cyprus", "Czech Republic", "other"},
        {"Denmark", "other"},
        {"Ecuador", "Egypt", "Estonia", "Ethiopia", "other"},
        {"Finland", "France", "other"},
        {"Germany", "Ghana", "Greece", "other"},
        {"Hong Kong", "Hungary", "other"},
        {"India", "Indonesia", "Iran", "Ireland", "Israel", "Italy", "other"},
        {"Jamaica", "Japan", "Jordan", "other"},
        {"Kazakhstan", "Kenya", "Kuwait", "other"},
        {"Latvia", "Lebanon", "Libya", "Lithuania", "other"},
        {"Macao", "Macedonia", "Malaysia", "Mauritius", "Mexico", "Morocco", "other"},
        {"Namibia", "Nepal", "Netherlands", "New Zealand", "Nigeria", "Norway", "other"},
        {"Oman", "other"},
        {"Pakistan", "Paraguay", "Peru", "Philippines", "Poland", "Portugal", "other"},
        {"Qatar", "other"},
        {"Romania", "Russia", "other"},
        {"Saudi Arabia", "Serbia", "Singapore", "Slovakia", "Slovenia", "South Africa", "Spain", "Sri Lanka", "Sweden", "Switzerland", "Syria", "other"},
        {"Taiwan", "Tanzania", "Thailand", "Turkey", "other"},
        {"Uganda", "Ukraine", "United Arab Emirates", "United Kingdom", "United States", "Uruguay", "other"},
        {"Venezuela", "Vietnam", "other"},
        {"other"},
        {"other"},
        {"Yemen", "other"},
        {"Zambia", "Zimbabwe", "other"}
    };
    /**
     * Selected letter group (0 to 25) and selected entry within it. itemIndex resets to 0 on every
     * letter change.
     */
    private int countryIndex = 0;
    private int itemIndex = 0;
    private ScoreSubmitForm submitScreen;
}
