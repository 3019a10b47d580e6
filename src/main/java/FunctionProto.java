/*
 * Reads a precompiled function prototype from a binary stream. load checks that the first byte is
 * 27 and skips eleven more header bytes. The private constructor then reads the source name,
 * counts, instruction words, typed constants and nested prototypes, recursing into each child.
 * Every prototype built by one load gets the original stream as env through the static
 * sourceStream, which load sets before constructing. clear releases code, constants, children and
 * source recursively.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FunctionProto {
    private String source; // source filename
    public Object env;
    public int[] codes;     // 字节码数组
    public Object[] constants; // 常量池
    public int maxStack;
    public FunctionProto[] children; // 子函数原型
    public int numParams;
    public boolean isVararg;
    public int numUpvals;

    /**
     * load sets this just before the top-level constructor runs, and every nested constructor of
     * that load reads it.
     */
    private static Object sourceStream; // 临时保存 source stream

    public final void clear() {
        // Only code, constants, children and source are released. env and the numeric fields stay
        // as they were.
        this.codes = null;
        this.constants = null;
        if (this.children != null) {
            for (int i = 0; i < this.children.length; i++) {
                this.children[i].clear();
            }
            this.children = null;
        }
        this.source = null;
    }

    // default constructor
    public FunctionProto() {
        super();
    }

    private FunctionProto(DataInputStream in, String expectedSig) throws IOException {
        super();
        this.source = readString(in);
        // An empty name falls back to the parent's name. The top level passes null, so its source
        // becomes null in that case.
        if (this.source.length() == 0)
            this.source = expectedSig;

        // These two ints, like the three at the end, are read only to advance the stream.
        int linedefined = in.readInt();
        int lastlinedefined = in.readInt();
        // in.read yields one unsigned byte from 0 to 255, or -1 at end of stream.
        this.numUpvals = in.read(); // u8

        this.numParams = in.read();
        // Only the flag bit with mask 2 marks the function as vararg.
        this.isVararg = (in.read() & 2) != 0;

        this.maxStack = in.read(); // u8

        // code read
        int codeSize = in.readInt();
        // Each instruction is one 4-byte big-endian int, as DataInputStream reads it.
        this.codes = new int[codeSize];
        for (int i = 0; i < codeSize; i++)
            this.codes[i] = in.readInt();

        this.env = sourceStream;

        int constSize = in.readInt();
        this.constants = new Object[constSize];
        for (int i = 0; i < constSize; i++) {
            Object k = null;
            int tt;
            // Tag 0 is nil, and tag 1 is a boolean where any nonzero byte means true. Tag 3 is a
            // number built from a 4-byte int by ConstantPool.getNumber, and tag 4 is a string. Any
            // other tag aborts the load with an IOException.
            switch (tt = in.read()) {
                case 1: {
                    int b = in.read();
                    k = b == 0 ? Boolean.FALSE : Boolean.TRUE;
                    break;
                }
                case 3: {
                    k = ConstantPool.getNumber(in.readInt());
                    break;
                }
                case 4: { // TSTRING
                    k = readString(in);
                    break;
                }
                case 0: // TNIL
                    break;
                default:
                    throw new IOException(new StringBuffer().append("unknown constant type: ").append(tt).toString());
            }
            this.constants[i] = k;
        }

        int nchildren = in.readInt();
        this.children = new FunctionProto[nchildren];
        for (int i = 0; i < nchildren; i++)
            this.children[i] = new FunctionProto(in, this.source);

        int ninstruction = in.readInt();
        int ilines = in.readInt();
        int nupvalues = in.readInt();
    }

    public final String toString() {
        return this.source;
    }

    private static String readString(DataInputStream in) throws IOException {
        // Unsigned 16-bit length prefix; length 0 returns "" without reading further.
        int size = in.readUnsignedShort();
        if (size == 0) {
            return "";
        }
        checkCondition(size < 65536,
                new StringBuffer().append("Too long str: ").append(size).toString());
        byte[] buf = new byte[size];
        int off = 0;
        int remaining = size;
        // 最多读 100 次
        for (int tries = 0; tries < 100 && remaining > 0; tries++) {
            int n = in.read(buf, off, remaining);
            if (n < 0) break;
            remaining -= n;
            off += n;
        }
        checkCondition(remaining == 0, "strload");
        // The bytes are decoded as UTF-8.
        return new String(buf, "utf-8");
    }

    // 读取文件头并加载顶层函数原型
    public static ItemBundle load(InputStream stream, ScriptHost env) throws IOException {
        DataInputStream r;
        try {
            // An existing DataInputStream is used directly. Any other stream makes the cast throw,
            // which is caught, and the stream is then wrapped.
            r = (DataInputStream) stream;
        } catch (Exception e) {
            r = new DataInputStream(stream);
        }
        int magicByte;
        // A first byte other than 27 fails with the message "!lbc:Signature 1".
        boolean b = (magicByte = r.read()) == 27;
        checkCondition(b, "Signature " + 1);

        // 8 header bytes, skipped
        r.read();
        r.read();
        r.read();
        r.read();
        r.read();
        r.read();
        r.read();
        r.read();

        // Stores the caller's stream rather than any wrapper, and this becomes env for every
        // prototype in the load.
        sourceStream = stream;

        r.read();
        r.read();
        r.read();

        // The top level passes null as its fallback, so its name comes only from the stream.
        FunctionProto f = new FunctionProto(r, null);
        return new ItemBundle(f, env);
    }

    // if(cond) return; else throw new IOException("!lbc:" + reason)
    private static void checkCondition(boolean cond, String reason) throws IOException {
        if (!cond) {
            // Every load failure raised here carries the "!lbc:" prefix, followed by the reason.
            throw new IOException(new StringBuffer().append("!lbc:").append(reason).toString());
        }
    }
}
