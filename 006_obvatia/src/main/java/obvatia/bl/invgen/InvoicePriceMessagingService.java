/*
 * Records, per customer, the last price billed for products, special charges, prep charges,
 * emblems, repairs and plain customer prices during invoice generation, and queues price-increase
 * messages. Each create method filters out lines that must not be tracked, builds a typed
 * last-price key and a DTOLastPriceInfo, and passes both to buildLastGenericPriceUsed. That method
 * matches the key against the previously stored records in lastPriceCollection, falling back to
 * the size-star size for garments. It then asks computeLastPriceActions whether to insert, update
 * or raise a message, and queues the results in InvoiceEntities. Nothing reaches the database
 * until saveLastPricesUsed and addPriceIncreaseMessages are called with the invoice header, so
 * those must run after all create calls for the invoice.
 */
package obvatia.bl.invgen;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.AbstractLastPriceUsed;
import obvatia.bl.billing.DTOLastPriceInfo;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineExtraInfo;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoicePriceIncreaseMessage;
import obvatia.bl.billing.LastCustomerPriceUsed;
import obvatia.bl.billing.LastEmblemPriceUsed;
import obvatia.bl.billing.LastPrepChargePriceUsed;
import obvatia.bl.billing.LastProductPriceUsed;
import obvatia.bl.billing.LastRepairPriceUsed;
import obvatia.bl.billing.LastSpecialChargePriceUsed;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.CustomerSalesPrice;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericRepairPrice;
import obvatia.bl.customer.GenericSpecialChargePrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.bl.scan.RepairType;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSNumberUtils;

import java.util.Iterator;
import java.util.List;
import java.util.stream.IntStream;

import org.springframework.stereotype.Service;

/**
 * Spring bean with no instance fields; all per-invoice state travels in the InvoiceEntities and
 * list arguments, so one instance can serve several invoices.
 */
@Service
public class InvoicePriceMessagingService implements MethodObject {

    /**
     * Action codes returned by computeLastPriceActions; buildLastGenericPriceUsed tests for each
     * code independently, so one result can ask for several actions.
     */
    public static final int ACTION_DO_NOTHING = -1;
    public static final int ACTION_CREATE_NEW_LAST_PRICE = 1;
    public static final int ACTION_UPDATE_EXISITNG_LAST_PRICE = 2;
    public static final int ACTION_CREATE_LAST_PRICE_MESSAGE = 3;


    /**
     * Indentation unit for the level-6 debug messages, so nested steps show deeper in the
     * generator's log.
     */
    protected static final String TAB = "\t";


