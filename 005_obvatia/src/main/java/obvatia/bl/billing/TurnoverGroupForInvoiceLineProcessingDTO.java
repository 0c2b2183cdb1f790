/*
 * Carrier for one invoice line's turnover group work. It bundles the line with its customer and
 * currency, the tax groups and US tax authority data, several prepared lookups of turnover groups
 * by line type and subtype, and switches that steer the processing. It has no logic, and every
 * field starts null or false until set. Because it is Serializable, an instance can only be
 * serialized when every non-null field's runtime class is serializable too.
 */
package obvatia.bl.billing;

import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TurnoverGroupForInvoiceLineProcessingDTO implements Serializable {
    /**
     * Fixed at 1; changing it makes previously serialized instances fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private Currency currency;
    private Customer customer;
    private InvoiceLine invoiceline;
    private boolean loadProduct;
    private boolean shouldDetermineTurnoverGroupOnCustomerLevel;
    private TaxAuthoritiesDTO taxAuthoritiesUS;
    private boolean taxDefinitionUS;
    private List<TaxGroup> taxes;
    private boolean turnoverGroupObligated;
    /**
     * Arrays are stored and returned as given, so a caller that changes an element changes what
     * the DTO holds. The same holds for the lists and maps.
     */
    private TurnoverGroup[] turnoverGroups;
    /**
     * Keyed by Integer, so a lookup with an int primitive autoboxes and matches, but a Long key
     * never matches an Integer entry.
     */
    private Map<Integer, TurnoverGroup> turnoverGroupsPerLineTypes;
    private TurnoverGroup[] turnoverGroupsPerSubtypesBudget;
    /**
     * This and the loss map below are raw HashMaps, so keys and values are not type-checked.
     * Readers must cast what they get, and a wrong entry type only fails at the cast.
     */
    private HashMap turnoverGroupsPerSubtypesEmblem;
    private HashMap turnoverGroupsPerSubtypesLoss;
    private TurnoverGroup[] turnoverGroupsPerSubtypesRepair;
    private TurnoverGroup[] turnoverGroupsPerSubtypesServiceCosts;
    private boolean updateInvoiceLine;

    public TurnoverGroupForInvoiceLineProcessingDTO() {
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public InvoiceLine getInvoiceline() {
        return invoiceline;
    }

    public void setInvoiceline(InvoiceLine invoiceline) {
        this.invoiceline = invoiceline;
    }

    /**
     * A boolean getter named with get rather than is, like
     * getShouldDetermineTurnoverGroupOnCustomerLevel and getTaxDefinitionUS; bean introspection
     * accepts either prefix.
     */
    public boolean getLoadProduct() {
        return loadProduct;
    }

    public void setLoadProduct(boolean loadProduct) {
        this.loadProduct = loadProduct;
    }

    public boolean getShouldDetermineTurnoverGroupOnCustomerLevel() {
        return shouldDetermineTurnoverGroupOnCustomerLevel;
    }

    public void setShouldDetermineTurnoverGroupOnCustomerLevel(boolean shouldDetermineTurnoverGroupOnCustomerLevel) {
        this.shouldDetermineTurnoverGroupOnCustomerLevel = shouldDetermineTurnoverGroupOnCustomerLevel;
    }

    public TaxAuthoritiesDTO getTaxAuthoritiesUS() {
        return taxAuthoritiesUS;
    }

    public void setTaxAuthoritiesUS(TaxAuthoritiesDTO taxAuthoritiesUS) {
        this.taxAuthoritiesUS = taxAuthoritiesUS;
    }

    public boolean getTaxDefinitionUS() {
        return taxDefinitionUS;
    }

    public void setTaxDefinitionUS(boolean taxDefinitionUS) {
        this.taxDefinitionUS = taxDefinitionUS;
    }

    public List<TaxGroup> getTaxes() {
        return taxes;
    }

    public void setTaxes(List<TaxGroup> taxes) {
        this.taxes = taxes;
    }

    public boolean isTurnoverGroupObligated() {
        return turnoverGroupObligated;
    }

    public void setTurnoverGroupObligated(boolean turnoverGroupObligated) {
        this.turnoverGroupObligated = turnoverGroupObligated;
    }

    public TurnoverGroup[] getTurnoverGroups() {
        return turnoverGroups;
    }

    public void setTurnoverGroups(TurnoverGroup[] turnoverGroups) {
        this.turnoverGroups = turnoverGroups;
    }

    public Map<Integer, TurnoverGroup> getTurnoverGroupsPerLineTypes() {
        return turnoverGroupsPerLineTypes;
    }

    public void setTurnoverGroupsPerLineTypes(Map<Integer, TurnoverGroup> turnoverGroupsPerLineTypes) {
        this.turnoverGroupsPerLineTypes = turnoverGroupsPerLineTypes;
    }

    public TurnoverGroup[] getTurnoverGroupsPerSubtypesBudget() {
        return turnoverGroupsPerSubtypesBudget;
    }

    public void setTurnoverGroupsPerSubtypesBudget(TurnoverGroup[] turnoverGroupsPerSubtypesBudget) {
        this.turnoverGroupsPerSubtypesBudget = turnoverGroupsPerSubtypesBudget;
    }

    public HashMap getTurnoverGroupsPerSubtypesEmblem() {
        return turnoverGroupsPerSubtypesEmblem;
    }

    public void setTurnoverGroupsPerSubtypesEmblem(HashMap turnoverGroupsPerSubtypesEmblem) {
        this.turnoverGroupsPerSubtypesEmblem = turnoverGroupsPerSubtypesEmblem;
    }

    public HashMap getTurnoverGroupsPerSubtypesLoss() {
        return turnoverGroupsPerSubtypesLoss;
    }

    public void setTurnoverGroupsPerSubtypesLoss(HashMap turnoverGroupsPerSubtypesLoss) {
        this.turnoverGroupsPerSubtypesLoss = turnoverGroupsPerSubtypesLoss;
    }

    public TurnoverGroup[] getTurnoverGroupsPerSubtypesRepair() {
        return turnoverGroupsPerSubtypesRepair;
    }

    public void setTurnoverGroupsPerSubtypesRepair(TurnoverGroup[] turnoverGroupsPerSubtypesRepair) {
        this.turnoverGroupsPerSubtypesRepair = turnoverGroupsPerSubtypesRepair;
    }

    public TurnoverGroup[] getTurnoverGroupsPerSubtypesServiceCosts() {
        return turnoverGroupsPerSubtypesServiceCosts;
    }

    public void setTurnoverGroupsPerSubtypesServiceCosts(TurnoverGroup[] turnoverGroupsPerSubtypesServiceCosts) {
        this.turnoverGroupsPerSubtypesServiceCosts = turnoverGroupsPerSubtypesServiceCosts;
    }

    public boolean isUpdateInvoiceLine() {
        return updateInvoiceLine;
    }

    public void setUpdateInvoiceLine(boolean updateInvoiceLine) {
        this.updateInvoiceLine = updateInvoiceLine;
    }
}
