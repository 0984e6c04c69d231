/*
 * Carries one article's fields as parsed, including extra fields, attachments and its outline on
 * the page image. Collections are created on first add; getAttachments also creates its set on
 * read, but getExtraFieldList can return null. The outline is kept as fractional [x, y] points:
 * getPointListStr scales them by a PageInfo's image size into an XML area item, and appendPoly
 * grows the outline. New copies come from getArticlePrototype, which shallow-clones the shared
 * static instance art.
 */
package com.galvovex.enp.dataportal.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * 表示一篇电子报刊里面的文章
 */

//Article 对象
public class Article implements Cloneable
{
    /**
     * Public, static and mutable, so any change made to it shows up in every later copy from
     * getArticlePrototype.
     */
    public static Article art = new Article();
    private long articleid;
    private String docID;
    private String introTitle;
    private String subTitle;
    private String abstrt;
    private String attr;
    private int wordCount;
    private String hasTitlePic;
    private String importance;
    private String keyword;
    private int picCount;
    private String nsDate;//期日?
    private String source;//稿源
    private String author;
    private String editor;
    private String liability;//责任编辑
    private String title;
    private String linkTitle;
    private String relatedNode;   //关联stree
    private String relatedTitle;   //关联title
    private String url;
    private String multiattach;

    /**
     * @return the multiattach
     */
    public String getMultiattach()
    {
        return multiattach;
    }
    /**
     * @param multiattach the multiattach to set
     */
    public void setMultiattach(String multiattach)
    {
        this.multiattach = multiattach;
    }
    private String content;//文章正文
    private String sourceUrl;
    /**
     * Stays null until setExtraFieldList or addExtraField gives it a list.
     */
    private List extraFieldList;
    // 越狱标记
    private String JabbarMark = "";
    // 图注标记
    private String caption = "";
    /**
     * Stores the given list itself, so later addExtraField and removeExtraField calls change the
     * caller's list too.
     */
    public void setExtraFieldList(List extraFieldList)
    {
        this.extraFieldList = extraFieldList;
    }
    private String piclinks = "";
    /**
     * A LinkedHashSet when created here, which keeps attachments in insertion order.
     */
    private Set attachments;//文章的附件
    private double displayOrder;
    private long masterid;
    private int publishstate;
    private String loginname;
    private int istop = 1;// 默认设置成已审核

    /**
     * Each row is one point, where index 0 is x and index 1 is y as fractions of the page image's
     * width and height; only those two entries of a row are ever read.
     */
    private float[][] pageImgPoly;
    private String mimeFileName;
    private int articleType = 1;//文章类型
    @Override
	public String toString()
    {
        // Reflection prints every field, including the full content text.
        return ToStringBuilder.reflectionToString(this);
    }

    /**
     * @return the abstrt
     */
    public String getAbstrt()
    {
        return abstrt;
    }

    public String getAttr()
    {
        return attr;
    }

    /**
     * @return the author
     */
    public String getAuthor()
    {
        return author;
    }

    public String getContent()
    {
        return content;
    }

    public String getDocID()
    {
        return docID;
    }

    public String getImportance()
    {
        return importance;
    }

    public String getIntroTitle()
    {
        return introTitle;
    }

    public String getKeyword()
    {
        return keyword;
    }

    public String getNsDate()
    {
        return nsDate;
    }
    public String getSource()
    {
        return source;
    }

    /**
     * @return the sourceUrl
     */
    public String getSourceUrl()
    {
        return sourceUrl;
    }

    public String getSubTitle()
    {
        return subTitle;
    }

    public String getTitle()
    {
        return title;
    }

    /**
     * @return the url
     */
    public String getUrl()
    {
        return url;
    }

    public int getWordCount()
    {
        return wordCount;
    }

    public int getPicCount()
    {
        return picCount;
    }

    /**
     * @param abstrt the abstrt to set
     */
    public void setAbstrt(String abstrt)
    {
        this.abstrt = abstrt;
    }

    /**
     * @param attr the attr to set
     */
    public void setAttr(String attr)
    {
        this.attr = attr;
    }

    /**
     * @param author the author to set
     */
    public void setAuthor(String author)
    {
        this.author = author;
    }

    public void setContent(String content)
    {
        this.content = content;
    }

    /**
     * @param docID the docID to set
     */
    public void setDocID(String docID)
    {
        this.docID = docID;
    }

    /**
     * @param importance the importance to set
     */
    public void setImportance(String importance)
    {
        this.importance = importance;
    }

    /**
     * @param introTitle the introTitle to set
     */
    public void setIntroTitle(String introTitle)
    {
        this.introTitle = introTitle;
    }

