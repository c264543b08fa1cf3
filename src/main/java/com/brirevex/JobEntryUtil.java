package com.brirevex;

import com.rj.common.database.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Logger;

import lombok.SneakyThrows;

/**
 * The job table tblJobs, read by the job scheduler that runs the jobs: each row is a command line
 * to run from nScheduleTime (epoch seconds) on by the scheduler nSchedulerId. The scheduler sets
 * nStartTime and nStopTime (epoch seconds) when it starts and ends the job.
 */
public class JobEntryUtil {

	static final String[] COLUMNS = {"nJobId", "nSchedulerId", "strName", "strCommand", "strDescription", "nScheduleTime",
			"strRunStartLimit", "strRunStopLimit", "strRestartFrequencyMin", "strJobCategory", "nStartTime", "nStopTime"};

	/**
	 * Adds a job waiting to run commandLine from scheduleTime on. enabled is true at every caller
	 * (no column holds it); runStartLimit and runStopLimit may be null.
	 */
	@SneakyThrows
	public static void scheduleJob(Connection connection, Logger logger, Integer scheduleTime, String name,
			String commandLine, String description, int restartFrequencyMin, String category, Integer schedulerId,
			boolean enabled, String runStartLimit, String runStopLimit) {
		Integer jobId = DatabaseUtil.nextId(connection);
		String sql = "INSERT INTO tblJobs (nJobId, nSchedulerId, strName, strCommand, strDescription, nScheduleTime, "
				+ "strRunStartLimit, strRunStopLimit, strRestartFrequencyMin, strJobCategory) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			statement.setInt(1, jobId);
			statement.setInt(2, schedulerId);
			statement.setString(3, name);
			statement.setString(4, commandLine);
			statement.setString(5, description);
			statement.setInt(6, scheduleTime);
			statement.setString(7, runStartLimit);
			statement.setString(8, runStopLimit);
			statement.setString(9, String.valueOf(restartFrequencyMin));
			statement.setString(10, category);
			statement.executeUpdate();
		}
		logger.info("JobEntryUtil::job " + jobId + " scheduled: " + commandLine);
	}

	/**
	 * The jobs matching sqlCondition (an SQL condition on tblJobs) as
	 * {@code <JobEntries><JobEntry><nJobId>..</nJobId>..<nStartTime>..</nStartTime><nStopTime>..</nStopTime></JobEntry>..</JobEntries>},
	 * an empty element for a NULL; null when no job matches.
	 */
	@SneakyThrows
	public static String queryJobEntryXml(Connection connection, String sqlCondition) {
		StringBuilder xml = new StringBuilder();
		try (PreparedStatement statement = connection.prepareStatement(
				"SELECT " + String.join(", ", COLUMNS) + " FROM tblJobs WHERE " + sqlCondition);
				ResultSet rs = statement.executeQuery()) {
			while (rs.next()) {
				xml.append("<JobEntry>");
				for (String column : COLUMNS) {
					String value = rs.getString(column);
					xml.append("<").append(column).append("><![CDATA[").append(value == null ? "" : value)
							.append("]]></").append(column).append(">");
				}
				xml.append("</JobEntry>\n");
			}
		}
		return xml.length() == 0 ? null : "<JobEntries>\n" + xml + "</JobEntries>";
	}
}
