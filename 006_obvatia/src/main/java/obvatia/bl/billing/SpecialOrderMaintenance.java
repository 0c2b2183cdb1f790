/*
 * Maintains special orders, each an invoice entered by hand plus a packing note of origin 5 linked
 * to it, with optional soil ticket lines, unrelated loan records and rental quantity adjustments
 * derived from the invoice's product lines. createSpecialOrderAndCommitChanges stores the invoice
 * header and its lines first, collects packing note lines, soil ticket lines and loan lines from
 * the product lines, and then stores the packing note, the soil ticket and the loans before giving
 * the note its number. The line methods createSpecialOrderLine, updateSpecialOrderLine and
 * deleteSpecialOrderLine keep packing note lines, soil ticket lines and loans in step with one
 * invoice line, skipping that work while the note has status code "30". After each line change
 * they recompute special charge, minimum amount and tax lines and the header amounts. Timestamp
 * checks raise RecordChangedException, which is rethrown with a message naming the record that
 * failed the check.
 */
package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GenericSpecialChargePrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.BagTag;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.invgen.line.InvoiceLineTaxes;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.billing.PDInvoiceLineAdjust;
import obvatia.dal.billing.PDSoilTicket;
import obvatia.dal.billing.PDSoilTicketLine;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDRentalQuantityAdjustment;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.delivery.PDBagTag;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.delivery.PDUnrelatedLoan;
import obvatia.dal.garment.PDStay;
import obvatia.dal.plant.PDPlantDepartment;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.HelperTools;

import java.sql.Date;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

/** This class is used to perform maintenance operations on special orders */
@Service
public class SpecialOrderMaintenance implements MethodObject {
    
    //Helper service
    private HelperService helperService;

    /** The PDInvoiceHeader object to refer to the physical database. */
    private PDInvoiceHeader pdInvoiceHeader;

    /** The PDInvoiceLine object to refer to the physical database. */
    private PDInvoiceLine pdInvoiceLine;

    /** The PDSoilTicket object to refer to the physical database. */
    private PDSoilTicket pdSoilTicket;

    /** The PDSoilTicketLine object to refer to the physical database. */
    private PDSoilTicketLine pdSoilTicketLine;

    /** The PDPackingNote object to refer to the physical database. */
    private PDPackingNote pdPackingNote;

    /** The PDPackingNoteLine object to refer to the physical database. */
    private PDPackingNoteLine pdPackingNoteLine;

    /** The PDUnrelatedLoan object to refer to the physical database. */
    private PDUnrelatedLoan pdUnrelatedLoan;

    /** The PDDistributionPoint object to refer to the physical database. */
    private PDDistributionPoint pdDistributionPoint;

    /** The PDRentalQuantityAdjustment object to refer to the physical database. */
    private PDRentalQuantityAdjustment pdRentalQuantityAdjustment;

    /** The PDInvoiceLineAdjust object to refer to the physical database. */
    private PDInvoiceLineAdjust pdInvoiceLineAdjust;

    /** The PDPlantDepartment object to refer to the physical database. */
    private PDPlantDepartment pdPlantDepartment;

    /** The PDCustomerActivities object to refer to the physical database. */
    private PDCustomerActivities pdCustomerActivities;

    /** The PDBagTag object to refer to the physical database. */
    private PDBagTag pdBagTag;

    /** The PDStay object to refer to the physical database. */
    private PDStay pdStay;

    /** The PDProductListPerCustomer object to refer to the physical database. */
    private PDProductListPerCustomer pdProductListPerCustomer;
    
    /** The AppServerCache object. */
    private AppServerCache appServerCache;
    
    /** This method is used to create an unrelated loan entry for the PackingNoteLine.
     * @param product The product of the loan.
     * @param sizeDefinition The size definition of the loan.
     * @param packingNote The packing note entry.
     * @throws ServerArchipelException */
    protected void createUnrelatedLoan(Product product,
                                       SizeDefinition sizeDefinition,
                                       PackingNote packingNote)
        throws ServerArchipelException {
        // Brings one unrelated loan record in line with the quantity the packing note now delivers
        // for a product and size. The existing record is found by customer, product, size, start
        // date and reference number. The quantity comes from pdPackingNoteLine, looked up by the
        // packing note's ID rather than from the lines held in memory, so callers run this after
        // the packing note lines were stored. The record is then created, updated or removed.
        InvoiceHeader invoiceHeader = packingNote.getInvoiceHeaderShortCut();
        String referenceNumber = packingNote.getReferenceNumber();
        // A blank reference falls back to the invoice number, so "" or "   " with invoice number
        // 1050 gives "1050". updateSpecialOrder and updateSpecialOrderStatus use the same
        // fallback, so all three build the same loan key.
        if (referenceNumber == null || "".equals(referenceNumber.trim())) {
            referenceNumber = String.valueOf(invoiceHeader.getInvoiceNumber());
        }
        //
        //Check if unrelated loan exists
        String[] fieldNames =
        { "CUSTOMER_ID", "PRODUCT_ID", "SIZEDEFINITION_ID", "STARTDATE",
          "REFERENCENUMBER" };
        // The values must line up one to one with fieldNames. The packing note's delivery date is
        // matched against STARTDATE, the same date written as the start date when a loan is
        // created below.
        Object[] values =
        { invoiceHeader.getCustomer().getID(), product.getID(),
                sizeDefinition.getID(), packingNote.getDeliveryDate(),
                referenceNumber };
        // Zero means no loan exists yet. The value stays zero when the lookup throws
        // ExhaustedResultSetException, and also when another exception goes to
        // ExceptionHandlerServer.handle and that call returns.
        long idUN = 0;
        try {
            idUN =
                    HelperService.getIDByCode("UNRELATEDLOAN",
                                                       "UNRELATEDLOAN_ID", 5,
                                                       fieldNames, values);
        } catch (ExhaustedResultSetException e) {
            //Special order loan record not found
            //Record will be created below if delivered qty > 0
        } catch (Exception e) {
            // Any other lookup failure is handed to the shared handler. If the handler returns,
            // processing goes on with idUN still zero and is treated as "no loan yet".
            ExceptionHandlerServer.handle(e);
        }
        //
        ArrayList loanData =
            pdPackingNoteLine.createUnrelatedLoan(packingNote.getID(),
                                                  invoiceHeader.getID(),
                                                  product, sizeDefinition);
        // A null result leaves every loan record untouched. Otherwise element 0 is the delivered
        // quantity as a Long and element 1 the ID of the packing note line the loan points to.
        if (loanData != null) {
            long delivQty = ((Long)loanData.get(0)).longValue();
            Long pnlID = (Long)loanData.get(1);
            //
            UnrelatedLoan unrelatedLoan = new UnrelatedLoan();
            //
            if (idUN == 0 && delivQty > 0) {
                unrelatedLoan.setCustomer(invoiceHeader.getCustomer());
                unrelatedLoan.setProduct(product);
                unrelatedLoan.setSizeDefinition(sizeDefinition);
                unrelatedLoan.setStartDate(packingNote.getDeliveryDate());
                unrelatedLoan.setReferenceNumber(referenceNumber);
                unrelatedLoan.setExpectedReturnDate(packingNote.getReturnDateLoan());
                unrelatedLoan.setPackingNoteLineID(pnlID);
                // The long quantity is narrowed to int for the loan record.
                unrelatedLoan.setDeliveredQty((int)delivQty);
                pdUnrelatedLoan.create(unrelatedLoan);
            } else
            if (idUN > 0 && delivQty > 0) {
                unrelatedLoan.setID(idUN);
                // The stored record is loaded first, so customer, product, size, start date and
                // reference keep their stored values. Only the expected return date, the line link
                // and the quantity are replaced before storeInfo writes it back.
                pdUnrelatedLoan.loadInfo(unrelatedLoan);
                unrelatedLoan.setExpectedReturnDate(packingNote.getReturnDateLoan());
                unrelatedLoan.setPackingNoteLineID(pnlID);
                unrelatedLoan.setDeliveredQty((int)delivQty);
                pdUnrelatedLoan.storeInfo(unrelatedLoan);
            } else
            if (idUN > 0 && delivQty <= 0) {
                // Removal covers the case where lines were deleted or reduced until nothing of
                // this product and size is delivered any more. For example, after the last line is
                // deleted, quantity 0 with idUN 12 removes loan 12.
                pdUnrelatedLoan.remove(idUN);
            }
        }
    }

    /** This method is used to create a related loan entry for the PackingNoteLine.
     * @param customerID The ID of the customer.
     * @param productID The ID of the product.
     * @param sizeDefinitionID The ID of the size definition.
     * @param finishingMethodID The ID of the finishing method.
     * @param packingNote The packing note entry.
     * @return boolean
     * @throws ServerArchipelException */
    protected boolean createRelatedLoan(long customerID,
                                        long productID,
                                        long sizeDefinitionID,
                                        long finishingMethodID,
                                        PackingNote packingNote)
        throws ServerArchipelException {
        //
        long id = 0;
        // Records a related loan as a rental quantity adjustment of origin 2 on the distribution
        // point's product list entry for product, size and finishing method. The method returns
        // false only when that entry is not found, or its lookup fails and the handler returns. It
        // returns true in every other case, even when nothing was written. Callers gather the
        // false results into a logged message instead of stopping.
        long lastReasonCodeID = 0;
        long lastPNNumber = 0;
        String[] fieldNames =
        { "DISTRIBUTIONPOINT_ID", "PRODUCT_ID", "SIZEDEFINITION_ID",
          "FINISHINGMETHOD_ID" };
        // The key uses the packing note's distribution point, so that point must be set before the
        // call. createSpecialOrderAndCommitChanges sets it before running its related loan loop.
        Object[] values =
        {
            packingNote.getDistributionPoint().getID(),
                productID, sizeDefinitionID, finishingMethodID };
        //
        long plpcdpID = 0;
        // Without a product list entry there is nothing for the adjustment to hang on, so both
        // failure paths below return false at once.
        try {
            plpcdpID =
                    HelperService.getIDByCode("PRODUCTLISTPERDISTRIBPOINT",
                                                       "PRODUCTLISTPERDISTRIBPOINT_ID",
                                                       4, fieldNames,
                                                       values);
        } catch (ExhaustedResultSetException erse) {
            //Related loan product list per distribution point record
            //not found.
            //We don't create related loan record.
            return false;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        }
        //
        String[] fieldNames1 =
        { "PRODUCTLISTPERDISTRIBPOINT_ID", "ADJUSTMENTDATE", "ORIGIN" };
        // The adjustment is found by product list entry, delivery date as adjustment date, and
        // origin 2. The create path below writes origin 2 and the delivery date, so a later call
        // for the same note finds the record an earlier call created.
        Object[] values1 =
        { plpcdpID, packingNote.getDeliveryDate(), 2 };
        //
        try {
            // Zero after this block means no adjustment exists. A lookup failure other than "not
            // found" goes to the handler and leaves id at zero if that returns.
            id =
                    HelperService.getIDByCode("RENTALQTYADJUSTMENT",
                                                       "RENTALQTYADJUSTMENT_ID",
                                                       2, fieldNames1,
                                                       values1);
        } catch (ExhaustedResultSetException e) {
            //Rental qty adjustment record not found
            //Record will be created below if delivered qty > 0
        } catch (Exception e) {
            // As above, a handled failure is treated like "no adjustment found" and may lead to a
            // new record below.
            ExceptionHandlerServer.handle(e);
        }
        //
        ArrayList<Long> loanData =
            pdPackingNoteLine.createRelatedLoan(packingNote.getDeliveryDate(),
                                                packingNote.getDistributionPoint().getID(),
                                                customerID, productID,
                                                sizeDefinitionID,
                                                finishingMethodID);
        // The three elements are the delivered quantity, the reason code ID and the packing note
        // number from the latest delivery. The last two feed the reason code and the remark of the
        // adjustment.
        if (loanData != null) {
            long delivQty = loanData.get(0).longValue();
            lastReasonCodeID = loanData.get(1).longValue();
            lastPNNumber = loanData.get(2).longValue();
            //
            RentalQuantityAdjustment rentalQuantityAdjustment =
                new RentalQuantityAdjustment();
            // As for unrelated loans, an existing adjustment is removed when the quantity drops
            // to zero or below.
            if (id == 0 && delivQty > 0) {
                // A new adjustment takes flag 'I', no delivery variation and origin 2, so the
                // lookup above can find it again.
                rentalQuantityAdjustment.setProductListPerDistributionPoint(new ProductListPerDistributionPoint(plpcdpID));
                rentalQuantityAdjustment.setAdjustmentDate(packingNote.getDeliveryDate());
                rentalQuantityAdjustment.setDbFlag('I');
                rentalQuantityAdjustment.setDeliveryVariation(null);
                rentalQuantityAdjustment.setQuantity((int)delivQty);
                rentalQuantityAdjustment.setReasonCode(new ReasonCode(lastReasonCodeID));
                rentalQuantityAdjustment.setOrigin(2);
                // The remark joins the fixed text and the note number, so number 4711 gives
                // "Special Order 4711".
                rentalQuantityAdjustment.setRemark("Special Order " +
                                                   lastPNNumber);
                pdRentalQuantityAdjustment.create(rentalQuantityAdjustment);
            } else
            if (id > 0 && delivQty > 0) {
                // The stored adjustment is loaded before the changes so its entry, date and origin
                // stay as stored. Quantity, reason code and remark are refreshed, and the record
                // is written with flag 'U' through store.
                rentalQuantityAdjustment.setID(id);
                pdRentalQuantityAdjustment.loadInfo(rentalQuantityAdjustment);
                rentalQuantityAdjustment.setDbFlag('U');
                rentalQuantityAdjustment.setQuantity((int)delivQty);
                rentalQuantityAdjustment.setReasonCode(new ReasonCode(lastReasonCodeID));
                rentalQuantityAdjustment.setRemark("Special Order " +
                                                   lastPNNumber);
                pdRentalQuantityAdjustment.store(rentalQuantityAdjustment);
            } else
            if (id > 0) {
                // This branch is reached with an existing record and a quantity of zero or less.
                // With no record and no quantity, none of the branches runs.
                pdRentalQuantityAdjustment.remove(id);
            }
        }
        // True also when loanData was null or no branch ran, because only a missing product list
        // entry counts as failure.
        return true;
    }

