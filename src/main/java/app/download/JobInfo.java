/*
 * Pairs a task UUID with one of three states: finished, paused or stopped.
 */
package app.download;

import java.util.UUID;

public class JobInfo {

    public enum JobState {
        FINISHED,
        PAUSED,
        STOPPED
    }

    public UUID taskId;
    public JobState state;

    public JobInfo(UUID taskId, JobState state) {
        this.taskId = taskId;
        this.state = state;
    }
}
