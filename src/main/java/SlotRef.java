/**
 * Upvalue: while open it points at a slot of stackRef, once closed it holds the value itself.
 */
public final class SlotRef {
    public ExecState stackRef; // null once closed
    public int slotIndex;        // absolute slot while open
    public Object sharedValue; // value once closed

    public final Object get() {
        // Once stackRef is null, reads and writes use sharedValue. While it is open, both go to
        // the stack slot, so the frame and its closures see each other's changes.
        return stackRef == null ? sharedValue : stackRef.slots[slotIndex];
    }

    public final void set(Object value) {
        if (stackRef == null)
            sharedValue = value;
        else
            stackRef.slots[slotIndex] = value;
    }
}
