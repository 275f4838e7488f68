package app.text;

import app.util.HexUtil;

public abstract class TextBytes {
    public static byte[] toBytes(String text) {
        if (text == null) {
            return null;
        }
        // Whitespace-only text returns null, as null input does; other text is tried as hex first.
        if (text.trim().length() > 0) {
            try {
                return HexUtil.hexToBytes(text);
            } catch (Exception ignored) {
                // Not parseable as hex: fall back to the raw bytes
                return text.getBytes();
            }
        }
        return null;
    }
}
