/**
 * Interpreter for loaded chunks (Lua 5.1 instruction set, integer numbers). It runs the code of
 * ItemBundles on one ExecState; a Lua call pushes a StackFrame and goes on in the same loop, an
 * Evaluator is called with a StackFrame whose slots 0..n-1 are its arguments and returns how many
 * values it pushed. Script errors are thrown as ObjectException.
 */
public final class ConstantPool {
    /**
     * Items per SETLIST block: block c writes table indices from (c - 1) * 50 + 1 upward.
     */
    private static final int FIELDS_PER_FLUSH = 50;
    /**
     * Bias of the signed jump field: Bx holds the offset plus 131071, so bx 131072 moves one
     * instruction forward and 131071 moves none.
     */
    private static final int MAX_SBX = 131071;

    /**
     * Handed out by createHost; CLOSURE passes its parent's env on to each new closure.
     */
    private final ScriptHost globals = new ScriptTable();
    /**
     * One value stack and frame chain for every call, so a call made from an Evaluator stacks
     * above the running frame.
     */
    private final ExecState state = new ExecState(this, globals);

    /**
     * Every script number is a boxed Integer; arithmetic is 32-bit int and wraps on overflow.
     */
    public static Object getNumber(int n) {
        return new Integer(n);
    }

    /** The globals table; the same one on every call. */
    public final ScriptHost createHost() {
        return globals;
    }

    /** Protected call: [0] is Boolean.TRUE and the results follow, or Boolean.FALSE and the error. */
    public final Object[] call(Object fn, Object[] args) {
        Object[] r;
        try {
            r = invoke(fn, args);
        } catch (RuntimeException e) {
            // Any RuntimeException is caught, so a Java error inside an Evaluator also comes back
            // as FALSE with its toString.
            return new Object[] { Boolean.FALSE, e instanceof ObjectException ? ((ObjectException) e).value : e.toString() };
        }
        Object[] out = new Object[r.length + 1];
        // A call that returns 5 gives {TRUE, 5}; one with no results gives {TRUE}.
        out[0] = Boolean.TRUE;
        System.arraycopy(r, 0, out, 1, r.length);
        return out;
    }

    /** Calls fn with three arguments and returns its first result; errors are thrown. */
    public final Object execute(Object fn, Object a1, Object a2, Object a3) {
        Object[] r = invoke(fn, new Object[] { a1, a2, a3 });
        // A function that returns nothing gives null.
        return r.length > 0 ? r[0] : null;
    }

    /** Calls fn with one argument; errors are thrown. */
    public final void put(Object fn, Object arg) {
        invoke(fn, new Object[] { arg });
    }

    private Object[] invoke(Object fn, Object[] args) {
        // Remembered so an error can pop every frame pushed by this call and no others.
        StackFrame caller = state.currentFrame();
        // The function goes into the first free slot and its arguments right above it.
        int func = state.top;
        int n = args == null ? 0 : args.length;
        try {
            state.setTop(func + 1 + n);
            state.slots[func] = fn;
            if (n > 0)
                System.arraycopy(args, 0, state.slots, func + 1, n);
            // callAt leaves the results from func up to top; they are copied out before top drops
            // back and later pushes overwrite them.
            Object[] r = new Object[callAt(func, n)];
            System.arraycopy(state.slots, func, r, 0, r.length);
            state.setTop(func);
            return r;
        } catch (RuntimeException e) {
            // On error the upvalues into the abandoned slots are closed, the frames are unwound
            // and top is restored, leaving the stack as it was before the call.
            state.closeUpvals(func);
            state.unwindTo(caller);
            state.setTop(func);
            throw e;
        }
    }

    // Calls the function in absolute slot func with the n arguments above it; the results are
    // left from func up to the top.
    private int callAt(int func, int n) {
        Object fn = state.slots[func];
        // A Lua closure runs in the loop until its own RETURN, which ends run because the frame
        // was not entered from Lua; anything else goes to callJava.
        if (fn instanceof ItemBundle)
            run(enter((ItemBundle) fn, func, n, false));
        else
            callJava(fn, func, n);
        return state.top - func;
    }

