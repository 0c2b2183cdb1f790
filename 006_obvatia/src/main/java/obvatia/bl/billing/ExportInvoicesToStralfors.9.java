package obvatia.bl.billing;
import obvatia.bl.MethodObject;
import obvatia.bl.garment.VGarmentSalesHistory;
import obvatia.bl.scan.IGarmentChargesAppxRptStralfors;
import obvatia.bl.scan.VEmblemHistory;
import obvatia.bl.scan.VIssueHistory;
import obvatia.bl.scan.VRepairHistory;
import obvatia.dal.billing.PDCustomerBillingComment;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dto.billing.DTOInvoiceHeaderForExportStralfors;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSFolders;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.HelperTools;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.sql.Date;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ExportInvoicesToStralfors implements MethodObject {

  protected ABSResourceBundle res;
  
  private PDInvoiceHeader pdInvoiceHeader=null;
  
  private PDCustomerBillingComment pdCustomerBillingComment = null;
  
  private NumberFormat numberFormatAmount = null;
  private NumberFormat nf0 = null; 
  private long numberOfRecordsPerPlant = 0L;
  private long numberOfRecordsPerPayBy = 0L;
  private int acceptGiroFormat = 0;
  private int plantSeqNr = 0;
    
  private String formatString(String str, int strLen) {
    return formatString(str, strLen, false, (char)0);
  }
  
  private String formatString(String str, int strLen, char filler) {
    return formatString(str, strLen, false, filler);
  }
  
  /**
   * Negative numbers come out as an empty field instead of a minus sign.
   */
  public static String formatNumber(long nr) {
    String hlp = String.valueOf(nr);
    if (nr < 0) hlp = "";
    hlp = hlp.trim();
    return hlp;
  }
  
  /**
   * Zero gives an empty field only when requested. Any comma in the formatted amount is replaced
   * by a point, so a locale using a decimal comma still writes a decimal point.
   */
  private String formatAmount(double amount, boolean ifZeroReturnSpaces) {
    String hlp ="";

    if ((amount == 0) && (ifZeroReturnSpaces)) {
      hlp = "";
    }
    else {
      hlp = this.numberFormatAmount.format(amount);
    }
    if (hlp.indexOf(",") >= 0) {
      hlp = hlp.replace(",", ".");
    };

    return hlp;
  }
  
  /**
   * Uses the nf0 format. Zero becomes empty only when ifZeroReturnSpaces is set.
   */
  private String formatQuantity(double qty, boolean ifZeroReturnSpaces) {
    String hlp ="";

    if ((qty == 0) && (ifZeroReturnSpaces)) {
      hlp = "";
    }
    else {
      hlp = this.nf0.format(qty);
    }
    return hlp;
  }
  
  /**
   * Line breaks are stripped so that a single value cannot split a record across lines. Null
   * becomes an empty string.
   */
  private String removeCrLF(String input) {
    String sbuf="";
    if (input == null) return "";
    
    sbuf = input.replace("\n", "");
    sbuf = sbuf.replace("\r", "");
    sbuf = sbuf.replace("\r\n", "");
    return sbuf;
  }
  
  private String removeSpaces(String input) {
    String sbuf="";
    if (input == null) return "";
    
    sbuf = input.replace(" ", "");
    return sbuf;
  }
    

  /**
   * Write errors are logged and swallowed, so a broken log never stops the export.
   */
  protected void showMessage(FileWriter fw, String message) {
      if (fw != null) {
          try {
              this.addToLog(fw, message);
          } catch (IOException ex) {
              ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
          }
      }
  }
  
  protected void addToLog(FileWriter fw, String message) throws IOException {
      fw.write(message + "\r\n");
  }
  
  /**
   * The log name gets a suffix in the form ddMMyyyy_HHhmm plus ".txt". If no log folder is
   * configured, a relative STRALFORS folder is created and used instead.
   */
  protected File createLogFile(String fileName) {
      Calendar cal = ABSCalendar.getInstance();
      SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy'_'HH'h'mm");
      String logMask;
      logMask = sdf.format(cal.getTime());
      fileName = fileName + "_" + logMask + ".txt";
      String folder = null;
      if (ABSFolders.getInstance().getLogFolder().length() > 0) {
          folder = ABSFolders.getInstance().getLogFolder();
      } else {
          folder = "STRALFORS";
      }
      HelperTools.makeFolder(folder);
      return new File(folder, fileName);
  }
  
/**
 * Errors raised while closing are only logged.
 */
private void closeLog(FileWriter fw) {
      try {
          if (fw != null) {
              fw.close();
          }
      } catch (Exception ex) {
          ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("expInvToStralfors"));
      }
  }

