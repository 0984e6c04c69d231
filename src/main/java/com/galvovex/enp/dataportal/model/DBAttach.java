/*
 * Holds an attachment row already saved in the database: its numeric ID, its file path and its
 * MD5. Only fileName has a getter in this class.
 */
package com.galvovex.enp.dataportal.model;

/**
 * 数据库中已保存的附件
 */
public class DBAttach
{
    private long attID;
    //附件路径, 如/data/attachement/...
    private String fileName;
    private String md5;

    public void setAttID(long attID)
    {
        this.attID = attID;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public void setMd5(String md5)
    {
        this.md5 = md5;
    }
}
