/*
 * Menu entries that draw themselves at a position, highlighted when focused, and expose an id,
 * value, count and text.
 */
import javax.microedition.lcdui.Graphics;

public interface Widget {
	/**
	 * @param g
	 *            Graphics画笔。
	 * @param x
	 *            绘制的x坐标。
	 * @param y
	 *            绘制的y坐标。
	 * @param focus
	 *            组件是否获取焦点。
	 */
	public void draw(Graphics g, int x, int y, boolean focus);

	public int getId();

	public short getValue();

	public short getCount();

	public String getText();
}
