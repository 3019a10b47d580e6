// Fixed-point math with 12 fractional bits (4096 == 1.0); a full turn is 25736 (about 2*pi).
public final class FixedMath {
    // Sine of each whole degree from 0 to 90, scaled by 4096.
    private static int[] sineTable;

    static {
        // Index 0 keeps the array default of 0, the sine of 0 degrees; the table is assigned to
        // sineTable only once it is filled.
        int[] table = new int[91];
        table[1] = 71;
        table[2] = 142;
        table[3] = 214;
        table[4] = 285;
        table[5] = 357;
        table[6] = 428;
        table[7] = 499;
        table[8] = 570;
        table[9] = 641;
        table[10] = 711;
        table[11] = 781;
        table[12] = 851;
        table[13] = 921;
        table[14] = 990;
        table[15] = 1060;
        table[16] = 1128;
        table[17] = 1197;
        table[18] = 1265;
        table[19] = 1333;
        table[20] = 1400;
        table[21] = 1468;
        table[22] = 1534;
        table[23] = 1600;
        table[24] = 1665;
        table[25] = 1730;
        table[26] = 1795;
        table[27] = 1859;
        table[28] = 1922;
        table[29] = 1985;
        table[30] = 2048;
        table[31] = 2109;
        table[32] = 2170;
        table[33] = 2230;
        table[34] = 2290;
        table[35] = 2349;
        table[36] = 2407;
        table[37] = 2464;
        table[38] = 2521;
        table[39] = 2577;
        table[40] = 2632;
        table[41] = 2686;
        table[42] = 2740;
        table[43] = 2793;
        table[44] = 2845;
        table[45] = 2896;
        table[46] = 2946;
        table[47] = 2995;
        table[48] = 3043;
        table[49] = 3091;
        table[50] = 3137;
        table[51] = 3183;
        table[52] = 3227;
        table[53] = 3271;
        table[54] = 3313;
        table[55] = 3355;
        table[56] = 3395;
        table[57] = 3434;
        table[58] = 3473;
        table[59] = 3510;
        table[60] = 3547;
        table[61] = 3582;
        table[62] = 3616;
        table[63] = 3649;
        table[64] = 3681;
        table[65] = 3712;
        table[66] = 3741;
        table[67] = 3770;
        table[68] = 3797;
        table[69] = 3823;
        table[70] = 3849;
        table[71] = 3872;
        table[72] = 3895;
        table[73] = 3917;
        table[74] = 3937;
        table[75] = 3956;
        table[76] = 3974;
        table[77] = 3991;
        table[78] = 4006;
        table[79] = 4020;
        table[80] = 4033;
        table[81] = 4045;
        table[82] = 4056;
        table[83] = 4065;
        table[84] = 4073;
        table[85] = 4080;
        table[86] = 4086;
        table[87] = 4090;
        table[88] = 4093;
        table[89] = 4095;
        table[90] = 4096;
        sineTable = table;
    }
    private FixedMath() {}

    /**
     * Moves the integer above the 12 fraction bits: 3 becomes 12288 (3.0).
     */
    public static long intToFixed(int value) {
        return (long) (value << 12);
    }

    public static int fixedToInt(long value) {
        // Adding or subtracting half a unit before the truncating division rounds halves away from
        // zero: 6144 (1.5) gives 2, -6144 gives -2, and 2047 gives 0.
        if (value > 0L) {
            value += 2048L;
        } else if (value < 0L) {
            value -= 2048L;
        }
        return (int) (value / 4096L);
    }

    public static long divide(long dividend, long divisor) {
        boolean neg = false;
        // Divisors with no fraction bits skip the general path; a zero divisor also lands in the
        // third shortcut and throws ArithmeticException from the long division.
        if (divisor == 4096L) return dividend;
        if (divisor == -4096L) return -dividend;
        if ((divisor & 0xFFFL) == 0L) return dividend / (divisor >> 12);
        if (dividend < 0L) { dividend = -dividend; neg = true; }
        if (divisor < 0L) { divisor = -divisor; neg = !neg; }
        int shift = 0;
        // Larger dividends take a larger shift, later thresholds overriding earlier ones; the
        // dividend is then shifted left by 12 minus shift and the divisor right by shift, which
        // together still scale by 4096, and 2 << (shift - 1), that is 1 << shift, is first added
        // to both.
        if (dividend > 413695L)   shift = 3;
        if (dividend > 4100095L)  shift = 4;
        if (dividend > 8257535L)  shift = 6;
        if (dividend > 32833535L) shift = 8;
        if (dividend > 132120575L) shift = 10;
        if (shift > 0) {
            int half = 2 << shift - 1;
            dividend += half;
            divisor += half;
        }
        // With shift 0 this is dividend * 4096 / divisor: divide(8192, 2048) is 33554432 / 2048 =
        // 16384, so 2.0 / 0.5 = 4.0.
        long result = (dividend << 12 - shift) / (divisor >> shift);
        return neg ? -result : result;
    }