    /**
     * @param keyword the keyword to set
     */
    public void setKeyword(String keyword)
    {
        this.keyword = keyword;
    }

    /**
     * @param nsDate the nsDate to set
     */
    public void setNsDate(String nsDate)
    {
        this.nsDate = nsDate;
    }

    public void setPicCount(int picCount)
    {
        this.picCount = picCount;
    }

    /**
     * @param source the source to set
     */
    public void setSource(String source)
    {
        this.source = source;
    }

    /**
     * @param sourceUrl the sourceUrl to set
     */
    public void setSourceUrl(String sourceUrl)
    {
        this.sourceUrl = sourceUrl;
    }

    /**
     * @param subTitle the subTitle to set
     */
    public void setSubTitle(String subTitle)
    {
        this.subTitle = subTitle;
    }

    /**
     * @param title the title to set
     */
    public void setTitle(String title)
    {
        this.title = title;
    }

    /**
     * @param url the url to set
     */
    public void setUrl(String url)
    {
        this.url = url;
    }

    /**
     * @param wordCount the wordCount to set
     */
    public void setWordCount(int wordCount)
    {
        this.wordCount = wordCount;
    }

    /**
     * 获得外加字段
     *
     * @return Returns the extraField.
     */
    public List getExtraFieldList()
    {
        // Can return null, unlike getAttachments.
        return extraFieldList;
    }

    public void addExtraField(ExtraField ef)
    {
        // Null fields are ignored rather than stored.
        if (ef == null)
        {
            return;
        }
        if (this.extraFieldList == null)
        {
            this.extraFieldList = new ArrayList();
        }

        this.extraFieldList.add(ef);
    }

    public void removeExtraField(String extraFieldName)
    {
        // Null or blank names and a missing list are ignored. The given name itself is not trimmed
        // before comparing.
        if ((extraFieldName == null) || (extraFieldName.trim().length() < 1) || (this.extraFieldList == null))
        {
            return;
        }

        // Runs from the end so that remove(i) does not shift the entries still to be checked;
        // every entry with that name is removed, not just the first.
        for (int i = this.extraFieldList.size() - 1; i >= 0; --i)
        {
            ExtraField ef = (ExtraField)this.extraFieldList.get(i);
            // Exact, case-sensitive equals on the stored name.
            if (ef.getName().equals(extraFieldName))
            {
                this.extraFieldList.remove(i);
            }
        }

    }

    public Set getAttachments()
    {
        // Never returns null: an empty set is created and kept on first read.
        if (attachments == null)
        {
            this.attachments = new LinkedHashSet();
        }
        return this.attachments;
    }

    /**
     * Accepts null; the next getAttachments then replaces it with an empty set.
     */
    public void setAttachments(Set attachments)
    {
        this.attachments = attachments;
    }

    /**
     * 添加一个附件
     *
     * @param attache
     *            - 附件对象
     */
    public void addAttachment(Attachment attache)
    {
        if (this.attachments == null)
        {
            this.attachments = new LinkedHashSet();
        }

        // A duplicate by equals is dropped and keeps its first position.
        this.attachments.add(attache);
    }

    public int getArticleType()
    {
        return articleType;
    }

    public void setArticleType(int articleType)
    {
        this.articleType = articleType;
    }

    public float[][] getPageImgPoly()
    {
        return pageImgPoly;
    }

    public void setPageImgPoly(float[][] pageImgPoly)
    {
        this.pageImgPoly = pageImgPoly;
    }

    public String getMimeFileName()
    {
        return mimeFileName;
    }

    public void setMimeFileName(String mimeFileName)
    {
        this.mimeFileName = mimeFileName;
    }

    /**
     * @return the articleid
     */
    public long getArticleid()
    {
        return articleid;
    }

    /**
     * @param articleid
     *            the articleid to set
     */
    public void setArticleid(long articleid)
    {
        this.articleid = articleid;
    }

    /**
     * @return the displayOrder
     */
    public double getDisplayOrder()
    {
        return displayOrder;
    }

    /**
     * @param displayOrder
     *            the displayOrder to set
     */
    public void setDisplayOrder(double displayOrder)
    {
        this.displayOrder = displayOrder;
    }

    /**
     * @return the publishstate
     */
    public int getPublishstate()
    {
        return publishstate;
    }

    /**
     * @param publishstate
     *            the publishstate to set
     */
    public void setPublishstate(int publishstate)
    {
        this.publishstate = publishstate;
    }

