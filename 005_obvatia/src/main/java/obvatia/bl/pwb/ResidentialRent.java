/*
 * Persistent rental line: a quantity of a product in a given size and finishing method for a
 * customer and business unit, bounded by dateActive and dateInactive. All values are plain fields
 * set through setters, with no checks.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.plant.BusinessUnit;
import java.sql.Date;

public class ResidentialRent extends PersistentObject {

    private Customer customer;
    private FinishingMethod finishingMethod;
    private Product product;
    /**
     * Spelled sizedefinition, with getSizedefinition and setSizedefinition as accessors, so code
     * that addresses the property by name must use this spelling.
     */
    private SizeDefinition sizedefinition;
    private BusinessUnit businessUnit;
    /**
     * Plain int that reads 0 until set; no lower or upper bound is enforced.
     */
    private int quantity;
    /**
     * Both dates start null, and nothing here checks that dateActive comes before dateInactive.
     */
    private Date dateActive;
    private Date dateInactive;

    public ResidentialRent() {
        this(-1);
    }

    public ResidentialRent(long id) {
        super(id);
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethod finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public SizeDefinition getSizedefinition() {
        return sizedefinition;
    }

    public void setSizedefinition(SizeDefinition sizedefinition) {
        this.sizedefinition = sizedefinition;
    }

    public BusinessUnit getBusinessUnit() {
        return businessUnit;
    }

    public void setBusinessUnit(BusinessUnit businessUnit) {
        this.businessUnit = businessUnit;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public Date getDateActive() {
        return dateActive;
    }

    public void setDateActive(Date dateActive) {
        this.dateActive = dateActive;
    }

    public Date getDateInactive() {
        return dateInactive;
    }

    public void setDateInactive(Date dateInactive) {
        this.dateInactive = dateInactive;
    }
}