    /**
     * Tracks the price of one product invoice line; changesPerWeek is stored on the key and
     * carried into the DTO for the record that may be created.
     */
    public void createLastProductPriceUsed(InvoiceHeader invoiceHeader,
                                           ProductListPerCustomer plpc,
                                           InvoiceLineProduct invoiceLine,
                                           GenericPrice genericPrice,
                                           double price, InvoiceEntities invoiceEntities,
                                           List lastPriceCollection,
                                           AbstractCustomerInvoiceGenerator<?> custInvGen,
                                           int changesPerWeek)
            throws ServerArchipelException {


        // Skips the line when it is absent, lacks a product-per-customer entry (except types 34
        // and 10, which take product and size from the line itself), bills nothing, is not
        // extended, has price -999, or is a special size group price on type 1, 5, 9 or 10.
        if (invoiceLine == null ||
                ((plpc == null) &&
                        (invoiceLine.getInvoiceLineType() != null && invoiceLine.getInvoiceLineType().getType() != 34) &&
                        (invoiceLine.getInvoiceLineType() != null && invoiceLine.getInvoiceLineType().getType() != 10)) ||
                (invoiceLine.getBilledQty() <= 0) ||
                (invoiceLine.isExtend() == false) ||
                (price == -999) ||
                ((invoiceLine.getInvoiceLineType().getType() == 1
                        || invoiceLine.getInvoiceLineType().getType() == 5
                        || invoiceLine.getInvoiceLineType().getType() == 9
                        || invoiceLine.getInvoiceLineType().getType() == 10)
                        && invoiceLine.isSpecialSizeGroupPrice())
        ) {
            return;
        }

        // Without a generic price there is no price list type to record, so only a debug note is
        // written.
        if (genericPrice == null) {
            custInvGen.writeDebugMessage(6, "\t\tLastProductPriceUsed for"
                    + " Product ID = "
                    + invoiceLine.getProduct().getID()
                    + " has genericPrice null. No audit information created.");
            return;
        }

        // -1 means no finishing method; types 5, 7 and 34 always keep -1 even when the entry has
        // one, so their records match without regard to finishing.
        long finishingMethodId = -1;
        if (plpc != null
                && plpc.getFinishingMethod() != null
                && invoiceLine.getInvoiceLineType().getType() != 5
                && invoiceLine.getInvoiceLineType().getType() != 7
                && invoiceLine.getInvoiceLineType().getType() != 34) {
            finishingMethodId = plpc.getFinishingMethod().getID();
        }
        LastProductPriceUsed crtLastPriceUsed = new LastProductPriceUsed();
        crtLastPriceUsed.setCustomerLinkId(invoiceHeader.getCustomer().getID());


        // The product and size that identify the record depend on the line type: types 34 and 10
        // use the invoice line, type 5 takes the size from the sales price that was applied, and
        // every other type uses the product-per-customer entry.
        if (invoiceLine.getInvoiceLineType().getType() == 34
                || invoiceLine.getInvoiceLineType().getType() == 10) {
            crtLastPriceUsed.setProductId(invoiceLine.getProduct().getID());
            crtLastPriceUsed.setSizeDefinitionId(invoiceLine.getSizeDefinition().getID());
        } else {
            if (plpc != null && invoiceLine.getInvoiceLineType().getType() == 5
                    && genericPrice instanceof GeneralSalesPrice) {
                GeneralSalesPrice gsp = (GeneralSalesPrice) genericPrice;
                crtLastPriceUsed.setProductId(plpc.getProduct().getID());
                crtLastPriceUsed.setSizeDefinitionId(gsp.getSizeDefinition().getID());
            } else if (plpc != null && invoiceLine.getInvoiceLineType().getType() == 5
                    && genericPrice instanceof CustomerSalesPrice) {
                CustomerSalesPrice csp = (CustomerSalesPrice) genericPrice;
                crtLastPriceUsed.setProductId(plpc.getProduct().getID());
                crtLastPriceUsed.setSizeDefinitionId(csp.getSizeDefinition().getID());
            } else if (plpc != null) {
                crtLastPriceUsed.setProductId(plpc.getProduct().getID());
                crtLastPriceUsed.setSizeDefinitionId(plpc.getSizeDefinition().getID());
            }
        }


        crtLastPriceUsed.setFinishingMethodId(finishingMethodId);
        crtLastPriceUsed.setInvoiceLineTypeId(invoiceLine.getInvoiceLineType().getType());
        crtLastPriceUsed.setInvoiceLineSubType(invoiceLine.getInvoiceLineSubType());

        // Type 9 records always use sub type 0, so type 9 lines of any sub type share one record.
        if (invoiceLine.getInvoiceLineType().getType() == 9) {
            crtLastPriceUsed.setInvoiceLineSubType(0L);
        }

        // The key derives its own price list type from the price object; type 1 never carries a
        // general list, so for example type 1 with list 42 attached still stores -1.
        crtLastPriceUsed.setPriceListType(crtLastPriceUsed.getPriceListType(genericPrice));
        long generalPriceListId;
        generalPriceListId = crtLastPriceUsed.getPriceListType() == 1
                || genericPrice.getGeneralPriceList() == null ? -1 : genericPrice.getGeneralPriceList().getID();

        crtLastPriceUsed.setGeneralPriceListId(generalPriceListId);

        crtLastPriceUsed.setChangesPerWeek(changesPerWeek);

        // The DTO bundles the key, the new price and the line so that the shared matching, action
        // and creation steps need no knowledge of the record kind.
        final DTOLastPriceInfo dtoLastPriceInfo = new DTOLastPriceInfo(invoiceHeader, invoiceHeader.getCustomer().getID(), generalPriceListId,
                crtLastPriceUsed.getPriceListType(), price, crtLastPriceUsed, invoiceLine);
        dtoLastPriceInfo.setPlpc(plpc);
        dtoLastPriceInfo.setChangesPerWeek(changesPerWeek);

        buildLastGenericPriceUsed(dtoLastPriceInfo, invoiceEntities, generalPriceListId, lastPriceCollection, custInvGen);

    }

