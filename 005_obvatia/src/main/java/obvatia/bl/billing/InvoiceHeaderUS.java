/*
 * Holds the US tax location of an invoice header: a city and a county, both of type CityCounty,
 * and a States value. The constructors pass the id to the superclass and reset all three to null,
 * so every getter can return null until its setter is called.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class InvoiceHeaderUS extends PersistentObject {
    private CityCounty taxCity;
    private CityCounty taxCounty;
    private States taxStates;

    public InvoiceHeaderUS() {
        this(-1);
    }

    public InvoiceHeaderUS(long id) {
        super(id);
        fillDefaultValues();
    }

    public CityCounty getTaxCity() {
        return taxCity;
    }

    public void setTaxCity(CityCounty taxCity) {
        this.taxCity = taxCity;
    }

    public CityCounty getTaxCounty() {
        return taxCounty;
    }

    public void setTaxCounty(CityCounty taxCounty) {
        this.taxCounty = taxCounty;
    }

    public States getTaxStates() {
        return taxStates;
    }

    public void setTaxStates(States taxStates) {
        this.taxStates = taxStates;
    }

    public void fillDefaultValues() {
        taxCity = null;
        taxCounty = null;
        taxStates = null;
    }
}
