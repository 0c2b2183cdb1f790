/*
 * Carries a customer's VAT number, name and country code; DTOManageInvoiceRequest holds one as its
 * customerInfo, and each field has a getter and setter.
 */
package obvatia.dto.ws.taxhu;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class DTOCustomerInfo implements Serializable {

    private String vatNumber;
    private String name;
    /**
     * Stored as given; no format or length of the code is checked.
     */
    private String countryCode;

    public void setVatNumber(String vatNumber) {
        this.vatNumber = vatNumber;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getVatNumber() {
        return vatNumber;
    }

    public String getName() {
        return name;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
