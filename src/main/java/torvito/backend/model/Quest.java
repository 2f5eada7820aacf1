package torvito.backend.model;

/**
 * content is a format string; quest_end_time is in epoch seconds.
 */
public class Quest {
    public String content;
    public int achievePercentage;
    public int quest_end_time;
}
