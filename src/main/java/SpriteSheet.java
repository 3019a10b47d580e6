/*
 * Parses an animation text into part images and per-frame item tables, then answers drawing and
 * hit-box queries from them. The constructor loads every part image once, through an optional
 * from/to rename. It packs each frame's items into fixed five-short groups, so every later method
 * walks a frame in steps of 5. The first short of a group tells image items (category 0) from
 * rects (category 1 and up). draw, getRects and getFrameRects share one mirroring rule around the
 * unit position when flip is set. replaceEquipNames swaps loaded part images in place, so later
 * draws use the new images without reparsing the text.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The frames of an .av animation: per animation a list of frames, each drawing part images at
 * offsets and holding rects by category (1 body, 2 hurt, 3 attack, ...).
 *
 * Text layout: a line "pics=a.png,b.png" names the part images; each line "anim=" is one
 * animation, its frames joined by ";", each frame's items joined by "|": "0,part,dx,dy" draws a
 * part image, "c,x,y,w,h" (c >= 1) is a rect of category c relative to the unit position.
 */
public final class SpriteSheet {
    /**
     * Kept with group so replaceEquipNames can load replacement images the same way the
     * constructor did.
     */
    private String dir;
    private int group;
    /**
     * Part names as written in the pics line, before any from/to rename; equipment lookups match
     * against these.
     */
    private String[] names;
    /**
     * Same indexes as names; an image item's second short picks its entry here.
     */
    private Image[] parts;
    // [anim][frame] = flat groups of (category, a, b, c, d)
    private short[][][] frames;

    SpriteSheet(String text, String dir, String[] from, String[] to, int group) {
        this.dir = dir;
        this.group = group;
        this.names = Utils.readStrings(text, "pics");
        if (this.names == null) {
            this.names = new String[0];
        }
        this.parts = new Image[this.names.length];
        for (int i = 0; i < this.names.length; i++) {
            String name = this.names[i];
            // Every from entry is tried in order against the current name, so a later entry can
            // rename a name an earlier one produced; to must be at least as long as from.
            for (int j = 0; from != null && j < from.length; j++) {
                if (from[j].equals(name)) {
                    name = to[j];
                }
            }
            this.parts[i] = Loader.loadImage(dir + name, group);
        }
        Vector anims = new Vector();
        String[] lines = Utils.split(text, "\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (!line.startsWith("anim=")) {
                continue;
            }
            String[] frameTexts = Utils.split(line.substring(5), ";");
            // An "anim=" line with nothing after it gives zero frames, since splitting an empty
            // string still returns one empty part.
            short[][] anim = new short[line.length() > 5 ? frameTexts.length : 0][];
            for (int f = 0; f < anim.length; f++) {
                String[] items = Utils.split(frameTexts[f], "|");
                short[] data = null;
                for (int k = 0; k < items.length; k++) {
                    short[] item = Utils.splitShorts(items[k], ",");
                    // Items are padded with zeros or cut to exactly five shorts, e.g. "0,2,-4,-8"
                    // becomes {0,2,-4,-8,0}, so every group starts at a multiple of 5.
                    for (int n = 0; n < 5; n++) {
                        data = Utils.append(data, n < item.length ? item[n] : 0);
                    }
                }
                anim[f] = data;
            }
            anims.addElement(anim);
        }
        this.frames = new short[anims.size()][][];
        anims.copyInto(this.frames);
    }

    public int getAnimCount() {
        return this.frames.length;
    }

    public int getFrameCount(int anim) {
        // Out-of-range animations count as having no frames instead of throwing.
        return anim >= 0 && anim < this.frames.length ? this.frames[anim].length : 0;
    }

    private short[] frame(int anim, int frame) {
        if (anim < 0 || anim >= this.frames.length || frame < 0 || frame >= this.frames[anim].length) {
            return null;
        }
        return this.frames[anim][frame];
    }

    /** Rects of one category in world position (x, y), flat x,y,w,h groups, or null. */
    public short[] getRects(int anim, int frame, int x, int y, int category, boolean flip) {
        short[] data = frame(anim, frame);
        short[] rects = null;
        for (int i = 0; data != null && i < data.length; i += 5) {
            // A category of 0 or below never matches, so image items are never returned as rects.
            if (data[i] == category && category > 0) {
                // Mirrors around the unit x: a rect from a to a+w maps to -(a+w) to -a. Example:
                // x=100, a=5, w=10 gives 85..95, the mirror of 105..115.
                int rx = flip ? -(data[i + 1] + data[i + 3]) : data[i + 1];
                rects = Utils.append(rects, x + rx);
                rects = Utils.append(rects, y + data[i + 2]);
                rects = Utils.append(rects, data[i + 3]);
                rects = Utils.append(rects, data[i + 4]);
            }
        }
        return rects;
    }

    /** A copy of the box of the frame's first image, relative to the unit position. */
    public short[] getFrameRects(int anim, int frame) {
        short[] data = frame(anim, frame);
        for (int i = 0; data != null && i < data.length; i += 5) {
            if (data[i] == 0) {
                Image img = part(data[i + 1]);
                // Gives dx, dy and the image size, never flipped; a missing image gives width and
                // height 0.
                return new short[]{data[i + 2], data[i + 3],
                        (short) (img != null ? img.getWidth() : 0), (short) (img != null ? img.getHeight() : 0)};
            }
        }
        return null;
    }

    /**
     * The first image box of animation 0, frame 0, or null when that frame has no image item.
     */
    public short[] getBounds() {
        return getFrameRects(0, 0);
    }

    private Image part(int index) {
        return index >= 0 && index < this.parts.length ? this.parts[index] : null;
    }

    public void draw(Graphics g, int anim, int frame, int x, int y, boolean flip) {
        short[] data = frame(anim, frame);
        for (int i = 0; data != null && i < data.length; i += 5) {
            Image img;
            // The assignment only runs for image items (category 0); rect items and missing images
            // are skipped.
            if (data[i] != 0 || (img = part(data[i + 1])) == null) {
                continue;
            }
            if (flip) {
                // The mirrored image's left edge mirrors the unflipped span: dx=4, width 20 and
                // x=100 draw 104..124 unflipped and 76..96 flipped.
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
                        x - data[i + 2] - img.getWidth(), y + data[i + 3], Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(img, x + data[i + 2], y + data[i + 3], Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** The part image names, which are also the equipment parts a costume swaps. */
    public String[] getEquipNames() {
        // Returns the internal array itself, so a caller's change to it also changes what
        // replaceEquipNames matches.
        return this.names;
    }

    /** Draws the parts named in slots with the images named at the same index in images. */
    public void replaceEquipNames(String[] slots, String[] images) {
        // Pairs stop at the shorter array; each slot reloads every part with that original name,
        // and the new image names skip the from/to rename.
        for (int i = 0; i < slots.length && i < images.length; i++) {
            for (int j = 0; j < this.names.length; j++) {
                if (this.names[j].equals(slots[i])) {
                    this.parts[j] = Loader.loadImage(this.dir + images[i], this.group);
                }
            }
        }
    }
}
