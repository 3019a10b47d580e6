/**
 * Hands target to the listener's put with a null second argument, and if that call throws, hands
 * over fallback the same way. A null listener or target makes run return without calling anything,
 * and a null fallback skips the retry after a failure.
 */
final class CallbackTask implements Runnable {
    private CallbackHost owner;
    private final ConstantPool listener;
    private final Object target;
    private final Object fallback;

    CallbackTask(CallbackHost owner, ConstantPool listener, Object target, Object fallback) {
        this.listener = listener;
        this.target = target;
        this.fallback = fallback;
    }

    public final void run() {
        try {
            if (this.listener == null || this.target == null) {
                return;
            }
            this.listener.put(this.target, null);
            return;
        } catch (Exception e) {
            // Delivering the target failed; hand over the fallback instead
            if (this.listener != null && this.fallback != null) {
                this.listener.put(this.fallback, null);
            }
            return;
        }
    }
}
