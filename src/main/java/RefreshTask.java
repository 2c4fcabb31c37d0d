import java.util.TimerTask;

/**
 * Repaints the canvas on each run; GameCanvasBase schedules it every 80 ms, so the loading bar,
 * the match frames and the game loop's wake-ups advance with these paints.
 */
public final class RefreshTask extends TimerTask {
    private final GameCanvasBase canvas;

    public RefreshTask(GameCanvasBase canvas) {
        this.canvas = canvas;
    }

    public void run() {
        // Only asks for a repaint; the paint itself runs later on the event thread.
        canvas.repaint();
    }
}
