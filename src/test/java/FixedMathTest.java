/*
 * Checks the fixed-point sine's sign on either side of 180 degrees, and the arc sine at zero and
 * at a negative input.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The fixed-point sine, cosine and arc sine behind shot and push directions. */
public class FixedMathTest {
    @Test
    public void sineCosineAndArcSineFollowTheQuadrants() {
        // 170.5 degrees (71.4 units a degree) is sin 9.5 degrees; 180.5 degrees is just below zero.
        assertEquals(676, FixedMath.sin(12174));
        assertTrue(FixedMath.sin(12887) < 0);
        assertEquals(0, FixedMath.arcSine(0));
        // A negative input gives a negative angle, so arcSine keeps the sign of its argument.
        assertEquals(-2160, FixedMath.arcSine(-2048));
    }
}
