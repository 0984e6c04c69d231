/*
 * Sends a local file's name and its UTF-8 text as two string parameters to the "imp" operation of
 * a SOAP endpoint through Apache Axis, and prints the reply. The class also holds helpers: sd
 * parses an XML file, writes each attachment's filecode text to a fixed path with line endings
 * converted, then clears that text in memory. The two write overloads put a stream or a string
 * into a file, readString loads a whole file as text, and replace2 replaces every occurrence of a
 * substring.
 */
package com.galvovex.enp.dataportal.web;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.Iterator;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class WebCall {
	
	/**
	 * Sends the file args[1] to the "imp" operation of the service at args[0] as two string
	 * parameters, fileName and xmlContent, and prints the reply; only a reply of exactly "1" sets
	 * retValue.
	 */
	public static void main(String[] args)throws Exception{
		String szUrl = args[0];
		boolean retValue = false;
		try{
			Service service = new Service();
			Call call = (Call) service.createCall();
			call.setTargetEndpointAddress(new java.net.URL(szUrl));
			call.setOperationName(new javax.xml.namespace.QName("imp"));
			call.addParameter("fileName",org.apache.axis.encoding.XMLType.XSD_STRING,javax.xml.rpc.ParameterMode.IN);
			call.addParameter("xmlContent",org.apache.axis.encoding.XMLType.XSD_STRING,javax.xml.rpc.ParameterMode.IN);
			call.setReturnClass(String.class);
			// The first argument is the bare file name with its directories removed; the second is
			// the whole file content, read fully into memory.
			String retObj = (String) call.invoke(new Object[]{new java.io.File(args[1]).getName(),readString(args[1])});
			System.out.print(retObj);                
			if (retObj.equals("1")){
				retValue = true;
			}
		}catch(Exception Ex){
			// Failures are printed and not rethrown, so retValue stays false.
			Ex.printStackTrace();
		}		
		
		  	
	}



	public static void sd()throws Exception{
		InputStreamReader isreader = null;
        SAXReader sreader=new SAXReader();
        Document doc=sreader.read(new FileInputStream("e:\\xmlcontent.txt"), "UTF-8");
        
        // The XPath finds the first Attachement element below Article below FounderEnpML; when
        // none exists the method does nothing.
        Element contentNode = (Element)doc.selectSingleNode("//FounderEnpML/Article/Attachement");
        
        if(contentNode!=null){
            Element file = null;
        	for(Iterator files = contentNode.elementIterator("file");files.hasNext();){
        		file = (Element)files.next();

        		file.elementTextTrim("filename");
        		        		
        		String fileCode = file.element("filecode").getText();
        		
        		// replaceAll treats "\n" as a regex matching a line feed, so "a\nb" becomes
        		// "a\r\nb".
        		fileCode = fileCode.replaceAll("\n", "\r\n");
        		
        		
        		write(fileCode,"c://tttt.txt");
        		
              // Only the in-memory element is cleared; this method does not write the parsed
              // document back.
              file.element("filecode").setText("");
        	}
        	
        }
        
	}
	/**
	 * Copies the stream in 1024-byte chunks; RandomAccessFile in "rw" mode starts at offset 0 and
	 * does not truncate, so an existing longer file keeps its tail beyond the bytes written.
	 */
	private static void write(InputStream in, String file)
	throws Exception {
		
		BufferedInputStream bin = new BufferedInputStream(in);
		byte[] content = new byte[1024];
		int amount = 0;
		RandomAccessFile out = null;
		try {

			out = new RandomAccessFile(file, "rw");

			while ((amount = bin.read(content, 0, content.length)) != -1) {
				out.write(content, 0, amount);
			}
		} finally {
			// Each close sits in its own try, so an error closing the file still lets the input be
			// closed; close errors are printed, not thrown.
			try {
				if(out != null)
					out.close();
			} catch (Exception ex) {
				System.out.println("out close error.");
			}
			try {
				if(bin != null)
					bin.close();
			} catch (Exception ex) {
				System.out.println("in close error.");
			}
		}
	}
	
	private static void write(String content, String file)
	throws Exception {
		FileOutputStream out = null;
		try {
			// FileOutputStream truncates an existing file, and getBytes uses the platform default
			// charset.
			out = new FileOutputStream(file);
			out.write(content.getBytes());
			
		} finally {
			try {
				if(out != null)
					out.close();
			} catch(Exception ex) {
				System.out.println("out close error.");
			}
		}
	}
	
    public static String readString(String file) throws Exception {   
        FileInputStream in = new FileInputStream(file);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int amount = -1;
        byte[] cont = new byte[1024];
        while((amount = in.read(cont)) != -1) {
            out.write(cont, 0, amount);
        }
        in.close();
        out.close();
        return new String(out.toByteArray(), "UTF-8");
    }
    

    /**
     * Replaces non-overlapping matches left to right, so "aaa" with target "aa" gives one
     * replacement. Example: replace2("aXbXc", "X", "--") appends "a--", then "b--", then the tail
     * "c", giving "a--b--c".
     */
    public static String replace2(String s, String target,  String replacement) {
	    if (target.length() == 1 && replacement.length() == 1) {
	        return s.replace(target.charAt(0), replacement.charAt(0));
	    }
	    // an empty target would never advance the search position
	    if (target.length() == 0) {
	        return s;
	    }
	    int span = target.length();
	    int lidx = 0;
	    StringBuffer sb = new StringBuffer();
	    int idx;
	    while ( (idx = s.indexOf(target, lidx)) >= 0) {
	      sb.append( s.substring(lidx, idx) );
	      sb.append(replacement);
	      lidx = idx + span;
	    }
	    // lidx still at 0 means no match was found, so the original string is returned as is.
	    if (lidx == 0) {
	      return s;
	    }
	    sb.append( s.substring(lidx) );
	    return sb.toString();
  }
}
