/**
 * Throws a RuntimeException with message when cond is false, otherwise does nothing.
 */
final class Check {
    static void require(boolean cond, String message) {
        if (!cond)
            throw new RuntimeException(message);
    }
}
