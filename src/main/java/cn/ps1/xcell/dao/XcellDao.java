/*
 * MyBatis mapper whose getTemplInfo binds the condition map as "map" and the user as "user".
 */
package cn.ps1.xcell.dao;

import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface XcellDao {
	public Map<String, String> getTemplInfo(@Param("map") Map<String, Object> where, @Param("user") Map<String, String> user);
}
