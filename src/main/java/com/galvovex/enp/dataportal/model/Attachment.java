/*
 * Describes one attachment of an article: its names, storage and web paths, base64 content,
 * caption, extension, checksum, position type, dimensions, and whether its content is read from
 * the manuscript. A public static prototype is shallow-cloned by getAttachmentPrototype, so new
 * attachments start from the prototype's current field values. length, height and width have
 * setters only.
 */
package com.galvovex.enp.dataportal.model;

/**
 * 稿件的附件
 */
public class Attachment implements Cloneable
{
    /**
     * 原型, 由getAttachmentPrototype复制
     */
    public static Attachment att = new Attachment();
    //稿件中的附件文件名
    private String fileName;
    //存入CMS后的文件名
    private String newfilename;
    //存入CMS后的访问路径
    private String filePath;
    //附件的网络路径
    private String fileWebPath;
    //base64编码的附件内容
    private String filecode;
    //附件说明
    private String caption;
    //扩展名,不带点
    private String ext;
    private String md5;
    //附件所在的路径
    private String attpath;
    //附件位置: 1-正文中引用
    private int type;
    private int length;
    private int height;
    private int width;
    //是否从稿件中读取附件内容, 正文中的网络图片为false
    private boolean isreadcode = true;

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public String getNewfilename()
    {
        return newfilename;
    }

    public void setNewfilename(String newfilename)
    {
        this.newfilename = newfilename;
    }

    public String getFilePath()
    {
        return filePath;
    }

    public void setFilePath(String filePath)
    {
        this.filePath = filePath;
    }

    public String getFileWebPath()
    {
        return fileWebPath;
    }

    public void setFileWebPath(String fileWebPath)
    {
        this.fileWebPath = fileWebPath;
    }

    public String getFilecode()
    {
        return filecode;
    }

    public void setFilecode(String filecode)
    {
        this.filecode = filecode;
    }

    public String getCaption()
    {
        return caption;
    }

    public void setCaption(String caption)
    {
        this.caption = caption;
    }

    public String getExt()
    {
        return ext;
    }

    public void setExt(String ext)
    {
        this.ext = ext;
    }

    public String getMd5()
    {
        return md5;
    }

    public void setMd5(String md5)
    {
        this.md5 = md5;
    }

    public String getAttpath()
    {
        return attpath;
    }

    public void setAttpath(String attpath)
    {
        this.attpath = attpath;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public void setLength(int length)
    {
        this.length = length;
    }

    public void setHeight(int height)
    {
        this.height = height;
    }

    public void setWidth(int width)
    {
        this.width = width;
    }

    public boolean isIsreadcode()
    {
        return isreadcode;
    }

    public void setIsreadcode(boolean isreadcode)
    {
        this.isreadcode = isreadcode;
    }

    /**
     * Object.clone makes a field-by-field copy. Every field is a String or a primitive, so a copy
     * shares nothing that can be changed through the original.
     */
    protected Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    /**
     * Reads only the static prototype, not this instance. If cloning fails, a default-initialised
     * Attachment is returned instead of a copy of the prototype's values.
     */
    public Attachment getAttachmentPrototype()
    {
        try
        {
            return (Attachment)Attachment.att.clone();
        }
        catch (CloneNotSupportedException e)
        {
            return new Attachment();
        }
    }
}
