/*
 * Keeps one static list of running effect animators across frames. add appends an animator,
 * updateAll steps them at half the frame rate and marks the finished ones invisible, prepare
 * removes those and gives them to EffectPool, and paintAll draws the rest in map coordinates.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The world's one-shot effects (shot impacts): each plays its animation through once at a map
 * position and is then dropped. SceneScreen prepares and advances them every frame, draws them
 * over the world and clears them with the scene.
 */
public final class ActionEffects {
    /**
     * Static, so the list outlives any one screen until clear replaces it; order is insertion
     * order, which is also the paint order.
     */
    private static Vector effects = new Vector();

    /**
     * The animator is expected to come from EffectPool.obtain, since prepare hands every finished
     * one back there.
     */
    static void add(Animator anim) {
        effects.addElement(anim);
    }

    /** Drops the effects that reached their last frame, handing their animators back to the pool. */
    public static void prepare() {
        // Walks backwards so removing entry i does not shift the entries still to be checked.
        for (int i = effects.size() - 1; i >= 0; i--) {
            Animator anim = (Animator) effects.elementAt(i);
            if (!anim.visible) {
                effects.removeElementAt(i);
                EffectPool.release(anim);
            }
        }
    }

    /** Frames advance every second game frame; an effect on its last frame is marked finished. */
    public static void updateAll() {
        // Only even frame counts advance the effects, so an 8-frame impact lasts 16 game frames.
        if (GameCanvas.instance.frameCounter % 2 != 0) {
            return;
        }
        for (int i = 0; i < effects.size(); i++) {
            Animator anim = (Animator) effects.elementAt(i);
            // A finished effect is only hidden here; it is removed on the next prepare and is not
            // drawn in between.
            if (anim.getFrameIndex() >= anim.getCurrentFrameCount() - 1) {
                anim.visible = false;
            } else {
                anim.nextFrame(false);
            }
        }
    }

    /** Effects hold map positions, so the view offset is undone for them and restored after. */
    public static void paintAll(Graphics g, int viewX, int viewY) {
        // Undoing the view offset lets each animator paint at its own map position.
        g.translate(-viewX, -viewY);
        for (int i = 0; i < effects.size(); i++) {
            ((Animator) effects.elementAt(i)).paint(g);
        }
        g.translate(viewX, viewY);
    }

    public static void clear() {
        // A new Vector replaces the old one, so any references to the old list keep their
        // contents.
        effects = new Vector();
    }
}