    /**
     * Tracks the price of a special charge line; unlike products, no check is made on extend flags
     * or line type.
     */
    public void createLastSpecialChargePriceUsed(InvoiceHeader invoiceHeader, InvoiceLine invoiceLine,
                                                 SpecialCharge csc, GenericSpecialChargePrice genericPrice,
                                                 double price, InvoiceEntities invoiceEntities,
                                                 List lastPriceCollection, AbstractCustomerInvoiceGenerator<?> custInvGen)
            throws ServerArchipelException {


        if (invoiceLine == null ||
                (invoiceLine.getBilledQty() <= 0) ||
                (price == -999)) {
            return;
        }

        LastSpecialChargePriceUsed crtLastPriceUsed = new LastSpecialChargePriceUsed();
        crtLastPriceUsed.setCustomerLinkId(invoiceHeader.getCustomer().getID());
        crtLastPriceUsed.setSpecialChargeId(csc.getID());

        crtLastPriceUsed.setPriceListType(crtLastPriceUsed.getPriceListType(genericPrice));

        // The general price list id is set only when a list is present; otherwise the key keeps
        // its default, and that same value is passed on to the DTO and the builder.
        if (genericPrice != null && genericPrice.getGeneralPriceList() != null) {
            crtLastPriceUsed.setGeneralPriceListId(genericPrice.getGeneralPriceList().getID());
        }
        final DTOLastPriceInfo dtoLastPriceInfo = new DTOLastPriceInfo(invoiceHeader, invoiceHeader.getCustomer().getID(),
                crtLastPriceUsed.getGeneralPriceListId(),
                crtLastPriceUsed.getPriceListType(), price, crtLastPriceUsed, invoiceLine);

        buildLastGenericPriceUsed(dtoLastPriceInfo, invoiceEntities, crtLastPriceUsed.getGeneralPriceListId(),
                lastPriceCollection, custInvGen);

    }

    /**
     * Prep charges are always recorded as price list type 1 with no general list and no invoice
     * line, so no line extra info is written for them.
     */
    public void createLastPrepChargePriceUsed(InvoiceHeader invoiceHeader,
                                              ReasonCode reasonCode,
                                              double price,
                                              InvoiceEntities invoiceEntities,
                                              List lastPriceCollection,
                                              AbstractCustomerInvoiceGenerator<?> custInvGen)
            throws ServerArchipelException {


        if (price == -999) {
            return;
        }

        LastPrepChargePriceUsed crtLastPriceUsed = new LastPrepChargePriceUsed();
        crtLastPriceUsed.setCustomerLinkId(invoiceHeader.getCustomer().getID());
        crtLastPriceUsed.setReasonCode(reasonCode);

        crtLastPriceUsed.setPriceListType(1);

        final DTOLastPriceInfo dtoLastPriceInfo = new DTOLastPriceInfo(invoiceHeader, invoiceHeader.getCustomer().getID(),
                -1,
                crtLastPriceUsed.getPriceListType(), price, crtLastPriceUsed, null);
        // Type 12 is the key into the price-increase message setup for prep charges; it is set
        // explicitly because there is no invoice line to take it from.
        dtoLastPriceInfo.setInvoiceLineType(12);

        buildLastGenericPriceUsed(dtoLastPriceInfo, invoiceEntities, -1, lastPriceCollection, custInvGen);

    }

