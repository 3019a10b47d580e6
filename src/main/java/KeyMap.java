/**
 * Translates raw device key codes into the game's own key values. Each logical key owns a list of
 * raw codes with built-in defaults, and loadKeys may replace any list from a config file.
 * mapKeyAlt scans the lists in a fixed order and returns the value for the first list that holds
 * the code, or 0 when none does. Up, left, right, down and ok map to 1, 2, 5, 6 and 8, the soft
 * keys to softLeftCode and softRightCode, and star, pound and digits to their character codes,
 * with some digits optionally doubling as arrows.
 */
public final class KeyMap {
    private static short[] upKeys = {-1};
    private static short[] downKeys = {-2};
    private static short[] leftKeys = {-3};
    private static short[] rightKeys = {-4};
    private static short[] okKeys = {-5};
    /**
     * Each soft key answers to three codes by default.
     */
    private static short[] softLeftKeys = {-6, -21, 21};
    private static short[] softRightKeys = {-7, -22, 22};
    private static short[][] digitKeys = {
            {48}, {49}, {50}, {51}, {52}, {53}, {54}, {55}, {56}, {57}
    };
    private static short[] starKeys = {42};
    private static short[] poundKeys = {35};
    /**
     * Public and not final, so other code can change what the soft keys return.
     */
    public static short softLeftCode = 998;
    public static short softRightCode = 999;
    // The key that swaps weapons, also sent by a tap on the weapon HUD.
    public static final short KEY_SWITCH = 48;

    public static void loadKeys(String filePath) {
        String config = Utils.readText(filePath);
        // Each list is replaced only when the file has its key (u, d, l, r, ok, sl, sr, star,
        // pound); absent keys keep their current codes.
        short[] values = Utils.readShorts(config, "u");
        if (values != null) {
            upKeys = values;
        }
        values = Utils.readShorts(config, "d");
        if (values != null) {
            downKeys = values;
        }
        values = Utils.readShorts(config, "l");
        if (values != null) {
            leftKeys = values;
        }
        values = Utils.readShorts(config, "r");
        if (values != null) {
            rightKeys = values;
        }
        values = Utils.readShorts(config, "ok");
        if (values != null) {
            okKeys = values;
        }
        values = Utils.readShorts(config, "sl");
        if (values != null) {
            softLeftKeys = values;
        }
        values = Utils.readShorts(config, "sr");
        if (values != null) {
            softRightKeys = values;
        }
        // Digit codes come from a table between number: and end; row i replaces the codes for
        // digit i, and a null row keeps them.
        short[][] digitValues = Utils.parseShortTable(config, "number:", "end", "=");
        for (int i = 0; digitValues != null && i < digitValues.length; i++) {
            if (digitValues[i] != null) {
                digitKeys[i] = digitValues[i];
            }
        }
        values = Utils.readShorts(config, "star");
        if (values != null) {
            starKeys = values;
        }
        values = Utils.readShorts(config, "pound");
        if (values != null) {
            poundKeys = values;
        }
    }

    /**
     * Digits 2, 4, 5, 6 and 8 act as arrows and ok here.
     */
    public static int mapKey(int keyCode) {
        return mapKeyAlt(keyCode, true);
    }

    public static int mapKeyAlt(int keyCode, boolean digitsAsArrows) {
        // Lists are checked in this order, so a code in more than one list gets the earlier list's
        // value; e.g. a code listed under both ok and digit 5 always returns 8.
        for (int i = 0; i < okKeys.length; i++) {
            if (keyCode == okKeys[i]) {
                return 8;
            }
        }
        for (int i = 0; i < upKeys.length; i++) {
            if (keyCode == upKeys[i]) {
                return 1;
            }
        }
        for (int i = 0; i < downKeys.length; i++) {
            if (keyCode == downKeys[i]) {
                return 6;
            }
        }
        for (int i = 0; i < leftKeys.length; i++) {
            if (keyCode == leftKeys[i]) {
                return 2;
            }
        }
        for (int i = 0; i < rightKeys.length; i++) {
            if (keyCode == rightKeys[i]) {
                return 5;
            }
        }
        for (int i = 0; i < softLeftKeys.length; i++) {
            if (keyCode == softLeftKeys[i]) {
                return softLeftCode;
            }
        }
        for (int i = 0; i < softRightKeys.length; i++) {
            if (keyCode == softRightKeys[i]) {
                return softRightCode;
            }
        }
        for (int i = 0; i < starKeys.length; i++) {
            if (keyCode == starKeys[i]) {
                return 42;
            }
        }
        for (int i = 0; i < poundKeys.length; i++) {
            if (keyCode == poundKeys[i]) {
                return 35;
            }
        }
        // With the default tables, code 52 returns 2 (left) when digitsAsArrows is set and 52
        // otherwise.
        for (int i = 0; i < digitKeys.length; i++) {
            for (int j = 0; j < digitKeys[i].length; j++) {
                if (digitKeys[i][j] != keyCode) {
                    continue;
                }
                if (i == 0) {
                    return 48;
                }
                if (i == 1) {
                    return 49;
                }
                // With digitsAsArrows set, 2, 4, 5, 6 and 8 return the same results as up, left, ok, right
                // and down; other digits return their character code 48-57.
                if (i == 2) {
                    if (digitsAsArrows) {
                        return 1;
                    }
                    return 50;
                }
                if (i == 3) {
                    return 51;
                }
                if (i == 4) {
                    if (digitsAsArrows) {
                        return 2;
                    }
                    return 52;
                }
                if (i == 5) {
                    if (digitsAsArrows) {
                        return 8;
                    }
                    return 53;
                }
                if (i == 6) {
                    if (digitsAsArrows) {
                        return 5;
                    }
                    return 54;
                }
                if (i == 7) {
                    return 55;
                }
                if (i == 8) {
                    if (digitsAsArrows) {
                        return 6;
                    }
                    return 56;
                }
                if (i == 9) {
                    return 57;
                }
            }
        }
        // Codes found in no list map to 0.
        return 0;
    }
}
