/*
 * Holds the static helpers the other classes share for reading resources and the line-based text
 * format, for building and shrinking arrays, and for simple geometry and drawing. Key lookups all
 * go through lines, which splits on '\n' and drops a trailing '\r'. Section readers cut the text
 * between two markers that must start a line, then split it further. The array helpers treat null
 * as empty and return a fresh array on every change, which is why callers reassign the result. The
 * font fields are read when the class loads and fix the text metrics that wrapText and the screens
 * use.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static toolbox: resource text, the house text format (key=value lines, name: ... nameEnd
 * sections, TAB rows), array helpers, geometry and small drawing helpers.
 */
public final class Utils {
    /**
     * Static fields initialise in order, so font must come before the sizes taken from it.
     */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static short lineHeight = (short) font.getHeight();
    /**
     * One text line plus 6 pixels.
     */
    public static short buttonHeight = (short) (lineHeight + 6);
    public static int charWidth = font.charWidth('0');
    /** Space above a text panel that has a name line on top (ItemBag's description under the item name). */
    public static int gap = lineHeight + 5;

    // ---- resources ----

    /** UTF-8 text of a resource, or null when it is missing. */
    public static String readText(String path) {
        // The true flag makes loadBytes try the /icon archive before the classpath.
        byte[] data = loadBytes(path, true);
        if (data == null) {
            return null;
        }
        try {
            return new String(data, "UTF-8");
        } catch (IOException e) {
            // An unsupported "UTF-8" raises UnsupportedEncodingException, which is an IOException,
            // so the text falls back to the platform encoding.
            return new String(data);
        }
    }

