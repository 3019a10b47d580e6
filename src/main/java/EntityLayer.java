/*
 * Holds the scene's units in arrays that grow or shrink by copying on every change: entities for
 * all units, floor for the subset drawn first, and buildings kept in posY order. paint draws floor
 * units, then the other units merged with the buildings by depth, and paintOverlay then paintTop
 * draw shots and roofs on later passes; sort must run before paint for the depth order to hold,
 * and setPhase and setFlags before loadBuildings because they filter its rows.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every unit of the scene on display (hero, enemies, roles, shots, boxes, mechanisms), held in
 * GameScreen.world; SceneScreen makes a new one for each scene. Units are drawn in depth order
 * (by posY), except floor units (insert, addRemovable), which are drawn first, and shots, which
 * are drawn after the map's top layer. Buildings come from a scene's building file: each row of
 * its "building:" … "buildingEnd" section is <sprite file>, "x,y", phases ("0" any) and flag ("0"
 * none); anim 0 of the sprite is drawn among the units and blocks with its body rects, anim 1 (if
 * any) is its roof, drawn over everything.
 */
public final class EntityLayer {
    /**
     * All units, floor units included; each appears at most once.
     */
    public Component[] entities;
    /** Rows [tileLayers index, x, y] of the shot regions placed in the scene. */
    public short[][] triggers;
    public TileLayer[] tileLayers;
    /**
     * A subset of entities; paint skips these in the depth pass as they were already drawn.
     */
    private Component[] floor;
    /**
     * Sorted by posY so paint can merge them with the sorted units.
     */
    private Animator[] buildings;
    private int viewX;
    private int viewY;
    private int phase;
    private int[] flags;
    /** Pairs of animation indices (from[i] shows as to[i]) handed over at each scene load. */
    private static int[] facingFrom;
    private static int[] facingTo;

    public final void add(Component c) {
        // Null and units already present are ignored; otherwise a new array one longer replaces
        // the old.
        if (c != null && indexOf(this.entities, c) < 0) {
            Component[] grown = new Component[this.entities == null ? 1 : this.entities.length + 1];
            if (this.entities != null) {
                System.arraycopy(this.entities, 0, grown, 0, this.entities.length);
            }
            grown[grown.length - 1] = c;
            this.entities = grown;
        }
    }

    /** A floor unit: drawn below every other unit. */
    public final void insert(Component c) {
        // The unit also joins entities, so it is updated and hit-tested like any other.
        this.add(c);
        if (indexOf(this.floor, c) < 0) {
            Component[] grown = new Component[this.floor == null ? 1 : this.floor.length + 1];
            if (this.floor != null) {
                System.arraycopy(this.floor, 0, grown, 0, this.floor.length);
            }
            grown[grown.length - 1] = c;
            this.floor = grown;
        }
    }

    public final void remove(Component c) {
        // Taken out of both lists; a unit not present leaves the arrays untouched.
        this.entities = removeFrom(this.entities, c);
        this.floor = removeFrom(this.floor, c);
    }

    public final void releaseUnit(Component c) {
        this.remove(c);
    }

    /** An opened box that stays on show lies on the floor like an inserted unit. */
    public final void addRemovable(Component c) {
        this.insert(c);
    }

    public final void registerBox(TreasureBox box) {
        this.add(box);
    }

    /** A dead enemy stays until Enemy removes it, since its death animation still plays. */
    public final void onEnemyDied(Enemy e) {
    }

    /** True when rect meets the body of a building. */
    public final boolean collides(short[] rect) {
        for (int i = 0; this.buildings != null && i < this.buildings.length; i++) {
            // Tests rect against the building's body rects in its first animation.
            if (GraphicsUtil.rectsOverlap(rect, this.buildings[i].getRectsAt(0, 0, 1))) {
                return true;
            }
        }
        return false;
    }

    /** True when a unit other than c stands with its body in rect. */
    public final boolean isOccupied(short[] rect, Component c) {
        for (int i = 0; this.entities != null && i < this.entities.length; i++) {
            Component other = this.entities[i];
            // Units are told apart by unitId, so c's own body never counts against it.
            if (other != null && other.unitId != c.unitId && GraphicsUtil.rectsOverlap(rect, other.getRects(1))) {
                return true;
            }
        }
        return false;
    }

    /** Units are drawn in map coordinates shifted by the view's top-left corner. */
    public final void setView(int x, int y, int w, int h) {
        this.viewX = x;
        this.viewY = y;
    }

    /** Insertion sort by posY, so units further down the screen are drawn over those above. */
    public final void sort() {
        // Insertion sort is stable, so units on the same row keep their earlier order and do not
        // flicker.
        for (int i = 1; this.entities != null && i < this.entities.length; i++) {
            Component c = this.entities[i];
            int j = i - 1;
            while (j >= 0 && depth(this.entities[j]) > depth(c)) {
                this.entities[j + 1] = this.entities[j];
                j--;
            }
            this.entities[j + 1] = c;
        }
    }

    private static int depth(Component c) {
        // Null entries sort first and are then skipped by paint.
        return c == null ? Integer.MIN_VALUE : c.posY;
    }

