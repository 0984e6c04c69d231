package com.galvovex.enp.dataportal.model;

import java.util.Map;

/**
 * 版面信息类,表示电子报刊里面一个版面的信息
 **/

//PageInfo说明xml文档中关于版面的信息
public class PageInfo
{
	//每篇文章的对应的各个关联点的坐标
	private Map pageImgPoly;
	//报刊
	private int paperID;
	//报刊名称
	private String paperName;
	//版面对应的数据库masterId
	private int pageId;
	//报刊的期数
	private int periodNo;
	// 流水号
	private String serialNo;
    // 期名称
    private String periodName;
	//版面的版面号
	private String pageNo;
	//英文名称
	private String pageName;
	//中文名称
	private String pageCNName;
	//版面缩略图
	private String pageImgSmallUrl;
	//版面入口,原图
	private String pageImgLink;
	//版面图的高度
	private int pageImgHeight;
	//版面图的宽度
	private int pageImgWidth;
	//版面的描述
	private String content;
	//PDF的链接地址
	private String pdfLink;
	//PDF文档的大小
	private String pdfSize;
	//值班总编
	private String dutyEditor;
	//值班总编(英文)
	private String e_DutyEditor;
	//版面显示顺序
	private float displayOrder;
	//CEB文档链接地址
	private String cebUrl;

	//CEB文档的大小
	private String cebSize;
	//页码
	private int editionCount;

	//组版员
	private String pageMaker;
	//部门
	private String pageDepartment;
	//审核人
	private String pageApprovaler;

	//是否发布
	private int publish = 0;
	// 总版号
	private String periodTotal;
	// 版面时间
	private String pageDate;

	/**
	 * @return the cebSize
	 */
	public String getCebSize()
	{
		return cebSize;
	}

	/**
	 * @return the cebUrl
	 */
	public String getCebUrl()
	{
		return cebUrl;
	}

	/**
	 * @return the displayOrder
	 */
	public float getDisplayOrder()
	{
		// A float here, while Article.displayOrder is a double.
		return displayOrder;
	}

	/**
	 * @return the content
	 */
	public String getContent()
	{
		return content;
	}

	/**
	 * @return the dutyEditor
	 */
	public String getDutyEditor()
	{
		return dutyEditor;
	}

	/**
	 * @return the e_DutyEditor
	 */
	public String getE_DutyEditor()
	{
		return e_DutyEditor;
	}

	/**
	 * @return the pageApprovaler
	 */
	public String getPageApprovaler()
	{
		return pageApprovaler;
	}

	/**
	 * @return Returns the pageCNName.
	 */
	public String getPageCNName()
	{
		return pageCNName;
	}

	/**
	 * @return Returns the editionCount.
	 */
	public int getEditionCount()
	{
		// Defaults to 0 when never set.
		return editionCount;
	}

	/**
	 * @return Returns the pageDepartment.
	 */
	public String getPageDepartment()
	{
		return pageDepartment;
	}

	/**
	 * @return Returns the pageImgHeight.
	 */
	public int getPageImgHeight()
	{
		// Article.getPointListStr multiplies each y by this value. While it is 0, the default,
		// every y comes out as 0.
		return pageImgHeight;
	}

	/**
	 * @return Returns the pageId.
	 */
	public int getPageId()
	{
		// Written as the MASTERID in Article.getPointListStr output.
		return pageId;
	}

	/**
	 * @return Returns the pageImgLink.
	 */
	public String getPageImgLink()
	{
		return pageImgLink;
	}

	/**
	 * @return Returns the pageImgSmallUrl.
	 */
	public String getPageImgSmallUrl()
	{
		return pageImgSmallUrl;
	}

	/**
	 * @return Returns the pageImgPoly.
	 */
	public Map getPageImgPoly()
	{
		// Returns the map itself, so changes made by a caller show up here. This class fixes no
		// key or value types. Article.getPointListStr uses the article's own array, not this map.
		return pageImgPoly;
	}

	/**
	 * @return Returns the pageImgWidth.
	 */
	public int getPageImgWidth()
	{
		// Scales each x in Article.getPointListStr. Example: 0.25 with width 800 gives 200.
		return pageImgWidth;
	}

	/**
	 * @return Returns the pageMaker.
	 */
	public String getPageMaker()
	{
		return pageMaker;
	}

	/**
	 * @return Returns the pageName.
	 */
	public String getPageName()
	{
		return pageName;
	}

	/**
	 * @return Returns the pageNo.
	 */
	public String getPageNo()
	{
		return pageNo;
	}

	/**
	 * @return Returns the paperName.
	 */
	public String getPaperName()
	{
		return paperName;
	}

	/**
	 * @return Returns the paperID.
	 */
	public int getPaperID()
	{
		return paperID;
	}

	/**
	 * @return Returns the pdfLink.
	 */
	public String getPdfLink()
	{
		return pdfLink;
	}

	/**
	 * @return Returns the pdfSize.
	 */
	public String getPdfSize()
	{
		// Size is kept as text, not as a number.
		return pdfSize;
	}

	/**
	 * @return Returns the periodNo.
	 */
	public int getPeriodNo()
	{
		return periodNo;
	}

	/**
	 * @return the publish
	 */
	public int getPublish()
	{
		// 0 unless set.
		return publish;
	}

	/**
	 * @param publish
	 *            the publish to set
	 */
	public void setPublish(int publish)
	{
		this.publish = publish;
	}

	/**
	 * @param periodNo
	 *            The periodNo to set.
	 */
	public void setPeriodNo(int periodNo)
	{
		this.periodNo = periodNo;
	}

