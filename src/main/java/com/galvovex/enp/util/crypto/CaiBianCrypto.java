/*
 * Declares native encrypt and decrypt routines that take an input and an output XML path and
 * return success, loaded from ChdbJava when the class initializes; main runs one decrypt.
 */
package com.galvovex.enp.util.crypto;

public class CaiBianCrypto {
	static{
		System.loadLibrary("ChdbJava");
	}
	public static native boolean decrypt(String xmlInputPath, String xmlOutputPath);
	public static native boolean encrypt(String xmlInputPath, String xmlOutputPath);
	
	public static void main(String[] args){
		System.out.println("开始了………………");
		boolean b1 = decrypt("D:/datainterface/2006-11-17/1B/ZWB1B.xml", "D:/datainterface/2006-11-17/1B/ZWB1B.xml_lwm");
		System.out.println("结束了 ！！！！！！！！！" + b1);
	
	}
}