/**
 * Orders charge lines by default business unit, then customer. For emblem lines it continues with
 * customer number, department, distribution point, wearer, product and size. For other lines it
 * continues with year, week, department and wearer, then the type-specific codes. The type checks
 * look only at obj1 and cast obj2 to the same type, so a sorted list must hold a single line type.
 */
private static class MyComparator implements Comparator<IGarmentChargesAppxRptStralfors>, Serializable {
    public int compare(IGarmentChargesAppxRptStralfors obj1, IGarmentChargesAppxRptStralfors obj2) {
        long type1 = -1, type2 = -1;
        int compValue = 0;
        type1 = obj1.getInvoiceHeader().getCustomer().getDefaultBU().getID();
        type2 = obj2.getInvoiceHeader().getCustomer().getDefaultBU().getID();
        compValue = compareNumbers(type1, type2);
        if (compValue != 0) return compValue;
        type1 = obj1.getInvoiceHeader().getCustomer().getID();
        type2 = obj2.getInvoiceHeader().getCustomer().getID();
        compValue = compareNumbers(type1, type2);
        if (compValue != 0) return compValue;
        if (!(obj1 instanceof VEmblemHistory)) {
            int integ1 = obj1.getYear();
            int integ2 = obj2.getYear();
            compValue = compareNumbers(integ1, integ2);
            if (compValue != 0) return compValue;
            integ1 = obj1.getWeek();
            integ2 = obj2.getWeek();
            compValue = compareNumbers(integ1, integ2);
            if (compValue != 0) return compValue;
            type1 = obj1.getDepartmentNumber();
            type2 = obj2.getDepartmentNumber();
            compValue = compareNumbers(type1, type2);
            if (compValue != 0) return compValue;
            type1 = obj1.getWearerNumber();
            type2 = obj2.getWearerNumber();
            compValue = compareNumbers(type1, type2);
            if (compValue != 0) return compValue;
        } else {
            type1 = ((VEmblemHistory)obj1).getCustomerNumber();
            type2 = ((VEmblemHistory)obj2).getCustomerNumber();
            compValue = compareNumbers(type1, type2);
            if (compValue != 0) return compValue;
            type1 = ((VEmblemHistory)obj1).getDepartmentNumber();
            type2 = ((VEmblemHistory)obj2).getDepartmentNumber();
            compValue = compareNumbers(type1, type2);
            if (compValue != 0) return compValue;
            type1 = ((VEmblemHistory)obj1).getDistribPointNumber();
            type2 = ((VEmblemHistory)obj2).getDistribPointNumber();
            compValue = compareNumbers(type1, type2);
            if (compValue != 0) return compValue;
            type1 = obj1.getWearerNumber();
            type2 = obj2.getWearerNumber();
            compValue = compareNumbers(type1, type2);
            if (compValue != 0) return compValue;
            compValue = ABSStringUtils.compareStrings(((VEmblemHistory)obj1).getProductCode(), ((VEmblemHistory)obj2).getProductCode());
            if (compValue != 0) return compValue;
            compValue = ABSStringUtils.compareStrings(((VEmblemHistory)obj1).getSizeCode(), ((VEmblemHistory)obj2).getSizeCode());
            if (compValue != 0) return compValue;
        }
        if (obj1 instanceof VIssueHistory) {
            compValue = ABSStringUtils.compareStrings(((VIssueHistory)obj1).getProductCode(), ((VIssueHistory)obj2).getProductCode());
            if (compValue != 0) return compValue;
        }
        if (obj1 instanceof VRepairHistory) {
            compValue = ABSStringUtils.compareStrings(((VRepairHistory)obj1).getRepairCode(), ((VRepairHistory)obj2).getRepairCode());
            if (compValue != 0) return compValue;
        }
        if (obj1 instanceof VGarmentSalesHistory) {
            compValue = ABSStringUtils.compareStrings(((VGarmentSalesHistory)obj1).getProductCode(), ((VGarmentSalesHistory)obj2).getProductCode());
            if (compValue != 0) return compValue;
            compValue = ABSStringUtils.compareStrings(((VGarmentSalesHistory)obj1).getSizeCode(), ((VGarmentSalesHistory)obj2).getSizeCode());
            if (compValue != 0) return compValue;
        }
        return compValue;
    }