    /** Raw bytes of a resource, from the /icon archive when it indexes the path, or null. */
    public static byte[] loadBytes(String path, boolean viaArchive) {
        if (path == null) {
            return null;
        }
        // An archive entry wins over a classpath resource of the same path.
        if (viaArchive && ResourceArchive.exists(path)) {
            return ResourceArchive.readFile(path);
        }
        InputStream in = Utils.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // read returns -1 at the end of the stream, which stops the loop.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            // A read error gives null, the same as a missing resource.
            return null;
        }
    }

    // ---- key=value lines ----

    private static Vector lines(String text) {
        Vector v = new Vector();
        if (text == null) {
            return v;
        }
        int start = 0;
        // The <= lets text that ends in '\n' yield a final empty line: "a\nb" gives ["a","b"], and
        // "a\n" gives ["a",""].
        while (start <= text.length()) {
            int nl = text.indexOf('\n', start);
            int stop = nl < 0 ? text.length() : nl;
            String line = text.substring(start, stop);
            // Drops the '\r' of "\r\n" line ends.
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            v.addElement(line);
            if (nl < 0) {
                break;
            }
            start = nl + 1;
        }
        return v;
    }

    /** The value of the first line "key=value" (key at the line start), or null. */
    public static String readString(String text, String key) {
        Vector v = lines(text);
        // The "=" is part of the prefix, so key "tile" does not match a "tiles=" line; the first
        // matching line wins.
        String prefix = key + "=";
        for (int i = 0; i < v.size(); i++) {
            String line = ((String) v.elementAt(i)).trim();
            if (line.startsWith(prefix)) {
                return line.substring(prefix.length()).trim();
            }
        }
        return null;
    }

    public static String[] readStrings(String text, String key) {
        // A missing key gives null, not an empty array.
        return split(readString(text, key), ",");
    }

    public static boolean readBoolean(String text, String key) {
        String value = readString(text, key);
        // Only "true" and "1" count as true; a missing key is false.
        return value != null && parseBoolean(value);
    }

    public static boolean parseBoolean(String value) {
        value = value.trim();
        return value.equals("true") || value.equals("1");
    }

    public static byte readByte(String text, String key) {
        // The cast wraps: 200 reads as -56.
        return (byte) readInt(text, key);
    }

    public static short readShort(String text, String key) {
        return (short) readInt(text, key);
    }

    public static int readInt(String text, String key) {
        String value = readString(text, key);
        // A missing or empty value reads as 0; text that is not a number throws
        // NumberFormatException.
        return value == null || value.length() == 0 ? 0 : parseInt(value);
    }

    public static byte[] readBytes(String text, String key) {
        String value = readString(text, key);
        // Missing or empty gives null rather than an empty array.
        return value == null || value.length() == 0 ? null : splitBytes(value, ",");
    }

    public static short[] readShorts(String text, String key) {
        String value = readString(text, key);
        return value == null || value.length() == 0 ? null : splitShorts(value, ",");
    }

    public static int[] readInts(String text, String key) {
        String[] parts = readStrings(text, key);
        int[] values = null;
        for (int i = 0; parts != null && i < parts.length; i++) {
            // Each part is trimmed before parsing, so "1, 2" reads as {1, 2}.
            values = append(values, parseInt(parts[i]));
        }
        return values;
    }

    // ---- sections and tables ----

    /** Index of marker at or after from, standing at the start of a line, or -1. */
    private static int findMarker(String text, String marker, int from) {
        int i = text.indexOf(marker, from);
        // A match at index 0 is accepted as it is; any other must follow a line break, space or
        // tab, or the search goes on past it, so with marker "topEnd" the text "stopEnd" is
        // skipped.
        while (i > 0) {
            char before = text.charAt(i - 1);
            if (before == '\n' || before == '\r' || before == ' ' || before == '\t') {
                break;
            }
            i = text.indexOf(marker, i + 1);
        }
        return i;
    }

    /** The text after the start marker up to the next end marker, or null. */
    public static String extractSection(String text, String start, String end) {
        if (text == null) {
            return null;
        }
        int s = findMarker(text, start, 0);
        if (s < 0) {
            return null;
        }
        // The end marker is searched only past the start marker, so the section begins with
        // whatever follows the marker on its line.
        s += start.length();
        int e = findMarker(text, end, s);
        if (e < 0) {
            return null;
        }
        return text.substring(s, e);
    }

    private static Vector sectionLines(String text, String start, String end) {
        Vector v = lines(extractSection(text, start, end));
        // Walking backwards keeps the indexes valid while blank lines are removed.
        for (int i = v.size() - 1; i >= 0; i--) {
            if (((String) v.elementAt(i)).trim().length() == 0) {
                v.removeElementAt(i);
            }
        }
        return v;
    }

    /** One row per non-empty line of the section, cells split on colSep (empty cells kept). */
    public static String[][] parseTable(String text, String start, String end, String keySep, String colSep) {
        Vector v = sectionLines(text, start, end);
        // A missing section and one with only blank lines both give null.
        if (v.size() == 0) {
            return null;
        }
        String[][] rows = new String[v.size()][];
        for (int i = 0; i < rows.length; i++) {
            // Lines are split untrimmed, so leading spaces stay in the first cell.
            rows[i] = split((String) v.elementAt(i), colSep);
        }
        return rows;
    }

    /** The lines of a section split on sep, without the empty ends the markers leave. */
    public static String[] splitSection(String text, String start, String end, String sep) {
        String section = extractSection(text, start, end);
        if (section == null) {
            return null;
        }
        // "\r\n" is turned into "\n" first so the split sees the same line ends everywhere.
        if (sep.equals("\r\n")) {
            section = replace(section, "\r\n", "\n");
            sep = "\n";
        }
        String[] parts = split(section, sep);
        // Example: "bottom:\n1,2\n3,4\nbottomEnd" gives section "\n1,2\n3,4\n", parts ["", "1,2",
        // "3,4", ""] and the result ["1,2", "3,4"].
        int first = parts.length > 0 && parts[0].trim().length() == 0 ? 1 : 0;
        int last = parts.length > first && parts[parts.length - 1].trim().length() == 0 ? parts.length - 1 : parts.length;
        String[] out = new String[last - first];
        System.arraycopy(parts, first, out, 0, out.length);
        return out;
    }

    /** Script lines of a section split into tokens; a null separator splits on TAB. */
    public static String[][] parseLines(String text, String start, String end, String sep) {
        // Rows are not trimmed, so a leading TAB gives an empty first token.
        return parseTable(text, start, end, null, sep == null ? "\t" : sep);
    }

    /** Rows "key=v,v,..." of a section as one short[] per row, in file order. */
    public static short[][] parseShortTable(String text, String start, String end, String keySep) {
        Vector v = sectionLines(text, start, end);
        if (v.size() == 0) {
            return null;
        }
        short[][] rows = new short[v.size()][];
        for (int i = 0; i < rows.length; i++) {
            String line = ((String) v.elementAt(i)).trim();
            // Takes the text after the first keySep, e.g. "3=10,20" gives {10, 20}; a line without
            // keySep is read whole (indexOf -1 plus 1 is 0), and an empty value stores a null row.
            String value = line.substring(line.indexOf(keySep) + 1).trim();
            rows[i] = value.length() == 0 ? null : splitShorts(value, ",");
        }
        return rows;
    }

    /** The same rows as parseShortTable, as int[] {id, count}. */
    public static int[][] extractItemRows(String text, String start, String end, String keySep) {
        short[][] rows = parseShortTable(text, start, end, keySep);
        int[][] items = null;
        for (int i = 0; rows != null && i < rows.length; i++) {
            int[] row = null;
            // A null row becomes a null entry, which keeps the row positions.
            for (int j = 0; rows[i] != null && j < rows[i].length; j++) {
                row = append(row, rows[i][j]);
            }
            items = append(items, row);
        }
        return items;
    }

    // ---- cell parsers ----

    public static int parseInt(String s) {
        // Trims first, so " 12 " parses; anything else that is not a number throws
        // NumberFormatException.
        return Integer.parseInt(s.trim());
    }

    public static short parseShort(String s) {
        // The cast wraps: 40000 becomes -25536.
        return (short) parseInt(s);
    }

    public static byte parseByte(String s) {
        return (byte) parseInt(s);
    }

    /** Splits s on sep, keeping empty parts; null gives null. */
    public static String[] split(String s, String sep) {
        if (s == null) {
            return null;
        }
        Vector v = new Vector();
        int start = 0;
        int i;
        // Empty parts are kept: "a,,b" gives ["a", "", "b"], and "" gives [""].
        while ((i = s.indexOf(sep, start)) >= 0) {
            v.addElement(s.substring(start, i));
            start = i + sep.length();
        }
        v.addElement(s.substring(start));
        String[] parts = new String[v.size()];
        v.copyInto(parts);
        return parts;
    }

    public static short[] splitShorts(String s, String sep) {
        String[] parts = split(s, sep);
        short[] values = null;
        for (int i = 0; parts != null && i < parts.length; i++) {
            // An empty part throws NumberFormatException, so "1,,2" cannot be read.
            values = append(values, parseShort(parts[i]));
        }
        return values;
    }

    public static byte[] splitBytes(String s, String sep) {
        String[] parts = split(s, sep);
        byte[] values = null;
        for (int i = 0; parts != null && i < parts.length; i++) {
            values = append(values, parseByte(parts[i]));
        }
        return values;
    }

    public static short[][] splitShortMatrix(String s, String rowSep, String colSep) {
        String[] rows = split(s, rowSep);
        short[][] values = null;
        for (int i = 0; rows != null && i < rows.length; i++) {
            // Example: "1,2;3" with ";" and "," gives {{1,2},{3}}.
            values = append(values, splitShorts(rows[i], colSep));
        }
        return values;
    }

    /** "0xRRGGBB" as a number. */
    public static int parseHex(String s) {
        // The first two characters are skipped without a check, and the rest is read as hex.
        return Integer.parseInt(s.substring(2), 16);
    }

    /** A keypad character as its digit. */
    public static int toCode(String s) {
        // Example: "7" gives 7; only the first character is read.
        return s.charAt(0) - '0';
    }

    /** A rank text as its number; 0 when it is not a number. */
    public static byte categoryOf(String rank) {
        try {
            // parseInt throws a RuntimeException for both bad text and null, so either gives 0;
            // results wrap to a byte, e.g. 300 gives 44.
            return (byte) parseInt(rank);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public static String pickText(String text, String oldText, String newText) {
        // Null text passes through as null instead of failing in replace.
        return text == null ? null : replace(text, oldText, newText);
    }

    private static String replace(String text, String oldText, String newText) {
        StringBuffer out = new StringBuffer();
        int start = 0;
        int i;
        while ((i = text.indexOf(oldText, start)) >= 0) {
            // The search resumes after the replaced text, so a newText that contains oldText is
            // not replaced again.
            out.append(text.substring(start, i)).append(newText);
            start = i + oldText.length();
        }
        return out.append(text.substring(start)).toString();
    }

    /** The transform applied to text before upload: the text as it is. */
    public static String encode(String text) {
        return text;
    }

    // ---- arrays: each returns a new array, null input counts as empty ----

    public static byte[] append(byte[] arr, int value) {
        // Each call copies the whole array, so building n elements one at a time copies about n²/2
        // elements in all.
        int n = arr == null ? 0 : arr.length;
        byte[] out = new byte[n + 1];
        if (n > 0) System.arraycopy(arr, 0, out, 0, n);
        // The value is cast, so it wraps to the byte range.
        out[n] = (byte) value;
        return out;
    }

    public static short[] append(short[] arr, int value) {
        int n = arr == null ? 0 : arr.length;
        short[] out = new short[n + 1];
        if (n > 0) System.arraycopy(arr, 0, out, 0, n);
        out[n] = (short) value;
        return out;
    }

    public static int[] append(int[] arr, int value) {
        int n = arr == null ? 0 : arr.length;
        int[] out = new int[n + 1];
        if (n > 0) System.arraycopy(arr, 0, out, 0, n);
        out[n] = value;
        return out;
    }

    public static String[] append(String[] arr, String value) {
        int n = arr == null ? 0 : arr.length;
        String[] out = new String[n + 1];
        if (n > 0) System.arraycopy(arr, 0, out, 0, n);
        out[n] = value;
        return out;
    }

    public static byte[][] append(byte[][] arr, byte[] value) {
        int n = arr == null ? 0 : arr.length;
        byte[][] out = new byte[n + 1][];
        if (n > 0) System.arraycopy(arr, 0, out, 0, n);
        out[n] = value;
        return out;
    }

    public static short[][] append(short[][] arr, short[] value) {
        int n = arr == null ? 0 : arr.length;
        short[][] out = new short[n + 1][];
        if (n > 0) System.arraycopy(arr, 0, out, 0, n);
        out[n] = value;
        return out;
    }

    public static int[][] append(int[][] arr, int[] value) {
        int n = arr == null ? 0 : arr.length;
        int[][] out = new int[n + 1][];
        if (n > 0) System.arraycopy(arr, 0, out, 0, n);
        out[n] = value;
        return out;
    }

    public static byte[] removeAt(byte[] arr, int index) {
        // arr must be non-null and index within 0..length-1; the result is one shorter, and the
        // other removeAt overloads work the same way.
        byte[] out = new byte[arr.length - 1];
        System.arraycopy(arr, 0, out, 0, index);
        System.arraycopy(arr, index + 1, out, index, out.length - index);
        return out;
    }

    public static short[] removeAt(short[] arr, int index) {
        short[] out = new short[arr.length - 1];
        System.arraycopy(arr, 0, out, 0, index);
        System.arraycopy(arr, index + 1, out, index, out.length - index);
        return out;
    }

    public static int[] removeAt(int[] arr, int index) {
        int[] out = new int[arr.length - 1];
        System.arraycopy(arr, 0, out, 0, index);
        System.arraycopy(arr, index + 1, out, index, out.length - index);
        return out;
    }

    public static String[] removeAt(String[] arr, int index) {
        String[] out = new String[arr.length - 1];
        System.arraycopy(arr, 0, out, 0, index);
        System.arraycopy(arr, index + 1, out, index, out.length - index);
        return out;
    }

    public static int[][] removeAt(int[][] arr, int index) {
        int[][] out = new int[arr.length - 1][];
        System.arraycopy(arr, 0, out, 0, index);
        System.arraycopy(arr, index + 1, out, index, out.length - index);
        return out;
    }

    /** The array without its first element equal to value (the same array when none is). */
    public static short[] removeValue(short[] arr, int value) {
        for (int i = 0; arr != null && i < arr.length; i++) {
            // Only the first match is removed; later equal values stay.
            if (arr[i] == value) return removeAt(arr, i);
        }
        return arr;
    }

    public static int[] removeValue(int[] arr, int value) {
        for (int i = 0; arr != null && i < arr.length; i++) {
            if (arr[i] == value) return removeAt(arr, i);
        }
        return arr;
    }

    public static boolean contains(byte[] arr, int value) {
        for (int i = 0; arr != null && i < arr.length; i++) {
            if (arr[i] == value) return true;
        }
        return false;
    }

    public static boolean contains(short[] arr, int value) {
        for (int i = 0; arr != null && i < arr.length; i++) {
            if (arr[i] == value) return true;
        }
        return false;
    }

    public static boolean contains(int[] arr, int value) {
        for (int i = 0; arr != null && i < arr.length; i++) {
            if (arr[i] == value) return true;
        }
        return false;
    }

    /** Sorts by getCode, in place, and returns the same array. */
    public static Object[] sortArray(Coded[] arr) {
        for (int i = 1; arr != null && i < arr.length; i++) {
            Coded c = arr[i];
            int j = i - 1;
            // Insertion sort: the strict > keeps elements with equal codes in their original
            // order.
            while (j >= 0 && arr[j].getCode() > c.getCode()) {
                arr[j + 1] = arr[j];
                j--;
            }
            arr[j + 1] = c;
        }
        return arr;
    }

    /** Moves the non-null elements to the front, in place, and returns the same array. */
    public static Object[] trimArray(Object[] arr) {
        int n = 0;
        for (int i = 0; arr != null && i < arr.length; i++) {
            Object o = arr[i];
            if (o != null) {
                // Clearing before the move matters when i equals n, since the element is then
                // written straight back; [null, A, null, B] becomes [A, B, null, null].
                arr[i] = null;
                arr[n++] = o;
            }
        }
        return arr;
    }

    // ---- geometry ----

    public static int distance(int x1, int y1, int x2, int y2) {
        // The squares are taken as longs so they do not overflow int; the root is truncated, so
        // (0,0) to (1,1) gives 1.
        long dx = x2 - x1;
        long dy = y2 - y1;
        return (int) Math.sqrt((double) (dx * dx + dy * dy));
    }

    /** Direction from (x1, y1) to (x2, y2) in degrees 0-359: 0 is +x, 90 is +y (down). */
    public static int angleBetween(int x1, int y1, int x2, int y2) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        // Identical points give 0.
        if (dx == 0 && dy == 0) {
            return 0;
        }
        double ax = Math.abs(dx);
        double ay = Math.abs(dy);
        // t is folded into [0, 1], the range where the polynomial below holds.
        double t = Math.min(ax, ay) / Math.max(ax, ay);
        // atan on [0, 1], error below 0.01 degree
        double t2 = t * t;
        double a = t * (0.99997726 + t2 * (-0.33262347 + t2 * (0.19354346 + t2 * (-0.11643287 + t2 * (0.05265332 - t2 * 0.01172120)))));
        // The octant is then unfolded: (0,0) to (0,-1) has t 0, a becomes π/2, and dy < 0 makes it
        // 3π/2, giving 270; (0,0) to (-1,0) gives 180.
        if (ay > ax) a = Math.PI / 2 - a;
        if (dx < 0) a = Math.PI - a;
        if (dy < 0) a = 2 * Math.PI - a;
        int deg = (int) (Math.toDegrees(a) + 0.5);
        // Rounding can give 360 for points just above the +x axis; the modulo turns that into 0.
        return deg % 360;
    }

    /** True when the rectangles overlap; touching edges and 0x0 rectangles count as inside. */
    public static boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Example: (0,0,10,10) and (10,0,5,5) share only the edge x = 10 and still count as
        // intersecting.
        return x1 <= x2 + w2 && x2 <= x1 + w1 && y1 <= y2 + h2 && y2 <= y1 + h1;
    }

    // ---- drawing ----

    /** Draws frame i of a sheet of fw x fh frames laid out in rows. */
    public static void drawFrame(Graphics g, Image img, int fw, int fh, int frame, int x, int y, int anchor) {
        // Frames run left to right, then down: a 64-pixel-wide sheet of 16-pixel frames has 4
        // columns, so frame 5 sits at column 1, row 1; a sheet narrower than one frame counts as
        // one column.
        int cols = img.getWidth() / fw;
        if (cols < 1) cols = 1;
        g.drawRegion(img, (frame % cols) * fw, (frame / cols) * fh, fw, fh, 0, x, y, anchor);
    }

    /** Draws value with a digit strip: glyphs 0-9, 10 "/", 11 the sign. */
    public static void drawNumberImage(Graphics g, int value, int x, int y, Image strip, int glyphW, int glyphH, int anchor) {
        String digits = String.valueOf(Math.abs(value));
        int count = digits.length() + (value < 0 ? 1 : 0);
        int left = x;
        if ((anchor & Graphics.HCENTER) != 0) {
            // Example: -42 with 6-pixel glyphs and HCENTER at x 50 gives count 3 and left 41, with
            // the sign at 41 and the digits at 47 and 53.
            left = x - count * glyphW / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            left = x - count * glyphW;
        }
        int top = y;
        if ((anchor & Graphics.VCENTER) != 0) {
            top = y - glyphH / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            top = y - glyphH;
        }
        if (value < 0) {
            drawFrame(g, strip, glyphW, glyphH, 11, left, top, Graphics.TOP | Graphics.LEFT);
            left += glyphW;
        }
        for (int i = 0; i < digits.length(); i++) {
            // Each digit character minus '0' is its glyph index.
            drawFrame(g, strip, glyphW, glyphH, digits.charAt(i) - '0', left + i * glyphW, top, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void drawNumberImageAligned(Graphics g, Image strip, int glyphW, int glyphH, int glyph, int x, int y, int anchor) {
        drawFrame(g, strip, glyphW, glyphH, glyph, x, y, anchor);
    }

    public static void drawOutlinedText(Graphics g, String text, int x, int y, int textColor, int outlineColor, int anchor) {
        // The outline is four copies offset by 1 pixel; the text drawn last in textColor covers
        // their middle.
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(textColor);
        g.drawString(text, x, y, anchor);
    }

    public static int digitCount(int value) {
        // The sign is not counted: -42 gives 2.
        return String.valueOf(Math.abs(value)).length();
    }

    public static Image createPlaceholderImage(int w, int h, int rgb, int alphaPercent) {
        int[] pixels = new int[w * h];
        // Example: 50 percent gives 50*255/100 = 127 as the alpha byte, placed above the 24 colour
        // bits.
        int argb = ((alphaPercent * 255 / 100) << 24) | (rgb & 0xFFFFFF);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = argb;
        }
        // processAlpha true keeps the per-pixel alpha.
        return Image.createRGBImage(pixels, w, h, true);
    }

    /**
     * Breaks text at delim and where a line would pass width (after the last space that fits, when
     * there is one), dropping only the delimiters, so the
     * lines concatenate to the text without them.
     */
    public static String[] wrapText(String text, String delim, int width) {
        // With a null delim the whole text is one paragraph.
        String[] paragraphs = delim == null ? new String[]{text} : split(text, delim);
        String[] out = null;
        for (int p = 0; p < paragraphs.length; p++) {
            String rest = paragraphs[p];
            do {
                int n = rest.length();
                // n never goes below 1, so each pass takes at least one character even when a
                // single glyph is wider than width, which keeps the loop finite.
                while (n > 1 && font.substringWidth(rest, 0, n) > width) {
                    n--;
                }
                // When the line was cut, it breaks after the last space before the cut, but a
                // space at index 0 is not used; "ab cd" where only "ab c" fits gives "ab " and
                // "cd".
                int space = rest.lastIndexOf(' ', n - 1);
                if (n < rest.length() && space > 0) {
                    n = space + 1;
                }
                out = append(out, rest.substring(0, n));
                rest = rest.substring(n);
            } while (rest.length() > 0);
        }
        return out;
    }
}
