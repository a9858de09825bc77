/*
 * MIDlet entry point that creates the canvas, loop thread and game controller and wires their
 * references to each other on the first startApp. It then starts the loop thread and enters state
 * 0; every later startApp call only shows the canvas again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
	public static GameMidlet instance;

	public RaceCanvas screen = new RaceCanvas();

	public RaceLoop gameThread = new RaceLoop();

	public RaceGame controller = new RaceGame();

	private boolean started = true;

	public GameMidlet() {
		instance = this;
	}

	public final void startApp() {
		if (started) {
			controller.canvas = screen;
			controller.view = gameThread;
			controller.midlet = this;
			screen.game = controller;
			screen.controller = gameThread;
			gameThread.state = controller;
			gameThread.canvas = screen;
			gameThread.start();
			// Cleared so that a resume does not start the same thread twice, which Java rejects
			// with IllegalThreadStateException.
			started = false;
			controller.goTo(0);
		}
		Display.getDisplay(this).setCurrent(screen);
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
	}

	public static final void exit() {
		instance.notifyDestroyed();
	}
}
