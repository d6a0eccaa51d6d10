/*
 * Table and column-key constants for SPACE, which holds each app and company's quota and remaining
 * free space.
 */
package cn.ps1.xcell.entity;

/**
 * 空间注册表
 */
public class Space {
	public static final String TABLE = "SPACE";

	public static final String APP = "spaceApp";
	public static final String COMP = "spaceComp";
	public static final String QUOTA = "spaceQuota";
	public static final String FREE = "spaceFree";
}
