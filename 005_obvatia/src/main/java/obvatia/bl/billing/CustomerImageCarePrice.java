/*
 * A GenericPrice subtype with no fields of its own; its constructors pass the ID up and reset
 * defaults.
 */
package obvatia.bl.billing;

import obvatia.bl.customer.GenericPrice;

public class CustomerImageCarePrice extends GenericPrice {
    public CustomerImageCarePrice() {
        this(-1);
    }

    public CustomerImageCarePrice(long id) {
        super(id);
        fillDefaultValues();
    }
}
