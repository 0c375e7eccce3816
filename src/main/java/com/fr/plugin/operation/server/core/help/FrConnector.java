/*
 * Holds the FR address learned from heartbeats and posts text messages to it as one form field.
 * init must run before sendMessage can deliver anything; until then each message is only logged.
 * The single instance is shared across threads, and the volatile url lets senders on other threads
 * see a value set by one.
 */
package com.fr.plugin.operation.server.core.help;

import com.fr.plugin.operation.logger.OperationLoggerFactory;
import com.fr.plugin.operation.utils.StringUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 与 FR 的连接，地址来自心跳中的 url
 */
public class FrConnector {

	private static final FrConnector CONNECTOR = new FrConnector();
	private volatile String url;

	private FrConnector() {
	}

	public static FrConnector getConnector() {
		return CONNECTOR;
	}

	public void init(String url) {
		this.url = url;
	}

	/**
	 * Posts the message as parameter "message"; a failure is only logged.
	 */
	public void sendMessage(String message) {
		if (!StringUtils.isNotEmpty(url)) {
			OperationLoggerFactory.getLogger().error("FR url unknown, message not sent: " + message);
			return;
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			// Five-second connect and read limits stop an unresponsive FR from holding the sending
			// thread without end.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(("message=" + URLEncoder.encode(message, "UTF-8")).getBytes("UTF-8"));
			out.close();
			// getResponseCode sends the buffered request and waits for the reply; the status is
			// only logged, so an error status is treated like any other.
			OperationLoggerFactory.getLogger().info("message " + message + " sent to FR: " + connection.getResponseCode());
			connection.disconnect();
		} catch (Exception e) {
			OperationLoggerFactory.getLogger().error("message " + message + " not sent to FR: " + e.getMessage(), e);
		}
	}
}
