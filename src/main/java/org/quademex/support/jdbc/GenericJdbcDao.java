/*
 * Builds insert, update, delete and select-by-key SQL from an entity's bean properties and runs it
 * through a Spring JdbcTemplate, which must be set before any call. Table names come from the
 * entity's simple class name and column names from property names, both through javaNameToDbName,
 * so the schema has to follow that upper-case underscore form. Statements bind values positionally
 * in the order their placeholders were appended. The single-row lookups go through
 * requiredSingleResult, which returns null for no rows and throws when several rows match.
 */
package org.quademex.support.jdbc;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.quademex.core.util.BeanUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.SingleColumnRowMapper;
import org.springframework.jdbc.core.simple.ParameterizedBeanPropertyRowMapper;

/**
 * 简单的基于属性名对应数据库表字段的自动sql生成工具
 */
public class GenericJdbcDao {
	private JdbcTemplate jdbcTemplate;

	/**
	 * Each bean map entry becomes one column and one placeholder; columns come from keySet and
	 * bound values from values of the same map, so their orders match.
	 */
	public void save(Object entity) {
		Class<? extends Object> entityClass = entity.getClass();
		Map<String, Object> beanMap = BeanUtils.getBeanMap(entity);

		StringBuilder columns = new StringBuilder();
		StringBuilder values = new StringBuilder();
		for (Iterator<String> iterator = beanMap.keySet().iterator(); iterator.hasNext();) {
			String propertyName = iterator.next();
			columns.append(propertyNameToColumnName(propertyName));
			values.append('?');
			// Separators go only between entries, so an entity class User with properties id and
			// userName gives insert into USER(ID, USER_NAME) values (?, ?).
			if (iterator.hasNext()) {
				columns.append(", ");
				values.append(", ");
			}
		}

		StringBuilder sql = new StringBuilder(128);
		sql.append("insert into ").append(entityClassToTableName(entityClass));
		sql.append('(').append(columns).append(')');
		sql.append(" values ").append('(').append(values).append(')');

		jdbcTemplate.update(sql.toString(), beanMap.values().toArray());
	}

	/**
	 * Convenience form for a single key property.
	 */
	public void update(Object entity, String id, String[] updateProperties) {
		update(entity, new String[] { id }, updateProperties);
	}

	/**
	 * With updateProperties given, only those columns are set; with null, every bean property
	 * except the keys is set. The where clause ANDs one equality per key, and arguments follow
	 * placeholder order: set values first, key values last. For ids {id} and updateProperties
	 * {name} the SQL is update USER set NAME = ? where ID = ? with arguments [name, id].
	 */
	public void update(Object entity, String[] ids, String[] updateProperties) {
		Class<? extends Object> entityClass = entity.getClass();
		Map<String, Object> beanMap = BeanUtils.getBeanMap(entity);

		List<Object> argList = new LinkedList<Object>();

		StringBuilder sql = new StringBuilder(128);
		sql.append("update ").append(entityClassToTableName(entityClass)).append(" set ");
		if (updateProperties != null) {
			int len = updateProperties.length;
			for (int index = 0; index < len; index++) {
				String propertyName = updateProperties[index];
				if (index != 0) {
					sql.append(", ");
				}
				sql.append(propertyNameToColumnName(propertyName)).append(" = ? ");
				argList.add(beanMap.get(propertyName));
			}
		} else {
			// The labelled continue skips a property as soon as it equals any key name, so keys
			// never appear in the set clause.
			properties: for (Iterator<Map.Entry<String, Object>> iterator = beanMap.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<String, Object> entry = iterator.next();
				String propertyName = entry.getKey();
				for (String id : ids) {
					if (propertyName.equals(id)) {
						continue properties;
					}
				}
				// Here argList is empty only before the first set column, so it serves as the
				// first-item test for the comma.
				if (!argList.isEmpty()) {
					sql.append(", ");
				}
				sql.append(propertyNameToColumnName(propertyName)).append(" = ? ");
				argList.add(entry.getValue());
			}
		}
		sql.append(" where ");
		int len = ids.length;
		for (int index = 0; index < len; index++) {
			String id = ids[index];
			if (index != 0) {
				sql.append(" and ");
			}
			sql.append(propertyNameToColumnName(id)).append(" = ? ");
			argList.add(beanMap.get(id));
		}

		jdbcTemplate.update(sql.toString(), argList.toArray());
	}

	/**
	 * Reads the key value from the entity, then deletes by that single column.
	 */
	public void delete(Object entity, String id) {
		Class<? extends Object> entityClass = entity.getClass();
		Map<String, Object> beanMap = BeanUtils.getBeanMap(entity);
		Object value = beanMap.get(id);
		delete(entityClass, id, value);
	}

