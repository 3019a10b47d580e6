import javax.microedition.lcdui.Graphics;

public final class Animator extends Component {
  public SpriteSheet sheet;
  private short animIndex;
  private short frameIndex;
  boolean flipped;

  public final int getAnimIndex() { return this.animIndex; }
  public final int getAnimCount() { return this.sheet != null ? this.sheet.getAnimCount() : 0; }
  public final short[] getRects(int paramInt) {
    return this.sheet != null ? this.sheet.getRects(this.animIndex, this.frameIndex, this.posX, this.posY, paramInt, this.flipped) : null;
  }
  public final short[] getRectsAt(int paramInt1, int paramInt2, int paramInt3) {
    return this.sheet != null ? this.sheet.getRects(paramInt1, paramInt2, this.posX, this.posY, paramInt3, this.flipped) : null;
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
  public final int getFrameCount(int paramInt) {
    return this.animIndex >= 0 && this.sheet != null ? this.sheet.getFrameCount(paramInt) : 0;
  }
  public final short[] getBounds() {
    if (!this.flipped) return this.sheet.getBounds();

    // mirror the box horizontally around the origin
    short[] arr = this.sheet.getBounds();
    return new short[] { (short)-(arr[0] + arr[2]), arr[1], arr[2], arr[3] };
  }

  public final void nextFrame(boolean paramBoolean)
  {
    if (this.frameIndex < getFrameCount(this.animIndex) - 1) { this.frameIndex = (short)(this.frameIndex + 1); return; }

    if (!paramBoolean) return;
    this.frameIndex = 0;
  }

  public final void paint(Graphics paramGraphics)
  {
    if ((!this.visible) || (this.sheet == null)) return;

    this.sheet.draw(paramGraphics, this.animIndex, this.frameIndex, this.posX, this.posY, this.flipped);
  }
  public final void paintAt(Graphics paramGraphics, int paramInt1, int paramInt2) {
    if ((!this.visible) || (this.sheet == null)) return;

    this.sheet.draw(paramGraphics, this.animIndex, this.frameIndex, (short)paramInt1, (short)paramInt2, this.flipped);
  }

  public final void drawHitboxes(Graphics paramGraphics) {
    short[] arrayOfShort = getRectsAt(this.animIndex, this.frameIndex, 1);
    paramGraphics.setColor(16711680);
    for (int i = 0; (arrayOfShort != null) && (i < arrayOfShort.length); i += 4) {
      paramGraphics.drawRect(arrayOfShort[i], arrayOfShort[(i + 1)], arrayOfShort[(i + 2)], arrayOfShort[(i + 3)]);
    }

    arrayOfShort = getRectsAt(this.animIndex, this.frameIndex, 2);
    paramGraphics.setColor(255);
    for (int i = 0; (arrayOfShort != null) && (i < arrayOfShort.length); i += 4) {
      paramGraphics.drawRect(arrayOfShort[i], arrayOfShort[(i + 1)], arrayOfShort[(i + 2)], arrayOfShort[(i + 3)]);
    }

    arrayOfShort = getRectsAt(this.animIndex, this.frameIndex, 3);
    paramGraphics.setColor(16711935);
    for (int i = 0; (arrayOfShort != null) && (i < arrayOfShort.length); i += 4)
      paramGraphics.drawRect(arrayOfShort[i], arrayOfShort[(i + 1)], arrayOfShort[(i + 2)], arrayOfShort[(i + 3)]);
  }

  public final boolean load(String paramString1, String paramString2, int paramInt)
  {
    boolean bool = this.flipped;
    int i = paramInt;
    boolean fp = bool;
    String str = paramString2;

    this.sheet = Loader.load(paramString1, str, null, null, fp, i);

    return this.sheet != null;
  }

  public final boolean loadFiltered(String paramString1, String paramString2, String[] paramArrayOfString1, String[] paramArrayOfString2, int paramInt)
  {
    return loadFiltered(paramString1, paramString2, paramArrayOfString1, paramArrayOfString2, null, null, paramInt);
  }

  public final boolean loadFiltered(String paramString1, String paramString2, String[] paramArrayOfString1, String[] paramArrayOfString2, int[] paramArrayOfInt1, int[] paramArrayOfInt2, int paramInt)
  {
    this.sheet = Loader.load(paramString1, paramString2, paramArrayOfString1, paramArrayOfString2, false, paramInt);
    return this.sheet != null;
  }

  public final void setAnimIndex(int paramInt)
  {
    if (paramInt < 0) return;

    if (paramInt <= getAnimCount() - 1) this.animIndex = (short)paramInt;

    if ((this.frameIndex <= getFrameCount(this.animIndex) - 1) || (getFrameCount(this.animIndex) - 1 < 0)) return;
    this.frameIndex = (short)(getFrameCount(this.animIndex) - 1);
  }

  public final void setFrameIndex(int paramInt)
  {
    if (paramInt <= getFrameCount(this.animIndex) - 1) this.frameIndex = (short)paramInt;
  }
}
