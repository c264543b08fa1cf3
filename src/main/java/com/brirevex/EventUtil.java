/*
 * Each public method passes its SQL and values to update, which binds them and runs one prepared
 * statement.
 */
package com.brirevex;

import java.sql.Connection;
import java.sql.PreparedStatement;

import lombok.SneakyThrows;

/**
 * Changes to the events of the event log (tblEvents), each found by its strUUID.
 */
public class EventUtil {

	public static void setOwner(Connection connection, String owner, String uuid) {
		// The owner is passed before the UUID to match the order of the placeholders in the
		// statement.
		update(connection, "UPDATE tblEvents SET strOwner = ? WHERE strUUID = ?", owner, uuid);
	}

	public static void setSeverity(Connection connection, String severity, String uuid) {
		update(connection, "UPDATE tblEvents SET strSeverity = ? WHERE strUUID = ?", severity, uuid);
	}

	public static void deleteEvent(Connection connection, String uuid) {
		update(connection, "DELETE FROM tblEvents WHERE strUUID = ?", uuid);
	}

	/**
	 * Values are trimmed and bound in order to parameters 1, 2 and so on, so none may be null.
	 * SneakyThrows lets SQLException escape without being declared.
	 */
	@SneakyThrows
	private static void update(Connection connection, String sql, String... values) {
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				statement.setString(i + 1, values[i].trim());
			}
			statement.executeUpdate();
		}
	}
}
