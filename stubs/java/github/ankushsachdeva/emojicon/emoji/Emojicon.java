// Stand-in for emojicon's Emojicon: one emoji and its text.
package github.ankushsachdeva.emojicon.emoji;

public class Emojicon {
	private final String mEmoji;

	private Emojicon(String emoji) {
		mEmoji = emoji;
	}

	public static Emojicon fromCodePoint(int codePoint) {
		return new Emojicon(new String(Character.toChars(codePoint)));
	}

	public String getEmoji() {
		return mEmoji;
	}
}
