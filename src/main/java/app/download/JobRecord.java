/*
 * Holds a task's UUID and progress; timestamp stays 0 unless set directly.
 */
package app.download;

import java.util.UUID;

public class JobRecord {
    public UUID taskId;
    public long timestamp;
    public int progress;

    public JobRecord(UUID taskId,int progress) {
        this.taskId = taskId;
        this.progress = progress;
    }
}
