/*
 * getResultInRequest returns null when the result parameter is absent, and a failed reply write is
 * logged, not thrown.
 */
package com.fr.plugin.operation.web;

import com.fr.plugin.operation.logger.OperationLoggerFactory;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 心跳请求的读取与回复
 */
public class HttpAnalysisService {

	private HttpAnalysisService() {
	}

	public static String getResultInRequest(HttpServletRequest request) {
		return request.getParameter("result");
	}

	public static void writeResultToResponse(HttpServletRequest request, HttpServletResponse response, String result) {
		// The content type is set before getWriter so the writer encodes the reply in UTF-8.
		response.setContentType("text/plain;charset=UTF-8");
		try {
			response.getWriter().write(result);
		} catch (IOException e) {
			OperationLoggerFactory.getLogger().error(e.getMessage(), e);
		}
	}
}