    /**
     * An explicit three-way compare is used, because subtracting two longs could overflow and flip
     * the sign.
     */
    private int compareNumbers(long n1, long n2) {
        if (n1 == n2) return 0;
        if (n1 < n2) {
            return -1;
        }
        return 1;
    }
}

    /**
     * Input must already be sorted (for example with MyComparator) so that lines sharing product,
     * department and wearer sit next to each other. Each run collapses into its last element,
     * whose quantity and amount are overwritten with the run totals. So the input objects are
     * changed in place. Example: lines with qty 2 and 3 for one key, then qty 1 for another, give
     * two entries with qty 5 and 1.
     */
    private ArrayList groupSalesLines(ArrayList salesLines) {
        if (salesLines == null) return null;
        ArrayList sorted = new ArrayList();
        Iterator it = salesLines.iterator();
        VGarmentSalesHistory salesHist = null;
        VGarmentSalesHistory prev = null;
        int qty = 0;
        double amount = 0;
        while (it.hasNext()) {
            salesHist = (VGarmentSalesHistory)it.next();
            // The first line is compared against a null prev. Output is only written when prev is
            // set, so that comparison never adds an entry.
            if (!salesHist.equalsProductDepartmentWearer(prev)) {
                // nieuwe regel, wegschrijven aggregaat
                if (prev != null) {
                    prev.setQuantity(qty);
                    prev.setAmount(amount);
                    sorted.add(prev);
                    qty = 0;
                    amount = 0;
                }
            }
            qty += salesHist.getQuantity();
            amount += salesHist.getAmount();
            prev = salesHist;
        }
        if (prev != null) {
            // nieuwe regel, wegschrijven aggregaat
            prev.setQuantity(qty);
            prev.setAmount(amount);
            sorted.add(prev);
        }
        return sorted;
    }
    
    /**
     * Same grouping rule as groupSalesLines, but it sums prep charge instead of amount. The last
     * VIssueHistory of each run carries the totals.
     */
    private ArrayList groupPrepChargeLines(ArrayList prepChargeLines) {
        if (prepChargeLines == null) return null;
        ArrayList sorted = new ArrayList();
        Iterator it = prepChargeLines.iterator();
        VIssueHistory salesHist = null;
        VIssueHistory prev = null;
        int qty = 0;
        double amount = 0;
        while (it.hasNext()) {
            salesHist = (VIssueHistory)it.next();
            if (prev != null) {
                if (!salesHist.equalsProductDepartmentWearer(prev)) {
                // nieuwe regel, wegschrijven aggregaat
                prev.setQuantity(qty);
                prev.setPrepCharge(amount);
                sorted.add(prev);
                qty = 0;
                amount = 0;
                }
            }
            qty += salesHist.getQuantity();
            amount += salesHist.getPrepCharge();
            prev = salesHist;
        }
        if (prev != null) {
            // nieuwe regel, wegschrijven aggregaat
            prev.setQuantity(qty);
            prev.setPrepCharge(amount);
            sorted.add(prev);
        }
        return sorted;
    }
    
    /**
     * Same grouping rule for emblem lines. The input should be ordered by MyComparator's emblem
     * branch so that equal keys are adjacent.
     */
    private ArrayList groupEmblemLines(ArrayList emblemLines) {
        if (emblemLines == null) return null;
        ArrayList sorted = new ArrayList();
        Iterator it = emblemLines.iterator();
        VEmblemHistory salesHist = null;
        VEmblemHistory prev = null;
        int qty = 0;
        double amount = 0;
        while (it.hasNext()) {
            salesHist = (VEmblemHistory)it.next();
            if (prev != null) {
                if (!salesHist.equalsProductDepartmentWearer(prev)) {
                // nieuwe regel, wegschrijven aggregaat
                prev.setQuantity(qty);
                prev.setAmount(amount);
                sorted.add(prev);
                qty = 0;
                amount = 0;
                }
            }
            qty += salesHist.getQuantity();
            amount += salesHist.getAmount();
            prev = salesHist;
        }
        if (prev != null) {
            // nieuwe regel, wegschrijven aggregaat
            prev.setQuantity(qty);
            prev.setAmount(amount);
            sorted.add(prev);
        }
        return sorted;
    }
    
    /**
     * Repair lines are grouped by repair code, department and wearer. Quantity, minutes and amount
     * are all summed into the last element of each run.
     */
    private ArrayList groupRepairLines(ArrayList repairLines) {
        if (repairLines == null) return null;
        ArrayList sorted = new ArrayList();
        Iterator it = repairLines.iterator();
        VRepairHistory salesHist = null;
        VRepairHistory prev = null;
        double minutes = 0;
        double amount = 0;
        int quantity = 0;
        while (it.hasNext()) {
            salesHist = (VRepairHistory)it.next();
            if (prev != null) {
                if (!salesHist.equalsRepairDepartmentWearer(prev)) {
                // nieuwe regel, wegschrijven aggregaat
                prev.setMinutes(minutes);
                prev.setAmount(amount);
                prev.setQuantity(quantity);
                sorted.add(prev);
                minutes = 0;
                amount = 0;
                quantity = 0;
                }
            }
            quantity += salesHist.getQuantity();
            minutes += salesHist.getMinutes();
            amount += salesHist.getAmount();
            prev = salesHist;
        }
        if (prev != null) {
            // nieuwe regel, wegschrijven aggregaat
            prev.setQuantity(quantity);
            prev.setMinutes(minutes);
            prev.setAmount(amount);
            sorted.add(prev);
        }
        return sorted;
    }
   
    /**
     * Builds one pipe-separated "PB" record ending in CRLF. The last field has no trailing pipe.
     * The plant counter grows by one per call, and the pay-by counter restarts at 1 for each
     * pay-by customer.
     */
    private String getPayByCustomerRecordDTO(AcceptGiroReferenceProcedures acceptGiroReferenceProcedures, InvoiceHeader ih, BankInstitution laundryBank, ArrayList allInvoices, int envelopeNr) {
    numberOfRecordsPerPlant += 1L;  
    numberOfRecordsPerPayBy = 1L;
    // The range starts from this invoice's own dates. Child invoices can only widen it: later due,
    // invoice and end dates, and an earlier start date.
    Date maxDueDate = ih.getPaymentTermsDueDate();
    Date maxInvoiceDate = ih.getInvoiceDate();
    Date minStartDate = ih.getStartDate();
    Date maxEndDate = ih.getEndDate();
    Date nullDate = ABSDateUtils.getABSMaxDate();
    double sumTotalAmountExclVat = 0;
    double sumTaxAmount = 0;
    double sumPayThisAmount = 0;
    
    // With no invoice list, or with no pay-by customer, all three sums stay zero. The record is
    // still built, and it reads the pay-by customer below.
    if ((allInvoices==null) || (allInvoices.isEmpty()) || (ih.getPayByCustomer() == null)) {
      // no related invoices to sum up
    } else {
      //searching for the related childs
      DTOInvoiceHeaderForExportStralfors oih = null;
      Iterator it = allInvoices.iterator();

      while (it.hasNext()) {
        oih = (DTOInvoiceHeaderForExportStralfors)it.next();
        // Only invoices linked to this pay-by customer count. A link id of 0 or less means the
        // invoice is not linked.
        if ((oih != null) && (oih.getPaybycustomer_link_id() > 0) && (oih.getPaybycustomer_link_id() == ih.getPayByCustomer().getID())) {
          sumTotalAmountExclVat += ABSNumberUtils.round(oih.getTotalamountexclvat(), 2);
          // Tax is derived as the rounded amount to pay minus the rounded amount excluding VAT,
          // rounded again. Example: 121.004 and 100.006 give 121.00 - 100.01 = 20.99.
          sumTaxAmount += ABSNumberUtils.round(ABSNumberUtils.round(oih.getPaythisamount(), 2) - ABSNumberUtils.round(oih.getTotalamountexclvat(), 2), 2);
          sumPayThisAmount += ABSNumberUtils.round(oih.getPaythisamount(), 2);
          // Null dates and the ABS max date are skipped, so an open date never becomes the maximum
          // or minimum.
          if ((oih.getPaymenttermsduedate() != null) && 
              (ABSDateUtils.compareSQLDates(oih.getPaymenttermsduedate(), nullDate) != 0) && 
              (ABSDateUtils.compareSQLDates(oih.getPaymenttermsduedate(), maxDueDate) > 0)) {
            maxDueDate = oih.getPaymenttermsduedate();
          }
          if ((oih.getInvoiceDate() != null) && 
              (ABSDateUtils.compareSQLDates(oih.getInvoiceDate(), nullDate) != 0) && 
              (ABSDateUtils.compareSQLDates(oih.getInvoiceDate(), maxInvoiceDate) > 0)) {
            maxInvoiceDate = oih.getInvoiceDate();
          }
          if ((oih.getEndDate() != null) && 
              (ABSDateUtils.compareSQLDates(oih.getEndDate(), nullDate) != 0) && 
              (ABSDateUtils.compareSQLDates(oih.getEndDate(), maxEndDate) > 0)) {
            maxEndDate = oih.getEndDate();
          }
          if ((oih.getStartDate() != null) && 
              (ABSDateUtils.compareSQLDates(oih.getStartDate(), nullDate) != 0) && 
              (ABSDateUtils.compareSQLDates(oih.getStartDate(), minStartDate) < 0)) {
            minStartDate = oih.getStartDate();
          }
        }
      }
    } 
    
        String sbuff = "PB|";
        sbuff += formatNumber( plantSeqNr ) + "|";
        sbuff += formatNumber( envelopeNr ) + "|";
        sbuff += formatString( ih.getPayByCustomer().getName(), 40) + "|";
        sbuff += formatString( ih.getPayByCustomer().getExtraname1(), 40) + "|";
        sbuff += formatString( ih.getPayByCustomer().getExtraname2(), 40) + "|";
        sbuff += formatString( ih.getPayByCustomer().getContactPersonName(), 40) + "|";
        sbuff += formatString( ih.getPayByCustomer().getInvoiceAddress().getStreet(), 30) + "|";
        sbuff += formatString( ih.getPayByCustomer().getInvoiceAddress().getStreet2(), 30) + "|";
        sbuff += formatString( ih.getPayByCustomer().getCountry().getCode(), 3) + "|";
        sbuff += formatString( ih.getPayByCustomer().getInvoiceAddress().getZipCode(), 15) + "|";
        sbuff += formatString( ih.getPayByCustomer().getInvoiceAddress().getCity(), 30) + "|";
        String hlp = "";
        if (ih.getPayByCustomer().getCustomerBillingInfo() != null) {
            hlp = getDescription(ih.getPayByCustomer().getCustomerBillingInfo().getPaymentTerms(), ih.getDebtor().getLanguage());
            hlp = removeCrLF( hlp );
        }
        sbuff += formatString( hlp , 40) + "|";
        sbuff += formatNumber( ih.getPayByCustomer().getNumber() ) + "|";
        sbuff += formatDate( maxDueDate ) + "|";
        sbuff += formatDate( maxInvoiceDate ) + "|";
        sbuff += formatString( ih.getPayByCustomer().getCurrency().getCode(), 3) + "|";
       
        sbuff += formatAmount( sumTotalAmountExclVat, false ) + "|";
        sbuff += formatAmount( sumTaxAmount, false ) + "|"; 
        sbuff += formatAmount( sumPayThisAmount, false ) + "|"; 

        sbuff += formatDate( minStartDate ) + "|";
        sbuff += formatDate( maxEndDate ) + "|";
        hlp = "N"; String hlp2 = "";
        // The accept-giro flag is Y only for payment type 5 with an appendix defined. Only in that
        // case is the customer bank account filled in, limited to 10 characters.
        if ((ih.getPayByCustomer().getPaymentType() == 5) && existsAcceptGiroAppendixDefined( ih.getPayByCustomer().getID() )) {
            hlp = "Y";
            if (ih.getPayByCustomer().getCustomerBillingInfo() != null) {
                hlp2 = ih.getPayByCustomer().getCustomerBillingInfo().getBankAccount();
            }
        }
        sbuff += formatString( hlp, 1 ) + "|";
        sbuff += formatString( hlp2, 10 ) + "|";
        hlp = ""; 
        // The OCR line is produced only for payment type 5 when the accept-giro format is 4.
        // Otherwise the field stays empty.
        if ((ih.getPayByCustomer().getPaymentType() == 5) && (acceptGiroFormat == 4)) {
            hlp = computeOCRLineForPayByCustomer(acceptGiroReferenceProcedures, ih, ih.getPayByCustomer().getNumber()  ); 
        }
        sbuff += formatString( hlp, 30 ) + "|";
        hlp = ""; 
        if ((ih.getPayByCustomer().getCustomerBillingInfo() != null) && (ih.getPayByCustomer().getCustomerBillingInfo().getBankInstitution() != null)) {
            hlp = ih.getPayByCustomer().getCustomerBillingInfo().getBankInstitution().getLaundryBankAccount();
        }
        sbuff += formatString( hlp, 30 ) + "|";
        hlp = ""; 
        if (laundryBank != null) hlp = getFormattedCreditorNumber(laundryBank.getInternalIdCode());
        sbuff += formatString( hlp, 8 ) + "|";
        hlp = "";
        // If the billing comment lookup fails, the error is logged and the comment field is
        // written empty. The record is not dropped.
        try {
          if (ih.getPayByCustomer() != null) hlp = pdCustomerBillingComment.getDescriptionForStralfors( ih.getPayByCustomer().getID() );
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        hlp = removeCrLF( hlp );
        sbuff += formatString( hlp, 300 ) + "|";
        hlp = "";
        if (ih.getPayByCustomer() != null) {
          hlp = formatNumber( ih.getPayByCustomer().getInvoiceCopies() );
        }
        sbuff += hlp;
        return (sbuff + "\r\n");
    }

    /**
     * Collects the invoices whose pay-by customer id matches and writes one detail record per
     * invoice. It returns an empty string when none match. Any exception is handled here, and
     * whatever text was built so far is returned.
     */
    private String getPayByListDetailsDTO(InvoiceHeader ih, ArrayList allInvoices, int envelopeNr) throws ServerArchipelException {
        ArrayList payByInvoices = new ArrayList();
        Iterator itp = null;
        DTOInvoiceHeaderForExportStralfors oih = null;
        String sbuff = "";
    try {
    if ((allInvoices == null) || (ih.getPayByCustomer() == null)) {
      // no invoices to collect
    } else {
      itp = allInvoices.iterator();

      while (itp.hasNext()) {
         oih = (DTOInvoiceHeaderForExportStralfors)itp.next();
         // Ids of 0 or less are ignored, so invoices without a pay-by customer never match.
         if ((oih.getPayBycbicustomer_id() > 0) && (oih.getPayBycbicustomer_id() == ih.getPayByCustomer().getID())) {
           payByInvoices.add(oih);    
         }
      }  //payByInvoices contructed
    }
     
    if ((payByInvoices == null) || (payByInvoices.isEmpty())) {
      return sbuff;  //nothing  
    } else {
        InvoiceHeader child = null;
        Iterator itc = null;
        ArrayList childs = null;

        //contruct the invoices per paybycustomer
        itp = payByInvoices.iterator();
        StringBuilder sbuffSB = new StringBuilder();
        while (itp.hasNext()) {
            oih = (DTOInvoiceHeaderForExportStralfors) itp.next();
            InvoiceHeader oihIH = pdInvoiceHeader.fromDTOToInvoiceHeader(oih);
            sbuffSB.append(getPayByDetailRecord( null , oihIH, envelopeNr));  //each invoice a new payby detail record                                                                                             
        }
        sbuff += sbuffSB.toString();
    }
    } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
    }
    return sbuff;
    }

   
    
}
