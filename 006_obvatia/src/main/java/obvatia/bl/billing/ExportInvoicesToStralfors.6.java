package obvatia.bl.billing;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Scope("prototype")
@Service
public class ExportInvoicesToStralfors implements MethodObject {

  // record variables
  protected ABSResourceBundle res;
  private PDPackingNoteLine pdPackingNoteLine;
  private long numberOfRecordsPerPlant = 0;
  private long numberOfRecordsPerPayBy = 0;
  private long numberOfRecordsPerInvoice = 0;
  private int plantSeqNr = 0;

  private double totalResidualValue = 0;
  private double totalRepairs = 0;
  private double totalRestockingFee = 0;
  private double totalEmblems = 0;
  private double totalSales = 0;
  private double totalPrepCharge = 0;
  private double totalGarmentCharge = 0;



  private double getAmountPerCostCentre(ArrayList data, long delToCustID, long ccID, long invLineType, boolean isCentreGroup) {
    // Null or empty data and a negative customer or cost centre ID all give 0 rather than an
    // error.
    if ((data == null) || (data.isEmpty()) || (delToCustID < 0) || (ccID < 0)){
      return 0;
    }
    //else everything is fine
    Iterator it = data.iterator();
    CostCenterReport cri = null;
    double sumAmt = 0;
    while (it.hasNext()) {
      cri = (CostCenterReport)it.next();
      // When isCentreGroup is false the line type is ignored and every line for the customer and
      // cost centre is summed. Each amount is rounded to 2 decimals before adding, so the sum is
      // the sum of rounded values, e.g. 1.005 + 1.005 adds two rounded amounts rather than
      // rounding 2.01.
      if (cri.getInvoiceLine().getInvoiceHeader().getCustomer().getID() ==
          delToCustID && //customer matches?
          cri.getCostCenter().getID() == ccID && //cost centre matches?
          (isCentreGroup == false || //shall all invoice groups be summed?
           //if not, value shall go to the right centre group
           cri.getInvoiceLine().getInvoiceLineType().getType() == invLineType)) {
        sumAmt += ABSNumberUtils.round(cri.getAmount(), 2);
      }
    }
    return sumAmt;
  }


  private double getQtyOrAmountPerCostCentreDetail(ArrayList data, long delToCustID, long ccID, long lineTypeNr,
      long productID, long sizeID, long finMethID, double price, long weighingCatID, String ilCode, boolean qtyNeeded) {
    if ((data == null) || data.isEmpty()) {
      return 0;
    }

    //else everything is fine
    Iterator it = data.iterator();
    CostCenterReport cri = null;
    double sumAmt = 0;
    long pdID = -1,
        szID = -1,
        fmID = -1,
        wID = -1;
    double prc = -999;
    String ilCd = null;
    InvoiceLineProduct ilp = null;
    while (it.hasNext()) {
      cri = (CostCenterReport)it.next();
      //need to go inside invoicelineproduct!
      ilp = null;
      // Lines that are not product lines keep -1 for product, size, finishing method and weighing
      // category, so they match only when the caller also passes -1 for each of these.
      if (cri.getInvoiceLine() instanceof InvoiceLineProduct){
        ilp = (InvoiceLineProduct)cri.getInvoiceLine();
      }
      pdID = -1;
      if (ilp != null && ilp.getProduct() != null) {
        pdID = ilp.getProduct().getID();
      }
      szID = -1;
      if (ilp != null && ilp.getSizeDefinition() != null ) {
        szID = ilp.getSizeDefinition().getID();
      }
      fmID = -1;
      if (ilp != null && ilp.getFinishingMethod() != null) {
        fmID = ilp.getFinishingMethod().getID();
      }
      wID = -1;
      if (ilp != null && ilp.getWeighingCategory() != null) {
        wID = ilp.getWeighingCategory().getID();
      }
      // The price is matched with exact double equality, so the caller must pass the same price
      // value the line holds.
      prc = cri.getInvoiceLine().getPrice();
      ilCd = cri.getInvoiceLine().getCode();
      if ((  //customer matches?
              (cri.getInvoiceLine().getInvoiceHeader().getCustomer().getID() == delToCustID)
              //cost centre matches?
              && (cri.getCostCenter().getID() == ccID)
              //line type!
              && (cri.getInvoiceLine().getInvoiceLineType().getType() == lineTypeNr)
              //product matches?
              && (productID == pdID)
              //size matches?
              && (sizeID == szID)
              //finishing matches?
              && (finMethID == fmID)
              //price matches?
              && (prc == price)
              //weighing category?
              && (wID == weighingCatID)
              //code matches?
              && (ilCd.equals(ilCode))
              )){
        // Quantities are rounded to whole numbers and amounts to 2 decimals before adding.
        sumAmt += qtyNeeded
            ? ABSNumberUtils.round(cri.getQuantity(), 0)
            : ABSNumberUtils.round(cri.getAmount(), 2);
      }
    }
    return sumAmt;
  }

