package com.galvovex.enp.dataportal.format;

import com.galvovex.enp.dataportal.model.Model;
import com.galvovex.enp.dataportal.param.ConfigParam;

import java.io.FilenameFilter;

/**
 * xml格式化
 * 1。因为接口可能要向第三方提供，所以以接口方式提供；<br>
 * 2。实现FilenameFilter接口，用于通过文件进行过虑<br>
 * 3。由于破译，解压缩，到xml的时候，文件名结构会变化，所以filter需要改变，<br>
 */
public interface XmlFormat extends FilenameFilter {
	
	/**
	 * 格式化srcFile成指定格式destFile文件
	 * 
	 * @param srcFile
	 * @param destFile
	 */
	public boolean convert(String srcFile, String destFile);

	/**
	 * xml格式化为接口方式，因此配置参数应该由外部传递进来
	 * 
	 * @param para
	 */
	public void setParameter(ConfigParam para);

	/**
	 * xml出错后的处理.
	 * 
	 * @param param
	 * @param model
	 * @param srcFile
	 *            原始文件
	 * @param destFile
	 *            目标文件
	 */
	boolean failprocess(ConfigParam param, Model model, String srcFile,
			String destFile);

	/**
	 * 稿件处理成功后的操作，主要是备份文件
	 * 
	 * @param param
	 * @param model
	 * @param srcFile
	 *            原始文件
	 * @param destFile
	 *            目标文件
	 */
	boolean bakcup(ConfigParam param, Model model, String srcFile,
			String destFile);

	/**
	 * Runs after the XML file has been written; the return value reports whether the follow-up
	 * step succeeded.
	 */
	public boolean finish(ConfigParam param, String xmlfile);

}
