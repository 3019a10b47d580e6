/*
 * Spawns, moves and retires projectiles. spawn builds a shot from the GameData row matching typeId
 * and tests it at once against the owner's type 3 rects; only a shot that hits nothing there is
 * added to the static active list and to the world. updateAll advances each active shot and runs
 * its collision checks. When a check reports an end, updateAll plays the hit sound and drops the
 * shot from both lists. clearAll replaces the active list without touching the world.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Projectile component (kind 8). Mode 1 moves in a straight line by fixed-point steps and mode 2
 * follows a ChainTrail. Every live shot is in both the active list and GameScreen.world.
 */
public final class Shot extends Component {
    private byte mode; // 1 straight pellet, 2 trail-driven
    /**
     * Per-frame distance passed to polarOffset or ChainTrail; it is also the divisor in the
     * knockback formula.
     */
    private byte speed;
    private int damage;
    private short splashSize;
    public String key;
    private byte elevation;
    private long fixedX; // fixed-point position
    private long fixedY;
    private short screenX; // integer screen position
    private short screenY;
    /**
     * Spawn point; the range check and hitsTarget both measure from here.
     */
    private short startX;
    private short startY;
    private long stepX;
    private long stepY;
    private short angle;
    private byte team;
    private byte force;
    private short range;
    private boolean piercing;
    /**
     * Unit ids of fighters that a piercing shot has already damaged, so each fighter is hit at
     * most once.
     */
    private short[] hitIds;
    /**
     * Copy of the rect that checkCollisions is testing or last tested; it stays null until the
     * first check.
     */
    private short[] hitRect;
    private ChainTrail trail;
    private Board hitSound;
    private static Vector active = new Vector(); // all active shots

    private Shot(Fighter owner, short typeId, short bonus, byte force, short range, short x,
            short y, int angleDeg, Board hitSound) {
        kind = 8;
        this.hitSound = hitSound;
        short rowIndex = GameData.indexOfShort(GameData.shotKeys, typeId);
        speed = GameData.shotSpeeds[rowIndex];
        // The row damage plus bonus is cut to a short before it is stored in the int field.
        damage = (short) (GameData.shotDamages[rowIndex] + bonus);  // final damage
        splashSize = GameData.shotSplashSizes[rowIndex];
        key = GameData.shotImpactAnimations[rowIndex];
        short behavior = GameData.shotBehaviours[rowIndex];
        elevation = (byte) (owner.getRects(1)[1] - y);  // elevation based on spawn y
        posX = x;
        // Since elevation is the owner's type 1 rect top minus y, posY lands on that rect top
        // whenever the gap fits in a byte. Example: rect top 120 and spawn y 100 give elevation 20
        // and posY 120.
        posY = (short) (y + elevation);
        startX = x;
        startY = y;
        fixedX = FixedMath.intToFixed(x);
        fixedY = FixedMath.intToFixed(y);
        screenX = x;
        screenY = y;
        // The angle is stored before behavior 3 can replace angleDeg, so the field keeps the
        // caller's value while the motion uses the replaced one.
        angle = (short) angleDeg;
        this.force = force;
        this.range = range;
        team = owner.team;
        String movePattern = GameData.shotTrailAnimations[rowIndex];
        String patternTag = GameData.shotTrailPictures[rowIndex];
        Component tracker = null;
        if (behavior == 3) {
            tracker = owner.partner;
            angleDeg = GraphicsUtil.angleForCode(owner.state);
        } else if (behavior == 4) {
            piercing = true;
        }
        // A trail pattern makes the shot trail-driven, and stepX and stepY stay 0 until the first
        // update copies them from the trail.
        if (movePattern != null) {
            trail = new ChainTrail(angleDeg, posX, posY, speed, elevation, movePattern, patternTag, tracker);
            mode = 2;
            return;
        }
        long[] steps = GraphicsUtil.polarOffset(angleDeg, speed);
        stepX = steps[0];
        stepY = steps[1];
        mode = 1;
    }

