/*
 * Builds, for each article in an EnpModel, a working folder under the temp directory, a main XML
 * document listing the article's title, subtitle, content and attachments, and one MIME file
 * packing that document with the attachment files found under xmlPath. Attachments whose files
 * cannot be found are logged and removed from the article, and the article's MIME file path is
 * set. The model is changed in place and returned.
 */
package com.galvovex.enp.dataportal.transform;

import com.galvovex.enp.dataportal.Constants;
import com.galvovex.enp.dataportal.model.Article;
import com.galvovex.enp.dataportal.model.Attachment;
import com.galvovex.enp.dataportal.model.EnpModel;
import com.galvovex.enp.dataportal.param.ConfigParam;
import com.galvovex.enp.dataportal.util.FileUtils;
import com.galvovex.enp.dataportal.util.XinhuaUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EnpXmlTransformer implements Transformer {
	private Log log = LogFactory.getLog(EnpXmlTransformer.class);
	public EnpXmlTransformer() {
	}

	/**
	 * Builds one working folder, maindoc.xml and MIME file per article; attachment files are
	 * looked up under xmlPath. Returns the same model it was given.
	 */
	public EnpModel transform(Object object, ConfigParam configParam, int thread,String xmlPath) throws Exception  {
		
		// The cast is unchecked, so a non-EnpModel argument fails here with ClassCastException.
		EnpModel enp = (EnpModel)object;			//转化后的对象
		
		String subDir = "";
		String mainDocFile = "";
		
		// Shared across articles and cleared before each one; it only holds "fileName:label"
		// strings for the main document.
		List attaches = new ArrayList();				//稿件内容中所有附件
		
		Set arts = enp.getArticles();
		// Incremented once per attachment, not per article, so the first article with three
		// attachments gets folder suffix _0 and the next gets _3.
		int currpos = 0;
		if (arts != null){
			Iterator artIt = arts.iterator();
			while(artIt.hasNext()){
				// The folder path is tempDir/thread/millis_currpos; the thread number keeps
				// parallel workers apart.
				subDir = configParam.getTempDir() + File.separator + thread + File.separator + System.currentTimeMillis() + "_"+currpos;
				File file = new File(subDir);
				file.mkdirs();
				file = null;
		
				//生成MainDoc.xml的xml文件
				mainDocFile = subDir + File.separator + Constants.MIME_MAIN_NAME;
				
				Article art = (Article)artIt.next();
				Set attachs = art.getAttachments();
				attaches.clear();
				Iterator it = attachs.iterator();
				//将附件转化为特定字符串
				while(it.hasNext()){
					Attachment attach = (Attachment)it.next();
					// With no caption the file name is used as the label, so "a.jpg" with no
					// caption gives "a.jpg:a.jpg".
					if (attach.getCaption() != null && !"".equals(attach.getCaption())){
						attaches.add(attach.getFileName()+":"+attach.getCaption());
					} else {
						attaches.add(attach.getFileName()+":"+attach.getFileName());
					}
				}
				XinhuaUtil.generateMainDoc(mainDocFile,art.getTitle(),art.getSubTitle(),art.getContent(),attaches);
				log.info("生成MainDoc.xml:" + mainDocFile);
	 
				//收集存在的附件文件，移除不存在的附件
				ArrayList attachFile = new ArrayList();
				ArrayList loseAtt = new ArrayList();
				int i = 0;	
				it = attachs.iterator();
				while(it.hasNext()){
					Attachment attach = (Attachment)it.next();
					if (attach.getFileName().trim().length()>0){
						// A name that resolves outside xmlPath is handled like a missing file: it
						// is logged and dropped.
						if(isInsideDir(xmlPath, attach.getFileName()) && FileUtils.fileExists(xmlPath+File.separator+attach.getFileName())){		//判断附件文件是否存在
							attachFile.add(xmlPath+File.separator+attach.getFileName());
						} else {
							log.error("稿件:"+art.getTitle()+"的附件文件不存在!文件名:"+xmlPath+File.separator+attach.getFileName());
							loseAtt.add(attach);
						}
					}
					currpos++;
				}
				int jjj = loseAtt.size();
				for (int iii=0;iii<jjj;iii++){
					// Removes the unfound attachments from the article's own set, so the model
					// only lists the files that were packed.
					attachs.removeAll(loseAtt);
				}
				// Added after the attachments, so the main document is always the last body part.
				attachFile.add(mainDocFile);	//添加MainDoc.xml文件
				// A second timestamp prefixes the MIME name inside the folder.
				String mimeFile = subDir + File.separator + System.currentTimeMillis() + "_" + Constants.MIME_FILE_NAME;
				//将arraylist转换为数组
				String[] filearr = new String[attachFile.size()];
				MimeMultipart multipart = new MimeMultipart();
				for (int ii=0;ii<filearr.length;ii++){
					filearr[ii] = (String)attachFile.get(ii);
					MimeBodyPart part = new MimeBodyPart();
					part.attachFile(filearr[ii]);
					multipart.addBodyPart(part);
				}
				//将附件和MainDoc.xml打包成MIME文件
				MimeMessage mime = new MimeMessage(Session.getInstance(new Properties()));
				mime.setContent(multipart);
				// try-with-resources closes the file even when writeTo throws.
				try (OutputStream out = new FileOutputStream(mimeFile)) {
					mime.writeTo(out);
				}
				//设置MIME文件名
	 			art.setMimeFileName(mimeFile);
			}
			// The same model object is returned, now carrying each article's MIME file name.
			return enp;
		}else{
			 return enp;
		}
	}

	/**
	 * Both paths are canonicalized and the base gets a trailing separator, so base "/data/in"
	 * rejects "../out/a.jpg" (resolves to /data/out/a.jpg) and also rejects "/data/inx/..." paths;
	 * IOException from canonicalization propagates out of transform.
	 */
	private static boolean isInsideDir(String base, String name) throws IOException {
		String dirPath = new File(base + File.separator).getCanonicalPath();
		if (!dirPath.endsWith(File.separator)) {
			dirPath += File.separator;
		}
		String target = new File(base + File.separator + name).getCanonicalPath();
		return target.startsWith(dirPath);
	}
	
	

}
