/*
 * Stand-in for the tax web service's generated binding type DetailedAddressType (invoice data
 * schema, not available here); called members only.
 */
package obvatia.ws.taxhu.types;

public class DetailedAddressType {
    protected String countryCode;
    protected String postalCode;
    protected String city;
    protected String streetName;
    protected String number;
    protected String region;
    protected String publicPlaceCategory;

    public void setCountryCode(String value) {
        this.countryCode = value;
    }

    public void setPostalCode(String value) {
        this.postalCode = value;
    }

    public void setCity(String value) {
        this.city = value;
    }

    public void setStreetName(String value) {
        this.streetName = value;
    }

    public void setNumber(String value) {
        this.number = value;
    }

    public void setRegion(String value) {
        this.region = value;
    }

    public void setPublicPlaceCategory(String value) {
        this.publicPlaceCategory = value;
    }
}
