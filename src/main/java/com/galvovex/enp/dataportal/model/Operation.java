package com.galvovex.enp.dataportal.model;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * 描述xml文档的操作信息,甚至包括数据类型和系统名称
 */

//Operation类
public class Operation
{
    //标识数据是夹在哪一个系统中
    private String sourceSystem;
    /**
     * Starts at 0 here, while Article.articleType starts at 1. Nothing in this class copies one
     * into the other.
     */
    private int articleType;
    //电子报刊fileName的名称,即xml文件名称(不带后缀)
    private String targetNode;
    /**
     * Set independently of targetNode; no check ties the id to the name.
     */
    private int targetNodeId;
    //相关栏目名称
    private String relatedNode;
    private int publishState;
    private int objType;
    // 执行操作
    private int action;
    // 库类型
    private String libType;
    // 用户名
    private String userName;

    /**
     * Starts at -1, while every other int field of this class starts at 0.
     */
    private int siteId = -1;//对应enp_docGroup.siteId 库的站点gid

    @Override
	public String toString()
    {
        // Reflection output includes userName and every other field.
        return ToStringBuilder.reflectionToString(this);
    }

    public int getSiteId()
	{
		return siteId;
	}

	public void setSiteId(int siteId)
	{
		this.siteId = siteId;
	}


	public int getAction()
    {
        return action;
    }

    public int getArticleType()
    {
        return articleType;
    }

    public int getObjType()
    {
        return objType;
    }

    public int getPublishState()
    {
        return publishState;
    }

    public String getSourceSystem()
    {
        return sourceSystem;
    }

    public String getTargetNode()
    {
        return targetNode;
    }

    /**
     * @param action the action to set
     */
    public void setAction(int action)
    {
        this.action = action;
    }

    /**
     * @param articleType the articleType to set
     */
    public void setArticleType(int articleType)
    {
        this.articleType = articleType;
    }

    /**
     * @param objType the objType to set
     */
    public void setObjType(int objType)
    {
        this.objType = objType;
    }

    /**
     * @param publishState the publishState to set
     */
    public void setPublishState(int publishState)
    {
        this.publishState = publishState;
    }

    /**
     * @param sourceSystem the sourceSystem to set
     */
    public void setSourceSystem(String sourceSystem)
    {
        this.sourceSystem = sourceSystem;
    }

    /**
     * @param targetNode the targetNode to set
     */
    public void setTargetNode(String targetNode)
    {
        this.targetNode = targetNode;
    }

    /**
     * @return the userName
     */
    public String getUserName()
    {
        return userName;
    }

    /**
     * @param userName the userName to set
     */
    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    /**
     * @return the libType
     */
    public String getLibType()
    {
        return libType;
    }

    /**
     * @param libType
     *            the libType to set
     */
    public void setLibType(String libType)
    {
        this.libType = libType;
    }

    public int getTargetNodeId()
    {
        return targetNodeId;
    }

    public void setTargetNodeId(int targetNodeId)
    {
        this.targetNodeId = targetNodeId;
    }

    /**
	 * @return the relatedNode
	 */
	public String getRelatedNode()
	{
		return relatedNode;
	}

	/**
	 * @param relatedNode the relatedNode to set
	 */
	public void setRelatedNode(String relatedNode)
	{
		// Stored separately from Article.relatedNode; nothing here keeps the two equal.
		this.relatedNode = relatedNode;
	}


}
