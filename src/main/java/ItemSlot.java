/*
 * Draws one row of MenuScreen's menus as a Widget, reading images, lists and state through
 * MenuScreen's static accessors. kind picks the frame drawn from a vertical sprite strip. level
 * decides which lock and bonus markers appear beside it, and which of the two images is chosen
 * through SaveManager.isModeAvailable. The main state draws item1 images with those markers. The
 * sub state draws item2 images from a four-frame strip. A selected row gets a full-width blended
 * highlight plus gun graphics, and aim graphics unless a bomb is active.
 */
import javax.microedition.lcdui.Graphics;

final class ItemSlot implements Widget {
   /**
    * Frame index into the item sprite strip.
    */
   private byte kind;
   private byte level;
   private String label;
   private final MenuScreen owner;

   public ItemSlot(MenuScreen owner, byte kind, int level, String label) {
      this.owner = owner;
      this.kind = kind;
      this.level = (byte)level;
      this.label = label;
   }

   /**
    * Exposes the level to callers through the Widget value getter.
    */
   public short getValue() {
      return (short)this.level;
   }

   /**
    * Id and count are always 0 here. Only the label and the level carry data.
    */
   public int getId() {
      return 0;
   }

   public String getText() {
      return this.label;
   }

   public short getCount() {
      return 0;
   }

