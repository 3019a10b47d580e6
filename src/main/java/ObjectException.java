/**
 * A script error; value is the error value.
 */
public final class ObjectException extends RuntimeException {
    public Object value;

    public ObjectException(Object val) {
        this.value = val;
    }

    /**
     * A null value reads as "nil".
     */
    public final String getMessage() {
        if (value == null) return "nil";
        return value.toString();
    }

    private static final long serialVersionUID = 1L;
}