    private StackFrame enter(ItemBundle fn, int func, int n, boolean fromLua) {
        FunctionProto p = fn.template;
        if (!p.isVararg && n > p.numParams)
            state.setTop(func + 1 + p.numParams); // surplus arguments are dropped
        // Base is func + 1, so slot 0 is the first argument; results are later moved down to func,
        // over the function itself.
        StackFrame f = state.pushFrame(fn, func + 1, func, n, fromLua, false);
        f.initFrame();
        return f;
    }

    private void callJava(Object fn, int func, int n) {
        if (!(fn instanceof Evaluator))
            throw new ObjectException("attempt to call " + fn);
        StackFrame f = state.pushFrame(null, func + 1, func, n, false, false);
        // The Evaluator pushes its results and says how many: with func 10, top 15 and r = 2,
        // slots 13 and 14 move to 10 and 11 and top becomes 12.
        int r = ((Evaluator) fn).evaluate(f, n);
        state.moveSlots(state.top - r, func, r);
        state.setTop(func + r);
        state.popFrame();
    }

    private void run(StackFrame f) {
        // f is swapped on a Lua call or return, so nested Lua calls run in this one loop without
        // Java recursion; only Java calls and TFORLOOP iterators go through callAt.
        while (true) {
            ItemBundle cl = f.closure;
            int[] code = cl.template.codes;
            Object[] k = cl.template.constants;
            int i = code[f.pc++];
            // Lua 5.1 layout: opcode in the low 6 bits, A in the next 8, C in 9 bits from bit 14,
            // B in the top 9, and Bx covering B and C together.
            int a = (i >>> 6) & 255, b = i >>> 23, c = (i >>> 14) & 511, bx = i >>> 14;
            switch (i & 63) {
            case 0: // MOVE
                f.setSlot(a, f.getSlot(b));
                break;
            case 1: // LOADK
                f.setSlot(a, k[bx]);
                break;
            case 2: // LOADBOOL
                f.setSlot(a, b != 0 ? Boolean.TRUE : Boolean.FALSE);
                // A nonzero C skips the next instruction, which lets compiled comparisons load
                // true or false.
                if (c != 0)
                    f.pc++;
                break;
            case 3: // LOADNIL
                f.clearSlots(a, b);
                break;
            case 4: // GETUPVAL
                f.setSlot(a, cl.upvalues[b].get());
                break;
            case 5: // GETGLOBAL
                // The closure's env table, not necessarily globals, answers the lookup.
                f.setSlot(a, cl.env.getValue(k[bx]));
                break;
            case 6: // GETTABLE
                f.setSlot(a, table(f.getSlot(b)).getValue(rk(f, k, c)));
                break;
            case 7: // SETGLOBAL
                cl.env.putPair(k[bx], f.getSlot(a));
                break;
            case 8: // SETUPVAL
                cl.upvalues[b].set(f.getSlot(a));
                break;
            case 9: // SETTABLE
                table(f.getSlot(a)).putPair(rk(f, k, b), rk(f, k, c));
                break;
            case 10: // NEWTABLE
                f.setSlot(a, new ScriptTable());
                break;
            case 11: { // SELF
                Object o = f.getSlot(b);
                // SELF places the object in a + 1 as the hidden first argument and the method in
                // a, ready for a CALL at a.
                f.setSlot(a + 1, o);
                f.setSlot(a, table(o).getValue(rk(f, k, c)));
                break;
            }
            case 12: case 13: case 14: case 15: case 16: case 17: // ADD SUB MUL DIV MOD POW
                f.setSlot(a, arith(i & 63, num(rk(f, k, b)), num(rk(f, k, c))));
                break;
            case 18: // UNM
                f.setSlot(a, getNumber(-num(f.getSlot(b))));
                break;
            case 19: // NOT
                f.setSlot(a, isTrue(f.getSlot(b)) ? Boolean.FALSE : Boolean.TRUE);
                break;
            case 20: { // LEN
                Object o = f.getSlot(b);
                // Strings give their char count and tables their valueCount; anything else fails
                // in table.
                f.setSlot(a, getNumber(o instanceof String ? ((String) o).length() : table(o).valueCount()));
                break;
            }
            case 21: { // CONCAT
                StringBuffer sb = new StringBuffer();
                for (int j = b; j <= c; j++) {
                    Object o = f.getSlot(j);
                    if (!(o instanceof String || o instanceof Integer))
                        throw new ObjectException("attempt to concatenate " + o);
                    sb.append(o);
                }
                f.setSlot(a, sb.toString());
                break;
            }
            case 22: // JMP
                f.pc += bx - MAX_SBX;
                break;
            case 23: case 24: case 25: // EQ LT LE
                // The next instruction, normally a JMP, is skipped when the result differs from A,
                // so the jump runs only when they match.
                if (compare(i & 63, rk(f, k, b), rk(f, k, c)) != (a != 0))
                    f.pc++;
                break;
            case 26: // TEST
                // TEST skips the following jump when the truth of slot a differs from C.
                if (isTrue(f.getSlot(a)) != (c != 0))
                    f.pc++;
                break;
            case 27: { // TESTSET
                Object o = f.getSlot(b);
                // TESTSET copies slot b into a only when its truth equals C, which is how "and"
                // and "or" keep their operand.
                if (isTrue(o) == (c != 0))
                    f.setSlot(a, o);
                else
                    f.pc++;
                break;
            }
            case 28: // CALL
            case 29: { // TAILCALL, run as a call; the RETURN after it passes the results on
                // B = 0 means the arguments run up to top, as left by a preceding open-ended CALL
                // or VARARG.
                int n = b != 0 ? b - 1 : f.getTop() - a - 1;
                f.resize(a + 1 + n);
                Object fn = f.getSlot(a);
                if (fn instanceof ItemBundle) {
                    // For a Lua callee the loop goes on in the new frame; the break leaves only
                    // the switch.
                    f = enter((ItemBundle) fn, f.base + a, n, true);
                    break;
                }
                callJava(fn, f.base + a, n);
                // A nonzero C asks for a fixed number of results, so the frame's top goes back to
                // its size; C = 0 leaves top after the last result for the next instruction.
                if (c != 0)
                    f.restoreStackSize();
                break;
            }
            case 30: { // RETURN
                // B = 0 returns everything from a up to top.
                int n = b != 0 ? b - 1 : f.getTop() - a;
                int ret = f.returnBase;
                // Upvalues are closed before the results are moved over the frame's slots.
                state.closeUpvals(f.base);
                state.moveSlots(f.base + a, ret, n);
                state.setTop(ret + n);
                boolean fromLua = f.fromLua;
                state.popFrame();
                // A frame not entered from Lua was started by callAt, so run returns to it.
                if (!fromLua)
                    return;
                f = state.currentFrame();
                // C of the caller's CALL: nonzero means a fixed count, so its top goes back
                if ((f.closure.template.codes[f.pc - 1] >>> 14 & 511) != 0)
                    f.restoreStackSize();
                break;
            }
            case 31: { // FORLOOP
                int step = num(f.getSlot(a + 2));
                int idx = num(f.getSlot(a)) + step, limit = num(f.getSlot(a + 1));
                // With a positive step the loop goes on while idx <= limit, with a negative step
                // while idx >= limit.
                if (step > 0 ? idx <= limit : idx >= limit) {
                    f.pc += bx - MAX_SBX;
                    f.setSlot(a, getNumber(idx));
                    // Slot a + 3 is the loop variable the body sees; slot a holds the internal
                    // counter.
                    f.setSlot(a + 3, getNumber(idx));
                }
                break;
            }
            case 32: // FORPREP
                // The step is taken off first so the first FORLOOP adds it back: for i = 1, 3
                // stores 0, then runs with 1, 2, 3 and stops at 4.
                f.setSlot(a, getNumber(num(f.getSlot(a)) - num(f.getSlot(a + 2))));
                f.pc += bx - MAX_SBX;
                break;
            case 33: // TFORLOOP
                f.resize(a + 6);
                // Generator, state and control in a..a+2 are copied to a+3..a+5 and called with
                // two arguments, so the first result lands in a+3.
                f.moveSlots(a, a + 3, 3);
                callAt(f.base + a + 3, 2);
                f.restoreStackSize();
                // A nil first result ends the loop by skipping the JMP back.
                if (f.getSlot(a + 3) != null)
                    f.setSlot(a + 2, f.getSlot(a + 3));
                else
                    f.pc++;
                break;
            case 34: { // SETLIST
                int n = b != 0 ? b : f.getTop() - a - 1;
                if (c == 0)
                    c = code[f.pc++];
                ScriptHost t = table(f.getSlot(a));
                for (int j = 1; j <= n; j++)
                    t.setValueAt((c - 1) * FIELDS_PER_FLUSH + j, f.getSlot(a + j));
                f.restoreStackSize();
                break;
            }
            case 35: // CLOSE
                f.closeUpvals(a);
                break;
            case 36: { // CLOSURE; one MOVE (a local) or GETUPVAL (an upvalue) per upvalue follows
                FunctionProto p = cl.template.children[bx];
                ItemBundle fn = new ItemBundle(p, cl.env);
                for (int j = 0; j < p.numUpvals; j++) {
                    int u = code[f.pc++];
                    // Each following code word is MOVE (opcode 0), capturing local B of this
                    // frame, or GETUPVAL, sharing upvalue B of the enclosing closure.
                    fn.upvalues[j] = (u & 63) == 0 ? f.findUpvalue(u >>> 23) : cl.upvalues[u >>> 23];
                }
                f.setSlot(a, fn);
                break;
            }
            case 37: // VARARG
                // VARARG copies B - 1 extra arguments, or all of them when B is 0.
                f.adjustResults(a, b - 1);
                break;
            }
        }
    }

