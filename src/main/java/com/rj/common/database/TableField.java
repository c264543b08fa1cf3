package com.rj.common.database;

import com.rj.common.database.DatabaseUtil.DatabaseOperation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.logging.Logger;

import lombok.SneakyThrows;

/**
 * One row of tblRepositoryTables: a field of a repository table, with the origin that fills it.
 * insertFlag marks a new field, updateFlag a field whose type changed; refresh makes the database
 * tables match.
 */
public class TableField {

	Connection connection;
	public String originName;
	public String tableName;
	public String tableDescription;
	public String fieldName;
	public String fieldDescription;
	public String fieldType;
	public int insertFlag;
	public int updateFlag;

	public TableField(Connection connection, String originName, String tableName, String tableDescription,
			String fieldName, String fieldDescription, String fieldType, int insertFlag, int updateFlag, int deleteFlag) {
		this.connection = connection;
		this.originName = originName;
		this.tableName = tableName;
		this.tableDescription = tableDescription;
		this.fieldName = fieldName;
		this.fieldDescription = fieldDescription;
		this.fieldType = fieldType;
		this.insertFlag = insertFlag;
		this.updateFlag = updateFlag;
	}

	/** Writes the row: inserted when insertFlag is set, else updated (by origin, table and field). */
	@SneakyThrows
	public void save() {
		String sql = insertFlag == 1
				? "INSERT INTO tblRepositoryTables (strTableDescription, strFieldDescription, strFieldType, "
						+ "strOriginInfoName, strTableName, strFieldName) VALUES (?, ?, ?, ?, ?, ?)"
				: "UPDATE tblRepositoryTables SET strTableDescription = ?, strFieldDescription = ?, strFieldType = ? "
						+ "WHERE strOriginInfoName = ? AND strTableName = ? AND strFieldName = ?";
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			String[] values = {tableDescription, fieldDescription, fieldType, originName, tableName, fieldName};
			for (int i = 0; i < values.length; i++) {
				statement.setString(i + 1, values[i]);
			}
			statement.executeUpdate();
		}
	}

	/**
	 * Makes each table of fields (table name to field) have its field: the table is created, or the
	 * column added; a column whose type changed is dropped and added again (its values are lost).
	 */
	public static void refresh(HashMap<String, TableField> fields, Connection connection, String dialect, Logger logger) {
		for (TableField field : fields.values()) {
			String column = field.fieldName + " " + field.fieldType + " NULL";
			HashMap<String, Integer> columns;
			try {
				columns = DatabaseUtil.getTableColumns(connection, field.tableName);
			} catch (Exception e) {
				logger.info("TableField::creating table " + field.tableName);
				DatabaseUtil.createTable(connection, field.tableName, dialect, column);
				continue;
			}
			boolean exists = columns.containsKey(field.fieldName.toUpperCase());
			if (exists && field.updateFlag == 1) {
				DatabaseUtil.execute(connection, DatabaseUtil.dropColumnSql(dialect, field.tableName, field.fieldName),
						DatabaseOperation.NonQuery);
				exists = false;
			}
			if (!exists) {
				logger.info("TableField::adding " + column + " to table " + field.tableName);
				DatabaseUtil.execute(connection, DatabaseUtil.addColumnSql(dialect, field.tableName, column),
						DatabaseOperation.NonQuery);
			}
		}
	}
}
