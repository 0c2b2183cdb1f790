package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

import java.sql.Date;
import java.util.Map;

public class States extends PersistentObject {
    private String code;
    private boolean splitTaxOnInvoice;
    private String name;
    private Map<Integer,TaxGroup> taxRatesPerTaxType;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<Integer,TaxGroup> getTaxRatesPerTaxType() {
        return taxRatesPerTaxType;
    }

    public void setTaxRatesPerTaxType(Map<Integer,TaxGroup> taxRatesPerTaxType) {
        this.taxRatesPerTaxType = taxRatesPerTaxType;
    }

    public void fillDefaultValues() {
        code = "";
        splitTaxOnInvoice = false;
        name = "";
        taxRatesPerTaxType = null;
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
        this.name = name;
    }

    /**
     * The rate of the given tax type valid on the given date; 0 when the state levies none.
     */
    public double getActiveTaxRateValue(int taxType, Date date) {
        TaxGroup rate = taxRatesPerTaxType == null ? null : taxRatesPerTaxType.get(taxType);
        return rate == null ? 0 : rate.getActiveTaxRate(date);
    }
}
