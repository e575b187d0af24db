package br.com.fenrora.models;

/**
 * Which ends of a scheduled time range are shown.
 */
public enum ScheduledTimeFormatType {
    DEFAULT,//Show initial and final time
    SHOW_INIT_ONLY,
    SHOW_END_ONLY,
    SHOW_NOTHING
}
