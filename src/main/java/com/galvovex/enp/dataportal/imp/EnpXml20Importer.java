package com.galvovex.enp.dataportal.imp;

/**
 * Version为2.0的任务的入库, 与EnpXmlImporter相同
 */
public class EnpXml20Importer extends EnpXmlImporter {
}
