/*
 * Passes a message to FrConnector unchanged, so delivery failures are logged there instead of
 * thrown to the caller.
 */
package com.fr.plugin.operation.server.message;

import com.fr.plugin.operation.server.core.help.FrConnector;

/**
 * 向 FR 发送消息
 */
public class MessageHelper {

	private static final MessageHelper HELPER = new MessageHelper();

	private MessageHelper() {
	}

	public static MessageHelper getHelper() {
		return HELPER;
	}

	public void sendMessages(String message) {
		FrConnector.getConnector().sendMessage(message);
	}
}
