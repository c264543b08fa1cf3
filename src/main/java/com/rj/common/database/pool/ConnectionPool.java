package com.rj.common.database.pool;

import com.rj.common.database.DatabaseUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Properties;

import lombok.SneakyThrows;

/**
 * A pool of at most poolSize JDBC connections to one database. connect() lends a free connection
 * (opening a new one while the pool is not full) or returns null when all are lent. Closing a lent
 * connection gives it back to the pool and leaves the database connection open; closing it again
 * does nothing. A lease older than staleTimeoutMs whose database connection is no longer valid is
 * dropped from the pool, at most every reapDelayMs.
 */
public class ConnectionPool {

	// The url connect() is called with, as for a java.sql.Driver.
	public static String POOL_URL = "jdbc:rj:pool";

	String driverClass;
	String url;
	String user;
	String password;
	long reapDelayMs;
	long staleTimeoutMs;
	int poolSize;
	long lastReap = System.currentTimeMillis();
	ArrayList<Lease> leases = new ArrayList<Lease>();

	class Lease {
		Connection connection;
		boolean inUse = false;
		long lentAt = 0;
	}

	public ConnectionPool(String driverClass, String url, String user, String password,
			Integer reapDelayMs, Integer staleTimeoutMs, Integer poolSize) {
		this.driverClass = driverClass;
		this.url = url;
		this.user = user;
		this.password = password;
		this.reapDelayMs = reapDelayMs;
		this.staleTimeoutMs = staleTimeoutMs;
		this.poolSize = poolSize;
	}

	/** A lent connection, or null when every connection of the pool is lent. */
	public synchronized Connection connect(String poolUrl, Properties info) {
		reap();
		Lease free = null;
		for (Lease lease : leases) {
			if (!lease.inUse) {
				free = lease;
				break;
			}
		}
		if (free == null) {
			if (leases.size() >= poolSize) {
				return null;
			}
			free = new Lease();
			free.connection = DatabaseUtil.openConnection(driverClass, url, user, password);
			leases.add(free);
		}
		free.inUse = true;
		free.lentAt = System.currentTimeMillis();
		return lend(free);
	}

	private Connection lend(Lease lease) {
		boolean[] closed = {false};
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class},
				(proxy, method, args) -> {
					if (method.getName().equals("close")) {
						synchronized (this) {
							if (!closed[0]) {
								closed[0] = true;
								lease.inUse = false;
							}
						}
						return null;
					}
					if (method.getName().equals("isClosed")) {
						return closed[0] || lease.connection.isClosed();
					}
					try {
						return method.invoke(lease.connection, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}

	@SneakyThrows
	private void reap() {
		long now = System.currentTimeMillis();
		if (now - lastReap < reapDelayMs) {
			return;
		}
		lastReap = now;
		for (Lease lease : new ArrayList<Lease>(leases)) {
			if (lease.inUse && now - lease.lentAt > staleTimeoutMs && !lease.connection.isValid(1)) {
				leases.remove(lease);
			}
		}
	}
}
