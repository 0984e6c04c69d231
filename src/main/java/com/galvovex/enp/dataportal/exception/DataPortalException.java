package com.galvovex.enp.dataportal.exception;

/**
 *Class Explain: 自定义一般异常
 */
public class DataPortalException extends Exception{
	/**
	 * 构造函数
	 */
	public DataPortalException() {
	}	
	/**
	 * 构造函数
	 * @param 异常信息
	 */
	public DataPortalException(String message){
		super (message);
	}
	/**
	 * 构造函数
	 * @param 异常区分
	 */
	public DataPortalException(Throwable cause){
		super (cause);
	}
	/**
	 * 构造函数
	 * @param 异常信息
	 * @param 异常区分
	 */
	public DataPortalException(String message, Throwable cause){
		super (message, cause);
	}
	/**
	 * Skips stack capture: instances of this class and of subclasses that keep this override have
	 * an empty stack trace, so only the message and cause are logged.
	 */
	@Override
	public synchronized Throwable fillInStackTrace() {
		return this;
	}
}
