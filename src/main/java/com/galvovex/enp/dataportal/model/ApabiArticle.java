/*
 * A plain data holder for one dynamically published item: private fields exposed through
 * accessors, plus an ordered set of attachments. Most fields are Strings, including prices,
 * createTime, issuedDate and realISBN, so no parsing or validation happens here. The int fields
 * contentNum, masterID, newsType and releaselibID stay 0 until they are set. Attachments are
 * appended one at a time through addAttachment and read back as the live set.
 */
package com.galvovex.enp.dataportal.model;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 动态发布的一篇稿件(书目), 由DynamicArticleParser产生.
 * DynamicArticleStorer把每个字段按字段名写入releaselib的同名列, 所以字段即列, 不可随意增减
 */
public class ApabiArticle
{
    //摘要,存入abstract字段
    private String abstra;
    private String alternativeTitle;
    private String apabiClass;
    private String author;
    //目录
    private String catalog;
    private String cebprice;
    private String classCode;
    private String content;
    /**
     * An int, so it reads 0 when the parser never sets it.
     */
    private int contentNum;
    private String contributor;
    private String contributorType;
    //yyyy-MM-dd HH:mm:ss
    private String createTime;
    private String creator;
    private String creatorType;
    private String editionNote;
    private String editionOrder;
    private String editor;
    private String foreignPrice;
    //书号,hasJabbar为1时按它排重
    private String identifier;
    /**
     * The field name begins with two capitals, so its accessors are getIDType/setIDType and the
     * JavaBeans property name stays "IDType".
     */
    private String IDType;
    private String illustration;
    private String issuedDate;
    private String keyword;
    private String language;
    //所在栏目
    private int masterID;
    /**
     * An int with default 0 when unset.
     */
    private int newsType;
    private String notes;
    private String paperPrice;
    private String place;
    private String pressOrder;
    private String price;
    private String publisher;
    private String realISBN;
    private String reditor;
    private String relation;
    private String relationType;
    //发布库中的主键
    private int releaselibID;
    private String subject;
    private String title;
    private String type;
    /**
     * LinkedHashSet keeps insertion order and drops an attachment that is already present by
     * equals. Attachment as shown does not override equals, so two distinct objects describing the
     * same file are both kept.
     */
    private Set attachments = new LinkedHashSet();

    public String getAbstra()
    {
        return abstra;
    }

    public void setAbstra(String abstra)
    {
        this.abstra = abstra;
    }

    public String getAlternativeTitle()
    {
        return alternativeTitle;
    }

    public void setAlternativeTitle(String alternativeTitle)
    {
        this.alternativeTitle = alternativeTitle;
    }

    public String getApabiClass()
    {
        return apabiClass;
    }

    public void setApabiClass(String apabiClass)
    {
        this.apabiClass = apabiClass;
    }

    public String getAuthor()
    {
        return author;
    }

    public void setAuthor(String author)
    {
        this.author = author;
    }

    public String getCatalog()
    {
        return catalog;
    }

    public void setCatalog(String catalog)
    {
        this.catalog = catalog;
    }

    public String getCebprice()
    {
        return cebprice;
    }

    public void setCebprice(String cebprice)
    {
        this.cebprice = cebprice;
    }

    public String getClassCode()
    {
        return classCode;
    }

    public void setClassCode(String classCode)
    {
        this.classCode = classCode;
    }

    public String getContent()
    {
        return content;
    }

    public void setContent(String content)
    {
        this.content = content;
    }

    public int getContentNum()
    {
        return contentNum;
    }

    public void setContentNum(int contentNum)
    {
        this.contentNum = contentNum;
    }

    public String getContributor()
    {
        return contributor;
    }

    public void setContributor(String contributor)
    {
        this.contributor = contributor;
    }

    public String getContributorType()
    {
        return contributorType;
    }

    public void setContributorType(String contributorType)
    {
        this.contributorType = contributorType;
    }

    public String getCreateTime()
    {
        return createTime;
    }

