/*
 * Checked parse exception with no message or cause, recording no stack trace.
 */
package com.galvovex.enp.dataportal.exception;

//Class Explain: 自定义分析异常
public class ParseException extends Exception {

	@Override
	public synchronized Throwable fillInStackTrace() {
		return this;
	}
}
