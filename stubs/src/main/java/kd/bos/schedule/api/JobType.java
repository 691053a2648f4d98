// Stand-in for the business platform: the kinds of scheduled jobs.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
