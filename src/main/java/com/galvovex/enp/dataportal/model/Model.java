/*
 * Parsed-data contract: exposes the article set and releases held contents.
 */
package com.galvovex.enp.dataportal.model;

import java.util.Set;

/**
 * Model接口用于构造数据类,由解析器产生
 */

public interface Model
{
    public abstract void close();
    
    public abstract Set getArticles();
}
