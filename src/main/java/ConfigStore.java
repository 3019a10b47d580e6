/**
 * The extra menu entry, its link, the start logos and the about text that Main reads from
 * /data/sms.txt (keys addMenu, addMenuLink, logo, logoTime, logoBgColor, aboutus); null until then.
 */
public final class ConfigStore {

    public static String addMenu;
    public static String addMenuLink;
    public static String[] logos;
    public static short[] logoTimes;
    public static int[] logoBgColors;
    public static String aboutUs;

}
