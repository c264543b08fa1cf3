/*
 * A TimedItem whose start and stop do nothing.
 */
package com.brirevex;

public class TimedTask extends TimedItem {

	public TimedTask() {

	}

	@Override
	public void start() {
	}

	@Override
	public void stop() {
	}

}
