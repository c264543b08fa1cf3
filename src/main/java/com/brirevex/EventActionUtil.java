package com.brirevex;

import java.sql.Connection;
import java.sql.PreparedStatement;

import lombok.SneakyThrows;

/**
 * Changes to the event actions (tblEventActions), each found by its nId.
 */
public class EventActionUtil {

	@SneakyThrows
	public static void delete(Connection connection, String id) {
		try (PreparedStatement statement = connection.prepareStatement("DELETE FROM tblEventActions WHERE nId = ?")) {
			statement.setInt(1, Integer.parseInt(id.trim()));
			statement.executeUpdate();
		}
	}
}