    /**
     * Emblem prices follow the same fixed type 1 and no-list pattern as prep charges, and also use
     * message type 12.
     */
    public void createLastEmblemPriceUsed(InvoiceHeader invoiceHeader, EmblemTemplateLine emblemTemplateLine,
                                          double price, InvoiceEntities invoiceEntities,
                                          List lastPriceCollection, AbstractCustomerInvoiceGenerator<?> custInvGen)
            throws ServerArchipelException {


        if (price == -999) {
            return;
        }

        LastEmblemPriceUsed crtLastPriceUsed = new LastEmblemPriceUsed();
        crtLastPriceUsed.setCustomerLinkId(invoiceHeader.getCustomer().getID());
        // A missing template line is recorded as id -1, so all such emblem prices share one record
        // per customer.
        crtLastPriceUsed.setEmblemTemplateLineId(emblemTemplateLine != null ? emblemTemplateLine.getID() : -1);

        crtLastPriceUsed.setPriceListType(1);

        final DTOLastPriceInfo dtoLastPriceInfo = new DTOLastPriceInfo(invoiceHeader, invoiceHeader.getCustomer().getID(),
                -1,
                crtLastPriceUsed.getPriceListType(), price, crtLastPriceUsed, null);
        dtoLastPriceInfo.setInvoiceLineType(12);

        buildLastGenericPriceUsed(dtoLastPriceInfo, invoiceEntities, -1, lastPriceCollection, custInvGen);
    }

    /**
     * Repair prices come from the generic price itself rather than a separate argument, so a null
     * price, a null repair type or a price of -999 ends the call.
     */
    public void createLastRepairPriceUsed(InvoiceHeader invoiceHeader, RepairType repairType,
                                          GenericRepairPrice genericPrice,
                                          InvoiceEntities invoiceEntities, List lastPriceCollection, AbstractCustomerInvoiceGenerator<?> custInvGen)
            throws ServerArchipelException {


        if (genericPrice == null || repairType == null || genericPrice.getPrice() == -999) {
            return;
        }

        LastRepairPriceUsed crtLastPriceUsed = new LastRepairPriceUsed();
        crtLastPriceUsed.setCustomerLinkId(invoiceHeader.getCustomer().getID());
        crtLastPriceUsed.setRepairTypeId(repairType.getID());


        crtLastPriceUsed.setPriceListType(crtLastPriceUsed.getPriceListType(genericPrice));

        long generalPriceListId = crtLastPriceUsed.getPriceListType() == 1
                || genericPrice.getGeneralPriceList() == null ? -1 : genericPrice.getGeneralPriceList().getID();

        crtLastPriceUsed.setGeneralPriceListId(generalPriceListId);
        final DTOLastPriceInfo dtoLastPriceInfo = new DTOLastPriceInfo(invoiceHeader, invoiceHeader.getCustomer().getID(), generalPriceListId,
                crtLastPriceUsed.getPriceListType(), genericPrice.getPrice(), crtLastPriceUsed, null);
        // Repairs use message type 6.
        dtoLastPriceInfo.setInvoiceLineType(6);

        buildLastGenericPriceUsed(dtoLastPriceInfo, invoiceEntities, generalPriceListId, lastPriceCollection, custInvGen);
    }

