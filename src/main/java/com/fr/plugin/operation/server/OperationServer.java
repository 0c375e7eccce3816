/*
 * Entry point of a separate JVM that watches one FR process. main stores the pid, binds Jetty to
 * the loopback address only, defaulting to port 8076, and sends every request to the heartbeat
 * handler. A shutdown hook stops the services and the supervisor check when this JVM ends. The
 * services start only after the server is listening.
 */
package com.fr.plugin.operation.server;

import com.fr.plugin.operation.server.core.help.HeartBeatService;
import com.fr.plugin.operation.server.core.help.ServiceManager;
import com.fr.plugin.operation.server.core.process.SystemSupervisor;
import com.fr.plugin.operation.server.info.OperationInfoManager;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * Starts the operation server for the FR process whose pid is args[0]: heartbeats over HTTP on
 * system property operation.port, log cleaning and the health check.
 */
public class OperationServer {

	private OperationServer() {
	}

	public static void main(String[] args) throws Exception {
		// args[0] is required; with no arguments this throws before anything starts.
		OperationInfoManager.setFrServerPid(args[0]);
		Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("operation.port", 8076)));
		server.setHandler(new AbstractHandler() {
			@Override
			public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) {
				HeartBeatService.getHandler().connectAndAnalysisMessage(request, response);
				// Marking the request handled stops Jetty from answering 404 itself after the
				// handler returns.
				baseRequest.setHandled(true);
			}
		});
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			@Override
			public void run() {
				ServiceManager.getManager().stopAllService();
				SystemSupervisor.getSupervisor().stopCheck();
			}
		}));
		server.start();
		// Started after server.start() so heartbeats can already arrive when the services begin.
		ServiceManager.getManager().startAllService();
	}
}
