/*
 * Declares an empty marker interface with no methods, so implementers add no behaviour.
 */
package obvatia.bl.scan;

public interface IOutOfCirculationHistory {
}
