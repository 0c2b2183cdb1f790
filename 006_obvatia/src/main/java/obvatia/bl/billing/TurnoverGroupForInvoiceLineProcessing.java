/*
 * Picks the turnover group of an invoice line by trying sources in a fixed order in
 * determineTurnoverGroup and keeping the first non-null one. updateTurnoverGroupForInvoiceLine
 * handles one line: it sets the result, optionally stores it, and throws when a required group is
 * missing. processInvoiceLineForTurnoverGroup serves batch runs with caller-owned maps of
 * products, weighing categories and results. For product lines it records the result per product,
 * line type and sub type key in the map instead of setting it on the line, and it collects lines
 * without a group in the two builders. Line types are compared by ID with the constants, with -1
 * for a line without type.
 */
package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.product.Product;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.billing.PDTurnoverGroup;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDWeighingCategory;
import obvatia.exceptions.ServerArchipelException;

import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Determines the turnover group of an invoice line. In order: the customer's own turnover group for the line type
 * (when customers have them), the turnover group of the tax group (tax lines), the turnover group of the line's sub
 * type (repair, service costs, budget, emblem, loss), the product's (or weighing category's) turnover group for the
 * line type, the plant's turnover group of the line type and last the turnover group per line type.
 */
@Service
@Scope("prototype")
public class TurnoverGroupForInvoiceLineProcessing implements MethodObject {

    /**
     * Invoice line type IDs, compared with the line type's ID returned by lineType.
     */
    private static final int TYPE_RENT = 1;
    private static final int TYPE_WASH = 2;
    private static final int TYPE_REPLACEMENT = 3;
    private static final int TYPE_AUTO_REPLACEMENT = 4;
    private static final int TYPE_SALES = 5;
    private static final int TYPE_REPAIR = 6;
    private static final int TYPE_RENT_NOT_RETURNED = 7;
    private static final int TYPE_LOAN = 8;
    private static final int TYPE_LOSS = 9;
    private static final int TYPE_EMBLEM = 12;
    private static final int TYPE_TAX = 18;
    private static final int TYPE_SOIL_CLEAN_WEIGHING = 26;
    private static final int TYPE_SERVICE_COSTS = 28;
    private static final int TYPE_CORRECTIONS = 30;
    private static final int TYPE_BUDGET = 31;
    private static final int TYPE_DOWN_PAYMENT = 32;

    /** wash sub type of the customer owned garments */
    private static final long SUBTYPE_WASH_COG = 1;

    private PDProduct pdProduct;

    private PDWeighingCategory pdWeighingCategory;

    private PDTurnoverGroup pdTurnoverGroup;

    private PDInvoiceLine pdInvoiceLine;

    /**
     * Sets the turnover group of the line (and stores it when asked). A line that must have a turnover group and gets
     * none raises an exception naming the line type.
     */
    public void updateTurnoverGroupForInvoiceLine(TurnoverGroupForInvoiceLineProcessingDTO data) throws ServerArchipelException {
        InvoiceLine invoiceLine = data.getInvoiceline();
        // The product is loaded only for the line types isProductLine accepts; every other line
        // reaches determineTurnoverGroup with a null product.
        Product product = isProductLine(invoiceLine) ? loadProduct(invoiceLine) : null;
        // The null cache makes the weighing category load afresh on every call.
        TurnoverGroup turnoverGroup = determineTurnoverGroup(data, product, loadWeighingCategory(invoiceLine, null));
        // Without a result the line is left unchanged; only an obligated line raises the
        // exception.
        if (turnoverGroup == null) {
            if (data.isTurnoverGroupObligated()) {
                String message = "No turnover group found for invoice line type " + lineTypeDescription(invoiceLine) + ".";
                throw new ServerArchipelException(message, message);
            }
            return;
        }
        invoiceLine.setTurnoverGroup(turnoverGroup);
        // A line with ID 0 or below is changed in memory only.
        if (data.isUpdateInvoiceLine() && invoiceLine.getID() > 0) {
            pdInvoiceLine.updateTurnoverGroupForOneInvoiceLine(turnoverGroup.getID(), invoiceLine.getID());
        }
    }

