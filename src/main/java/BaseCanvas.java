import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Base class of RaceCanvas: screen size, repaint timer, the image pack, fonts,
 * key codes, text drawing and scrolling, and the resource and RMS helpers.
 */
public abstract class BaseCanvas extends Canvas {
	// Keypad keys pass through mapKey unchanged; 2/4/5/6/8 double as directions and fire.
	public static final int KEY_NUM_0 = KEY_NUM0;
	public static final int KEY_NUM_1 = KEY_NUM1;
	public static final int KEY_UP = KEY_NUM2;
	public static final int KEY_NUM_3 = KEY_NUM3;
	public static final int KEY_LEFT = KEY_NUM4;
	public static final int KEY_FIRE = KEY_NUM5;
	public static final int KEY_RIGHT = KEY_NUM6;
	public static final int KEY_NUM_7 = KEY_NUM7;
	public static final int KEY_DOWN = KEY_NUM8;
	public static final int KEY_NUM_9 = KEY_NUM9;
	public static final int KEY_EXTRA = KEY_STAR;
	public static final int KEY_SKIP = KEY_POUND;
	// Joystick and soft keys get codes of their own.
	public static final int KEY_UP_ALT = 1001;
	public static final int KEY_DOWN_ALT = 1002;
	public static final int KEY_LEFT_ALT = 1003;
	public static final int KEY_RIGHT_ALT = 1004;
	public static final int KEY_SELECT = 1005;
	public static final int KEY_OK = 1006;
	public static final int KEY_ACTION = 1007;
	public static final int KEY_BACK = 1008;

	public static int width;
	public static int height;
	/** Length of the note lane: the x of the hit line. */
	public static int trackWidth;
	public static final int frameMillis = 100;

	/** Text scroll: first shown line, total lines and lines that fit, of the last box drawn. */
	public static int scrollTop;
	public static int lineCount;
	public static int visibleLines;

	public Image[] images = new Image[111];
	public boolean busy = false;
	public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

	private byte[][] imageData = new byte[0][];

	public BaseCanvas() {
		setFullScreenMode(true);
		width = getWidth();
		height = getHeight();
		trackWidth = width - 18;
		// Repaints every frameMillis on the timer's thread, whether or not anything changed.
		new Timer().schedule(new TimerTask() {
			public void run() {
				repaint();
			}
		}, frameMillis, frameMillis);
	}

