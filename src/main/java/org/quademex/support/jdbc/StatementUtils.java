/*
 * Static helpers that bind possibly null Java values to PreparedStatement parameters, sending SQL
 * NULL with a matching type code for null integers, longs and dates. Strings and booleans differ:
 * a null string is bound as an empty string and a null boolean as 0. The wrap methods convert
 * java.util.Date to the java.sql types, reusing the argument when it already has the target type.
 */
package org.quademex.support.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

public abstract class StatementUtils {

	public static void setString(PreparedStatement ps, int index, String val) throws SQLException {
		// Null becomes the empty string, so this method never sends NULL to the column.
		String value = val != null ? val : "";
		ps.setString(index, value);
	}

	public static void setInt(PreparedStatement ps, int index, Integer val) throws SQLException {
		if (val != null) {
			ps.setInt(index, val);
		} else {
			ps.setNull(index, Types.INTEGER);
		}
	}

	/**
	 * Booleans are stored as integers: true is 1, while false and null are both 0.
	 */
	public static void setInt(PreparedStatement ps, int index, Boolean bool) throws SQLException {
		int val = 0;
		if (bool != null) {
			val = bool ? 1 : 0;
		}
		ps.setInt(index, val);
	}

	public static void setLong(PreparedStatement ps, int index, Long val) throws SQLException {
		if (val != null) {
			ps.setLong(index, val);
		} else {
			ps.setNull(index, Types.BIGINT);
		}
	}

	public static void setDate(PreparedStatement ps, int index, Date val) throws SQLException {
		// wrapDate returns null only for null input, which selects the setNull branch with
		// Types.DATE.
		java.sql.Date date = wrapDate(val);
		if (date != null) {
			ps.setDate(index, date);
		} else {
			ps.setNull(index, Types.DATE);
		}
	}

	public static void setTimestamp(PreparedStatement ps, int index, Date val) throws SQLException {
		Timestamp timestamp = wrapTimestamp(val);
		if (timestamp != null) {
			ps.setTimestamp(index, timestamp);
		} else {
			ps.setNull(index, Types.TIMESTAMP);
		}
	}

	public static Timestamp wrapTimestamp(Date date) {
		// A Timestamp is returned as is, keeping its nanoseconds; any other Date is copied through
		// its millisecond time.
		if (date instanceof Timestamp) {
			return (Timestamp) date;
		}
		if (date != null) {
			return new Timestamp(date.getTime());
		}
		return null;
	}

	public static java.sql.Date wrapDate(Date date) {
		// An existing java.sql.Date passes through unchanged; any other date, including a
		// Timestamp, is rebuilt from getTime.
		if (date instanceof java.sql.Date) {
			return (java.sql.Date) date;
		}

		if (date != null) {
			return new java.sql.Date(date.getTime());
		}
		return null;
	}
}
