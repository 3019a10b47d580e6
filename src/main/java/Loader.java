/*
 * Reads images and .av animation text from resources, caching images in numbered Hashtables that
 * grow on demand. loadImage checks the group's table first and stores what it decodes. load hands
 * the text and the picture directory beside it to SpriteSheet, together with the group.
 * releaseGroup drops a whole table at once.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Loads images and .av animations from resources, keeping what it loads in numbered cache groups
 * (group -1 is not cached).
 */
public final class Loader {
    private static Hashtable[] groups = new Hashtable[0];

    private static Hashtable group(int group) {
        if (group < 0) {
            return null;
        }
        // Example: asking for group 3 when two tables exist grows the array to four slots, copying
        // 0 and 1 and leaving 2 and 3 null until they are used.
        if (group >= groups.length) {
            Hashtable[] grown = new Hashtable[group + 1];
            System.arraycopy(groups, 0, grown, 0, groups.length);
            groups = grown;
        }
        if (groups[group] == null) {
            groups[group] = new Hashtable();
        }
        return groups[group];
    }

    /** An image (.png, or .gf slides holding image bytes), or null when it is missing. */
    public static Image loadImage(String path, int group) {
        Hashtable cache = group(group);
        if (cache != null && cache.containsKey(path)) {
            return (Image) cache.get(path);
        }
        byte[] data = Utils.loadBytes(path, true);
        if (data == null) {
            return null;
        }
        Image img = Image.createImage(data, 0, data.length);
        if (cache != null) {
            cache.put(path, img);
        }
        return img;
    }

    /**
     * An .av animation; its part images come from picsDir beside the file. Part images named in
     * from are replaced by the images named at the same index in to. Null when it is missing.
     */
    public static SpriteSheet load(String path, String picsDir, String[] from, String[] to, boolean flip, int group) {
        String text = Utils.readText(path);
        if (text == null) {
            return null;
        }
        // The directory keeps everything up to and including the last slash: /a/b.av with picsDir
        // p gives /a/p/, and a path with no slash gives p/.
        String dir = path.substring(0, path.lastIndexOf('/') + 1) + picsDir + "/";
        return new SpriteSheet(text, dir, from, to, group);
    }

    /** Releases the given cache group. */
    public static void releaseGroup(byte group) {
        if (group >= 0 && group < groups.length) {
            groups[group] = null;
        }
    }
}
