import javax.microedition.lcdui.Display;

public class FoosBall_N60 extends javax.microedition.midlet.MIDlet {

    /**
     *  The Constructor
     */
    public FoosBall_N60() {
        // The canvas is built before the scores load, so its constructor runs while playerNames
        // and scores still hold their defaults.
        canvas = new FoosGameScreen(this);
        ScoreSubmitForm.loadScores();
        // Parsing stops at the first malformed field: earlier entries keep their parsed values,
        // later ones keep the defaults.
        loadSettings(ScoreSubmitForm.scoreData);
    }

    /**
     *  Called by the framework to start the game
     */
    protected void startApp() throws javax.microedition.midlet.MIDletStateChangeException {
        // Each call shows the same canvas again, so resuming from pause lands on whatever state it
        // was in.
        Display.getDisplay(this).setCurrent(canvas);
    }

    /**
     *  Called by the framework to pause the game
     */
    protected void pauseApp() {
    }

    /**
     *  Called by the framework to destroy the game
     */
    public void destroyApp(boolean unconditional) throws javax.microedition.midlet.MIDletStateChangeException {
        // A conditional destroy is ignored, so the MIDlet keeps running.
        if (unconditional) {
            notifyDestroyed();
        }
    }

    /**
     *  Sets game state to 0
     */
    public final void resetState() {
        canvas.state = GameCanvasBase.STATE_MENU;
    }

    /**
     *  Loads the game setting into the midlet
     */
    static void loadSettings(String temp) {
        // Each field is cut between two fixed separators found by indexOf, so a name containing
        // one of those symbols shifts every later field.
        System.out.println("temp " + temp);
        try {
            /**
             *  load string into name and score
             *
             *  [name]@[score]/[name]*[score]~[name]^[score]([name])[score]![name]#[score]%
             *
             *  with the symbols @ / * ~ ^ ( ) ! # % as separators
             */
            playerNames[0] = temp.substring(0, temp.indexOf('@'));
            // A non-numeric score throws NumberFormatException, and a missing separator makes
            // substring throw; both go to the catch below.
            scores[0] = Integer.parseInt(temp.substring(temp.indexOf('@') + 1, temp.indexOf('/')));
            playerNames[1] = temp.substring(temp.indexOf('/') + 1, temp.indexOf('*'));
            scores[1] = Integer.parseInt(temp.substring(temp.indexOf('*') + 1, temp.indexOf('~')));
            playerNames[2] = temp.substring(temp.indexOf('~') + 1, temp.indexOf('^'));
            scores[2] = Integer.parseInt(temp.substring(temp.indexOf('^') + 1, temp.indexOf('(')));
            playerNames[3] = temp.substring(temp.indexOf('(') + 1, temp.indexOf(')'));
            scores[3] = Integer.parseInt(temp.substring(temp.indexOf(')') + 1, temp.indexOf('!')));
            playerNames[4] = temp.substring(temp.indexOf('!') + 1, temp.indexOf('#'));
            scores[4] = Integer.parseInt(temp.substring(temp.indexOf('#') + 1, temp.indexOf('%')));
        } catch (Exception error) {
            error.printStackTrace();
            System.out.println("Here is an exception in reading Game settings" + error);
        }
    }
    /**
     * Created once in the constructor and reused for the MIDlet's whole life.
     */
    public GameCanvasBase canvas;

    // score parameters
    /** score object array */
    public static String playerNames[] = {"A", "B", "C", "D", "E"};
    /**
     * Shared statically with the canvas's Top 5 screen, which reads exactly five entries.
     */
    public static int scores[] = {0, 0, 0, 0, 0};
    public String playerName = "";
    public String playerEmail = "";
    public String selectedCountry;
}
