/*
 * Sends the body as a form POST on its own thread, first to the full URL. If that fails, it posts
 * to the pay URL with an X-Online-Host header naming the host. A 200 response is read as a short,
 * a byte and a UTF string. Every outcome goes to the callback's sendRequest as an id, a status and
 * a message. The status codes are 0 for success, 1 when network access is refused, 2 for network
 * errors, and 3 for a failed result or any other error.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

//
// 先POST到主地址，失败后经X-Online-Host再POST到备用地址，结果交给callback
//
final class HttpPoster implements Runnable {
	/**
	 * The caller must set requestId and body before send. Failure reports carry requestId.
	 */
	public int requestId;
	public PaymentEndpoint callback;
	byte[] body;

	public HttpPoster(PaymentEndpoint listener) {
		this.listener = this.callback = listener;
	}

	// backup为true时使用备用地址，并通过X-Online-Host指定主机
	private HttpConnection openConnection(boolean backup, String url, String backupUrl, String host)
			throws IOException {
		// The connection is also stored in the field so that run's finally block can close
		// whichever attempt was opened last. The true flag asks Connector for timeout exceptions.
		connection = (HttpConnection) Connector.open(backup ? backupUrl : url, Connector.READ_WRITE, true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Connection", "close");
		connection.setRequestProperty("Pragma", "no-cache"); // 禁止代理和浏览器的缓存
		connection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
		connection.setRequestProperty("Content-Language", "zh-cn");
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		connection.setRequestProperty("Accept", "text/plain");
		if (backup)
			connection.setRequestProperty("X-Online-Host", host);
		return connection;
	}

	// 发出post请求，返回200时响应体依次为short、byte和UTF字符串
	public final void run() {
		boolean done = false;
		try {
			// After a half-second delay, an interrupt lands in the generic catch and is reported
			// as status 3.
			Thread.sleep(500);
			try {
				connection = openConnection(false, PaymentEndpoint.getFullUrl(), PaymentEndpoint.getPayUrl(),
						PaymentEndpoint.getHost());
				OutputStream os = connection.openOutputStream();
				os.write(body);
				os.close();
				done = true;
			} catch (Exception ex) {
				;
			}
			// The second attempt runs only when the first threw. If it fails too, status 2 is
			// reported and run returns, with finally still closing the connection.
			if (!done) {
				try {
					connection = openConnection(true, PaymentEndpoint.getFullUrl(), PaymentEndpoint.getPayUrl(),
							PaymentEndpoint.getHost());
					OutputStream os = connection.openOutputStream();
					os.write(body);
					os.close();
					done = true;
				} catch (Exception ex) {

					callback.sendRequest(requestId, 2, "Network lối");
					return;
				}
			}
			int responseCode = connection.getResponseCode();
			if (responseCode == HttpConnection.HTTP_OK) {
				InputStream is = connection.openInputStream();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] readTmp = new byte[256];
				int len;
				// The body is collected in 256-byte chunks before parsing, so the DataInputStream
				// reads a complete buffer.
				while (true) {
					if ((len = is.read(readTmp)) == -1)
						break;
					baos.write(readTmp, 0, len);
				}
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(baos.toByteArray()));
				short reserved = dis.readShort();
				byte result = dis.readByte();
				String desc = dis.readUTF();
				is.close();
				// The id reported here is the short from the response, not requestId. A result of
				// 1 maps to status 0, and any other result maps to 3.
				callback.sendRequest(reserved, result == 1 ? 0 : 3, desc);
			} else {
				callback.sendRequest(requestId, 2,
						new StringBuffer("Network lỗi responseCode=").append(responseCode).toString());
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			callback.sendRequest(requestId, 2, "Network IO lỗi");
		} catch (SecurityException ex) {
			ex.printStackTrace();
			callback.sendRequest(requestId, 1, "Người dùng tắt network");
		} catch (Exception ex) {
			ex.printStackTrace();
			callback.sendRequest(requestId, 3, "Cái khác dị thường");
		} finally {
			try {
				if (connection != null)
					connection.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private HttpConnection connection;
	private PaymentEndpoint listener;

	/**
	 * With a null body no request is made, but the RetryTask still starts on its own thread.
	 */
	public final void send() {
		if (body != null) {
			new Thread(this).start();
		}
		RetryTask retryTask = new RetryTask(this.listener);
		new Thread(retryTask).start();
	}
}
