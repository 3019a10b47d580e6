/*
 * The constructor runs the startup in a fixed order. It publishes the instance and Display, then
 * reads config, keys and the texts in /data/sms.txt. Next it builds and starts the canvas and
 * shows it, and only then loads UI positions and game tables. Lifecycle callbacks forward to the
 * canvas. Shutdown asks the canvas thread to stop and waits two seconds before the MIDlet reports
 * destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// MIDlet entry point: sets up display, loads resources/config, starts the main GameCanvas loop.
public class Main extends MIDlet {
    private GameCanvas gameCanvas;
    public static boolean pausedByHide = false;

    public static Main instance;
    public static Display display;  // MIDP display

    public Main() {
		// These statics are assigned first because other classes, CheatForm among them, switch
		// screens through Main.display.
		Main.instance = this;
		Main.display = Display.getDisplay(this);

        ResourceArchive.open("/icon");

        // 加载游戏配置数据
         GameConfig.load("/data/config.txt");  
        
		KeyMap.loadKeys("/data/key.txt" );

        // 加载短信设置
        String smsText = Utils.readText("/data/sms.txt");
        // Every value comes from the one text read from /data/sms.txt, each looked up by its key.
        ConfigStore.addMenu = Utils.readString(smsText, "addMenu");
        ConfigStore.addMenuLink = Utils.readString(smsText, "addMenuLink");
        ConfigStore.logos = Utils.readStrings(smsText, "logo");
        ConfigStore.logoTimes = Utils.readShorts(smsText, "logoTime");
        ConfigStore.logoBgColors = Utils.readInts(smsText, "logoBgColor");

        // 加载关于我们
        ConfigStore.aboutUs = Utils.extractSection(smsText, "aboutus:", "aboutusEnd");
        ConfigStore.aboutUs = Utils.pickText(ConfigStore.aboutUs, "Phi\u00ean b\u1ea3n s\u1ed1: 1.0", "Phi\u00ean b\u1ea3n s\u1ed1: 1.19");

        // 创建游戏渲染画布
		gameCanvas = new GameCanvas();
        gameCanvas.startThread();

		Main.display.setCurrent(gameCanvas); // set current displayable

        // 没有标题画面时创建一个
        if (gameCanvas.titleScreen == null) {
            // When the canvas did not create a title screen, the state is forced to the title and
            // a SlideShow is created.
            GameCanvas.state = GameCanvas.STATE_TITLE;
            gameCanvas.titleScreen = new SlideShow();
        }
		TaskPool.init();

		GameData.loadUiPositions();
		// The tables (sound and music flags among them) are read before the front menu needs them.
		GameData.loadData();
	}

    protected void startApp() {
        if (gameCanvas != null) gameCanvas.resumeGame();
    }

    protected void pauseApp() {
        if (gameCanvas != null) gameCanvas.pauseGame();
    }

    protected void destroyApp(boolean unconditional) {
        // The shutdown wait completes before notifyDestroyed tells the platform the MIDlet is
        // finished.
        shutdown();
        notifyDestroyed();
    }

    public final void shutdown() {
        if (gameCanvas != null) {
			gameCanvas.stopThread();
            try {
				// The two-second sleep runs on the caller's thread after the stop request. An
				// interruption is only printed.
				Thread.sleep(2000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
            return;
        }
    }
}
