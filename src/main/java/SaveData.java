/**
 * Plain record of saved settings and slot data.
 */
public class SaveData {
    /**
     * Each field starts as null, 0 or false until its setter runs; setters store the value exactly
     * as given, with no null, range or length check.
     */
    private String userName;
    private String password;
    /**
     * soundEnabled and soundVolume are set separately; nothing here ties the volume to the switch.
     */
    private boolean soundEnabled;
    private int soundVolume;
    /**
     * Any int is stored, with no range check.
     */
    private int quality;
    private int version;
    /**
     * The getter and setter pairs from version down to timestamp have no side effects, so copying
     * a record means copying field by field.
     */
    private int id;
    private String name;
    private String region;
    private String title;
    private int level;
    private String note;
    private String slotName;
    private boolean flagged;
    private int score;
    /**
     * A long, unlike the int fields; it is 0 until set.
     */
    private long timestamp;
    private String tag;
    private String label;
    private boolean active;
    private int slot;
    private int count;

    /**
     * These five settings fields can only be written through this class; no getter here returns
     * them.
     */
    public void setUserName(String userName) { this.userName = userName; }
    public void setPassword(String password) { this.password = password; }
    public void setSoundEnabled(boolean soundEnabled) { this.soundEnabled = soundEnabled; }
    public void setSoundVolume(int soundVolume) { this.soundVolume = soundVolume; }
    public void setQuality(int quality) { this.quality = quality; }

    public int getVersion() { return version; }
    public void setVersion(int version) { this.version = version; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getRegion() { return region; }
    public void setRegion(String region) { this.region = region; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public String getNote() { return note; }
    public void setNote(String note) { this.note = note; }
    public String getSlotName() { return slotName; }
    public void setSlotName(String slotName) { this.slotName = slotName; }
    public boolean isFlagged() { return flagged; }
    public void setFlagged(boolean flagged) { this.flagged = flagged; }
    public int getScore() { return score; }
    public void setScore(int score) { this.score = score; }
    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    /**
     * Like the setters above, these five store their value with no matching getter in this class.
     */
    public void setTag(String tag) { this.tag = tag; }
    public void setLabel(String label) { this.label = label; }
    public void setActive(boolean active) { this.active = active; }
    public void setSlot(int slot) { this.slot = slot; }
    public void setCount(int count) { this.count = count; }
}
