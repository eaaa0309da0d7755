/*
 * A recursive-descent JSON parser and a compact serializer share this class. Each call to parse
 * makes a new instance, so the cursor in position belongs to one parse only. readValue looks at
 * the next character and hands off to a reader for that kind of value. Each reader starts at the
 * value's first character and leaves position just past what it consumed, so the caller can carry
 * on with separators or closing brackets. write needs no instance state: it walks the value tree
 * recursively into one StringBuilder and adds no whitespace.
 */
package dev.xfactor.compatpatcher;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small JSON reader and writer for mixin configuration files. The helper
 * runs with only the mod JAR on its class path, so no JSON library is used.
 *
 * <p>Objects are read as {@link LinkedHashMap}s (key order kept), arrays as
 * mutable {@link ArrayList}s and numbers as {@link BigDecimal}s.
 */
final class MiniJson {
    /**
     * Follows the JSON number grammar: no plus sign, no leading zeros, and at least one digit
     * after a point. For "012" only "0" matches, so parse then fails with "Unexpected content
     * after the JSON value"; "1." likewise matches only "1".
     */
    private static final Pattern NUMBER =
            Pattern.compile("-?(?:0|[1-9][0-9]*)(?:\\.[0-9]+)?(?:[eE][+-]?[0-9]+)?");

    /**
     * The whole input, fixed for this parse; position indexes into it and always points at the
     * next unread character.
     */
    private final String text;
    private int position;

    private MiniJson(String text) {
        this.text = text;
    }

    /**
     * Whitespace may follow the value but nothing else may. Empty or all-blank input reaches
     * readValue's end check and fails with "Unexpected end of JSON" at character 1.
     */
    static Object parse(String text) {
        MiniJson parser = new MiniJson(text);
        Object value = parser.readValue();
        parser.skipWhitespace();
        if (parser.position < text.length()) {
            throw parser.error("Unexpected content after the JSON value");
        }
        return value;
    }

    /**
     * Output is compact, with no spaces or newlines. Numbers print through toString, so 1.5e2,
     * read as a BigDecimal, comes back as 1.5E+2; that text parses to an equal BigDecimal with the
     * same scale.
     */
    static String write(Object value) {
        StringBuilder builder = new StringBuilder();
        writeValue(value, builder);
        return builder.toString();
    }

    private Object readValue() {
        skipWhitespace();
        if (position >= text.length()) {
            throw error("Unexpected end of JSON");
        }
        // The literal cases check only the first letter here; readLiteral then demands the whole
        // word. Any other character goes to readNumber, which reports it if no number starts
        // there.
        return switch (text.charAt(position)) {
            case '{' -> readObject();
            case '[' -> readArray();
            case '"' -> readString();
            case 't' -> readLiteral("true", Boolean.TRUE);
            case 'f' -> readLiteral("false", Boolean.FALSE);
            case 'n' -> readLiteral("null", null);
            default -> readNumber();
        };
    }

    private Map<String, Object> readObject() {
        Map<String, Object> object = new LinkedHashMap<>();
        // Steps over the '{' that readValue already saw.
        position++;
        skipWhitespace();
        if (consume('}')) {
            return object;
        }
        do {
            skipWhitespace();
            if (position >= text.length() || text.charAt(position) != '"') {
                // Also catches a trailing comma, since "{\"a\":1,}" reaches '}' where a key must
                // start.
                throw error("Expected a quoted key");
            }
            String key = readString();
            skipWhitespace();
            expect(':');
            // A repeated key overwrites the earlier value, and LinkedHashMap keeps the key at its
            // first position.
            object.put(key, readValue());
            skipWhitespace();
        } while (consume(','));
        expect('}');
        return object;
    }

    private List<Object> readArray() {
        List<Object> array = new ArrayList<>();
        position++;
        skipWhitespace();
        if (consume(']')) {
            return array;
        }
        do {
            // After a trailing comma, as in ["x",], readValue meets ']' and falls through to
            // readNumber, which fails with "Unexpected character ']'".
            array.add(readValue());
            skipWhitespace();
        } while (consume(','));
        expect(']');
        return array;
    }

