/*
 * Plays a one-shot impact animation where a shot ended. play looks the key up in a static cache,
 * loading /battle/<key> through GraphicsUtil on first use. It then takes an Animator from
 * EffectPool, resets it to animation 0 and frame 0 at (x, y), and hands it to ActionEffects.
 */
import java.util.Hashtable;

/**
 * Shot impact effects: the animation /battle/<key> of a shot's key plays once where the shot
 * ended, drawn with the other world effects by ActionEffects. Each key's sheet is read once per
 * scene; clear() drops them with the scene.
 */
public final class HitEffects {
    /** key -> SpriteSheet, or the key itself when the animation is missing. */
    private static Hashtable sheets = new Hashtable();

    static void play(String key, int x, int y) {
        // A blank or "0" key means the shot has no impact effect.
        if (key == null || key.length() == 0 || key.equals("0")) {
            return;
        }
        Object sheet = sheets.get(key);
        if (sheet == null) {
            Animator loaded = GraphicsUtil.loadAnimation(null, new StringBuffer("/battle/").append(key).toString(), 1, true);
            // When the load fails, the key string itself is cached, so later shots with that key
            // skip the resource read and the instanceof test below drops them.
            sheet = loaded != null && loaded.sheet != null ? loaded.sheet : key;
            sheets.put(key, sheet);
        }
        if (sheet instanceof SpriteSheet) {
            Animator anim = EffectPool.obtain();
            anim.sheet = (SpriteSheet) sheet;
            anim.setAnimIndex(0);
            anim.setFrameIndex(0);
            anim.setPosition(x, y);
            ActionEffects.add(anim);
        }
    }

    public static void clear() {
        sheets = new Hashtable();
    }
}
