package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.text.Normalizer;
import java.util.Vector;

/**
 * The word filter that chat, names and menus run player text through. The forbidden words come
 * from _sys/ngword.txt, one a line; a missing file filters nothing.
 */
public class TextFilter {
    public static TextFilter instance = new TextFilter();

    /** Forbidden words, already normalized. */
    String[] words;

    TextFilter() {
        this.words = new String[0];
    }

    public TextFilter(FileSystem fs) {
        Vector list = new Vector();
        try {
            InputStream in = fs.openStream("_sys/ngword.txt");
            if (in != null) {
                LineReader reader = StreamUtils.createReader(in);
                try {
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        String word = normalize(line).trim();
                        if (word.length() > 0) {
                            list.addElement(word);
                        }
                    }
                } finally {
                    reader.close();
                }
            }
        } catch (IOException e) {
            GameLog.printError("ng_load_err", e);
        }
        this.words = new String[list.size()];
        list.copyInto(this.words);
    }

    /** Each forbidden word in the text (any case) is covered with as many '*'. */
    public String filter(String text) {
        StringBuffer out = new StringBuffer(text);
        String lower = text.toLowerCase();
        if (lower.length() != text.length()) {
            lower = text;
        }
        for (int i = 0; i < this.words.length; i++) {
            String word = this.words[i].toLowerCase();
            for (int at = lower.indexOf(word); at >= 0; at = lower.indexOf(word, at + word.length())) {
                for (int k = at; k < at + word.length(); k++) {
                    out.setCharAt(k, '*');
                }
            }
        }
        return out.toString();
    }

    /** Full-width letters and digits become plain ones, half-width kana full-width (NFKC). */
    public static String normalize(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFKC);
    }

    /** Drops leading and trailing spaces, the full-width space included. */
    public static String trimSpaces(String text) {
        int start = 0;
        int end = text.length();
        while (start < end && isSpace(text.charAt(start))) {
            start++;
        }
        while (end > start && isSpace(text.charAt(end - 1))) {
            end--;
        }
        return text.substring(start, end);
    }

    private static boolean isSpace(char c) {
        return c == ' ' || c == '\u3000' || c == '\t';
    }

    /** Removes control characters and every character the game's charset cannot carry. */
    public static String sanitize(String text) {
        CharsetEncoder encoder = Charset.forName(StreamUtils.charset).newEncoder();
        StringBuffer out = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!Character.isISOControl(c) && !Character.isSurrogate(c) && encoder.canEncode(c)) {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** True when the text holds a forbidden word. */
    public static boolean isFiltered(String text) {
        return !instance.filter(text).equals(text);
    }

    /** True when the text is not empty and holds no forbidden word. */
    public static boolean isAllowed(String text) {
        return trimSpaces(text).length() > 0 && !isFiltered(text);
    }

    /** A player's line goes into the chat log as one line: its line breaks become spaces. */
    public static String wrap(String text) {
        return text.replace("\r\n", " ").replace('\n', ' ').replace('\r', ' ');
    }
}