	protected void paint(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, width, height);
		drawScreen(g);
	}

	public abstract void drawScreen(Graphics g);

	public int mapKey(int raw) {
		// Keypad codes and 1001 to 1008 come back as they are, so mapping an already mapped key
		// changes nothing.
		if ((raw >= KEY_NUM0 && raw <= KEY_NUM9) || raw == KEY_STAR || raw == KEY_POUND
				|| (raw >= KEY_UP_ALT && raw <= KEY_BACK)) {
			return raw;
		}
		// Checked before getGameAction, so these raw codes always give select or back, whatever
		// game action the device gives them.
		if (raw == -6 || raw == -5) {
			return KEY_SELECT;
		}
		if (raw == -7) {
			return KEY_BACK;
		}
		int action = 0;
		// getGameAction throws IllegalArgumentException for a code that is no valid key; action
		// then stays 0 and the key maps to 0.
		try {
			action = getGameAction(raw);
		} catch (IllegalArgumentException e) {
		}
		switch (action) {
		case UP:
			return KEY_UP_ALT;
		case DOWN:
			return KEY_DOWN_ALT;
		case LEFT:
			return KEY_LEFT_ALT;
		case RIGHT:
			return KEY_RIGHT_ALT;
		case FIRE:
			return KEY_SELECT;
		}
		return 0;
	}

	/** One line of text in colour c2 with a 1-pixel outline in colour c1. */
	public void drawText(Graphics g, String s, int x, int y, int anchor, int c1, int c2) {
		// Outline at the four one-pixel offsets first, then the text on top, so c2 stays whole.
		g.setColor(c1);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(c2);
		g.drawString(s, x, y, anchor);
	}

	public void drawText(Graphics g, String s, int x, int y, int w, int h, boolean a) {
		drawText(g, s, x, y, w, h, a, false);
	}

	/** Word-wrapped text in the box (x, y, w, h), scrolled by scrollTop; centre centres each line. */
	public void drawText(Graphics g, String s, int x, int y, int w, int h, boolean a, boolean centre) {
		Font f = g.getFont();
		Vector lines = wrap(s, f, w);
		lineCount = lines.size();
		// At least one line, even when h is lower than the font.
		visibleLines = Math.max(1, h / f.getHeight());
		int first = Math.min(scrollTop, Math.max(0, lineCount - visibleLines));
		for (int i = 0; i < visibleLines && first + i < lineCount; i++) {
			String line = (String) lines.elementAt(first + i);
			int ly = y + i * f.getHeight();
			if (centre) {
				g.drawString(line, x + w / 2, ly, Graphics.TOP | Graphics.HCENTER);
			} else {
				g.drawString(line, x, ly, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * With w 30 and 6-pixel chars, "ab cd ef" gives "ab cd" and "ef"; a newline always ends a
	 * line.
	 */
	private static Vector wrap(String s, Font f, int w) {
		Vector lines = new Vector();
		int n = s.length();
		int start = 0;
		while (start < n) {
			int end = start;
			int space = -1;
			int lineWidth = 0;
			while (end < n && s.charAt(end) != '\n') {
				lineWidth += f.charWidth(s.charAt(end));
				// end > start keeps at least one char per line, so a char wider than w still gets
				// a line and the loop advances.
				if (lineWidth > w && end > start) {
					break;
				}
				if (s.charAt(end) == ' ') {
					space = end;
				}
				end++;
			}
			// A break inside a word moves back to its last space; with no space after start the
			// word is cut at the width.
			if (end < n && s.charAt(end) != '\n' && s.charAt(end) != ' ' && space > start) {
				end = space;
			}
			lines.addElement(s.substring(start, end));
			start = end;
			// Only the one newline or space at the break is dropped; a second one starts the next
			// line.
			if (start < n && (s.charAt(start) == '\n' || s.charAt(start) == ' ')) {
				start++;
			}
		}
		return lines;
	}

	private static void scroll(int lines) {
		// Uses the counts of the last box drawn; fewer lines than fit gives a negative limit, set
		// to 0 below.
		scrollTop = Math.min(scrollTop + lines, lineCount - visibleLines);
		if (scrollTop < 0) {
			scrollTop = 0;
		}
	}

	public static void resetScroll() {
		scrollTop = 0;
	}

	public void scrollUp() {
		scroll(-1);
	}

	public void scrollDown() {
		scroll(1);
	}

	public void prevItem() {
		scroll(-visibleLines);
	}

	public void nextItem() {
		scroll(visibleLines);
	}

	public void onComment() {
		scroll(visibleLines);
	}

	/** Draws the part (sx, sy, w, h) of img; a part outside the image draws nothing. */
	public void drawImageRegion(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h, int anchor) {
		// drawRegion rejects a source area outside the image with an exception; this check draws
		// nothing instead.
		if (w <= 0 || h <= 0 || sx < 0 || sy < 0 || sx + w > img.getWidth() || sy + h > img.getHeight()) {
			return;
		}
		g.drawRegion(img, sx, sy, w, h, Sprite.TRANS_NONE, x, y, anchor);
	}

	/** Reads the image packs ("data://res.dat" is the resource /res.dat): int N, then N times int length + PNG bytes. */
	public void loadData(String[] packs) {
		busy = true;
		Vector entries = new Vector();
		for (int p = 0; p < packs.length; p++) {
			String name = packs[p];
			if (name.startsWith("data://")) {
				name = "/" + name.substring(7);
			}
			try {
				// A missing or short pack throws; entries read before that stay, and the next pack
				// still loads.
				DataInputStream in = new DataInputStream(getClass().getResourceAsStream(name));
				int count = in.readInt();
				for (int i = 0; i < count; i++) {
					byte[] data = new byte[in.readInt()];
					in.readFully(data);
					entries.addElement(data);
				}
				in.close();
			} catch (Exception e) {
			}
		}
		imageData = new byte[entries.size()][];
		entries.copyInto(imageData);
		// Grows only, so there are always at least 111 slots.
		if (images.length < imageData.length) {
			images = new Image[imageData.length];
		}
		busy = false;
	}

	/**
	 * Decoded once and kept until loadImages drops it; id must be below the number of pack
	 * entries.
	 */
	public void loadImage(int id) {
		if (images[id] == null) {
			images[id] = Image.createImage(imageData[id], 0, imageData[id].length);
		}
	}

	/** Releases every image not in ids, then loads the listed ones. */
	public void loadImages(int[] ids) {
		busy = true;
		try {
			// Every id must be below images.length.
			boolean[] keep = new boolean[images.length];
			for (int i = 0; i < ids.length; i++) {
				keep[ids[i]] = true;
			}
			for (int i = 0; i < images.length; i++) {
				// Unlisted images go first, so their memory is free before the listed ones decode.
				if (!keep[i]) {
					images[i] = null;
				}
			}
			for (int i = 0; i < ids.length; i++) {
				loadImage(ids[i]);
			}
		} finally {
			busy = false;
		}
	}

	public static byte[] loadBytes(String name) throws IOException {
		InputStream in = BaseCanvas.class.getResourceAsStream(name);
		if (in == null) {
			throw new IOException(name);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	public static boolean hasSave(String store) {
		try {
			// A missing store throws RecordStoreNotFoundException, a RecordStoreException, and
			// counts as no save.
			RecordStore rs = RecordStore.openRecordStore(store, false);
			int records = rs.getNumRecords();
			rs.closeRecordStore();
			return records > 0;
		} catch (RecordStoreException e) {
			return false;
		}
	}

	/** Record recId of the store; a missing or empty record gives an empty array. */
	public static byte[] readSave(String store, int recId) throws RecordStoreException {
		RecordStore rs = RecordStore.openRecordStore(store, false);
		byte[] data = null;
		try {
			// Record ids start at 1. A record with no data gives null and a missing id throws;
			// both end as an empty array.
			data = rs.getRecord(recId);
		} catch (InvalidRecordIDException e) {
		} finally {
			rs.closeRecordStore();
		}
		return data == null ? new byte[0] : data;
	}

	/** Writes record recId, adding empty records first until it exists. */
	public static void writeSave(String store, int recId, byte[] data) throws RecordStoreException {
		RecordStore rs = RecordStore.openRecordStore(store, true);
		try {
			// Fills the gap with empty records: on a new store, recId 2 adds records 1 and 2, then
			// overwrites 2.
			while (rs.getNextRecordID() <= recId) {
				rs.addRecord(new byte[0], 0, 0);
			}
			rs.setRecord(recId, data, 0, data.length);
		} finally {
			rs.closeRecordStore();
		}
	}

	/** Tokens between the delimiters, without a trailing empty token. */
	public static String[] split(String s, String delim) {
		Vector parts = new Vector();
		int start = 0;
		int i;
		// delim must not be empty, or indexOf finds it at start on every pass.
		while ((i = s.indexOf(delim, start)) >= 0) {
			parts.addElement(s.substring(start, i));
			start = i + delim.length();
		}
		// "a,,b," gives "a", "" and "b"; an empty string gives no tokens.
		if (start < s.length()) {
			parts.addElement(s.substring(start));
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}
}
