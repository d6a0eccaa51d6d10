/*
 * Table name and column-key constants for TEMPL records: file, URI, host, name, download, rotation
 * and page settings.
 */
package cn.ps1.xcell.entity;

/**
 * 表格模板表
 */
public class Templ {
	public static final String TABLE = "TEMPL";

	public static final String FILE = "templFile";
	public static final String URI = "templUri";
	public static final String HOST = "templHost";
	public static final String NAME = "templName";
	public static final String DOWN = "templDown";
	public static final String ROTATE = "templRotate";
	public static final String PAGE = "templPage";
}
