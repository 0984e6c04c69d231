/*
 * Holds the articles parsed from one XML file together with that file's name.
 */
package com.galvovex.enp.dataportal.model;

import java.util.HashSet;
import java.util.Set;

/**
 * ApabiModel表示从一个apabi的xml文件解析出来的文章集合ApabiArticle,以及文章所关联的xml文件名称
 */

public class ApabiModel implements Model
{
	//文章所关联的xml文件名称
	private String xmlFile;

	//xml文件解析出来的文章集合ApabiArticle
	private Set articles;
	
	public ApabiModel()
	{
	}
	
	public String getXmlFile() 
	{
		return xmlFile;
	}

	public void setXmlFile(String xmlFile) 
	{
		this.xmlFile = xmlFile;
	}

	public void addArticle(ApabiArticle article)
	{
		// The set is created on first add, so getArticles returns null until an article is added.
		if(this.articles==null)
		{
			this.articles = new HashSet();
		}
		this.articles.add(article);
	}

	public Set getArticles() 
	{
		return this.articles;
	}
	
	/**
	 * Has nothing to release; articles stay in the set.
	 */
	public void close()
	{
	}
	
	public static void main(String[] args)
	{
		String xmlFile = "/\u6211\u662f\u5c0f\u4e11_CEB.jpg";
		// The only slash is the first character, so the prefix before it is empty.
		System.out.println(xmlFile.substring(0,xmlFile.lastIndexOf("/")));
	}
}