   public void draw(Graphics graphics, int x, int y, boolean selected) {
      int centerX;
      if(MenuScreen.getState(this.owner) == MenuScreen.STATE_MAIN) {
         // centerX is the horizontal middle of this row's column.
         centerX = x + MenuScreen.getMenuList(this.owner).columnWidth / 2;
         if(selected) {
            // The highlight spans the whole screen width, one row high.
            GraphicsUtil.fillBlendRect(graphics, 0, y, GameCanvas.instance.screenWidth, MenuScreen.getMenuList(this.owner).rowHeight, 8624546, 70);
            // While a bomb is active, the item frame, the markers and the aim are skipped, but the
            // gun is still drawn.
            if(!MenuScreen.getBombActive(this.owner)) {
               // Frame height is the image height divided by getItem1Frames. The level's
               // availability picks between the packed and unpacked images.
               Utils.drawFrame(graphics, BaseScreen.pickImage(MenuScreen.getItem1ImageB(this.owner), MenuScreen.getItem1ImageLockedB(this.owner), SaveManager.isModeAvailable(this.level)), MenuScreen.getItem1ImageB(this.owner).getWidth(), MenuScreen.getItem1ImageB(this.owner).getHeight() / MenuScreen.getItem1Frames(this.owner), this.kind, centerX, y, Graphics.TOP | Graphics.HCENTER);
               // The lock image holds two frames side by side. Frame 1 is used when the level's
               // mode is available, else frame 0. It sits at the column's right edge, centred
               // vertically.
               if(this.level == 1 || this.level == 2) {
                  Utils.drawFrame(graphics, MenuScreen.getLockImage(this.owner), MenuScreen.getLockImage(this.owner).getWidth() / 2, MenuScreen.getLockImage(this.owner).getHeight(), SaveManager.isModeAvailable(this.level)?1:0, centerX + MenuScreen.getMenuList(this.owner).columnWidth / 2, y + MenuScreen.getMenuList(this.owner).rowHeight / 2, Graphics.VCENTER | Graphics.LEFT);
               }

               // This icon is placed half a lock-image width right of the column edge, which is
               // just past the drawn lock frame. It appears only for level 1 while mode 1 is still
               // unavailable.
               if(GameData.bonusEnabled && this.level == 1 && SaveManager.passUnlocked && !SaveManager.isModeAvailable((byte)1)) {
                  graphics.drawImage(MenuScreen.getSmsIcon(this.owner), centerX + MenuScreen.getMenuList(this.owner).columnWidth / 2 + MenuScreen.getLockImage(this.owner).getWidth() / 2, y + MenuScreen.getMenuList(this.owner).rowHeight / 2, Graphics.VCENTER | Graphics.LEFT);
               }

               MenuScreen.drawAim(this.owner, graphics, centerX, y + MenuScreen.getMenuList(this.owner).rowHeight / 2);
            }

            // The gun is drawn from one column left of centre to the centre, at mid-row height.
            MenuScreen.drawGun(this.owner, graphics, centerX - MenuScreen.getMenuList(this.owner).columnWidth, y + MenuScreen.getMenuList(this.owner).rowHeight / 2, centerX, y + MenuScreen.getMenuList(this.owner).rowHeight / 2);
         } else {
            // Unselected rows use the A images with the same frame and marker logic.
            Utils.drawFrame(graphics, BaseScreen.pickImage(MenuScreen.getItem1ImageA(this.owner), MenuScreen.getItem1ImageLockedA(this.owner), SaveManager.isModeAvailable(this.level)), MenuScreen.getItem1ImageA(this.owner).getWidth(), MenuScreen.getItem1ImageA(this.owner).getHeight() / MenuScreen.getItem1Frames(this.owner), this.kind, centerX, y, Graphics.TOP | Graphics.HCENTER);
            if(this.level == 1 || this.level == 2) {
               Utils.drawFrame(graphics, MenuScreen.getLockImage(this.owner), MenuScreen.getLockImage(this.owner).getWidth() / 2, MenuScreen.getLockImage(this.owner).getHeight(), SaveManager.isModeAvailable(this.level)?1:0, centerX + MenuScreen.getMenuList(this.owner).columnWidth / 2, y + MenuScreen.getMenuList(this.owner).rowHeight / 2, Graphics.VCENTER | Graphics.LEFT);
            }

            if(GameData.bonusEnabled && this.level == 1 && SaveManager.passUnlocked && !SaveManager.isModeAvailable((byte)1)) {
               graphics.drawImage(MenuScreen.getSmsIcon(this.owner), centerX + MenuScreen.getMenuList(this.owner).columnWidth / 2 + MenuScreen.getLockImage(this.owner).getWidth() / 2, y + MenuScreen.getMenuList(this.owner).rowHeight / 2, Graphics.VCENTER | Graphics.LEFT);
            }

            if(GameData.bonusEnabled && this.level == 2) {
               ;
            }
         }
      } else if(MenuScreen.getState(this.owner) == MenuScreen.STATE_SUB) {
         centerX = x + MenuScreen.getSubmenuList(this.owner).columnWidth / 2;
         if(selected) {
            GraphicsUtil.fillBlendRect(graphics, 0, y, GameCanvas.instance.screenWidth, MenuScreen.getSubmenuList(this.owner).rowHeight, 8624546, 70);
            if(!MenuScreen.getBombActive(this.owner)) {
               // The item2 strip is always split into 4 frames, unlike item1, whose frame count
               // comes from getItem1Frames.
               Utils.drawFrame(graphics, MenuScreen.getItem2ImageB(this.owner), MenuScreen.getItem2ImageB(this.owner).getWidth(), MenuScreen.getItem2ImageB(this.owner).getHeight() / 4, this.kind, centerX, y, Graphics.TOP | Graphics.HCENTER);
               MenuScreen.drawAim(this.owner, graphics, centerX, y + MenuScreen.getSubmenuList(this.owner).rowHeight / 2);
            }

            MenuScreen.drawGun(this.owner, graphics, centerX - MenuScreen.getSubmenuList(this.owner).columnWidth, y + MenuScreen.getSubmenuList(this.owner).rowHeight / 2, centerX, y + MenuScreen.getSubmenuList(this.owner).rowHeight / 2);
         } else {
            Utils.drawFrame(graphics, MenuScreen.getItem2ImageA(this.owner), MenuScreen.getItem2ImageA(this.owner).getWidth(), MenuScreen.getItem2ImageA(this.owner).getHeight() / 4, this.kind, centerX, y, Graphics.TOP | Graphics.HCENTER);
         }
      }

   }
}
