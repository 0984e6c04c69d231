/*
 * Handles one attachment per call on the caller's thread. add picks an action from the operation
 * and the source type: delete src, write decoded base64 text to dest, copy a local file, or
 * download a URL. A static volatile flag set by shutdown makes every later add log a warning and
 * return without doing anything. Errors are logged and never thrown to the caller.
 */
package com.galvovex.enp.dataportal.functions;

import com.galvovex.enp.dataportal.util.DownloadUtil;
import com.galvovex.enp.dataportal.util.FileUtils;

import java.io.File;
import java.util.Base64;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 附件文件处理, 在调用者的线程中完成
 */
public class AttachmentProcesser {
	private static Log log = LogFactory.getLog(AttachmentProcesser.class);

	/** 来源: base64编码的附件内容 */
	public static final int SRC_CODE = 1;
	/** 来源: 本地文件 */
	public static final int SRC_FILE = 2;
	/** 来源: 网络地址 */
	public static final int SRC_URL = 3;

	/** 操作: 写到目标文件 */
	public static final int OP_COPY = 1;
	/** 操作: 删除来源文件 */
	public static final int OP_DELETE = 3;

	/**
	 * Volatile, so a shutdown made on one thread is seen by add on other threads; nothing in this
	 * class resets it to false.
	 */
	private static volatile boolean shutdown = false;

	/**
	 * 处理一个附件: 来源为SRC_CODE、SRC_FILE或SRC_URL, 操作为OP_COPY(写到dest, 上级目录不存在时创建)
	 * 或OP_DELETE(删除来源文件). 失败时记录日志
	 */
	public static void add(int srcType, int op, String src, String dest) {
		if (shutdown) {
			log.warn("附件处理已停止, 未处理:" + src);
			return;
		}
		try {
			// OP_DELETE is checked first, so srcType is ignored for deletes. Any other op value
			// falls through to the source-type branches, and an unknown srcType does nothing.
			if (op == OP_DELETE) {
				FileUtils.deleteFile(src);
			} else if (srcType == SRC_CODE) {
				// The MIME decoder skips line breaks and other characters outside the base64
				// alphabet, so wrapped base64 text decodes. commons-io writeByteArrayToFile
				// creates missing parent directories of dest.
				org.apache.commons.io.FileUtils.writeByteArrayToFile(new File(dest),
						Base64.getMimeDecoder().decode(src));
			} else if (srcType == SRC_FILE) {
				FileUtils.copy(src, dest);
			} else if (srcType == SRC_URL) {
				DownloadUtil.download(src, dest);
			}
		} catch (Exception e) {
			log.error("附件处理失败:" + src + "--->" + dest, e);
		}
	}

	/**
	 * 停止附件处理, 之后的add不再处理
	 */
	public static void shutdown() {
		shutdown = true;
	}
}