    public final void paint(Graphics g) {
        if (mode == 1) {
            g.setColor(16776960);
            // Mode 1 draws a streak from the screen point to the point one step further along.
            g.drawLine(FixedMath.fixedToInt(FixedMath.intToFixed(screenX) + stepX),
                    FixedMath.fixedToInt(FixedMath.intToFixed(screenY) + stepY), screenX, screenY);
            return;
        }
        if (mode == 2) {
            trail.paint(g);
        }
    }

    public final void drawHitboxes(Graphics g) {
        short[] rects = getRects(-1);
        for (int i = 0; rects != null && i < rects.length - 3; i += 4) {
            CheatForm.drawDebugRect(g, rects[i], rects[i + 1], rects[i + 2], rects[i + 3]);
        }
    }

    /**
     * Only type -1 yields rects. Mode 2 uses the trail's hit box. Mode 1, or a trail with no box,
     * falls back to a 5 by 5 square centred on the screen point (screenX - 2 to screenX + 2). Any
     * other mode gives null.
     */
    public final short[] getRects(int type) {
        short[] rects = null;
        if (type == -1) {
            if (mode != 1) {
                if (mode != 2) {
                    return rects;
                }
                short[] trailBox;
                if ((trailBox = trail.getHitBox()) != null) {
                    return trailBox;
                }
            }
            rects = new short[]{(short) (screenX - 2), (short) (screenY - 2), 5, 5};
        }
        return rects;
    }

    public final short[] getBounds() {
        return new short[]{-2, -5, 5, 5};
    }

    public final short[] getHitRect() {
        if (mode == 1) {
            return getRects(-1);
        }
        if (mode == 2) {
            // Mode 2 returns the rect from the latest checkCollisions pass, or null before the
            // first pass.
            return hitRect;
        }
        return null;
    }

