/**
 * What happens where a shot ends (Shot.checkCollisions calls onHit once per impact): the impact
 * effect named by the shot's key plays at the point the shot reached, then the shot's splash
 * damage is dealt around it.
 */
public final class ShotEvents {

    /**
     * spent is true when the shot ends without meeting a body (its range used up, or a wall met
     * while flying upwards); the impact is the same either way.
     */
    public static void onHit(Shot shot, boolean spent) {
        int x = shot.posX;
        int y = shot.posY;
        // The centre of the hit rect is preferred over posX and posY: a rect (10, 20, 8, 6) gives
        // (14, 23).
        short[] box = shot.getHitRect();
        if (box != null) {
            x = box[0] + box[2] / 2;
            y = box[1] + box[3] / 2;
        }
        HitEffects.play(shot.key, x, y);
        // Splash damage follows the effect at the same point.
        shot.applySplash();
    }
}
