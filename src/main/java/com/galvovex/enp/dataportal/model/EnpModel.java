/*
 * Holds the data parsed from one XML file: version, file name, operation, gazette, page and a set
 * of articles. New instances come from getEnpModelPrototype, which clones a private static empty
 * model. Because that prototype's article set is null, each clone creates its own set on first
 * addArticle instead of sharing one. close empties the set but keeps the other fields.
 */
package com.galvovex.enp.dataportal.model;

import java.util.HashSet;
import java.util.Set;

/**
 * EnpModel对象是描述enp项目的数据类. EnpModel中的数据来自xml文件.
 * EnpModel表示xml文件中各数据在内存中的存储.
 * 一个Gazette,一个Operation,一个PageInfo对象
 * 多个Article对象.
 */

public class EnpModel implements Model, Cloneable
{
    /**
     * Private and never changed in this class, so every clone starts with all fields null.
     */
    private static EnpModel model= new EnpModel();
    //描述xml文档规约的版本
    private String version;
    //描述xml文档的文件名称,不存放xml文件的内容
    private String xmlFile;
    //描述xml文档指定的操作
    private Operation operation;
    //描述报纸信息的Gazette类
    private Gazette gazette;
    //集合,装载多个Article类
    private Set articles;
    //描述版面信息
    private PageInfo page;

    /**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @param version the version to set
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	public Gazette getGazette()
    {
        return gazette;
    }

    public Operation getOperation()
    {
        return operation;
    }

    public void setGazette(Gazette gazette)
    {
        this.gazette = gazette;
    }

    public void setOperation(Operation operation)
    {
        this.operation = operation;
    }

    public String getXmlFile()
    {
        return xmlFile;
    }

    public void setXmlFile(String xmlFile)
    {
        this.xmlFile = xmlFile;
    }

    /**
     * 添加一个Article对象
     *
     * @param article
     *            一个Article对象
     */
    public void addArticle(Article article)
    {
        // getArticles returns null until the first article is added.
        if (this.articles == null)
        {
            this.articles = new HashSet();
        }
        // A HashSet keeps no order. Article defines no equals, so two separate objects with the
        // same content are both kept.
        this.articles.add(article);
    }

    /**
     * 获取EnpModel中的Article集合
     *
     * @return EnpModel中的Article集合
     */
    public Set getArticles()
    {
        return articles;
    }

    /**
     * 返回版面信息对象
     *
     * @return 版面信息对象
     */
    public PageInfo getPage()
    {
        return page;
    }

    /**
     * 设置版面信息对象
     *
     * @param page
     *            版面信息对象
     */
    public void setPage(PageInfo page)
    {
        this.page = page;
    }

    /**
     * 容器清理
     */
    public void close()
    {
        // Empties the set but keeps it; a model with no articles is left as it is.
        if (articles != null)
            articles.clear();
    }

    protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public static EnpModel getEnpModelPrototype() {
		try {
			// Shallow copy of the empty prototype; every field starts null, so nothing is shared.
			return (EnpModel)model.clone();
		}catch(CloneNotSupportedException cne) {
			return new EnpModel();
		}
	}

}
