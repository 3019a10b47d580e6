/**
 * Call frame of one function on the execution stack.
 * Slot indexes are relative to the frame's base.
 */

public class StackFrame 
{
	public ItemBundle  closure;       	/* function in this frame */
	public int         base;       		/* base for this function */
	int                returnBase;        /* where results go (return base) */
	public int         pc;
	boolean            closed;
	public boolean     ended;
	public ExecState   state;
	boolean			fromLua;
	public int argCount;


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
		resize(index + 1);
		setSlot(index, aNewItem);
		return 1;
	}

	private int pushPair(Object a, Object b) {
		int index = getTop();
		resize(index + 2);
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
			resize(newtop);
		clearSlots(newtop, getTop() - 1);
		resize(newtop);
	}

	/**
	 * This sets the absolute top to base + newtop, which can also lower it.
	 */
	public final void resize(int newtop) {
		state.setTop(newtop + base);
	}

	public final void closeUpvals(int level) {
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
			if (up.slotIndex == abs_level)
				return up;
			else if (up.slotIndex < abs_level)
				break;
		}
		SlotRef up = new SlotRef();
		up.stackRef = c;
		up.slotIndex = abs_level;
		c.openUpvals.insertElementAt(up, i + 1);
		return up;
	}

	public final int getTop() {
		return state.top - base; 
	}

	/**
	 * The base moves up by argCount first, so source offset -argCount in moveSlots addresses the
	 * old base.
	 */
	public final void initFrame() {
		if (hasClosure()) {
			pc = 0;
			if (closure.template.isVararg) {
				/* poping by copying main block down */
				base += argCount;
				resize(closure.template.maxStack);
				int base_fbase = closure.template.numParams;
				int used = Math.min(argCount, base_fbase);
				moveSlots(-argCount, 0, used);
			} else {
				resize(closure.template.maxStack);
			}
		}
	}

	public final void restoreStackSize() {
		if (hasClosure()) 
			resize(closure.template.maxStack);
	}

	/**
	 * got is the frame size past the template's numParams, floored at 0. A maxresults of -1 keeps
	 * all of them. With argCount 5 and fbase 2, got is 3. If maxresults is 5, the last two result
	 * slots are nulled.
	 */
	public final void adjustResults(int minresults, int maxresults) {
		/* correct results */
		int fbase = closure.template.numParams;
		int got = argCount - fbase;
		if (got < 0)
			got = 0; 
		if (maxresults == -1) {
			maxresults = got;
			resize(minresults + maxresults); 
		}
		if (got > maxresults) {
			got = maxresults;
		} 
		/* realign results to current frame's block */
		moveSlots(-argCount + fbase, /* copy to fbase */
				  minresults,  /* part of return */
				  got);
		int more = maxresults - got;
		if (more > 0) /* fill up results to maxresults */
			clearSlots(minresults + got, minresults + maxresults - 1); 
	}

	public final ScriptHost getEnvironment() {
		return hasClosure() ? closure.env : state.host;
	}

	public final boolean hasNoClosure() {
		return hasClosure() == false; 
	}

	public final boolean hasClosure() {
		return closure != null;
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
