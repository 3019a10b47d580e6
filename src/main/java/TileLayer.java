/**
 * Rectangles grouped by type number, as flat x, y, w, h groups relative to the layer's origin: the
 * obstacles of a scene's map (TileMap.obstacles), or a set of shot regions placed in the scene at
 * a point (EntityLayer.tileLayers, types 6 and 7).
 */
public final class TileLayer {
    /**
     * The index is the type number; eight slots cover types 0 to 7, and setRegion grows the array
     * for higher ones.
     */
    private short[][] regions = new short[8][];

    /** Sets the rects of one type; null leaves the type empty. */
    final void setRegion(int type, short[] rects) {
        // Growing keeps the old slots, e.g. type 9 on length 8 gives length 10; a negative type
        // throws.
        if (type >= this.regions.length) {
            short[][] grown = new short[type + 1][];
            System.arraycopy(this.regions, 0, grown, 0, this.regions.length);
            this.regions = grown;
        }
        this.regions[type] = rects;
    }

    /** The rects of type moved to a layer placed at (x, y), or null when the layer has none. */
    public final short[] getRegion(int x, int y, int type) {
        if (type < 0 || type >= this.regions.length || this.regions[type] == null) {
            return null;
        }
        short[] rects = this.regions[type];
        // A copy of the same length, so the stored rects never move; an incomplete trailing group
        // stays zeros in it.
        short[] placed = new short[rects.length];
        // Example: (2,3,4,5) placed at (10,20) gives (12,23,4,5).
        for (int i = 0; i < rects.length - 3; i += 4) {
            placed[i] = (short) (rects[i] + x);
            placed[i + 1] = (short) (rects[i + 1] + y);
            placed[i + 2] = rects[i + 2];
            placed[i + 3] = rects[i + 3];
        }
        return placed;
    }

    /** True when rect (x, y, w, h groups) meets a rect of any type, the layer at its origin. */
    public final boolean collides(short[] rect) {
        // Types are checked with the layer at 0,0, so rect must be in the layer's own coordinates.
        for (int t = 0; t < this.regions.length; t++) {
            if (GraphicsUtil.rectsOverlap(rect, this.regions[t])) {
                return true;
            }
        }
        return false;
    }
}
