/**
 * Pairs a function template with its host environment and one upvalue slot per template upvalue.
 * dispose clears the template and drops all three references.
 */
public final class ItemBundle {
    public FunctionProto template;
    public ScriptHost env;
    public SlotRef[] upvalues;

    public ItemBundle(FunctionProto def, ScriptHost env) {
        this.template = def;
        this.env = env;
        // One slot per upvalue of the function template.
        this.upvalues = new SlotRef[def.numUpvals];
    }

    public final String toString() {
        return "";
    }

    private void dispose() {
        this.upvalues = null;
        this.template.clear();
        this.template = null;
        this.env = null;
    }
}
