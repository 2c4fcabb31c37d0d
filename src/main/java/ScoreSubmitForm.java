/*
 * Collects the player's name and email after a match and records the score, either only in the
 * local top-five table or also on an online score service. setSubmission() sets the mode and the
 * score before the form is shown. OK checks the fields, then either saves at once or starts a
 * background thread that sends an HTTP request and then saves. The top five live in FoosBall_N60's
 * static arrays and are stored as one delimited string, scoreData, in record 1 of the "_FoosBall"
 * record store. loadScores() creates that record on first use, which saveScores() relies on
 * because it overwrites record 1.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ScoreSubmitForm extends Form implements CommandListener {
    FoosBall_N60 game;
    boolean submittedOnline;
    boolean scoreSaved;
    int submitScore;
    /**
     * Shared store handle, opened and closed within each operation; closeStore() resets it to
     * null.
     */
    static RecordStore scoreStore;
    /**
     * Serialized top-five table followed by the current player's name, email and country.
     */
    public static String scoreData;

    TextField nameField;
    TextField emailField;
    Command cancelCommand;
    Command okCommand;

    public ScoreSubmitForm(FoosBall_N60 game) {
        super("Submit Your Score");

        this.game=game;
        okCommand=new Command("OK",Command.SCREEN,1);
        cancelCommand=new Command("Cancel",Command.CANCEL,1);
        // The fields limit the name to 15 characters and the email to 30.
        nameField=new TextField("Your name:","",15,TextField.ANY);
        emailField=new TextField("Email:","",30,TextField.ANY);
        // The fields start filled with the last name and email entered.
        nameField.setString(game.playerName);
        emailField.setString(game.playerEmail);
        addCommand(okCommand);
        addCommand(cancelCommand);
        append(nameField);
        append(emailField);
        setCommandListener(this);
    }

    /**
     * Arms the form for one submission. OK is added again because a successful online send removes
     * it, and scoreSaved is cleared so this score is stored once.
     */
    final void setSubmission(boolean isOnline,int score) {
        submittedOnline=isOnline;
        submitScore=score;
        scoreSaved=false;
        addCommand(okCommand);
    }

    public final void commandAction(Command c,Displayable d) {
        if (c==okCommand) {
            // Both fields must be non-empty; otherwise a 3 s error alert is shown and nothing is
            // saved.
            if (nameField.getString().length()==0||emailField.getString().length()==0) {
                Alert alert=new Alert("ERROR");

                alert.setString("Name and email can not be null");
                alert.setType(AlertType.ERROR);
                alert.setTimeout(3000);
                Display.getDisplay(game).setCurrent(alert);
            } else {
                game.playerName=nameField.getString();
                game.playerEmail=emailField.getString();

                // Offline mode stores the score locally and returns to the game canvas at once.
                if (!submittedOnline) {
                    saveScores();
                    game.resetState();
                    Display.getDisplay(game).setCurrent(game.canvas);
                } else {
                    // Online mode shows the details being sent below the two fields; submitOnline
                    // later deletes every item after the fields.
                    append("Name:"+game.playerName+"\nEmail: "+game.playerEmail+"\nContrystr: "+game.selectedCountry+"\nScore: "+submitScore+"\n");
                    // The request runs on its own thread, so the form can show the wait message.
                    new Thread() {
                        public void run() {
                            submitOnline();
                        }
                    }.start();
                }
            }
        } else if (c==cancelCommand) {
            game.resetState();
            Display.getDisplay(game).setCurrent(game.canvas);
        }
    }

    /**
     * Inserts submitScore into the descending top five by carrying each displaced entry down. For
     * example, with scores 50, 40, 30, 20, 10 and a new 35: rank 2 takes 35 and passes 30 on, rank
     * 3 takes 30, rank 4 takes 20, and 10 drops out. The test is strict, so a tie ranks below the
     * stored score. Returns whether the score entered the table.
     */
    private boolean buildScoreData() {
        boolean insertedSuccessfully=false;
        int scoreToInsert=submitScore;
        String nameToInsert=game.playerName;

        for (int rank=0;rank<5;rank++) {
            if (FoosBall_N60.scores[rank]<scoreToInsert) {
                insertedSuccessfully=true;

                int tempScore=FoosBall_N60.scores[rank];

                FoosBall_N60.scores[rank]=scoreToInsert;
                scoreToInsert=tempScore;

                String tempName=FoosBall_N60.playerNames[rank];

                FoosBall_N60.playerNames[rank]=nameToInsert;
                nameToInsert=tempName;
            }
        }

        // Fields are separated by distinct marker characters in the order
        // name@score/name*score~name^score(name)score!name#score%player&email$country+, the same
        // layout as the default record.
        scoreData=FoosBall_N60.playerNames[0]+"@"+FoosBall_N60.scores[0]+"/"+FoosBall_N60.playerNames[1]+"*"+FoosBall_N60.scores[1]+
            "~"+FoosBall_N60.playerNames[2]+"^"+FoosBall_N60.scores[2]+"("+FoosBall_N60.playerNames[3]+")"+FoosBall_N60.scores[3]+
            "!"+FoosBall_N60.playerNames[4]+"#"+FoosBall_N60.scores[4]+"%"+game.playerName+"&"+game.playerEmail+"$"+game.selectedCountry+"+";
        return insertedSuccessfully;
    }

    private void saveScores() {
        // The insertion result is not used; the table is written whether or not it changed.
        buildScoreData();

        try {
            ByteArrayOutputStream output=new ByteArrayOutputStream();
            DataOutputStream outputStream=new DataOutputStream(output);

            try {
                // writeUTF puts a 2-byte length before the modified UTF-8 text, which readUTF in
                // loadScores expects.
                outputStream.writeUTF(scoreData);

                byte[] buffer=output.toByteArray();

                outputStream.close();
                scoreStore=RecordStore.openRecordStore("_FoosBall",true);
                // setRecord replaces record 1, which must already exist.
                scoreStore.setRecord(1,buffer,0,buffer.length);
                closeStore();
            } catch (IOException ioError) {
                // I/O failures are turned into the store exception so that one handler covers
                // both.
                throw new RecordStoreException();
            }
        } catch (RecordStoreException storeError) {
            System.out.println("xxxxxxxxx");
        }

    }

    private void submitOnline() {
        // This runs on its own thread, so the form stays visible with this message until the
        // request ends.
        append("Please wait while retrieving online scores...");
        HttpConnection connection=null;

        try {
            connection=(HttpConnection) Connector.open("http://www.scores.example/backend/scoresubmission.asp?game=FoosBall&name="+
                        game.playerName.replace(' ','_')+"&score="+submitScore+"&series=N60"+"&email="+game.playerEmail+"&country="+game.selectedCountry);

            // getResponseCode sends the request and waits for the reply. Any status counts as
            // success; only an exception counts as failure.
            connection.getResponseCode();

            // Removes the summary and the wait message, keeping the two text fields.
            while (size()>2) {
                delete(size()-1);
            }

            removeCommand(okCommand);
            game.resetState();
            Display.getDisplay(game).setCurrent(game.canvas);
        } catch (Exception x) {
            x.printStackTrace();

            while (size()>2) {
                delete(size()-1);
            }

            // OK stays on the form after a failure, so the player can retry.
            append("Connection Failed\n");
        } finally {
            if (connection!=null) {
                try {
                    connection.close();
                } catch (IOException closeError) {}
            }
        }

        // The score is stored locally once, whether or not the online submission worked, so a
        // retry after a failure does not add it to the top five again.
        if (!scoreSaved) {
            saveScores();
            scoreSaved=true;
        }
    }

    private static void createDefaultRecord() {
        ByteArrayOutputStream stream=new ByteArrayOutputStream();
        DataOutputStream outputStream=new DataOutputStream(stream);

        try {
            try {
                // Five placeholder entries with zero scores, plus an empty player name, email and
                // country.
                scoreData="A@0/B*0~C^0(D)0!E#0%&$+";
                outputStream.writeUTF(scoreData);

                byte[] buffer=stream.toByteArray();

                outputStream.close();
                // In a newly created store the first added record gets ID 1, the ID that
                // loadScores and saveScores use.
                scoreStore.addRecord(buffer,0,buffer.length);
            } catch (IOException e) {
                System.out.println(e);
                throw new RecordStoreException();
            }
        } catch (RecordStoreException f) {
            closeStore();
            System.out.println(f);
        }

    }

    public static void loadScores() {
        try {
            scoreStore=RecordStore.openRecordStore("_FoosBall",true);

            // An empty store means first use, so the default record is created.
            if (scoreStore.getNumRecords()==0) {
                createDefaultRecord();
            } else {
                byte[] data=scoreStore.getRecord(1);

                if (data!=null) {
                    try {

                        ByteArrayInputStream stream=new ByteArrayInputStream(data);
                        DataInputStream inputStream=new DataInputStream(stream);

                        scoreData=inputStream.readUTF();
                        inputStream.close();

                        // An empty stored string is replaced by the default table.
                        if (scoreData.equals("")) {
                            scoreData="A@0/B*0~C^0(D)0!E#0%&$+";
                        }
                    } catch (IOException ioError) {}
                }
            }
        } catch (RecordStoreException storeError) {
            System.out.println(storeError);
        }

        // The store is closed even after a failure; closeStore ignores a store that is already
        // null.
        closeStore();
    }

    private static void closeStore() {
        if (scoreStore!=null) {
            try {
                scoreStore.closeRecordStore();
            } catch (RecordStoreException storeError) {}

            scoreStore=null;
        }
    }
}
