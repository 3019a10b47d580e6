/*
 * Loads an animation file and checks its action and frame counts, the rects it places around a
 * unit position, frame stepping and mirroring, and that load returns false for a missing file.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AnimatorTest {
    @Test
    public void avFileGivesActionsFramesAndRects() throws Exception {
        Emulator.start();
        Animator anim = new Animator();
        assertTrue(anim.load("/anim/t.av", "pics", -1));
        assertEquals(2, anim.getAnimCount());
        assertEquals(1, anim.getFrameCount(0));
        assertEquals(2, anim.getFrameCount(1));
        anim.setPosition(100, 50);
        // A rect is the frame's offset added to the position. Here 100 - 8 = 92 and 50 - 24 = 26,
        // the same offsets that getBounds reports.
        assertArrayEquals(new short[]{92, 26, 16, 24}, anim.getRects(1));
        assertArrayEquals(new short[]{94, 30, 12, 20}, anim.getRects(2));
        assertArrayEquals(new short[]{-8, -24, 16, 24}, anim.getBounds());
        anim.setAnimIndex(1);
        anim.nextFrame(false);
        assertEquals(1, anim.getFrameIndex());
        assertArrayEquals(new short[]{104, 38, 6, 4}, anim.getRects(3));
        // The second frame has no rect numbered 2, so getRects returns null.
        assertNull(anim.getRects(2));
        // A flipped sheet mirrors the rects around the unit position.
        anim.flipped = true;
        // The mirrored x is 100 - (4 + 6) = 90, so offset and width now fall on the other side of
        // x 100.
        assertArrayEquals(new short[]{90, 38, 6, 4}, anim.getRects(3));
        assertFalse(new Animator().load("/anim/none.av", "pics", -1));
    }
}
