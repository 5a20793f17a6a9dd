/*
 * Runs the MIDlet lifecycle. The first startApp creates the splash canvas and queues run with
 * callSerially, so the splash starts only after the pending display change. buildGame and showGame
 * create the Screen, load through init and start the Screen's thread. destroyApp only clears
 * Screen.running.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The first startApp shows the splash; when the splash thread ends it calls buildGame and showGame, which
 * build the game and start its frame loop. Later startApp calls only show the game again.
 */
public final class CMidlet extends MIDlet implements Runnable {
    private GameCanvas splash;
    private Screen screen;

    protected void startApp() {
        if (this.splash == null) {
            this.splash = new GameCanvas(this);
            // The splash thread counts only frames where the splash is shown, and it does not
            // see a later show, so it starts after the show that setCurrent queued.
            Display.getDisplay(this).callSerially(this);
            return;
        }
        // A later start shows whatever GameCanvas.currentDisplayable returns, not the screen
        // field.
        Display.getDisplay(this).setCurrent(GameCanvas.currentDisplayable());
    }

    public void run() {
        this.splash.startSplash();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        Screen.running = false;
    }

    /**
     * Builds the game: the logic object, the Screen that runs it, then the loading in init.
     */
    public void buildGame() {
        GameCanvas game = new GameCanvas();
        this.screen = new Screen(this, game);
        // init runs last, once the Screen that holds the game exists.
        game.init();
    }

    public void showGame() {
        Display.getDisplay(this).setCurrent(this.screen);
        // The Screen is made current before its thread starts, and every call starts a new thread.
        new Thread(this.screen).start();
    }
}
