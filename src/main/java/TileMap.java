/*
 * Loads a map text into tile grids, obstacle rects and numbered rect layers, then draws the grids
 * for a moving view. load must run first, since it sets the folder and sheet name that loadImages
 * needs. setView then fixes the window that paintBottom and paintTop draw, with the view's corner
 * at the current origin. Obstacles go into their own TileLayer as type 0 and the numbered layers
 * into a second one, and getLayer hands out copies of the latter. Grid values are 1-based frames
 * of the tile sheet, and 0 leaves a cell empty.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map of a scene (SceneScreen.tileMap), read from a text file under /map/: a ground tile grid
 * drawn under the units, an optional overhead grid drawn over them, both cut from one tile sheet,
 * the obstacles no unit walks into, and numbered rect layers: 1 minimap shapes, 4 black blocks,
 * 5 walls hidden while the hero stands behind them, 6 and 7 shot regions.
 *
 * File layout (key=value lines and sections; rects are flat x,y,w,h groups in map pixels):
 *   size=cols,rows        tiles across and down
 *   tile=w,h              tile size in pixels
 *   image=tiles.png       tile sheet in the pics folder beside the map file, frames side by side
 *   bottom: … bottomEnd   one line per tile row: comma-separated 1-based frames (0 = none)
 *   top: … topEnd         the same, drawn over the units (optional)
 *   block=rects           obstacles
 *   layer1=rects … layer7=rects
 */
public final class TileMap {
    /**
     * Type 0 holds the block rects.
     */
    public TileLayer obstacles;
    private TileLayer layers;
    private String dir;
    private String imageName;
    private Image image;
    private short cols;
    private short rows;
    private short tileW;
    private short tileH;
    private short[][] bottom;
    private short[][] top;
    private int viewX;
    private int viewY;
    private int viewW;
    private int viewH;

    public final void load(String path) {
        String text = Utils.readText(path);
        // Keeps the path up to and including its last slash, e.g. "/map/a.txt" gives "/map/".
        this.dir = path.substring(0, path.lastIndexOf('/') + 1);
        short[] size = Utils.readShorts(text, "size");
        short[] tile = Utils.readShorts(text, "tile");
        // size and tile must both be present, since readShorts returns null for a missing key.
        this.cols = size[0];
        this.rows = size[1];
        this.tileW = tile[0];
        this.tileH = tile[1];
        this.imageName = Utils.readString(text, "image");
        this.bottom = readGrid(text, "bottom:", "bottomEnd");
        // A missing top section leaves top null, so paintTop draws nothing.
        this.top = readGrid(text, "top:", "topEnd");
        this.obstacles = new TileLayer();
        this.obstacles.setRegion(0, Utils.readShorts(text, "block"));
        this.layers = new TileLayer();
        for (int n = 1; n <= 7; n++) {
            // Each layer key is matched together with its "=", so "layer1" does not pick up a
            // "layer10" line.
            this.layers.setRegion(n, Utils.readShorts(text, "layer" + n));
        }
    }

    private static short[][] readGrid(String text, String start, String end) {
        String[] lines = Utils.splitSection(text, start, end, "\n");
        short[][] grid = null;
        for (int i = 0; lines != null && i < lines.length; i++) {
            String line = lines[i].trim();
            // Blank lines are skipped so each grid row is one line of tiles.
            if (line.length() > 0) {
                grid = Utils.append(grid, Utils.splitShorts(line, ","));
            }
        }
        return grid;
    }

    /** Loads the tile sheet from the folder picsDir beside the map file. */
    public final void loadImages(String picsDir) {
        if (this.imageName != null && this.imageName.length() > 0) {
            // Example: dir "/map/", picsDir "pics" and image "t.png" load "/map/pics/t.png".
            this.image = GraphicsUtil.loadImage(null, this.dir + picsDir + "/" + this.imageName, 0);
        }
    }

    public final short getWidth() {
        // Cast to short, so the product must stay within 32767.
        return (short) (this.cols * this.tileW);
    }

    public final short getHeight() {
        return (short) (this.rows * this.tileH);
    }

    /** The rects of layer n (flat x,y,w,h groups in map pixels), or null. */
    public final short[] getLayer(int n) {
        // Before load, layers is null and every layer reads as null.
        return this.layers == null ? null : this.layers.getRegion(0, 0, n);
    }

    /** The map area shown: its top-left corner in map pixels and its size. */
    public final void setView(int x, int y, int w, int h) {
        this.viewX = x;
        this.viewY = y;
        this.viewW = w;
        this.viewH = h;
    }

    public final void paintBottom(Graphics g) {
        this.paintGrid(g, this.bottom);
    }

    public final void paintTop(Graphics g) {
        this.paintGrid(g, this.top);
    }

    /** Draws the tiles inside the view, the view's corner at the current origin. */
    private void paintGrid(Graphics g, short[][] grid) {
        if (grid == null || this.image == null) {
            return;
        }
        // Example: tileW 16, viewX 40 and viewW 100 give columns 2 through 8 (139 / 16), clamped
        // to the map; a negative viewX divides toward zero and clamps to 0.
        int firstCol = Math.max(0, this.viewX / this.tileW);
        int lastCol = Math.min(this.cols - 1, (this.viewX + this.viewW - 1) / this.tileW);
        int firstRow = Math.max(0, this.viewY / this.tileH);
        // Rows are also clamped to the parsed grid, and columns to each row's length, so short
        // rows or fewer lines than rows only leave cells undrawn.
        int lastRow = Math.min(Math.min(this.rows, grid.length) - 1, (this.viewY + this.viewH - 1) / this.tileH);
        for (int r = firstRow; r <= lastRow; r++) {
            for (int c = firstCol; c <= lastCol && c < grid[r].length; c++) {
                if (grid[r][c] > 0) {
                    // Value v draws sheet frame v - 1; column 2 at viewX 40 lands at x = -8,
                    // partly outside the view.
                    Utils.drawFrame(g, this.image, this.tileW, this.tileH, grid[r][c] - 1, c * this.tileW - this.viewX, r * this.tileH - this.viewY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /** Outlines the obstacles (red) and the hidden walls (blue), in map coordinates. */
    public final void paintDebug(Graphics g) {
        // obstacles is null before load; drawRects skips a null rect list.
        drawRects(g, this.obstacles == null ? null : this.obstacles.getRegion(0, 0, 0), 0xFF0000);
        drawRects(g, this.getLayer(5), 0x0000FF);
    }

    private static void drawRects(Graphics g, short[] rects, int color) {
        g.setColor(color);
        for (int i = 0; rects != null && i < rects.length - 3; i += 4) {
            g.drawRect(rects[i], rects[i + 1], rects[i + 2], rects[i + 3]);
        }
    }
}
