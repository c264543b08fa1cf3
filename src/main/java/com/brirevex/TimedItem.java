/*
 * Base for timed items that stores an active flag and start and end times. Subclasses supply start
 * and stop.
 */
package com.brirevex;

public abstract class TimedItem implements Timed {
	Boolean active = false;
	Long startTime = null;
	Long endTime = null;

	public TimedItem() {

	}

	@Override
	public void setActive(Boolean b) {
		active = b;
	}

	@Override
	public Boolean isActive() {
		return active;
	}

	@Override
	public Long getStartTime() {
		return startTime;
	}

	@Override
	public Long getEndTime() {
		return endTime;
	}

	@Override
	public void reset() {
		// reset sets both times to 0, whereas a new item starts with them null.
		startTime = 0L;
		endTime = 0L;
	}

	@Override
	abstract public void start();

	@Override
	abstract public void stop();

}
