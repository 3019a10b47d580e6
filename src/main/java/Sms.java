/**
 * Purchase states of the SMS top-ups, tested by the script conditions "Đã-gửi-đi" and
 * "Ko-gửi-đi". No billing exists, so nothing is ever recorded as sent: the list stays null.
 */
public final class Sms {
    /**
     * Null unless something sets it; any reader must allow for a null array.
     */
    public static byte[] smsStates;
}
