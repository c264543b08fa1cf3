/*
 * Runs EventHandlerDaemon twice against the same in-memory database, position file and eventlog,
 * stopping it through its control port after each run. The run helper waits until the position
 * file shows that the given log file was read to its end, then sends Stop. Between the runs the
 * test adds an event action. The final checks show that the second run resumes from the saved
 * position, applies the action and trims tblEvents, while the eventlog keeps every event.
 */
package com.rj.eventhandlerdaemon;

import static org.junit.jupiter.api.Assertions.*;

import com.rj.common.database.DatabaseUtil;
import com.rj.common.database.DatabaseUtil.DatabaseOperation;
import com.rj.common.database.ResultSetParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EventHandlerDaemonTest {

    @Test
    void turnsRecordsIntoRowsAndActionsOnceAcrossARestart(@TempDir Path dir) throws Exception {
        // Binds port 0 to learn a free port number, then releases it for the daemon's control
        // listener.
        int controlPort;
        try (ServerSocket c = new ServerSocket(0)) {
            controlPort = c.getLocalPort();
        }
        Path config = dir.resolve("EventHandlerDaemon.xml");
        // nEventlogTableSize 2 caps tblEvents at two rows. The database URL is the named in-memory
        // database that the test opens too.
        Files.writeString(config, "<EventHandlerDaemon><RootDir>" + Path.of("install").toAbsolutePath() + "</RootDir>"
                + "<LoggerName>EventHandlerDaemonTest</LoggerName><EventHandlerDaemonTest/><PollInterval>10</PollInterval>"
                + "<ControlPort>" + controlPort + "</ControlPort><LoggerFileName>" + dir.resolve("events") + "</LoggerFileName>"
                + "<LoggerLastPositionFileName>" + dir.resolve("position") + "</LoggerLastPositionFileName>"
                + "<EventlogFileName>" + dir.resolve("eventlog") + "</EventlogFileName><nEventlogTableSize>2</nEventlogTableSize>"
                + "<DataBase><strDriverName>org.hsqldb.jdbcDriver</strDriverName><strDriverManager>jdbc:hsqldb:mem:ehd</strDriverManager>"
                + "<strDriverUser>sa</strDriverUser></DataBase></EventHandlerDaemon>");
        ArrayList<String> logged = new ArrayList<>();
        Logger logger = Logger.getLogger("EventHandlerDaemonTest");
        logger.addHandler(new Handler() {
            public void publish(LogRecord r) { logged.add(r.getMessage()); }
            public void flush() { }
            public void close() { }
        });
        Path first = dir.resolve("events.0"), second = dir.resolve("events.1");
        // A valid Status record for object 12, followed by a line that is not an event and should
        // only be logged and skipped.
        Files.writeString(first, record("Status###ICMP###ICMPDataCollectorAgent###0###Node###12###router1######Normal###DOWN")
                + record("not an event"));

        run(config, controlPort, dir.resolve("position"), first);
        try (Connection db = DriverManager.getConnection("jdbc:hsqldb:mem:ehd", "sa", "")) {
            assertEquals("DOWN", query(db, "SELECT strStatus FROM tblMonitoringStatus WHERE nObjectid = 12"));
            assertEquals("1", query(db, "SELECT COUNT(*) FROM tblEvents"));
            assertTrue(logged.contains("EventRecord:: Invalid event record skipped:not an event"));

            // An Alarm action whose regex disk.* is matched against the event data; its command
            // creates the alarm file the test checks for.
            DatabaseUtil.execute(db, "INSERT INTO tblEventActions (nId, nExecutionOrder, strType, strSeverity, strDataCondition, "
                    + "strActionType, strActionData, fRegexMatch) VALUES (1, 1, 'Alarm', 'null', 'disk.*', 'Command', 'touch "
                    + dir.resolve("alarm") + "', 1)", DatabaseOperation.NonQuery);
            Files.writeString(second, record("Alarm###Disk###agent###0###Node###12###router1######Severe###disk full")
                    + record("Status###ICMP###ICMPDataCollectorAgent###0###Node###12###router1######Normal###UP"));

            // The position still names events.0 at its end, so the daemon reads only the new
            // records in events.1.
            run(config, controlPort, dir.resolve("position"), second);
            assertEquals("UP", query(db, "SELECT strStatus FROM tblMonitoringStatus WHERE nObjectid = 12"));
            assertTrue(Files.exists(dir.resolve("alarm")));
            // Three events, none twice: the eventlog file has all, the table keeps the newest two.
            assertEquals(3, Files.readAllLines(dir.resolve("eventlog")).size());
            // Three events were stored, but the cap of 2 dropped the oldest (DOWN), leaving Alarm
            // as the lowest nId.
            assertEquals("Alarm", query(db, "SELECT strType FROM tblEvents ORDER BY nId LIMIT 1"));
            assertEquals("2", query(db, "SELECT COUNT(*) FROM tblEvents"));
        }
    }

    static String record(String text) {
        // Length prefix, newline, then the text: "abc" gives "3\nabc".
        return text.length() + "\n" + text;
    }

    static String query(Connection db, String sql) {
        // Assumes at least one row; the queries here always return one.
        ResultSetParser rs = DatabaseUtil.execute(db, sql, DatabaseOperation.Query);
        rs.next();
        return rs.getString(1);
    }

    // Runs the job as its main does until it has read logFile to its end, then stops it.
    static void run(Path config, int controlPort, Path position, Path logFile) throws Exception {
        Thread daemon = new Thread(() -> EventHandlerDaemon.main(new String[] {config.toString()}));
        daemon.start();
        // The position file holds the file path and the byte offset on two lines; reading is
        // complete when the offset equals the file size.
        String end = logFile + "\n" + Files.size(logFile);
        // Polls at most 100 times at 100 ms, about 10 s.
        for (int i = 0; i < 100 && !(Files.exists(position) && Files.readString(position).equals(end)); i++)
            Thread.sleep(100);
        assertEquals(end, Files.readString(position));
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), controlPort)) {
            // println with autoflush sends the line at once; the daemon answers OK before it
            // stops.
            new PrintWriter(socket.getOutputStream(), true).println("<Stop/>");
            assertEquals("OK", new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
        }
        daemon.join(10000);
    }
}
