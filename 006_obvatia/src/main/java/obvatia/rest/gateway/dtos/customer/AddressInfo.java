package obvatia.rest.gateway.dtos.customer;

public class AddressInfo {

    /**
     * Text fields may be null. Nothing here trims or validates them.
     */
    private String city;
    private String county;
    /**
     * Numeric, so a house number can hold neither letters nor leading zeros. An unset one reads as
     * 0.
     */
    private long houseNr;
    /**
     * Coordinates are kept as text and never parsed here, so their format is whatever the source
     * supplies.
     */
    private String latitude;
    private String longitude;
    private String state;
    private String street;
    private String street2;
    private String zipcode;

    public String getCity() {

        return city;
    } //method closure

    public void setCity(final String city) {

        this.city = city;
    } //method closure

    public String getCounty() {

        return county;
    } //method closure

    public void setCounty(final String county) {

        this.county = county;
    } //method closure

    public long getHouseNr() {

        return houseNr;
    } //method closure

    public void setHouseNr(final long houseNr) {

        this.houseNr = houseNr;
    } //method closure

    public String getLatitude() {

        return latitude;
    } //method closure

    public void setLatitude(final String latitude) {

        this.latitude = latitude;
    } //method closure

    public String getLongitude() {

        return longitude;
    } //method closure

    public void setLongitude(final String longitude) {

        this.longitude = longitude;
    } //method closure

    public String getState() {

        return state;
    } //method closure

    public void setState(final String state) {

        this.state = state;
    } //method closure

    public String getStreet() {

        return street;
    } //method closure

    public void setStreet(final String street) {

        this.street = street;
    } //method closure

    public String getStreet2() {

        return street2;
    } //method closure

    public void setStreet2(final String street2) {

        this.street2 = street2;
    } //method closure

    public String getZipcode() {

        return zipcode;
    } //method closure

    public void setZipcode(final String zipcode) {

        this.zipcode = zipcode;
    } //method closure
}//class closure
