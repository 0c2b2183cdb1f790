package obvatia.x.util;

import obvatia.bl.customer.Currency;
import obvatia.bl.plant.BusinessUnit;

/**
 * Billing figures of the plant of the business unit chosen at login: the decimals of its
 * country's default currency.
 */
public class UtilsBilling {

    /** Used when the plant's currency is not known. */
    private static final int DEFAULT_DECIMALS = 2;

    /**
     * Null when the session has no business unit, or the unit has no plant, the plant no country,
     * or the country no default currency.
     */
    private Currency getCurrentPlantCurrency() {
        // Put in the session at login, once the business unit is chosen.
        BusinessUnit bu = (BusinessUnit) Utils.getHttpSessionAttr("currentBusinessUnit");
        if (bu == null || bu.getPlant() == null || bu.getPlant().getCountry() == null) {
            return null;
        }
        return bu.getPlant().getCountry().getDefaultCurrency();
    }

    /** Decimals of prices. */
    public int getCurrentPlantCurrencyDecimals() {
        Currency currency = getCurrentPlantCurrency();
        // Before login, or with any link missing, prices get DEFAULT_DECIMALS.
        return currency != null ? currency.getDecimals() : DEFAULT_DECIMALS;
    }

    /** Decimals of invoice amounts. */
    public int getCurrentPlantInvoiceAmountDecimals() {
        Currency currency = getCurrentPlantCurrency();
        return currency != null ? currency.getInvoiceAmountDecimals() : DEFAULT_DECIMALS;
    }
}
