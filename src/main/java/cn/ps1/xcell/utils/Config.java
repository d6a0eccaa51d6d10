/*
 * Holds xcell settings with built-in defaults and loads overrides from ConfUtil under the "xcell."
 * prefix the first time any getter runs. A key whose configured value is empty keeps its default.
 * IS_INIT becomes true once any one key has a value, and after that nothing is reloaded; while no
 * key has a value, each call looks all keys up again.
 */
package cn.ps1.xcell.utils;

import cn.ps1.aolai.utils.ConfUtil;

import java.util.HashMap;
import java.util.Map;

public class Config {
	private static String MAXSIZE = "maxSize";
	private static String FILETYPE = "fileType";
	private static String FONTPATH = "fontPath";
	private static String FILEPATH = "filePath";
	private static String FOOTER1 = "footer1";
	private static String FOOTER2 = "footer2";
	private static String TEMPL = "templ";
	private static String FILEFREE = "fileFree";
	private static boolean IS_INIT = false;

	private static Map<String, String> GCONF = new HashMap<>();

	static {
		GCONF.put(MAXSIZE, "10M");
		GCONF.put(FILETYPE, "");
		GCONF.put(FONTPATH, "");
		GCONF.put(FILEPATH, "");
		GCONF.put(FOOTER1, "第 {} 页 /共");
		GCONF.put(FOOTER2, " {} 页");
		GCONF.put(TEMPL, "");
		GCONF.put(FILEFREE, "");
	}

	private static String get(String key) {
		if(!IS_INIT) {
			String xk = "xcell.";
			String cnf="";
			for(String k:GCONF.keySet()) {
				cnf = ConfUtil.getConf(xk+k);
				if(cnf.length()==0) {
					// 无需全部初始化。只要有一个初始化，所有就全部初始化了
					continue;
				}				
				GCONF.put(k, cnf);
				IS_INIT = true;
			}
		}
		return GCONF.get(key);
	}

	public static boolean isFileFree() {
		return get(FILEFREE).length()>0;
	}
	
	public static String maxSize() {
		return get(MAXSIZE);
	}

	public static String fileType() {
		return get(FILETYPE);
	}

	/**
	 * The prefix and file name are joined with no separator, e.g. /opt/fonts/ and arial.ttf give
	 * /opt/fonts/arial.ttf.
	 */
	public static String fontPath(String fileName) {
		return get(FONTPATH) + fileName;
	}

	public static String filePath(String fileName) {
		return get(FILEPATH) + fileName;
	}

	/**
	 * Replaces each "{}", with any spaces inside the braces, by the page number; footer2(5) on the
	 * default " {} 页" gives " 5 页".
	 */
	public static String footer1(int pageNo) {
		return get(FOOTER1).replaceAll("\\{ *\\}", String.valueOf(pageNo));
	}

	public static String footer2(int pageNo) {
		return get(FOOTER2).replaceAll("\\{ *\\}", String.valueOf(pageNo));
	}

	public static String templ(String fileName) {
		return get(TEMPL) + fileName;
	}
}
