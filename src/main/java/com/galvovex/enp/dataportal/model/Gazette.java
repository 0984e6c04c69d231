package com.galvovex.enp.dataportal.model;

/**
 * 表示电子报刊
 */

//描述电子报刊信息的类
public class Gazette
{
    //描述报纸流水号
    private String serialNo;
    //描述期数
    private String issueNo;
    //描述报纸的期号
    private String periodDate;
    //描述报纸编号
    private String documentNo;
    //描述报纸文档的发布机构
    private String documentDomain;
    //描述报纸文档发行日期
    private String documentDate;
    //描述报纸文档的类型
    private String documentClass;
    //描述报纸文档的发布部门
    private String documentDept;
    //描述文档的标题
    private String title;
    //描述报纸文档中的一些描述性内容
    private String content;
    /**
     * Held as text, so values compare as strings: "10" sorts before "9".
     */
    private String documentOrder;
    /**
     * @return the content
     */
    public String getContent()
    {
        return content;
    }

    /**
     * @return the documentClass
     */
    public String getDocumentClass()
    {
        return documentClass;
    }

    /**
     * @return the documentDate
     */
    public String getDocumentDate()
    {
        // The date is stored as given; no format is parsed or checked in this class.
        return documentDate;
    }

    /**
     * @return the documentDept
     */
    public String getDocumentDept()
    {
        return documentDept;
    }

    /**
     * @return the documentDomain
     */
    public String getDocumentDomain()
    {
        return documentDomain;
    }

    /**
     * @return the documentNo
     */
    public String getDocumentNo()
    {
        return documentNo;
    }

    /**
     * @return the issueNo
     */
    public String getIssueNo()
    {
        // Issue number and period date are plain strings here, while PageInfo.periodNo is an int.
        // No conversion happens between them.
        return issueNo;
    }

    /**
     * @return the periodDate
     */
    public String getPeriodDate()
    {
        return periodDate;
    }

    /**
     * @return the serialNo
     */
    public String getSerialNo()
    {
        return serialNo;
    }

    /**
     * @return the title
     */
    public String getTitle()
    {
        return title;
    }

    /**
     * @param content the content to set
     */
    public void setContent(String content)
    {
        // Replaces any description wholesale; setters in this class accept null and do no
        // validation.
        this.content = content;
    }

    /**
     * @param documentClass the documentClass to set
     */
    public void setDocumentClass(String documentClass)
    {
        this.documentClass = documentClass;
    }

    /**
     * @param documentDate the documentDate to set
     */
    public void setDocumentDate(String documentDate)
    {
        this.documentDate = documentDate;
    }

    /**
     * @param documentDept the documentDept to set
     */
    public void setDocumentDept(String documentDept)
    {
        this.documentDept = documentDept;
    }

    /**
     * @param documentDomain the documentDomain to set
     */
    public void setDocumentDomain(String documentDomain)
    {
        this.documentDomain = documentDomain;
    }

    /**
     * @param documentNo the documentNo to set
     */
    public void setDocumentNo(String documentNo)
    {
        this.documentNo = documentNo;
    }

    /**
     * @param issueNo the issueNo to set
     */
    public void setIssueNo(String issueNo)
    {
        this.issueNo = issueNo;
    }

    /**
     * @param periodDate the periodDate to set
     */
    public void setPeriodDate(String periodDate)
    {
        this.periodDate = periodDate;
    }

    /**
     * @param serialNo the serialNo to set
     */
    public void setSerialNo(String serialNo)
    {
        this.serialNo = serialNo;
    }

    /**
     * @param title the title to set
     */
    public void setTitle(String title)
    {
        this.title = title;
    }

	public String getDocumentOrder()
	{
		return documentOrder;
	}

	public void setDocumentOrder(String documentOrder)
	{
		this.documentOrder = documentOrder;
	}
}