    /** Has bag tags boolean
     * @return boolean */
    private boolean hasBagTags() {
        // True when hasModule reports the BAGTAGS module. It decides whether a bag tag is
        // renumbered when the special order note gets its number.
        return hasModule(ABSModules.BAGTAGS);
    }

    /** Has packers boolean
     * @return boolean */
    private boolean hasPackers() {
        // True when hasModule reports the PACKERS module. It selects put-up type 3 for new packing
        // note lines, and 1 otherwise.
        return hasModule(ABSModules.PACKERS);
    }

    /** Checks if the IMAGECARE Module is installed.
     * @return boolean */
    private boolean hasImageCare() {
        // Consulted by the line filters: with the module, invoice lines of type 11 still get
        // packing note lines in createSpecialOrderAndCommitChanges, updateSpecialOrderLine and
        // deleteSpecialOrderLine.
        return hasModule(ABSModules.IMAGECARE);
    }

    /** This method creates a PackingNoteLine object from an Invoice Line object.
     * @param packingNote The packing note entry.
     * @param invoiceLineProduct The product invoice line.
     * @param invoiceHeader The invoice header.
     * @return PackingNoteLine */
    protected PackingNoteLine createPNLFromIL(PackingNote packingNote, InvoiceLineProduct invoiceLineProduct,
                                              InvoiceHeader invoiceHeader) {
        // Builds an unsaved packing note line with flag 'I' and origin 1 from a product invoice
        // line. Variation, delivered and to-be-delivered amounts all start from the line's
        // delivered quantity. For example, a delivered quantity of 5 gives 5 for all three, while
        // a unique pool item gets delivered amount 0 and keeps 5 for the other two. Callers decide
        // whether the line is stored, merged or kept in memory.
        Product product = invoiceLineProduct.getProduct();
        PackingNoteLine pnl = new PackingNoteLine();
        pnl.setDbFlag('I');
        pnl.setProduct(product);
        pnl.setPackingSequence(product.getPackingSequence());
        // The delivered quantity is narrowed to int. The amounts set below are derived from this
        // variation amount, so it must be set first.
        pnl.setVariationAmount((int)invoiceLineProduct.getDeliveredQty());
        pnl.setFinishingMethod(invoiceLineProduct.getFinishingMethod());
        // Unique pool items record nothing as delivered. Every merge and update of packing note
        // lines in the class repeats this rule.
        pnl.setDeliveredAmount(product.isUniquePoolItem() ? 0 : pnl.getVariationAmount());
        pnl.setPrice((float)invoiceLineProduct.getPrice());
        pnl.setSizeDefinition(invoiceLineProduct.getSizeDefinition());
        pnl.setToBeDeliveredAmount(pnl.getVariationAmount());
        pnl.setOrigin(1);
        // The put-up type depends only on the PACKERS module, never on the product.
        if (hasPackers()) {
            pnl.setPutUpType(3);
        } else {
            pnl.setPutUpType(1);
        }
        pnl.setPackingNote(packingNote);
        pnl.setInvoiceHeader(invoiceHeader);
        return pnl;
    }

    /** This method creates a SoilTicketLine object from a InvoiceLine object.
     * @param soilTicket The soil ticket entry.
     * @param invoiceLineProduct The product invoice line.
     * @return SoilTicketLine */
    protected SoilTicketLine createSTLFromIL(SoilTicket soilTicket,
                                             InvoiceLineProduct invoiceLineProduct) {
        // Builds an unsaved soil ticket line with flag 'I' from a product invoice line, copying
        // product, size, finishing method, delayed even exchange, inventory quantity and line
        // number. The caller chooses whether it is stored at once or kept with the soil ticket in
        // memory.
        SoilTicketLine stl = new SoilTicketLine();
        stl.setSoilTicket(soilTicket);
        stl.setDbFlag('I');
        stl.setProduct(invoiceLineProduct.getProduct());
        stl.setSizeDefinition(invoiceLineProduct.getSizeDefinition());
        stl.setFinishingMethod(invoiceLineProduct.getFinishingMethod());
        stl.setDelayedEvenExchange(invoiceLineProduct.getDelayedEvenExchange());
        stl.setInventory((int)invoiceLineProduct.getInventoryQty());
        stl.setInvoiceLineNumber(invoiceLineProduct.getLineNumber());
        // Only service code 1 marks the line as an unrelated loan. The same code routes invoice
        // lines to createUnrelatedLoan elsewhere in the class.
        stl.setUnrelatedLoan(invoiceLineProduct.getService() == 1);
        return stl;
    }

