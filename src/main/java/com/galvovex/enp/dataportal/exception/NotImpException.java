/*
 * Unchecked exception for operations not implemented, so callers need not declare it; it takes an
 * optional message and cause and records no stack trace.
 */
package com.galvovex.enp.dataportal.exception;

//Class Explain: 自定义未实现异常
public class NotImpException extends RuntimeException {
	//Constructor
	public NotImpException() {
	}
	//Constructor
	public NotImpException(String message) {
		super (message);
	}
	//Constructor
	public NotImpException(Throwable cause) {
		super (cause);
	}
	//Constructor
	public NotImpException(String message, Throwable cause) {
		super (message, cause);
	}
	@Override
	public synchronized Throwable fillInStackTrace() {
		return this;
	}

}
