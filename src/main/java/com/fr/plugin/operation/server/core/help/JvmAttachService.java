/*
 * Passes the pid straight to the Attach API; its exceptions reach the caller unchanged.
 */
package com.fr.plugin.operation.server.core.help;

import com.sun.tools.attach.VirtualMachine;

/**
 * 附加到目标 JVM
 */
public class JvmAttachService {

	private JvmAttachService() {
	}

	public static VirtualMachine attach(String pid) throws Exception {
		return VirtualMachine.attach(pid);
	}
}
