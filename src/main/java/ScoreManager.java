/*
 * Keeps the online account in memory and in a record store, collects one run's score, kills,
 * relives and start time, and sends login, account and score requests as binary bodies through
 * HttpPoster. Each send sets lastCommand, which makes drawConnecting show a progress band until
 * clearCommand runs. parseRankData turns a rank answer into rows and a ScrollMenu, which drawRank
 * and onRankKey then use; clearRank hides them again. The stats calls need startStats first, and
 * account state comes from loadAccount or saveAccount.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ScoreManager
{
  private static String version = "057";
  /**
   * Id of the request in flight, 14, 8 or 9 after a send; 0 means none is pending.
   */
  private static short lastCommand;
  private static String username = "";
  private static String password = "";
  private static String nickName = "";
  private static String phoneNumber = "";

  private static int score;

  private static short reliveCount;
  /**
   * Kill tally parallel to GameData.enemyIds. It is null outside a run, which stopStats uses as
   * the no-run signal.
   */
  private static short[] killCounts;
  private static long startTime;
  private static StringBuffer connectText = new StringBuffer("");
  /**
   * Null while the rank screen is hidden; an empty array means it is shown with no entries.
   */
  private static String[][] rankRows;
  private static boolean showSelfRow;
  private static int selfRowY;
  private static int selfRowX;
  private static int selfRowWidth;
  private static int rowHeight;
  private static byte myRank;
  private static int myScore;
  private static ScrollMenu rankList;
  /**
   * Record-store name for the account, built from the first configured store name plus "net".
   */
  private static String storeName = GameConfig.rmsNames[0] + "net";

  /**
   * Builds a new array on each call, in the fixed order username, password, nickname, phone.
   */
  public static String[] getAccount() { return new String[] { username, password, nickName, phoneNumber }; }

  public static int getScore() { return score; }

  /**
   * Sizes killCounts to the enemy table, so it must run before recordKill.
   */
  public static void startStats() {
    score = 0;
    reliveCount = 0;
    killCounts = new short[GameData.enemyIds.length];
    startTime = System.currentTimeMillis();
  }

  /**
   * The enemy id is mapped to its table index, whose score entry is added and whose counter rises.
   * Example: an enemy at index 2 worth 50 raises score by 50 and killCounts[2] by 1.
   */
  public static void recordKill(short enemyId) {
    short index = GameData.indexOfShort(GameData.enemyIds, enemyId);
    score += GameData.scoreTable[index];
    killCounts[index] = (short)(killCounts[index] + 1);
  }

  public static void addRelive() { reliveCount = (short)(reliveCount + 1); }

  /**
   * Does nothing when no run is active, which killCounts being null marks.
   */
  public static void stopStats() {
    if (killCounts == null) return;

    score = 0;
    reliveCount = 0;
    killCounts = null;
    startTime = 0L;
  }
  public static long getStartTime() { return startTime; }

  /**
   * Checks run in order: registration, then a phone number, then the score, which must be positive
   * and strictly above bestScore. A refusal shows a message instead of sending. Example: score 300
   * with bestScore 300 is refused, while 301 is sent.
   */
  public static void sendScore(PaymentEndpoint listener, int bestScore) {
    if (isRegistered())
    {
      if (phoneNumber.equals("")) {
        MessageBox.showConfirm("B\u1ea1n ch\u01b0a \u0111i\u1ec1n s\u1ed1 \u0111i\u1ec7n tho\u1ea1i, kh\u00f4ng th\u1ec3 g\u1eedi \u0111i\u1ec3m, c\u00f3 ho\u00e0n thi\u1ec7n t\u00e0i li\u1ec7u c\u00e1 nh\u00e2n kh\u00f4ng?", (byte)7);

        return;
      }

      int canSend = 1;
      StringBuffer refusal = new StringBuffer();

      if (score < 0) {
        canSend = 0;
        refusal.append("\u0110i\u1ec3m khi\u00eau chi\u1ebfn l\u1ea7n n\u00e0y kh\u00f4ng c\u00f3 hi\u1ec7u qu\u1ea3, kh\u00f4ng th\u1ec3 g\u1eedi l\u00ean.");
      } else if (score == 0) {
        canSend = 0;
        refusal.append("\u0110i\u1ec3m khi\u00eau chi\u1ebfn l\u1ea7n n\u00e0y l\u00e0 0, kh\u00f4ng th\u1ec3 g\u1eedi l\u00ean.");
      } else if (score <= bestScore) {
        canSend = 0;
        refusal.append(new StringBuffer().append("\u0110i\u1ec3m khi\u00eau chi\u1ebfn l\u1ea7n n\u00e0y ").append(score).append(", kh\u00f4ng cao h\u01a1n th\u00e0nh t\u00edch cao nh\u1ea5t c\u1ee7a b\u1ea1n").append(bestScore).append(", kh\u00f4ng th\u1ec3 g\u1eedi \u0111i\u1ec3m.").toString());
      }

      if (canSend != 0) {
        String cid;
        // The cid application property tags the request; "00" is used when the application does
        // not define it.
        if ((cid = Main.instance.getAppProperty("cid")) == null) {
          cid = "00";
        }
        // Stats text: a "data:" line, then one CRLF-ended line per enemy killed at least once,
        // holding tab-separated id, name, points and count, then the "dataEnd", relive, startTime
        // and endTime lines. The endTime line has no trailing CRLF.
        StringBuffer stats = new StringBuffer();
        stats.append("data:\r\n");
        for (int j = 0; (killCounts != null) && (j < killCounts.length); j++) {
          if (killCounts[j] <= 0) continue;
          stats.append(new StringBuffer().append(GameData.enemyIds[j]).append("\t").toString());
          stats.append(new StringBuffer().append(GameData.enemyNames[j]).append("\t").toString());
          stats.append(new StringBuffer().append(GameData.scoreTable[j]).append("\t").toString());
          stats.append(killCounts[j]);
          stats.append("\r\n");
        }
        stats.append("dataEnd\r\n");

        stats.append(new StringBuffer().append("relive=").append(reliveCount).append("\r\n").toString());

        stats.append(new StringBuffer().append("startTime=").append(GraphicsUtil.formatTime(startTime)).append("\r\n").toString());
        stats.append(new StringBuffer().append("endTime=").append(GraphicsUtil.formatCurrentTime()).toString());

        System.out.println(stats.toString());

        HttpPoster poster = new HttpPoster(listener);
        poster.callback = listener;
        poster.requestId = 14;
        // The write order is the body layout: short id, user, password, version, byte 1, int
        // score, encoded cid, encoded stats, int 1.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
          out.writeShort(poster.requestId);
          out.writeUTF(username);
          out.writeUTF(password);
          out.writeUTF(version);
          out.writeByte(1);
          out.writeInt(score);
          out.writeUTF(Utils.encode(cid));

          out.writeUTF(Utils.encode(stats.toString()));
          out.writeInt(1);
        } catch (IOException e) {
          e.printStackTrace();
        }
        poster.body = bytes.toByteArray();

        poster.send();

        // Set after send so the connecting band appears until an answer calls clearCommand.
        lastCommand = 14;
      }
      else {
        MessageBox.show(refusal.toString());
      }
    }
    else {
      MessageBox.showConfirm("\u0110\u0103ng k\u00fd t\u00e0i kho\u1ea3n m\u1edbi c\u00f3 th\u1ec3 g\u1eedi \u0111i\u1ec3m, b\u1ea1n ch\u01b0a \u0111\u0103ng k\u00fd, c\u00f3 mu\u1ed1n \u0111\u0103ng k\u00fd kh\u00f4ng?", (byte)7);
    }
  }

  /**
   * Sends without a registration check and carries no password: id, version, a byte, the username
   * and two shorts, in that order.
   */
  public static void sendLogin(PaymentEndpoint listener)
  {
    HttpPoster poster = new HttpPoster(listener);
    poster.callback = listener;
    poster.requestId = 8;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    try {
      out.writeShort(poster.requestId);
      out.writeUTF(version);
      out.writeByte(1);
      out.writeUTF(username);
      out.writeShort(1);
      out.writeShort(10);
    } catch (IOException e) {
      e.printStackTrace();
    }
    poster.body = bytes.toByteArray();

    poster.send();

    lastCommand = 8;
  }

  /**
   * Writes id, version, username, password and a byte. Unregistered users get the registration
   * prompt instead, and nothing is sent.
   */
  public static void sendAccountUpdate(PaymentEndpoint listener) {
    if (isRegistered()) {
      HttpPoster poster = new HttpPoster(listener);
      poster.callback = listener;
      poster.requestId = 9;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      try {
        out.writeShort(poster.requestId);
        out.writeUTF(version);
        out.writeUTF(username);
        out.writeUTF(password);
        out.writeByte(1);
      } catch (IOException e) {
        e.printStackTrace();
      }
      poster.body = bytes.toByteArray();

      poster.send();

      lastCommand = 9;
    } else {
      MessageBox.showConfirm("\u0110\u0103ng k\u00fd t\u00e0i kho\u1ea3n m\u1edbi c\u00f3 th\u1ec3 g\u1eedi \u0111i\u1ec3m, b\u1ea1n ch\u01b0a \u0111\u0103ng k\u00fd, c\u00f3 mu\u1ed1n \u0111\u0103ng k\u00fd kh\u00f4ng?", (byte)7);
    }
  }
  /**
   * Only shows a dialog: id 9 for registered users, and the registration prompt with id 7
   * otherwise. Nothing is sent here.
   */
  public static void warnBeforeSend() {
    if (isRegistered())
      MessageBox.showConfirm("G\u1eedi \u0111i\u1ec3m th\u00e0nh c\u00f4ng s\u1ebd ch\u1ea5m d\u1ee9t sinh t\u1ed3n khi\u00eau chi\u1ebfn, b\u1ea1n c\u00f3 g\u1eedi \u0111i\u1ec3m kh\u00f4ng?", (byte)9);
    else
      MessageBox.showConfirm("\u0110\u0103ng k\u00fd t\u00e0i kho\u1ea3n m\u1edbi c\u00f3 th\u1ec3 g\u1eedi \u0111i\u1ec3m, b\u1ea1n ch\u01b0a \u0111\u0103ng k\u00fd, c\u00f3 mu\u1ed1n \u0111\u0103ng k\u00fd kh\u00f4ng?", (byte)7);
  }

  public static void clearCommand(int command)
  {
    lastCommand = 0; // one request at a time: any answer, whatever id it echoes, ends the wait
  }

  public static boolean hasPendingCommand() {
    return lastCommand != 0;
  }
  /**
   * Draws only while a request is pending: a translucent band one line high and two lines above
   * the bottom, with the label centered and the dots left-anchored at the label's right edge.
   */
  public static void drawConnecting(Graphics g) {
    if (!hasPendingCommand()) return;

    short barWidth = GameCanvas.instance.screenWidth;
    short barHeight = Utils.lineHeight;
    short barY = (short)(GameCanvas.instance.screenHeight - (Utils.lineHeight << 1));

    GraphicsUtil.fillBlendRect(g, 0, barY, barWidth, barHeight, 16777215, 70);

    g.setColor(11206656);
    g.drawString("K\u1ebft n\u1ed1i v\u1edbi server", GameCanvas.instance.screenWidth / 2, barY, 17);

    g.drawString(connectText.toString(), GameCanvas.instance.screenWidth / 2 + Utils.font.stringWidth("K\u1ebft n\u1ed1i v\u1edbi server") / 2, barY, 20);

    // animate the trailing dots every third tick
    if (GameCanvas.instance.frameCounter % 3 != 0) return;

    // Up to four dots accumulate; at four, the next update clears them, so the text cycles through
    // 0 to 4 dots.
    if (connectText.length() < 4) { connectText.append("."); return; }

    connectText = new StringBuffer("");
  }

  /**
   * Memory is updated before writing, so the new values stay in use even when storing fails. The
   * four fields must be written in the same order that loadAccount reads them.
   */
  public static void saveAccount(String user, String pass, String nick, String phone)
  {
    username = user;
    password = pass;
    nickName = nick;
    phoneNumber = phone;
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      SaveManager.writeStringField(out, username, "username");
      SaveManager.writeStringField(out, password, "password");
      SaveManager.writeStringField(out, nickName, "nickName");

      SaveManager.writeStringField(out, phoneNumber, "phonenumber");

      System.out.println("------Net l\u01b0u tr\u1eef -------");
      byte[] data;
      if ((data = bytes.toByteArray()) == null) {
        System.out.println("Thu ho\u1ea1ch t\u1ed3n tr\u1eef s\u1ed1 li\u1ec7u th\u1ea5t b\u1ea1i, s\u1ed1 li\u1ec7u vi kh\u00f4ng!"); return;
      }

      SaveManager.writeRecord(storeName, data);
      System.out.println(new StringBuffer().append("------ l\u01b0u tr\u1eef ho\u00e0n th\u00e0nh, s\u1ed1 li\u1ec7u chi\u1ec1u d\u00e0i : ").append(data.length).append("------").toString()); } catch (IOException e) {
        e.printStackTrace();
      }
  }

  public static boolean isRegistered() {
    return !username.equals("");
  }

  /**
   * Rows are the tab-separated lines between "rank:" and "rankEnd". The player's own rank and
   * score are read only when registered, and the player's own row shows when that rank is above 10
   * or is 0.
   */
  public static void parseRankData(String answer) {
    rankRows = Utils.parseTable(answer, "rank:", "rankEnd", null, "\t");
    if (rankRows == null) rankRows = new String[0][]; // no rows yet: the view shows its "nobody ranked" text

    if (isRegistered()) {
      myRank = Utils.readByte(answer, "yourRank");
      myScore = Utils.readInt(answer, "yourScore");
    }

    showSelfRow = (isRegistered()) && ((myRank > 10) || (myRank == 0));

    selfRowX = 5;
    selfRowWidth = (GameCanvas.instance.screenWidth - selfRowX * 2);
    rowHeight = Utils.lineHeight;
    // Layout example with a 320 pixel screen, a 20 pixel title and 16 pixel lines: the self row
    // sits at y 278, and the list gets 274 pixels, or 248 when the self row is shown.
    selfRowY = GameCanvas.instance.screenHeight - Utils.lineHeight - 10 - rowHeight;

    byte titleHeight = BaseScreen.getTitleBarHeight();
    int listHeight = GameCanvas.instance.screenHeight - titleHeight - Utils.lineHeight - 10;

    if (showSelfRow) listHeight -= Utils.lineHeight + 10;

    rankList = new ScrollMenu((byte)3, selfRowX, titleHeight, selfRowWidth, listHeight, 3, Utils.lineHeight, 17);

    for (byte row = 0; (rankRows != null) && (row < rankRows.length); row = (byte)(row + 1))
      rankList.addEntry(new ListRow(row));
  }

  /**
   * Does nothing while hidden. Without entries a fallback text is drawn, split over two lines when
   * the one-line text is wider than the screen minus 20.
   */
  public static void drawRank(Graphics g)
  {
    if (rankRows == null) return;
    g.setColor(858407);
    g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
    BaseScreen.drawCenteredTitle(g, "X\u1ebfp h\u1ea1ng ");

    if (rankList.itemCount() > 0)
    {
      rankList.paint(g);
    } else {
      g.setColor(16777215);

      if (Utils.font.stringWidth("Kh\u00f4ng c\u00f3 ai x\u1ebfp tr\u00ean, mau t\u1edbi \u0111o\u1ea1t qu\u00e1n qu\u00e2n!") <= GameCanvas.instance.screenWidth - 20) {
        g.drawString("Kh\u00f4ng c\u00f3 ai x\u1ebfp tr\u00ean, mau t\u1edbi \u0111o\u1ea1t qu\u00e1n qu\u00e2n!", GameCanvas.instance.screenWidth / 2, GameCanvas.instance.screenHeight / 2 + Utils.lineHeight, 33);

      }
      else
      {
        g.drawString("Kh\u00f4ng c\u00f3 ai x\u1ebfp tr\u00ean", GameCanvas.instance.screenWidth / 2, GameCanvas.instance.screenHeight / 2 + Utils.lineHeight, 33);

        g.drawString("C\u1ed1 g\u1eafng gi\u00e0nh th\u1ee9 h\u1ea1ng th\u1eadt cao!", GameCanvas.instance.screenWidth / 2, GameCanvas.instance.screenHeight / 2 + (Utils.lineHeight << 1), 33);
      }
    }

    if (showSelfRow)
    {
      g.setColor(1973790);

      g.fillRect(selfRowX, selfRowY, selfRowWidth, rowHeight);

      g.setColor(12796225);

      // A zero score shows the not-yet-sent text. Otherwise the row shows the rank, then the
      // nickname (or the username when there is no nickname), then the score, with the name
      // indented by the width of "999 ".
      if (myScore == 0)
        g.drawString("B\u1ea1n c\u00f2n ch\u01b0a g\u1eedi \u0111i\u1ec3m", GameCanvas.instance.screenWidth / 2, selfRowY, 17);
      else {
        g.drawString(new StringBuffer().append(myRank).toString(), selfRowX + 15, selfRowY, 24);

        g.drawString(nickName.equals("") ? username : nickName, selfRowX + Utils.font.stringWidth("999 "), selfRowY, 20);

        g.drawString(new StringBuffer().append(myScore).toString(), GameCanvas.instance.screenWidth - selfRowX - 10, selfRowY, 24);
      }
    }

    // The left soft key text depends on registration; pressing it opens the login screen either
    // way.
    if (isRegistered())
      BaseScreen.drawSoftKeyText(g, "T\u00e0i li\u1ec7u c\u00e1 nh\u00e2n", "Quay l\u1ea1i");
    else
      BaseScreen.drawSoftKeyText(g, "\u0110\u0103ng k\u00fd", "Quay l\u1ea1i");
  }

  /**
   * Key 8 or the left soft key suspends the game canvas and shows a new LoginScreen. Keys 1 and 6
   * page the list: the cursor first jumps visibleRows minus 1 rows back or forward, then
   * moveCursor takes the final step with the same key.
   */
  public static void onRankKey(int key)
  {
    if (rankRows == null) return;

    if ((key == KeyMap.softLeftCode) || (key == 8)) {
      GameCanvas.instance.suspended = true;

      LoginScreen loginScreen = new LoginScreen(Main.instance, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);

      loginScreen.startLoop();

      Main.display.setCurrent(loginScreen);

      return;
    }if ((key == 1) || (key == 6))
    {
      if (key == 1)
        rankList.setCursor(rankList.getCursor() - rankList.visibleRows + 1);
      else {
        rankList.setCursor(rankList.getCursor() + rankList.visibleRows - 1);
      }
      rankList.moveCursor(key, false);
    }
  }

  public static boolean isRankShown()
  {
    return rankRows != null;
  }

  /**
   * Returns to the hidden state, so isRankShown is false and drawRank and onRankKey do nothing
   * until the next parseRankData.
   */
  public static void clearRank() {
    rankRows = null;
    rankList = null;
    showSelfRow = false;
    selfRowY = 0;
    selfRowX = 0;
    selfRowWidth = 0;
    rowHeight = 0;
    myRank = 0;
    myScore = 0;
  }

  /**
   * Reads the four fields in saveAccount's order. With no record they keep their previous values,
   * which start empty and so leave the user unregistered.
   */
  public static void loadAccount() {
    try {
      System.out.println("------Net l\u1ea5y ng\u0103n c\u1ea3n -------");byte[] data;
      if ((data = SaveManager.readRecord(storeName)) != null) {
        ByteArrayInputStream bytes = new ByteArrayInputStream(data);

        DataInputStream in = new DataInputStream(bytes);

        username = SaveManager.readStringField(in, "username");
        password = SaveManager.readStringField(in, "password");
        nickName = SaveManager.readStringField(in, "nickName");
        phoneNumber = SaveManager.readStringField(in, "phonenumber");

        System.out.println(new StringBuffer().append("------ l\u1ea5y ng\u0103n c\u1ea3n ho\u00e0n th\u00e0nh, s\u1ed1 li\u1ec7u chi\u1ec1u d\u00e0i : ").append(data.length).append("------").toString()); } else {
        System.out.println("\u0110\u1ecdc \u0111\u1ebfn d\u1eef li\u1ec7u th\u1ea5t b\u1ea1i, s\u1ed1 li\u1ec7u vi kh\u00f4ng!");
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  static String[][] getRankRows() {
    return rankRows;
  }
  static ScrollMenu getRankList() { return rankList; } 
  static byte getMyRank() { return myRank;
  }
}
