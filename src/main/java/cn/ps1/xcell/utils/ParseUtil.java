/*
 * Formats cell values through an optional function expression such as TOMONEY('-') or
 * TODATE('yyyyMMdd','yyyy/MM'). The record list, set before use, feeds TOSUM, which totals one
 * column over all records.
 */
package cn.ps1.xcell.utils;

import cn.ps1.aolai.service.UtilsService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class ParseUtil {

	private List<Map<String, String>> record;
	private Map<String, String> sumValues = new HashMap<>();

	UtilsService utils = new UtilsService();

	public ParseUtil() {
	}

	public ParseUtil(List<Map<String, String>> record) {
		this.setRecord(record);
	}

	public void setRecord(List<Map<String, String>> record) {
		this.record = record;
	}

	/**
	 * keys[len], when present, holds this value's expression; otherwise the String.valueOf text is
	 * returned, so null becomes "null".
	 */
	public String parse(Object objVal, String[] keys, int len) {
		String val = String.valueOf(objVal);
		if (keys.length > len) {
			val = parseByExpr(val, keys[len]);
		}
		return val;
	}

	/**
	 * The name before "(" is matched case-insensitively. The text up to the first ")" has its
	 * quotes removed and is split on commas, so "commaFmt(3,'-')" gives COMMAFMT with ["3","-"].
	 * An unknown name leaves val unchanged, and on an error the trace is printed and val is
	 * returned as it stood.
	 */
	public String parseByExpr(String val, String expr) {
		// 函数内所有参数都是字符串。多多个参数时，以 , 分割
		String[] arr = expr.split("\\(");
		String func = arr[0].trim().toUpperCase();
		String args = ")".equals(arr[1]) ? "" : arr[1].split("\\)")[0].trim();
		arr = Pattern.compile("['\"]").matcher(args).replaceAll("").split(",");
		try {
			if ("TODATE".equals(func)) {
				// A six-digit month such as 202403 gets day 01 so it parses as yyyyMMdd.
				if (val != null && val.length() == 6)
					val += "01";
				if (arr.length > 1) {
					val = toDate(val, arr[0], arr[1]);
				} else {
					val = toDate(val, arr[0]);
				}
			} else if ("TOMONEY".equals(func)) {
				val = toMoney(val, arr[0]);
			} else if ("COMMAFMT".equals(func)) {
				double d = Double.parseDouble(val);
				if (arr.length > 1) {
					val = commaFmt(d, Integer.parseInt(arr[0]), arr[1]);
				} else {
					val = commaFmt(d, Integer.parseInt(arr[0]));
				}
			} else if ("TOYUAN".equals(func)) {
				val = toYuan(val, arr[0]);
			} else if ("TORMB".equals(func)) {
				val = toRmb(val);
			} else if ("TOCENT".equals(func)) {
				val = toCent(val);
			} else if ("TOSUM".equals(func)) {
				// 汇总
				val = toSum(val, arr[0]);
			} else if ("IFZERO".equals(func)) {
				val = ifZero(val, arr[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return val;
	}

	// 日期转换
	private String toDate(String val, String toPattern) {
		if (toPattern.length() == 0) {
			toPattern = "yyyy-MM-dd";
		}
		return utils.timeFormat(val, "yyyyMMdd", toPattern);
	}

	// 日期转换
	private String toDate(String val, String from, String toPattern) {
		return utils.timeFormat(val, from, toPattern);
	}

	private String toMoney(String val, String zero) {
		// zero 指定为零时的显示
		return commaFmt(Double.parseDouble(val), 2, zero);

	}

	private String commaFmt(double val, int bit) {
		return commaFmt(val, bit, "");
	}

	/**
	 * bit sets the fixed decimals: 2 builds "#,##0.00", so 1234.5 gives "1,234.50", while exactly
	 * zero returns the zero text instead.
	 */
	private String commaFmt(double val, int bit, String zero) {
		// zero 指定为零时的显示
		if (val == 0)
			return zero;
		String s = "#,##0";
		if (bit > 0) {
			s += ".";
			for (int i = 0; i < bit; i++) {
				s += "0";
			}
		}
		return new DecimalFormat(s).format(val);

	}

	/**
	 * Reads val as cents: 123456 gives "1,234.56".
	 */
	private String toYuan(String val, String zero) {
		double d = Double.parseDouble(val) / 100;
		return commaFmt(d, 2, zero);
	}

	private String toRmb(String val) {
		return utils.toRmb(val);
	}

	/**
	 * Strips the thousands commas and rounds half up to whole cents: "1,234.565" becomes 123456.5,
	 * then "123457".
	 */
	private String toCent(String val) {
		// 将元 转换成 分
		// 穿过来的必须是文本. 数字会丢失精度
		BigDecimal yuan = new BigDecimal(Pattern.compile("\\,").matcher(val).replaceAll(""));
		return yuan.movePointRight(2).setScale(0, RoundingMode.HALF_UP).toPlainString();
	}

	/**
	 * Adds the column over every record as doubles, so the record list must be set and each value
	 * must be numeric; 10 and 20 give "30.0".
	 */
	private String toSum(String val, String col) {
		double d = 0;
		if (!sumValues.containsKey(col)) {
			for (int i = 0; i < record.size(); i++) {
				String s = String.valueOf(record.get(i).get(col));
				d += Double.parseDouble(s);
			}
			return String.valueOf(d);
		}
		return sumValues.get(col);
	}

	/**
	 * Only null or the exact text "0" is replaced; "0.00" is kept.
	 */
	private String ifZero(String val, String zero) {
		if (val == null || "0".equals(val)) {
			return zero;
		}
		return val;
	}
}