	/**
	 * @param pdfSize
	 *            The pdfSize to set.
	 */
	public void setPdfSize(String pdfSize)
	{
		this.pdfSize = pdfSize;
	}

	/**
	 * @param pdfLink
	 *            The pdfLink to set.
	 */
	public void setPdfLink(String pdfLink)
	{
		this.pdfLink = pdfLink;
	}

	/**
	 * @param paperName
	 *            The paperName to set.
	 */
	public void setPaperName(String paperName)
	{
		this.paperName = paperName;
	}

	/**
	 * @param paperID
	 *            The paperID to set.
	 */
	public void setPaperID(int paperID)
	{
		this.paperID = paperID;
	}

	/**
	 * @param pageNumber
	 *            The pageNumber to set.
	 */
	public void setPageNo(String pageNumber)
	{
		// The parameter name differs from the field, but the value goes to pageNo.
		this.pageNo = pageNumber;
	}

	/**
	 * @param pageName
	 *            The pageName to set.
	 */
	public void setPageName(String pageName)
	{
		this.pageName = pageName;
	}

	/**
	 * @param pageMaker
	 *            The pageMaker to set.
	 */
	public void setPageMaker(String pageMaker)
	{
		this.pageMaker = pageMaker;
	}

	/**
	 * @param pageImgSmallUrl
	 *            The pageImgSmallUrl to set.
	 */
	public void setPageImgSmallUrl(String pageImgSmallUrl)
	{
		this.pageImgSmallUrl = pageImgSmallUrl;
	}

	/**
	 * @param pageImgPoly
	 *            The pageImgPoly to set.
	 */
	public void setPageImgPoly(Map pageImgPoly)
	{
		this.pageImgPoly = pageImgPoly;
	}

	/**
	 * @param pageImgLink
	 *            The pageImgLink to set.
	 */
	public void setPageImgLink(String pageImgLink)
	{
		this.pageImgLink = pageImgLink;
	}

	/**
	 * @param cebSize
	 *            the cebSize to set
	 */
	public void setCebSize(String cebSize)
	{
		this.cebSize = cebSize;
	}

	/**
	 * @param cebUrl
	 *            the cebUrl to set
	 */
	public void setCebUrl(String cebUrl)
	{
		this.cebUrl = cebUrl;
	}

	/**
	 * @param displayOrder
	 *            the displayOrder to set
	 */
	public void setDisplayOrder(float displayOrder)
	{
		this.displayOrder = displayOrder;
	}

	/**
	 * @param content
	 *            the content to set
	 */
	public void setContent(String content)
	{
		this.content = content;
	}

	/**
	 * @param dutyEditor
	 *            the dutyEditor to set
	 */
	public void setDutyEditor(String dutyEditor)
	{
		this.dutyEditor = dutyEditor;
	}

	/**
	 * @param eDutyEditor
	 *            the e_DutyEditor to set
	 */
	public void setE_DutyEditor(String eDutyEditor)
	{
		// No "this." is needed, because the parameter name differs from the field.
		e_DutyEditor = eDutyEditor;
	}

	/**
	 * @param editionCount
	 *            the editionCount to set
	 */
	public void setEditionCount(int editionCount)
	{
		this.editionCount = editionCount;
	}

	/**
	 * @param pageApprovaler
	 *            the pageApprovaler to set
	 */
	public void setPageApprovaler(String pageApprovaler)
	{
		this.pageApprovaler = pageApprovaler;
	}

	/**
	 * @param pageCNName
	 *            the pageCNName to set
	 */
	public void setPageCNName(String pageCNName)
	{
		this.pageCNName = pageCNName;
	}

	/**
	 * @param pageDepartment
	 *            the pageDepartment to set
	 */
	public void setPageDepartment(String pageDepartment)
	{
		this.pageDepartment = pageDepartment;
	}

	/**
	 * @param pageId
	 *            the pageId to set
	 */
	public void setPageId(int pageId)
	{
		this.pageId = pageId;
	}

	/**
	 * @param pageImgHeight
	 *            the pageImgHeight to set
	 */
	public void setPageImgHeight(int pageImgHeight)
	{
		this.pageImgHeight = pageImgHeight;
	}

	/**
	 * @param pageImgWidth
	 *            the pageImgWidth to set
	 */
	public void setPageImgWidth(int pageImgWidth)
	{
		this.pageImgWidth = pageImgWidth;
	}

	/**
	 * @return the serialNo
	 */
	public String getSerialNo()
	{
		return serialNo;
	}

	/**
	 * @param serialNo
	 *            the serialNo to set
	 */
	public void setSerialNo(String serialNo)
	{
		this.serialNo = serialNo;
	}

	/**
	 * @param posStr
	 *            : 文章位置信息的xml字符串
	 */
	public void addArticlePos(String posStr)
	{
		// Appends to content with no separator. Example: content "A" plus "<P/>" gives "A<P/>". A
		// null content starts from an empty string. A null posStr appends the text "null". A later
		// setContent discards everything appended.
		if (this.content == null)
		{
			this.content = "";
		}
		this.content += posStr;
	}

	public String getPeriodTotal()
	{
		return periodTotal;
	}

	public void setPeriodTotal(String periodTotal)
	{
		// Stored as text, unlike the int periodNo.
		this.periodTotal = periodTotal;
	}

	public String getPageDate()
	{
		return pageDate;
	}

	public void setPageDate(String pageDate)
	{
		this.pageDate = pageDate;
	}

    public String getPeriodName()
    {
        return periodName;
    }

    public void setPeriodName(String periodName)
    {
        this.periodName = periodName;
    }


}
