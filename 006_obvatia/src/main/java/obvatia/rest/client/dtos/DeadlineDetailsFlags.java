package obvatia.rest.client.dtos;

/**
 * Deadline marking of a truck load delivery day.
 */
public enum DeadlineDetailsFlags {
    /**
     * This is the only constant. A field of this type that was never set holds null, not NO_FLAG.
     */
    NO_FLAG
}
