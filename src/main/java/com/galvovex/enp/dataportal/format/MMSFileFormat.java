/*
 * Keeps all of TXTFileFormat's behaviour and changes only the source suffix field it inherits.
 */
package com.galvovex.enp.dataportal.format;

/**
 * 短信彩信, 格式同TXTFileFormat; 转换前源文件改名为.impt
 */
public class MMSFileFormat extends TXTFileFormat {

	public MMSFileFormat() {
		// Overrides the inherited srcSuffix value that TXTFileFormat otherwise uses.
		srcSuffix = ".impt";
	}
}
