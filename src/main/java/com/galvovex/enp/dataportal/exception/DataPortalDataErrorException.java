/*
 * Checked exception for data errors, built with an optional message and cause.
 */
package com.galvovex.enp.dataportal.exception;

//Class Explain: 自定义数据错误异常
public class DataPortalDataErrorException extends Exception {
	//Constructor
	public DataPortalDataErrorException() {
	}
	//Constructor
	public DataPortalDataErrorException(String message) {
		super (message);
	}
	//Constructor
	public DataPortalDataErrorException(Throwable cause) {
		super (cause);
	}
	//Constructor
	public DataPortalDataErrorException(String message, Throwable cause) {
		super (message, cause);
	}
	/**
	 * Returning this without calling super skips stack capture, so a thrown instance carries no
	 * stack frames.
	 */
	@Override
	public synchronized Throwable fillInStackTrace() {
		return this;
	}
}