    private static Object rk(StackFrame f, Object[] k, int x) {
        // Operands from 256 up name constants: 258 is k[2], 5 is slot 5.
        return x >= 256 ? k[x - 256] : f.getSlot(x);
    }

    private static ScriptHost table(Object o) {
        if (o instanceof ScriptHost)
            return (ScriptHost) o;
        throw new ObjectException("attempt to index " + o);
    }

    private static int num(Object o) {
        if (o instanceof Integer)
            return ((Integer) o).intValue();
        throw new ObjectException("attempt to perform arithmetic on " + o);
    }

    private static boolean isTrue(Object o) {
        // Only nil and false count as false; 0 and the empty string are true.
        return o != null && !Boolean.FALSE.equals(o);
    }

    private static Object arith(int op, int x, int y) {
        switch (op) {
        case 12: return getNumber(x + y);
        case 13: return getNumber(x - y);
        case 14: return getNumber(x * y);
        case 15: return getNumber(x / y);
        case 16: {
            // Java's % follows the dividend, so -7 % 3 gives -1, which is moved to 2.
            int r = x % y; // the result takes the sign of the divisor
            return getNumber(r != 0 && (r ^ y) < 0 ? r + y : r);
        }
        default: {
            int r = 1;
            // Repeated multiplication, y times: 2 ^ 3 gives 8.
            while (y-- > 0)
                r *= x;
            return getNumber(r);
        }
        }
    }

    private static boolean compare(int op, Object x, Object y) {
        if (op == 23)
            return x == y || x != null && x.equals(y);
        int d;
        if (x instanceof Integer && y instanceof Integer) {
            int p = num(x), q = num(y);
            d = p < q ? -1 : p == q ? 0 : 1;
        } else if (x instanceof String && y instanceof String) {
            d = ((String) x).compareTo((String) y);
        } else {
            throw new ObjectException("attempt to compare " + x + " with " + y);
        }
        // LE is true when less or equal; strings compare by String.compareTo.
        return d < 0 || op == 25 && d == 0;
    }
}
