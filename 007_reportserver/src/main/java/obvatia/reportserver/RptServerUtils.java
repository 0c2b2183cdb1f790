package obvatia.reportserver;

/**
 * Base of the report server's utilities (Utils).
 */
public class RptServerUtils {
}
