/**
 * 游戏配置
 * 
 */
public final class GameConfig {

	/** 地图资源切图参数。 */
	public static byte cutMapImg;
	/** AV资源切图参数。 */
	public static byte cutAvImg;
	/** 是否支持Music音乐。 */
	public static boolean allowMusic;
	public static boolean notUseMusicClose;
	/** 是否使用触控屏。 */
	public static boolean touchScreen;
	/** 是否允许使用调试程序。 */
	public static boolean alowDebug;
	/** 是否为调试模式。 */
	public static boolean debug;
	/** 机型名称，未配置时为空格。 */
	private static String model;
	/** RMS数组名。 */
	public static String[] rmsNames;
	/** 屏幕的大小。 */
	public static short[] screenSize;
	/** RMS数量，未配置时为3。 */
	public static byte rmsCount;
	public static String[] crack;
	/** 是否缓存文本。 */
	public static boolean cacheTxt;
	/** 文本缓存分组。 */
	public static byte cacheTxtGroup;
	/** 是否缓存地图。 */
	public static boolean cacheMap;
	/** 地图缓存分组。 */
	public static byte cacheMapGroup;
	/** 是否缓存Av图片。 */
	public static boolean cacheAv;
	/** Av图片缓存分组。 */
	public static byte cacheAvGroup;
	/** 是否缓存音乐。 */
	public static boolean cacheMusic;
	/** 音乐缓存分组。 */
	public static byte cacheMusicGroup;
	
	/** 是否需要版权信息 */
	public static boolean needCopyRight;
	/** 使用参考配色表生成的图片 */
	public static boolean useImgColorTable;
	/** 未开启任何缓存时为true */
	public static boolean noCache = true;

	/**
	 * Both fields start true, but load assigns them straight from readBoolean, so these initial
	 * values only hold until load runs.
	 */
	public static boolean useGlassMirror = true, useAlphaMirror = true;
	/** 是否使用Carmark缓存。 */
	public static boolean useCarmarkCache = true;

	/** 填充地图背景 */
	public static boolean fillMapBackColor;

	/**
	 * Outline and alphaFill stay true unless the config gives a non-empty value. See the string
	 * checks in load.
	 */
	public static boolean outline = true;
	public static boolean alphaFill = true;
	/** host[:port] of the online server (key payServer), read by PaymentEndpoint. */
	public static String payServer;

	/**
	 * 从配置文本读取各配置项
	 */
	public static void load(final String file) {
		// The whole config is read once as text, and each setting is then looked up by its key in
		// that text.
		final String tmp = Utils.readText(file);
		cutMapImg = Utils.readByte(tmp, "cutMapImg");
		cutAvImg = Utils.readByte(tmp, "cutAvImg");
		Utils.readByte(tmp, "cutImg");
		allowMusic = Utils.readBoolean(tmp, "allowMusic");
		Utils.readBoolean(tmp, "playMusic");
		notUseMusicClose = Utils.readBoolean(tmp, "notUseMusicClose");
		touchScreen = Utils.readBoolean(tmp, "touchScreen");

		alowDebug = Utils.readBoolean(tmp, "alowDebug");
		debug = Utils.readBoolean(tmp, "debug");

		model = Utils.readString(tmp, "model");
		Utils.readBoolean(tmp, "allowUseFrameSkip");
		useGlassMirror = Utils.readBoolean(tmp, "useGlassMirror");
		Utils.readBoolean(tmp, "useWaterMirror");
		useAlphaMirror = Utils.readBoolean(tmp, "useAlphaMirror");
		Utils.readBoolean(tmp, "useMoonicNetPay");

		// The key is read as a raw string so that a missing or empty entry keeps the field's
		// initial value instead of replacing it. The same pattern follows for fillMapBackColor,
		// outline and alphaFill.
		String useCarmarkCacheStr = Utils.readString(tmp, "useCarmarkCache");
		if (useCarmarkCacheStr != null && !useCarmarkCacheStr.equals("")) {
			useCarmarkCache = Utils.parseBoolean(useCarmarkCacheStr);
		}

		String fillMapBackColorStr = Utils.readString(tmp, "fillMapBackColor");
		if (fillMapBackColorStr != null && !fillMapBackColorStr.equals("")) {
			fillMapBackColor = Utils.parseBoolean(fillMapBackColorStr);
		}

		String outlineStr = Utils.readString(tmp, "outline");
		if (outlineStr != null && !outlineStr.equals("")) {
			outline = Utils.parseBoolean(outlineStr);
		}

		String alphaFillStr = Utils.readString(tmp, "alphaFill");
		if (alphaFillStr != null && !alphaFillStr.equals("")) {
			alphaFill = Utils.parseBoolean(alphaFillStr);
		}

		String useSmsStr = Utils.readString(tmp, "useSms");
		if (useSmsStr != null && !useSmsStr.equals("")) {
			Utils.parseBoolean(useSmsStr);
		}
		// A missing model becomes a single space, so model is never null after load.
		if (model == null) {
			model = " ";
		}
		Utils.readString(tmp, "modelNo");

		screenSize = Utils.readShorts(tmp, "screenSize");
		rmsCount = Utils.readByte(tmp, "rmsCount");
		rmsNames = Utils.readStrings(tmp, "rmsName");

		// An rmsCount of 0, whether absent or written as zero, becomes 3. rmsNames is read
		// separately, so its length need not match rmsCount.
		if (rmsCount == 0) {
			rmsCount = 3;
		}

		crack = Utils.readStrings(tmp, "crack");
		cacheTxt = Utils.readBoolean(tmp, "cacheTxt");
		cacheTxtGroup = Utils.readByte(tmp, "cacheTxtGroup");
		cacheMap = Utils.readBoolean(tmp, "cacheMap");
		cacheMapGroup = Utils.readByte(tmp, "cacheMapGroup");
		cacheAv = Utils.readBoolean(tmp, "cacheAv");
		cacheAvGroup = Utils.readByte(tmp, "cacheAvGroup");
		cacheMusic = Utils.readBoolean(tmp, "cacheMusic");
		cacheMusicGroup = Utils.readByte(tmp, "cacheMusicGroup");

		needCopyRight = Utils.readBoolean(tmp, "needCopyRight");

		// 使用颜色表格
		useImgColorTable = Utils.readBoolean(tmp, "useImgColorTable");

		// This step only ever clears noCache. If load runs again with every cache off, noCache
		// stays false from the earlier run.
		if (cacheTxt || cacheMap || cacheAv || cacheMusic) {
			noCache = false;
		}

		Utils.readBoolean(tmp, "useStart");

		Utils.readBoolean(tmp, "useEnemyFlash");
		Utils.readBoolean(tmp,
				"unloadBeforeBattle");
		Utils.readBoolean(tmp, "moreSleep");
		Utils.readByte(tmp, "pansShowType");

		Utils.readStrings(tmp, "logo");
		Utils.readShorts(tmp, "logoTime");
		Utils.readInt(tmp, "logoBgColor");
		// PayServer is whatever readString returns for the key and may be null when the key is
		// absent.
		payServer = Utils.readString(tmp, "payServer");
	}

}
