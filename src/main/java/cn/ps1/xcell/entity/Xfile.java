/*
 * Table and column-key constants for XFILE records. QuotaService uses them as keys in the
 * parameter maps it passes to insert, find, update and delete. The APP, COMP, DATE, ID and TYPE
 * values also decide where a stored file sits on disk and what it is called.
 */
package cn.ps1.xcell.entity;

/**
 * 文件表
 */
public class Xfile {
	public static final String TABLE = "XFILE";

	public static final String ID = "xfileId";
	public static final String APP = "xfileApp";
	public static final String USER = "xfileUser";
	public static final String COMP = "xfileComp";
	public static final String DATE = "xfileDate";
	public static final String NAME = "xfileName";
	public static final String SIZE = "xfileSize";
	public static final String FLAG = "xfileFlag";
	public static final String CODE = "xfileCode";
	public static final String TYPE = "xfileType";
	public static final String ORGN = "xfileOrigin";
	public static final String STATE = "xfileState";
}
