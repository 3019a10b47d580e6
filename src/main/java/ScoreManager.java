import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ScoreManager
{
  private static String version = "057";
  private static short lastCommand;
  private static String username = "";
  private static String password = "";
  private static String nickName = "";
  private static String phoneNumber = "";

  private static int score;

  private static short reliveCount;
  private static short[] killCounts;
  private static long startTime;
  private static StringBuffer connectText = new StringBuffer("");
  private static String[][] rankRows;
  private static boolean showSelfRow;
  private static int selfRowY;
  private static int selfRowX;
  private static int selfRowWidth;
  private static int rowHeight;
  private static byte myRank;
  private static int myScore;
  private static ScrollMenu rankList;
  private static String storeName = GameConfig.rmsNames[0] + "net";

  public static String[] getAccount() { return new String[] { username, password, nickName, phoneNumber }; }

  public static int getScore() { return score; }

  public static void startStats() {
    score = 0;
    reliveCount = 0;
    killCounts = new short[GameData.enemyIds.length];
    startTime = System.currentTimeMillis();
  }

  public static void recordKill(short paramShort) {
    short index = GameData.indexOfShort(GameData.enemyIds, paramShort);
    score += GameData.scoreTable[index];
    killCounts[index] = (short)(killCounts[index] + 1);
  }

  public static void addRelive() { reliveCount = (short)(reliveCount + 1); }

  public static void stopStats() {
    if (killCounts == null) return;

    score = 0;
    reliveCount = 0;
    killCounts = null;
    startTime = 0L;
  }
  public static long getStartTime() { return startTime; }

  public static void sendScore(PaymentEndpoint paramPaymentEndpoint, int paramInt) {
    if (isRegistered())
    {
      if (phoneNumber.equals("")) {
        MessageBox.showConfirm("B\u1ea1n ch\u01b0a \u0111i\u1ec1n s\u1ed1 \u0111i\u1ec7n tho\u1ea1i, kh\u00f4ng th\u1ec3 g\u1eedi \u0111i\u1ec3m, c\u00f3 ho\u00e0n thi\u1ec7n t\u00e0i li\u1ec7u c\u00e1 nh\u00e2n kh\u00f4ng?", (byte)7);

        return;
      }

      int i = 1;
      StringBuffer localStringBuffer1 = new StringBuffer();

      if (score < 0) {
        i = 0;
        localStringBuffer1.append("\u0110i\u1ec3m khi\u00eau chi\u1ebfn l\u1ea7n n\u00e0y kh\u00f4ng c\u00f3 hi\u1ec7u qu\u1ea3, kh\u00f4ng th\u1ec3 g\u1eedi l\u00ean.");
      } else if (score == 0) {
        i = 0;
        localStringBuffer1.append("\u0110i\u1ec3m khi\u00eau chi\u1ebfn l\u1ea7n n\u00e0y l\u00e0 0, kh\u00f4ng th\u1ec3 g\u1eedi l\u00ean.");
      } else if (score <= paramInt) {
        i = 0;
        localStringBuffer1.append(new StringBuffer().append("\u0110i\u1ec3m khi\u00eau chi\u1ebfn l\u1ea7n n\u00e0y ").append(score).append(", kh\u00f4ng cao h\u01a1n th\u00e0nh t\u00edch cao nh\u1ea5t c\u1ee7a b\u1ea1n").append(paramInt).append(", kh\u00f4ng th\u1ec3 g\u1eedi \u0111i\u1ec3m.").toString());
      }

      if (i != 0) {
        String str;
        if ((str = Main.instance.getAppProperty("cid")) == null) {
          str = "00";
        }
        StringBuffer localStringBuffer2 = new StringBuffer();
        localStringBuffer2.append("data:\r\n");
        for (int j = 0; (killCounts != null) && (j < killCounts.length); j++) {
          if (killCounts[j] <= 0) continue;
          localStringBuffer2.append(new StringBuffer().append(GameData.enemyIds[j]).append("\t").toString());
          localStringBuffer2.append(new StringBuffer().append(GameData.enemyNames[j]).append("\t").toString());
          localStringBuffer2.append(new StringBuffer().append(GameData.scoreTable[j]).append("\t").toString());
          localStringBuffer2.append(killCounts[j]);
          localStringBuffer2.append("\r\n");
        }
        localStringBuffer2.append("dataEnd\r\n");

        localStringBuffer2.append(new StringBuffer().append("relive=").append(reliveCount).append("\r\n").toString());

        localStringBuffer2.append(new StringBuffer().append("startTime=").append(GraphicsUtil.formatTime(startTime)).append("\r\n").toString());
        localStringBuffer2.append(new StringBuffer().append("endTime=").append(GraphicsUtil.formatCurrentTime()).toString());

        System.out.println(localStringBuffer2.toString());

        String str2 = username;
        String str3 = password;
        String str4 = version;
        int k = score;
        String str5 = str;
        String str6 = localStringBuffer2.toString();
        PaymentEndpoint localPaymentEndpoint = paramPaymentEndpoint;

        HttpPoster localPoster = new HttpPoster(localPaymentEndpoint);
        localPoster.callback = localPaymentEndpoint;
        localPoster.requestId = 14;
        ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();

        DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
        try {
          localDataOutputStream.writeShort(localPoster.requestId);
          localDataOutputStream.writeUTF(str2);
          localDataOutputStream.writeUTF(str3);
          localDataOutputStream.writeUTF(str4);
          localDataOutputStream.writeByte(1);
          localDataOutputStream.writeInt(k);
          localDataOutputStream.writeUTF(Utils.encode(str5));

          localDataOutputStream.writeUTF(Utils.encode(str6));
          localDataOutputStream.writeInt(1);
        } catch (IOException e) {
          e.printStackTrace();
        }
        localPoster.body = localByteArrayOutputStream.toByteArray();

        localPoster.start3();

        lastCommand = 14;
      }
      else {
        MessageBox.show(localStringBuffer1.toString());
      }
    }
    else {
      MessageBox.showConfirm("\u0110\u0103ng k\u00fd t\u00e0i kho\u1ea3n m\u1edbi c\u00f3 th\u1ec3 g\u1eedi \u0111i\u1ec3m, b\u1ea1n ch\u01b0a \u0111\u0103ng k\u00fd, c\u00f3 mu\u1ed1n \u0111\u0103ng k\u00fd kh\u00f4ng?", (byte)7);
    }
  }

  public static void sendLogin(PaymentEndpoint paramPaymentEndpoint)
  {
    String str1 = version;

    String str2 = username;

    PaymentEndpoint localPaymentEndpoint = paramPaymentEndpoint;

    HttpPoster localPoster = new HttpPoster(localPaymentEndpoint);
    localPoster.callback = localPaymentEndpoint;
    localPoster.requestId = 8;
    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();

    DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
    try {
      localDataOutputStream.writeShort(localPoster.requestId);
      localDataOutputStream.writeUTF(str1);
      localDataOutputStream.writeByte(1);
      localDataOutputStream.writeUTF(str2);
      localDataOutputStream.writeShort(1);
      localDataOutputStream.writeShort(10);
    } catch (IOException e) {
      e.printStackTrace();
    }
    localPoster.body = localByteArrayOutputStream.toByteArray();

    localPoster.start3();

    lastCommand = 8;
  }

  public static void sendAccountUpdate(PaymentEndpoint paramPaymentEndpoint) {
    if (isRegistered()) {
      String str1 = version;

      String str2 = username;

      String str3 = password;

      PaymentEndpoint localPaymentEndpoint = paramPaymentEndpoint;

      HttpPoster localPoster = new HttpPoster(localPaymentEndpoint);
      localPoster.callback = localPaymentEndpoint;
      localPoster.requestId = 9;
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();

      DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
      try {
        localDataOutputStream.writeShort(localPoster.requestId);
        localDataOutputStream.writeUTF(str1);
        localDataOutputStream.writeUTF(str2);
        localDataOutputStream.writeUTF(str3);
        localDataOutputStream.writeByte(1);
      } catch (IOException e) {
        e.printStackTrace();
      }
      localPoster.body = localByteArrayOutputStream.toByteArray();

      localPoster.start3();

      lastCommand = 9;
    } else {
      MessageBox.showConfirm("\u0110\u0103ng k\u00fd t\u00e0i kho\u1ea3n m\u1edbi c\u00f3 th\u1ec3 g\u1eedi \u0111i\u1ec3m, b\u1ea1n ch\u01b0a \u0111\u0103ng k\u00fd, c\u00f3 mu\u1ed1n \u0111\u0103ng k\u00fd kh\u00f4ng?", (byte)7);
    }
  }
  public static void warnBeforeSend() {
    if (isRegistered())
      MessageBox.showConfirm("G\u1eedi \u0111i\u1ec3m th\u00e0nh c\u00f4ng s\u1ebd ch\u1ea5m d\u1ee9t sinh t\u1ed3n khi\u00eau chi\u1ebfn, b\u1ea1n c\u00f3 g\u1eedi \u0111i\u1ec3m kh\u00f4ng?", (byte)9);
    else
      MessageBox.showConfirm("\u0110\u0103ng k\u00fd t\u00e0i kho\u1ea3n m\u1edbi c\u00f3 th\u1ec3 g\u1eedi \u0111i\u1ec3m, b\u1ea1n ch\u01b0a \u0111\u0103ng k\u00fd, c\u00f3 mu\u1ed1n \u0111\u0103ng k\u00fd kh\u00f4ng?", (byte)7);
  }

  public static void clearCommand(int paramInt)
  {
    lastCommand = 0; // one request at a time: any answer, whatever id it echoes, ends the wait
  }

  public static boolean hasPendingCommand() {
    return lastCommand != 0;
  }
  public static void drawConnecting(Graphics paramGraphics) {
    if (!hasPendingCommand()) return;

    short s1 = GameCanvas.instance.screenWidth;
    short s2 = Utils.lineHeight;
    short s3 = (short)(GameCanvas.instance.screenHeight - (Utils.lineHeight << 1));

    GraphicsUtil.fillBlendRect(paramGraphics, 0, s3, s1, s2, 16777215, 70);

    paramGraphics.setColor(11206656);
    paramGraphics.drawString("K\u1ebft n\u1ed1i v\u1edbi server", GameCanvas.instance.screenWidth / 2, s3, 17);

    paramGraphics.drawString(connectText.toString(), GameCanvas.instance.screenWidth / 2 + Utils.font.stringWidth("K\u1ebft n\u1ed1i v\u1edbi server") / 2, s3, 20);

    // animate the trailing dots every third tick
    if (GameCanvas.instance.frameCounter % 3 != 0) return;

    if (connectText.length() < 4) { connectText.append("."); return; }

    connectText = new StringBuffer("");
  }

  public static void saveAccount(String paramString1, String paramString2, String paramString3, String paramString4)
  {
    username = paramString1;
    password = paramString2;
    nickName = paramString3;
    phoneNumber = paramString4;
    try
    {
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();

      DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);

      SaveManager.writeStringField(localDataOutputStream, username, "username");
      SaveManager.writeStringField(localDataOutputStream, password, "password");
      SaveManager.writeStringField(localDataOutputStream, nickName, "nickName");

      SaveManager.writeStringField(localDataOutputStream, phoneNumber, "phonenumber");

      System.out.println("------Net l\u01b0u tr\u1eef -------");
      byte[] arrayOfByte;
      if ((arrayOfByte = localByteArrayOutputStream.toByteArray()) == null) {
        System.out.println("Thu ho\u1ea1ch t\u1ed3n tr\u1eef s\u1ed1 li\u1ec7u th\u1ea5t b\u1ea1i, s\u1ed1 li\u1ec7u vi kh\u00f4ng!"); return;
      }

      SaveManager.writeRecord(storeName, arrayOfByte);
      System.out.println(new StringBuffer().append("------ l\u01b0u tr\u1eef ho\u00e0n th\u00e0nh, s\u1ed1 li\u1ec7u chi\u1ec1u d\u00e0i : ").append(arrayOfByte.length).append("------").toString()); } catch (IOException localIOException) {
        localIOException.printStackTrace();
      }
  }

  public static boolean isRegistered() {
    return !username.equals("");
  }

  public static void parseRankData(String paramString) {
    rankRows = Utils.parseTable(paramString, "rank:", "rankEnd", null, "\t");
    if (rankRows == null) rankRows = new String[0][]; // no rows yet: the view shows its "nobody ranked" text

    if (isRegistered()) {
      myRank = Utils.readByte(paramString, "yourRank");
      myScore = Utils.readInt(paramString, "yourScore");
    }

    showSelfRow = (isRegistered()) && ((myRank > 10) || (myRank == 0));

    selfRowX = 5;
    selfRowWidth = (GameCanvas.instance.screenWidth - selfRowX * 2);
    rowHeight = Utils.lineHeight;
    selfRowY = GameCanvas.instance.screenHeight - Utils.lineHeight - 10 - rowHeight;

    int i = selfRowX;
    int j = selfRowWidth;
    byte b = BaseScreen.getTitleBarHeight();
    int k = GameCanvas.instance.screenHeight - b - Utils.lineHeight - 10;

    if (showSelfRow) k -= Utils.lineHeight + 10;

    rankList = new ScrollMenu((byte)3, i, b, j, k, 3, Utils.lineHeight, 17);

    for (byte b2 = 0; (rankRows != null) && (b2 < rankRows.length); b2 = (byte)(b2 + 1))
      rankList.addEntry(new ListRow(b2));
  }

  public static void drawRank(Graphics paramGraphics)
  {
    if (rankRows == null) return;
    paramGraphics.setColor(858407);
    paramGraphics.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
    BaseScreen.drawCenteredTitle(paramGraphics, "X\u1ebfp h\u1ea1ng ");

    if (rankList.itemCount() > 0)
    {
      rankList.paint(paramGraphics);
    } else {
      paramGraphics.setColor(16777215);

      if (Utils.font.stringWidth("Kh\u00f4ng c\u00f3 ai x\u1ebfp tr\u00ean, mau t\u1edbi \u0111o\u1ea1t qu\u00e1n qu\u00e2n!") <= GameCanvas.instance.screenWidth - 20) {
        paramGraphics.drawString("Kh\u00f4ng c\u00f3 ai x\u1ebfp tr\u00ean, mau t\u1edbi \u0111o\u1ea1t qu\u00e1n qu\u00e2n!", GameCanvas.instance.screenWidth / 2, GameCanvas.instance.screenHeight / 2 + Utils.lineHeight, 33);

      }
      else
      {
        paramGraphics.drawString("Kh\u00f4ng c\u00f3 ai x\u1ebfp tr\u00ean", GameCanvas.instance.screenWidth / 2, GameCanvas.instance.screenHeight / 2 + Utils.lineHeight, 33);

        paramGraphics.drawString("C\u1ed1 g\u1eafng gi\u00e0nh th\u1ee9 h\u1ea1ng th\u1eadt cao!", GameCanvas.instance.screenWidth / 2, GameCanvas.instance.screenHeight / 2 + (Utils.lineHeight << 1), 33);
      }
    }

    if (showSelfRow)
    {
      paramGraphics.setColor(1973790);

      paramGraphics.fillRect(selfRowX, selfRowY, selfRowWidth, rowHeight);

      paramGraphics.setColor(12796225);

      if (myScore == 0)
        paramGraphics.drawString("B\u1ea1n c\u00f2n ch\u01b0a g\u1eedi \u0111i\u1ec3m", GameCanvas.instance.screenWidth / 2, selfRowY, 17);
      else {
        paramGraphics.drawString(new StringBuffer().append(myRank).toString(), selfRowX + 15, selfRowY, 24);

        paramGraphics.drawString(nickName.equals("") ? username : nickName, selfRowX + Utils.font.stringWidth("999 "), selfRowY, 20);

        paramGraphics.drawString(new StringBuffer().append(myScore).toString(), GameCanvas.instance.screenWidth - selfRowX - 10, selfRowY, 24);
      }
    }

    if (isRegistered())
      BaseScreen.drawSoftKeyText(paramGraphics, "T\u00e0i li\u1ec7u c\u00e1 nh\u00e2n", "Quay l\u1ea1i");
    else
      BaseScreen.drawSoftKeyText(paramGraphics, "\u0110\u0103ng k\u00fd", "Quay l\u1ea1i");
  }

  public static void onRankKey(int paramInt)
  {
    if (rankRows == null) return;

    if ((paramInt == KeyMap.softLeftCode) || (paramInt == 8)) {
      GameCanvas.instance.suspended = true;

      LoginScreen localLoginScreen = new LoginScreen(Main.instance, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);

      localLoginScreen.startLoop();

      Main.display.setCurrent(localLoginScreen);

      return;
    }if ((paramInt == 1) || (paramInt == 6))
    {
      if (paramInt == 1)
        rankList.setCursor(rankList.getCursor() - rankList.visibleRows + 1);
      else {
        rankList.setCursor(rankList.getCursor() + rankList.visibleRows - 1);
      }
      rankList.moveCursor(paramInt, false);
    }
  }

  public static boolean isRankShown()
  {
    return rankRows != null;
  }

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

  public static void loadAccount() {
    try {
      System.out.println("------Net l\u1ea5y ng\u0103n c\u1ea3n -------");byte[] arrayOfByte;
      if ((arrayOfByte = SaveManager.readRecord(storeName)) != null) {
        ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte);

        DataInputStream localDataInputStream = new DataInputStream(localByteArrayInputStream);

        username = SaveManager.readStringField(localDataInputStream, "username");
        password = SaveManager.readStringField(localDataInputStream, "password");
        nickName = SaveManager.readStringField(localDataInputStream, "nickName");
        phoneNumber = SaveManager.readStringField(localDataInputStream, "phonenumber");

        System.out.println(new StringBuffer().append("------ l\u1ea5y ng\u0103n c\u1ea3n ho\u00e0n th\u00e0nh, s\u1ed1 li\u1ec7u chi\u1ec1u d\u00e0i : ").append(arrayOfByte.length).append("------").toString()); } else {
        System.out.println("\u0110\u1ecdc \u0111\u1ebfn d\u1eef li\u1ec7u th\u1ea5t b\u1ea1i, s\u1ed1 li\u1ec7u vi kh\u00f4ng!");
      }
    } catch (IOException localIOException) {
      Object localObject = null;
      localIOException.printStackTrace();
    }
  }

  static String[][] getRankRows() {
    return rankRows;
  }
  static ScrollMenu getRankList() { return rankList; } 
  static byte getMyRank() { return myRank;
  }
}
