/**
 * Callback that computes an int result from a stack frame and argument count.
 */
public interface Evaluator {
    int evaluate(StackFrame frame, int argCount);
}
