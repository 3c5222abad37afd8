package com.teltario.sharedata;

/**
 * One step count row from the watch, parsed by Gson from the "stepcount" section of a sync. The
 * field names are the JSON names and mirror the old step count table (_id, start, end,
 * step_count) plus the step length the newer watches measure.
 */
public class StepCountListSyncItem {
    private Long id;
    /**
     * start and end are primitive, so two equal times compare equal with ==. A missing one reads
     * as 0.
     */
    private long start;
    private long end;
    private int step_count;
    /**
     * Step length in cm, or null when the watch cannot measure it.
     */
    private Long step_length_measure;

    public Long getId() {
        return id;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public int getStep_count() {
        return step_count;
    }

    public Long getStep_length_measure() {
        return step_length_measure;
    }
}
