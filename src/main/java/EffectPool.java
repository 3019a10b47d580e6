/*
 * Keeps a static stack of released effect animators for reuse. EffectPool.obtain takes the most
 * recently released one or makes a new Animator, and release clears its sheet before storing it;
 * ActionEffects.prepare is what returns finished effects here.
 */
import java.util.Vector;

/**
 * Animators of finished world effects, kept for reuse so that effects started every frame (shot
 * impacts) do not make a new object each time. Emptied with the scene.
 */
public final class EffectPool {
    /**
     * Holds only released animators; an animator in use is never in this list.
     */
    private static Vector free = new Vector();

    /** A finished animator, or a new one when none is free. */
    static Animator obtain() {
        if (free.isEmpty()) {
            return new Animator();
        }
        // The last one released is taken first.
        Animator anim = (Animator) free.lastElement();
        free.removeElementAt(free.size() - 1);
        // Marked visible again, since ActionEffects finishes an effect by hiding it.
        anim.visible = true;
        return anim;
    }

    static void release(Animator anim) {
        // Dropping the sheet frees the image it points to while the animator waits.
        anim.sheet = null;
        free.addElement(anim);
    }

    public static void clear() {
        free = new Vector();
    }
}
