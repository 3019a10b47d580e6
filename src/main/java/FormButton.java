/*
 * A full-width, one-line row for FormPanel: update places it from the panel's margins and row
 * cursor, and draw paints a grey body, or a dark frame around an orange body when focused, with
 * the text centred along the top edge.
 */
import javax.microedition.lcdui.Graphics;

public final class FormButton extends Sprite {
	private String text;
	public FormButton(String text) {
		super(true);
		// A null text becomes empty, so drawString never gets null.
		if(text == null) text = "";
		this.text = text;
	}
	public final void draw(Graphics g) {
		// the inside.
		g.setColor(0xA9A9A9);
		g.fillRect(this.x+1, this.y+1, this.width-2, this.height-2);
		
		if (focused) {
			g.setColor(0);
			g.fillRect(this.x, this.y, this.width, this.height);
			// the inside.
			g.setColor(0xFFBD43);
			g.fillRect(this.x+1, this.y+1, this.width-2, this.height-2);
		}
		
		g.setColor(0x3E3830);
		g.drawString(this.text, this.x+(this.width / 2), this.y, Graphics.HCENTER | Graphics.TOP);
	}
	public final void update(FormPanel form) {
		// this is a single-column, 1-line button.
		this.grid = form;
		this.x = form.getMarginX();
		this.y = (short)(form.getMarginY() + form.getOffsetY());
		this.width = (short)(form.getWidth() - form.getMarginX() * 2);
		this.height = Utils.buttonHeight;
	}
}
