/**
 * Shared static fields with no initialiser, so all of them are null until assigned.
 */
public final class ConfigStore {

    public static String name;
    public static String label;
    public static String[] names;
    public static short[] codes;
    public static int[] values;
    public static String path;

}