    /**
     * Determines the turnover group of the line once per product, line type and sub type (cached). A line without
     * product gets its turnover group directly when it has none yet. Lines without result are added to the messages.
     */
    public void processInvoiceLineForTurnoverGroup(TurnoverGroupForInvoiceLineProcessingDTO data, Map<Long, Product> cachedProducts,
            Map<Long, WeighingCategory> cachedWeighingCategories, Map<TurnoverGroupKey, TurnoverGroupValue> cachedTurnoverGroups,
            StringBuilder messages, StringBuilder lineTypes) throws ServerArchipelException {
        InvoiceLine invoiceLine = data.getInvoiceline();
        Product product = isProductLine(invoiceLine) ? loadProductFromInvoiceLine(data, cachedProducts) : null;
        WeighingCategory weighingCategory = loadWeighingCategory(invoiceLine, cachedWeighingCategories);
        // Covers non-product line types and product lines without a product. The group is set only
        // when the line has none, so an existing group is kept.
        if (product == null) {
            if (invoiceLine.getTurnoverGroup() == null) {
                TurnoverGroup turnoverGroup = determineTurnoverGroup(data, null, weighingCategory);
                invoiceLine.setTurnoverGroup(turnoverGroup);
                if (turnoverGroup == null && data.isTurnoverGroupObligated()) {
                    appendMissing(invoiceLine, messages, lineTypes);
                }
            }
            return;
        }
        // For a product line the result goes only into the cache value, not onto the line. A later
        // line with the same product, line type and sub type returns below without a new lookup or
        // a second missing entry, so each missing combination is reported once.
        TurnoverGroupKey key = new TurnoverGroupKey(product.getID(), invoiceLine.getInvoiceLineType().getID(), invoiceLine.getInvoiceLineSubType());
        if (cachedTurnoverGroups.containsKey(key)) {
            return;
        }
        TurnoverGroupValue value = new TurnoverGroupValue();
        value.setTurnoverGroup(determineTurnoverGroup(data, product, weighingCategory));
        value.setLineType(lineTypeDescription(invoiceLine));
        // The text ends at "invoice line type"; the line type description is kept separately in
        // the value.
        value.setMessage("No turnover group found for product " + product.getCode() + " and invoice line type");
        // without turnover groups in use on US tax definitions the tax lines keep theirs
        value.setSkip(data.getTaxDefinitionUS() && lineType(invoiceLine) == TYPE_TAX);
        cachedTurnoverGroups.put(key, value);
        if (value.getTurnoverGroup() == null && data.isTurnoverGroupObligated()) {
            appendMissing(invoiceLine, messages, lineTypes);
        }
    }

    /** @return the product of the (product) line, loaded once per product; null for a line without product */
    public Product loadProductFromInvoiceLine(TurnoverGroupForInvoiceLineProcessingDTO data, Map<Long, Product> cachedProducts)
            throws ServerArchipelException {
        InvoiceLine invoiceLine = data.getInvoiceline();
        // Returns null for a line that is not an InvoiceLineProduct or has no product. Otherwise
        // the product is keyed by its ID and loaded by loadInfo before it is cached, so later
        // lines reuse the loaded object.
        if (!(invoiceLine instanceof InvoiceLineProduct) || ((InvoiceLineProduct) invoiceLine).getProduct() == null) {
            return null;
        }
        long productID = ((InvoiceLineProduct) invoiceLine).getProduct().getID();
        Product product = cachedProducts.get(productID);
        if (product == null) {
            product = new Product(productID);
            pdProduct.loadInfo(product);
            cachedProducts.put(productID, product);
        }
        return product;
    }

    /**
     * The uncached counterpart used for single lines; every call loads the product again.
     */
    private Product loadProduct(InvoiceLine invoiceLine) throws ServerArchipelException {
        if (!(invoiceLine instanceof InvoiceLineProduct) || ((InvoiceLineProduct) invoiceLine).getProduct() == null) {
            return null;
        }
        Product product = new Product(((InvoiceLineProduct) invoiceLine).getProduct().getID());
        pdProduct.loadInfo(product);
        return product;
    }

