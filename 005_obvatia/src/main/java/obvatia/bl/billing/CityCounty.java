/*
 * Represents a taxing city or county: a name, a tax authority code and a map from tax type number
 * to TaxGroup. Both lookups fall back when data is absent: the code falls back to the name, and a
 * missing rate gives 0.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

import java.sql.Date;
import java.util.Map;

public class CityCounty extends PersistentObject {
    private String name;
    private String taxAuthorityCode;
    private Map<Integer,TaxGroup> taxRatesPerTaxType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTaxAuthorityCode() {
        return taxAuthorityCode;
    }

    public void setTaxAuthorityCode(String taxAuthorityCode) {
        this.taxAuthorityCode = taxAuthorityCode;
    }

    public Map<Integer,TaxGroup> getTaxRatesPerTaxType() {
        return taxRatesPerTaxType;
    }

    public void setTaxRatesPerTaxType(Map<Integer,TaxGroup> taxRatesPerTaxType) {
        this.taxRatesPerTaxType = taxRatesPerTaxType;
    }

    public void fillDefaultValues() {
        name = "";
        taxAuthorityCode = "";
        taxRatesPerTaxType = null;
    }

    public CityCounty() {
        this(-1);
    }

    public CityCounty(long id) {
        super(id);
        fillDefaultValues();
    }

    public CityCounty(long id, String name) {
        this(id);
        // Set after this(id) has run fillDefaultValues, so the given name replaces the "" default
        // instead of being cleared by it.
        this.name = name;
    }

    /**
     * The tax authority's code, or its name when it has no code.
     */
    public String getTaxAuthorityCodeOrName() {
        // Example: code "" and name "North County" give "North County", and a null code does the
        // same.
        return taxAuthorityCode == null || taxAuthorityCode.isEmpty() ? name : taxAuthorityCode;
    }

    /**
     * The rate of the given tax type valid on the given date; 0 when the authority levies none.
     */
    public double getActiveTaxRateValue(int taxType, Date date) {
        // The int taxType is boxed to Integer for the lookup. A null map or an absent key gives 0
        // rather than an exception; otherwise the TaxGroup supplies the rate for the date.
        TaxGroup rate = taxRatesPerTaxType == null ? null : taxRatesPerTaxType.get(taxType);
        return rate == null ? 0 : rate.getActiveTaxRate(date);
    }
}
