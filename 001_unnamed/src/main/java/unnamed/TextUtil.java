package unnamed;

import com.oz.mobile.libraries.application.MobileClient;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * String helpers, application properties, the stored-password encoding, the link markup read by
 * EmailAccounts.wrapText, and the icons and skin images.
 *
 * An icon id is 0x1DNNFC: D indexes the resource directories, NN the resource names given to
 * putIcons, and the low byte is (frame count << 4 | frame) of a horizontal strip, 0 for the whole
 * image. The image of an id is /dir/name.png.
 */
public final class TextUtil {

	private static String[] iconDirs = new String[0];
	private static String[] iconNames = new String[0];
	private static int skinDir;
	private static String skinName;
	private static Hashtable images = new Hashtable();

	private TextUtil() {
	}

	public static final boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}

	public static final String getAppPropertyOr(String name, String fallback) {
		String value = MobileClient.midlet == null ? null : MobileClient.midlet.getAppProperty(name);
		return value == null ? fallback : value;
	}

	public static final String[] splitSemicolon(String text) {
		return split(text, ';', false);
	}

	/**
	 * Splits text at each separator. With keepSeparator each part keeps the separator that ends
	 * it (so wrapped words keep their spaces); without, the separators are dropped. Returns null
	 * for null text or when no part is left.
	 */
	public static final String[] split(String text, char separator, boolean keepSeparator) {
		if (text == null) {
			return null;
		}
		Vector parts = new Vector();
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf(separator, start);
			if (end < 0) {
				end = text.length();
			}
			parts.addElement(text.substring(start, keepSeparator && end < text.length() ? end + 1 : end));
			start = end + 1;
		}
		if (!keepSeparator && text.length() > 0 && text.charAt(text.length() - 1) == separator) {
			parts.addElement("");
		}
		if (parts.size() == 0) {
			return null;
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/** Joins the parts with the separator; with skipEmpty null and empty parts are left out. */
	public static final String join(String[] parts, char separator, boolean skipEmpty) {
		StringBuffer buffer = new StringBuffer();
		if (parts != null) {
			for (int i = 0; i < parts.length; i++) {
				if (skipEmpty && isEmpty(parts[i])) {
					continue;
				}
				if (buffer.length() > 0) {
					buffer.append(separator);
				}
				buffer.append(parts[i] == null ? "" : parts[i]);
			}
		}
		return buffer.toString();
	}

	/** The non-null values in their first order, each once. */
	public static final Vector toUniqueVector(String[] values) {
		Vector unique = new Vector();
		if (values != null) {
			for (int i = 0; i < values.length; i++) {
				if (values[i] != null && !unique.contains(values[i])) {
					unique.addElement(values[i]);
				}
			}
		}
		return unique;
	}

	public static final String replaceChar(char from, char to, String text) {
		return text == null ? null : text.replace(from, to);
	}

	public static final String decodeUtf8(byte[] data, int offset, int length) {
		try {
			return new String(data, offset, length, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			return new String(data, offset, length);
		}
	}

	/**
	 * Encodes a stored password: each char is XORed with the next value of a pseudo-random
	 * sequence seeded from the whole key, and written as four hex digits.
	 */
	public static final String scramble(String key, String text) {
		StringBuffer out = new StringBuffer(text.length() * 4);
		int seed = key.hashCode();
		for (int i = 0; i < text.length(); i++) {
			seed = seed * 1103515245 + 12345;
			int c = (text.charAt(i) ^ (seed >>> 16)) & 0xFFFF;
			out.append(Integer.toHexString(c | 0x10000).substring(1));
		}
		return out.toString();
	}

	/** Reverses scramble; throws on text that scramble did not write. */
	public static final String unscramble(String key, String text) {
		if (text.length() % 4 != 0) {
			throw new IllegalArgumentException();
		}
		StringBuffer out = new StringBuffer(text.length() / 4);
		int seed = key.hashCode();
		for (int i = 0; i < text.length() / 4; i++) {
			seed = seed * 1103515245 + 12345;
			int c = Integer.parseInt(text.substring(i * 4, i * 4 + 4), 16);
			out.append((char) ((c ^ (seed >>> 16)) & 0xFFFF));
		}
		return out.toString();
	}

	/*
	 * Link markup: a code char (U+E001 mail, U+E002 web, U+E003 plain text, U+E005 phone, U+E009
	 * line break) and one argument char start each run; the run's text follows up to the next code.
	 */

	public static final void appendCode(StringBuffer buffer, char code, short argument) {
		buffer.append(code).append((char) argument);
	}

	private static boolean isCode(char c) {
		return c >= '\ue000' && c <= '\ue0ff';
	}

	/**
	 * Reads the run at pos: its code into code[0] (0 for text before the first code), its argument
	 * into argument[0] and its text into buffer, which is cleared first. Returns the position of
	 * the next run.
	 */
	public static final int readTag(char[] chars, int pos, int length, StringBuffer buffer, char[] code,
			short[] argument) {
		buffer.setLength(0);
		code[0] = 0;
		argument[0] = 0;
		if (pos < length && isCode(chars[pos])) {
			code[0] = chars[pos++];
			if (pos < length) {
				argument[0] = (short) chars[pos++];
			}
		}
		while (pos < length && !isCode(chars[pos])) {
			buffer.append(chars[pos++]);
		}
		return pos;
	}

	/**
	 * Marks the mail addresses, web addresses and phone numbers in the text as runs of their own,
	 * and line breaks as break codes; the other text goes in plain runs.
	 */
	public static final String linkify(char[] chars) {
		StringBuffer out = new StringBuffer(chars.length + 16);
		StringBuffer plain = new StringBuffer();
		int pos = 0;
		while (pos < chars.length) {
			char c = chars[pos];
			if (c == '\n') {
				flushPlain(out, plain);
				// The break is a run of its own: the text after it starts a plain run (\ue003).
				appendCode(out, '\ue009', (short) 0);
				appendCode(out, '\ue003', (short) 0);
				pos++;
				continue;
			}
			if (c == ' ' || c == '\t' || c == '\r') {
				plain.append(c == '\r' ? ' ' : c);
				pos++;
				continue;
			}
			int end = pos;
			while (end < chars.length && chars[end] != ' ' && chars[end] != '\t' && chars[end] != '\n'
					&& chars[end] != '\r') {
				end++;
			}
			String word = new String(chars, pos, end - pos);
			char kind = linkKind(word);
			if (kind == 0) {
				plain.append(word);
			} else {
				flushPlain(out, plain);
				appendCode(out, kind, (short) 0);
				out.append(word);
				appendCode(out, '\ue003', (short) 0);
			}
			pos = end;
		}
		flushPlain(out, plain);
		return out.toString();
	}

	private static void flushPlain(StringBuffer out, StringBuffer plain) {
		if (plain.length() > 0) {
			out.append(plain);
			plain.setLength(0);
		}
	}

	private static char linkKind(String word) {
		String lower = word.toLowerCase();
		if (lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("www.")) {
			return '\ue002';
		}
		int at = word.indexOf('@');
		if (at > 0 && word.indexOf('.', at) > at + 1) {
			return '\ue001';
		}
		int digits = 0;
		for (int i = 0; i < word.length(); i++) {
			char c = word.charAt(i);
			if (c >= '0' && c <= '9') {
				digits++;
			} else if (c != '+' && c != '-' || c == '+' && i > 0) {
				return 0;
			}
		}
		return digits >= 7 ? '\ue005' : 0;
	}

	/*
	 * Icons and skins.
	 */

	/** Registers the resource directories (dirs true) or the resource names of an application. */
	public static final void putIcons(String application, boolean dirs, String[] entries) {
		if (dirs) {
			iconDirs = entries;
		} else {
			iconNames = entries;
		}
	}

	/** Registers the skin of an application and the directory its images are in. */
	public static final void registerSkin(String application, int directory, String skin) {
		skinDir = directory;
		skinName = skin;
	}

	public static final void setSkin(String skin) {
		if (!isEmpty(skin) && !skin.equals(skinName)) {
			skinName = skin;
			clearImageCache(-1, false);
		}
	}

	/** The path of a resource directory, with its slashes. */
	public static final String getIconPath(int directory) {
		return new StringBuffer().append('/').append(iconDirs[directory]).append('/').toString();
	}

	/** Drops the cached image of an id, or every cached image for id -1. */
	public static final void clearImageCache(int id, boolean collect) {
		if (id == -1) {
			images.clear();
		} else {
			images.remove(new Integer(id));
		}
		if (collect) {
			System.gc();
		}
	}

	/** The image of an icon id (one frame for a framed id). */
	public static final Image getIcon(int id) {
		Integer key = new Integer(id);
		Image image = (Image) images.get(key);
		if (image == null) {
			Image strip = loadImage(getIconPath((id >> 16) & 0xF) + iconNames[(id >> 8) & 0xFF] + ".png");
			int count = (id >> 4) & 0xF;
			if (count > 1) {
				int w = strip.getWidth() / count;
				image = Image.createImage(strip, (id & 0xF) * w, 0, w, strip.getHeight(), 0);
			} else {
				image = strip;
			}
			images.put(key, image);
		}
		return image;
	}

	/** An image of the current skin, /dir/skin/name.png. */
	public static final Image getSkinImage(String name) {
		String path = new StringBuffer(getIconPath(skinDir)).append(skinName).append('/').append(name).append(".png")
				.toString();
		Image image = (Image) images.get(path);
		if (image == null) {
			images.put(path, image = loadImage(path));
		}
		return image;
	}

	private static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (java.io.IOException e) {
			throw new RuntimeException(path);
		}
	}

	/** Draws one frame of a strip of count frames at the origin, clipped to w x h (-1: the frame's own size). */
	public static final void drawIconFrame(int id, Graphics g, int count, int frame, int anchor, int w, int h) {
		drawFrame(getIcon(id), g, count, frame, anchor, w, h);
	}

	public static final void drawSkinFrame(String name, Graphics g, int count, int frame, int anchor, int w, int h,
			boolean fit) {
		drawFrame(getSkinImage(name), g, count, frame, anchor, w, h);
	}

	private static void drawFrame(Image image, Graphics g, int count, int frame, int anchor, int w, int h) {
		int frameWidth = image.getWidth() / Math.max(count, 1);
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		g.clipRect(0, 0, w < 0 ? frameWidth : w, h < 0 ? image.getHeight() : h);
		g.drawImage(image, -frame * frameWidth, 0, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipW, clipH);
	}
}
