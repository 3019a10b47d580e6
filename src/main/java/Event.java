/**
 * One script event as EventRunner loads it from /bin/s<scene>e.txt or /data/autoEvent.txt: its
 * id (a positive id is recorded as done once the script runs to its end), type, name, trigger
 * area (x, y, w, h), the auto/loop/enable flags and the script, one command per line split into
 * tokens.
 */
public final class Event {
    public short id;
    public byte type;
    public String name;
    public short[] area;
    public boolean auto;
    public boolean loop;
    public boolean enabled;
    public String[][] script;
}
