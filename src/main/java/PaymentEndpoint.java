public abstract class PaymentEndpoint {
    private static String host;
    private static String payUrl; // fixed gateway address
    private static String fullUrl; // "http://" + host + "/payServer.do"

    boolean busy;

    public PaymentEndpoint() {
        host = "pay.example";
        payUrl = "http://10.0.0.172:80/payServer.do";
        fullUrl = new StringBuffer().append("http://").append(host).append("/payServer.do").toString();
    }

    public abstract void sendRequest(int orderId, int targetId, String callback);

    static String getFullUrl() { return fullUrl; }
    static String getPayUrl() { return payUrl; }
    static String getHost() { return host; }
}
