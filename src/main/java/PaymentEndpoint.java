public abstract class PaymentEndpoint {
    private static String host;
    private static String payUrl; // gateway fallback, the same server
    private static String fullUrl; // "http://" + host + "/payServer.do"

    boolean busy;

    public PaymentEndpoint() {
        host = GameConfig.payServer; // server host[:port] setting (payServer in /data/config.txt)
        fullUrl = new StringBuffer().append("http://").append(host).append("/payServer.do").toString();
        payUrl = fullUrl;
    }

    public abstract void sendRequest(int command, int status, String message);

    static String getFullUrl() { return fullUrl; }
    static String getPayUrl() { return payUrl; }
    static String getHost() { return host; }
}
