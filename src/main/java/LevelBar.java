/*
 * Draws a ChallengeScreen menu row as a boxed label followed by five stars. The label colour and
 * the star images are chosen by level.
 */
import javax.microedition.lcdui.Graphics;

final class LevelBar implements Widget {
   private String label;
   private byte level;
   private final ChallengeScreen owner;

   public LevelBar(ChallengeScreen owner, String label, int level) {
      this.owner = owner;
      this.label = label;
      this.level = (byte)level;
   }

   public int getId() {
      return 0;
   }

   public short getValue() {
      return 0;
   }

   public String getText() {
      return null;
   }

   public short getCount() {
      return 0;
   }

   public void draw(Graphics graphics, int x, int y, boolean selected) {
      BaseScreen.drawBox(graphics, x, y, ChallengeScreen.getMenuList(this.owner).columnWidth, ChallengeScreen.getMenuList(this.owner).rowHeight, selected);
      int color = 16711680;
      // A level of 5 or more switches the label colour.
      if(this.level >= 5) {
         color = 65301;
      }

      GraphicsUtil.drawTextColored(graphics, this.label, x + 10, y + (ChallengeScreen.getMenuList(this.owner).rowHeight - Utils.lineHeight) / 2, color, 0, 20);

      for(byte star = 0; star < 5; ++star) {
         // Star s is shown when level > s, so level 3 fills stars 0 to 2. Stars run leftwards from
         // originX + cellWidth - 10 in steps of one hidden-star image height, with star 4 at the
         // right edge.
         graphics.drawImage(BaseScreen.pickImage(ChallengeScreen.getStarShowImage(this.owner), ChallengeScreen.getStarHiddenImage(this.owner), this.level > star), ChallengeScreen.getMenuList(this.owner).originX + ChallengeScreen.getMenuList(this.owner).cellWidth - 10 - ChallengeScreen.getStarHiddenImage(this.owner).getHeight() * (4 - star), y + ChallengeScreen.getMenuList(this.owner).rowHeight / 2, Graphics.VCENTER | Graphics.RIGHT);
      }

   }
}