    public final void paint(Graphics g) {
        // Shifting by the view corner lets every unit paint at its map position.
        g.translate(-this.viewX, -this.viewY);
        for (int i = 0; this.floor != null && i < this.floor.length; i++) {
            if (this.floor[i].visible) {
                this.floor[i].paint(g);
            }
        }
        // Buildings are merged into the sorted units by their posY.
        int b = 0;
        for (int i = 0; this.entities != null && i < this.entities.length; i++) {
            Component c = this.entities[i];
            // Shots (kind 8) wait for paintOverlay and floor units were drawn above.
            if (c == null || !c.visible || c.kind == 8 || indexOf(this.floor, c) >= 0) {
                continue;
            }
            // Buildings with posY at or above the unit's come first: buildings at 50 and 120 with
            // units at 40, 100 and 130 draw as unit 40, building 50, unit 100, building 120, unit
            // 130.
            for (; this.buildings != null && b < this.buildings.length && this.buildings[b].posY <= c.posY; b++) {
                this.buildings[b].paint(g);
            }
            c.paint(g);
        }
        // Buildings below every unit are drawn last.
        for (; this.buildings != null && b < this.buildings.length; b++) {
            this.buildings[b].paint(g);
        }
        g.translate(this.viewX, this.viewY);
    }

    /** Shots (kind 8) fly over the map's top layer. */
    public final void paintOverlay(Graphics g) {
        g.translate(-this.viewX, -this.viewY);
        for (int i = 0; this.entities != null && i < this.entities.length; i++) {
            if (this.entities[i] != null && this.entities[i].visible && this.entities[i].kind == 8) {
                this.entities[i].paint(g);
            }
        }
        g.translate(this.viewX, this.viewY);
    }

    /** Building roofs (anim 1 of the sprite). */
    public final void paintTop(Graphics g) {
        g.translate(-this.viewX, -this.viewY);
        for (int i = 0; this.buildings != null && i < this.buildings.length; i++) {
            Animator roof = this.buildings[i];
            if (roof.getAnimCount() > 1) {
                // The roof clip is shown only for this pass and set back, since paint and collides
                // use clip 0.
                roof.setAnimIndex(1);
                roof.paint(g);
                roof.setAnimIndex(0);
            }
        }
        g.translate(this.viewX, this.viewY);
    }

    public final void paintDebug(Graphics g) {
        for (int i = 0; this.entities != null && i < this.entities.length; i++) {
            if (this.entities[i] != null) {
                // Outlines each unit's rects and then each building's.
                this.entities[i].drawHitboxes(g);
            }
        }
        for (int i = 0; this.buildings != null && i < this.buildings.length; i++) {
            this.buildings[i].drawHitboxes(g);
        }
    }

    public final void setPhase(int phase) {
        this.phase = phase;
    }

    public final void setFlags(int[] flags) {
        this.flags = flags;
    }

    /**
     * Reads the building rows of path (see the class comment); a row shows only in one of its
     * phases and while its flag is set. The list is kept sorted by posY for paint.
     */
    public final void loadBuildings(String path, String spriteDir, String picsDir) {
        String[][] rows = Utils.parseTable(Utils.readText(path), "building:", "buildingEnd", null, "\t");
        for (int i = 0; rows != null && i < rows.length; i++) {
            short[] phases = Utils.splitShorts(rows[i][2], ",");
            int flag = Utils.parseInt(rows[i][3]);
            // A row shows when its phases are "0" or include the current phase, and its flag is 0
            // or among the set flags; phases "2,3" in phase 1 is skipped.
            if (!(phases.length == 1 && phases[0] == 0) && !Utils.contains(phases, this.phase) || flag != 0 && !Utils.contains(this.flags, flag)) {
                continue;
            }
            Animator sprite = new Animator();
            sprite.sheet = new SpriteSheet(Utils.readText(spriteDir + rows[i][0]), picsDir + "/", null, null, 1);
            short[] at = Utils.splitShorts(rows[i][1], ",");
            sprite.setPosition(at[0], at[1]);
            int j = this.buildings == null ? 0 : this.buildings.length;
            Animator[] grown = new Animator[j + 1];
            for (int k = 0; k < j; k++) {
                grown[k] = this.buildings[k];
            }
            // Each new building is shifted in before any with a greater posY, so equal posY keeps
            // file order.
            while (j > 0 && grown[j - 1].posY > sprite.posY) {
                grown[j] = grown[j - 1];
                j--;
            }
            grown[j] = sprite;
            this.buildings = grown;
        }
    }

    public static void setFacingTable(int[] from, int[] to) {
        facingFrom = from;
        facingTo = to;
    }

    private static int indexOf(Component[] list, Component c) {
        for (int i = 0; list != null && i < list.length; i++) {
            if (list[i] == c) {
                return i;
            }
        }
        return -1;
    }

    private static Component[] removeFrom(Component[] list, Component c) {
        int index = indexOf(list, c);
        if (index < 0) {
            // The same array comes back when c is absent, so remove costs nothing for units not
            // listed.
            return list;
        }
        Component[] shrunk = new Component[list.length - 1];
        System.arraycopy(list, 0, shrunk, 0, index);
        System.arraycopy(list, index + 1, shrunk, index, list.length - index - 1);
        return shrunk;
    }
}
