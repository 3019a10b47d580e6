/*
 * Holds the execution state of a script interpreter. It has a growable value stack (slots and
 * top), a pool of reusable StackFrame objects (frames and frameTop), and a list of open upvalues
 * that point into the value stack. Frames are added with pushFrame and removed with popFrame or
 * unwindTo. Shrinking either stack nulls the vacated references so they can be collected.
 * findUpvalue creates upvalues lazily, and closeUpvals must run before the slots they reference
 * are reused.
 */
import java.util.Vector;

public final class ExecState {


    // 值栈 (Object[], 动态增长)
    public Object[] slots;

    // 栈顶索引
    public int top;


    // 调用帧池
    private StackFrame[] frames;

    // 当前帧数
    private int frameTop;

    /**
     * copyState passes this field on together with host, but the copy starts with a fresh value
     * stack and frame pool.
     */
    public ConstantPool interpreter;

    public ScriptHost host;

    private int baseSlot;

    // 开放的上值, 按槽位升序排列
    public Vector openUpvals;

    public boolean closed;

    public String name = "";

    public ExecState parentState;

    private static int maxCallDepth = 1000;

    // 初始帧缓冲深度
    private static int initialFrames = 10;

    /**
     * ensureFrameCapacity throws once more than 100 frames are requested.
     */
    private static final int maxCallDepthLimit = 100;
    private static final int initialSlots = 10;

    public final ExecState copyState() { return new ExecState(interpreter, host); }

    public ExecState() {}

    // 主构造器: 10 个值槽, 10 个帧, 空的上值列表
    public ExecState(ConstantPool interpreter, ScriptHost host) {
        this.interpreter = interpreter;
        this.host = host;
        this.slots = new Object[initialSlots];
        this.frames = new StackFrame[initialFrames];
        this.openUpvals = new Vector();
    }

    // 压入一帧, 复用池中已有的 StackFrame 对象
    public final StackFrame pushFrame(ItemBundle closure, int base, int returnBase, int argCount, boolean fromLua, boolean ret0) {
        // Raising frameTop first grows the pool if needed. currentFrame then reuses the StackFrame
        // left by an earlier pop or creates one, so every field is overwritten here.
        setFrameTop(frameTop + 1);
        StackFrame fr = currentFrame();
        fr.base = base;
        fr.returnBase = returnBase;
        fr.argCount = argCount;
        fr.fromLua = fromLua;
        // The ret0 argument is stored in the frame's closed field.
        fr.closed = ret0;
        fr.closure = closure;
        return fr;
    }

    public final void popFrame() { if (isEmpty()) throw new RuntimeException("Stack underflow"); setFrameTop(this.frameTop - 1); }

    // 仅当栈顶是 expected 时弹出
    private void popFrame(StackFrame expected) {
        // Pops only when expected is on top; otherwise the stack is left unchanged. An empty stack
        // still throws.
        if (isEmpty()) throw new RuntimeException("Stack underflow");
        if (currentFrame() == expected)  setFrameTop(this.frameTop - 1);
    }

    // 帧池容量按 2 倍增长
    private final void ensureFrameCapacity(int needed) {
        // The length doubles until it is strictly greater than needed. With 10 frames, needed 10
        // gives 20 and needed 25 gives 40.
        if (needed > maxCallDepthLimit) throw new RuntimeException("Stack overflow");
        int oldLen = frames.length; int newLen = oldLen;
        while (newLen <= needed) newLen <<= 1;
        if (newLen > oldLen) {
            StackFrame[] grown = new StackFrame[newLen];
            System.arraycopy(frames, 0, grown, 0, oldLen);
            frames = grown;
        }
    }

    // 增长时扩容, 减少时清理被弹出的帧
    private void setFrameTop(int newTop) {
        // On shrink, the frames between newTop and the old top keep their objects for reuse but
        // lose their closure references.
        if (newTop > frameTop) ensureFrameCapacity(newTop);
        else clearFrames(newTop, frameTop  -1);
        frameTop = newTop;
    }

