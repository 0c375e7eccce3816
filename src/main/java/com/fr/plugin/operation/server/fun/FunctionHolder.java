/*
 * Looks up the row named after the constant in lower case, e.g. DUMP reads row dump; a missing row
 * reads as 0, which leaves the function off.
 */
package com.fr.plugin.operation.server.fun;

import com.fr.plugin.operation.server.config.FineDB;

import java.util.Locale;

/**
 * 功能开关，operationConfig 中对应行为 1 时开启
 */
public class FunctionHolder {

	private static final FunctionHolder INSTANCE = new FunctionHolder();

	private FunctionHolder() {
	}

	public static FunctionHolder getInstance() {
		return INSTANCE;
	}

	public boolean hasFunction(FunctionType type) {
		return FineDB.getInstance().getInt("operationConfig", type.name().toLowerCase(Locale.ENGLISH)) == 1;
	}
}