    private WeighingCategory loadWeighingCategory(InvoiceLine invoiceLine, Map<Long, WeighingCategory> cache) throws ServerArchipelException {
        // Only soil/clean weighing lines (type 26) with a weighing category get one; all other
        // lines yield null.
        if (lineType(invoiceLine) != TYPE_SOIL_CLEAN_WEIGHING || !(invoiceLine instanceof InvoiceLineProduct)
                || ((InvoiceLineProduct) invoiceLine).getWeighingCategory() == null) {
            return null;
        }
        long id = ((InvoiceLineProduct) invoiceLine).getWeighingCategory().getID();
        // With a null cache the category is loaded on every call and never stored.
        WeighingCategory weighingCategory = cache == null ? null : cache.get(id);
        if (weighingCategory == null) {
            weighingCategory = new WeighingCategory(id);
            pdWeighingCategory.loadInfo(weighingCategory);
            if (cache != null) {
                cache.put(id, weighingCategory);
            }
        }
        return weighingCategory;
    }

    /**
     * Trace for a wash line with sub type 1, no customer-level group and a product with a COG wash
     * group: the line is not a tax line, turnoverGroupOfSubType returns null for wash, and
     * turnoverGroupOfProduct returns the COG wash group. The weighing and per-type fallbacks are
     * then skipped.
     */
    private TurnoverGroup determineTurnoverGroup(TurnoverGroupForInvoiceLineProcessingDTO data, Product product, WeighingCategory weighingCategory)
            throws ServerArchipelException {
        InvoiceLine invoiceLine = data.getInvoiceline();
        int type = lineType(invoiceLine);
        long subType = invoiceLine.getInvoiceLineSubType();
        TurnoverGroup turnoverGroup = null;
        // The customer level is tried only when the flag is set and a customer is present.
        if (data.getShouldDetermineTurnoverGroupOnCustomerLevel() && data.getCustomer() != null) {
            turnoverGroup = pdTurnoverGroup.getTurnoverGroupForCustomer(data.getCustomer().getID(), invoiceLine.getInvoiceLineType().getID());
        }
        if (turnoverGroup == null && type == TYPE_TAX) {
            turnoverGroup = turnoverGroupOfTaxGroup(data, invoiceLine);
        }
        if (turnoverGroup == null) {
            turnoverGroup = turnoverGroupOfSubType(data, type, subType);
        }
        if (turnoverGroup == null && product != null) {
            turnoverGroup = turnoverGroupOfProduct(product, type, subType);
        }
        if (turnoverGroup == null && weighingCategory != null) {
            turnoverGroup = weighingCategory.getTurnoverGroup();
        }
        // The array is indexed by line type ID. The bounds check skips this step for type -1 or a
        // type beyond the array instead of throwing.
        if (turnoverGroup == null && data.getTurnoverGroups() != null && type >= 0 && type < data.getTurnoverGroups().length) {
            turnoverGroup = data.getTurnoverGroups()[type];
        }
        if (turnoverGroup == null && data.getTurnoverGroupsPerLineTypes() != null) {
            turnoverGroup = data.getTurnoverGroupsPerLineTypes().get(type);
        }
        return turnoverGroup;
    }

    /** The tax line is booked on the turnover group of its tax group, or on its not allocatable one. */
    private static TurnoverGroup turnoverGroupOfTaxGroup(TurnoverGroupForInvoiceLineProcessingDTO data, InvoiceLine invoiceLine) {
        // Looks up the tax group among the taxes by ID, taking the first match; its turnover group
        // is preferred over the not allocatable one.
        if (invoiceLine.getTaxGroup() == null || data.getTaxes() == null) {
            return null;
        }
        for (TaxGroup taxGroup : data.getTaxes()) {
            if (taxGroup.getID() == invoiceLine.getTaxGroup().getID()) {
                return taxGroup.getTurnoverGroup() != null ? taxGroup.getTurnoverGroup() : taxGroup.getNotAllocatableTurnoverGroup();
            }
        }
        return null;
    }

