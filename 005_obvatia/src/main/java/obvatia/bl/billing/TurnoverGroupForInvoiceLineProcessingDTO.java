package obvatia.bl.billing;

import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TurnoverGroupForInvoiceLineProcessingDTO implements Serializable {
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
    private TurnoverGroup[] turnoverGroups;
    private Map<Integer, TurnoverGroup> turnoverGroupsPerLineTypes;
    private TurnoverGroup[] turnoverGroupsPerSubtypesBudget;
    private HashMap turnoverGroupsPerSubtypesEmblem;
    private HashMap turnoverGroupsPerSubtypesLoss;
    private TurnoverGroup[] turnoverGroupsPerSubtypesRepair;
    private TurnoverGroup[] turnoverGroupsPerSubtypesServiceCosts;
    private boolean updateInvoiceLine;

    public TurnoverGroupForInvoiceLineProcessingDTO() {
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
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

    public void setLoadProduct(boolean loadProduct) {
        this.loadProduct = loadProduct;
    }

    public void setShouldDetermineTurnoverGroupOnCustomerLevel(boolean shouldDetermineTurnoverGroupOnCustomerLevel) {
        this.shouldDetermineTurnoverGroupOnCustomerLevel = shouldDetermineTurnoverGroupOnCustomerLevel;
    }

    public void setTaxAuthoritiesUS(TaxAuthoritiesDTO taxAuthoritiesUS) {
        this.taxAuthoritiesUS = taxAuthoritiesUS;
    }

    public void setTaxDefinitionUS(boolean taxDefinitionUS) {
        this.taxDefinitionUS = taxDefinitionUS;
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

    public void setTurnoverGroups(TurnoverGroup[] turnoverGroups) {
        this.turnoverGroups = turnoverGroups;
    }

    public Map<Integer, TurnoverGroup> getTurnoverGroupsPerLineTypes() {
        return turnoverGroupsPerLineTypes;
    }

    public void setTurnoverGroupsPerLineTypes(Map<Integer, TurnoverGroup> turnoverGroupsPerLineTypes) {
        this.turnoverGroupsPerLineTypes = turnoverGroupsPerLineTypes;
    }

    public void setTurnoverGroupsPerSubtypesBudget(TurnoverGroup[] turnoverGroupsPerSubtypesBudget) {
        this.turnoverGroupsPerSubtypesBudget = turnoverGroupsPerSubtypesBudget;
    }

    public void setTurnoverGroupsPerSubtypesEmblem(HashMap turnoverGroupsPerSubtypesEmblem) {
        this.turnoverGroupsPerSubtypesEmblem = turnoverGroupsPerSubtypesEmblem;
    }

    public void setTurnoverGroupsPerSubtypesLoss(HashMap turnoverGroupsPerSubtypesLoss) {
        this.turnoverGroupsPerSubtypesLoss = turnoverGroupsPerSubtypesLoss;
    }

    public void setTurnoverGroupsPerSubtypesRepair(TurnoverGroup[] turnoverGroupsPerSubtypesRepair) {
        this.turnoverGroupsPerSubtypesRepair = turnoverGroupsPerSubtypesRepair;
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
