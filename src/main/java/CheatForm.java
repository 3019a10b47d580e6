/*
 * Shows a form with one text field. When the user confirms, the typed code toggles one of the
 * public static flags, grants equipment, items or a party member, or clears team equipment. Other
 * game code reads those static flags. Both commands hand the display back to GameCanvas.instance.
 * The two static helpers print a message or outline a rectangle in red, and each does so only
 * while GameConfig.debug is set.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

// 作弊码表单
public final class CheatForm extends Form implements CommandListener {
    /**
     * Each code below is matched exactly and case-sensitively with equals. The one exception is
     * teamCode, which is matched as a prefix followed by a number.
     */
    private String allEquipCode = "allequip";
    private String noLimitCode = "nolimit";
    private String allModeCode = "allmode";
    private String allUiCode = "allui";
    private String closeAiCode = "closeai";
    private String godCode = "god";
    private String killCode = "kill";
    private String freeCode = "free";
    private String removeEquipCode = "removeequip";
    private String teamCode = "team";
    private String fpsCode = "fps";
    private String removeCode = "rem";
    // 确认命令
    private Command confirmCommand = new Command("X\u00e1c nh\u1eadn", Command.ITEM, 1);
    // 返回命令
    private Command backCommand = new Command("Quay l\u1ea1i", Command.BACK, 1);
    // 输入字段
    private TextField codeField = new TextField("B\u00ed t\u1ecbch", "", 20, TextField.ANY);
    // 各作弊码的开关
    public static boolean noLimitEnabled;
    /**
     * Each flag is flipped rather than set, so entering the same code twice restores the earlier
     * state. Being static, the flags outlive any one CheatForm instance.
     */
    public static boolean allModeEnabled;
    public static boolean closeAiEnabled;
    public static boolean godEnabled;
    public static boolean killEnabled;
    public static boolean freeEnabled;
    public static boolean fpsEnabled;

    public CheatForm() {
        // The form registers itself as its own listener, so commandAction receives both of its
        // commands.
        super("B\u00ed t\u1ecbch");
        // 添加确认和返回命令
        this.addCommand(this.confirmCommand);
        this.addCommand(this.backCommand);
        // 添加输入字段
        this.append(this.codeField);
        // 设置命令监听器
        this.setCommandListener(this);
    }

    // 命令处理方法
    public final void commandAction(Command cmd, Displayable disp) {
        // Commands are compared by identity with this form's fields. A confirmed code that matches
        // none of the branches changes nothing and still returns to the game.
        if (cmd == this.confirmCommand) {
            // 获取输入的作弊码
            String code = this.codeField.getString();
            
            // 处理作弊码
            if (code.equals(this.allEquipCode)) {
                // 添加尚未拥有的全部装备
                for (int i = 0; i < GameData.idTable.length; i++) {
                    // Checking ownership first keeps repeated allequip entries from adding
                    // duplicate pieces. Both id tables are walked the same way.
                    if (!Equipment.isOwned(GameData.idTable[i])) {
                        Equipment.appendTo(Equipment.createById(GameData.idTable[i]));
                    }
                }
                for (int i = 0; i < GameData.bigIdTable.length; i++) {
                    if (!Equipment.isOwned(GameData.bigIdTable[i])) {
                        Equipment.appendTo(Equipment.createById(GameData.bigIdTable[i]));
                    }
                }
            } else if (code.equals(this.noLimitCode)) {
                noLimitEnabled = !noLimitEnabled;
            } else if (code.equals(this.allModeCode)) {
                allModeEnabled = !allModeEnabled;
            } else if (code.equals(this.allUiCode)) {
                // Unlike the toggles, allui always passes true, so entering it a second time does
                // not reverse it here.
                SaveManager.setUiFlags(true);
            } else if (code.equals(this.closeAiCode)) {
                closeAiEnabled = !closeAiEnabled;
            } else if (code.equals(this.godCode)) {
                godEnabled = !godEnabled;
            } else if (code.equals(this.killCode)) {
                killEnabled = !killEnabled;
            } else if (code.equals(this.freeCode)) {
                freeEnabled = !freeEnabled;
            } else if (code.equals(this.fpsCode)) {
                fpsEnabled = !fpsEnabled;
            } else if (code.equals(this.removeEquipCode)) {
                // 清除装备
                SaveManager.teamEquips = null;
            } else if (code.equals(this.removeCode)) {
                // The rem code calls ItemEffects.addItem five times, with first arguments 29
                // through 33 and the second argument always 1000.
                ItemEffects.addItem(29, 1000);
                ItemEffects.addItem(30, 1000);
                ItemEffects.addItem(31, 1000);
                ItemEffects.addItem(32, 1000);
                ItemEffects.addItem(33, 1000);
            } else if (code.indexOf(this.teamCode) == 0) {
                // 添加团队成员
                short memberId = Utils.parseShort(code.substring(this.teamCode.length(), code.length()));
                // The team prefix is tested after every exact code. For example, team12 passes the
                // substring "12" to Utils.parseShort and adds a BattleRole built from that id and
                // three zeros.
                GameScreen.addToParty(new BattleRole(memberId, 0, 0, 0));
            }
            
            // 返回游戏
            Main.display.setCurrent(GameCanvas.instance);
        } else if (cmd == this.backCommand) {
            // 返回游戏
            Main.display.setCurrent(GameCanvas.instance);
        }
    }
    
    // 全局方法：条件日志输出
    public static void debugLog(String message) {
        // Messages are dropped entirely unless GameConfig.debug is on, so calls can stay in
        // shipping code.
        if (GameConfig.debug) {
            System.out.println(message);
        }
    }
    
    // 全局方法：条件矩形绘制
    public static void drawDebugRect(Graphics g, int x, int y, int width, int height) {
        if (GameConfig.debug) {
            // Sets the colour to red before drawing the outline, so the Graphics colour stays
            // changed after this call returns.
            g.setColor(0xFF0000);  // 红色
            GraphicsUtil.drawRectFrame(g, x, y, width, height);
        }
    }
}
