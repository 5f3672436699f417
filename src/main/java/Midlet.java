/*
 * Runs the game's MIDlet lifecycle with one GameCanvas and at most one GameLoop. The first
 * startApp only builds the loop; later startApp calls and pauseApp forward show and hide
 * notifications to the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
	private GameCanvas gameScreen = new GameCanvas();

	private boolean started;

	private GameLoop gameLoop = null;

	public static Midlet instance;

	public Midlet() {
		instance = this;
		
		started = true;
	}

	private void createGameLoop() {
		if (gameLoop == null) {
			gameLoop = new GameLoop(this, gameScreen);
		}
	}

	public void showGame() {
		gameScreen.startGameThread();

		// started is true until the first showGame, so the canvas is set as the current display
		// once and later calls only notify it.
		if (started) {
			Display.getDisplay(this).setCurrent(gameScreen);
			started = false;
		} else {
			gameScreen.showNotify();
		}
	}

	public void startApp() {
		// On the first startApp gameLoop is still null, so showGame is skipped; after a pause it
		// resumes the game.
		if (gameLoop != null) {
			showGame();
		}
		createGameLoop();
	}

	public void pauseApp() {
		gameScreen.hideNotify();
	}

	public void destroyApp(boolean unconditional) {
		Display.getDisplay(this).setCurrent(null);
	}

	public void exitGame() {
		destroyApp(true);
		notifyDestroyed();
	}
	
	public void openWebsite(){
		try {
			platformRequest("http://3g.portal.example");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
