package com.brirevex;

/**
 * Something that runs for a while and can be switched on and off: the collector agents dispatch
 * Timed items, TimedItem is the base of the concrete ones.
 */
public interface Timed {

    void setActive(Boolean b);

    Boolean isActive();

    Long getStartTime();

    Long getEndTime();

    void reset();

    void start();

    void stop();
}