    /**
     * Records a customer-level price with type 0 and price list type 1; the price is the one
     * already on the invoice line.
     */
    public void createLastCustomerPriceUsed(InvoiceHeader invoiceHeader,
                                            InvoiceLine invoiceLine,
                                            InvoiceEntities invoiceEntities, List lastPriceCollection, AbstractCustomerInvoiceGenerator<?> custInvGen)
            throws ServerArchipelException {


        if (invoiceLine == null ||
                (invoiceLine.getBilledQty() <= 0) ||
                (invoiceLine.getPrice() == -999)) {
            return;
        }

        LastCustomerPriceUsed crtLastPriceUsed = new LastCustomerPriceUsed();
        crtLastPriceUsed.setCustomerLinkId(invoiceHeader.getCustomer().getID());

        crtLastPriceUsed.setType(0);

        crtLastPriceUsed.setPriceListType(1);
        long generalPriceListId = -1;

        final DTOLastPriceInfo dtoLastPriceInfo = new DTOLastPriceInfo(invoiceHeader, invoiceHeader.getCustomer().getID(), generalPriceListId,
                crtLastPriceUsed.getPriceListType(), invoiceLine.getPrice(), crtLastPriceUsed, invoiceLine);

        buildLastGenericPriceUsed(dtoLastPriceInfo, invoiceEntities, generalPriceListId, lastPriceCollection, custInvGen);
    }


    /**
     * Replaces any existing extra info on the line with a new one; the general price list id is
     * stored only when positive, so -1 and 0 leave it unset.
     */
    public void setInvoiceLineExtraInfoPriceInformation(InvoiceLine invoiceLine, int priceListType, long generalPriceListId) {
        if (invoiceLine == null) {
            return;
        }
        invoiceLine.setInvoiceLineExtraInfo(new InvoiceLineExtraInfo());
        invoiceLine.getInvoiceLineExtraInfo().setPriceListType(priceListType);
        if (generalPriceListId > 0) {
            invoiceLine.getInvoiceLineExtraInfo().setGeneralPriceListId(generalPriceListId);
        }

    }

