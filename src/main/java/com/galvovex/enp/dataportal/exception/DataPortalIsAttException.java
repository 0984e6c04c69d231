package com.galvovex.enp.dataportal.exception;

/**
 * Checked subtype of DataPortalException, so a catch of the base type also catches it; it repeats
 * the override that drops the stack trace.
 */
public class DataPortalIsAttException extends DataPortalException{
	/**
	 * 构造函数
	 */
	public DataPortalIsAttException() {
	}	
	/**
	 * 构造函数
	 * @param 异常信息
	 */
	public DataPortalIsAttException(String message){
		super (message);
	}
	/**
	 * 构造函数
	 * @param 异常区分
	 */
	public DataPortalIsAttException(Throwable cause){
		super (cause);
	}
	/**
	 * 构造函数
	 * @param 异常信息
	 * @param 异常区分
	 */
	public DataPortalIsAttException(String message, Throwable cause){
		super (message, cause);
	}
	@Override
	public synchronized Throwable fillInStackTrace() {
		return this;
	}
}
