/*
 * Decodes a file made of a fixed header, a 64-byte mask table and a body whose length must be a
 * whole number of 64-byte blocks. execute checks the size, checkHead matches the header, readKeys
 * loads the mask table into headmask, and the body is then read in chunks of up to 1024 bytes that
 * DecodeData turns into output. The streams are instance fields shared by execute and the helpers,
 * so one instance must not run two decodes at once. The finally block closes both streams and
 * clears the fields.
 */
package com.galvovex.enp.cryptUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 蜀报文件解密
 */
public class Decrypt4Change{

	/**
	 * 缓冲区大小
	 */
	public static final int BUFSIZE = 1024;

	/**
	 * 解码块大小
	 */
	public static final int TAGBUF = 64;

	/**
	 * 文件头部标识
	 */
	public static final byte[] ENCODEHEAD = "Found encoding XML".getBytes();

	/**
	 * 条目加密暗码表
	 */
	private byte[] headmask = new byte[TAGBUF];

	/**
	 * 文件读写缓冲区
	 */
	private byte[] databuffer = new byte[BUFSIZE];

	/**
	 * 文件输入流
	 */
	private FileInputStream input;

	/**
	 * 文件输出流
	 */
	private FileOutputStream output;
	
	/**
	 * 执行解密,如果返回true，解密正确，如果false则解密失败
	 * @param srcFile 输入文件路径
	 * @param destFile 输出文件路径
	 * @return 是否解密成功
	 */
	public boolean execute(String srcFile, String destFile) throws IOException {
		try {
			File inputfile = new File(srcFile);
			long filelen = inputfile.length();
			// With the 18-byte ASCII header, any file under 82 bytes is rejected before it is
			// opened.
			if (filelen < TAGBUF + ENCODEHEAD.length) {
				return false; // 文件长度不对！
			}
			input = new FileInputStream(inputfile);

			// Order matters: the header and then the 64 mask bytes are consumed from the same
			// stream, leaving it at the first body byte.
			if (!checkHead() || !readKeys()) {
				return false; // 标识头或暗码表不对！
			}

			long extlen = 0;
			// Example: a 210-byte file leaves 210 - 82 = 128 body bytes, which is two blocks; a
			// 200-byte file leaves 118, which is not a multiple of 64, so it yields -1.
			if ((extlen = checkFileLength(filelen)) < 0) {
				return false; // 去除条目表长度不是TAGBUF的整数倍
			}

			output = new java.io.FileOutputStream(destFile);
			// Runs while body bytes remain; a read of 0 or -1 ends it early and still reports
			// success.
			for (int readlen = 0; extlen > 0;) {
				readlen = input.read(databuffer, 0, BUFSIZE);
				if (readlen <= 0) { // 提前读到文件末尾
					return true;
				}
				// A full 1024-byte chunk holds 16 blocks, and each block is decoded against the
				// same 64 mask bytes.
				DecodeData(readlen);
				extlen -= readlen;
			}
			return true;
		} finally {
			if (input != null)
				input.close();
			if (output != null)
				output.close();
			input = null;
			output = null;
		}

	}

	/**
	 * Compares only the first len bytes and throws if either array is shorter than len.
	 */
	private boolean bytes_equal(byte[] b1, byte[] b2, int len)throws IndexOutOfBoundsException {
		for (int i = 0; i < len; i++) {
			if (b1[i] != b2[i])
				return false;
		}
		return true;
	}

	private boolean checkHead() throws IOException {
		input.read(databuffer, 0, ENCODEHEAD.length);
		return bytes_equal(databuffer, ENCODEHEAD, ENCODEHEAD.length);
	}

	private boolean readKeys() throws IOException {
		int readlen = input.read(headmask);
		if (readlen == TAGBUF)
			return true;
		return false;
	}

	private long checkFileLength(long filelen) {
		long extlen = filelen - (TAGBUF + ENCODEHEAD.length);
		if ((extlen % TAGBUF) != 0) {
			return -1; // 去除条目表长度不是TAGBUF的整数倍
		}
		return extlen;
	}

	/**
	 * Each byte at position p is XORed with mask byte p, has its two nibbles swapped and is stored
	 * at position 63 - p, which reverses the block. Example: value 0x3A with mask 0x0F gives 0x35,
	 * then 0x53.
	 */
	private void DecodeData(int buflen) throws IOException {
		byte[] tempBuffer = new byte[TAGBUF]; //解码缓冲区
		int offset=0;//实体buffer缓冲区偏移量
		for (; buflen > 0; buflen -= TAGBUF) {
			
			for (int p = 0; p < TAGBUF; p++) {
				int value = databuffer[offset+p];
				int mask = headmask[p];
				int tempchar = (value ^ mask) & 0xFF;
				int hicha = (tempchar & 0xF0) >> 4;
				int locha = (tempchar & 0x0F) << 4;
				tempBuffer[TAGBUF - p - 1] = (byte) (hicha | locha);
			}
			// A zero in the last decoded position marks a padded block, so only the bytes before
			// the first zero are written.
			if (tempBuffer[TAGBUF - 1] == '\0') {
				int reallen = 0;

				for (; (reallen < TAGBUF) && (tempBuffer[reallen] != '\0');)
					reallen++;
				output.write(tempBuffer, 0, reallen);
			} else {
				output.write(tempBuffer);
			}
			
			offset+= TAGBUF;
		}
	}

	public static void main(String[] args) {
		  Decrypt4Change dec = new Decrypt4Change();
		  try {
			  dec.execute("d:/2.xml", "d:/333.xml");
		} catch (IOException e) {
		}
	}
}
