/*
 * Lets any implementing type expose a single price as a double.
 */
package obvatia.bl.garment;

public interface IPOPrice {

    double getPrice();
}
