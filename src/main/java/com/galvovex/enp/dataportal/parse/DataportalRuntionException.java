/*
 * Unchecked exception with the four standard RuntimeException constructors; each passes its
 * message and/or cause unchanged to the superclass, so callers need not declare it.
 */
package com.galvovex.enp.dataportal.parse;

/**
 * <p>Title: DataportalRuntionException.java</p>
 * 
 * <p>Description: 代表一个指定dataportal需要捕获的异常，有该类处理</p>
 */
public class DataportalRuntionException extends RuntimeException {

    public DataportalRuntionException() {
        super();
    }

    public DataportalRuntionException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataportalRuntionException(String message) {
        super(message);
    }

    public DataportalRuntionException(Throwable cause) {
        super(cause);
    }

}
