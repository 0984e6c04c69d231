package com.galvovex.enp.dataportal.exception;

/**
 * Checked subtype of DataPortalException, so a catch of the base type also catches it; it also
 * records no stack trace.
 */
public class DataPortalNotSonException extends DataPortalException{
	/**
	 * 构造函数
	 */
	public DataPortalNotSonException() {
	}	
	/**
	 * 构造函数
	 * @param 异常信息
	 */
	public DataPortalNotSonException(String message){
		super (message);
	}
	/**
	 * 构造函数
	 * @param 异常区分
	 */
	public DataPortalNotSonException(Throwable cause){
		super (cause);
	}
	/**
	 * 构造函数
	 * @param 异常信息
	 * @param 异常区分
	 */
	public DataPortalNotSonException(String message, Throwable cause){
		super (message, cause);
	}
	@Override
	public synchronized Throwable fillInStackTrace() {
		return this;
	}
}