    /**
     * Tests each 4-short rect in order against fighters, boxes and mechanisms, then triggers, then
     * the walls, then range. It stops at the first rect that ends the shot and returns true when
     * the shot must go. A trailing group of fewer than 4 values is ignored.
     */
    private boolean checkCollisions(short[] rects) {
        boolean hit = false;
        for (byte offset = 0; rects != null && offset < rects.length - 3; offset += 4) {
            // This is set before the checks so that getHitRect reports the rect being tested.
            this.hitRect = new short[]{rects[offset], rects[offset + 1], rects[offset + 2], rects[offset + 3]};
            short[] box = this.hitRect;
            Shot shot = this;
            Component[] components = GameScreen.world.entities;
            int stopped = 0;
            if (components != null) {
                for (int c = 0; c < components.length; c++) {
                    if (components[c] != null && components[c].visible) {
                        if (components[c].kind == 1) {
                            Fighter fighter = (Fighter) components[c];
                            // A fighter is damaged only if it is on another team and its type 2
                            // rect overlaps, and, for a piercing shot, only if its id is not yet
                            // in hitIds.
                            if ((!shot.piercing || !Utils.contains(shot.hitIds, fighter.unitId))
                                    && (fighter.team != shot.team && GraphicsUtil.rectsOverlap(fighter.getRects(2), box))) {
                                byte direction = GraphicsUtil.codeForAngle(shot.angle, false);
                                // Knockback is the per-frame step scaled by force / speed and
                                // truncated to an int. The hit point passed on is the x and y of
                                // the rect being tested.
                                fighter.takeHit(shot.damage, FixedMath.fixedToInt(shot.force * shot.stepX / shot.speed),
                                        FixedMath.fixedToInt(shot.force * shot.stepY / shot.speed), direction,
                                        shot.getHitRect()[0], shot.getHitRect()[1]);
                                ShotEvents.onHit(shot, false);
                                // A normal shot stops at its first fighter. A piercing shot
                                // records the id and keeps going, so it can damage several
                                // fighters in the same frame.
                                if (!shot.piercing) {
                                    stopped = 1;
                                    break;
                                }
                                shot.hitIds = Utils.append(shot.hitIds, fighter.unitId);
                            }
                        } else if (components[c].kind == 12) {
                            if (TreasureBox.collideWith((TreasureBox) components[c], box)) {
                                ShotEvents.onHit(shot, false);
                                stopped = 1;
                                break;
                            }
                        } else if (components[c].kind == 5
                                && Mechanism.checkHit((Mechanism) components[c], shot, box)) {
                            ShotEvents.onHit(shot, false);
                            stopped = 1;
                            break;
                        }
                    }
                }
            }
            if (stopped != 0) {
                hit = true;
            } else {
                short[] triggerBox = this.hitRect;
                Shot triggerShot = this;
                short[][] triggers = GameScreen.world.triggers;
                int triggerHit = 0;
                // Every trigger is tested even after one hits, so a single frame can fire several
                // hit events. Each trigger row gives a tile layer index plus two getRegion
                // arguments; region type 6 is filtered through hitsTarget and type 7 is tested as
                // plain overlap.
                for (int t = 0; triggers != null && t < triggers.length; t++) {
                    TileLayer layer = GameScreen.world.tileLayers[triggers[t][0]];
                    if (hitsTarget(triggerShot, triggerBox, layer.getRegion(triggers[t][1], triggers[t][2], 6))) {
                        ShotEvents.onHit(triggerShot, false);
                        triggerHit = 1;
                    }
                    if (intersects(triggerBox, layer.getRegion(triggers[t][1], triggers[t][2], 7))) {
                        ShotEvents.onHit(triggerShot, false);
                        triggerHit = 1;
                    }
                }
                if (triggerHit != 0) {
                    hit = true;
                } else {
                    short[] mapBox = this.hitRect;
                    Shot mapShot = this;
                    int mapHit = 0;
                    if (GameCanvas.instance.gameScreen.sceneScreen.tileMap != null) {
                        if (hitsTarget(mapShot, mapBox, GameCanvas.instance.gameScreen.sceneScreen.tileMap.getLayer(6))) {
                            // On map layer 6, onHit gets true only for angles strictly between 180
                            // and 360.
                            if (mapShot.angle > 180 && mapShot.angle < 360) {
                                ShotEvents.onHit(mapShot, true);
                            } else {
                                ShotEvents.onHit(mapShot, false);
                            }
                            mapHit = 1;
                        }
                        if (intersects(mapBox, GameCanvas.instance.gameScreen.sceneScreen.tileMap.getLayer(7))) {
                            ShotEvents.onHit(mapShot, false);
                            mapHit = 1;
                        }
                    }
                    if (mapHit != 0) {
                        hit = true;
                    } else {
                        Shot rangeShot = this;
                        int outOfRange = 0;
                        // Range is measured from the spawn point to the current screen point, so
                        // the shot ends on the frame that distance first exceeds range.
                        if (Utils.distance(rangeShot.startX, rangeShot.startY, rangeShot.screenX, rangeShot.screenY) > rangeShot.range) {
                            ShotEvents.onHit(rangeShot, true);
                            outOfRange = 1;
                        }
                        if (outOfRange != 0) {
                            hit = true;
                        }
                    }
                }
            }
            if (hit) {
                break;
            }
        }
        return hit;
    }

    /**
     * Damages each enemy fighter whose type 2 rect overlaps a splashSize square centred on the
     * screen point. Unlike checkCollisions it does not check visibility, and the hit direction
     * points from the shot toward the fighter.
     */
    public final void applySplash() {
        if (splashSize > 0) {
            Component[] components = GameScreen.world.entities;
            short[] area = {(short) (screenX - splashSize / 2), (short) (screenY - splashSize / 2), splashSize, splashSize};
            for (int c = 0; components != null && c < components.length; c++) {
                Fighter fighter;
                if (components[c] != null && components[c].kind == 1
                        && GraphicsUtil.rectsOverlap((fighter = (Fighter) components[c]).getRects(2), area)
                        && fighter.team != team) {
                    byte direction = GraphicsUtil.codeForAngle(Utils.angleBetween(screenX, screenY, fighter.posX, fighter.posY), false);
                    fighter.takeHit(damage, FixedMath.fixedToInt(force * stepX / speed),
                            FixedMath.fixedToInt(force * stepY / speed), direction, getHitRect()[0], getHitRect()[1]);
                }
            }
        }
    }

