package com.galvovex.enp.dataportal.exception;

//Class Explain: 自定义存储异常
public class StoreException extends DataPortalException {
	//Constructor
	public StoreException(String message) {
		// Only the message is passed up; no cause exception is chained.
		super (message);
	}
}