    private void clearFrames(int from, int to) {
        for (int i = from; i <= to; i++)  if (frames[i] != null) frames[i].closure = null;
    }

    // 值栈容量按 2 倍增长, 上限 1000
    private final void ensureSlotCapacity(int needed) {
        // Growth follows the same doubling as the frame pool. For example, 10 slots with needed 10
        // become 20, and requests above 1000 throw.
        if (needed > 1000) throw new RuntimeException("Stack overflow");
        int oldLen = slots.length, newLen = oldLen;
        while (newLen <= needed) newLen <<= 1;
        if (newLen > oldLen) {
            Object[] grown = new Object[newLen];
            System.arraycopy(slots, 0, grown, 0, oldLen);
            slots = grown;
        }
    }

    // 增长时扩容, 减少时把多余槽位置空
    public final void setTop(int newTop) {
        // On shrink, slots from newTop to top-1 are nulled so stale values are not retained.
        if (top < newTop) ensureSlotCapacity(newTop); else clearSlots(newTop, top - 1);
        top = newTop;
    }

    public final void moveSlots(int from, int to, int count) {
        if (count <= 0 || from == to) return;
        // System.arraycopy copies correctly even when the source and target ranges overlap. A zero
        // count or equal positions returns early.
        System.arraycopy(slots, from, slots, to, count);
    }

    private void clearSlots(int from, int to) {
        for (int i = from; i <= to; i++) slots[i] = null;
    }

    // 关闭槽位 >= level 的所有开放上值
    public final void closeUpvals(int level) {
        // Walks from the end because the list is sorted ascending by slotIndex, and stops at the
        // first entry below level. For example, with open slots 2, 5 and 7 and level 5, slots 7
        // and 5 are closed and slot 2 stays open. Closing copies the slot's current value into
        // sharedValue and drops stackRef.
        for (int i = openUpvals.size() - 1; i >= 0; i--) {
            SlotRef up = (SlotRef) openUpvals.elementAt(i);
            if (up.slotIndex < level) break;
            up.sharedValue = slots[up.slotIndex];
            up.stackRef = null;
            openUpvals.removeElementAt(i);
        }
    }

    // 查找指定槽位的开放上值, 没有则按序插入一个新的
    public final SlotRef findUpvalue(int slotIndex) {
        int i;
        // Scans downward and stops once it passes below slotIndex, so i+1 is the insertion point
        // that keeps the order. For example, with open slots 2 and 7, a request for 5 breaks at
        // index 0 and is inserted at 1. Returning the existing ref lets every capture of one slot
        // share a single SlotRef.
        for (i = openUpvals.size() - 1; i >= 0; i--) {
            SlotRef up = (SlotRef) openUpvals.elementAt(i);
            if (up.slotIndex == slotIndex) return up;
            if (up.slotIndex < slotIndex) break;
        }
        SlotRef created = new SlotRef();
        created.stackRef = this;
        created.slotIndex = slotIndex;
        openUpvals.insertElementAt(created, i + 1);
        return created;
    }

    public final StackFrame currentFrame() {
        if (isEmpty()) return null;
        StackFrame f = frames[frameTop - 1];
        // Frame objects are created lazily, the first time their depth is reached.
        if (f == null) { f = new StackFrame(this); frames[frameTop - 1] = f; }
        return f;
    }
    public final int getTop() { return top; }

    // level 0 为最上层帧
    public final StackFrame frameAt(int level) {
        Check.require(level >= 0, "Level must be non-negative");
        // Level 0 maps to frames[frameTop-1], so level must be below frameTop.
        int idx; Check.require((idx = frameTop - level - 1) >= 0, "Level too high");
        return frames[idx];
    }

    // 弹出帧直到 target 成为栈顶
    public final void unwindTo(StackFrame target) {
        // Pops until target is on top. If target is not on the stack at all, every frame is
        // popped.
        StackFrame cur;
        while ((cur = currentFrame()) != null && cur != target) popFrame();
    }

    public final boolean isEmpty() { return (frameTop == 0); }
}
