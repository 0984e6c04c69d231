package com.galvovex.enp.dataportal.model;

/**
 * 表示文章关联
 */

public class Associate
{
    /**
     * The ids are int here, while Article.articleid is long, so larger ids cannot be held.
     */
    private int articleid;
    private int assid;
    private double displayorder;

    /**
     * @return the articleid
     */
    public int getArticleid()
    {
        return articleid;
    }

    /**
     * @param articleid
     *            the articleid to set
     */
    public void setArticleid(int articleid)
    {
        this.articleid = articleid;
    }

    /**
     * @return the assid
     */
    public int getAssid()
    {
        return assid;
    }

    /**
     * @param assid
     *            the assid to set
     */
    public void setAssid(int assid)
    {
        this.assid = assid;
    }

    /**
     * @return the displayorder
     */
    public double getDisplayorder()
    {
        return displayorder;
    }

    /**
     * @param displayorder
     *            the displayorder to set
     */
    public void setDisplayorder(double displayorder)
    {
        this.displayorder = displayorder;
    }

    @Override
	public String toString()
    {
        // displayorder is left out of the text.
        return "articleid:" + articleid + "  assid:" + assid;
    }
}
