/*
 * Base for drawable game objects: it holds a 16-bit position and flags, and declares painting,
 * bounds, rectangle queries and hitbox drawing for subclasses; setPosition truncates ints to
 * short.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Component {
  public short posX, posY, width, unitId;
  public boolean visible = true;
  public boolean active = true;
  public Animator animator;
  public byte kind;
  public byte state;

  public void setPosition(int x, int y) {
    this.posX = (short)x;
    this.posY = (short)y;
  }
  public abstract void paint(Graphics g);
  public abstract short[] getBounds();
  public abstract short[] getRects(int id);
  public abstract void drawHitboxes(Graphics g);
}
