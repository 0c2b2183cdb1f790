/*
 * Extends a special charge with a customer, a business unit, a contract, a tax group of its own
 * and a list of turnover groups. The two-argument constructor copies a template charge's ID and
 * settings onto a new instance for one customer. It leaves the other added fields null.
 */
package obvatia.bl.billing;

import obvatia.bl.contract.ContractDTO;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;

import java.util.List;

public class CustomerSpecialCharge extends SpecialCharge {
    private List<TurnoverGroup> allTurnoverGroups;
    private BusinessUnit businessUnit;
    private ContractDTO contractDTO;
    private Customer customer;
    private TaxGroup specialChargeTaxGroup;

    public List<TurnoverGroup> getAllTurnoverGroups() {
        return allTurnoverGroups;
    }

    public void setAllTurnoverGroups(List<TurnoverGroup> allTurnoverGroups) {
        this.allTurnoverGroups = allTurnoverGroups;
    }

    public BusinessUnit getBusinessUnit() {
        return businessUnit;
    }

    public void setBusinessUnit(BusinessUnit businessUnit) {
        this.businessUnit = businessUnit;
    }

    public ContractDTO getContractDTO() {
        return contractDTO;
    }

    public void setContractDTO(ContractDTO contractDTO) {
        this.contractDTO = contractDTO;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public TaxGroup getSpecialChargeTaxGroup() {
        return specialChargeTaxGroup;
    }

    public void setSpecialChargeTaxGroup(TaxGroup specialChargeTaxGroup) {
        this.specialChargeTaxGroup = specialChargeTaxGroup;
    }

    /**
     * Calls the parent's reset before clearing the five added fields, so inherited settings also
     * return to defaults.
     */
    public void fillDefaultValues() {
        super.fillDefaultValues();
        allTurnoverGroups = null;
        businessUnit = null;
        contractDTO = null;
        customer = null;
        specialChargeTaxGroup = null;
    }

    public CustomerSpecialCharge() {
        this(-1);
    }

    public CustomerSpecialCharge(long id) {
        super(id);
        fillDefaultValues();
    }

    /**
     * The given special charge applied to a customer: it keeps the special charge's ID and settings.
     */
    public CustomerSpecialCharge(long customerID, SpecialCharge specialCharge) {
        // Goes through the ID constructor, which runs fillDefaultValues, so every field is reset
        // before the copies below; the result shares the template's ID.
        this(specialCharge.getID());
        // A new Customer object made from the ID, not an existing one passed in.
        customer = new Customer(customerID);
        // Settings are copied one by one through the setters; the template's tax group goes to the
        // inherited tax group, not to specialChargeTaxGroup.
        setCode(specialCharge.getCode());
        setFixedAmount(specialCharge.isFixedAmount());
        setFrequency(specialCharge.getFrequency());
        setHasMinim(specialCharge.isHasMinim());
        setHasMaxim(specialCharge.isHasMaxim());
        setMinimumAmount(specialCharge.getMinimumAmount());
        setMaximumAmount(specialCharge.getMaximumAmount());
        setNewAmount(specialCharge.getNewAmount());
        setNewPercentage(specialCharge.getNewPercentage());
        setOldAmount(specialCharge.getOldAmount());
        setOldPercentage(specialCharge.getOldPercentage());
        setStartDate(specialCharge.getStartDate());
        setEnableBillAssure(specialCharge.isEnableBillAssure());
        setTurnoverGroup(specialCharge.getTurnoverGroup());
        setTaxGroup(specialCharge.getTaxGroup());
        // A null description set is skipped, so the instance keeps whatever descriptions the
        // parent's reset left.
        if (specialCharge.getAllDescriptions() != null) {
            setAllDescriptions(specialCharge.getAllDescriptions());
        }
    }
}
