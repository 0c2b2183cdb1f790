package obvatia.bl.applicationaccess.webX;

/**
 * Marker type with no methods; implementing it adds no behaviour.
 */
public interface IWebDialog {
}