    private String readString() {
        StringBuilder builder = new StringBuilder();
        // Skips the opening quote; the loop ends only at an unescaped quote or at an error.
        position++;
        while (true) {
            if (position >= text.length()) {
                throw error("Unterminated string");
            }
            char c = text.charAt(position++);
            if (c == '"') {
                return builder.toString();
            }
            // JSON forbids raw characters below U+0020 inside strings; they must be escaped.
            if (c < 0x20) {
                throw error("Control character in string");
            }
            if (c != '\\') {
                builder.append(c);
                continue;
            }
            if (position >= text.length()) {
                throw error("Unterminated string");
            }
            char escape = text.charAt(position++);
            switch (escape) {
                case '"', '\\', '/' -> builder.append(escape);
                case 'b' -> builder.append('\b');
                case 'f' -> builder.append('\f');
                case 'n' -> builder.append('\n');
                case 'r' -> builder.append('\r');
                case 't' -> builder.append('\t');
                case 'u' -> {
                    // Checking the four digits first, including that four characters remain, makes
                    // a bad escape fail with the positioned Malformed JSON message rather than an
                    // exception from substring or HexFormat.
                    if (position + 4 > text.length()
                        || !text.substring(position, position + 4).chars().allMatch(HexFormat::isHexDigit)) {
                        throw error("Invalid \\u escape");
                    }
                    builder.append((char) HexFormat.fromHexDigits(text, position, position + 4));
                    position += 4;
                }
                default -> throw error("Invalid escape \\" + escape);
            }
        }
    }

    private Object readLiteral(String literal, Object value) {
        // Checks at position without copying. For "nul", startsWith fails and gives "Unexpected
        // token".
        if (!text.startsWith(literal, position)) {
            throw error("Unexpected token");
        }
        position += literal.length();
        return value;
    }

    private BigDecimal readNumber() {
        // The region starts at position, and lookingAt matches a prefix there without needing the
        // rest of the text to match. readValue has already checked that position is in range, so
        // charAt below cannot overflow.
        Matcher matcher = NUMBER.matcher(text).region(position, text.length());
        if (!matcher.lookingAt()) {
            throw error("Unexpected character '" + text.charAt(position) + "'");
        }
        position = matcher.end();
        // BigDecimal keeps the exact digits and scale: "1.50" stays 1.50 and is written back as
        // 1.50, with no rounding through double.
        return new BigDecimal(matcher.group());
    }

    private void skipWhitespace() {
        // Only the four whitespace characters JSON allows are skipped.
        while (position < text.length() && " \t\r\n".indexOf(text.charAt(position)) >= 0) {
            position++;
        }
    }

    private boolean consume(char expected) {
        if (position < text.length() && text.charAt(position) == expected) {
            position++;
            return true;
        }
        return false;
    }

    private void expect(char expected) {
        if (!consume(expected)) {
            throw error("Expected '" + expected + "'");
        }
    }

    /**
     * Returned rather than thrown, so callers write throw error(...) and the compiler sees that
     * the branch ends. The reported character is position + 1, which turns the 0-based index into
     * a 1-based count.
     */
    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException("Malformed JSON at character "
                                            + (position + 1) + ": " + message);
    }

    private static void writeValue(Object value, StringBuilder out) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof String string) {
            writeString(string, out);
        } else if (value instanceof Number || value instanceof Boolean) {
            // Booleans and numbers go out through toString.
            out.append(value);
        } else if (value instanceof Map<?, ?> map) {
            out.append('{');
            String separator = "";
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                out.append(separator);
                // Keys go through String.valueOf, so a non-String key is written as its text.
                writeString(String.valueOf(entry.getKey()), out);
                out.append(':');
                writeValue(entry.getValue(), out);
                // The empty first separator means commas appear only between entries, never before
                // the first or after the last.
                separator = ",";
            }
            out.append('}');
        } else if (value instanceof List<?> list) {
            out.append('[');
            String separator = "";
            for (Object element : list) {
                out.append(separator);
                writeValue(element, out);
                separator = ",";
            }
            out.append(']');
        } else {
            // Any type that parse would not produce, such as a Character or an array, is rejected.
            throw new IllegalArgumentException("Cannot write " + value.getClass().getName() + " as JSON");
        }
    }

    private static void writeString(String value, StringBuilder out) {
        out.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                default -> out.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        out.append('"');
    }
}
