import org.microemu.app.Headless;

/** Starts GameMidlet once in MicroEmulator (headless, in-memory RMS) and presses its keys. */
public final class Phone {
	// raw key codes of MicroEmulator's default device
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7;

	public static GameMidlet midlet;
	public static RaceGame game;
	public static RaceLoop loop;
	public static RaceCanvas screen;

	public static synchronized void start() throws Exception {
		// All test classes share one MIDlet per JVM; later calls return at once, so each test sets
		// the state it needs.
		if (midlet != null) {
			return;
		}
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "GameMidlet" });
		// Waits up to 5 s for the MIDlet and its first state 0.
		for (int i = 0; i < 100 && (GameMidlet.instance == null || GameMidlet.instance.controller.gameState != 0); i++) {
			Thread.sleep(50);
		}
		midlet = GameMidlet.instance;
		game = midlet.controller;
		loop = midlet.gameThread;
		screen = midlet.screen;
	}

	/** From the splash: a new game with the default name and the first horse, up to the office (17). */
	public static void toOffice() throws Exception {
		start();
		waitFor(1, 5000);
		press(FIRE);
		press(FIRE);
		press(FIRE);
		// OK keeps the default name Alex.
		loop.commandAction(game.okCommand, game.nameBox);
		// First origin, then Game Start reaches the office.
		press(FIRE);
		press(FIRE);
	}

	/** toOffice, then the first story message closed. */
	public static void toOfficeMessageClosed() throws Exception {
		toOffice();
		press(FIRE);
	}

	public static void press(int key) {
		screen.keyPressed(key);
	}

	public static void press(int key, int times) {
		for (int i = 0; i < times; i++) {
			press(key);
		}
	}

	/** Waits up to ms for the game to reach state s. */
	public static boolean waitFor(int s, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		// A locked game counts as not yet there.
		while ((game.gameState != s || game.isLocked) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		return game.gameState == s;
	}
}