    public static long multiply(long a, long b) {
        long result = 0L;
        boolean neg = false;
        // A whole operand multiplies by its integer part directly: 8192 (2.0) times 6144 gives
        // 12288 (3.0).
        if ((a & 0xFFFL) == 0L) return (a >> 12) * b;
        if ((b & 0xFFFL) == 0L) return a * (b >> 12);
        if (a < 0L && b > 0L || a > 0L && b < 0L) neg = true;
        if (a < 0L) a = -a;
        if (b < 0L) b = -b;
        int shift = 0;
        if (a > 413695L || b > 413695L)   shift = 2;
        if (a > 4100095L || b > 4100095L)  shift = 4;
        if (a > 41025535L || b > 41025535L) shift = 6;
        if (shift > 0) {
            int half = 2 << shift - 1;
            a += half;
            b += half;
        }
        // The product is summed from integer times integer shifted up, fraction times fraction
        // shifted down, and two cross terms whose final shifts undo the pre-shift. For 6144 * 6144
        // (1.5 squared, shift 0) the terms are 4096 + 1024 + 2048 + 2048 = 9216, which is 2.25.
        result += (a >> 12) * (b >> 12) << 12;
        result += (a & 0xFFFL) * (b & 0xFFFL) >> 12;
        result += ((a & -4096L) >> shift) * ((b & 0xFFFL) >> shift) >> 12 - (shift << 1);
        result += ((a & 0xFFFL) >> shift) * ((b & -4096L) >> shift) >> 12 - (shift << 1);
        // Both magnitudes are non-negative here, so a negative sum means the terms wrapped past
        // the long range.
        if (result < 0L) throw new ArithmeticException("Overflow");
        return neg ? -result : result;
    }

    private static long abs(long value) {
        if (value < 0L) return -value;
        return value;
    }

    /**
     * Newton's iteration: start at (value + 1.0) / 2 and average the guess with value / guess, 8
     * rounds, 12 above 409600 (100.0), 16 above 4096000 (1000.0). For 16384 (4.0) the start is
     * 10240, the first round averages it with 6553 to 8396, and the next gives 8194, nearing 8192
     * (2.0).
     */
    public static long sqrt(long value) {
        int iterCount = 8;
        if (value > 409600L) iterCount = 12;
        if (value > 4096000L) iterCount = 16;
        long result;

        if (value < 0L) throw new ArithmeticException("Input Error");
        if (value == 0L) return 0L;
        result = value + 4096L >> 1;
        for (long k = 0L; k < iterCount; k += 1L) {
            result = result + divide(value, result) >> 1;
        }
        if (result < 0L) {
            System.out.println("sqrt Overflow");
            return 0L;
        }
        return result;
    }

    /**
     * Angles wrap into 0..25736, one exact full turn staying as is; as 714 / 10 units is about a
     * degree, interval is whole degrees and frac the tenths beyond. Quarter-turn multiples keep
     * frac 0 so they hit a table entry exactly. Example: 2180 gives interval 30, frac 5 and 2078,
     * between 2048 and 2109.
     */
    public static int sin(long angle) {
        int frac = 0;
        while (angle < 0L) {
            angle += 25736L;
        }
        if (angle > 25736L) angle %= 25736L;
        long interval = angle * 10L / 714L;
        if (angle != 0L && angle != 6434L && angle != 12868L && angle != 19302L && angle != 25736L) {
            frac = (int) (angle * 100L / 714L - 10L * interval);
        }
        // Mirrored quadrants count their tenths back from the far end: 180.5 degrees is -sin(0.5).
        long tenths = interval * 10L + frac;
        if (tenths <= 900L)  return interpolateSine((int) interval, frac);
        // Second quadrant: 120.5 degrees (tenths 1205) counts back to 595, so it reads offset 59
        // with frac 5.
        if (tenths <= 1800L) return interpolateSine((int) ((1800L - tenths) / 10L), (int) ((1800L - tenths) % 10L));
        if (tenths <= 2700L) return -interpolateSine((int) (interval - 180L), frac);
        return -interpolateSine((int) ((3600L - tenths) / 10L), (int) ((3600L - tenths) % 10L));
    }

    private static int interpolateSine(int offset, int frac) {
        // Interpolates only for frac 1 to 9 below 90 degrees; the table step is divided by 10
        // before multiplying, so it is truncated first: (2109 - 2048) / 10 * 5 = 30.
        if (frac > 0 && frac < 10 && offset < 90) {
            return sineTable[offset] + (sineTable[offset + 1] - sineTable[offset]) / 10 * frac;
        }
        return sineTable[offset];
    }

    public static int cos(long angle) {
        // Shifts by a quarter turn.
        return sin(angle + 6434L);
    }

    public static long toRadians(long degrees) {
        // 737280 has no fraction bits, so divide just divides by 180; multiplying by half a turn
        // then turns 90.0 (368640) into 2048 and then 6434, a quarter turn.
        return multiply(divide(degrees, 737280L), 12868L);
    }

    public static long toDegrees(long radians) {
        return multiply(divide(radians, 12868L), 737280L);
    }

    /**
     * Clamps abs(value) to 1.0, matches it to the nearest table entry and scales that index by 72
     * units per degree. Example: 2048 matches index 30, giving 2160; -2048 gives -2160.
     */
    public static long arcSine(long value) {
        int originalSign = 0;
        long input = value;
        if (input < 0L) originalSign = 1;
        if (abs(input) > 4096L) input = 4096L;
        long absInput = abs(input);

        long diff;
        int closestIndex = 0;
        // minDiff starts at 91 and the test is strict, so on a tie the lower index wins.
        long minDiff = sineTable.length;
        for (int scan = 0; scan < sineTable.length; scan++) {
            diff = abs(absInput - sineTable[scan]);
            if (diff < minDiff) {
                minDiff = diff;
                closestIndex = scan;
            }
        }
        long raw = closestIndex * 72;
        if (originalSign != 0) raw = -(closestIndex * 72);
        return raw;
    }
}
