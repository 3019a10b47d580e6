public final class ItemBundle {
    public FunctionProto template;
    public ScriptHost owner;
    public SlotRef[] slots;

    public ItemBundle(FunctionProto def, ScriptHost owner) {
        this.template = def;
        this.owner = owner;
        // One slot per upvalue of the function template.
        this.slots = new SlotRef[def.numUpvals];
    }

    public final String toString() {
        return "";
    }

    private void dispose() {
        this.slots = null;
        this.template.clear();
        this.template = null;
        this.owner = null;
    }
}