    /**
     * Core step shared by every create method; results accumulate in invoiceEntities and are only
     * persisted later by saveLastPricesUsed and addPriceIncreaseMessages.
     */
    public void buildLastGenericPriceUsed(final DTOLastPriceInfo dtoLastPriceInfo, InvoiceEntities invoiceEntities,
                                          long generalPriceListId, List<AbstractLastPriceUsed> lastPriceCollection, AbstractCustomerInvoiceGenerator<?> custInvGen) throws ServerArchipelException {

        int priceListType = dtoLastPriceInfo.getPriceListType();

        // The line extra info is written before matching, so it is set even when the action turns
        // out to be do-nothing.
        if (dtoLastPriceInfo.getInvoiceLine() != null) {
            setInvoiceLineExtraInfoPriceInformation(dtoLastPriceInfo.getInvoiceLine(), priceListType, generalPriceListId);
        }

        // lastPriceCollection holds previously stored records and is only read here; the first
        // record whose objectMatching accepts the key wins.
        AbstractLastPriceUsed abstractLastPriceUsedSzCurrent = findLastGenericPriceUsed(dtoLastPriceInfo.getLastGenericPriceUsed(), lastPriceCollection);
        String searchResult = abstractLastPriceUsedSzCurrent == null ? " not found  " : " found as " + abstractLastPriceUsedSzCurrent.toLog();
        custInvGen.writeDebugMessage(6, TAB + TAB + "LastGenericPriceUsed for " + dtoLastPriceInfo.getLastGenericPriceUsed().toLog() + " is " + searchResult);

        AbstractLastPriceUsed abstractLastPriceUsedForGarmentSzStar = null;
        // The size-star lookup runs only when there is no exact-size match, and its result, if
        // any, takes precedence when the actions are computed.
        if (abstractLastPriceUsedSzCurrent == null) {
            abstractLastPriceUsedForGarmentSzStar = getLastProductPriceForGarmentSizeStar(dtoLastPriceInfo, lastPriceCollection, custInvGen);

        }

        // compute action to do based on previous findings
        final int[] actionsToDo = computeLastPriceActions(abstractLastPriceUsedForGarmentSzStar == null ? abstractLastPriceUsedSzCurrent : abstractLastPriceUsedForGarmentSzStar,
                dtoLastPriceInfo);
        // The new record is built from the DTO and checked against records already queued for this
        // invoice, so two lines with the same key in one invoice queue only one insert.
        if (IntStream.of(actionsToDo).anyMatch(item -> item == ACTION_CREATE_NEW_LAST_PRICE)) {
            //checks first if the lastPriceUsed was not already added to the lastPricesUsed list
            AbstractLastPriceUsed createdlastGenericPriceUsed = (dtoLastPriceInfo.getLastGenericPriceUsed()).createLastGenericPriceUsed(dtoLastPriceInfo);

            if (lastGenericPriceUsedAlreadyAdded(createdlastGenericPriceUsed, invoiceEntities) == false) {
                custInvGen.writeDebugMessage(6, TAB + TAB + TAB + " Create new " + createdlastGenericPriceUsed.toLog());
                invoiceEntities.getLastPricesUsed().add(createdlastGenericPriceUsed);
            } else {
                custInvGen.writeDebugMessage(6, TAB + TAB + TAB + " Not creating new (already created above) " + createdlastGenericPriceUsed.toLog());
            }

        }
        // An update needs an exact-size match: when only the size-star record matched, that record
        // is compared but not copied for update. The copy is flagged 'U' and tied to the current
        // invoice header, and the stored original is left as it is.
        if (abstractLastPriceUsedSzCurrent != null
                    && IntStream.of(actionsToDo).anyMatch(item -> item == ACTION_UPDATE_EXISITNG_LAST_PRICE)) {

                AbstractLastPriceUsed updatedlastGenericPriceUsed = (AbstractLastPriceUsed) abstractLastPriceUsedSzCurrent.makeCopy();
                updatedlastGenericPriceUsed.setDbFlag('U');
                updatedlastGenericPriceUsed.setInvoiceHeader(dtoLastPriceInfo.getInvoiceHeader());
                custInvGen.writeDebugMessage(6, TAB + TAB + TAB + " Update found " + updatedlastGenericPriceUsed.toLog());
                invoiceEntities.getLastPricesUsed().add(updatedlastGenericPriceUsed);
        }
        // Messages are raised only with the AUSCUSTOM module, only when setup text exists for the
        // line type, and at most once per line type per invoice, because an existing map entry is
        // never replaced.
        if (custInvGen.hasModule(ABSModules.AUSCUSTOM)
                && IntStream.of(actionsToDo).anyMatch(item -> item == ACTION_CREATE_LAST_PRICE_MESSAGE)) {
            int invoiceLineType = dtoLastPriceInfo.getInvoiceLineType();
            String message = invoiceEntities.getPriceIncreaseMessagesSetup().get(invoiceLineType);
            InvoicePriceIncreaseMessage invoicePriceIncreaseMessage = invoiceEntities.getPriceIncreaseMessages().get(invoiceLineType);

            if (message != null && !message.isEmpty() &&
                    invoicePriceIncreaseMessage == null) {
                // The id -1L marks the message as not yet stored; addPriceIncreaseMessages sets
                // the header id and inserts it.
                invoicePriceIncreaseMessage = new InvoicePriceIncreaseMessage(
                        -1L, invoiceLineType, message);
                custInvGen.writeDebugMessage(6, TAB + TAB + TAB + " Create price increase message for type " + invoiceLineType);
                invoiceEntities.getPriceIncreaseMessages().put(invoiceLineType,
                        invoicePriceIncreaseMessage);
            }
        }
    }

