/*
 * Reads a child element's text or an attribute from a dom4j Element by name, optionally parsing it
 * as an int or a double. Lookup and parse failures become DataPortalNotSonException with a message
 * that names the node. The int and double readers go through getSonValuebyname first, so a missing
 * child and a non-numeric value give different messages.
 */
package com.galvovex.enp.dataportal.util;

import com.galvovex.enp.dataportal.exception.DataPortalNotSonException;

import org.dom4j.Element;

public class XMLDom4jUtil
{

	/**
	 * 读取某个节点的值
	 * 
	 * @param element
	 * @param name
	 * @return
	 * @throws DataPortalNotSonException
	 */
	public static String getSonValuebyname(Element element, String name) throws DataPortalNotSonException
	{
		String retu = "";
		try
		{
			Element son = element.element(name);
			// A missing child makes son null, so getData throws; non-String data fails the cast.
			// Both are RuntimeExceptions and both land in the catch below.
			retu = (String) son.getData();
		}
		catch (RuntimeException e)
		{
			throw new DataPortalNotSonException("没有" + name + "节点");
		}
		return retu;
	}

	public static String getAttributeValuebyname(Element element, String name) throws DataPortalNotSonException
	{
		String attribute = null;
		try
		{
			// An absent attribute does not throw here. It simply returns null.
			attribute = element.attributeValue(name);
		}
		catch (RuntimeException e)
		{
			throw new DataPortalNotSonException("没有" + name + "节点");
		}
		return attribute;
	}

	public static int getAttributeValueIntbyname(Element element, String name) throws DataPortalNotSonException
	{
		String attribute = null;
		try
		{
			attribute = element.attributeValue(name);
			// A missing attribute passes null to parseInt, which throws NumberFormatException. Any
			// non-numeric value does the same, so both get the not-found message.
			return Integer.parseInt(attribute);
		}
		catch (RuntimeException e)
		{
			throw new DataPortalNotSonException("没有" + name + "节点");
		}
	}

	/**
	 * 读取某个节点的值，并且将这值转换为整型
	 * 
	 * @param element
	 * @param name
	 * @return
	 * @throws DataPortalNotSonException
	 */
	public static int getSonValueIntbyname(Element element, String name) throws DataPortalNotSonException
	{
		String temp = null;
		try
		{
			temp = getSonValuebyname(element, name);
			// The child's text is not trimmed before parsing, so " 12 " fails while "12" gives 12.
			return Integer.parseInt(temp);
		}
		catch (NumberFormatException e)
		{
			throw new DataPortalNotSonException(name + "节点输入的不是整型:" + temp);
		}
		catch (DataPortalNotSonException e)
		{
			// The lookup's exception is replaced with one carrying the same not-found text.
			throw new DataPortalNotSonException("没有" + name + "节点");
		}
	}

	/**
	 * 读取某个节点的值，并且将这值转换为double型
	 * 
	 * @param element
	 * @param name
	 * @return
	 * @throws DataPortalNotSonException
	 */
	public static double getSonValueDoublebyname(Element element, String name) throws DataPortalNotSonException
	{
		String temp = null;
		try
		{
			temp = getSonValuebyname(element, name);
			return StringValueUtils.getDouble(temp);
		}
		catch (NumberFormatException e)
		{
			throw new DataPortalNotSonException(name + "节点输入的不是double:【" + temp + "】");
		}
		catch (DataPortalNotSonException e)
		{
			// Rethrown unchanged, so the caller sees the lookup's own message.
			throw e;
		}
	}

}
