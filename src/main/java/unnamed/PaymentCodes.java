/*
 * Builds SMS payment messages from a text configuration resource without sending them. Each
 * request reads the resource, finds keyed lines with findConfigValue, shifts characters in the
 * values with decodeString, and, where a value holds several ';'-separated alternatives, splits
 * the parallel code, destination and description lists with splitString and picks the same index
 * from each using the current time. The fixed code has a '|' marking where the ids are inserted;
 * in short-code mode the ids become a five-character base-62 token from encodeId and
 * reverseAndTrim. Results come back as string arrays whose first element is the destination and
 * second the message text.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class PaymentCodes {
    /**
     * Returns {destination, message} from the DJFreeCode and DJFreeDest entries, inserting the
     * four ids at the '|' and appending "-" plus the suffix.
     */
    public static String[] buildFreeCodeMessage(String cpId, String gameId, String itemCode, String userData, String suffix) {
        try {
            String config = readConfig();
            String code = decodeString(findConfigValue(config, "DJFreeCode"));
            String dest = decodeString(findConfigValue(config, "DJFreeDest"));
            // 59 is ';'; a separator after the first character means several alternatives are
            // listed.
            if (code.indexOf(59) > 0) {
                String[] codes = splitString(code, ";");
                String[] dests = splitString(dest, ";");
                // With three alternatives and a time ending in ...5, 5 % 3 picks index 2; codes
                // and destinations must list the same number of entries or the lookup can fail.
                int index = (int) (System.currentTimeMillis() % codes.length);
                code = codes[index];
                dest = dests[index];
            }
            // 124 is '|'; text before it is the prefix, text after it follows the inserted ids.
            int separator = code.indexOf(124);
            // For code "AB|CD" and ids 1, 2, 3, 4 with suffix 9 the message is "AB1234CD-9".
            String message = new StringBuffer().append(code.substring(0, separator)).append(cpId).append(gameId).append(itemCode).append(userData).append(code.substring(separator + 1)).append("-").append(suffix).toString();
            String[] result = {dest, message};
            return result;
        } catch (Exception e) {
            throw new IllegalArgumentException("未找到免费代码！");
        }
    }

    /**
     * Returns {destination, message, slot "1" or "2", description, "true" when only the fixed
     * prefix is sent}, choosing between the two configured SMS code slots.
     */
    public static String[] buildChargeMessage(String cpId, String gameId, String itemCode, String userData) {
        try {
            String config = readConfig();
            String code1 = findConfigValue(config, "DJSMSCode1");
            String code2 = findConfigValue(config, "DJSMSCode2");
            // At least one slot must be non-empty; an empty slot 1 forces slot 2 below.
            if ((code1 == null || code1.length() == 0) && (code2 == null || code2.length() == 0)) {
                throw new IllegalArgumentException("必须提供至少一个收费代码！");
            }
            // When both codes are configured the second one is picked about 70% of the time
            if ((code2 != null && code2.length() > 0 && System.currentTimeMillis() % 10 < 7) || code1 == null || code1.length() == 0) {
                String code = decodeString(code2);
                String dest = decodeString(findConfigValue(config, "DJSMSDest2"));
                String desc = findConfigValue(config, "DJSMSDesc2");
                String shortCode = findConfigValue(config, "DJSMSShortCode2");
                // Short-code mode is on when the entry is exactly "1"; with alternatives, the
                // entry at the chosen index decides instead.
                boolean useShortCode = "1".equals(shortCode);
                if (code.indexOf(59) > 0) {
                    String[] codes = splitString(code, ";");
                    String[] dests = splitString(dest, ";");
                    String[] descs = splitString(desc, ";");
                    int index = (int) (System.currentTimeMillis() % codes.length);
                    if (shortCode != null && shortCode.length() > 0) {
                        String[] shortCodes = splitString(shortCode, ";");
                        useShortCode = "1".equals(shortCodes[index]);
                    }
                    code = codes[index];
                    dest = dests[index];
                    desc = descs[index];
                }
                int separator = code.indexOf(124);
                // A destination prefixed with "X" sends only the fixed part of the code
                boolean plainMessage = dest.toUpperCase().startsWith("X");
                String message;
                if (plainMessage) {
                    message = code.substring(0, separator);
                } else if (useShortCode) {
                    message = new StringBuffer().append(code.substring(0, separator)).append(encodeId(cpId, gameId, code.substring(separator + 1))).toString();
                } else {
                    message = new StringBuffer().append(code.substring(0, separator)).append(cpId).append(gameId).append(itemCode).append(userData).append(code.substring(separator + 1)).toString();
                }
                // In plain mode the leading marker character is removed from the destination
                // before it is returned.
                String[] result = {plainMessage ? dest.substring(1) : dest, message, "2", desc, plainMessage ? "true" : "false"};
                return result;
            }
            // Slot 1 path, reached when slot 2 is empty or the time check falls on the remaining
            // 30%; it mirrors the slot 2 steps.
            String code = decodeString(code1);
            String dest = decodeString(findConfigValue(config, "DJSMSDest1"));
            String desc = findConfigValue(config, "DJSMSDesc1");
            String shortCode = findConfigValue(config, "DJSMSShortCode1");
            boolean useShortCode = "1".equals(shortCode);
            if (code.indexOf(59) > 0) {
                String[] codes = splitString(code, ";");
                String[] dests = splitString(dest, ";");
                String[] descs = splitString(desc, ";");
                int index = (int) (System.currentTimeMillis() % codes.length);
                if (shortCode != null && shortCode.length() > 0) {
                    String[] shortCodes = splitString(shortCode, ";");
                    useShortCode = "1".equals(shortCodes[index]);
                }
                code = codes[index];
                dest = dests[index];
                desc = descs[index];
            }
            boolean plainMessage = dest.toUpperCase().startsWith("X");
            int separator = code.indexOf(124);
            String message;
            if (plainMessage) {
                message = code.substring(0, separator);
            } else if (useShortCode) {
                message = new StringBuffer().append(code.substring(0, separator)).append(encodeId(cpId, gameId, code.substring(separator + 1))).toString();
            } else {
                message = new StringBuffer().append(code.substring(0, separator)).append(cpId).append(gameId).append(itemCode).append(userData).append(code.substring(separator + 1)).toString();
            }
            String[] result = {plainMessage ? dest.substring(1) : dest, message, "1", desc, plainMessage ? "true" : "false"};
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            throw new IllegalArgumentException("未找到收费代码！");
        }
    }

    /**
     * Returns true only when Integer.parseInt accepts the text, so null, empty or out-of-range
     * input gives false.
     */
    public static boolean isNumeric(String text) {
        try {
            Integer.parseInt(text);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads the "/dcn.bin" resource in 512-byte chunks, converting each chunk as UTF-8, and closes
     * the stream on both the normal and the failure path.
     */
    private static String readConfig() throws IOException {
        StringBuffer buffer = new StringBuffer();
        InputStream stream = null;
        try {
            stream = new Object().getClass().getResourceAsStream("/dcn.bin");
            byte[] chunk = new byte[512];
            while (true) {
                int read = stream.read(chunk);
                if (read <= 0) {
                    break;
                }
                String text = new String(chunk, 0, read, "UTF-8");
                buffer.append(text);
            }
            // Carriage returns become spaces so the trim in findConfigValue removes them from
            // "\r\n" line ends.
            String content = buffer.toString().replace('\r', ' ');
            if (stream != null) {
                stream.close();
            }
            return content;
        } catch (Throwable t) {
            if (stream != null) {
                stream.close();
            }
            throw t;
        }
    }

    /**
     * Scans '\n'-ended lines in order and returns the text after the first ':' of the first
     * trimmed line starting with the key, or null when none matches; only lines followed by a
     * newline are examined.
     */
    private static String findConfigValue(String config, String key) {
        int lineEnd = config.indexOf("\n");
        int lineStart = 0;
        while (lineEnd > 0) {
            String line = config.substring(lineStart, lineEnd).trim();
            if (line.startsWith(key)) {
                String value = line.substring(line.indexOf(58) + 1);
                return value;
            }
            int next = lineEnd + 1;
            lineEnd = config.indexOf("\n", next);
            lineStart = next;
        }
        return null;
    }

    /**
     * Splits on every occurrence and keeps empty fields: "a;;b" gives {"a", "", "b"}, "a;" gives
     * {"a", ""}, and "" gives {""}.
     */
    private static String[] splitString(String text, String separator) {
        Vector parts = new Vector();
        int separatorLength = separator.length();
        int start = 0;
        while (text.indexOf(separator, start) >= start) {
            int found = text.indexOf(separator, start);
            if (found == start) {
                parts.addElement("");
            } else {
                String part = text.substring(start, found);
                parts.addElement(part);
            }
            start = found + separatorLength;
        }
        if (start < text.length()) {
            String rest = text.substring(start);
            parts.addElement(rest);
        } else {
            parts.addElement("");
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    // Drops the last character and shifts digits and upper-case letters back to their plain values
    private static String decodeString(String encoded) {
        // Example: "3E7x" drops 'x', then '3' becomes '0', 'E' becomes 'B' and '7' becomes '4',
        // giving "0B4"; '0' to '2' wrap to '7' to '9' and 'A' to 'C' to 'X' to 'Z', other bytes
        // pass unchanged.
        byte[] source = encoded.substring(0, encoded.length() - 1).getBytes();
        byte[] decoded = new byte[source.length];
        for (int i = 0; i < source.length; i++) {
            byte b = source[i];
            if (b >= 48 && b <= 57) {
                b = (byte) (b + (b <= 50 ? 7 : -3));
            } else if (b >= 65 && b <= 90) {
                b = (byte) (b + (b <= 67 ? 23 : -3));
            }
            decoded[i] = b;
        }
        String result = new String(decoded);
        return result;
    }

    // Writes the concatenated ids in base 62, left-padded with '0' to five characters
    private static String encodeId(String cpId, String gameId, String channelId) {
        // The three ids are joined as decimal text before parsing, so "1", "23" and "4" give 1234;
        // a result beyond int range throws NumberFormatException.
        int value = Integer.parseInt(new StringBuffer().append(cpId).append(gameId).append(channelId).toString());
        // 916132831 is 62^5 - 1, the largest value that fits in five base-62 digits.
        if (value > 916132831) {
            throw new IllegalArgumentException(new StringBuffer("cpId:").append(cpId).append("gameId:").append(gameId).append("channelId:").append(channelId).append(", too large! unsupports!@_@").toString());
        }
        byte[] digits = new byte[200];
        int count = 0;
        while (true) {
            int remainder = value % 62;
            // Remainders 0 to 9 map to '0' to '9', 10 to 35 to 'A' to 'Z', and 36 to 61 to 'a' to
            // 'z'.
            byte digit = (remainder < 10 || remainder >= 36) ? (remainder < 36 || remainder >= 62) ? (byte) (remainder + 48) : (byte) ((remainder - 36) + 97) : (byte) ((remainder - 10) + 65);
            digits[count++] = digit;
            // Digits are produced least significant first; for 100, 100 % 62 = 38 gives 'c', then
            // (100 - 38) / 62 = 1 gives '1', and the loop ends since 1 < 62.
            if (value < 62) {
                break;
            }
            value = (value - remainder) / 62;
        }
        // Every digit byte is at least 48, so the non-zero count equals the number of digits and
        // the reversal yields most significant first, "1c" for 100.
        byte[] ordered = reverseAndTrim(digits);
        String encoded = new String(ordered);
        // "1c" needs three pads, giving "0001c".
        int padding = 5 - encoded.length();
        if (padding == 0) {
            return encoded;
        }
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < padding; i++) {
            buffer.append('0');
        }
        buffer.append(encoded);
        String result = buffer.toString();
        return result;
    }

    // Reverses the array and keeps only as many trailing bytes as there were non-zero bytes
    private static byte[] reverseAndTrim(byte[] source) {
        int used = 0;
        byte[] reversed = new byte[source.length];
        for (int i = 0; i < source.length; i++) {
            byte b = source[i];
            // Unused slots of the 200-byte digit array stay zero, so counting positive bytes
            // measures the written digits, which the reversal moves to the end of the array.
            if (b > 0) {
                used++;
            }
            reversed[(source.length - i) - 1] = b;
        }
        byte[] result = new byte[used];
        for (int i = 0; i < used; i++) {
            result[i] = reversed[(reversed.length - used) + i];
        }
        return result;
    }
}
