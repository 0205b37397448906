package lanleto;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

/**
 * The five languages: 0 English, 1 Deutsch, 2 Francais, 3 Espanol, 4 Italiano. Each has a text
 * file, /lang/n.txt, with text id n on line n.
 */
final class Language {

    static final int COUNT = 5;
    static int current;
    private static final String[][] lines = new String[COUNT][];

    private Language() {
    }

    public static void select(int lang) {
        if (lang >= 0 && lang < COUNT) {
            current = lang;
        }
    }

    /**
     * Text id of language lang, appended to buf, or to a new buffer when buf is null.
     */
    public static TextBuffer getName(int lang, int id, TextBuffer buf) {
        String[] texts = read(lang);
        String text = id >= 0 && id < texts.length ? texts[id] : "";
        if (buf == null) {
            return new TextBuffer(text);
        }
        return buf.append(text);
    }

    private static synchronized String[] read(int lang) {
        if (lines[lang] == null) {
            lines[lang] = readLines("/lang/" + lang + ".txt");
        }
        return lines[lang];
    }

    /**
     * The lines of a UTF-8 resource; none when it is missing.
     */
    static String[] readLines(String path) {
        Vector read = new Vector();
        try {
            Reader reader = new InputStreamReader(Language.class.getResourceAsStream(path), "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            while ((c = reader.read()) != -1) {
                if (c == '\n') {
                    read.addElement(line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            reader.close();
        } catch (Exception e) {
            // A missing file reads as no lines.
        }
        String[] result = new String[read.size()];
        read.copyInto(result);
        return result;
    }
}