    /**
     * For merchandise type 2 with a size other than the size star, searches for a stored record of
     * the same key at the size-star size; any other case returns null. The cast assumes the key is
     * a LastProductPriceUsed, which holds when the call comes from createLastProductPriceUsed.
     */
    private AbstractLastPriceUsed getLastProductPriceForGarmentSizeStar(final DTOLastPriceInfo dtoLastPriceInfo, List<AbstractLastPriceUsed> lastPriceCollection, AbstractCustomerInvoiceGenerator<?> custInvGen) {
        if (dtoLastPriceInfo.getPlpc() != null && dtoLastPriceInfo.getPlpc().getProduct() != null
                && dtoLastPriceInfo.getPlpc().getProduct().getTypeOfMerchandise() == 2) {
            AbstractLastPriceUsed abstractLastPriceSizeStar = null;

            try {
                long sizeCurrentId = ((LastProductPriceUsed) dtoLastPriceInfo.getLastGenericPriceUsed()).getSizeDefinitionId();
                long sizeStarID = Main.getBean(PDSizeDefinition.class).getSizeStarID();
                // When the line is already at the size star, the exact lookup has already covered
                // it, so no second search is made.
                if (sizeCurrentId != sizeStarID) {
                    // The key is copied before the size is changed, so the DTO's own key keeps the
                    // real size for creation and logging.
                    LastProductPriceUsed lastProductPriceUsedCopy = (LastProductPriceUsed) dtoLastPriceInfo.getLastGenericPriceUsed().makeCopy();
                    lastProductPriceUsedCopy.setSizeDefinitionId(sizeStarID);
                    abstractLastPriceSizeStar = findLastGenericPriceUsed(lastProductPriceUsedCopy, lastPriceCollection);
                    String sizeStarResult = abstractLastPriceSizeStar == null ? " not found  sizeStar " : " found for size star as " + abstractLastPriceSizeStar.toLog();
                    custInvGen.writeDebugMessage(6, TAB + TAB + "LastGenericPriceUsed for " + dtoLastPriceInfo.getLastGenericPriceUsed().toLog() + " is " + sizeStarResult);
                }
            } catch (ServerArchipelException e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "Error calling getLastProductPriceForGarmentSizeStar for product ID = " + dtoLastPriceInfo.getPlpc().getProduct().getID() + " for size star " + e.getMessage());
            }
            return abstractLastPriceSizeStar;
        }
        return null;
    }

    /**
     * Compares a stored price with the new one. No match means create. A stored price lower than
     * the new one means update, create and message, for example stored 10.00 and new 12.50. Equal
     * prices do nothing only if the general list id and list type also match; otherwise they
     * update and create. A higher stored price, such as 12.50 followed by 10.00, updates and
     * creates without a message.
     */
    private static int[] computeLastPriceActions(AbstractLastPriceUsed abstractLastPriceUsed, DTOLastPriceInfo dtoLastPriceInfo) {

        if (abstractLastPriceUsed == null) {
            return new int[]{ACTION_CREATE_NEW_LAST_PRICE};
        } else {
            if (ABSNumberUtils.compareDoubles(abstractLastPriceUsed.getPrice(), dtoLastPriceInfo.getPrice()) < 0) {
                return new int[]{ACTION_UPDATE_EXISITNG_LAST_PRICE, ACTION_CREATE_NEW_LAST_PRICE, ACTION_CREATE_LAST_PRICE_MESSAGE};
            } else {
                // After the strict check above, this branch is reached only when the two prices
                // compare equal.
                if (ABSNumberUtils.compareDoubles(abstractLastPriceUsed.getPrice(), dtoLastPriceInfo.getPrice()) <= 0) {
                    if (abstractLastPriceUsed.getGeneralPriceListId() == dtoLastPriceInfo.getGeneralPriceListId() &&
                            abstractLastPriceUsed.getPriceListType() == dtoLastPriceInfo.getPriceListType()) {
                        return new int[]{ACTION_DO_NOTHING};
                    } else {
                        return new int[]{ACTION_UPDATE_EXISITNG_LAST_PRICE, ACTION_CREATE_NEW_LAST_PRICE};
                    }
                }
            }


            return new int[]{ACTION_UPDATE_EXISITNG_LAST_PRICE, ACTION_CREATE_NEW_LAST_PRICE};

        }

    }

    /**
     * Persists queued records by flag: 'I' is inserted with this header as its creation invoice,
     * 'U' is stored after being tied to the header, and any other flag is ignored. The header's
     * getID() is written into new records, so the header should already have its stored id.
     */
    public void saveLastPricesUsed(final InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities) throws ServerArchipelException {
        Iterator<AbstractLastPriceUsed> itLastPricesUsed = invoiceEntities.getLastPricesUsed().iterator();
        while (itLastPricesUsed.hasNext()) {
            AbstractLastPriceUsed lastPriceUsed = itLastPricesUsed.next();
            if (lastPriceUsed.getDbFlag() == 'I') {
                lastPriceUsed.setCreationInvoiceHeaderId(invoiceHeader.getID());
                genericCreateInfo(lastPriceUsed);
            } else {
                if (lastPriceUsed.getDbFlag() == 'U') {
                    lastPriceUsed.setInvoiceHeader(invoiceHeader);
                    genericStoreInfo(lastPriceUsed);
                }
            }

        }
    }

    /**
     * Inserts every queued message against the header; messages are keyed by line type, so there
     * is at most one per type.
     */
    public void addPriceIncreaseMessages(InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities) throws ServerArchipelException {
        Iterator<InvoicePriceIncreaseMessage> it = invoiceEntities.getPriceIncreaseMessages().values().iterator();
        while (it.hasNext()) {
            InvoicePriceIncreaseMessage invoicePriceIncreaseMessage = it.next();
            invoicePriceIncreaseMessage.setInvoiceHeaderId(invoiceHeader.getID());
            genericCreateInfo(invoicePriceIncreaseMessage);
        }
    }

    /*------------------------------------------------------
     * Private and helping methods
     *-----------------------------------------------------
     */


    private static <T extends AbstractLastPriceUsed> AbstractLastPriceUsed findLastGenericPriceUsed(T obj, List<AbstractLastPriceUsed> lastPriceCollection) {
        // Returns the first match in list order, or null for an empty list or no match.
        return lastPriceCollection.stream()
                .filter(lastPrice -> lastPrice.objectMatching(obj))
                .findFirst()
                .orElse(null);
    }

    /**
     * Checks only the records queued for the current invoice, not the stored ones.
     */
    private static <T extends AbstractLastPriceUsed> boolean lastGenericPriceUsedAlreadyAdded(T obj, InvoiceEntities invoiceEntities) {
        return invoiceEntities.getLastPricesUsed().stream()
                .anyMatch(lastPrice -> lastPrice.objectMatching(obj));
    }

    /**
     * Inserts through the delegate chosen by the object's runtime class and returns the id the
     * object holds afterwards.
     */
    private static <T extends PersistentObject> long genericCreateInfo(T obj) throws ServerArchipelException {
        IPersistenceDelegate<T> pd = getGenericPersistenceDelegate(obj);
        pd.createInfo(obj);
        return obj.getID();
    }

    /**
     * Updates an existing row through the delegate chosen by the object's runtime class.
     */
    private static <T extends PersistentObject> void genericStoreInfo(T obj) throws ServerArchipelException {
        IPersistenceDelegate<T> pdTable = getGenericPersistenceDelegate(obj);
        pdTable.storeInfo(obj);
    }

    private static <T extends PersistentObject> IPersistenceDelegate<T> getGenericPersistenceDelegate(T obj) {
        // The unchecked cast ties the delegate's type to the exact runtime class, so each subclass
        // of last price uses its own delegate.
        return PersistenceDelegate.getPersistenceDelegateByPO((Class<T>) obj.getClass());
    }

}
