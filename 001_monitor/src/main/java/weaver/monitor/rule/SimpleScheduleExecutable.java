package weaver.monitor.rule;

/**
 * A scheduled rule repeated forever at a fixed interval (milliseconds).
 */
public interface SimpleScheduleExecutable extends ScheduleExecutable {

    long getInterval();
}
