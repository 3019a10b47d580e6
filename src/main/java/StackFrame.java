/**
 * Call frame of one function on the execution stack.
 * Slot indexes are relative to the frame's base.
 */

public class StackFrame 
{
	public ItemBundle  frame;       	/* function in this frame */
	public int         base;       		/* base for this function */
	int                top;        /* where results go (return base) */
	public int         pendingCount;
	boolean            closed;
	public boolean     ended;
	public ExecState   state;
	boolean			isOpen;
	public int frameSize;


	public StackFrame(ExecState c)
	{
		state = c;
	}
	
	public StackFrame() {
	}

	public final void setSlot(int aIndex, Object aValue) {
		state.slots[base + aIndex] = aValue;
	}

	public final Object getSlot(int aIndex) {
		return state.slots[base + aIndex];
	}

	public final String getString(int aIndex) {
		return (String)getSlot(aIndex);
	}

	public final int getInt(int aIndex) {
		return ((Integer)getSlot(aIndex)).intValue();
	}

	public final boolean getBoolean(int aIndex) {
		return ((Boolean)getSlot(aIndex)).booleanValue();
	}


	/**
	 * Returns the number of values pushed.
	 */
	public final int push(Object aNewItem) {
		int index = getTop();
		ensureCapacity(index + 1);
		setSlot(index, aNewItem);
		return 1;
	}

	private int pushPair(Object a, Object b) {
		int index = getTop();
		ensureCapacity(index + 2);
		setSlot(index, a);
		setSlot(index + 1, b);
		return 2;
	}

	private int pushNull() {
		return push(null);
	}

	public final void moveSlots(int from, int to, int num) {
		state.moveSlots(base + from, base + to, num);
	}

	/**
	 * Both bounds are inclusive. If a > b, nothing is cleared.
	 */
	public final void clearSlots(int a, int b) {
		for (int i = a; i <= b; i++)
			state.slots[base + i] = null;
	}

	/**
	 * When growing, capacity is raised first, so the clear range is empty. When shrinking, slots
	 * from newtop up to the current top are nulled and the top is lowered to newtop.
	 */
	public final void setTop(int newtop) {
		if (getTop() < newtop)
			ensureCapacity(newtop);
		clearSlots(newtop, getTop() - 1);
		ensureCapacity(newtop);
	}

	/**
	 * This sets the absolute top to base + newtop, which can also lower it.
	 */
	public final void ensureCapacity(int newtop) {
		state.setTop(newtop + base);
	}

	public final void checkStack(int level) {
		state.closeUpvals(base + level);
	}

	/**
	 * Open upvalues are scanned from the highest stack index down. An existing ref for the same
	 * absolute slot is returned, so closures share one ref. Otherwise the new ref goes in at i +
	 * 1, which keeps the list sorted. With indexes [2,5,9] and level 7, the scan stops at 5 and
	 * the new ref is inserted between 5 and 9.
	 */
	public final SlotRef findUpvalue(int stacklevel) {
		ExecState c = state;
		int abs_level = base + stacklevel;
		/* open upvalues are kept sorted by stack index */
		int i = c.openUpvals.size();
		while (--i >= 0) {
			SlotRef up = (SlotRef)c.openUpvals.elementAt(i);
			if (up.indexId == abs_level)
				return up;
			else if (up.indexId < abs_level)
				break;
		}
		SlotRef up = new SlotRef();
		up.stackRef = c;
		up.indexId = abs_level;
		c.openUpvals.insertElementAt(up, i + 1);
		return up;
	}

	public final int getTop() {
		return state.top - base; 
	}

	/**
	 * The base moves up by frameSize first, so source offset -frameSize in moveSlots addresses the
	 * old base.
	 */
	public final void restoreFrame() {
		if (hasFrame()) {
			pendingCount = 0;
			if (frame.template.isVararg) {
				/* poping by copying main block down */
				base += frameSize;
				ensureCapacity(frame.template.maxStack);
				int base_fbase = frame.template.numParams;
				int used = Math.min(frameSize, base_fbase);
				moveSlots(-frameSize, 0, used);
			} else {
				ensureCapacity(frame.template.maxStack);
			}
		}
	}

	public final void skipFrame() {
		if (hasFrame()) 
			ensureCapacity(frame.template.maxStack);
	}

	/**
	 * got is the frame size past the template's numParams, floored at 0. A maxresults of -1 keeps
	 * all of them. With frameSize 5 and fbase 2, got is 3. If maxresults is 5, the last two result
	 * slots are nulled.
	 */
	public final void adjustResults(int minresults, int maxresults) {
		/* correct results */
		int fbase = frame.template.numParams;
		int got = frameSize - fbase;
		if (got < 0)
			got = 0; 
		if (maxresults == -1) {
			maxresults = got;
			ensureCapacity(minresults + maxresults); 
		}
		if (got > maxresults) {
			got = maxresults;
		} 
		/* realign results to current frame's block */
		moveSlots(-frameSize + fbase, /* copy to fbase */
				  minresults,  /* part of return */
				  got);
		int more = maxresults - got;
		if (more > 0) /* fill up results to maxresults */
			clearSlots(minresults + got, minresults + maxresults - 1); 
	}

	public final ScriptHost getCurrentFunction() {
		return hasFrame() ? frame.owner : state.host;
	}

	public final boolean hasNoFrame() {
		return hasFrame() == false; 
	}

	public final boolean hasFrame() {
		return frame != null;
	}

	
	// default configuration
	public static SaveData createDefaultConfig()
	{
		SaveData savedData = new SaveData();
		
		savedData.setUserName("c");
		savedData.setPassword("d");
		savedData.setSoundEnabled(true);
		savedData.setSoundVolume(1);
		savedData.setQuality(1);
		return savedData;
	}
	

}
