/*
 * Runs one foosball match on its own thread. run() moves the player's rods every 50 ms from the
 * held key and, while not paused, advances the ball about every 100 ms: it handles wall bounces,
 * goals and kicks, steers the computer's rods and counts playing time. Other code works with it
 * through public fields and static FoosGameScreen flags. reset() must run before a match,
 * setKey/releaseKey drive the rods, and after a goal, at full time or at a tied full time the loop
 * thread blocks in wait() until wake() or stopGame() releases it.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class GameLoop implements Runnable {
    /**
     * Figure counts per computer rod, and reset() picks one row at random. Only indices 0 to 2 are
     * read here: [2] is the rod at y 39, [1] the rod at y 91 and [0] the rod at y 143. The two
     * rows swap the four- and three-figure rods.
     */
    public static final int[][] ROD_LAYOUTS={{4,3,2,1},{3,4,2,1}};
    /**
     * Time of the last ball tick, or of the last check while paused. updateBall adds the gap since
     * this time to elapsed.
     */
    public long lastTime;
    private Player player;
    /**
     * Game key currently held, or 0 for none; moveRod reads it on the loop thread.
     */
    private int command;
    public Random random=new Random();
    public int ballVelocityX;
    public int ballVelocityY;
    /**
     * Adds leftGoals at the end of each decided match; reset() leaves it unchanged.
     */
    public int score;
    /**
     * Ball position in table pixels. X stays between the bounce limits 12 and 165, and a goal
     * needs X within 25 of 88.
     */
    public int ballX;
    public int ballY;
    public int leftGoals;
    public int rightGoals;
    /**
     * Horizontal shift shared by all of the player's rods; moveRod keeps it within ±20.
     */
    public int playerRodOffset;
    /**
     * Shift shared by every computer rod, moved toward the ball on each tick in updateBall.
     */
    public int rodOffset;
    public boolean goalScored;
    public boolean kicked;
    /**
     * Phase flags for the screen. timeOverPending is raised on first reaching full time and
     * goldenGoalPending at a tied full time; extraTime and resumed stop each of those pauses from
     * repeating.
     */
    public boolean goldenGoalPending;
    public boolean resumed;
    public boolean extraTime;
    public boolean timeOverPending;
    /**
     * After a kick, [0] is the figure index on its rod and [1] is the rod row: 0 for the top
     * goalkeeper rod through 7 for the bottom one. reset() sets both to -1.
     */
    public int[] hitInfo;
    public int kickTimer;
    /**
     * Figure counts of the player's three field rods: [0] at y 65, [1] at y 117 and [2] at y 169.
     * This class never assigns it, so it must be set before ball updates run.
     */
    public int[] playerRodCounts;
    public int[] enemyRodCounts;
    /**
     * Playing time in ms; the match reaches full time at 90000.
     */
    public long elapsed;

    public final void run() {

        lastTime=System.currentTimeMillis();

        // Loops until the static FoosGameScreen.matchOver flag is set, which stopGame() and a
        // decided match both do; the instance field goalScored does not end the loop.
        while (!FoosGameScreen.matchOver) {

            try {
                moveRod();
                Thread.sleep(50);
            } catch (InterruptedException x) {
                x.printStackTrace();
            }

            // With the 50 ms sleep, this test typically passes on every second pass. The ball
            // therefore moves about every 100 ms, while the rods move every 50 ms.
            if (System.currentTimeMillis()-lastTime>80) {

                if (!FoosGameScreen.paused) {
                    updateBall();
                }

                // lastTime is reset even while paused, so the paused span is never added to
                // elapsed.
                lastTime=System.currentTimeMillis();
            }
        }

    }

    /**
     * Advances the ball one tick. It bounces or moves the ball on each axis, detects goals, tests
     * the kick rows around the ball's band, steers the computer's rods, plays the kick sound and
     * handles full time. It may block the calling thread in wait().
     */
    private void updateBall() {
        elapsed+=System.currentTimeMillis()-lastTime;

        // A step that would reach x 12 or less, or 165 or more, reverses vx instead of moving. The
        // ball then stays put on that axis for the tick.
        if (ballX+ballVelocityX<=12||ballX+ballVelocityX>=165) {
            ballVelocityX*=-1;
        } else {
            ballX+=ballVelocityX;
        }

        // The same rule applies to y at 7 and 197, except that an edge crossing inside the goal
        // mouth (x 63 to 113) is a goal.
        if (ballY+ballVelocityY<=7||ballY+ballVelocityY>=197) {
            if (Math.abs(88-ballX)<26) {
                // Only a step to y 5 or less counts for leftGoals; any other edge crossing in the
                // mouth counts for rightGoals.
                if (ballY+ballVelocityY<=5) {
                    leftGoals++;
                } else {
                    rightGoals++;
                }

                goalScored=true;

                // The previous Player is closed before goal.mid replaces it, so only one Player is
                // held.
                if (FoosGameScreen.soundOn) {
                    if (player!=null) {
                        player.close();
                        player=null;
                    }

                    player=DigitRenderer.loadMidi("/sound/goal.mid");

                    try {
                        player.start();
                    } catch (MediaException x) {
                        x.printStackTrace();
                    }
                }

                // The loop thread halts here until wake() or stopGame() calls notify(). Ball and
                // clock stand still meanwhile.
                synchronized (this) {
                    try {
                        wait();
                    } catch (InterruptedException x) {
                        x.printStackTrace();
                    }
                }

                // In normal time the ball restarts from the centre and the rest of the tick is
                // skipped. Once resumed is set during golden-goal play, the tick goes on, so the
                // full-time check below ends the match on the new score.
                if (!resumed) {
                    resetBall();
                    return;
                }
            } else {
                ballVelocityY*=-1;
            }
        } else {
            ballY+=ballVelocityY;
        }

        // Figure slot used only to choose the computer's steering target.
        int nearestFigure=0;

        // the row band the ball is in decides which rods can kick it
        switch ((ballY-13)/26) {

            // Rows sit every 26 px from y 13 (13, 39, 65, ..., 195), and band k runs from row k to
            // row k+1. Each case therefore tests the two rows that bound it, within 6 px. Java
            // division truncates toward zero, so y from -12 to 12 also lands in case 0, and y of
            // 195 or more matches no case.
            case 0:
                // Top row: the computer's single goalkeeper at x 88 plus rodOffset.
                if (Math.abs(ballY-13)<6) {
                    if (Math.abs(ballX-rodOffset-88)<10) {
                        // A computer kick sends the ball down at 6 px per tick. vx becomes the
                        // ball's offset from the figure (-9 to 9) plus random.nextInt()%2, which
                        // is -1, 0 or 1. For example, a ball at 95 and a figure at 88 give vx 6, 7
                        // or 8.
                        ballVelocityY=6;
                        ballVelocityX=ballX-rodOffset-88;
                        ballVelocityX+=((random.nextInt()%2));
                        hitInfo[0]=0;
                        hitInfo[1]=0;
                        kickTimer=3;
                        kicked=true;
                    }
                }

                if (Math.abs(ballY-13-26)<6) {
                    // Figure i of an n-figure rod stands at 176/(n+1)+i*176/(n+1) plus the rod
                    // offset. For n 3 that gives 44, 88 and 132; for n 2 it gives 58 and 116.
                    for (int figure=0;figure<enemyRodCounts[2];figure++) {
                        if (Math.abs(ballX-rodOffset-(176/(enemyRodCounts[2]+1))-(figure*176/(enemyRodCounts[2]+1)))<10) {
                            ballVelocityY=6;
                            ballVelocityX=ballX-rodOffset-(176/(enemyRodCounts[2]+1))-(figure*176/(enemyRodCounts[2]+1));
                            ballVelocityX+=((random.nextInt()%2));
                            hitInfo[0]=figure;
                            hitInfo[1]=1;
                            kickTimer=3;
                            kicked=true;
                        }
                    }
                }

                // The computer steers toward the ball by 2+winStreak/2 px per tick, here aiming at
                // the goalkeeper at 88. The limit is tested before the step, so the offset can
                // pass ±20 by less than one step; with winStreak 4 the step is 4 px and -19
                // becomes -23.
                if (ballX-rodOffset-88<0) {
                    if (rodOffset>-20) {
                        rodOffset-=(2+(FoosGameScreen.winStreak>>1));
                    }
                } else if (rodOffset<20) {
                    rodOffset+=(2+(FoosGameScreen.winStreak>>1));
                }

                break;

            // Band between the computer's rod at y 39 and the player's rod at y 65.
            case 1:
                if (Math.abs(ballY-13-26)<6) {
                    for (int figure=0;figure<enemyRodCounts[2];figure++) {
                        if (Math.abs(ballX-rodOffset-(176/(enemyRodCounts[2]+1))-(figure*176/(enemyRodCounts[2]+1)))<10) {
                            ballVelocityY=6;
                            ballVelocityX=ballX-rodOffset-(176/(enemyRodCounts[2]+1))-(figure*176/(enemyRodCounts[2]+1));
                            ballVelocityX+=((random.nextInt()%2));
                            hitInfo[0]=figure;
                            hitInfo[1]=1;
                            kickTimer=3;
                            kicked=true;
                        }
                    }
                }

                if (Math.abs(ballY-13-52)<6) {
                    for (int figure=0;figure<playerRodCounts[0];figure++) {
                        if (Math.abs(ballX-playerRodOffset-((176/(playerRodCounts[0]+1))*(1+figure)))<10) {
                            // A player kick sends the ball up at 6 px per tick, toward the top
                            // edge where goals count for leftGoals.
                            ballVelocityY=-6;
                            ballVelocityX=ballX-playerRodOffset-((176/(playerRodCounts[0]+1))*(1+figure));
                            ballVelocityX+=((random.nextInt()%2));
                            hitInfo[0]=figure;
                            hitInfo[1]=2;
                            kickTimer=3;
                            kicked=true;
                        }
                    }
                }

                // (ballX-rodOffset)*n/176 picks a figure slot, and the rod moves so that slot's
                // position, (slot+1)*176/(n+1), closes on the ball. For example, n 3, ballX 100
                // and rodOffset 0 give slot 1 and target 88; the ball is to the right, so
                // rodOffset grows.
                nearestFigure=((ballX-rodOffset)*enemyRodCounts[2])/176;

                if (ballX-rodOffset-((nearestFigure+1)*176/(enemyRodCounts[2]+1))<0) {
                    if (rodOffset>-20) {
                        rodOffset-=(2+(FoosGameScreen.winStreak>>1));
                    }
                } else if (rodOffset<20) {
                    rodOffset+=(2+(FoosGameScreen.winStreak>>1));
                }

                break;

            // Band between the player's rod at y 65 and the computer's rod at y 91.
            case 2:
                if (Math.abs(ballY-13-52)<6) {
                    for (int figure=0;figure<playerRodCounts[0];figure++) {
                        if (Math.abs(ballX-playerRodOffset-(176/(playerRodCounts[0]+1))-(figure*176/(playerRodCounts[0]+1)))<10) {
                            ballVelocityY=-6;
                            ballVelocityX=ballX-playerRodOffset-(176/(playerRodCounts[0]+1))-(figure*176/(playerRodCounts[0]+1));
                            ballVelocityX+=((random.nextInt()%2));
                            hitInfo[0]=figure;
                            hitInfo[1]=2;
                            kickTimer=3;
                            kicked=true;
                        }
                    }
                }

                if (Math.abs(ballY-13-78)<6) {
                    for (int figure=0;figure<enemyRodCounts[1];figure++) {
                        if (Math.abs(ballX-rodOffset-(176/(enemyRodCounts[1]+1))-(figure*176/(enemyRodCounts[1]+1)))<10) {
                            ballVelocityY=6;
                            ballVelocityX=ballX-rodOffset-(176/(enemyRodCounts[1]+1))-(figure*176/(enemyRodCounts[1]+1));
                            ballVelocityX+=((random.nextInt()%2));
                            hitInfo[0]=figure;
                            hitInfo[1]=3;
                            kickTimer=3;
                            kicked=true;
                        }
                    }
                }

                nearestFigure=((ballX-rodOffset)*enemyRodCounts[2])/176;

                if (ballX-rodOffset-((nearestFigure+1)*176/(enemyRodCounts[2]+1))<0) {
                    if (rodOffset>-20) {
                        rodOffset-=(2+(FoosGameScreen.winStreak>>1));
                    }
                } else if (rodOffset<20) {
                    rodOffset+=(2+(FoosGameScreen.winStreak>>1));
                }

                break;

            // Band between the computer's rod at y 91 and the player's rod at y 117.
            case 3:
                if (Math.abs(ballY-13-78)<6) {
                    for (int figure=0;figure<enemyRodCounts[1];figure++) {
                        if (Math.abs(ballX-rodOffset-(176/(enemyRodCounts[1]+1))-(figure*176/(enemyRodCounts[1]+1)))<10) {
                            ballVelocityY=6;
                            ballVelocityX=ballX-rodOffset-(176/(enemyRodCounts[1]+1))-(figure*176/(enemyRodCounts[1]+1));
                            ballVelocityX+=((random.nextInt()%2));
                            hitInfo[0]=figure;
                            hitInfo[1]=3;
                            kickTimer=3;
                            kicked=true;
                        }
                    }
                }

                if (Math.abs(ballY-13-104)<6) {
                    for (int figure=0;figure<playerRodCounts[1];figure++) {
                        if (Math.abs(ballX-playerRodOffset-(176/(playerRodCounts[1]+1))-(figure*176/(playerRodCounts[1]+1)))<10) {
                            ballVelocityY=-6;
                            ballVelocityX=ballX-playerRodOffset-(176/(playerRodCounts[1]+1))-(figure*176/(playerRodCounts[1]+1));
                            ballVelocityX+=((random.nextInt()%2));
                            hitInfo[0]=figure;
                            hitInfo[1]=4;
                            kickTimer=3;
                            kicked=true;
                        }
                    }
                }

                nearestFigure=((ballX-rodOffset)*enemyRodCounts[1])/176;

                if (ballX-rodOffset-((nearestFigure+1)*176/(enemyRodCounts[1]+1))<0) {
                    if (rodOffset>-20) {
                        rodOffset-=(2+(FoosGameScreen.winStreak>>1));
                    }
                } else if (rodOffset<20) {
                    rodOffset+=(2+(FoosGameScreen.winStreak>>1));
                }

                break;

            // Band between the player's rod at y 117 and the computer's rod at y 143.
            case 4:
                if (Math.abs(ballY-13-104)<6) {
                    for (int figure=0;figure<playerRodCounts[1];figure++) {
                        if (Math.abs(ballX-playerRodOffset-(176/(playerRodCounts[1]+1))-(figure*176/(playerRodCounts[1]+1)))<10) {
                            ballVelocityY=-6;
                            ballVelocityX=ballX-playerRodOffset-(176/(playerRodCounts[1]+1))-(figure*176/(playerRodCounts[1]+1));
                            ballVelocityX+=((random.nextInt()%2));
                            hitInfo[0]=figure;
                            hitInfo[1]=4;
                            kickTimer=3;
                            kicked=true;
                        }
                    }
                }

                if (Math.abs(ballY-13-130)<6) {
                    for (int figure=0;figure<enemyRodCounts[0];figure++) {
                        if (Math.abs(ballX-rodOffset-(176/(enemyRodCounts[0]+1))-(figure*176/(enemyRodCounts[0]+1)))<10) {
                            ballVelocityY=6;
                            ballVelocityX=ballX-rodOffset-(176/(enemyRodCounts[0]+1))-(figure*176/(enemyRodCounts[0]+1));
                            ballVelocityX+=((random.nextInt()%2));
                            hitInfo[0]=figure;
                            hitInfo[1]=5;
                            kickTimer=3;
                            kicked=true;
                        }
                    }
                }

                nearestFigure=((ballX-rodOffset)*enemyRodCounts[1])/176;

                if (ballX-rodOffset-((nearestFigure+1)*176/(enemyRodCounts[1]+1))<0) {
                    if (rodOffset>-20) {
                        rodOffset-=(2+(FoosGameScreen.winStreak>>1));
                    }
                } else if (rodOffset<20) {
                    rodOffset+=(2+(FoosGameScreen.winStreak>>1));
                }

                break;

            // Band between the computer's rod at y 143 and the player's rod at y 169.
            case 5:
                if (Math.abs(ballY-13-130)<6) {
                    for (int figure=0;figure<enemyRodCounts[0];figure++) {
                        if (Math.abs(ballX-rodOffset-(176/(enemyRodCounts[0]+1))-(figure*176/(enemyRodCounts[0]+1)))<10) {
                            ballVelocityY=6;
                            ballVelocityX=ballX-rodOffset-(176/(enemyRodCounts[0]+1))-(figure*176/(enemyRodCounts[0]+1));
                            ballVelocityX+=((random.nextInt()%2));
                            hitInfo[0]=figure;
                            hitInfo[1]=5;
                            kickTimer=3;
                            kicked=true;
                        }
                    }
                }

                if (Math.abs(ballY-13-156)<6) {
                    for (int figure=0;figure<playerRodCounts[2];figure++) {
                        if (Math.abs(ballX-playerRodOffset-(176/(playerRodCounts[2]+1))-(figure*176/(playerRodCounts[2]+1)))<10) {
                            ballVelocityY=-6;
                            ballVelocityX=ballX-playerRodOffset-(176/(playerRodCounts[2]+1))-(figure*176/(playerRodCounts[2]+1));
                            ballVelocityX+=((random.nextInt()%2));
                            hitInfo[0]=figure;
                            hitInfo[1]=6;
                            kickTimer=3;
                            kicked=true;
                        }
                    }
                }

                nearestFigure=((ballX-rodOffset)*enemyRodCounts[0])/176;

                if (ballX-rodOffset-((nearestFigure+1)*176/(enemyRodCounts[0]+1))<0) {
                    if (rodOffset>-20) {
                        rodOffset-=(2+(FoosGameScreen.winStreak>>1));
                    }
                } else if (rodOffset<20) {
                    rodOffset+=(2+(FoosGameScreen.winStreak>>1));
                }

                break;

            // Band from the player's rod at y 169 to the player's goalkeeper at y 195, a single
            // figure at x 88 plus playerRodOffset.
            case 6:
                if (Math.abs(ballY-13-156)<6) {
                    for (int figure=0;figure<playerRodCounts[2];figure++) {
                        if (Math.abs(ballX-playerRodOffset-(176/(playerRodCounts[2]+1))-(figure*176/(playerRodCounts[2]+1)))<10) {
                            ballVelocityY=-6;
                            ballVelocityX=ballX-playerRodOffset-(176/(playerRodCounts[2]+1))-(figure*176/(playerRodCounts[2]+1));
                            ballVelocityX+=((random.nextInt()%2));
                            hitInfo[0]=figure;
                            hitInfo[1]=6;
                            kickTimer=3;
                            kicked=true;
                        }
                    }
                }

                if (Math.abs(ballY-13-182)<6) {
                    if (Math.abs(ballX-playerRodOffset-88)<10) {
                        ballVelocityY=-6;
                        ballVelocityX=ballX-playerRodOffset-88;
                        ballVelocityX+=((random.nextInt()%2));
                        hitInfo[0]=0;
                        hitInfo[1]=7;
                        kickTimer=3;
                        kicked=true;
                    }
                }

                nearestFigure=((ballX-rodOffset)*enemyRodCounts[0])/176;

                if (ballX-rodOffset-((nearestFigure+1)*176/(enemyRodCounts[0]+1))<0) {
                    if (rodOffset>-20) {
                        rodOffset-=(2+(FoosGameScreen.winStreak>>1));
                    }
                } else if (rodOffset<20) {
                    rodOffset+=(2+(FoosGameScreen.winStreak>>1));
                }

                break;
        }

        // kick.mid is loaded only when no Player is held. It is played through stop(), prefetch()
        // and start() whenever kicked is set, and only reset() clears kicked.
        if (FoosGameScreen.soundOn) {
            if (player==null) {
                player=DigitRenderer.loadMidi("/sound/kick.mid");
            }

            if (kicked) {
                try {
                    player.stop();
                    player.prefetch();
                    player.start();
                } catch (MediaException x) {
                    x.printStackTrace();
                }
            }
        }

        // regular playing time is 90 seconds
        if (elapsed>=90000) {
            // First time past 90 s only: timeOverPending tells the screen to show the full-time
            // state, then this thread waits for wake().
            if (!extraTime) {
                timeOverPending=true;

                synchronized (this) {
                    try {
                        wait();
                    } catch (InterruptedException x2) {
                        x2.printStackTrace();
                    }
                }

                extraTime=true;
            }

            // A decided score ends the match and adds leftGoals to score. Because elapsed stays
            // past 90000, this also ends golden-goal play at its first goal.
            if (leftGoals!=rightGoals) {
                FoosGameScreen.matchOver=true;
                score+=leftGoals;
            } else if (!resumed) {
                goldenGoalPending=true;

                synchronized (this) {
                    try {
                        wait();
                    } catch (InterruptedException x3) {
                        x3.printStackTrace();
                    }
                }

                resetBall();
                resumed=true;
            }
        }

    }

    /**
     * Releases the loop thread from a wait() in updateBall. notify() requires holding the monitor,
     * hence the synchronized block. When no thread is waiting, the call has no effect.
     */
    public final void wake() {

        synchronized (this) {
            notify();
        }

    }

    /**
     * Clears the held key only if it is the one released, so releasing another key leaves rod
     * movement unchanged.
     */
    public final void releaseKey(int key) {
        if (command==key) {
            command=0;
        }
    }

    /**
     * Sets matchOver so run() stops at its loop test, clears paused, and wakes a thread blocked in
     * wait().
     */
    public final void stopGame() {
        FoosGameScreen.matchOver=true;
        FoosGameScreen.paused=false;
        wake();
    }

    /**
     * Stores the key that moveRod reads; a new press replaces the previous one.
     */
    public final void setKey(int key) {
        command=key;
    }

    /**
     * Prepares a new match and must run before run(). It creates hitInfo and picks enemyRodCounts,
     * which updateBall reads, restarts the clock, and clears the goal counts, rod offsets and all
     * phase flags.
     */
    public final void reset() {
        lastTime=System.currentTimeMillis();
        FoosGameScreen.matchOver=false;
        elapsed=0;
        hitInfo=new int[2];
        hitInfo[0]=-1;
        hitInfo[1]=-1;
        kickTimer=0;
        leftGoals=0;
        rightGoals=0;
        rodOffset=0;
        playerRodOffset=0;
        extraTime=false;
        timeOverPending=false;
        goldenGoalPending=false;
        resumed=false;
        kicked=false;
        goalScored=false;
        // random.nextInt()&1 is always 0 or 1, a valid row of ROD_LAYOUTS.
        enemyRodCounts=ROD_LAYOUTS[(random.nextInt()&1)];
        resetBall();
    }

    /**
     * Puts the ball at the centre, (88, 104), heading up or down at 6 px per tick, and plays the
     * kick sound from a fresh kick.mid Player.
     */
    private void resetBall() {
        ballX=88;
        ballY=104;
        ballVelocityY=((random.nextInt()&1)==1?6:-6);

        // Masking the sign bit makes the value non-negative, so %9 yields 0 to 8 and every case
        // can be reached. vx ends up as one of 0, ±2, ±4, ±6 or ±8.
        switch (((random.nextInt())&0x7FFFFFFF)%9) {

            case 0:
                ballVelocityX=0;

                break;

            case 1:
                ballVelocityX=2;

                break;

            case 2:
                ballVelocityX=-2;

                break;

            case 3:
                ballVelocityX=4;

                break;

            case 4:
                ballVelocityX=-4;

                break;

            case 5:
                ballVelocityX=6;

                break;

            case 6:
                ballVelocityX=-6;

                break;

            case 7:
                ballVelocityX=8;

                break;

            case 8:
                ballVelocityX=-8;

                break;
        }

        if (FoosGameScreen.soundOn) {
            if (player!=null) {
                player.close();
                player=null;
            }

            // The old Player is closed first so only one stays open; a null result skips the
            // sound.
            player=DigitRenderer.loadMidi("/sound/kick.mid");

            if (player!=null) {
                try {
                    player.stop();
                    player.start();
                    return;
                } catch (MediaException x) {
                    x.printStackTrace();
                }
            }
        }

    }

    /**
     * Moves the player's rods 4 px per 50 ms tick while LEFT or RIGHT is held, limited near ±20 px.
     */
    private void moveRod() {
        if (command==Canvas.LEFT) {
            // The limit is tested before the 4 px step, and 4 divides 20, so the offset moves
            // through 0, ±4 and so on, stopping exactly at ±20.
            if (playerRodOffset>-20) {
                playerRodOffset-=4;
            }
        } else if (command==Canvas.RIGHT) {
            if (playerRodOffset<20) {
                playerRodOffset+=4;
            }
        }
    }
}
