/*
 * Moves a shot's head in fixed-point map coordinates so fractional steps add up between frames.
 * The constructor and every update end in step, which turns the heading into a per-frame (dx, dy)
 * and places the animation; update first steers toward a visible tracker, then moves by the step
 * computed on the previous frame, so a turn shows in the motion one frame later.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The flying head of a shot whose row names an animation (Shot mode 2). It moves at the shot's
 * speed along its heading, turning toward the tracker when it has one (homing shots), and draws
 * the animation /battle/<pattern> (part images in the folder named by tag beside it, "pics" when
 * there is none) at flight height, facing its heading. Shot reads the step (dx, dy), the heading,
 * the ground point and the hit box from it every frame.
 */
public final class ChainTrail {
    /** Greatest turn toward the tracker per frame, in degrees. */
    private static final int TURN = 10;

    /**
     * Fixed-point movement per frame along heading, for the speed given.
     */
    public long dx;
    public long dy;
    /**
     * Degrees, always kept within 0-359.
     */
    public short heading;
    /**
     * Fixed-point position of the ground point; converted to whole pixels for drawing and hit
     * tests.
     */
    private long fixedX;
    private long fixedY;
    private byte speed;
    /**
     * Pixels the animation is drawn above the ground point.
     */
    private byte elevation;
    /**
     * Homing target; null for a straight shot, and ignored while it is not visible.
     */
    private Component tracker;
    private Animator anim;

    public ChainTrail(int angleDeg, short x, short y, byte speed, byte elevation, String pattern, String tag, Component tracker) {
        // Brings any angle into 0-359: -30 becomes 330 and 400 becomes 40.
        this.heading = (short) ((angleDeg % 360 + 360) % 360);
        this.fixedX = FixedMath.intToFixed(x);
        this.fixedY = FixedMath.intToFixed(y);
        this.speed = speed;
        this.elevation = elevation;
        this.tracker = tracker;
        this.anim = new Animator();
        // A tag of null, empty or "0" falls back to the "pics" folder.
        this.anim.load(new StringBuffer("/battle/").append(pattern).toString(), tag != null && tag.length() > 0 && !tag.equals("0") ? tag : "pics", 1);
        // Sets dx, dy and the drawn position before the first update runs.
        this.step();
    }

    private void step() {
        long[] steps = GraphicsUtil.polarOffset(this.heading, this.speed);
        this.dx = steps[0];
        this.dy = steps[1];
        // With one animation per facing the clip follows the heading; otherwise clip 0 plays.
        if (this.anim.getAnimCount() >= 4) {
            // The clip is picked from the heading's direction code, so a four-way or more sprite
            // faces where it flies.
            this.anim.setAnimIndex(GraphicsUtil.codeForAngle(this.heading, true));
        }
        // The drawn point is raised by elevation while fixedX and fixedY stay on the ground.
        this.anim.setPosition(FixedMath.fixedToInt(this.fixedX), FixedMath.fixedToInt(this.fixedY) - this.elevation);
    }

    public final void update() {
        if (this.tracker != null && this.tracker.visible) {
            // Angle from the head's ground point to the tracker's position.
            int wanted = Utils.angleBetween(FixedMath.fixedToInt(this.fixedX), FixedMath.fixedToInt(this.fixedY),
                    this.tracker.posX, this.tracker.posY);
            // Turn the short way round: a difference of 350 is a turn of -10.
            int turn = (wanted - this.heading + 540) % 360 - 180;
            if (turn > TURN) {
                turn = TURN;
            } else if (turn < -TURN) {
                turn = -TURN;
            }
            this.heading = (short) ((this.heading + turn + 360) % 360);
        }
        // Moves by the step from the last step call, then step recomputes it for the new heading.
        this.fixedX += this.dx;
        this.fixedY += this.dy;
        // The animation loops while the head flies.
        this.anim.nextFrame(true);
        this.step();
    }

    public final void paint(Graphics g) {
        this.anim.paint(g);
    }

    /** The ground point under the head: x, y. */
    public final short[] getPoints() {
        // A new array each call, with the fixed-point position cut to whole pixels.
        return new short[]{(short) FixedMath.fixedToInt(this.fixedX), (short) FixedMath.fixedToInt(this.fixedY)};
    }

    /** The animation's hurt rects (category 2) at the head, or null when the frame has none. */
    public final short[] getHitBox() {
        return this.anim.getRects(2);
    }
}
