package obvatia.bl.billing;
import obvatia.bl.MethodObject;
import obvatia.bl.garment.VGarmentSalesHistory;
import obvatia.bl.scan.IGarmentChargesAppxRptStralfors;
import obvatia.bl.scan.VEmblemHistory;
import obvatia.bl.scan.VIssueHistory;
import obvatia.bl.scan.VOutOfCirculationHistory;
import obvatia.bl.scan.VRepairHistory;
import obvatia.dal.billing.PDCustomerInvoiceAppendix;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.garment.PDGarmentSalesHistory;
import obvatia.dal.scan.PDEmblemHistory;
import obvatia.dal.scan.PDIssueHistory;
import obvatia.dal.scan.PDOutOfCirculationHistory;
import obvatia.dal.scan.PDRepairHistory;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.ABSResourceBundle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope (value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ExportInvoicesToStralfors implements MethodObject
{
    protected ABSResourceBundle res;
    //
    private PDInvoiceLine pdInvoiceLine;
    private PDCustomerInvoiceAppendix pdCustomerInvoiceAppendix;
    private PDOutOfCirculationHistory pdOutOfCirculationHistory;
    private PDGarmentSalesHistory pdGarmentSalesHistory;
    private PDIssueHistory pdIssueHistory;
    private PDRepairHistory pdRepairHistory;
    private PDEmblemHistory pdEmblemHistory;
    //
    private long numberOfRecordsPerPlant=0;
    private long numberOfRecordsPerPayBy=0;
    private long numberOfRecordsPerInvoice=0;
    private int  plantSeqNr=0;       //sequenza dei plant
    private double totalGarmentCharge=0;//tot. addebito capi per footer

    //------------------------------------------------------------------------------------------------
    //Processing footer record (IT)
    private String getInvoiceFooterRecord(int envelopeNr,long invoiceSeqNr)
    {
        // Every record builder bumps all three counters, so each counts every record written for
        // the current invoice, plant and pay-by group; the footer counts itself, e.g. BU, CU and 3
        // more records before it give 6.
        numberOfRecordsPerInvoice++;
        numberOfRecordsPerPlant++;
        numberOfRecordsPerPayBy++;

        String sbuff="IT|";
        sbuff+=formatNumber(plantSeqNr)+"|";
        sbuff+=formatNumber(envelopeNr)+"|";
        sbuff+=formatNumber(invoiceSeqNr)+"|";
        sbuff+=formatNumber(numberOfRecordsPerInvoice)+"|";
        //se c'è addebito garments lo mostro a footer in totale
        if( totalGarmentCharge!=0 )
        sbuff+=formatAmount(totalGarmentCharge,false);   

        sbuff+="\r\n";
        return sbuff;
    }
    
    //Processing BU header record (BU)
    private String getProcessingBURecord(InvoiceHeader ih,int envelopeNr, long invoiceSeqNr,int businessUnitSeqNr,int invoicePart )
    {
        numberOfRecordsPerInvoice++;
        numberOfRecordsPerPlant++;
        numberOfRecordsPerPayBy++;
        
        String sbuff="BU|";
        sbuff+=formatNumber(plantSeqNr)+"|";
        sbuff+=formatNumber(envelopeNr)+"|";
        sbuff+=formatNumber(invoiceSeqNr)+"|";
        sbuff+=formatNumber(invoicePart)+"|";
        sbuff+=formatNumber(businessUnitSeqNr)+"|";
        // Without a customer or default BU, four "|" keep the number of fields fixed, while the
        // last filled field has no trailing "|", so the record layout stays the same either way.
        if( ih.getCustomer()!=null )
        {
            if( ih.getCustomer().getDefaultBU()!=null )
            {
                //i vari campi devono avere le lunghezze prescritte in tabella di specifica
                sbuff+=formatString(ih.getCustomer().getDefaultBU().getDescription(),30)+"|";
                //solo i primi 15 caratteri
                sbuff+=formatString(ih.getCustomer().getDefaultBU().getPlant().getPhoneNo(),15)+"|";
                sbuff+=formatString(ih.getCustomer().getDefaultBU().getPlant().getFaxNo(),15)+"|";
                sbuff+=formatString(ih.getCustomer().getDefaultBU().getPlant().getName(),30)+"|";
                sbuff+=formatString(getDescription(ih.getCustomer().getDefaultBU().getDivision(),ih.getDebtor().getLanguage()),30);   
            }
            else
            {
               //campi vuoti (mancanti)
                sbuff+="|";
                sbuff+="|";
                sbuff+="|";
                sbuff+="|"; 
               // Prefixing an empty string leaves sbuff unchanged.
               sbuff=""+sbuff;
            }
        }
        else
        {
            //campi vuoti (mancanti)
            sbuff+="|";
            sbuff+="|";
            sbuff+="|";
            sbuff+="|"; 
            sbuff=""+sbuff;
        }
        sbuff+="\r\n";
        return sbuff;
    }
    
    //Del-to-Customer header record (CU)
    private String getDelToCustomerRecord(InvoiceHeader ih,int envelopeNr,long invoiceSeqNr,int invoicePart,int businessUnitSeqNr,int delToCustSeqNr)
    {
        numberOfRecordsPerInvoice++;
        numberOfRecordsPerPlant++;
        numberOfRecordsPerPayBy++;
        
        String sbuff="CU|";
        sbuff+=formatNumber(plantSeqNr)+"|";
        sbuff+=formatNumber(envelopeNr)+"|";
        sbuff+=formatNumber(invoiceSeqNr)+"|";
        sbuff+=formatNumber(invoicePart)+"|";
        sbuff+=formatNumber(businessUnitSeqNr)+"|";
        sbuff+=formatNumber(delToCustSeqNr)+"|";
        if( ih.getCustomer()!=null )
        {
            sbuff+=formatNumber(ih.getCustomer().getNumber())+"|";
            sbuff+=formatString(ih.getCustomer().getName(),40)+"|";
        }
        else
        {
            //campi vuoti (mancanti)
            sbuff+="|";
            sbuff+="|";
        }
        //i vari campi devono avere le lunghezze prescritte in tabella di specifica
        sbuff+=formatString(ih.getDeliveryAddress().getCity(),30)+"|";
        // Line breaks are stripped so the comments cannot split the record across lines of the
        // output.
        sbuff+=formatString(removeCrLF(ih.getInvoiceComments()),300)+"|";//5 righe da 60 arrotondato a 300
        
        //splitup --> betr.onderdl
        sbuff+=formatString(ih.getSplitUpCode(),12)+"|";
        sbuff+=formatString(ih.getSplitUpDesc(),30)+"|";
        sbuff+=formatAmount(ih.getTotalAmountExclVAT(),false)+"|";
        
        sbuff+=formatString(ih.getDeliveryAddress().getStreet(),30)+"|";
        sbuff+=formatString(ih.getDeliveryAddress().getStreet2(),30)+"|";
        sbuff+=formatString(ih.getDeliveryAddress().getZipCode(),15);//ultimo campo, senza |

        sbuff+="\r\n";
        return sbuff;
    }
    
    //Tax invoice lines (record J)
    //Sono le righe del riepilogo iva, un record per ogni aliquota
    private String exportTaxInvoiceLines(InvoiceHeader ih,int envelopeNr,long invoiceSeqNr)
    {
        ArrayList lines=null;
        try
        {
            //recupero solo le linee di tipo IVA (18)
            lines=pdInvoiceLine.getAllInvoiceLinesForStralforsExport(ih.getID(), ih.getParentInvoiceHeaderID(), false, 18,ih.getDebtor().getLanguage(),false);
        }
        catch(Exception ex)
        {
            ExceptionHandlerServer.handleWithLogOnly(ex,res.getString("msgErrTaxLines")+" "+ih.getInvoiceNumber());
        }
        // A failed or empty lookup both fall through to one tax record with 0% and amount 0, so
        // every invoice gets at least one J record.
        if( lines!=null && !lines.isEmpty() )
        {
            Iterator it=lines.iterator();
            InvoiceLine il=null;
            StringBuilder sbuffSB=new StringBuilder();
            while( it.hasNext() )
            {
                il=(InvoiceLine)it.next();
                // Each line is linked back to this header before its record is built.
                il.setInvoiceHeader(ih);
                sbuffSB.append(getTaxInvoiceLineRecord(il, envelopeNr, invoiceSeqNr));
            }
            return sbuffSB.toString();
        }
        else//se non ci sono linee ritorno un record con tot iva uguale a 0
        {
            InvoiceLineVarious dummyTaxLine=new InvoiceLineVarious();
            dummyTaxLine.setPercentage(0);
            dummyTaxLine.setAmount(0);
            return getTaxInvoiceLineRecord(dummyTaxLine, envelopeNr, invoiceSeqNr);
        }
    }
    
    //export appendixes
    //must modify this method for each new appendix (appendix part)
    private String exportInvoiceApendixes(InvoiceHeader ih,int envelopeNr,long invoiceSeqNr,int businessUnitSeqNr)
    {
        String sbuff="";
        ArrayList appendixes=null;
        try
        {
            appendixes=pdCustomerInvoiceAppendix.getAllAppendixesForStralforsExport(ih.getCustomer().getID());
        }
        catch(Exception ex)
        {
            ExceptionHandlerServer.handleWithLogOnly(ex,res.getString("msgErrCustomerAppendixes")+" "+ih.getCustomer().getNumber());
        }
        if( appendixes!=null && !appendixes.isEmpty() )
        {
            CustomerInvoiceAppendix cia=null;
            // Appendix parts start at 900 and rise by one only for appendixes that produced
            // output, so skipped or empty appendixes leave no gap in the numbering.
            int appendixPart=900;
            boolean compressed=false;
            String hlp="";
            Iterator it=appendixes.iterator();
            while( it.hasNext() )
            {
                cia=(CustomerInvoiceAppendix)it.next();
                hlp="";
                // Only types 1, 2, 4, 12 and 23 are exported; any other appendix type is silently
                // skipped and uses no part number.
                switch(cia.getInvoiceAppendixType())
                {
                    //standard cost report
                    case 1:
                    case 2:
                        // Types 1 and 2 share the cost report; type 2 is the compressed form.
                        // Types 12 and 23 pair the same way for the delivery note.
                        compressed=(cia.getInvoiceAppendixType()==2);
                        hlp=exportAppendixCostReport(ih,envelopeNr,invoiceSeqNr,appendixPart,businessUnitSeqNr,compressed);
                        // A whitespace-only result counts as empty, so no appendix header is
                        // written without content.
                        if( hlp!=null && !"".equals(hlp.trim()) )
                        {
                            sbuff+=getInvoiceAppendixRecord(envelopeNr,invoiceSeqNr,appendixPart,cia.getInvoiceAppendixType());
                            sbuff+=hlp;
                            appendixPart++;
                        }
                        break;
                    //garment charges
                    case 4:
                        hlp=exportAppendixGarmentCharges(ih,envelopeNr,invoiceSeqNr,appendixPart);
                        
                        if( hlp!=null && !"".equals(hlp.trim()) )
                        {
                            sbuff+=getInvoiceAppendixRecord(envelopeNr,invoiceSeqNr,appendixPart,cia.getInvoiceAppendixType());
                            sbuff+=hlp;
                            // Only the garment-charges appendix gets a closing record after its
                            // content.
                            sbuff+=getInvoiceAppendixTrialRecord(envelopeNr,invoiceSeqNr,appendixPart,cia.getInvoiceAppendixType());
                            appendixPart++;
                        }
                        
                        break;
                    //delivery note with prices
                    case 12:
                    case 23:
                        compressed=(cia.getInvoiceAppendixType()==23);
                        hlp=exportAppendixDelNoteWithPrices(ih, envelopeNr, invoiceSeqNr, appendixPart, compressed, cia.getInvoiceAppendixType());
                        if( hlp!=null && !"".equals(hlp.trim()) )
                        {
                            sbuff+=getInvoiceAppendixRecord(envelopeNr,invoiceSeqNr,appendixPart,cia.getInvoiceAppendixType());
                            sbuff+=hlp;
                            appendixPart++;
                        }
                        break;
                }
            }
            return sbuff;
        }
        else
        {
            return "";
        }
        
    }
    
    //appendix costs
    private String exportAppendixCostReport(InvoiceHeader ih,int envelopeNr,long invoiceSeqNr,int invoicePart,int businessUnitSeqNr,boolean compressed)
    {
        String sbuff="";
        ArrayList data=null;
        try
        {
            // -1 is passed as the second filter argument for this lookup.
            data=pdInvoiceLine.getAllInvoiceLinesForStralforsExportCostReport(ih.getID(),-1,ih.getDebtor().getLanguage());
        }
        catch(Exception ex)
        {
             ExceptionHandlerServer.handleWithLogOnly(ex,res.getString("msgErrCostCentreAppendix")+" ("+res.getString("msgInvID")+" "+ih.getID()+")");
             // Errors are only logged; the appendix is then left out and the invoice export
             // continues.
             data=null;
        }
        if( data!=null && !data.isEmpty() )
        {
            sbuff+=getCostReport(data, envelopeNr, invoiceSeqNr, invoicePart,businessUnitSeqNr,compressed);
         
            return sbuff;
        }
        else
        {
            return "";
        }
    }
    
    //gestisco tutte e sei le garments charges in un solo metodo
    private String exportGarmCharges(int envelopeNr,long invoiceSeqNr,int invoicePart,ArrayList data,int reportType)
    {
        if( data!=null && !data.isEmpty() )
        {
            String sbuff="";
            Iterator it=data.iterator();
            
            long prevWearerNr=-1; //in realtà non lo usiamo
            long prevDepartmentNr=-1; //in realtà non lo usiamo
            long prevDelToCustID=-1; //usato per vedere se cambiano i customer del report
            long prevBUID=-1; //usato per vedere se cambiano le bu del report
            int prevYear=-1;//non utilizzato
            int prevWeek=-1;//non utilizzato
            //
            Object obj=null;
            //
            int garmChargeSeqNr=0;
            int garmChargeTrailerSeqNr=0;
            //
            boolean custChanged=false;
            boolean yearWeekDepWearerChanged=false;
            boolean buChanged=false;
            //true dopo aver scritto il primo record di apertura del report
            boolean changeReportType=false;
            //
            long delToCustID=-1;
            long buID=-1;
            //
            int delToCustSeqNr=0;
            int businessUnitSeqNr=0;
            //
            //final subtotals
            double totalSubReport=0;
            //
            //gli passo un generico Object e lo casto in base al report type
            while( it.hasNext() )
            {
                obj=it.next();
                //
                //se cambia la bu scrivo il record BU
                buID=((IGarmentChargesAppxRptStralfors)obj).getInvoiceHeader().getCustomer().getDefaultBU().getID();
                buChanged=prevBUID!=buID;
                if(buChanged)
                {
                    prevBUID=buID;
                    businessUnitSeqNr++;
                    //resetto i delToCust sequence number
                    delToCustSeqNr=0;
                    //
                    sbuff+=getProcessingBURecord(((IGarmentChargesAppxRptStralfors)obj).getInvoiceHeader(), envelopeNr, invoiceSeqNr, businessUnitSeqNr, invoicePart);
                }
                //
                delToCustID=((IGarmentChargesAppxRptStralfors)obj).getInvoiceHeader().getCustomer().getID();
                // A new business unit always forces a new customer group, even when the customer
                // ID matches the previous row, because the customer sequence number was just reset
                // to 0.
                custChanged=buChanged || (prevDelToCustID!=delToCustID);
                if( custChanged )
                {
                    prevDelToCustID=delToCustID;
                    delToCustSeqNr++;
                    sbuff+=getDelToCustomerRecord(((IGarmentChargesAppxRptStralfors)obj).getInvoiceHeader(), envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr);
                    //se abbiamo già scritto un reportGarmentCharge devo chiudere il sottototale
                    if( changeReportType )
                    {
                        //
                        garmChargeTrailerSeqNr++;
                        sbuff+=getGarmentChargeTrailerRecord( envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr, garmChargeTrailerSeqNr, reportType,totalSubReport );
                    }
                    //reimposto la dettagliata
                    garmChargeSeqNr++;
                    sbuff+=getGarmentChargeRecord( envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr, garmChargeSeqNr, reportType, obj );
                    //resetto il totale di ogni sottogruppo
                    totalSubReport=0;
                    //mi segno che ho già stampato almeno una volta lo start del report
                    changeReportType=true;
                }
                //
                //le linee di dettaglio garment charges
                switch( reportType )
                {
                    case 1:
                        totalSubReport+=((VOutOfCirculationHistory)obj).getResidualvalue();//somma per subtotale
                        sbuff+=getResValueDetailRecord(envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr, garmChargeSeqNr, 1,obj);
                        break;
                    case 2:
                        totalSubReport+=((VOutOfCirculationHistory)obj).getResidualvalue();//somma per subtotale
                        sbuff+=getResValueDetailRecord(envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr, garmChargeSeqNr, 2,obj);
                        break;
                    case 3:
                        totalSubReport+=((VGarmentSalesHistory)obj).getAmount();//somma per subtotale
                        sbuff+=getSalesDetailRecord(envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr, garmChargeSeqNr, obj);
                        break;
                    case 4:
                        totalSubReport+=((VIssueHistory)obj).getPrepCharge();//somma per subtotale
                        sbuff+=getPrepChargeDetailRecord(envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr, garmChargeSeqNr, obj);
                        break;
                    case 5:
                        totalSubReport+=((VRepairHistory)obj).getAmount();//somma per subtotale
                        sbuff+=getRepairDetailRecord(envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr, garmChargeSeqNr, obj);
                        break;
                    case 6:
                        totalSubReport+=((VEmblemHistory)obj).getAmount();//somma per subtotale
                        sbuff+=getEmblemDetailRecord(envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr, garmChargeSeqNr, obj);
                        break;
                }  
            }     
            //fine dei cicli, la riga di subtot. per l'ultimo giro
            //
            garmChargeTrailerSeqNr++;
            sbuff+=getGarmentChargeTrailerRecord( envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr, garmChargeTrailerSeqNr, reportType, totalSubReport );
            
            return sbuff;
        }
        else
        {
            return "";
        }
    }
    
    // Loads the six garment-charge sources, sorts each with MyComparator so rows group by business
    // unit and customer, and emits them in fixed order 1 to 6, each with its own BU/CU and trailer
    // records.
    private String exportAppendixGarmentCharges(InvoiceHeader ih,int envelopeNr,long invoiceSeqNr,int invoicePart)
    {
        String sbuff="";
        ArrayList ochResValue=new ArrayList();
        ArrayList ochResFee=new ArrayList();
        ArrayList ochSales=new ArrayList();
        ArrayList ochPrepCharge=new ArrayList();
        ArrayList ochRepair=new ArrayList();
        ArrayList ochEmblems=new ArrayList();
        //comparator
        MyComparator myComparator=new MyComparator();

        try
        {
            // A failure in one source is only logged and sets that list to null, so that section
            // is dropped while the other five are still exported.
            ochResValue=pdOutOfCirculationHistory.getLinesStralforsExport_ResidValue(ih.getID(),-1,ih.getDebtor().getLanguage(),1);
            if( ochResValue!=null ) Collections.sort (ochResValue, myComparator);
        }
        catch(Exception ex)
        {
             ExceptionHandlerServer.handleWithLogOnly(ex,res.getString("msgErrResValue")+" ("+res.getString("msgInvID")+" "+ih.getID()+")");
             ochResValue=null;
        }
        
        try
        {
            // Same query as residual value, with last argument 2 for the fee variant.
            ochResFee=pdOutOfCirculationHistory.getLinesStralforsExport_ResidValue(ih.getID(),-1,ih.getDebtor().getLanguage(),2);
            if(ochResFee!=null) Collections.sort (ochResFee, myComparator);
        }
        catch(Exception ex)
        {
             ExceptionHandlerServer.handleWithLogOnly(ex,res.getString("msgErrResValue")+" ("+res.getString("msgInvID")+" "+ih.getID()+")");
             ochResFee=null;
        }

        try
        {
            ochSales=pdGarmentSalesHistory.getLinesStralforsExport_Sales(ih.getID(), -1, ih.getDebtor().getLanguage() );
            if( ochSales!=null ) 
            {
                Collections.sort (ochSales, myComparator); 
                // Grouping runs after sorting, so rows to be merged are adjacent.
                ochSales=groupSalesLines( ochSales );
            }
        }
        catch(Exception ex)
        {
             ExceptionHandlerServer.handleWithLogOnly(ex,res.getString("msgErrSales")+" ("+res.getString("msgInvID")+" "+ih.getID()+")");
             ochSales=null;
        }
        
        try
        {
            ochPrepCharge=pdIssueHistory.getLinesStralforsExport_IssueHistory(ih.getID(), -1, ih.getDebtor().getLanguage() );
            if( ochPrepCharge!=null )
            {
                Collections.sort (ochPrepCharge, myComparator);
                ochPrepCharge=groupPrepChargeLines(ochPrepCharge);
            }
        }
        catch(Exception ex)
        {
             ExceptionHandlerServer.handleWithLogOnly(ex,res.getString("msgErrPrepCharge")+" ("+res.getString("msgInvID")+" "+ih.getID()+")");
             ochPrepCharge=null;
        }
        
        try
        {
            ochRepair=pdRepairHistory.getLinesStralforsExport_Repairs(ih.getID(), -1, ih.getDebtor().getLanguage() );
            if( ochRepair!=null ) 
            {
                Collections.sort (ochRepair, myComparator); 
                ochRepair=groupRepairLines( ochRepair );
            }
        }
        catch(Exception ex)
        {
             ExceptionHandlerServer.handleWithLogOnly(ex,res.getString("msgErrRepairs")+" ("+res.getString("msgInvID")+" "+ih.getID()+")");
             ochRepair=null;
        }
        
        try
        {
            ochEmblems=pdEmblemHistory.getLinesStralforsExport_EmblemHistory(ih.getID(), -1, ih.getDebtor().getLanguage() );
            if( ochEmblems!=null )
            {
                Collections.sort (ochEmblems, myComparator);
                ochEmblems=groupEmblemLines( ochEmblems ); 
            }
        }
        catch(Exception ex)
        {
             ExceptionHandlerServer.handleWithLogOnly(ex,res.getString("msgErrEmblem")+" ("+res.getString("msgInvID")+" "+ih.getID()+")");
             ochEmblems=null;
        }
        
        String result="";
        
        result=exportGarmCharges(envelopeNr,invoiceSeqNr,invoicePart,ochResValue,1);
        // An empty result means the source was null or had no rows; nothing is appended for it.
        if( !result.isEmpty() ) sbuff+=result;

        result=exportGarmCharges(envelopeNr,invoiceSeqNr,invoicePart,ochResFee,2);
        if( !result.isEmpty() ) sbuff+=result;
        
        result=exportGarmCharges(envelopeNr,invoiceSeqNr,invoicePart,ochSales,3);
        if( !result.isEmpty() ) sbuff+=result;
        
        result=exportGarmCharges(envelopeNr,invoiceSeqNr,invoicePart,ochPrepCharge,4);
        if( !result.isEmpty() ) sbuff+=result;
        
        result=exportGarmCharges(envelopeNr,invoiceSeqNr,invoicePart,ochRepair,5);
        if( !result.isEmpty() ) sbuff+=result;
        
        result=exportGarmCharges(envelopeNr,invoiceSeqNr,invoicePart,ochEmblems,6);
        if( !result.isEmpty() ) sbuff+=result;
        
        return sbuff;
    }
    
}