    public String getPointListStr(PageInfo pageinfo)
    {
        // With no page, an empty string is returned instead of an item.
        if (pageinfo == null)
        {
            return "";
        }
        String sResult = "";
        int width = pageinfo.getPageImgWidth();
        int heiht = pageinfo.getPageImgHeight();
        // Builds "x,y," for each point, e.g. point (0.5, 0.25) on an 800 by 1000 image gives
        // "400,250,". The int cast truncates toward zero, so 0.9999 of 800 gives 799.
        String tempStr = "";
        // 按版面图尺寸把相对坐标换算成像素坐标,以逗号分隔
        for (int i = 0; i < pageImgPoly.length; i++)
        {
            tempStr += ((int)(pageImgPoly[i][0] * width)) + ","
                + ((int)(pageImgPoly[i][1] * heiht)) + ",";
        }
        // Drops the trailing comma; with no points the string stays empty and COORDS is "".
        if (tempStr.trim().length() > 0)
        {
            tempStr = tempStr.substring(0, tempStr.length() - 1);
        }
        // Yields for example <ITEM><ID>7</ID><MASTERID>12</MASTERID><AREA SHAPE="POLY"
        // COORDS="400,250"/></ITEM>, taking the ID from articleid and MASTERID from the page's id,
        // not from masterid.
        sResult = "<ITEM>" + "<ID>" + articleid + "</ID>" + "<MASTERID>"
        + pageinfo.getPageId() + "</MASTERID>"
        + "<AREA SHAPE=\"POLY\" " + "COORDS=\"" + tempStr
        + "\"/></ITEM>";

        return sResult;
    }

    public long getMasterid()
    {
        return masterid;
    }

    public int getIstop()
    {
        return istop;
    }

    public void setMasterid(long masterid)
    {
        this.masterid = masterid;
    }

    /**
     * istop starts at 1, so it needs a call here only to change that default.
     */
    public void setIstop(int istop)
    {
        this.istop = istop;
    }

    public void appendPoly(float[][] attPoly)
    {
        // The result has one row per point of both arrays, e.g. 3 existing and 2 new points give 5
        // rows in that order. A fresh array replaces the field, and neither input array is
        // changed.
        float[][] newPoly = new float[pageImgPoly.length + attPoly.length][2];
        for (int i = 0; i < pageImgPoly.length; i++)
        {
            newPoly[i][0] = pageImgPoly[i][0];
            newPoly[i][1] = pageImgPoly[i][1];
        }
        for (int i = 0; i < attPoly.length; i++)
        {
            newPoly[pageImgPoly.length + i][0] = attPoly[i][0];
            newPoly[pageImgPoly.length + i][1] = attPoly[i][1];
        }
        this.pageImgPoly = newPoly;
    }

    public String getPiclinks()
    {
        return piclinks;
    }

    public void setPiclinks(String piclinks)
    {
        this.piclinks = piclinks;
    }

    public String getLoginname()
    {
        return loginname;
    }

    public String getHasTitlePic()
    {
        return hasTitlePic;
    }

    public void setLoginname(String loginname)
    {
        this.loginname = loginname;
    }

    public void setHasTitlePic(String hasTitlePic)
    {
        this.hasTitlePic = hasTitlePic;
    }

    public String getJabbarMark()
    {
        return JabbarMark;
    }

    public void setJabbarMark(String jabbarMark)
    {
        // Assigns the capitalised field JabbarMark, which starts as "" rather than null.
        JabbarMark = jabbarMark;
    }

    public String getCaption()
    {
        return caption;
    }

    public void setCaption(String caption)
    {
        this.caption = caption;
    }

    public String getEditor()
    {
        return editor;
    }

    public void setEditor(String editor)
    {
        this.editor = editor;
    }

    public String getLiability()
    {
        return liability;
    }

    public void setLiability(String liability)
    {
        this.liability = liability;
    }

    public String getLinkTitle()
    {
        return linkTitle;
    }

    public void setLinkTitle(String linkTitle)
    {
        this.linkTitle = linkTitle;
    }

    public String getRelatedTitle()
    {
        return relatedTitle;
    }

    public void setRelatedTitle(String relatedTitle)
    {
        this.relatedTitle = relatedTitle;
    }

    /**
     * @param relatedNode the relatedNode to set
     */
    public void setRelatedNode(String relatedNode)
    {
        this.relatedNode = relatedNode;
    }

    /**
     * @return the relatedNode
     */
    public String getRelatedNode()
    {
        return relatedNode;
    }

    /**
     * Object.clone copies fields shallowly, so a clone shares the attachment set, extra field list
     * and poly array with its source.
     */
    protected Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    // 获取
    public Article getArticlePrototype()
    {
        try
        {
            // Clones the static art, not this instance, so the result has art's current field
            // values whatever object it is called on. Article implements Cloneable, so the
            // fallback to a new Article is taken only if clone throws.
            return (Article)Article.art.clone();
        }
        catch (CloneNotSupportedException e)
        {
            return new Article();
        }
    }

}