    /**
     * Only repair, service costs, budget, emblem and loss have sub-type tables; other types return
     * null and fall through to the product step.
     */
    private static TurnoverGroup turnoverGroupOfSubType(TurnoverGroupForInvoiceLineProcessingDTO data, int type, long subType) {
        switch (type) {
        case TYPE_REPAIR:
            return fromArray(data.getTurnoverGroupsPerSubtypesRepair(), subType);
        case TYPE_SERVICE_COSTS:
            return fromArray(data.getTurnoverGroupsPerSubtypesServiceCosts(), subType);
        case TYPE_BUDGET:
            return fromArray(data.getTurnoverGroupsPerSubtypesBudget(), subType);
        case TYPE_EMBLEM:
            return data.getTurnoverGroupsPerSubtypesEmblem() == null ? null
                    : (TurnoverGroup) data.getTurnoverGroupsPerSubtypesEmblem().get(Long.valueOf(subType));
        case TYPE_LOSS:
            return data.getTurnoverGroupsPerSubtypesLoss() == null ? null
                    : (TurnoverGroup) data.getTurnoverGroupsPerSubtypesLoss().get(Long.valueOf(subType));
        default:
            return null;
        }
    }

    private static TurnoverGroup fromArray(TurnoverGroup[] turnoverGroups, long subType) {
        // A missing array or an out-of-range sub type, e.g. 11 on an 11-entry array, gives null
        // instead of an exception.
        return turnoverGroups != null && subType >= 0 && subType < turnoverGroups.length ? turnoverGroups[(int) subType] : null;
    }

    private static TurnoverGroup turnoverGroupOfProduct(Product product, int type, long subType) {
        switch (type) {
        case TYPE_RENT:
            return product.getRentTurnoverGroup();
        case TYPE_WASH:
            // Sub type 1 uses the COG wash group only when the product has one, otherwise the
            // plain wash group, which every other sub type also gets.
            return subType == SUBTYPE_WASH_COG && product.getWashCOGTurnoverGroup() != null ? product.getWashCOGTurnoverGroup()
                    : product.getWashTurnoverGroup();
        case TYPE_REPLACEMENT:
        // Replacement and automatic replacement lines share the product's replacement group.
        case TYPE_AUTO_REPLACEMENT:
            return product.getReplacementTurnoverGroup();
        case TYPE_SALES:
            return product.getSalesTurnoverGroup();
        case TYPE_RENT_NOT_RETURNED:
            return product.getRentNotRetTurnoverGroup();
        case TYPE_LOAN:
            return product.getLoanTurnoverGroup();
        case TYPE_LOSS:
            return product.getLossTurnoverGroup();
        case TYPE_CORRECTIONS:
            return product.getCorrectionsTurnoverGroup();
        case TYPE_DOWN_PAYMENT:
            return product.getAdvanceTurnoverGroup();
        default:
            return null;
        }
    }

    private static boolean isProductLine(InvoiceLine invoiceLine) {
        int type = lineType(invoiceLine);
        return type == TYPE_RENT || type == TYPE_WASH || type == TYPE_SALES || type == TYPE_RENT_NOT_RETURNED || type == TYPE_LOAN
                || type == TYPE_LOSS || type == TYPE_SOIL_CLEAN_WEIGHING || type == TYPE_CORRECTIONS;
    }

    private static int lineType(InvoiceLine invoiceLine) {
        // -1 for a line without type matches none of the constants, so every type-based rule is
        // skipped.
        return invoiceLine.getInvoiceLineType() == null ? -1 : (int) invoiceLine.getInvoiceLineType().getID();
    }

    private static String lineTypeDescription(InvoiceLine invoiceLine) {
        InvoiceLineType type = invoiceLine.getInvoiceLineType();
        if (type == null) {
            return "";
        }
        // Falls back to the ID as text when the type has no description, and to an empty string
        // when the line has no type.
        return type.getDescription() != null ? type.getDescription() : String.valueOf(type.getID());
    }

    private static void appendMissing(InvoiceLine invoiceLine, StringBuilder messages, StringBuilder lineTypes) {
        // Both builders grow as comma-separated lists, one with the line codes and one with their
        // line type descriptions, in the same order. A null builder is skipped.
        if (messages != null) {
            messages.append(messages.length() > 0 ? ", " : "").append(invoiceLine.getCode());
        }
        if (lineTypes != null) {
            lineTypes.append(lineTypes.length() > 0 ? ", " : "").append(lineTypeDescription(invoiceLine));
        }
    }
}
