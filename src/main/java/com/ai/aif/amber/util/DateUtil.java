/*
 * Converts timestamps between the display pattern yyyy-MM-dd HH:mm:ss and the compact pattern
 * yyyyMMddHHmmss, and formats the current time. Every conversion goes through transferDateFormat,
 * which builds new SimpleDateFormat objects on each call so no formatter is shared between
 * threads.
 */
package com.ai.aif.amber.util;

import com.ai.aif.amber.exception.AmberException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

public final class DateUtil {
	public static final String defaultTimeFormat = "yyyy-MM-dd HH:mm:ss";
	public static final String defaultOutputTimeFormat = "yyyyMMddHHmmss";

	private DateUtil() {
	}

	public static String toStringDate(String date) {
		return toStringDate(date, defaultTimeFormat);
	}

	/**
	 * Parses with the given format and always outputs the compact pattern; for example 2014/05/07
	 * with format yyyy/MM/dd gives 20140507000000.
	 */
	public static String toStringDate(String strDate, String format) {
		return transferDateFormat(strDate, format, defaultOutputTimeFormat);
	}

	public static String getSysDate() {
		SimpleDateFormat sdfOut = new SimpleDateFormat(defaultOutputTimeFormat);
		return sdfOut.format(new Date());
	}

	public static String getSysDate(String format) {
		SimpleDateFormat sdfOut = new SimpleDateFormat(format);
		return sdfOut.format(new Date());
	}

	/**
	 * 将 web 时间格式 转化为 数据库格式 如 2012-11-22 17:40:55 == > 20121122174055
	 * 
	 * @param strDate
	 */
	public static String web2db(String strDate) {
		return transferDateFormat(strDate, defaultTimeFormat, defaultOutputTimeFormat);
	}
	
	/**
	 * 将 数据库 时间格式 转化为 web 格式
	 * @param strDate 20140507174837 ---> 2014-05-07 17:48:37
	 */
	public static String db2web(String strDate) {
		return transferDateFormat(strDate, defaultOutputTimeFormat, defaultTimeFormat);
	}

	public static String transferDateFormat(String strDate, String srcFormat, String destFormat) {
		// Null or empty input yields an empty string instead of an exception; text that does not
		// parse is wrapped in AmberException.
		if (StringUtils.isEmpty(strDate)) return "";
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(srcFormat);
			Date date = sdf.parse(strDate);
			SimpleDateFormat sdfOut = new SimpleDateFormat(destFormat);
			return sdfOut.format(date);
		} catch (ParseException ex) {
			throw new AmberException("解析时间错误", ex);
		}
	}
}
