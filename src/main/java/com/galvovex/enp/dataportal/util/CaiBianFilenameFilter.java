/*
 * File-name filter for walking dated work folders. The constructor builds a list of accepted
 * folder names from today back or forward by intervalDays. It also turns the date pattern into a
 * regex that detects dated folders, and turns the glob into a regex. accept then admits matching
 * files not yet marked as converted, dated folders inside the window, and every other folder.
 */
package com.galvovex.enp.dataportal.util;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CaiBianFilenameFilter implements FilenameFilter {

	//目录格式
	String dateTimePattern = "yyyy-MM-dd";
	
	/**
	 * Glob syntax; convertRegex turns it into a regex during construction.
	 */
	String acceptFileRegex = "*.xml";
	
	/**
	 * Always overwritten by the constructor; its sign sets the direction of the window.
	 */
	int beforeDays = -2;
	
	String dirRegex = "";
	
	Pattern dirPattern = null;
	
	List acceptDateList = new ArrayList();
	
	SimpleDateFormat sdf = null;
	
	public CaiBianFilenameFilter(String dateTimePattern, String acceptFileRegex, int intervalDays){
		if (dateTimePattern != null) {
			this.dateTimePattern = dateTimePattern;
		}
		if (acceptFileRegex != null) {
			this.acceptFileRegex = acceptFileRegex;
		}
		beforeDays = intervalDays;
		// init must run after sdf is set, since it formats the accepted dates with it.
		sdf = new SimpleDateFormat(this.dateTimePattern);
		init();
	}

	public boolean accept(File pathFile, String name) {
		boolean accepted = false;
		File currFile = new File(pathFile,name);
		if (currFile.isFile()) {
			
				Pattern p = Pattern.compile(acceptFileRegex);
				Matcher m = p.matcher(name);
				//检查文件名是否匹配
				accepted = m.matches();
				
				//检查文件是否被转化
				if (accepted && new File(pathFile,name+"_"+currFile.lastModified()).exists()){
					// A marker file named name_lastModified shows the file was already converted;
					// changing the file changes the timestamp, so it is accepted again.
					accepted = false;
				}
		}else if (isDateDir(name)) {
			//接受指定时间间隔内的目录
			if (acceptDateList.contains(name)) {
				accepted = true;
			}else {
				accepted = false;
			}
		}else {
			// Folders with no date in the name are accepted so the walk can go into them.
			accepted = true;
		}
		return accepted;
	}
	
	//对传入的dateTimePattern获得容许访问的目录列表
	private void init() {
		Calendar cal = Calendar.getInstance();
		acceptDateList.add(sdf.format(cal.getTime()));
		// Steps one day at a time by the sign of beforeDays; -2 gives today, yesterday and the day
		// before. With 0 the loop never runs, so there is no division by zero.
		for (int i = 0; i < Math.abs(beforeDays); i++) {
			cal.add(Calendar.DAY_OF_MONTH, beforeDays / Math.abs(beforeDays));
			acceptDateList.add(sdf.format(cal.getTime()));
		}
		
		//输出容许访问的日期目录
		for (int j = 0; j < acceptDateList.size(); j++) {
			System.out.println(acceptDateList.get(j));
		}
		
		//将日期目录模版转为正则表达式
		StringBuffer sb = new StringBuffer();
		// Each y, M or d becomes \d, so "yyyy-MM-dd" becomes \d\d\d\d-\d\d-\d\d.
		for (int i = 0; i < dateTimePattern.length(); i++) {
			char c = dateTimePattern.charAt(i);
			switch (c) {
				case 'y' :
				case 'M' :
				case 'd' :
					sb.append("\\d");
					break;
				default :
					sb.append(c);
			}
		}
		this.dirRegex = sb.toString();
		dirPattern = Pattern.compile(this.dirRegex);
		
		convertRegex();
	}

	private boolean isDateDir(String dir) {
		Matcher m = dirPattern.matcher(dir);
		return m.matches();
	}
	
	//将输入的*,?转换为正则表达式的.*和.
	private void convertRegex() {
		char acceptChar[] = acceptFileRegex.toCharArray();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < acceptChar.length; i++) {
			switch(acceptChar[i]) {
			// Characters are handled one at a time, so "*.xml" becomes ".*\.xml".
			case '*':
				sb.append(".*");
				break;
			case '.':
				sb.append("\\.");
				break;
			case '?':
				sb.append('.');
				break;
			default:
				sb.append(acceptChar[i]);
				break;
			}
		}
		acceptFileRegex = sb.toString();
	}
	
	/**
	 * 测试用
	 */
	public static void main(String args[]) {
		String[] files = FileUtils.listFiles("D:\\datainterface\\workdir", new CaiBianFilenameFilter("yyyy-MM-dd","*.xml",-1));
		System.out.println(files.length);
		for (int i = 0; i < files.length; i++) {
			System.out.println(files[i]);
		}
	}
}