    public void setCreateTime(String createTime)
    {
        this.createTime = createTime;
    }

    public String getCreator()
    {
        return creator;
    }

    public void setCreator(String creator)
    {
        this.creator = creator;
    }

    public String getCreatorType()
    {
        return creatorType;
    }

    public void setCreatorType(String creatorType)
    {
        this.creatorType = creatorType;
    }

    public String getEditionNote()
    {
        return editionNote;
    }

    public void setEditionNote(String editionNote)
    {
        this.editionNote = editionNote;
    }

    public String getEditionOrder()
    {
        return editionOrder;
    }

    public void setEditionOrder(String editionOrder)
    {
        this.editionOrder = editionOrder;
    }

    public String getEditor()
    {
        return editor;
    }

    public void setEditor(String editor)
    {
        this.editor = editor;
    }

    public String getForeignPrice()
    {
        return foreignPrice;
    }

    public void setForeignPrice(String foreignPrice)
    {
        this.foreignPrice = foreignPrice;
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public void setIdentifier(String identifier)
    {
        this.identifier = identifier;
    }

    public String getIDType()
    {
        return IDType;
    }

    public void setIDType(String IDType)
    {
        this.IDType = IDType;
    }

    public String getIllustration()
    {
        return illustration;
    }

    public void setIllustration(String illustration)
    {
        this.illustration = illustration;
    }

    public String getIssuedDate()
    {
        return issuedDate;
    }

    public void setIssuedDate(String issuedDate)
    {
        this.issuedDate = issuedDate;
    }

    public String getKeyword()
    {
        return keyword;
    }

    public void setKeyword(String keyword)
    {
        this.keyword = keyword;
    }

    public String getLanguage()
    {
        return language;
    }

    public void setLanguage(String language)
    {
        this.language = language;
    }

    public int getMasterID()
    {
        return masterID;
    }

    public void setMasterID(int masterID)
    {
        this.masterID = masterID;
    }

    public int getNewsType()
    {
        return newsType;
    }

    public void setNewsType(int newsType)
    {
        this.newsType = newsType;
    }

    public String getNotes()
    {
        return notes;
    }

    public void setNotes(String notes)
    {
        this.notes = notes;
    }

    public String getPaperPrice()
    {
        return paperPrice;
    }

    public void setPaperPrice(String paperPrice)
    {
        this.paperPrice = paperPrice;
    }

    public String getPlace()
    {
        return place;
    }

    public void setPlace(String place)
    {
        this.place = place;
    }

    public String getPressOrder()
    {
        return pressOrder;
    }

    public void setPressOrder(String pressOrder)
    {
        this.pressOrder = pressOrder;
    }

    public String getPrice()
    {
        return price;
    }

    public void setPrice(String price)
    {
        this.price = price;
    }

    public void setPublisher(String publisher)
    {
        this.publisher = publisher;
    }

    public String getRealISBN()
    {
        return realISBN;
    }

    public void setRealISBN(String realISBN)
    {
        this.realISBN = realISBN;
    }

    public String getReditor()
    {
        return reditor;
    }

    public void setReditor(String reditor)
    {
        this.reditor = reditor;
    }

    public String getRelation()
    {
        return relation;
    }

    public void setRelation(String relation)
    {
        this.relation = relation;
    }

    public String getRelationType()
    {
        return relationType;
    }

    public void setRelationType(String relationType)
    {
        this.relationType = relationType;
    }

    public int getReleaselibID()
    {
        return releaselibID;
    }

    public void setReleaselibID(int releaselibID)
    {
        this.releaselibID = releaselibID;
    }

    public String getSubject()
    {
        return subject;
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    /**
     * Returns the live set, not a copy, so adding or removing through it changes this article;
     * EnpXmlImporter.getAttachements reads it this way.
     */
    public Set getAttachments()
    {
        return attachments;
    }

    /**
     * The new attachment goes to the end of the iteration order unless the same object is already
     * in the set.
     */
    public void addAttachment(Attachment attachment)
    {
        attachments.add(attachment);
    }
}
