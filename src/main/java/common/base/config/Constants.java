package common.base.config;

/**
 * App-wide constants.
 */
public class Constants {
    /** Feed item id of the live stream; real feed item ids are >= 0. */
    public static final long LIVESTREAMFEEDITEMID = -1L;
}
