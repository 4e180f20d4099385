/*
 * Loads XML assets into DataItem trees and maps resource names to ids by reflection on the
 * generated R classes. getDataFromXml opens an asset, parses it with DOM and wraps the root
 * element; any failure prints a stack trace and yields null. The getString variants turn a
 * resource name into text and return an empty string when the name is unknown.
 */
package com.telronor.util;

import android.content.Context;
import android.content.res.AssetManager;

import com.telronor.appreward.DataCenter;
import com.telronor.appreward.R;
import com.telronor.appreward.Util;

import java.io.InputStream;
import java.lang.reflect.Field;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ResourceUtil {

	
	public static Element getXmlFileDomElement(Context ctx, String name) {
		AssetManager am = ctx.getAssets();
		Element root = null;
		try (InputStream stream = am.open(name)) {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(stream);
			root = doc.getDocumentElement();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return root;
	}
	
	/**
	 * Reads the static int field named name from class c; any failure, such as no such field, logs
	 * and returns -1, which the callers treat as not found.
	 */
	public static int getResId(String name, Class<?> c) {
		try {
			Field idField = c.getDeclaredField(name);
			return idField.getInt(idField);
		} catch (Exception e) {
			Util.log("error getting resid: " + name);
			e.printStackTrace();
			return -1;
		}
	}
	public static int getResStrId(String name) {return getResId(name, R.string.class);}
	public static int getResDrawableId(String name) {return getResId(name, R.drawable.class);}
	public static String getString(Context ctx, String str) {
		int id = getResStrId(str);
		return id == -1 ? "" : ctx.getString(id);
	}
	public static String getString(String str) {
		// An empty name returns early, so an unset attribute read through DataItem.getAttrResStr
		// yields an empty string without logging a lookup error.
		if (str.equals("")) return "";
		int id = getResStrId(str);
		// Relies on the context held by the DataCenter singleton being set before this call.
		return id == -1 ? "" : DataCenter.inst().mCtx.getString(id);
	}
	public static DataItem getDataFromXml(Context ctx, String name) {
		Element elem = getXmlFileDomElement(ctx, name);
		return elem == null ? null : new DataItem(elem);
	}

}
