/*
 * Holds a state's code, name, a split-tax flag and a map from tax-type number to TaxGroup.
 * getActiveTaxRateValue looks up the TaxGroup for a tax type and asks it for the rate on a date.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

import java.sql.Date;
import java.util.Map;

public class States extends PersistentObject {
    private String code;
    private boolean splitTaxOnInvoice;
    /**
     * Keyed by tax type; it may be null, which getActiveTaxRateValue treats like an empty map.
     */
    private Map<Integer,TaxGroup> taxRatesPerTaxType;
    private String name;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isSplitTaxOnInvoice() {
        return splitTaxOnInvoice;
    }

    public void setSplitTaxOnInvoice(boolean splitTaxOnInvoice) {
        this.splitTaxOnInvoice = splitTaxOnInvoice;
    }

    public Map<Integer,TaxGroup> getTaxRatesPerTaxType() {
        return taxRatesPerTaxType;
    }

    public void setTaxRatesPerTaxType(Map<Integer,TaxGroup> taxRatesPerTaxType) {
        this.taxRatesPerTaxType = taxRatesPerTaxType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void fillDefaultValues() {
        code = "";
        splitTaxOnInvoice = false;
        taxRatesPerTaxType = null;
        name = "";
    }

    public States() {
        this(-1);
    }

    public States(long id) {
        super(id);
        fillDefaultValues();
    }

    public States(long id, String name) {
        this(id);
        // Assigned after this(id), because the fillDefaultValues call inside it would otherwise
        // reset name to empty text.
        this.name = name;
    }

    /**
     * The rate of the given tax type valid on the given date; 0 when the state levies none.
     */
    public double getActiveTaxRateValue(int taxType, Date date) {
        // The int taxType is boxed to Integer for the lookup, which matches the map's key type.
        TaxGroup rate = taxRatesPerTaxType == null ? null : taxRatesPerTaxType.get(taxType);
        return rate == null ? 0 : rate.getActiveTaxRate(date);
    }
}
