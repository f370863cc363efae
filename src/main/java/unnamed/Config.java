/*
 * Reads key=value text resources into a Hashtable of trimmed strings. loadFile opens a classpath
 * resource and hands it to parseStream, which reads one line per pass, picking single-byte or
 * UTF-16LE text from the first byte and skipping blank lines, lines starting with ';' and lines
 * with no '='. joinValues and fillArray read only entries whose keys are the decimal indices "0",
 * "1" and so on, so a file of numbered lines can serve as a string array.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class Config {

    // assigned nowhere; Screen2 reads them
    public static String platformUrl;
    public static Object configData;

    public Hashtable values;
    private int format; // -1 not yet known, 0 single-byte text, 1 UTF-16LE text

    public Config() {
        this.values = new Hashtable();
        this.format = -1;
    }

    /**
     * Clears the entries and the format on every call, so a Config holds only the last stream
     * parsed; returns true at end of stream and false for a null stream or an IOException.
     */
    private boolean parseStream(final InputStream inputStream) {
        this.values.clear();
        this.format = -1;
        if (inputStream == null) {
            return false;
        }
        try {
            while (true) {
                final StringBuffer sb = new StringBuffer();
                // low holds the first byte of the line, already read; in UTF-16LE mode high is
                // read as its partner byte.
                int low = inputStream.read();
                int high = 0;
                String line;
                readLine:
                {
                    if (low == -1) {
                        line = null;
                    } else {
                        if (this.format == -1) {
                            // a leading 0xFF byte order mark means the text is UTF-16LE
                            if (low == 255) {
                                // Skips the second byte of the two-byte mark, then reads both
                                // bytes of the first character.
                                inputStream.skip(1L);
                                low = inputStream.read();
                                high = inputStream.read();
                                this.format = 1;
                            } else {
                                this.format = 0;
                            }
                        } else if (this.format == 1) {
                            high = inputStream.read();
                        }
                        switch (this.format) {
                            case 0: {
                                while (low != -1) {
                                    // A carriage return ends the line, and skip(1) drops the byte
                                    // after it, expected to be the line feed of a CR LF pair.
                                    if (low == 13) {
                                        inputStream.skip(1L);
                                        break;
                                    }
                                    // Each byte becomes the char with the same code 0–255.
                                    sb.append((char) low);
                                    low = inputStream.read();
                                }
                                break;
                            }
                            case 1: {
                                while (low != -1 && high != -1) {
                                    // In UTF-16LE a carriage return is the pair 13, 0; skip(2)
                                    // drops the two-byte line feed that follows.
                                    if (low == 13 && high == 0) {
                                        inputStream.skip(2L);
                                        break;
                                    }
                                    // Low byte first: the bytes 0x41 0x00 give 'A'.
                                    sb.append((char) ((low & 0xFF) | (high & 0xFF) << 8));
                                    low = inputStream.read();
                                    high = inputStream.read();
                                }
                                break;
                            }
                            case 2: {
                                break;
                            }
                            default: {
                                line = null;
                                break readLine;
                            }
                        }
                        line = sb.toString();
                    }
                }
                if (line == null) {
                    return true;
                }
                final int index;
                // Only the first '=' splits: " a = b=c " stores key "a" with value "b=c"; a
                // repeated key keeps its last value.
                if (!line.equals("") && line.charAt(0) != ';' && (index = line.indexOf("=")) != -1) {
                    final String key = line.substring(0, index);
                    final String value = line.substring(index + 1, line.length());
                    this.values.put(key.trim(), value.trim());
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public final boolean loadFile(final String path) {
        final InputStream stream;
        // A missing resource is logged and returns false, leaving the entries from any earlier
        // load in place.
        if ((stream = this.getClass().getResourceAsStream(path)) == null) {
            Log.log(new StringBuffer().append("KConfig open() can not found !").append(path).toString());
            return false;
        }
        final boolean loaded = this.parseStream(stream);
        try {
            stream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return loaded;
    }

    /**
     * Concatenates the values for keys "0" up to size-1 in order; size counts every entry, so with
     * non-numeric keys present, missing indices append "null".
     */
    public final String joinValues() {
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < this.values.size(); ++i) {
            sb.append((String) this.values.get(new StringBuffer().append("").append(i).toString()));
        }
        return sb.toString();
    }

    /**
     * Slot i takes the value of key "i", or "" when absent; a null array is left alone.
     */
    public final void fillArray(final String[] array) {
        for (int i = 0; array != null && i < array.length; ++i) {
            final String key = new StringBuffer().append("").append(i).toString();
            final String value = (String) this.values.get(key);
            array[i] = value == null ? "" : value;
        }
    }
}
