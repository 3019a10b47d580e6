/*
 * Hand-assembles small script functions as bytes, loads them with FunctionProto.load and runs them
 * on a ConstantPool to check arithmetic with a conditional jump, host callbacks, tables, upvalues,
 * long string constants, frame tops and error reporting. abc and abx pack instruction words, fn
 * writes one function record with its nested functions inlined after it, and load wraps the outer
 * record in a header. call returns a status flag before the results, while execute returns the
 * first result and throws on a script error.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import org.junit.Test;

public class ScriptMachineTest {
    /**
     * JUnit builds a new test object for each test method, so every test gets its own
     * ConstantPool.
     */
    private final ConstantPool vm = new ConstantPool();

    /**
     * Op sits in the low bits, a from bit 6, c from bit 14 and b from bit 23, with no masking. An
     * operand of 256 plus i names constant i, so 257 with constants {6, 2, 50, "big"} means 2.
     */
    private static int abc(int op, int a, int b, int c) {
        return op | a << 6 | c << 14 | b << 23;
    }

    private static int abx(int op, int a, int bx) {
        return op | a << 6 | bx << 14;
    }

    /** One function in FunctionProto's format: no name or lines, 8 stack slots, vararg if params < 0. */
    private static byte[] fn(int nups, int params, int[] code, Object[] k, byte[]... kids) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeShort(0);
        o.writeInt(0);
        o.writeInt(0);
        o.write(nups);
        o.write(Math.max(params, 0));
        o.write(params < 0 ? 2 : 0);
        o.write(8);
        o.writeInt(code.length);
        for (int c : code) o.writeInt(c);
        o.writeInt(k.length);
        for (Object x : k) {
            if (x instanceof Integer) {
                o.write(3);
                o.writeInt((Integer) x);
            } else {
                o.write(4);
                // writeShort keeps only the low 16 bits, so a 40000-byte string gets a length that
                // would read as -25536 if taken as signed; longStringConstantLoads relies on the
                // loader reading it unsigned. writeBytes keeps one byte per char.
                o.writeShort(((String) x).length());
                o.writeBytes((String) x);
            }
        }
        o.writeInt(kids.length);
        for (byte[] kid : kids) o.write(kid);
        o.writeInt(0);
        o.writeInt(0);
        o.writeInt(0);
        return bytes.toByteArray();
    }

    private ItemBundle load(byte[] main) throws IOException {
        byte[] chunk = new byte[12 + main.length];
        chunk[0] = 27;
        System.arraycopy(main, 0, chunk, 12, main.length);
        return FunctionProto.load(new ByteArrayInputStream(chunk), vm.createHost());
    }

    @Test
    public void arithmeticAndComparisonJump() throws IOException {
        // local x = ... * 6 - 2; if x < 50 then return x end; return "big"
        ItemBundle f = load(fn(0, -1, new int[] { abc(37, 0, 2, 0), abc(14, 0, 0, 256), abc(13, 0, 0, 257),
                abc(24, 0, 0, 258), abx(22, 0, 131071 + 1), abc(30, 0, 2, 0), abx(1, 0, 3), abc(30, 0, 2, 0) },
                new Object[] { 6, 2, 50, "big" }));
        // 7 gives 7*6-2 = 40, under 50, so x is returned; 9 gives 52, and control reaches the
        // "big" return instead.
        assertArrayEquals(new Object[] { Boolean.TRUE, 40 }, vm.call(f, new Object[] { 7 }));
        assertArrayEquals(new Object[] { Boolean.TRUE, "big" }, vm.call(f, new Object[] { 9 }));
    }

    @Test
    public void callsEvaluator() throws IOException {
        // The callback reads its argument from slot 0. For twice(21) the expected 42 is 21*2 with
        // n - 1 adding nothing, so n is 1 for this one-argument call.
        vm.createHost().putPair("twice", (Evaluator) (frame, n) -> frame.push(frame.getInt(0) * 2 + n - 1));
        // return twice(21)
        ItemBundle f = load(fn(0, 0, new int[] { abx(5, 0, 0), abx(1, 1, 1), abc(28, 0, 2, 2), abc(30, 0, 2, 0) },
                new Object[] { "twice", 21 }));
        assertEquals(42, vm.execute(f, null, null, null));
    }

    @Test
    public void tableSetAndGet() throws IOException {
        // local t = {}; t.a = 5; t[1] = "x"; return t, t.a
        ItemBundle f = load(fn(0, 0, new int[] { abc(10, 0, 0, 0), abc(9, 0, 256, 257), abc(9, 0, 258, 259),
                abc(6, 1, 0, 256), abc(30, 0, 3, 0) }, new Object[] { "a", 5, 1, "x" }));
        Object[] r = vm.call(f, null);
        assertEquals(5, r[2]);
        ScriptHost t = (ScriptHost) r[1];
        assertEquals("x", t.getValueAt(1));
        assertEquals(1, t.valueCount());
    }

    @Test
    public void closureKeepsUpvalue() throws IOException {
        // function() n = n + 1; return n end
        byte[] inc = fn(1, 0, new int[] { abc(4, 0, 0, 0), abc(12, 0, 0, 256), abc(8, 0, 0, 0), abc(30, 0, 2, 0) },
                new Object[] { 1 });
        // local n = 0; return <inc with n as upvalue>
        byte[] make = fn(0, 0, new int[] { abx(1, 0, 0), abx(36, 1, 0), abc(0, 0, 0, 0), abc(30, 1, 2, 0) },
                new Object[] { 0 }, inc);
        // local c = make(); c(); return c()
        ItemBundle f = load(fn(0, 0, new int[] { abx(36, 0, 0), abc(28, 0, 1, 2), abc(0, 1, 0, 0), abc(28, 1, 1, 1),
                abc(0, 1, 0, 0), abc(28, 1, 1, 2), abc(30, 1, 2, 0) }, new Object[0], make));
        // make's local n starts at 0, and each call of c adds 1 to the shared upvalue, so the
        // second call returns 2; a copied value would give 1 both times.
        assertEquals(2, vm.execute(f, null, null, null));
    }

    @Test
    public void longStringConstantLoads() throws IOException {
        // return "aaa…" (40000 bytes, past a signed 16-bit length)
        String s = new String(new char[40000]).replace('\0', 'a');
        ItemBundle f = load(fn(0, 0, new int[] { abx(1, 0, 0), abc(30, 0, 2, 0) }, new Object[] { s }));
        assertEquals(s, vm.execute(f, null, null, null));
    }

    @Test
    public void frameShrinksToItsNewTop() {
        StackFrame frame = new StackFrame(new ExecState(vm, vm.createHost()));
        frame.push(1);
        frame.push(2);
        frame.push(3);
        // setTop(1) drops slots 1 and 2, so the next push lands in slot 1 and the top becomes 2.
        frame.setTop(1);
        frame.push(4);
        assertEquals(2, frame.getTop());
        assertEquals(4, frame.getSlot(1));
    }

    @Test
    public void scriptErrorIsObjectException() throws IOException {
        // missing()
        ItemBundle f = load(fn(0, 0, new int[] { abx(5, 0, 0), abc(28, 0, 1, 1), abc(30, 0, 1, 0) },
                new Object[] { "missing" }));
        try {
            vm.execute(f, null, null, null);
            fail();
        } catch (ObjectException e) {
            assertEquals(Boolean.FALSE, vm.call(f, null)[0]);
        }
    }
}