	public void delete(Class<? extends Object> entityClass, String id, Object value) {
		StringBuilder sql = new StringBuilder(128);
		sql.append("delete from ").append(entityClassToTableName(entityClass));
		sql.append(" where ").append(propertyNameToColumnName(id)).append(" = ? ");
		jdbcTemplate.update(sql.toString(), new Object[] { value });
	}

	public int execute(String sql, Object... args) throws DataAccessException {
		return jdbcTemplate.update(sql, args);
	}

	/**
	 * Returns 0 when no row matches or the value is SQL NULL; more than one row throws from
	 * requiredSingleResult.
	 */
	public int scalarInt(String sql, Object... args) {
		Number number = scalarObject(Integer.class, sql, args);
		return number != null ? number.intValue() : 0;
	}

	public long scalarLong(String sql, Object... args) {
		Number number = scalarObject(Long.class, sql, args);
		return number != null ? number.longValue() : 0;
	}

	public String scalarString(String sql, Object... args) {
		return scalarObject(String.class, sql, args);
	}

	/**
	 * Uses query plus requiredSingleResult instead of queryForObject, so an empty result gives
	 * null rather than an exception.
	 */
	public <T> T scalarObject(Class<T> requiredType, String sql, Object... args) {
		List<T> results = jdbcTemplate.query(sql, args, new SingleColumnRowMapper<T>(requiredType));
		return requiredSingleResult(results);
	}

	public <T> T findById(Class<T> entityClass, String id, Object value) {
		StringBuilder sql = new StringBuilder(128);
		sql.append("select * from ").append(entityClassToTableName(entityClass));
		sql.append(" where ").append(propertyNameToColumnName(id)).append(" = ? ");
		List<T> results = jdbcTemplate.query(sql.toString(), new Object[] { value },
				ParameterizedBeanPropertyRowMapper.newInstance(entityClass));
		return requiredSingleResult(results);
	}

	public <T> T uniqueResult(String sql, Class<T> entityClass, Object... args) {
		List<T> results = jdbcTemplate.query(sql, args, ParameterizedBeanPropertyRowMapper.newInstance(entityClass));
		return requiredSingleResult(results);
	}

	/**
	 * Unlike the typed uniqueResult, this delegates to queryForMap, which throws when the query
	 * returns no row.
	 */
	public Map<String, Object> uniqueResult(String sql, Object... args) {
		return jdbcTemplate.queryForMap(sql, args);
	}

	public List<Map<String, Object>> find(String sql, Object... args) {
		return jdbcTemplate.queryForList(sql, args);
	}

	public <T> List<T> find(String sql, Class<T> entityClass, Object... args) {
		return jdbcTemplate.query(sql, args, ParameterizedBeanPropertyRowMapper.newInstance(entityClass));
	}

	/**
	 * Null or empty input yields null; a size above one throws with expected size 1 and the actual
	 * size.
	 */
	public static <T> T requiredSingleResult(Collection<T> results) throws IncorrectResultSizeDataAccessException {
		if (results == null || results.isEmpty()) {
			return null;
		}
		int size = results.size();
		if (size > 1) {
			throw new IncorrectResultSizeDataAccessException(1, size);
		}
		return results.iterator().next();
	}

	/**
	 * Convert the simple class name to a table name
	 */
	protected static String entityClassToTableName(Class<? extends Object> entityClass) {
		// Only the simple name is used, so same-named classes in different packages map to the
		// same table.
		String className = entityClass.getSimpleName();
		return javaNameToDbName(className);
	}

	protected static String propertyNameToColumnName(String propertyName) {
		return javaNameToDbName(propertyName);
	}

	/**
	 * Convert java name to database name. Example: URL -> U_R_L, userName ->
	 * USER_NAME
	 */
	protected static String javaNameToDbName(String name) {
		StringBuilder result = new StringBuilder();
		int len = name.length();
		for (int index = 0; index < len; index++) {
			char ch = name.charAt(index);
			// Only ASCII capitals after the first character start a new word; digits and other
			// letters are upper-cased in place, so item2Name gives ITEM2_NAME.
			if (index != 0 && ch >= 'A' && ch <= 'Z') {
				result.append('_').append(ch);
			} else {
				result.append(Character.toUpperCase(ch));
			}
		}
		return result.toString();
	}

	/**
	 * Same as execute but discards the affected row count.
	 */
	public void update(String sql, Object[] args) {
		jdbcTemplate.update(sql, args);
	}

	public JdbcTemplate getJdbcTemplate() {
		return jdbcTemplate;
	}

	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

}
