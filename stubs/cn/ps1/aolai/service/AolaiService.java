package cn.ps1.aolai.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.rowset.SqlRowSetMetaData;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the framework's generic data layer (the framework is not published here), over
 * JDBC: a map's keys are the table's column names; keys that aren't columns are left out, and
 * values always go in as parameters and come back as strings.
 */
@Service
public class AolaiService {
	private final Map<String, List<String>> columns = new ConcurrentHashMap<>();
	private JdbcTemplate jdbc;
	@Autowired
	private UtilsService utils;

	@Autowired
	public void setDataSource(DataSource dataSource) {
		jdbc = new JdbcTemplate(dataSource);
	}

	private List<String> columns(String table) {
		return columns.computeIfAbsent(table, t -> {
			SqlRowSetMetaData meta = jdbc.queryForRowSet("SELECT * FROM " + t + " WHERE 1 = 0").getMetaData();
			List<String> list = new ArrayList<>();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				list.add(meta.getColumnLabel(i));
			}
			return list;
		});
	}

	/** The map's entries whose keys are columns of the table. */
	private Map<String, Object> fields(String table, Map<String, ?> map) {
		Map<String, Object> fields = new LinkedHashMap<>();
		for (String col : columns(table)) {
			if (map != null && map.containsKey(col)) {
				Object val = map.get(col);
				fields.put(col, val == null ? null : String.valueOf(val));
			}
		}
		return fields;
	}

	/** " WHERE a = ? AND b = ?" for those fields, their values added to args. */
	private String where(Map<String, Object> where, List<Object> args) {
		StringBuilder sql = new StringBuilder();
		for (Map.Entry<String, Object> e : where.entrySet()) {
			sql.append(sql.length() == 0 ? " WHERE " : " AND ").append(e.getKey()).append(" = ?");
			args.add(e.getValue());
		}
		return sql.toString();
	}

	public Map<String, String> addRecord(String table, Map<String, ?> map) {
		return batchAdd(table, List.of(map), null, false);
	}

	/** Adds each row; with dupl true a row whose key exists is updated. */
	public Map<String, String> batchAdd(String table, List<? extends Map<String, ?>> list, Object i18n, boolean dupl) {
		for (Map<String, ?> map : list) {
			Map<String, Object> fields = fields(table, map);
			String cols = String.join(", ", fields.keySet());
			String sql = "INSERT INTO " + table + " (" + cols + ") VALUES ("
					+ String.join(", ", Collections.nCopies(fields.size(), "?")) + ")";
			if (dupl) {
				List<String> set = new ArrayList<>();
				fields.keySet().forEach(k -> set.add(k + " = VALUES(" + k + ")"));
				sql += " ON DUPLICATE KEY UPDATE " + String.join(", ", set);
			}
			jdbc.update(sql, fields.values().toArray());
		}
		return utils.result(true);
	}

	public Map<String, String> update(String table, Map<String, ?> fields, Map<String, ?> where) {
		Map<String, Object> set = fields(table, fields);
		Map<String, Object> cond = fields(table, where);
		if (set.isEmpty() || cond.isEmpty()) {
			return utils.invalidParams();
		}
		List<Object> args = new ArrayList<>(set.values());
		List<String> cols = new ArrayList<>();
		set.keySet().forEach(k -> cols.add(k + " = ?"));
		String sql = "UPDATE " + table + " SET " + String.join(", ", cols) + where(cond, args);
		return utils.result(jdbc.update(sql, args.toArray()) > 0);
	}

	public Map<String, String> delete(String table, Map<String, ?> where) {
		Map<String, Object> cond = fields(table, where);
		if (cond.isEmpty()) {
			return utils.invalidParams();
		}
		List<Object> args = new ArrayList<>();
		return utils.result(jdbc.update("DELETE FROM " + table + where(cond, args), args.toArray()) > 0);
	}

	/** The record found, or a failed answer. */
	public Map<String, String> findOne(String table, Map<String, ?> where, String name) {
		List<Map<String, String>> list = findList(table, name, where);
		return list.isEmpty() ? utils.failed("notFound") : list.get(0);
	}

	public List<Map<String, String>> findList(String table, String name, Map<String, ?> where) {
		List<Object> args = new ArrayList<>();
		String sql = "SELECT " + setAlias(table, null) + " FROM " + table + where(fields(table, where), args);
		return jdbc.query(sql, (rs, n) -> {
			Map<String, String> map = new HashMap<>();
			for (String col : columns(table)) {
				String val = rs.getString(col);
				if (val != null) {
					map.put(col, val);
				}
			}
			return map;
		}, args.toArray());
	}

	/** The select list of the table's columns. */
	public String setAlias(String table, Object alias) {
		return String.join(", ", columns(table));
	}
}