    public static void clearAll() {
        active = new Vector();
    }

    /**
     * True when any active shot belongs to Fighter.TEAM_ENEMY.
     */
    public static boolean hasShotForPlayer() {
        boolean found = false;
        for (short i = 0; i < active.size(); i++) {
            if (((Shot) active.elementAt(i)).team == Fighter.TEAM_ENEMY) {
                found = true;
                break;
            }
        }
        return found;
    }

    public static void updateAll() {
        if (active.size() > 0) {
            int i = 0;
            // i advances only when the shot stays, because removeElement shifts the next shot into
            // slot i.
            while (i < active.size()) {
                Shot shot = (Shot) active.elementAt(i);
                // The fixed-point position advances in both modes; in mode 2 it uses the step
                // copied from the trail on the previous update.
                shot.fixedX += shot.stepX;
                shot.fixedY += shot.stepY;
                if (shot.mode == 1) {
                    // posX and posY move from the rounded integer position each frame, separately
                    // from the fixed-point pair that feeds screenX and screenY.
                    shot.posX = (short) FixedMath.fixedToInt(FixedMath.intToFixed(shot.posX) + shot.stepX);
                    shot.posY = (short) FixedMath.fixedToInt(FixedMath.intToFixed(shot.posY) + shot.stepY);
                } else if (shot.mode == 2) {
                    shot.posX = shot.trail.getPoints()[0];
                    shot.posY = shot.trail.getPoints()[1];
                    shot.stepX = shot.trail.dx;
                    shot.stepY = shot.trail.dy;
                    shot.angle = shot.trail.heading;
                    shot.trail.update();
                }
                shot.screenX = (short) FixedMath.fixedToInt(shot.fixedX);
                shot.screenY = (short) FixedMath.fixedToInt(shot.fixedY);
                if (shot.checkCollisions(shot.getRects(-1))) {
                    GameCanvas.playClip(shot.hitSound);
                    active.removeElement(shot);
                    GameScreen.world.remove(shot);
                    continue;
                }
                i++;
            }
        }
    }

    public static void spawn(Fighter owner, int typeId, int bonus, int force, int range, int x, int y, int angleDeg,
            Board hitSound) {
        Shot shot;
        // A shot whose spawn check already hits still fires its ShotEvents but is never
        // registered. Its hit sound is not played, since only updateAll plays it.
        if (!(shot = new Shot(owner, (short) typeId, (short) bonus, (byte) force, (short) range, (short) x, (short) y,
                angleDeg, hitSound)).checkCollisions(owner.getRects(3))) {
            active.addElement(shot);
            GameScreen.world.add(shot);
        }
    }

    public static boolean hitsTarget(Shot shot, short[] box, short[] regions) {
        boolean hit = false;
        if (regions != null) {
            for (int i = 0; i < regions.length - 3; i += 4) {
                // A region counts unless startY lies strictly inside its vertical span and the
                // angle is 0 to 180. Example: for a region at y 50 with height 20 and startY 60,
                // angle 90 is ignored and angle 270 hits.
                if ((shot.startY <= regions[i + 1] || shot.startY >= regions[i + 1] + regions[i + 3] || shot.angle > 180
                        || shot.angle < 0)
                        && GraphicsUtil.rectsOverlap(box, new short[]{regions[i], regions[i + 1], regions[i + 2], regions[i + 3]})) {
                    return true;
                }
            }
        }
        return hit;
    }

    public static boolean intersects(short[] first, short[] second) {
        boolean hit = false;
        if (GraphicsUtil.rectsOverlap(first, second)) {
            hit = true;
        }
        return hit;
    }
}
