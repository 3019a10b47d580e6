import javax.microedition.lcdui.Graphics;

public abstract class Component {
  public short posX, posY, width, height;
  public boolean visible = true;
  public boolean active = true;
  public Animator animator;
  public byte kind;
  public byte state;

  public void setPosition(int paramInt1, int paramInt2) {
    this.posX = (short)paramInt1;
    this.posY = (short)paramInt2;
  }
  public abstract void paint(Graphics g);
  public abstract short[] getBounds();
  public abstract short[] getRects(int id);
  public abstract void drawHitboxes(Graphics g);
}
