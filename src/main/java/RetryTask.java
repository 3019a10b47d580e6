/**
 * Companion thread that HttpPoster starts with each request. The poster itself retries on the
 * gateway address and always answers its endpoint, so nothing is left for this task to do.
 */
final class RetryTask implements Runnable {
    private final PaymentEndpoint endpoint;

    /**
     * The endpoint is stored on construction.
     */
    RetryTask(PaymentEndpoint endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * Returns at once, so the thread started with each request ends immediately.
     */
    public final void run() {
    }
}
