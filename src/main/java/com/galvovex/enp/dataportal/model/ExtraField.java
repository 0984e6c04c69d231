/*
 * A name/value pair for an article's extra field. Both values are set once in the constructor, and
 * the name is exposed through getName.
 */
package com.galvovex.enp.dataportal.model;

/**
 * 稿件的扩展字段
 */
public class ExtraField
{
    private String name;
    private String value;

    public ExtraField(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }
}
