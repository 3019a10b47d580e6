/*
 * Wraps a SpriteSheet to track the current animation and frame of a component, step and clamp
 * them, draw that frame at the component's position or at a given point, and report hit rectangles
 * and bounds with optional horizontal mirroring. Most queries return null or 0 while no sheet is
 * loaded.
 */
import javax.microedition.lcdui.Graphics;

public final class Animator extends Component {
  public SpriteSheet sheet;
  private short animIndex;
  private short frameIndex;
  boolean flipped;

  public final int getAnimIndex() { return this.animIndex; }
  public final int getAnimCount() { return this.sheet != null ? this.sheet.getAnimCount() : 0; }
  public final short[] getRects(int category) {
    return this.sheet != null ? this.sheet.getRects(this.animIndex, this.frameIndex, this.posX, this.posY, category, this.flipped) : null;
  }
  public final short[] getRectsAt(int anim, int frame, int category) {
    return this.sheet != null ? this.sheet.getRects(anim, frame, this.posX, this.posY, category, this.flipped) : null;
  }
  public final short[] getFrameRects() {
    return this.sheet != null ? this.sheet.getFrameRects(this.animIndex, this.frameIndex) : null;
  }
  public final short[] getDefaultRects() {
    return this.sheet != null ? this.sheet.getFrameRects(0, 0) : null;
  }
  public final int getFrameIndex() { return this.frameIndex; }
  public final int getCurrentFrameCount() {
    return this.animIndex >= 0 && this.sheet != null ? this.sheet.getFrameCount(this.animIndex) : 0;
  }
  public final int getFrameCount(int anim) {
    return this.animIndex >= 0 && this.sheet != null ? this.sheet.getFrameCount(anim) : 0;
  }
  /**
   * Unlike the other queries this needs a loaded sheet. When flipped, the box x is mirrored about
   * 0 as -(x+w): a box at x -5 with width 20 spans -5..15 and becomes -15..5.
   */
  public final short[] getBounds() {
    if (!this.flipped) return this.sheet.getBounds();

    // mirror the box horizontally around the origin
    short[] arr = this.sheet.getBounds();
    return new short[] { (short)-(arr[0] + arr[2]), arr[1], arr[2], arr[3] };
  }

  /**
   * Advances one frame. On the last frame it wraps to 0 only when loop is true, so with 4 frames
   * and loop the sequence is 0,1,2,3,0, and without loop it stays at 3.
   */
  public final void nextFrame(boolean loop)
  {
    if (this.frameIndex < getFrameCount(this.animIndex) - 1) { this.frameIndex = (short)(this.frameIndex + 1); return; }

    if (!loop) return;
    this.frameIndex = 0;
  }

  public final void paint(Graphics g)
  {
    if ((!this.visible) || (this.sheet == null)) return;

    this.sheet.draw(g, this.animIndex, this.frameIndex, this.posX, this.posY, this.flipped);
  }
  public final void paintAt(Graphics g, int x, int y) {
    if ((!this.visible) || (this.sheet == null)) return;

    this.sheet.draw(g, this.animIndex, this.frameIndex, (short)x, (short)y, this.flipped);
  }

  /**
   * Each category's rectangles come as a flat array of x, y, width, height quadruples, outlined in
   * a color of their own. A null array draws nothing.
   */
  public final void drawHitboxes(Graphics g) {
    short[] rects = getRectsAt(this.animIndex, this.frameIndex, 1);
    g.setColor(16711680);
    for (int i = 0; (rects != null) && (i < rects.length); i += 4) {
      g.drawRect(rects[i], rects[(i + 1)], rects[(i + 2)], rects[(i + 3)]);
    }

    rects = getRectsAt(this.animIndex, this.frameIndex, 2);
    g.setColor(255);
    for (int i = 0; (rects != null) && (i < rects.length); i += 4) {
      g.drawRect(rects[i], rects[(i + 1)], rects[(i + 2)], rects[(i + 3)]);
    }

    rects = getRectsAt(this.animIndex, this.frameIndex, 3);
    g.setColor(16711935);
    for (int i = 0; (rects != null) && (i < rects.length); i += 4)
      g.drawRect(rects[i], rects[(i + 1)], rects[(i + 2)], rects[(i + 3)]);
  }

  /**
   * The flip state at load time is handed to the loader, so flipped has to be set before loading.
   */
  public final boolean load(String path, String picsDir, int group)
  {
    this.sheet = Loader.load(path, picsDir, null, null, this.flipped, group);

    return this.sheet != null;
  }

  /**
   * Delegates with null extra arrays. The result reports whether a sheet was loaded.
   */
  public final boolean loadFiltered(String path, String picsDir, String[] from, String[] to, int group)
  {
    return loadFiltered(path, picsDir, from, to, null, null, group);
  }

  public final boolean loadFiltered(String path, String picsDir, String[] from, String[] to, int[] paramArrayOfInt1, int[] paramArrayOfInt2, int group)
  {
    this.sheet = Loader.load(path, picsDir, from, to, false, group);
    return this.sheet != null;
  }

  /**
   * Negative indexes are ignored, and indexes past the last animation leave the animation
   * unchanged. Either way the frame is then clamped to the last frame of the current animation,
   * unless that animation has no frames. Example: frame 5 with a new animation of 3 frames gives
   * frame 2.
   */
  public final void setAnimIndex(int anim)
  {
    if (anim < 0) return;

    if (anim <= getAnimCount() - 1) this.animIndex = (short)anim;

    if ((this.frameIndex <= getFrameCount(this.animIndex) - 1) || (getFrameCount(this.animIndex) - 1 < 0)) return;
    this.frameIndex = (short)(getFrameCount(this.animIndex) - 1);
  }

  /**
   * A frame past the last one of the current animation is ignored, and the index stays as it was.
   */
  public final void setFrameIndex(int frame)
  {
    if (frame <= getFrameCount(this.animIndex) - 1) this.frameIndex = (short)frame;
  }
}
