package com.galvovex.enp.dataportal.format;

/**
 * IC卡短信, 格式同TXTFileFormat
 */
public class ICTXTFileFormat extends TXTFileFormat {
}
