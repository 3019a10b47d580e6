/*
 * Builds a scrollable list with one row per challenge, showing a challenge's name only when its
 * conditions are met or debug is on, and starts a formation when an unlocked row is chosen. The
 * static selectedChallenge and canSelect are shared with resetSelection, which skips exactly one
 * clear after a pick. recordVictory raises the saved state of a challenge, up to a cap of 5, and
 * grants an item once every state has reached the cap.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChallengeScreen extends BaseScreen
{
	
  private ScrollMenu menuList;
  private Image starShowImage = GraphicsUtil.loadImage(null, "/sys/starshow.png", 1);
  private Image starHiddenImage = GraphicsUtil.loadImage(null, "/sys/starhidden.png", 1);
  private static boolean canSelect = true;
  public static byte selectedChallenge;
  
  public ChallengeScreen()
  {
    // The row height is the taller of the star image and a text line, plus 10 of padding; it is
    // cast to byte, so it must stay below 128.
    byte rowHeight = (byte)(Math.max(this.starHiddenImage.getHeight(), Utils.lineHeight) + 10);
    int listWidth = GameCanvas.instance.screenWidth - 20;
    // Leaves the 20-pixel top offset, the info bar's space and a further 5-pixel margin.
    int listHeight = GameCanvas.instance.screenHeight - 20 - getInfoBarSpace() - 5;
    this.menuList = new ScrollMenu((byte)3, 10, 20, listWidth, listHeight, 5, rowHeight, 17);
    // Row i matches index i of challengeIds, challengeConditions, challengeStages and
    // challengeStates; onKey relies on this.
    for (byte i = 0; i < GameData.challengeIds.length; i = (byte)(i + 1))
    {
      String title = "?????";
      if ((EventRunner.checkRequirements(GameData.challengeConditions[i])) || (GameConfig.debug)) {
        title = GameData.challengeNames[i];
      }
      this.menuList.addEntry(new LevelBar(this, title, SaveManager.challengeStates[i]));
    }
  }
  
  public final void render(Graphics g)
  {
    this.menuList.paint(g);
    drawInfoBar(g, (byte)5);
  }
  
  public final void onKey(int keyCode)
  {
    // Keys 1 and 6 move the cursor; key 8 or the left soft key selects the row.
    if (keyCode == 1 || keyCode == 6)
    {
      this.menuList.moveCursor(keyCode, true);
    }
    else if (keyCode == 8 || keyCode == KeyMap.softLeftCode)
    {
      short i = this.menuList.getCursor();
      if ((!EventRunner.checkRequirements(GameData.challengeConditions[i])) && (!GameConfig.debug))
      {
        MessageBox.show("Chưa mở ra");
        return;
      }
      leaveScreen();
      selectedChallenge = GameData.challengeIds[i];
      // The next resetSelection keeps selectedChallenge.
      canSelect = false;
      System.out.println("Thiết trí trước mặt khiêu chiến đánh số: " + selectedChallenge);
      Formation.start((byte) GameData.challengeStages[i]);
    }
    else if (keyCode == KeyMap.softRightCode)
    {
      leaveScreen();
    }
  }
  
  /**
   * The first call after a pick only re-arms canSelect and keeps selectedChallenge. The next call
   * clears it.
   */
  public static void resetSelection()
  {
    if (canSelect)
    {
      selectedChallenge = 0;
      System.out.println("Thanh trừ trước mặt khiêu chiến đánh số!");
    }
    else
    {
      canSelect = true;
    }
  }
  
  public static void recordVictory(byte challengeId)
  {
    // A negative index means the id is not in challengeIds.
    short index = GameData.indexOfByte(GameData.challengeIds, challengeId);
    if (index >= 0)
    {
      // States stop at 5, so a further victory at 5 changes nothing and cannot grant the reward
      // again.
      if (SaveManager.challengeStates[index] < 5)
      {
        SaveManager.challengeStates[index] = (byte)(SaveManager.challengeStates[index] + 1);
        
        boolean unlockAll = true;
        // The loop runs only on an increment, so the reward fires once: with every other state at
        // 5, a 4 to 5 step grants it.
        for (byte i = 0; i < SaveManager.challengeStates.length; i = (byte)(i + 1)) {
          if (SaveManager.challengeStates[i] < 5)
          {
            unlockAll = false;
            break;
          }
        }
        if (unlockAll)
        {
          ItemEffects.addItem(49, 1);
          MessageBox.show("Khiêu chiến toàn bộ hoàn thành, đạt được 1 “Huân chương Anh hùng”.");
        }
      }
    }
    else {
      System.out.println("Không tồn tại khiêu chiến đánh số!");
    }
  }

  /** Accessors for the LevelBar rows of the list. */
  static ScrollMenu getMenuList(ChallengeScreen screen)
  {
    return screen.menuList;
  }

  static Image getStarShowImage(ChallengeScreen screen)
  {
    return screen.starShowImage;
  }

  static Image getStarHiddenImage(ChallengeScreen screen)
  {
    return screen.starHiddenImage;
  }
}
