/**
 * The table behind ScriptHost. Keys 1..array.length live in the array part, all others in an
 * open-addressing hash part; a key set to nil keeps its hash slot until the next rehash, so
 * traversal (nextKey) can go on from it.
 */
public final class ScriptTable implements ScriptHost {
    /**
     * Entry j holds key j + 1 and may be null. The array part only grows, through growArray, and
     * never shrinks.
     */
    private Object[] array = new Object[0];
    /**
     * The length is always a power of two (4 at first, then whatever rehash picks), so & mask in
     * slot works as a modulo.
     */
    private Object[] keys = new Object[4];
    private Object[] values = new Object[4];
    /**
     * Counting dead keys makes the load check in putPair trigger a rehash, which drops them.
     */
    private int used; // hash slots holding a key, live or not

    public void putPair(Object k, Object v) {
        // Keys that are not Integers, and Integers of 0 or less, get n 0, which matches no array
        // index and never equals array.length + 1.
        int n = k instanceof Integer ? ((Integer) k).intValue() : 0;
        if (n > 0 && n <= array.length) {
            array[n - 1] = v;
            return;
        }
        int i = slot(k);
        // Only a new live entry takes this branch; overwriting a value or assigning nil skips
        // straight to the store below.
        if (values[i] == null && v != null) {
            // A key one past the array end extends the array instead of hashing: in an empty
            // table, t[1] = x grows the array to 4 and x lands in array[0].
            if (n == array.length + 1) {
                growArray();
                array[n - 1] = v;
                return;
            }
            // A dead key already in the slot is reused without counting it again.
            if (keys[i] == null) {
                // Keeps the hash part at most half full, dead keys included. With 4 slots and used
                // 2, the check gives 6 > 4, so it rehashes; the slot is then looked up again in
                // the new arrays.
                if (2 * (used + 1) > keys.length) {
                    rehash();
                    i = slot(k);
                }
                keys[i] = k;
                used++;
            }
        }
        values[i] = v;
    }

    public Object getValue(Object key) {
        int n = key instanceof Integer ? ((Integer) key).intValue() : 0;
        if (n > 0 && n <= array.length)
            return array[n - 1];
        // A null key returns null, because slot would call hashCode on it.
        return key == null ? null : values[slot(key)];
    }

    public void setValueAt(int location, Object value) {
        putPair(new Integer(location), value);
    }

    public Object getValueAt(int location) {
        return getValue(new Integer(location));
    }

    /**
     * The key that follows key (null: the first key), array part first; null after the last.
     */
    public Object nextKey(Object key) {
        int j = 0;
        if (key != null) {
            int n = key instanceof Integer ? ((Integer) key).intValue() : 0;
            // A hash key resumes at the slot after its own: with array length 4 and the key in
            // slot 2, j is 7, so the hash scan starts at slot 3.
            j = n > 0 && n <= array.length ? n : array.length + slot(key) + 1;
        }
        for (; j < array.length; j++)
            if (array[j] != null)
                return new Integer(j + 1);
        // Dead keys are skipped because their values are null.
        for (j -= array.length; j < keys.length; j++)
            if (values[j] != null)
                return keys[j];
        return null;
    }

    /** A border: t[n] is set and t[n + 1] is nil. */
    public int valueCount() {
        int n = array.length;
        // [a, b, null, null] gives 2. If the array is full to its end, the hash part is probed for
        // t[length + 1], t[length + 2] and so on.
        while (n > 0 && array[n - 1] == null)
            n--;
        if (n == array.length)
            while (getValue(new Integer(n + 1)) != null)
                n++;
        return n;
    }

    /** Weak keys/values are not supported; references stay strong. */
    public void setFlags(boolean weakKeys, boolean weakValues) {
    }

    private int slot(Object k) {
        int m = keys.length - 1, i = k.hashCode() & m;
        // Linear probing stops at the first empty or equal key. Keys are cleared only by rehash
        // and the part is kept half full, so an empty slot always ends the loop.
        while (keys[i] != null && !keys[i].equals(k))
            i = (i + 1) & m;
        return i;
    }

    // Doubles the array part (plus 4) and moves the hash entries of the new indexes into it.
    private void growArray() {
        Object[] old = array;
        // The length goes 0 → 4 → 12 → 28.
        array = new Object[old.length * 2 + 4];
        System.arraycopy(old, 0, array, 0, old.length);
        for (int j = old.length; j < array.length; j++) {
            // Looking up an index that is not in the hash lands on an empty slot whose value is
            // null, so array[j] becomes null.
            int i = slot(new Integer(j + 1));
            array[j] = values[i];
            // The key stays behind as a dead entry until the next rehash.
            values[i] = null;
        }
    }

    // Rebuilds the hash part from its live entries at no more than a quarter load.
    private void rehash() {
        Object[] oldKeys = keys, oldValues = values;
        int live = 0;
        for (int j = 0; j < oldKeys.length; j++)
            if (oldValues[j] != null)
                live++;
        int size = 4;
        // This picks the smallest power of two at least 4 × (live + 1): 0 live gives 4, 2 gives
        // 16, 5 gives 32.
        while (size < 4 * (live + 1))
            size <<= 1;
        keys = new Object[size];
        values = new Object[size];
        // No dead keys are carried over, so used equals the live count.
        used = live;
        for (int j = 0; j < oldKeys.length; j++) {
            if (oldValues[j] != null) {
                int i = slot(oldKeys[j]);
                keys[i] = oldKeys[j];
                values[i] = oldValues[j];
            }
        }
    }
}
