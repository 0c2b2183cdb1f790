package obvatia.dal.billing;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.contract.PDContractsPerCustomer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDGenericInvoiceHeaderForExport extends PersistenceDelegate 
{
	
    private PDContractsPerCustomer pdContractsPerCustomer;

    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
    {
        // Always throws, so any caller reaching the generic collection lookup gets this exception
        // rather than an empty list.
        throw new ServerArchipelException("DUMMY METHOD  ");
    }

    /**
     * SQL for the lines of one invoice for the EDI FaktOIO export: rent and sales lines,
     * wash lines, other lines and tax lines, ordered by line number.
     */
    private String getSqlForLinesOfEDIFaktOIO()
    {
        // Each branch returns the same 21 columns in the same order, which UNION ALL requires; a
        // column added to one branch needs a matching column or placeholder in every branch.
        // Column 12 is the latest packing-note delivery date and is filled only in the second wash
        // branch, with null elsewhere.
        String sSQLHdr =
"select il.invoiceline_id, il.invoicelinetype_id, il.linenumber, il.linenumber, il.code, il.description, " +
"       ccil.amount, il.billedqty, il.price, 0, 0, null, " +
"       fm.pricefactor, \n" +
"       cc.exportedi, cc.requisitionnumber, cc.code, cc.accountingstring, \n" +
"\t\t\t\tcc.eannumber, ccil.quantity, null, null \n" +
"  from invoiceline il \n" +
"\t JOIN costcenterinvoiceline ccil on ccil.invoiceline_id = il.invoiceline_id \n" +
"   JOIN costcenter cc on cc.costcenter_id = ccil.costcenter_link_id, \n" +
"        invoicelineproduct ilp LEFT OUTER JOIN finishingmethod fm ON ILP.Finishingmethod_Id = fm.finishingmethod_id \n" +
" where il.invoiceheader_id = ? and\n" +                               
"       il.invoiceline_id = ilp.invoiceline_id and\n" +
"       il.invoicelinetype_id in (?, ?) -- rent, sales\n" +
" union all\n" +               
"select il.invoiceline_id, il.invoicelinetype_id, il.linenumber, il.linenumber, il.code, il.description, " +
"       ccil.amount, il.billedqty, il.price, 0, 0, null, fm.pricefactor, " +
"       cc.exportedi, cc.requisitionnumber, cc.code, cc.accountingstring, \n" +
"       cc.eannumber, ccil.quantity, \n" +
"       (select sdd.description from sizedefinition_desc sdd where sdd.sizedefinition_id = ilp.sizedefinition_link_id and sdd.language_id = ?), \n" +
"       (select fmd.description from finishingmethod_desc fmd where fmd.finishingmethod_id = ilp.finishingmethod_id and fmd.language_id = ?) \n" +
"  from invoiceline il " +          
"\t JOIN costcenterinvoiceline ccil on ccil.invoiceline_id = il.invoiceline_id\n" +
"  JOIN costcenter cc on cc.costcenter_id = ccil.costcenter_link_id \n" +
"  JOIN invoiceheader ih ON il.invoiceheader_id = ih.invoiceheader_id," +
"        invoicelineproduct ilp\n" +
" JOIN finishingmethod fm ON ILP.Finishingmethod_Id = fm.finishingmethod_id \n" +
"  where il.invoiceheader_id = ? and\n" +                               
"        il.invoiceline_id = ilp.invoiceline_id and\n" +
"        il.invoicelinetype_id = ? -- wash\n" + 
" AND ih.invoicetype = ? union all\n" +
"        SELECT il.invoiceline_id, il.invoicelinetype_id, il.linenumber, il.linenumber, il.code, il.description,\n" +
"\t\t\t\t\t\t\t\tccil.amount, \n" +
"\t\t\t\t\t\t\t\til.billedqty,\n" +
"\t\t\t\t\t\t\t\til.price,\n" +
"               0,\n" +
"               0,\n" +
"               ( \n" +
"                    select MAX(pn.deliverydate) \n" +
"                      from packingnoteline pnl, packingnote pn \n" +
"                     where pnl.invoiceheader_id = il.invoiceheader_id \n" +
"                       AND ilp.product_link_id = pnl.product_id \n" +
"                       AND (ilp.sizedefinition_link_id = pnl.sizedefinition_id or \n" +
"                           ilp.sizedefinition_link_id = \n" +
"                           (select SIZEDEFINITION_ID from SIZEDEFINITION where CODE = '*')) \n" +
"                       AND ilp.finishingmethod_id = pnl.finishingmethod_id \n" +
"                       and pnl.packingnote_id = pn.packingnote_id \n" +
"                 ), \n" +
"               fm.pricefactor, \n" +
"       \t\t\t\tcc.exportedi, cc.requisitionnumber, cc.code, cc.accountingstring, \n" +
"       \t\t\t\tcc.eannumber, ccil.quantity, \n" +
"               (select sdd.description from sizedefinition_desc sdd where sdd.sizedefinition_id = ilp.sizedefinition_link_id and sdd.language_id = ?), \n" +
"       \t\t\t\t(select fmd.description from finishingmethod_desc fmd where fmd.finishingmethod_id = ilp.finishingmethod_id and fmd.language_id = ?) \n" +
"          FROM invoiceline il\n" +
"          JOIN invoiceheader ih ON il.invoiceheader_id = ih.invoiceheader_id\n" +
"     LEFT JOIN invoicelineproduct ilp ON il.invoiceline_id = ilp.invoiceline_id\n" +
"\t\t\t\t\t JOIN costcenterinvoiceline ccil on ccil.invoiceline_id = il.invoiceline_id \n" +
"  \t\t\t\t JOIN costcenter cc on cc.costcenter_id = ccil.costcenter_link_id \n" +
"          JOIN finishingmethod fm ON ILP.Finishingmethod_Id = fm.finishingmethod_id \n" +
"          WHERE il.invoiceheader_id = ? \n" +
"           AND il.invoicelinetype_id = ? -- wash\n" +
"            AND ih.invoicetype <> ? \n" +
"         UNION ALL\n" +
"select il.invoiceline_id, il.invoicelinetype_id, il.linenumber, il.linenumber, " +
"       case when ilp.product_link_id is not null then il.code else null end CODE, il.description, ccil.amount, \n" + 
"       il.billedqty, il.price, 0, 0, null, null, \n" +
"       cc.exportedi, cc.requisitionnumber, cc.code, cc.accountingstring, \n" +
"       cc.eannumber, ccil.quantity, null, null \n" +
"  from invoiceline il\n" +
"  JOIN costcenterinvoiceline ccil on ccil.invoiceline_id = il.invoiceline_id \n" +
"  JOIN costcenter cc on cc.costcenter_id = ccil.costcenter_link_id \n" +
"  left join invoicelineproduct ilp ON il.invoiceline_id = ilp.invoiceline_id \n" +
" where il.invoiceheader_id = ? and\n" +
"       il.invoicelinetype_id not in (?, ?, ?, ?) -- others\n" +
" union all\n" + 
"select il.invoiceline_id, il.invoicelinetype_id, 0, il.linenumber, il.code, il.description, il.amount,\n" +
"       il.billedqty, il.price, ilv.overamount, ilv.percentage, null, null, \n" +
"       0, null, null, null, null, 0, null, null \n" + 
"  from invoiceline il, invoicelinevarious ilv\n" +
" where il.invoiceheader_id = ? and\n" +
"       il.invoiceline_id = ilv.invoiceline_id and\n" +
"       il.invoicelinetype_id = ? -- tax\n" +
" order by 3, 4";

        return sSQLHdr;
    }
    
    /**
     * Null becomes an empty string, and the result is never longer than size; for example
     * trimToSize("ABCDEFG", 4) gives "ABCD".
     */
    private String trimToSize(String str, int size)
    {
        if (str == null)
            str = "";
            
        if (str.length() > size)
            return str.substring(0, size);
        else
            return str;
    }

    /**
     * Passes true as the first argument with neutral filters: method 0, null dates, -1 for every
     * numeric range and null clusters.
     */
    public ArrayList getInvoicesForEDIFaktOIO(PlantProcess plantprocess, long invoiceJobSchedulerID)
            throws ServerArchipelException {
        return getInvoicesForEDIFaktOIO(true, 0, null, null, -1L, -1L, -1L, -1L, -1L, -1L, null, null, invoiceJobSchedulerID);
    }

    /**
     * Same lookup with false as the first argument and the caller's filters passed unchanged.
     */
    public ArrayList getInvoicesForEDIFaktOIO(int ediMethod, Date fromDate, Date toDate,
                                              long minDebtorNr, long maxDebtorNr, long minPayByNr, long maxPayByNr,
                                              long minInvoiceFrequency, long maxInvoiceFrequency, String minCluster,
                                              String maxCluster, long invoiceJobSchedulerID) throws ServerArchipelException
    {
        return getInvoicesForEDIFaktOIO(false, ediMethod, fromDate, toDate, minDebtorNr, maxDebtorNr,
                                        minPayByNr, maxPayByNr, minInvoiceFrequency, maxInvoiceFrequency,
                                        minCluster, maxCluster, invoiceJobSchedulerID);
    }

}