    /** This method retrieves the system setting SS_SPECIALINVPRINTANDPROCESS
     * @return int
     * @throws ServerArchipelException */
    protected int getSS_SPECIALINVPRINTANDPROCESS() throws ServerArchipelException {
        // The default 1 is returned when reading the setting throws and the handler returns. Only
        // the value 3 changes behaviour here: it copies a passer-by customer's name to the debtor.
        int specialInvPrintAndProcess = 1;
        try {
            specialInvPrintAndProcess =getIntSettingValue("SPECIALINVPRINTANDPROCESS");
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e, "Error getting system setting SPECIALINVPRINTANDPROCESS ");
       }
        return specialInvPrintAndProcess;
    }

    /** This method serves to add a new SoilTicketLine unless an identical one is already defined.
     * @param st The soil ticket entry.
     * @param il The invoice line.
     * @param plpc The product list per customer entry, may be null.
     * @param createLine Defines if the line is stored in the database or only added to the soil ticket.
     * @throws ServerArchipelException */
    private void addSoilTicketLine(SoilTicket st, InvoiceLine il,
                                   ProductListPerCustomer plpc, boolean createLine)
        throws ServerArchipelException {
        // Adds a soil ticket line unless one with the same soil ticket, product, size and
        // finishing method IDs is already in st.getAllSoilTicketsLines(). That list must not be
        // null. Only lines in that list are compared, so a line stored earlier but missing from
        // the list is not detected here.
        SoilTicketLine stl =
            createSTLFromIL(st, (InvoiceLineProduct)il);
        //
        SoilTicketLine existingSTL =
        st.getAllSoilTicketsLines().stream().
            filter(elem -> {
                       // All four IDs must match. Two invoice lines that differ only in finishing
                       // method therefore give two soil ticket lines.
                       return (elem).getSoilTicket().getID() ==
                       stl.getSoilTicket().getID() &&
                       elem.getProduct().getID() ==
                       stl.getProduct().getID() &&
                       elem.getSizeDefinition().getID() ==
                       stl.getSizeDefinition().getID() &&
                       elem.getFinishingMethod().getID() ==
                       stl.getFinishingMethod().getID();
                       }).findFirst().orElse(null);
        // On a duplicate nothing changes, so the first line's values win. For example, two invoice
        // lines of the same product, size and method with inventories 3 and 2 leave one soil
        // ticket line with inventory 3.
        if(existingSTL != null) {
            //SoilTicketLine was already defined
            return;
        }
        //
        if(plpc != null) {
            // A customer product list entry, when given, overrides the delayed even exchange
            // copied from the invoice line. createSpecialOrderAndCommitChanges passes null, so
            // there the invoice line's value stays.
            stl.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
        }
        //
        if(createLine) {
            // With createLine the line is stored at once, which needs a soil ticket that already
            // has an ID. Otherwise the line only joins the in-memory list, which
            // createSpecialOrderAndCommitChanges fills before it creates the soil ticket record.
            pdSoilTicketLine.create(stl);
        } else {
            st.getAllSoilTicketsLines().add(stl);
        }
    }

    /** This method is used to store in the database a packing note record and attached invoice entry
     * -- packing note lines and related records are also stored.
     * @param packingNote The packing note entry.
     * @param updateForMinimumInvoiceAmount Defines if the InvoiceHeader must be updated in case of Minimum Invoice Amount
     * @param updateSpecialCharges Defines if Special Charges must be refreshed.
     * @return PackingNote
     * @throws ServerArchipelException */
    public PackingNote createSpecialOrderAndCommitChanges(PackingNote packingNote,
                                                          boolean updateForMinimumInvoiceAmount,
                                                          boolean updateSpecialCharges)
        throws ServerArchipelException {
        //
        InvoiceManualMaintenance invoiceManualMaintenance =
            Main.getBean(InvoiceManualMaintenance.class);
        //
        long specialOrderPNStatusID =
        appServerCache.getStatusID("PN", "5",
                                       getCurrentLocale());
        // The order of steps matters. The header is refreshed and reset, then created so it has an
        // ID and invoice number. Each invoice line is then stored and mined for packing, soil
        // ticket and loan data, and charges, minimum amounts and totals are recomputed. Only then
        // are the packing note, the soil ticket and the loans stored, because the loans read the
        // packing note's ID and the soil ticket needs the invoice number.
        InvoiceHeader invoiceHeader = packingNote.getInvoiceHeaderShortCut();
        ArrayList<PackingNoteLine> allPackingNoteLines =
            new ArrayList<PackingNoteLine>();
        //
        PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
        // Related loan failures are collected here, and also appended from the loan loop below.
        // They are only logged at the end; the order is still returned.
        String msgError = "";
        //update the newly created invoice
        String savedName = null;
        Address savedAddress = null;
        // The comment is saved for every customer because the refresh and fill calls below reset
        // header data. It is put back right after them.
        String savedInvoiceComment = invoiceHeader.getInvoiceComments();
        int savedInvoiceCopies = 1;
        //
        if (invoiceHeader.getCustomer().isPasserByCustomer()) {
            //For passer by customers we save the user entered name, address
            //and invoice copies, to restore them after the refresh below
            savedName = invoiceHeader.getCustomer().getLegalName();
            // For passer-by customers the name, delivery address and number of copies typed by the
            // user are kept. Otherwise the refresh would replace them with stored customer data.
            savedAddress = invoiceHeader.getDeliveryAddress();
            savedInvoiceCopies = invoiceHeader.getInvoiceCopies();
        }
        //The user entered invoice comment is saved above
        //and reset after the refresh
        invoiceManualMaintenance.refreshDBInfoForManualIH(invoiceHeader.getCustomer().getID());
        invoiceManualMaintenance.fillManualInvoiceHeaderInfo(invoiceHeader);
        if (invoiceHeader.getCustomer().getStates() != null) {
            invoiceManualMaintenance.loadStatesTaxGroup(invoiceHeader.getCustomer().getStates());
        }
        // Restored for all customers, not only passer-by ones.
        invoiceHeader.setInvoiceComments(savedInvoiceComment);
        //
        if(invoiceHeader.getCustomer().isPasserByCustomer()) {
            //Restore instead name and address
            invoiceHeader.getCustomer().setLegalName(savedName);
            // The saved delivery address is reused as the invoice address as well, so both
            // addresses end up the same for a passer-by order.
            invoiceHeader.setDeliveryAddress(savedAddress);
            invoiceHeader.setInvoiceCopies(savedInvoiceCopies);
            //
            //Restore invoice address
            invoiceHeader.setAddress(savedAddress);
            //Restore invoice debtor
            if (getSS_SPECIALINVPRINTANDPROCESS() == 3) {
                // Only with the setting value 3 does the debtor also take the typed name. With the
                // default 1 the debtor keeps its loaded name.
                invoiceHeader.getDebtor().setLegalName(savedName);
            }
        }
        //
        invoiceHeader.setDocumentType(1);
        invoiceHeader.setOriginalCollectionType(invoiceHeader.getRealCollectionType());
        invoiceHeader.setCreditLimitPerc(0);
        invoiceHeader.setCreditLimitAmount(0);
        invoiceHeader.setCluster(null);
        invoiceHeader.setStartDate(null);
        invoiceHeader.setEndDate(null);
        invoiceHeader.setInvoiceFrequency(new InvoiceFrequency(0));
        //
        //The invoice business unit is taken from the first product line that has one
        long invoiceBU_ID = 0;
        // The scan stops at the first product line that yields a non-zero business unit. For
        // example, lines [various, product A giving 0, product B giving 7] give 7. If none yields
        // one, the header keeps the unit it was filled with, and the packing note's invoice unit
        // falls back to the current one.
        if (invoiceHeader.getInvoiceLines() != null) {
            Iterator itInvLines =
                invoiceHeader.getInvoiceLines().iterator();
            while (itInvLines.hasNext() && invoiceBU_ID == 0) {
                InvoiceLine invoiceLine = (InvoiceLine)itInvLines.next();
                //
                if (invoiceLine instanceof InvoiceLineProduct) {
                    invoiceBU_ID =
                            pdCustomerActivities.getInvoiceBUForProduct(invoiceHeader.getCustomer().getID(),
                                                                        ((InvoiceLineProduct)invoiceLine).getProduct().getID());
                }
            }
        }
        if (invoiceBU_ID > 0) {
            invoiceHeader.setInvoiceBusinessUnit(new BusinessUnit(invoiceBU_ID));
        }
        //init description with the reference number
        invoiceHeader.setSplitUpDesc(packingNote.getReferenceNumber());
        invoiceHeader.setSpecial(true);
        //
        SoilTicket soilTicket = new SoilTicket();
        //Set values specific to SoilTicket entry
        if (invoiceManualMaintenance.isSettlementActive()) {
            soilTicket.setCustomer(invoiceHeader.getCustomer());
            soilTicket.setProcessBusinessUnit(getCurrentBusinessUnit());
            // One value converted by HelperTools.doubleToSQLDate serves as import, export and
            // count date alike.
            Date my128BirthDay =
                HelperTools.doubleToSQLDate(2.0991231E07);
            soilTicket.setImportDate(my128BirthDay);
            soilTicket.setExportDate(my128BirthDay);
            soilTicket.setCountDate(my128BirthDay);
            soilTicket.setProcessed(false);
            // The list must exist because addSoilTicketLine streams over it to skip duplicates.
            soilTicket.setAllSoilTicketsLines(new ArrayList<SoilTicketLine>());
        }
        //
        long id = pdInvoiceHeader.create(invoiceHeader);
        // Tax lines are refreshed only when the plant defines a tax invoice line type and the
        // invoice is not under tax on statement.
        boolean updateTaxesLines =
            invoiceManualMaintenance.isTaxInvoiceLineTypeDefinedForPlant() &&
            !isTaxOnStatement(invoiceHeader);
        //
        invoiceHeader.setID(id);
        // The stored header is read back into a separate object to see the values as saved, such
        // as the invoice number used for the fallbacks below.
        InvoiceHeader dummyIH = new InvoiceHeader(id);
        pdInvoiceHeader.loadInfo(dummyIH);
        //
        if (dummyIH.getSplitUpDesc() == null ||
            "".equals(dummyIH.getSplitUpDesc().trim())) {
            // A blank description is replaced by the invoice number and saved through the reloaded
            // copy, so invoice 1050 gets the description "1050".
            dummyIH.setSplitUpDesc(String.valueOf(dummyIH.getInvoiceNumber()));
            pdInvoiceHeader.storeInfo(dummyIH);
        }
        //
        if (packingNote.getReferenceNumber() == null ||
            "".equals(packingNote.getReferenceNumber().trim())) {
            // Same fallback for the packing note, so the unrelated loans created below carry the
            // same reference that createUnrelatedLoan derives.
            packingNote.setReferenceNumber(String.valueOf(dummyIH.getInvoiceNumber()));
        }
        //
        ArrayList<PackingNoteLine> relatedLoanLines =
            new ArrayList<PackingNoteLine>();
        ArrayList<PackingNoteLine> unrelatedLoanLines =
            new ArrayList<PackingNoteLine>();
        //
        invoiceHeader.setEndDate(packingNote.getDeliveryDate());
        // The active price lists of kind 10 for the customer at the end date are read once and
        // shared by every line and charge update below.
        List<PriceListPerCustomer> specialChargePriceLists =
            pdPrices.getAllActivePriceLists(invoiceHeader.getCustomer(),
                                            10,
                                            invoiceHeader.getEndDate(),
                                            PriceListPerCustomer.class);
        //
        boolean hasAujCustom = hasModule(ABSModules.AUJCUSTOM);
        //
        if (invoiceHeader.getInvoiceLines() != null) {
            Iterator itInvLines =
                invoiceHeader.getInvoiceLines().iterator();
            // Product lines are stored and then feed packing note lines, loan lists, soil ticket
            // lines and cost center records. Various lines get a line number, prices or a tax
            // group, and are stored. Both kinds then refresh their tax and special charge lines.
            while (itInvLines.hasNext()) {
                InvoiceLine invoiceLine = (InvoiceLine)itInvLines.next();
                //
                if (invoiceLine instanceof InvoiceLineProduct) {
                    // Storing the line first gives it an ID, which the tax and special charge
                    // updates for this line use.
                    createInvoiceLineProduct(packingNote, (InvoiceLineProduct)invoiceLine,
                                             invoiceManualMaintenance);
                    //
                    if (updateTaxesLines) {
                        invoiceManualMaintenance.updateTaxGroupLines(invoiceLine);
                    }
                    //
                    if (updateSpecialCharges) {
                        invoiceManualMaintenance.updateSpecialChargesForInvoiceLine(invoiceLine,
                                                                                    true,
                                                                                    updateTaxesLines,
                                                                                    specialChargePriceLists,
                                                                                    false);
                    }
                    //
                    //Do not add packing note lines for these invoice line types
                    //(type 11 only without the IMAGECARE module)
                    if (invoiceLine.getInvoiceLineType().getType() !=
                        9 &&
                        invoiceLine.getInvoiceLineType().getType() !=
                        6 &&
                        (invoiceLine.getInvoiceLineType().getType() !=
                         11 ||
                         hasImageCare()) &&
                        invoiceLine.getInvoiceLineType().getType() !=
                        10 &&
                        invoiceLine.getInvoiceLineType().getType() !=
                        12) {
                        //Create record for the packing list line
                        PackingNoteLine pnl =
                            createPNLFromIL(packingNote, (InvoiceLineProduct)invoiceLine,
                                            invoiceHeader);

                        //Sum quantities for the same product/size/fin method
                        PackingNoteLine pnlSame =
                        allPackingNoteLines.stream().
                            filter(elem -> {
                                       // A new line merges into the first collected line with the
                                       // same product, size and finishing method IDs, so several
                                       // invoice lines of one article give one packing note line.
                                       return (elem).getProduct().getID() ==
                                       pnl.getProduct().getID() && elem.getSizeDefinition().getID() ==
                                       pnl.getSizeDefinition().getID() && elem.getFinishingMethod().getID() ==
                                       pnl.getFinishingMethod().getID();
                                       }).findFirst().orElse(null);
                        // Merging adds up the amounts. For example, an existing variation of 3
                        // plus a new 5 gives variation 8, delivered 8 and to-be-delivered 8, with
                        // delivered 0 for a unique pool item.
                        if (pnlSame != null) {
                            pnlSame.setVariationAmount(pnlSame.getVariationAmount() +
                                                       pnl.getVariationAmount());
                            // The conditional covers the whole sum, so a unique pool item resets
                            // delivered to 0 instead of adding.
                            pnlSame.setDeliveredAmount(((InvoiceLineProduct)invoiceLine).getProduct().isUniquePoolItem() ? 0 : pnlSame.getDeliveredAmount() +
                                                       pnl.getDeliveredAmount());
                            // To-be-delivered always follows the merged variation.
                            pnlSame.setToBeDeliveredAmount(pnlSame.getVariationAmount());
                        } else {
                            // Only lines without a match enter the list that is attached to the
                            // packing note before it is stored.
                            allPackingNoteLines.add(pnl);
                        }
                        //  
                        //If the service type is unrelated loan -- 
                        //save the packing note line for further processing.
                        if (invoiceLine.getService() ==
                            1) {
                            // The line is queued even when it was merged above. The loan loops
                            // only read its product, size and finishing method, which match the
                            // merged line.
                            unrelatedLoanLines.add(pnl);
                        }
                        //
                        //If the service type is related loan -- 
                        //save the packing note line for further processing.
                        if (invoiceLine.getService() ==
                            2) {
                            // Service code 2 marks related loans. They are processed after the
                            // packing note exists, because createRelatedLoan needs its
                            // distribution point.
                            relatedLoanLines.add(pnl);
                        }
                        //
                        ProductListPerCustomer plpc =
                            getAdditionalPLPCInfoForSoilTicket(invoiceLine);
                        //
                        //Check if will create the SoilTicketLines.
                        //Without the AUJCUSTOM module no soil ticket lines are created
                        //for products of merchandise type 2 with codeuniquely option.
                        if(invoiceManualMaintenance.isSettlementActive() &&
                            (hasAujCustom || plpc == null || plpc.getProduct().getTypeOfMerchandise() !=
                            2 || !plpc.isCodeUniquely())) {
                            //
                            //Create record for the soil ticket line
                            //
                            addSoilTicketLine(soilTicket, invoiceLine, null, false);
                        }
                    }
                    // Cost center links are created only when settlement is not active and the
                    // line has a cost center. This runs for every product line, including types
                    // that get no packing note line.
                    if (!invoiceManualMaintenance.isSettlementActive() &&
                        invoiceLine.getCostCenter() != null) {
                        //create the relationship between cost center and invoice line
                        invoiceManualMaintenance.createCostCenterRecords(invoiceLine);
                    }
                } else if (invoiceLine instanceof InvoiceLineVarious) {
                    // The header is set before the line number is asked for, because
                    // getNextLineNumber reads the header ID from the line together with its line
                    // type.
                    invoiceLine.setInvoiceHeader(invoiceHeader);
                    int invoiceLineNumber =
                        invoiceManualMaintenance.getNextLineNumber(invoiceLine.getInvoiceHeader().getID(),
                                                                   invoiceLine.getInvoiceLineType().getType());
                    invoiceLine.setLineNumber(invoiceLineNumber);
                    // Service code 8 lines get a blank code, inherit subject-to-minimum from their
                    // line type and, with US taxes, a tax group filled with 0. Lines with any
                    // other service code are priced from the customer's special charge price
                    // lists.
                    if (invoiceLine.getService() ==
                        8) {
                        // A single space is written, not an empty code.
                        invoiceLine.setCode(" ");
                        invoiceLine.setSubjectToMinimum(invoiceLine.getInvoiceLineType().isIncludeInMinimumCalc());
                        if(invoiceManualMaintenance.isTaxDefinitionUS()) {
                            invoiceManualMaintenance.fillRelatedTaxGroup(invoiceLine, 0);
                        }
                    } else {
                        // The price is the special charge's entry in the shared lists at the
                        // header end date. It is passed to the fill call together with the charge
                        // and the header.
                        GenericSpecialChargePrice currentPrice =
                            pdPrices.findSpecialChargePrice(specialChargePriceLists,
                                                            ((InvoiceLineVarious)invoiceLine).getSpecialCharge(),
                                                            invoiceHeader.getCustomer(),
                                                            invoiceHeader.getEndDate());
                        invoiceManualMaintenance.fillManualSpecialChargeInvoiceLineInfo((InvoiceLineVarious)invoiceLine,
                                                                                        ((InvoiceLineVarious)invoiceLine).getSpecialCharge(),
                                                                                        invoiceHeader,
                                                                                        null,
                                                                                        null,
                                                                                        null,
                                                                                        currentPrice,
                                                                                        true);
                    }
                    // With US taxes, a line still without a tax group gets one from its special
                    // charge ID, or from 0 when it has no special charge.
                    if(invoiceManualMaintenance.isTaxDefinitionUS() && invoiceLine.getTaxGroup() == null) {
                        invoiceManualMaintenance.fillRelatedTaxGroup(invoiceLine, ((InvoiceLineVarious)invoiceLine).getSpecialCharge() != null ? ((InvoiceLineVarious)invoiceLine).getSpecialCharge().getID() : 0);
                    }
                    invoiceManualMaintenance.setTaxGroupNull((InvoiceLineVarious)invoiceLine);                    
                    // The generated ID is kept on the line, so the tax and special charge updates
                    // below can refer to the stored line.
                    invoiceLine.setID(pdInvoiceLine.createInfo(invoiceLine));
                    //
                    if (updateTaxesLines) {
                        invoiceManualMaintenance.updateTaxGroupLines(invoiceLine);
                    }
                    if (updateSpecialCharges) {
                        invoiceManualMaintenance.updateSpecialChargesForInvoiceLine(invoiceLine,
                                                                                    true,
                                                                                    updateTaxesLines,
                                                                                    specialChargePriceLists,
                                                                                    false);
                    }
                }
            }
        }
        //
        if (updateSpecialCharges) {
            // These header-wide charge updates run after every line is stored, so they work on the
            // complete invoice: fixed-amount charges first, then charges applied to charge lines,
            // then charges that depend on the invoice amount.
            invoiceManualMaintenance.updateFixedAmountSpecialChargeLines(invoiceHeader, true, updateTaxesLines, specialChargePriceLists, true);
            invoiceManualMaintenance.updateSpChargeAppliedToSpecialChargeInvLine(invoiceHeader, 
                                                                                 true, 
                                                                                 updateTaxesLines, 
                                                                                 specialChargePriceLists,
                                                                                 false);
            invoiceManualMaintenance.updateSpecialChargeInvoiceLineInvAmtDependent(invoiceHeader,
                                                                                   true,
                                                                                   updateTaxesLines,
                                                                                   specialChargePriceLists);
        }
        //
        if (updateForMinimumInvoiceAmount) {
            // Minimum invoice amount lines are recomputed only on request, after the charges, so
            // the charge lines exist by then.
            invoiceManualMaintenance.updateMinimumInvoiceAmountLines(invoiceHeader,
                                                                     true,
                                                                     updateTaxesLines,
                                                                     false,
                                                                     true,
                                                                     null);
        }
        //
        pdInvoiceHeader.updateInvoiceHeaderAmounts(invoiceHeader, true, false,
                                                   true, true);
        //
        packingNote.setInvoiceHeaderShortCut(invoiceHeader);
        //Placeholder note number, replaced by the next note number below
        packingNote.setNoteNumber(-999L);
        // Production date, original date and end date for use all equal the delivery date, and the
        // day number is derived from it. updateSpecialOrder rewrites the same four fields when the
        // date changes.
        packingNote.setProductionDate(packingNote.getDeliveryDate());
        // Special order notes start with the status whose code is "5".
        packingNote.setStatus(new Status(specialOrderPNStatusID));
        // The note hangs on the customer's first distribution point. getSpecialOrderID finds notes
        // through the same first point, so the two must agree.
        DistributionPoint dip =
            pdDistributionPoint.getFirstDistributionPointOfCustomer(invoiceHeader.getCustomer().getID());
        packingNote.setDistributionPoint(dip);
        packingNote.setDeliveryPoint(dip.getDeliveryPoint());
        // The plant department comes from the current workstation, or else from the first
        // department of the current plant. The departments are taken from the plant object first
        // and from the database if that list is empty.
        Workstation workstation = getCurrentWorkstation();
        if (workstation != null &&
            workstation.getPlantDepartment() != null) {
            packingNote.setPlantDepartment(workstation.getPlantDepartment());
        } else {
            List<PlantDepartment> plantDepartments =
                getCurrentPlant().getAllPlantDepartments();
            //
            if (plantDepartments == null || plantDepartments.isEmpty()) {
                plantDepartments =
                        pdPlantDepartment.loadAll(getCurrentPlant().getID());
            }
            if (plantDepartments == null || plantDepartments.isEmpty()) {
                // With no department at all the order cannot be stored. The invoice header and
                // lines created above are already written when this is thrown.
                throw(new ServerArchipelException("Plant departments for current plant not defined! "));
            }
            packingNote.setPlantDepartment(((plantDepartments)).get(0));
        }
        // The process unit is always the current one. The invoice unit is the one found from the
        // product lines, or the current one when none was found.
        packingNote.setProcessBU(getCurrentBusinessUnit());
        packingNote.setInvoiceBU(invoiceBU_ID > 0 ?
                                 new BusinessUnit(invoiceBU_ID) :
                                 getCurrentBusinessUnit());
        //
        packingNote.setTransportArticle(new TransportArticle(helperService.getDefaultForTable("TRANSPORTARTICLE",
                                                                                                    getCurrentLocale())));
        // Fixed values for special order notes: sequence 1, occupancy 100, not a clean return,
        // origin 5. getSpecialOrderID also passes origin 5 when it searches.
        packingNote.setSequenceNumber((byte)1);
        packingNote.setOccupancy((short)100);
        packingNote.setCleanReturn(false);
        packingNote.setOrigin(5);
        packingNote.setOriginalDate(packingNote.getDeliveryDate());
        packingNote.setEndDateForUse(packingNote.getDeliveryDate());
        packingNote.setDayNumber(ABSDateUtils.getABSDayOfWeek(packingNote.getDeliveryDate()));

        // The merged lines are attached before create, so the note is stored together with the
        // lines collected above.
        packingNote.setAllPackingNoteLines(allPackingNoteLines);
        // The generated ID is set on the note here, because createUnrelatedLoan looks the
        // delivered quantities up by this ID.
        packingNote.setID(pdPackingNote.create(packingNote));
        // The soil ticket takes the invoice date and number, which are known only after the header
        // was created. Its lines were gathered in memory by addSoilTicketLine.
        if (invoiceManualMaintenance.isSettlementActive()) {
            soilTicket.setInvoiceDate(invoiceHeader.getInvoiceDate());
            soilTicket.setInvoiceNumber(invoiceHeader.getInvoiceNumber());
            //
            soilTicket.setID(pdSoilTicket.create(soilTicket));
        }
        //
        if (unrelatedLoanLines != null) {
            // Each queued unrelated loan line leads to one synchronisation of its product and size
            // against the stored packing note.
            Iterator<PackingNoteLine> it = unrelatedLoanLines.iterator();
            while (it.hasNext()) {
                PackingNoteLine pnll = it.next();
                Product product = pnll.getProduct();
                SizeDefinition sizeDefinition = pnll.getSizeDefinition();
                //
                createUnrelatedLoan(product, sizeDefinition, packingNote);
            }
        }
        //
        if (relatedLoanLines != null) {
            Iterator<PackingNoteLine> it = relatedLoanLines.iterator();
            // Failed related loans add a line that starts with a newline, for example "\nRental
            // qty adjustment record not created for product/size/finishing method P1/M/STD".
            StringBuilder sb = new StringBuilder();
            while (it.hasNext()) {
                PackingNoteLine pnll = it.next();
                //
                if (!createRelatedLoan(invoiceHeader.getCustomer().getID(),
                                       pnll.getProduct().getID(),
                                       pnll.getSizeDefinition().getID(),
                                       pnll.getFinishingMethod().getID(),
                                       packingNote)) {
                    ABSStringUtils.concatenateStringsToStringBuilder(sb, new String[] {
                                       "\nRental qty adjustment record not created for product/size/finishing method " +
                                       pnll.getProduct().getCode() + "/" +
                                       pnll.getSizeDefinition().getCode() +
                                       "/" +
                                       pnll.getFinishingMethod().getCode()
                    });
                }
            }
            // The collected failures join msgError, which is logged once at the end.
            msgError += sb.toString();
        }
        //get next number only for special packing note
        if (packingNote.getNoteNumber() ==
            -999L) {
            // When the note still carries the placeholder set earlier, the real number is taken
            // from the current business unit's numbering. It is written back together with invoice
            // status 2.
            long noteNumber =
                pdPackingNote.getNoteNumber(getCurrentBusinessUnit().getCode());
            //
            if (hasBagTags()) {
                // The bag tag whose primary ID is "-99900" is loaded and renumbered to the note
                // number followed by "00", so note 4711 gives "471100". It also gets priority 0
                // and the stay from pdStay.getStayID(6, 40).
                BagTag bt =
                    new BagTag(HelperService.getIDByCode("bagtag",
                                                                  "primaryid",
                                                                  "bagtag_id",
                                                                  "-99900"));
                pdBagTag.loadInfo(bt);
                bt.setPrimaryID(noteNumber + "00");
                bt.setPriority(0);
                bt.setStay(new Stay(pdStay.getStayID(6, 40)));
                pdBagTag.store(bt);
            }
            //
            packingNote.setNoteNumber(noteNumber);
            // storeInfo writes the new number and invoice status 2 over the placeholder values
            // stored at creation.
            packingNote.setInvoiceStatus(2);
            //
            pdPackingNote.storeInfo(packingNote);
        }
        //
        if (!"".equals(msgError)) {
            // Loan failures are logged only, through an exception made just to carry the message.
            // The caller still gets the stored note.
            ExceptionHandlerServer.handleWithLogOnly(new Exception(), msgError);
        }
        // The returned note carries the new IDs, the note number and the reference number,
        // including any fallback to the invoice number.
        return packingNote;
    }

    /** Gets additional plpc info for soil ticket ProductListPerCustomer
     * @param invoiceLine input parameter of type InvoiceLine
     * @return ProductListPerCustomer
     * @throws ServerArchipelException */
    private ProductListPerCustomer getAdditionalPLPCInfoForSoilTicket(InvoiceLine invoiceLine)
        throws ServerArchipelException {
        // The product list entry on the line is used if present. Otherwise it is loaded by
        // product, size, finishing method and the customer of the line's header, so the header
        // must be set on the line, as createInvoiceLineProduct does. The result can still be null,
        // which callers treat as "create the soil ticket line".
        ProductListPerCustomer plpc =
            ((InvoiceLineProduct)invoiceLine).getProductListPerCustomer();
        //
        //Get also plpc info if not already done
        if (plpc == null) {
            plpc =
                    pdProductListPerCustomer.getAdditionalInfoForSoilTicket(((InvoiceLineProduct)invoiceLine).getProduct().getID(),
                                                                                    ((InvoiceLineProduct)invoiceLine).getSizeDefinition().getID(),
                                                                                    ((InvoiceLineProduct)invoiceLine).getFinishingMethod().getID(),
                                                                                    ((InvoiceLineProduct)invoiceLine).getInvoiceHeader().getCustomer().getID());
        }

        // A loaded entry is not stored back on the invoice line, so each call without one queries
        // again.
        return plpc;
    }

    /** This method is used to update the PackingNote and the associated InvoiceHeader object.
     * The InvoiceHeader is always updated; the PackingNote, soil ticket and unrelated loans
     *  are only updated when the PackingNote is not in the printed status.
     * @param packingNote The packing note entry.
     * @throws ServerArchipelException */
    public void updateSpecialOrder(PackingNote packingNote)
        throws ServerArchipelException {
        //
        InvoiceManualMaintenance invoiceManualMaintenance =
            Main.getBean(InvoiceManualMaintenance.class);
        //
        long printedPNStatusID =
        appServerCache.getStatusID("PN", "30",
                                       getCurrentLocale());
        // The invoice header is checked and stored with the note's reference as description, the
        // delivery date as invoice date and the delivery address as invoice address. Packing side
        // work runs only while the note's status is not the one with code "30". That work
        // re-checks and reloads the stored note and moves the unrelated loans when the date or the
        // reference changed.
        InvoiceHeader invoiceHeader = packingNote.getInvoiceHeaderShortCut();
        Address address = invoiceHeader.getDeliveryAddress();
        //
        String errorChangedMsg = "";
        // The message is set before each timestamp check and cleared after it, so a
        // RecordChangedException is rethrown naming the record whose check failed.
        try {
            //
            invoiceManualMaintenance.refreshDBInfoForManualIH();
            //
            PackingNote oldPN = new PackingNote(packingNote.getID());
            // The stored note is loaded only when its status is not code "30", the same condition
            // that guards the only code that reads it below.
            if (packingNote.getStatus().getID() != printedPNStatusID) {
                errorChangedMsg = "Packing note was changed by another user!"; 
                //
                pdPackingNote.checkTimestamp(packingNote);
                pdPackingNote.loadInfo(oldPN);
            }
            errorChangedMsg = "Invoice was changed by another user!"; 
            pdInvoiceHeader.checkTimestamp(invoiceHeader);
            // Cleared before the stores, so a RecordChangedException raised later carries an empty
            // message.
            errorChangedMsg = "";
            //
            invoiceHeader.setOriginalCollectionType(invoiceHeader.getRealCollectionType());
            //
            invoiceHeader.setSplitUpDesc(packingNote.getReferenceNumber());
            // The invoice date follows the note's delivery date, and both addresses take the same
            // delivery address.
            invoiceHeader.setInvoiceDate(packingNote.getDeliveryDate());
            invoiceHeader.setAddress(address);
            invoiceHeader.setDeliveryAddress(address);
            //
            pdInvoiceHeader.store(invoiceHeader);
            //
            if (packingNote.getStatus().getID() != printedPNStatusID) {
                // Stays null when settlement is inactive. It is stored only under that same
                // condition, so no null is written.
                SoilTicket soilTicket = null;
                //Update soil ticket record if exists
                if (invoiceManualMaintenance.isSettlementActive()) {
                    long soilTicketID =
                        HelperService.getIDByCode("SOILTICKET",
                                                           "INVOICENUMBER",
                                                           "SOILTICKET_ID",
                                                           invoiceHeader.getInvoiceNumber());
                    // The soil ticket is found through the invoice number, which
                    // createSpecialOrderAndCommitChanges copied onto it.
                    soilTicket = new SoilTicket(soilTicketID);
                    pdSoilTicket.loadInfo(soilTicket);
                    // The new date is set on the soil ticket here but stored only if the date or
                    // the reference changed.
                    soilTicket.setInvoiceDate(packingNote.getDeliveryDate());
                    errorChangedMsg = "Soil ticket was changed by another user!"; 
                    //
                    pdSoilTicket.checkTimestamp(soilTicket);
                    errorChangedMsg = "";
                }
                //
                String oldReferenceNumber = oldPN.getReferenceNumber();
                // The stored and the new reference get the same blank fallback as
                // createUnrelatedLoan. For example, old "" and new "" with invoice 1050 both
                // become "1050" and count as unchanged.
                if (oldReferenceNumber == null ||
                    "".equals(oldReferenceNumber.trim())) {
                    oldReferenceNumber =
                            String.valueOf(invoiceHeader.getInvoiceNumber());
                }
                String newReferenceNumber = packingNote.getReferenceNumber();
                if (newReferenceNumber == null ||
                    "".equals(newReferenceNumber.trim())) {
                    newReferenceNumber =
                            String.valueOf(invoiceHeader.getInvoiceNumber());
                }
                //If changed the date or the referencenumber 
                //then update unrelated loans
                if (!packingNote.getDeliveryDate().equals(oldPN.getDeliveryDate()) ||
                    !newReferenceNumber.equals(oldReferenceNumber)) {
                    // A change of date or reference re-derives the four date fields as at creation
                    // and stores the note and soil ticket. The unrelated loans are then moved from
                    // the old date and reference key to the new one, so createUnrelatedLoan can
                    // still find them.
                    packingNote.setProductionDate(packingNote.getDeliveryDate());
                    packingNote.setOriginalDate(packingNote.getDeliveryDate());
                    packingNote.setEndDateForUse(packingNote.getDeliveryDate());
                    packingNote.setDayNumber(ABSDateUtils.getABSDayOfWeek(packingNote.getDeliveryDate()));
                    //
                    pdPackingNote.storeInfo(packingNote);
                    if (invoiceManualMaintenance.isSettlementActive()) {
                        // Only reached with settlement active, so the soil ticket loaded above is
                        // not null here.
                        pdSoilTicket.storeInfo(soilTicket);
                    }
                    //
                    //update unrelated loans

                    pdUnrelatedLoan.moveUnrelatedLoans(packingNote.getReturnDateLoan(),
                                                       packingNote.getDeliveryDate(),
                                                       newReferenceNumber,
                                                       oldPN.getDeliveryDate(),
                                                       oldReferenceNumber,
                                                       invoiceHeader.getCustomer().getID());
                }
            }
        } catch (RecordChangedException ex) {
            // The record-changed error is rethrown with the message naming the checked record,
            // keeping the update info and the cause.
            throw new RecordChangedException(ex.getPOUpdateInfo(), errorChangedMsg,
                                             ex);
        } catch (Exception e) {
            // Any other failure goes to the shared handler. Changes stored before the failure are
            // not undone here.
            ExceptionHandlerServer.handle(e);
        }
        //
    }

    /** This method creates and stores a product invoice line for the invoice of the packing note,
     * together with its adjustments.
     * @param packingNote The packing note entry.
     * @param invoiceLineProduct The product invoice line to create.
     * @param invoiceManualMaintenance The manual invoice maintenance object.
     * @throws ServerArchipelException */
    protected void createInvoiceLineProduct(PackingNote packingNote,
                                          InvoiceLineProduct invoiceLineProduct, 
                                          InvoiceManualMaintenance invoiceManualMaintenance) throws ServerArchipelException {
        InvoiceHeader invoiceHeader = packingNote.getInvoiceHeaderShortCut();
        //
        ProductListPerCustomer plpc = invoiceLineProduct.getPLPC();
        invoiceLineProduct.setInvoiceHeader(invoiceHeader);
        int invoiceLineNumber =
            pdInvoiceLine.getMaxLineNumber(invoiceHeader.getID(),
                                           0,
                                           8000);
        invoiceLineProduct.setLineNumber(invoiceLineNumber);
        //
        //No fill for invoice lines of type 12
        if (invoiceLineProduct.getInvoiceLineType().getType() !=
            12) {
            invoiceManualMaintenance.fillManualPSFMInvoiceLineInfo(invoiceLineProduct);
        }
        //
        if (plpc != null) {
            invoiceLineProduct.setReplacementPrice(plpc.getCurrentPriceValue(3));
        }
        //
        invoiceLineProduct.setID(pdInvoiceLine.create(invoiceLineProduct));
        pdInvoiceLineAdjust.storeAll(invoiceLineProduct.getID(),
                                     invoiceLineProduct.getAllAdjustments());
    }

    /** Checks if option TaxOnStatement is active
     * @param invoiceHeader input parameter of type InvoiceHeader
     * @return boolean */
    private boolean isTaxOnStatement(InvoiceHeader invoiceHeader) {
        return hasModule(ABSModules.PERIODSTATEMENT) &&
            hasModule(ABSModules.TAXONSTATEMENT) &&
            invoiceHeader.getCustomer().isTaxable() &&
            invoiceHeader.getCustomer().getPaymentMethod() ==
            2 &&
            invoiceHeader.getDebtor().getCustomerBillingInfo().getSendStatement() !=
            3;
    }

    /** This method is used to create a new special order line linked to a specified packing note.
     * An exception is thrown if packing note is not in the correct state to be updated.
     * Packing note lines and related records are also stored.
     * @param packingNote The packing note entry.
     * @param invoiceLine The new invoice line.
     * @param updateForMinimumInvoiceAmount Defines if the InvoiceHeader must be updated in case of Minimum Invoice Amount
     * @param updateSpecialCharges Defines if Special Charges must be refreshed.
     * @return InvoiceLine
     * @throws ServerArchipelException */
    public InvoiceLine createSpecialOrderLine(PackingNote packingNote,
                                              InvoiceLine invoiceLine,
                                              boolean updateForMinimumInvoiceAmount,
                                              boolean updateSpecialCharges)
        throws ServerArchipelException {
        //
        InvoiceManualMaintenance invoiceManualMaintenance =
            Main.getBean(InvoiceManualMaintenance.class);
        //
        PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
        //
        long printedPNStatusID =
        appServerCache.getStatusID("PN", "30",
                                       getCurrentLocale());
        // The header's timestamp is checked first. The new line is then stored, and for product
        // lines the packing note line, soil ticket line and loan are added or updated. Minimum
        // amount, tax and special charge lines and the header amounts are recomputed last. Packing
        // side work is skipped for line types 6, 9, 10, 11 and 12 and while the note has status
        // code "30".
        String strChangedException = "";
        try {
            //
            InvoiceHeader invoiceHeader =
                packingNote.getInvoiceHeaderShortCut();
            // For a consolidated invoice the credit squeeze amount is not updated. That turns the
            // tax line updates off too, and the flag is also passed to the header amount update.
            boolean updateCreditSqueezeAmount =
                !invoiceHeader.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice();
            //
            strChangedException = "Invoice was changed by another user!"; 
            // Checked before any change, so a stale header fails before anything is written.
            pdInvoiceHeader.checkTimestamp(invoiceHeader);
            strChangedException = "";
            //
            invoiceManualMaintenance.refreshDBInfoForManualIH(invoiceHeader.getCustomer().getID());
            if(invoiceHeader.getCustomer().getStates() != null) {
                invoiceManualMaintenance.loadStatesTaxGroup(invoiceHeader.getCustomer().getStates());
            }
            //If the customer doesn't update credit squeeze amount then
            //shouldn't update tax groups either
            boolean updateTaxesLines =
                updateCreditSqueezeAmount && invoiceManualMaintenance.isTaxInvoiceLineTypeDefinedForPlant()
                && !isTaxOnStatement(invoiceHeader);
            //
            String msgError = "";
            // Special charge prices are read at the header's stored end date, the delivery date
            // for orders created by this class.
            List<PriceListPerCustomer> specialChargePriceLists =
                pdPrices.getAllActivePriceLists(invoiceHeader.getCustomer(),
                                                10,
                                                invoiceHeader.getEndDate(),
                                                PriceListPerCustomer.class);
            // Product lines take one path and various lines the other. Both then share the charge,
            // minimum, tax and total updates.
            if (invoiceLine instanceof InvoiceLineProduct) {
                ProductListPerCustomer plpc =
                    ((InvoiceLineProduct)invoiceLine).getPLPC();
                // Stores the invoice line with its number and adjustments before anything refers
                // to it.
                createInvoiceLineProduct(packingNote,
                                         (InvoiceLineProduct)invoiceLine, invoiceManualMaintenance);
                //
                //Do not add packing note lines for these invoice line types
                //nor for a printed packing note
                if (invoiceLine.getInvoiceLineType().getType() !=
                    9 &&
                    invoiceLine.getInvoiceLineType().getType() !=
                    6 &&
                    invoiceLine.getInvoiceLineType().getType() !=
                    10 &&
                    invoiceLine.getInvoiceLineType().getType() !=
                    11 &&
                    invoiceLine.getInvoiceLineType().getType() !=
                    12 &&
                    packingNote.getStatus().getID() != printedPNStatusID) {
                    //Create record for the packing list line
                    PackingNoteLine pnl =
                        createPNLFromIL(packingNote,
                                        (InvoiceLineProduct)invoiceLine,
                                        invoiceHeader);
                    //
                    //Check if will create a same packing list line as an existing one
                    PackingNoteLine pnlSame =
                    packingNote.getAllPackingNoteLines().stream().
                        filter(elem -> {
                                   // A match is searched among the packing note lines held on the
                                   // note in memory by product, size and finishing method.
                                   return (elem).getProduct().getID() ==
                                   pnl.getProduct().getID() && elem.getSizeDefinition().getID() ==
                                   pnl.getSizeDefinition().getID() && elem.getFinishingMethod().getID() ==
                                   pnl.getFinishingMethod().getID();
                                   }).findFirst().orElse(null);
                    if (pnlSame != null) {
                        Product product = 
                            ((InvoiceLineProduct)invoiceLine).getProduct();
                        // The matching line is reloaded so the stored amounts are the base for the
                        // sum, flagged 'U' and then stored. For example, stored variation 3 plus
                        // new 5 gives variation 8 and delivered 8, or delivered 0 for a unique
                        // pool item.
                        pdPackingNoteLine.loadInfo(pnlSame);
                        pnlSame.setDbFlag('U');
                        pnlSame.setVariationAmount(pnlSame.getVariationAmount() +
                                                   pnl.getVariationAmount());
                        pnlSame.setDeliveredAmount(product.isUniquePoolItem() ? 0 : pnlSame.getDeliveredAmount() +
                                                   pnl.getDeliveredAmount());
                        pnlSame.setToBeDeliveredAmount(pnl.getVariationAmount());
                        //
                        pdPackingNoteLine.store(pnlSame);
                    } else {
                        // Without a match the new line is stored directly, so it no longer waits
                        // for the note to be stored.
                        pdPackingNoteLine.create(pnl);
                    }
                    // The entry is fetched again so the soil ticket filter sees one, even when the
                    // line had none. This filter has no AUJCUSTOM exception.
                    plpc =
                            getAdditionalPLPCInfoForSoilTicket(invoiceLine);
                    //
                    //Check if will create the SoilTicketLines
                    //No soil ticket lines are created for products of
                    //merchandise type 2 with codeuniquely option.
                    if(invoiceManualMaintenance.isSettlementActive() &&
                            (plpc == null || plpc.getProduct().getTypeOfMerchandise() !=
                            2 || !plpc.isCodeUniquely())) {
                        //Add the line to the soil ticket of the invoice
                        long soilTicketID = HelperService.getIDByCode("SOILTICKET",
                                                                           "INVOICENUMBER",
                                                                           "SOILTICKET_ID",
                                                                           invoiceHeader.getInvoiceNumber());
                        // The soil ticket of the invoice is loaded, and the line is added with
                        // createLine true, so it is stored at once unless an identical one is
                        // already listed.
                        SoilTicket sl = new SoilTicket(soilTicketID);
                        pdSoilTicket.load(sl);
                        //
                        addSoilTicketLine(sl, invoiceLine, plpc, true);
                    }
                    //
                    //If the service type is unrelated loan -- 
                    if (invoiceLine.getService() ==
                        1) {
                        // The loan step runs after the packing note line was stored, since both
                        // loan methods read the delivered quantity from stored data.
                        createUnrelatedLoan(((InvoiceLineProduct)invoiceLine).getProduct(),
                                            ((InvoiceLineProduct)invoiceLine).getSizeDefinition(),
                                            packingNote);
                    } else

                    //If the service type is related loan -- 
                        if (invoiceLine.getService() ==
                            2) {
                            if (!createRelatedLoan(invoiceHeader.getCustomer().getID(),
                                                   ((InvoiceLineProduct)invoiceLine).getProduct().getID(),
                                                   ((InvoiceLineProduct)invoiceLine).getSizeDefinition().getID(),
                                                   ((InvoiceLineProduct)invoiceLine).getFinishingMethod().getID(),
                                                   packingNote)) {
                                // The related loan failure message has no leading newline here,
                                // unlike the one in createSpecialOrderAndCommitChanges.
                                msgError +=
                                        "Rental qty adjustment record not created for product/size/finishing method " +
                                        ((InvoiceLineProduct)invoiceLine).getProduct().getCode() +
                                        "/" +
                                        ((InvoiceLineProduct)invoiceLine).getSizeDefinition().getCode() +
                                        "/" +
                                        ((InvoiceLineProduct)invoiceLine).getFinishingMethod().getCode();
                            }
                        }
                }
            } else
            if (invoiceLine instanceof InvoiceLineVarious) {
                // As in createSpecialOrderAndCommitChanges, the header is set before the line
                // number is asked for.
                invoiceLine.setInvoiceHeader(invoiceHeader);
                int invoiceLineNumber = invoiceManualMaintenance.getNextLineNumber(invoiceLine.getInvoiceHeader().getID(), invoiceLine.getInvoiceLineType().getType());
                invoiceLine.setLineNumber(invoiceLineNumber);
                // Service code 8 lines get a blank code and a tax group filled with 0, with no
                // check on the tax definition here.
                if (invoiceLine.getService() ==
                    8) {
                    invoiceLine.setCode(" ");
                    invoiceManualMaintenance.fillRelatedTaxGroup(invoiceLine, 0);
                } else {
                    GenericSpecialChargePrice currentPrice =
                        pdPrices.findSpecialChargePrice(specialChargePriceLists,
                                                        ((InvoiceLineVarious)invoiceLine).getSpecialCharge(),
                                                        invoiceHeader.getCustomer(),
                                                        invoiceHeader.getEndDate());
                    //
                    invoiceManualMaintenance.fillManualSpecialChargeInvoiceLineInfo((InvoiceLineVarious)invoiceLine,
                                                                                    ((InvoiceLineVarious)invoiceLine).getSpecialCharge(),
                                                                                    invoiceHeader,
                                                                                    null,
                                                                                    null,
                                                                                    null,
                                                                                    currentPrice,
                                                                                    true);
                    // For special charges of frequency 6 the billed quantity is forced to 1 after
                    // the fill.
                    if (((InvoiceLineVarious)invoiceLine).getSpecialCharge().getFrequency() ==
                        6) {
                        invoiceLine.setBilledQty(1);
                    }
                }
                invoiceManualMaintenance.setTaxGroupNull((InvoiceLineVarious)invoiceLine);                    
                // The generated ID is kept, so the tax and special charge updates below can use
                // the stored line.
                invoiceLine.setID(pdInvoiceLine.createInfo(invoiceLine));
            }
            //
            if (updateForMinimumInvoiceAmount) {
                // The line is stored first, so the minimum amount lines include it when they are
                // recomputed.
                invoiceManualMaintenance.updateMinimumInvoiceAmountLines(invoiceHeader,
                                                                         true,
                                                                         updateTaxesLines);
            }
            //
            if (updateTaxesLines) {
                // Tax lines are refreshed only when updateTaxesLines allows it, which a
                // consolidated invoice prevents.
                invoiceManualMaintenance.updateTaxGroupLines(invoiceLine);
            }
            //
            if (updateSpecialCharges) {
                // The line's own charges are refreshed first, then the charges applied to special
                // charge lines, all with the shared price lists.
                invoiceManualMaintenance.updateSpecialChargesForInvoiceLine(invoiceLine,
                                                                            true,
                                                                            updateTaxesLines,
                                                                            specialChargePriceLists,
                                                                            false);
                invoiceManualMaintenance.updateSpChargeAppliedToSpecialChargeInvLine(invoiceHeader, 
                                                                                     true, 
                                                                                     updateTaxesLines, 
                                                                                     specialChargePriceLists,
                                                                                     false);
            }
            //
            pdInvoiceHeader.updateInvoiceHeaderAmounts(invoiceHeader, true,
                                                       false, true,
                                                       updateCreditSqueezeAmount);
            //
            if (!"".equals(msgError)) {
                // Loan failures are only logged, and the new line is still returned.
                ExceptionHandlerServer.handleWithLogOnly(new Exception(), msgError);
            }
            //
            return invoiceLine;
        } catch (RecordChangedException ex) {
            // A record-changed error is rethrown with the stored message and a sequence failure is
            // passed on unchanged. Both leave earlier writes as they are.
            throw new RecordChangedException(ex.getPOUpdateInfo(), strChangedException,
                                             ex);
        } catch (SeqNextValFailure snvfe) {
            throw(snvfe);
        }
    }

    /** This method is used to update a special order line linked to a specified packing note.
     * An exception is thrown if packing note is not in the correct state to be updated.
     * Packing note lines and related records are also stored.
     * @param packingNote The packing note entry.
     * @param invoiceLine The invoice line to update.
     * @param updateForMinimumInvoiceAmount Defines if the InvoiceHeader must be updated in case of Minimum Invoice Amount
     * @param updateSpecialCharges Defines if Special Charges must be refreshed.
     * @throws ServerArchipelException */
    public void updateSpecialOrderLine(PackingNote packingNote,
                                       InvoiceLine invoiceLine,
                                       boolean updateForMinimumInvoiceAmount,
                                       boolean updateSpecialCharges)
        throws ServerArchipelException {
        //
        String msgError = "";
        // The invoice line and its adjustments are stored first. For product lines the packing
        // note line and soil ticket line are set to this line's quantities, and the loans are
        // synchronised. Charges, minimum amounts, taxes and header totals are recomputed last. The
        // old note is reloaded from the database for the unrelated loan key, while related loans
        // use the note as given.
        String msgRecordChangedError = "";
        //
        InvoiceManualMaintenance invoiceManualMaintenance =
            Main.getBean(InvoiceManualMaintenance.class);
        //
        PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
        //
        long printedPNStatusID =
        appServerCache.getStatusID("PN", "30",
                                       getCurrentLocale());
        try {
            //
            InvoiceHeader invoiceHeader =
                packingNote.getInvoiceHeaderShortCut();
            // As in createSpecialOrderLine, a consolidated invoice disables the credit squeeze
            // update and, through it, the tax lines.
            boolean updateCreditSqueezeAmount =
                !invoiceHeader.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice();
            //
            invoiceManualMaintenance.refreshDBInfoForManualIH(invoiceHeader.getCustomer().getID());
            if(invoiceHeader.getCustomer().getStates() != null) {
                invoiceManualMaintenance.loadStatesTaxGroup(invoiceHeader.getCustomer().getStates());
            }            
            //If the customer doesn't update credit squeeze amount then
            //shouldn't update tax groups either
            boolean updateTaxLines =
                updateCreditSqueezeAmount &&
                invoiceManualMaintenance.isTaxInvoiceLineTypeDefinedForPlant()
                && !isTaxOnStatement(invoiceHeader);
            // Here the check follows the refresh, but still comes before the line is stored.
            msgRecordChangedError = "Invoice was changed by another user!"; 
            pdInvoiceHeader.checkTimestamp(invoiceHeader);
            msgRecordChangedError = "";
            //
            //Here we update the invoice line.
            pdInvoiceLine.storeInfo(invoiceLine);
            //
            PackingNote oldPackingNote =
                new PackingNote(packingNote.getID());
            // The note as stored, with its saved date and reference, gives the unrelated loan key.
            // The header is attached because createUnrelatedLoan reads the customer and invoice
            // number from it.
            pdPackingNote.loadInfo(oldPackingNote);
            oldPackingNote.setInvoiceHeaderShortCut(invoiceHeader);
            // Adjustments are stored under the line's ID after the line itself.
            pdInvoiceLineAdjust.storeAll(invoiceLine.getID(),
                                         invoiceLine.getAllAdjustments());
            //Do not update packing note lines for these invoice line types
            //nor for a printed packing note
            if (invoiceLine instanceof InvoiceLineProduct &&
                invoiceLine.getInvoiceLineType().getType() !=
                9 &&
                (invoiceLine.getInvoiceLineType().getType() !=
                 11 ||
                 hasImageCare()) &&
                invoiceLine.getInvoiceLineType().getType() !=
                12 &&
                packingNote.getStatus().getID() != printedPNStatusID) {
                // Packing work here skips types 9 and 12, and 11 without IMAGECARE, while the
                // note's status is not code "30". Types 6 and 10 are updated here although they
                // get no packing note line on creation.
                Product product =
                    ((InvoiceLineProduct)invoiceLine).getProduct();
                SizeDefinition sizeDefinition =
                    ((InvoiceLineProduct)invoiceLine).getSizeDefinition();
                FinishingMethod finishingMethod =
                    ((InvoiceLineProduct)invoiceLine).getFinishingMethod();
                //
                //Here we check if we have a packing list line for the 
                //current product/size/fin method
                String[] fieldNames =
                { "PACKINGNOTE_ID", "PRODUCT_ID", "SIZEDEFINITION_ID",
                  "FINISHINGMETHOD_ID" };
                Object[] values =
                { packingNote.getID(), product.getID(), sizeDefinition.getID(),
                        finishingMethod.getID() };
                long idpnl = 0;
                // The stored packing note line is searched directly in the database by note and
                // article key. Zero means none exists.
                try {
                    idpnl =
                            HelperService.getIDByCode("PACKINGNOTELINE",
                                                               "PACKINGNOTELINE_ID",
                                                               4, fieldNames,
                                                               values);
                } catch (ExhaustedResultSetException e) {
                    //Packing note line for current product/size/fin method
                    //not found
                    //Do nothing
                }
                // With no stored line a new one is built from this invoice line. Otherwise the
                // amounts are replaced, not added, by this line's quantity. For example, a stored
                // variation of 8 and a line now delivering 6 give variation 6, delivered 6 and
                // to-be-delivered 6.
                if (idpnl == 0) {
                    PackingNoteLine pnl =
                        createPNLFromIL(packingNote,
                                        (InvoiceLineProduct)invoiceLine,
                                        invoiceHeader);
                    pdPackingNoteLine.create(pnl);
                } else {
                    PackingNoteLine pnl = new PackingNoteLine(idpnl);
                    pdPackingNoteLine.loadInfo(pnl);
                    pnl.setDbFlag('U');
                    //
                    pnl.setVariationAmount((int)((InvoiceLineProduct)invoiceLine).getDeliveredQty());
                    // A unique pool item again keeps delivered at 0.
                    pnl.setDeliveredAmount(product.isUniquePoolItem() ? 0 : pnl.getVariationAmount());
                    pnl.setPrice((float)((InvoiceLineProduct)invoiceLine).getPrice());
                    pnl.setToBeDeliveredAmount(pnl.getVariationAmount());
                    //
                    pdPackingNoteLine.store(pnl);
                }
                // Same soil ticket filter as in createSpecialOrderLine, with no AUJCUSTOM
                // exception.
                ProductListPerCustomer plpc =
                    getAdditionalPLPCInfoForSoilTicket(invoiceLine);
                //
                //Check if will update the SoilTicketLines
                //No soil ticket lines are created for products of
                //merchandise type 2 with codeuniquely option.
                if(invoiceManualMaintenance.isSettlementActive() &&
                            (plpc == null || plpc.getProduct().getTypeOfMerchandise() !=
                            2 || !plpc.isCodeUniquely())) {
                    //Here we get the soil ticket line and update it
                    long soilTicketID =
                        HelperService.getIDByCode("SOILTICKET",
                                                           "INVOICENUMBER",
                                                           "SOILTICKET_ID",
                                                           packingNote.getInvoiceHeaderShortCut().getInvoiceNumber());
                    //
                    String[] fieldNames1 =
                    { "SOILTICKET_ID", "PRODUCT_ID", "SIZEDEFINITION_ID",
                      "FINISHINGMETHOD_ID" };
                    Object[] values1 =
                    { soilTicketID, product.getID(),
                            sizeDefinition.getID(),
                            finishingMethod.getID() };
                    // Zero means the soil ticket has no line for this article yet.
                    long idSTL = 0;
                    try {
                        idSTL =
                                HelperService.getIDByCode("SOILTICKETLINE",
                                                                   "SOILTICKETLINE_ID",
                                                                   4,
                                                                   fieldNames1,
                                                                   values1);
                    } catch (ExhaustedResultSetException e) {
                        //Soil ticket line for current product/size/fin method
                        //not found
                        //Do nothing
                    }
                    // A missing soil ticket line is created from the invoice line. An existing one
                    // only has its inventory replaced, and its other fields stay as stored.
                    if (idSTL == 0) {
                        SoilTicketLine stl =
                            createSTLFromIL(new SoilTicket(soilTicketID),
                                            (InvoiceLineProduct)invoiceLine);
                        pdSoilTicketLine.create(stl);
                    } else {
                        SoilTicketLine stl = new SoilTicketLine(idSTL);
                        pdSoilTicketLine.loadInfo(stl);
                        stl.setDbFlag('U');
                        //
                        stl.setInventory((int)((InvoiceLineProduct)invoiceLine).getInventoryQty());
                        //
                        pdSoilTicketLine.store(stl);
                    }
                }
                //
                //If the service type is unrelated loan 
                if (invoiceLine.getService() ==
                    1) {
                    // Unrelated loans use the stored note, so its saved date and reference form
                    // the loan key.
                    createUnrelatedLoan(product, sizeDefinition,
                                        oldPackingNote);
                } else

                //If the service type is related loan -- 
                if (invoiceLine.getService() ==
                    2) {
                    if (!createRelatedLoan(invoiceHeader.getCustomer().getID(),
                                           product.getID(),
                                           sizeDefinition.getID(),
                                           ((InvoiceLineProduct)invoiceLine).getFinishingMethod().getID(),
                                           packingNote)) {
                        // A failed related loan adds a message line that starts with a newline,
                        // logged at the end.
                        msgError +=
                                "\nRental qty adjustment record not created for product/size/finishing method " +
                                product.getCode() + "/" +
                                sizeDefinition.getCode() + "/" +
                                ((InvoiceLineProduct)invoiceLine).getFinishingMethod().getCode();
                    }
                }
            }
            //
            if (updateSpecialCharges) {
                // Prices are read only when charges are refreshed, at the header's end date.
                List<PriceListPerCustomer> specialChargePriceLists =
                    pdPrices.getAllActivePriceLists(invoiceHeader.getCustomer(),
                                                    10,
                                                    invoiceHeader.getEndDate(),
                                                    PriceListPerCustomer.class);
                //
                invoiceLine.setAllSpecialCharges(invoiceManualMaintenance.getSpecialChargeCollection(invoiceLine));
                invoiceManualMaintenance.updateSpecialChargesForInvoiceLine(invoiceLine,
                                                                            true,
                                                                            updateTaxLines,
                                                                            specialChargePriceLists,
                                                                            true);
                invoiceManualMaintenance.updateSpChargeAppliedToSpecialChargeInvLine(invoiceHeader, 
                                                                                     true, 
                                                                                     updateTaxLines, 
                                                                                     specialChargePriceLists,
                                                                                     false);
            }
            //
            if (updateForMinimumInvoiceAmount) {
                // The header is taken from the invoice line, which the same object as
                // packingNote's header is not required to be.
                invoiceManualMaintenance.updateMinimumInvoiceAmountLines(invoiceLine.getInvoiceHeader(),
                                                                         true,
                                                                         updateTaxLines);
            }
            //
            if (updateTaxLines) {
                invoiceManualMaintenance.updateTaxGroupLines(invoiceLine);
            }
            //
            pdInvoiceHeader.updateInvoiceHeaderAmounts(invoiceLine.getInvoiceHeader(),
                                                       true, false,
                                                       true,
                                                       updateCreditSqueezeAmount);
            //
            if (!"".equals(msgError)) {
                // Failures are logged only, and the update still counts as done.
                ExceptionHandlerServer.handleWithLogOnly(new Exception(), msgError);
            }
        } catch (RecordChangedException ex) {
            // The message tells which record failed its timestamp check, or is empty for checks
            // outside those spans.
            throw new RecordChangedException(ex.getPOUpdateInfo(), msgRecordChangedError,
                                             ex);
        } catch (Exception e) {
            // Other failures go to the shared handler. Writes made before the failure stay.
            ExceptionHandlerServer.handle(e);
        }
    }

    /** This method is used to delete a special order line linked to a specified packing note.
     * An exception is thrown if packing note is not in the correct state to be updated.
     * @param packingNote The packing note entry.
     * @param invoiceLine The invoice line to delete.
     * @param updateSpecialCharges Defines if Special Charges must be refreshed.
     * @throws ServerArchipelException */
    public void deleteSpecialOrderLine(PackingNote packingNote,
                                       InvoiceLine invoiceLine, 
                                       boolean updateSpecialCharges)
        throws ServerArchipelException {
            //
            InvoiceManualMaintenance invoiceManualMaintenance =
                Main.getBean(InvoiceManualMaintenance.class);
            //
            PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
            //
            long printedPNStatusID =
            appServerCache.getStatusID("PN", "30",
                                           getCurrentLocale());
            // The header comes from the invoice line, not from the packing note. The line is
            // removed, the charges, minimum and tax lines are recomputed, and the header timestamp
            // is checked. The totals are then updated, and for product lines the packing note line
            // is reduced or removed, the soil ticket line removed and the loans synchronised.
            String errorChangeMsg = "";
            try {
                //
                InvoiceHeader invoiceHeader = invoiceLine.getInvoiceHeader();
                // A consolidated invoice leaves the credit squeeze amount alone and turns tax
                // updates off.
                boolean updateCreditSqueezeAmount =
                    !invoiceHeader.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice();
                //
                invoiceManualMaintenance.refreshDBInfoForManualIH(invoiceHeader.getCustomer().getID());
                //
                if(invoiceHeader.getCustomer().getStates() != null) {
                    invoiceManualMaintenance.loadStatesTaxGroup(invoiceHeader.getCustomer().getStates());
                }            
                // Unlike the other line methods, tax lines depend on the invoice not being
                // converted from legacy instead of on tax on statement.
                boolean updateTaxLines =
                    updateCreditSqueezeAmount &&
                    invoiceManualMaintenance.isTaxInvoiceLineTypeDefinedForPlant()
                    && !invoiceHeader.isConvertedFromLegacy();
                //
                pdInvoiceLine.remove(invoiceLine.getID());
            // Charges are refreshed only when asked and when the plant defines a special charge
            // line type.
            if (updateSpecialCharges && invoiceManualMaintenance.isSpecialChargeInvoiceLineTypeDefinedForPlant()) {
                // The active lists of kind 10 at the header end date, as in the other line
                // methods.
                List<PriceListPerCustomer> specialChargePriceLists =
                    pdPrices.getAllActivePriceLists(invoiceHeader.getCustomer(),
                                                    10,
                                                    invoiceHeader.getEndDate(),
                                                    PriceListPerCustomer.class);
                // The removed line is still passed, so its charges can be recomputed after the
                // removal.
                invoiceManualMaintenance.updateSpecialChargesForInvoiceLine(invoiceLine,
                                                                            true,
                                                                            updateTaxLines,
                                                                            specialChargePriceLists,
                                                                            false);
                invoiceManualMaintenance.updateSpChargeAppliedToSpecialChargeInvLine(invoiceHeader, 
                                                                                     true, 
                                                                                     updateTaxLines, 
                                                                                     specialChargePriceLists,
                                                                                     false);
                
            }
                //
                if (invoiceLine.getInvoiceLineType().getType() !=
                    17 &&
                    invoiceManualMaintenance.isMinInvAmountInvoiceLineTypeDefinedForPlant()) {
                    // Minimum amount lines are recomputed unless the deleted line is of type 17,
                    // and only when the plant defines that line type. The flag passed is false
                    // here, where the create and update paths pass true.
                    invoiceManualMaintenance.updateMinimumInvoiceAmountLines(invoiceHeader,
                                                                             false,
                                                                             updateTaxLines);
                }
                //
                if (updateTaxLines &&
                    invoiceLine.getInvoiceLineType().getType() !=
                    InvoiceLineTaxes.TAX_LINE_TYPE &&
                    invoiceLine.getTaxGroup() != null) {
                    // A deleted non-tax line with a tax group gets its tax group lines recomputed.
                    // The legacy flag is passed inverted as the last argument.
                    invoiceManualMaintenance.createOrUpdateTaxGroupLines(invoiceLine,
                                                                         false,
                                                                         !invoiceHeader.isConvertedFromLegacy());
                }
                // The timestamp check comes after the line removal and recomputations, just before
                // the totals are updated.
                errorChangeMsg = "Invoice was changed by another user!"; 
                pdInvoiceHeader.checkTimestamp(invoiceHeader);
                errorChangeMsg = "";
                //
                pdInvoiceHeader.updateInvoiceHeaderAmounts(invoiceLine.getInvoiceHeader(),
                                                           true, false,
                                                           true,
                                                           updateCreditSqueezeAmount);
                //
                //Do not update packing note lines for these invoice line types
                //nor for a printed packing note
               if (invoiceLine instanceof InvoiceLineProduct &&
                   invoiceLine.getInvoiceLineType().getType() != 9 &&
                     invoiceLine.getInvoiceLineType().getType() != 12 && 
                     packingNote.getStatus().getID() != printedPNStatusID &&
                  (invoiceLine.getInvoiceLineType().getType() != 11 || hasImageCare())) {
                    // Packing work skips types 9 and 12, and 11 without IMAGECARE, while the
                    // note's status is not code "30". The article of the deleted line is the key
                    // for the packing and soil ticket lookups.
                    Product product = ((InvoiceLineProduct)invoiceLine).getProduct();
                    SizeDefinition sizeDefinition = ((InvoiceLineProduct)invoiceLine).getSizeDefinition();
                    FinishingMethod finishingMethod = ((InvoiceLineProduct)invoiceLine).getFinishingMethod();
                    //
                    //Here we check if we have a packing list line for the 
                    //current product/size/fin method
                    String[] fieldNames =
                    { "PACKINGNOTE_ID", "PRODUCT_ID", "SIZEDEFINITION_ID", "FINISHINGMETHOD_ID" };
                    Object[] values = { packingNote.getID(), product.getID(), sizeDefinition.getID(), finishingMethod.getID() };
                    long idpnl = 0;
                    try {
                        // The stored packing note line is searched in the database. Zero means
                        // none exists.
                        idpnl = HelperService.getIDByCode("PACKINGNOTELINE", "PACKINGNOTELINE_ID", 4, fieldNames, values);
                    } catch (ExhaustedResultSetException e) {
                        //Packing note line for current product/size/fin method not found
                        // Do nothing
                    }
                    // A missing line is left as is. Otherwise the deleted quantity is subtracted.
                    if (idpnl > 0) {
                        PackingNoteLine pnl = new PackingNoteLine(idpnl);
                        pdPackingNoteLine.load(pnl);
                        // The line disappears when nothing is left. For example, variation 8 minus
                        // 8 gives 0 and removes it, while 8 minus 5 keeps it with variation 3.
                        if(pnl.getVariationAmount() - ((InvoiceLineProduct)invoiceLine).getDeliveredQty() <= 0) {
                            pdPackingNoteLine.remove(idpnl);
                        } else {
                            // The reduced variation drives delivered and to-be-delivered, with
                            // delivered 0 for a unique pool item, as on creation.
                            pnl.setVariationAmount((int)(pnl.getVariationAmount() - ((InvoiceLineProduct)invoiceLine).getDeliveredQty()));
                                pnl.setDeliveredAmount(((InvoiceLineProduct)invoiceLine).getProduct().isUniquePoolItem() ? 0 : pnl.getVariationAmount());
                               pnl.setToBeDeliveredAmount(pnl.getVariationAmount());
                            pdPackingNoteLine.store(pnl);
                        }
                    }
                    // With settlement active the soil ticket line for the article is removed
                    // entirely, whatever quantity remains on the packing note line.
                    if (invoiceManualMaintenance.isSettlementActive()) {
                        //Here we get the soil ticket line and remove it 
                        long soilTicketID =
                            HelperService.getIDByCode("SOILTICKET",
                                                               "INVOICENUMBER",
                                                               "SOILTICKET_ID",
                                                               packingNote.getInvoiceHeaderShortCut().getInvoiceNumber());
                        //
                        String[] fieldNames1 =
                        { "SOILTICKET_ID", "PRODUCT_ID", "SIZEDEFINITION_ID",
                          "FINISHINGMETHOD_ID" };
                        Object[] values1 =
                        { soilTicketID, product.getID(),
                                sizeDefinition.getID(),
                                finishingMethod.getID() };
                        long idSTL = 0;
                        try {
                            idSTL =
                                    HelperService.getIDByCode("SOILTICKETLINE",
                                                                       "SOILTICKETLINE_ID",
                                                                       4,
                                                                       fieldNames1,
                                                                       values1);
                        } catch (ExhaustedResultSetException e) {
                            //Soil ticket line for current product/size/fin method
                            //not found
                            //Do nothing
                        }
                        //Remove sl just if it exists
                        if (idSTL > 0) {
                            // Removal only happens when the line was found. A missing line is not
                            // an error.
                            pdSoilTicketLine.remove(idSTL);
                        }
                    }
                    //
                    //If the service type is unrelated loan 
                    if (invoiceLine.getService() ==
                        1) {
                        // The loans are resynchronised from the packing note's remaining stored
                        // quantity. An unrelated loan is removed once that quantity reaches 0.
                        createUnrelatedLoan(product, sizeDefinition,
                                            packingNote);
                    } else

                    //If the service type is related loan - update 
                    if (invoiceLine.getService() ==
                        2) {
                        // The result is ignored here, so a missing product list entry is not
                        // reported for deletions.
                        createRelatedLoan(invoiceHeader.getCustomer().getID(),
                                          product.getID(),
                                          sizeDefinition.getID(),
                                          ((InvoiceLineProduct)invoiceLine).getFinishingMethod().getID(),
                                          packingNote);
                    }
                } 
            } catch (RecordChangedException ex) {
                // Only a record-changed error is caught and rethrown with its message. Other
                // exceptions pass on unchanged, after any writes already made.
                throw new RecordChangedException(ex.getPOUpdateInfo(), errorChangeMsg,
                                                 ex);
            }
    }

    /** This method is used to update the status of a specified packing note and its associated invoice entry.
     * @param packingNote The packingNote entry.
     * @param statusCode Status code of packing note to set.
     * @throws ServerArchipelException */
    public void updateSpecialOrderStatus(PackingNote packingNote,
                                         String statusCode)
        throws ServerArchipelException {
        //
        long cancelledIHStatusID =
        appServerCache.getStatusID("IN", "3",
                                       getCurrentLocale());
        // Sets the packing note to the status found for the given code. Code "40" also gives the
        // invoice header the status found for "IN" with code "3", clears its route control link,
        // deletes the order's unrelated loans and recomputes the route control totals. Any failure
        // goes to the shared handler.
        try {
            InvoiceHeader invoiceHeader =
                packingNote.getInvoiceHeaderShortCut();
            //
            long statusID =
                appServerCache.getStatusID("PN",
                                               statusCode, getCurrentLocale());
            // The status is written by ID for the note only. The in-memory note keeps its old
            // status object.
            pdPackingNote.updateStatus("PACKINGNOTE", packingNote.getID(),
                                       statusID);
            //
            if (statusCode.equals("40") && invoiceHeader != null) {
                // Only code "40" touches the invoice, and only when the note has a header
                // attached.
                pdInvoiceHeader.updateInvoiceHeaderStatus(invoiceHeader.getID(),
                                                          cancelledIHStatusID);
                // ROUTECONTROL_ID is set to SQL NULL. The NUMERIC type tells the driver the
                // column's type for that null.
                pdInvoiceHeader.updateColumn("INVOICEHEADER",
                                             "ROUTECONTROL_ID",
                                             invoiceHeader.getID(), null,
                                             Types.NUMERIC);
                //
                if (invoiceHeader.getCustomer() != null) {
                    // The loan key uses the same blank-reference fallback as creation, so the
                    // deleted loans are the ones the order created.
                    String referenceNumber = packingNote.getReferenceNumber();
                    if (referenceNumber == null ||
                        "".equals(referenceNumber.trim())) {
                        referenceNumber =
                                String.valueOf(invoiceHeader.getInvoiceNumber());
                    }
                    // The loans are deleted by delivery date, reference and customer, so other
                    // orders of the customer with another date or reference keep theirs.
                    pdUnrelatedLoan.deleteUnrelatedLoans(packingNote.getDeliveryDate(),
                                                         referenceNumber,
                                                         invoiceHeader.getCustomer().getID());
                }
                // The route control comes from the header in memory, which still holds it after
                // the column was cleared, so the totals of the control the invoice left are
                // recomputed.
                updateRouteControlAllAmounts(invoiceHeader.getRouteControl());
            }
        } catch (Exception e) {
            // Failures in the status change go to the shared handler.
            ExceptionHandlerServer.handle(e);
        }
    }

    /** Gets the special order packing note ID based on the first distribution point of the customer,
     * the delivery date and the reference number
     * @param customerID input parameter of type long
     * @param deliveryDate input parameter of type Date
     * @param referenceNumber input parameter of type String
     * @return long, the ID of the obtained record
     * @throws ServerArchipelException */
    public long getSpecialOrderID(long customerID, Date deliveryDate,
                                  String referenceNumber)
        throws ServerArchipelException {
        // Uses the customer's first distribution point, the same point
        // createSpecialOrderAndCommitChanges gives every special order note, together with origin
        // 5, the date and the reference.
        DistributionPoint dip =
            pdDistributionPoint.getFirstDistributionPointOfCustomer(customerID);
        //Return record for first distr point
        long pnID = -1;
        // -1 is returned when the lookup throws and the handler returns. Otherwise the value comes
        // from pdPackingNote.
        try {
            pnID =
                    pdPackingNote.getPackingNoteIDForSpecialOrders(dip.getID(),
                                                                                deliveryDate,
                                                                                referenceNumber,
                                                                                5);
        } catch (Exception ex) {
            // Failures go to the shared handler instead of to the caller directly.
            ExceptionHandlerServer.handle(ex);
        }
        //
        return pnID;
    }

    /** Updates route control prebill and payThis amount, and total amounts from invoice headers
     * @param routeControl input parameter of type RouteControl
     * @throws ServerArchipelException */
    private void updateRouteControlAllAmounts(RouteControl routeControl)
        throws ServerArchipelException {
        // A header without route control needs no recomputation, so null returns at once.
        if (routeControl == null) {
            return;
        }
        //
        ArrayList<RouteControl> routeControls = new ArrayList<RouteControl>();
        // A one-element list, because the total update takes a list of route controls. The prebill
        // and pay-this amounts are updated by ID first, then the totals from the invoice headers.
        routeControls.add(routeControl);
        //
        pdInvoiceHeader.updateRCPrebillAndPayThisAmount(routeControl.getID());
        //
        pdInvoiceHeader.updateRouteControlTotalAmountsFromInvoiceHeader(routeControls);
    }
}
