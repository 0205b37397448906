/*
 * Growable char buffer that appends chars, strings, ints and other buffers, and builds new text
 * from a template by substituting numbered arguments.
 */
package lanleto;

/**
 * A reusable char buffer. format replaces %0, %1... with its arguments.
 */
final class TextBuffer {

    private char[] chars;
    private int length;

    public TextBuffer(int capacity) {
        this.chars = new char[capacity];
    }

    public TextBuffer(String text) {
        this(text.length() + 16);
        this.append(text);
    }

    public void setLength(int length) {
        // Lengthening exposes chars that append never wrote there, which may be zeros or leftovers
        // from earlier text.
        this.ensure(length);
        this.length = length;
    }

    private void ensure(int capacity) {
        if (capacity > this.chars.length) {
            // The array at least doubles, so runs of single-char appends copy it only a few times,
            // and only the used length is copied.
            char[] grown = new char[Math.max(capacity, this.chars.length * 2)];
            System.arraycopy(this.chars, 0, grown, 0, this.length);
            this.chars = grown;
        }
    }

    public TextBuffer append(char c) {
        this.ensure(this.length + 1);
        this.chars[this.length++] = c;
        return this;
    }

    public TextBuffer append(String text) {
        for (int i = 0; i < text.length(); ++i) {
            this.append(text.charAt(i));
        }
        return this;
    }

    public TextBuffer append(TextBuffer text) {
        this.ensure(this.length + text.length);
        System.arraycopy(text.chars, 0, this.chars, this.length, text.length);
        this.length += text.length;
        return this;
    }

    public TextBuffer append(int value) {
        return this.append(String.valueOf(value));
    }

    /**
     * Returns a new buffer: this template with %n replaced by args[n].
     */
    public TextBuffer format(TextBuffer[] args) {
        TextBuffer out = new TextBuffer(this.length + 32);
        for (int i = 0; i < this.length; ++i) {
            char c = this.chars[i];
            // Only a single digit after % is an index, and only when args has that many entries:
            // with args "a" and "b", "%1 of %0" gives "b of a", while "%5" and "%a" stay as
            // written.
            if (c == '%' && i + 1 < this.length && this.chars[i + 1] >= '0' && this.chars[i + 1] <= '9'
                    && this.chars[i + 1] - '0' < args.length) {
                out.append(args[this.chars[++i] - '0']);
            } else {
                out.append(c);
            }
        }
        return out;
    }

    public TextBuffer format(int value) {
        return this.format(new TextBuffer[]{new TextBuffer(12).append(value)});
    }

    public String toString() {
        return new String(this.chars, 0, this.length);
    }
}
