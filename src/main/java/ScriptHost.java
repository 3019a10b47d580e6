/**
 * Contract for a key-value table used as a script environment: keyed and positional access, key
 * iteration, a count, and weak key and value flags.
 */
public interface ScriptHost {
	public void putPair (Object k, Object v);

	public Object getValue(Object key);

	public void setValueAt(int location, Object value);

	public Object getValueAt(int location);

	public Object nextKey(Object key);

	public int valueCount();

	public void setFlags(boolean weakKeys, boolean weakValues);
	
}