  private String exportAppendixDelNoteWithPrices(InvoiceHeader ih, int envelopeNr, long invoiceSeqNr,
      int invoicePart, boolean compressed, int appendixType) {
    //returns a string with the business unit, delivered-to customer and delivery note group records,
    //and, when not compressed, the delivery note detail records
    ArrayList lines = null;
    String connectedNotes = "";
    try {
      lines = pdPackingNoteLine.getAllLinesForStralforsDelNoteAppendix(ih.
          getID(),
          -1, ih.getDebtor().getLanguage());
    }
    catch (Exception ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex,
          res.getString("msgErrDeliveryNoteAppendix") + " (" +
          res.getString("msgInvID") + " " + ih.getID() + ")");
      lines = null;
    }

    // An empty string means no appendix records; a failed lookup is only logged and ends up here
    // too.
    if (lines == null || lines.isEmpty()) {
      return "";
    }
    else {
      String sbuff = "";
      //variables for loop through centregroups / detail lines
      PackingNoteLine pnl = null;
      InvoiceHeader cih = null; //current invoiceheader
      int businessUnitSeqNr = 0;
      int delToCustSeqNr = 0; //receiver
      int noteSeqNr = 0;
      double totalAmount = 0; //only needed for consignment notes
      //variables to detect changes
      long prevBUID = -999, buID = -1;
      boolean buChanged = true;
      long prevCustID = -999, custID = -1;
      boolean custChanged = true;
      long prevNoteID = -999, noteID = -1;
      boolean noteChanged = true;
      double subTotalPerDelToCust = -999;
      boolean isConsignmentNote = false;
      Iterator it = lines.iterator();
      while (it.hasNext()) {
        pnl = (PackingNoteLine)it.next();
        cih = pnl.getInvoiceHeader();
        // The debtor of the invoice being exported is set on each line's header, so the header
        // records built from it use that debtor, including for language.
        cih.setDebtor(ih.getDebtor());
        buChanged = false;
        custChanged = false;
        noteChanged = false;
        buID = cih.getCustomer().getDefaultBU().getID();
        custID = cih.getCustomer().getID();
        // A consignment note ID other than -1 makes the consignment note the grouping key, so
        // several packing notes under one consignment note share one DN group record and one note
        // sequence number.
        if (pnl.getPackingNote().getConsignmentNoteID() != -1) {
          noteID = pnl.getPackingNote().getConsignmentNoteID();
          isConsignmentNote = true;
        }
        else {
          noteID = pnl.getPackingNote().getID();
          isConsignmentNote = false;
        }
        //determine new bu, customer and note id
        if (buID != prevBUID) {
          buChanged = true;
          custChanged = true;
          noteChanged = true;
        }
        if (custID != prevCustID) {
          custChanged = true;
          noteChanged = true;
        }
        // Connected notes and total amount are fetched only when the note ID changes. On a failed
        // fetch they keep the values of the previous consignment note, because nothing resets
        // them.
        if (noteID != prevNoteID) {
          noteChanged = true;
          if (isConsignmentNote) {
            try {
              connectedNotes = pdPackingNoteLine.
                  getConsignmentNoteConnectedNotes(ih.getID(), -1, noteID,
                  ih.getDebtor().getLanguage());
              totalAmount = pdPackingNoteLine.
                  getConsignmentNoteTotalAmount(noteID, ih.getID(), -1);
            }
            catch (Exception ex) {
              ExceptionHandlerServer.handleWithLogOnly(ex,
                  res.getString("msgErrDeliveryNoteAppendix"));
            }
          }
        }
        //write for all changes
        if (buChanged) {
          prevBUID = buID;
          businessUnitSeqNr++;
          // Numbering is nested: a new business unit restarts delivered-to customer numbering at
          // 1, and a new customer restarts note numbering, e.g. BU 1 / cust 1 / note 1, 2, then BU
          // 2 / cust 1 / note 1.
          delToCustSeqNr = 0;
          sbuff += getProcessingBURecord(cih, envelopeNr, invoiceSeqNr,
                                         businessUnitSeqNr, invoicePart);
        }
        if (custChanged) {
          prevCustID = custID;
          delToCustSeqNr++;
          noteSeqNr = 0;
          sbuff = sbuff + getDelToCustomerRecord(cih, envelopeNr, invoiceSeqNr, invoicePart,
                                                 businessUnitSeqNr, delToCustSeqNr);
        }
        if (noteChanged) {
          prevNoteID = noteID;
          noteSeqNr++;
          sbuff += getDeloNoteGroupRecord(pnl, envelopeNr, invoiceSeqNr,
                                          invoicePart, businessUnitSeqNr,
                                          delToCustSeqNr, noteSeqNr,
                                          appendixType, connectedNotes,
                                          totalAmount);
        }
        if (!compressed) { //detail records only for an appendix that is not compressed
          sbuff += getDeloNoteDetailRecord(pnl, ih.getDebtor().getLanguage(),
                                           envelopeNr, invoiceSeqNr,
                                           invoicePart, businessUnitSeqNr,
                                           delToCustSeqNr, noteSeqNr);
        }
      }
      lines = null;
      return sbuff;
    }
  }



  private double getDelToCustSubTotal(ArrayList lines, long businessUnitID,
                                      long customerID) {
    double subTotalPerDelToCust = 0;
    long buID = -1;
    long custID = -1;
    long prevNoteID = -1, noteID = -999;
    if (lines != null && !lines.isEmpty()) {
      PackingNoteLine pnl = null;
      Iterator it = lines.iterator();
      while (it.hasNext()) {
        pnl = (PackingNoteLine)it.next();
        buID = pnl.getInvoiceHeader().getCustomer().getDefaultBU().getID();
        custID = pnl.getInvoiceHeader().getCustomer().getID();
        // Lines of one packing note are skipped only when they come straight after each other,
        // because only the last counted note ID is remembered. Lines must be ordered by note so a
        // note total is not added twice.
        noteID = pnl.getPackingNote().getID();
        //need to filter on the current instance of businessunit and customer
        //and not to count twice PN's that have more than 1 detail record on it
        if (buID == businessUnitID &&
            custID == customerID &&
            noteID != prevNoteID) {
          //now count header total
          subTotalPerDelToCust +=
              ABSNumberUtils.round(pnl.getPackingNote().getTotalAmount(), 2);
          //and store note id so not to count it twice
          prevNoteID = noteID;
        }
      }
      return subTotalPerDelToCust;
    }
    return 0;
  }


  private String getDeloNoteGroupRecord(PackingNoteLine pnl, int envelopeNr,
                                        long invoiceSeqNr, int invoicePart,
                                        int businessUnitSeqNr,
                                        int delToCustSeqNr, int noteSeqNr,
                                        int appendixtype,
                                        String connectedNotes,
                                        double totalAmount) {
    // Every record writer bumps the invoice, plant and pay-by record counters, so each line added
    // to the output must go through one of these methods to keep the counts right.
    numberOfRecordsPerInvoice++;
    numberOfRecordsPerPlant++;
    numberOfRecordsPerPayBy++;
    String sbuff = "DN|";
    sbuff += formatNumber(plantSeqNr) + "|";
    sbuff += formatNumber(envelopeNr) + "|";
    sbuff += formatNumber(invoiceSeqNr) + "|";
    sbuff += formatNumber(invoicePart) + "|";
    sbuff += formatNumber(businessUnitSeqNr) + "|";
    sbuff += formatNumber(delToCustSeqNr) + "|";
    sbuff += formatNumber(noteSeqNr) + "|";
    String hlp = "";
    //consignment note, correction ticket or delivery note
    if (pnl.getPackingNote().getConsignmentNoteID() != -1) {
      hlp = "Consignment Note";
    }
    else if (pnl.getPackingNote().getOrigin() == 3) {
      hlp = "Correction ticket";
    }
    else {
      hlp = "Delivery note";
    }
    sbuff += formatString(hlp, 25) + "|";
    sbuff += formatDate(pnl.getPackingNote().getDeliveryDate()) + "|";
    //always the note number
    sbuff += formatNumber(pnl.getPackingNote().getNoteNumber()) + "|";
    // A consignment note shows the total fetched for the whole consignment note. Other notes show
    // their own total excluding VAT.
    if (pnl.getPackingNote().getConsignmentNoteID() != -1) { //consignment note: total amount for entire header
      sbuff += formatAmount(totalAmount, false) + "|";
    }
    else { //usual stock delivery: total amount excl VAT
      sbuff += formatAmount(pnl.getPackingNote().getTotalAmountExcludingVat(), false) + "|";
    }

    //remark
    if (appendixtype == 1 ||
        appendixtype == 2 ||
        appendixtype == 4) {
      sbuff += formatString("", 1000);
    }
    if (appendixtype == 12 ||
        appendixtype == 23) { //remark from delivery note
      sbuff += formatString(pnl.getPackingNote().getRemark(), 1000);
    }
    //connected notes, only for consignment notes
    if (pnl.getPackingNote().getConsignmentNoteID() != -1) {
      sbuff += formatString(connectedNotes, 1000);
    }
    else {
      sbuff += formatString("", 1000);
    }

    sbuff += "\r\n"; //end of detail record
    return sbuff;
  }



  private String getDeloNoteDetailRecord(PackingNoteLine pnl, Language lang,
                                         int envelopeNr, long invoiceSeqNr,
                                         int invoicePart,
                                         int businessUnitSeqNr,
                                         int delToCustSeqNr, int noteSeqNr) {
    numberOfRecordsPerInvoice++;
    numberOfRecordsPerPlant++;
    numberOfRecordsPerPayBy++;

    String hlp;
    String sbuff = "DD|";
    sbuff += formatNumber(plantSeqNr) + "|";
    sbuff += formatNumber(envelopeNr) + "|";
    sbuff += formatNumber(invoiceSeqNr) + "|";
    sbuff += formatNumber(invoicePart) + "|";
    sbuff += formatNumber(businessUnitSeqNr) + "|";
    sbuff += formatNumber(delToCustSeqNr) + "|";
    sbuff += formatNumber(noteSeqNr) + "|";
    //code (12), name (100), price, qty, amount and discount
    hlp = "";
    // A custom code that is blank after trimming falls back to the product code. The custom code
    // itself is written untrimmed.
    if (pnl.getCustomCode() != null && !"".equals(pnl.getCustomCode().trim())) {
      hlp = pnl.getCustomCode();
    }
    else {
      hlp = pnl.getProduct().getCode();
    }
    sbuff += formatString(hlp, 12) + "|";
    hlp = getPackingNoteLineDescription(pnl, lang);
    sbuff += formatString(hlp, 100) + "|";
    double thePrice = 0;
    // A null price is written as 0.
    if (pnl.getPrice() != null){
      thePrice = pnl.getPrice();
    }
    sbuff += formatAmount(thePrice, false) + "|";
    sbuff += formatNumber(pnl.getDeliveredAmount()) + "|";
    sbuff += formatAmount(pnl.getAmount(), false) + "|";
    sbuff += formatAmount(pnl.getDiscount(), false);

    sbuff += "\r\n"; //end of detail record
    return sbuff;
  }


  private String getInvoiceAppendixRecord(int envelopeNr, long invoiceSeqNr,
                                          int appendixPart, int appendixType) {
    //appendix record with the appendix part and type
    numberOfRecordsPerInvoice++;
    numberOfRecordsPerPlant++;
    numberOfRecordsPerPayBy++;
    String sbuff = "AX|";
    sbuff += formatNumber(plantSeqNr) + "|";
    sbuff += formatNumber(envelopeNr) + "|";
    sbuff += formatNumber(invoiceSeqNr) + "|";
    sbuff += formatNumber(appendixPart) + "|";
    sbuff += formatNumber(appendixType);
    sbuff += "\r\n"; //end of detail record
    return sbuff;
  }

   private String getInvoiceAppendixTrialRecord(int envelopeNr,
                                               long invoiceSeqNr,
                                               int appendixPart,
                                               int appendixType) {
     numberOfRecordsPerInvoice++;
     numberOfRecordsPerPlant++;
     numberOfRecordsPerPayBy++;

     // Adds the six group totals into the running garment charge before they are reset below, so
     // totalGarmentCharge keeps growing across invoices while the six group totals start again at
     // zero for each AT record.
     totalGarmentCharge += totalResidualValue +
                         totalRestockingFee +
                         totalSales +
                         totalPrepCharge +
                         totalRepairs +
                         totalEmblems;

     String sbuff = "AT|";
     sbuff += formatNumber(plantSeqNr) + "|";
     sbuff += formatNumber(envelopeNr) + "|";
     sbuff += formatNumber(invoiceSeqNr) + "|";
     sbuff += formatNumber(appendixPart) + "|";
     sbuff += formatNumber(appendixType) + "|";
     sbuff += formatAmount(totalResidualValue, false) + "|";
     sbuff += formatAmount(totalRestockingFee, false) + "|";
     sbuff += formatAmount(totalSales, false) + "|";
     sbuff += formatAmount(totalPrepCharge, false) + "|";
     sbuff += formatAmount(totalRepairs, false) + "|";
     sbuff += formatAmount(totalEmblems, false) + "|";
     //GARMENT CHARGE total per group
     sbuff += formatAmount(totalResidualValue +
                           totalRestockingFee +
                           totalSales +
                           totalPrepCharge +
                           totalRepairs +
                           totalEmblems, false) + "|";
     //reset for next invoice
     totalResidualValue = 0;
     totalRestockingFee = 0;
     totalSales = 0;
     totalPrepCharge = 0;
     totalRepairs = 0;
     totalEmblems = 0;

     sbuff += "\r\n"; //end of detail record
     return sbuff;
   }

  private String getInvoiceLineTypeRecord(InvoiceLine il, int envelopeNr,
                                          long invoiceSeqNr, int invoicePart,
                                          int businessUnitSeqNr,
                                          int delToCustSeqNr) {
    //adds a list of used invoice line types, so Stralfors knows what labels (description)
    //should be presented next to the amounts on the invoice
    numberOfRecordsPerInvoice++;
    numberOfRecordsPerPlant++;
    numberOfRecordsPerPayBy++;
    String sbuff = "IG|";
    sbuff += formatNumber(plantSeqNr) + "|";
    sbuff += formatNumber(envelopeNr) + "|";
    sbuff += formatNumber(invoiceSeqNr) + "|";
    sbuff += formatNumber(invoicePart) + "|";
    sbuff += formatNumber(businessUnitSeqNr) + "|";
    sbuff += formatNumber(delToCustSeqNr) + "|";
    sbuff += formatNumber(il.getInvoiceLineType().getType()) + "|";
    //types 12 and 6 use the subtype description
    if (il.getInvoiceLineType().getType() == 12 ||
        il.getInvoiceLineType().getType() == 6) {
      //take over created subtype with discount info
      String hlp = il.getInvoicelineSubTypeDescription();
      sbuff += formatString(hlp, 40);
    }
    else { //all other types
      sbuff += formatString(getDescription(il.getInvoiceLineType(),
                                           il.getInvoiceHeader().getDebtor().
                                           getLanguage()), 40);
    }
    sbuff += "\r\n"; //end of detail record

    return sbuff;
  }
}
