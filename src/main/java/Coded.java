/**
 * Exposes a short code for each implementing object through getCode.
 */
public interface Coded {
    short getCode();
}
