package obvatia.dal.garment;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionCommission;
import obvatia.bl.billing.ARTransactionDetail;
import obvatia.bl.billing.CommissionDetail;
import obvatia.bl.billing.EmployeeTurnoverGroup;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractsPerCustomer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDARTransaction;
import obvatia.dal.billing.PDARTransactionCommission;
import obvatia.dal.billing.PDARTransactionDetail;
import obvatia.dal.billing.PDCommissionDetail;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceLineType;
import obvatia.dal.billing.PDPlantTurnoverGroup;
import obvatia.dal.billing.PDTurnoverGroup;
import obvatia.dal.contract.PDContract;
import obvatia.dal.contract.PDContractsPerCustomer;
import obvatia.dal.customer.PDCountry;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDEmployee;
import obvatia.dal.product.PDSupplierProductPrice;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class StatusQuoScheduledProcess implements MethodObject
{
    ABSResourceBundle res;

	private Session session;
	
    private PDStatusQuoHeader pdStatusQuoHeader;
    private PDSupplierProductPrice pdSupplierProductPrice;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDCommissionDetail pdCommissionDetail;
    private PDCustomer pdCustomer;
    private PDBusinessUnit pdBusinessUnit;
    private PDCountry pdCountry;
    private PDARTransaction pdARTransaction;
    private PDARTransactionCommission pdARTransactionCommission;
    private PDARTransactionDetail pdARTransactionDetail;
    private PDPlantTurnoverGroup pdPlantTurnoverGroup;
    private PDInvoiceHeader pdInvoiceHeader;
    private PDTurnoverGroup pdTurnoverGroup;
    private PDContractsPerCustomer pdContractsPerCustomer;
    private PDInvoiceLineType pdInvoiceLineType;
    private PDEmployee pdEmployee;
    private PDContract pdContract;	
	
    /**
     * Computes sales-person and driver commissions for every AR transaction of the current plant
     * that still has commissioncalculated = 'N', then marks each one through
     * updateARTransaction_SQCommission. Any exception is passed to ExceptionHandlerServer and not
     * rethrown, so a failure part-way leaves the rows already created in place and the rest of the
     * transactions unprocessed.
     */
    private void createSQCommissionExtension(StatusQuoHeader sqHeader, ScheduledProcessLogFile logOk, ScheduledProcessLogFile logFailed)throws ServerArchipelException
    {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        pdStatusQuoHeader.load(sqHeader);

        // Defaults to 2 decimals when the plant has no country; otherwise the country's default
        // currency decides how commission amounts are rounded.
        int roundingDecimals = 2;
        if(session.getCurrentBusinessUnit().getPlant().getCountry() != null)
        {
            pdCountry.load(session.getCurrentBusinessUnit().getPlant().getCountry());
            roundingDecimals = session.getCurrentBusinessUnit().getPlant().getCountry().getDefaultCurrency().getInvoiceAmountDecimals();
        }

        try
        {
            // Only transactions not yet flagged as calculated are picked up, so a run that stops
            // before updateARTransaction_SQCommission will see the same transaction again on the
            // next run; the exists checks below keep that from doubling the rows.
            String sqlStatement = "select art.artransaction_id\n" +
                    "  from artransaction art, businessunit bu\n" +
                    " where art.businessunit_id = bu.businessunit_id\n" +
                    "   and art.commissioncalculated = 'N'\n" +
                    "   and bu.plant_id = ?\n";

            stmt = conn.prepareStatement(sqlStatement);
            stmt.setLong(1, session.getCurrentBusinessUnit().getPlant().getID());

            rs = stmt.executeQuery();
            while(rs.next())
            {
                long artID = rs.getLong(1);
                // An id of 0 is skipped; a NULL artransaction_id reads as 0 from getLong.
                if(artID == 0)
                    continue;
                ARTransaction arTransaction = new ARTransaction(artID);
                pdARTransaction.load(arTransaction);
                // Kept for the log lines further down, which are also written for driver
                // commissions; the driver log reads invoiceHeader and billToCustomerLink even when
                // the sales block below was skipped.
                InvoiceHeader invoiceHeader = (InvoiceHeader) arTransaction.getInvoiceHeader();
                CustomerLink billToCustomerLink = (CustomerLink) arTransaction.getBillToCustomerLinK();

                // Sales-person commission needs both an invoice and a delivery customer; without
                // them only the driver part below runs.
                if(arTransaction.getInvoiceHeader() != null && arTransaction.getInvoiceHeader().getID() > 0
                        && arTransaction.getDelToCustomerLink() != null)
                {
                    pdInvoiceHeader.load((InvoiceHeader )arTransaction.getInvoiceHeader());

                    // A contract type of 0 means a single active contract per customer at the
                    // transaction date; any other value means a list of contracts, each of which
                    // can give its own sales-person commission on the same line.
                    int contratUsage = pdCustomer.getCustomerContractType(arTransaction.getDelToCustomerLink().getID());
                    ContractsPerCustomer cpc = null;
                    ArrayList contractsList = new ArrayList();

                    if(contratUsage == 0)
                    {
                        cpc = pdContractsPerCustomer.getActiveContract(arTransaction.getDelToCustomerLink().getID() , arTransaction.getArtransactionDate());
                    }
                    else
                    {
                        contractsList = pdContract.getContractsForCommissionExtension(arTransaction.getDelToCustomerLink().getID() , arTransaction.getArtransactionDate());
                    }

                    // When cpc is null this includes the case where contratUsage was 0 but no
                    // active contract was found; the else branch then runs with an empty
                    // contractsList, so only price-list commissions can be made.
                    if(cpc != null)
                    {
                        // The outer join keeps lines with no invoicelineproduct row; for them the
                        // product, size and finishing ids read as 0, which sends the line to the
                        // contract branch below.
                        String sqlInvoiceLines = "select il.invoiceline_id,\n" +
                                "       il.invoicelinetype_id,\n" +
                                "       il.turnovergroup_id,\n" +
                                "       il.amount,\n" +
                                "       il.billedqty,\n" +
                                "       ilp.product_link_id,\n" +
                                "       ilp.sizedefinition_link_id,\n" +
                                "       ilp.finishingmethod_id,\n" +
                                "       il.price\n" +
                                "  from invoiceline il\n" +
                                "  left outer join invoicelineproduct ilp\n" +
                                "    on ilp.invoiceline_id = il.invoiceline_id\n" +
                                " where il.invoiceheader_id = ?";

                        PreparedStatement stmtIL = conn.prepareStatement(sqlInvoiceLines);
                        stmtIL.setLong(1, arTransaction.getInvoiceHeader().getID());
                        ResultSet rsIL = stmtIL.executeQuery();

                        //VARIABILA PT. RETINEREA COMISIONULUI PER FACTURA
                        ArrayList commissionsDetails = new ArrayList();
                        while(rsIL.next())
                        {
                            boolean isCommission = false;

                            //VALORILE CARACTERISTICE UNEI LINII
                            long ilTurnoverGroupID = -1;
                            long ilProductID = -1;
                            long ilSizeDefinitionID = -1;
                            long ilFinishingMethodID = -1;
                            double ilPrice = 0;

                            //DATELE PER LINIA DE FACTURA
                            int index = 1;
                            long ilID = rsIL.getLong(index++);
                            long ilInvoiceLineTypeID = rsIL.getLong(index++);
                            InvoiceLineType ilt = new InvoiceLineType(ilInvoiceLineTypeID);
                            pdInvoiceLineType.load(ilt);
                            ilTurnoverGroupID = rsIL.getLong(index++);
                            double ilAmount = rsIL.getDouble(index++);
                            double ilBilledQty = rsIL.getDouble(index++);
                            ilProductID = rsIL.getLong(index++);
                            ilSizeDefinitionID = rsIL.getLong(index++);
                            ilFinishingMethodID = rsIL.getLong(index++);
                            ilPrice = rsIL.getDouble(index++);

                            //INCARC SALES PERSON-UL CU PROCENTRUL DE COMISION
                            EmployeeTurnoverGroup empTG = null;

                            //DACA EXISTA COMISIONUL PER LISTA DE PRETURI SE VA CALCULA PE BAZA ACEstuIA SINRO DACA EXISTA  COMISIONUL PE CONTRACT
                            if(ilProductID > 0 && ilSizeDefinitionID > 0 && ilFinishingMethodID > 0)
                            {
                                ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(arTransaction.getArtransactionDate(),
                                        arTransaction.getDelToCustomerLink().getID(), ilProductID, ilSizeDefinitionID, ilFinishingMethodID);

                                if(plpc != null && plpc.isCommissionPayable())
                                {
                                    //DACA EXISTA LA DATA DE LUCRU PERIOADA DE VALABILITATE A COMISIONULUI
                                    if(ABSDateUtils.compareSQLDates(plpc.getCommissionEndDate(), arTransaction.getArtransactionDate()) > 0)
                                    {
                                        empTG = getEmployeeTurnoverGrup(plpc.getSalesPerson().getID(), ilTurnoverGroupID);
                                        if(empTG != null && empTG.getCommissionPercentage() > 0)
                                            isCommission = true;
                                    }
                                }
                            }
                            else
                            {
                                //DACA LINIA NU ARE PRODUS, SE VA APLICA COMISIONUL DIN CONTRACT

                                if(cpc.getSalesPerson() != null && ilTurnoverGroupID > 0)
                                    empTG = getEmployeeTurnoverGrup(cpc.getSalesPerson().getID(), ilTurnoverGroupID);

                                if(empTG != null && empTG.getCommissionPercentage() > 0)
                                    isCommission = true;
                            }

                            if(isCommission)
                            {
                                //CALCULAREA COMISIONULUI
                                //pretul liniei se va compara cu cel al furnizorului
                                if(ilt.getType() == 5 && ilProductID > 0 && ilSizeDefinitionID > 0)
                                {
                                    double supplierPrice = pdSupplierProductPrice.getPurchasePriceForSQExtension(ilProductID, ilSizeDefinitionID);
                                    //daca s-a gasit un pret valid
                                    if(supplierPrice > 0 && supplierPrice < ilPrice)
                                    {
                                        CommissionDetail cd = new CommissionDetail();
                                        cd.setInvoiceLine(new InvoiceLineProduct(ilID));
                                        cd.setEmployee(empTG.getEmployee());
                                        cd.setTurnoverGroup(new TurnoverGroup(ilTurnoverGroupID));
                                        cd.setArtransaction(arTransaction);
                                        // Over-amount and amount are stored as float, so large
                                        // values lose precision beyond about 7 significant digits.
                                        cd.setOverAmount((float) (ilAmount - (ilBilledQty * supplierPrice)));

                                        //calcul procent comision pe artr comm
                                        cd.setPercentage(empTG.getCommissionPercentage());

                                        cd.setAmount((float) ABSNumberUtils.round(cd.getOverAmount() * empTG.getCommissionPercentage() / 100 , roundingDecimals));

                                        cd.setCommissionRole((byte) 0);

                                        // The detail row is written to the database before
                                        // summing, so each invoice line keeps its own
                                        // CommissionDetail even when its amount is folded into
                                        // another entry for the summary.
                                        if(!existsCommissionDetail(cd))
                                        {
                                            cd.setID(pdCommissionDetail.create(cd));
                                            //variabila care se utilizeaza pentru a vedea daca a gasit un comision duplicat
                                            boolean valueToAdd = true;
                                            //verificam sa vedem daca mai avem deja in colectia lsita un comision cu acelasi employee si turnover pe linii diferite
                                            if(!commissionsDetails.isEmpty())
                                            {
                                                for(int i = 0; i < commissionsDetails.size(); i++)
                                                {
                                                    CommissionDetail cdet = (CommissionDetail) commissionsDetails.get(i);
                                                    // Employee and turnover group together identify the
                                                    // summary entry; a match adds this line's amount to
                                                    // it in place.
                                                    if(cdet.getEmployee().getID() == cd.getEmployee().getID() && cdet.getTurnoverGroup().getID() == cd.getTurnoverGroup().getID())
                                                    {
                                                        ((CommissionDetail) commissionsDetails.get(i)).setAmount(cd.getAmount() + cdet.getAmount());
                                                        valueToAdd = false;
                                                    }
                                                }
                                            }
                                            //adaugam doar valoarea noua daca nu a mai existat
                                            if(valueToAdd)
                                                commissionsDetails.add(cd);
                                        }
                                    }
                                }
                                else  //daca nu este o linie de produs regulara
                                {
                                    CommissionDetail cd = new CommissionDetail();
                                    cd.setInvoiceLine(new InvoiceLineProduct(ilID));
                                    // empTG is never null here because isCommission is only set
                                    // when empTG was found with a positive percentage.
                                    cd.setEmployee(empTG.getEmployee());
                                    cd.setTurnoverGroup(new TurnoverGroup(ilTurnoverGroupID));
                                    cd.setArtransaction(arTransaction);
                                    cd.setOverAmount((float) ilAmount);
                                    cd.setPercentage(empTG.getCommissionPercentage());
                                    cd.setAmount((float) ABSNumberUtils.round(ilAmount * empTG.getCommissionPercentage() / 100 , roundingDecimals));
                                    cd.setCommissionRole((byte) 0);

                                    if(!existsCommissionDetail(cd))
                                    {
                                        cd.setID(pdCommissionDetail.create(cd));
                                        //variabila care se utilizeaza pentru a vedea daca a gasit un comision duplicat
                                        boolean valueToAdd = true;
                                        //verificam sa vedem daca mai avem deja in colectia lsita un comision cu acelasi employee si turnover pe linii diferite
                                        if(!commissionsDetails.isEmpty())
                                        {
                                            for(int i = 0; i < commissionsDetails.size(); i++)
                                            {
                                                CommissionDetail cdet = (CommissionDetail) commissionsDetails.get(i);
                                                if(cdet.getEmployee().getID() == cd.getEmployee().getID() && cdet.getTurnoverGroup().getID() == cd.getTurnoverGroup().getID())
                                                {
                                                    ((CommissionDetail) commissionsDetails.get(i)).setAmount(cd.getAmount() + cdet.getAmount());
                                                    valueToAdd = false;
                                                }
                                            }
                                        }
                                        //adaugam doar valoarea noua daca nu a mai existat
                                        if(valueToAdd)
                                            commissionsDetails.add(cd);
                                    }
                                }
                            }
                        }

                        // These statements are closed only on normal flow; an exception while
                        // reading the lines leaves them open until the connection is released.
                        rsIL.close();
                        stmtIL.close();

                        if(!commissionsDetails.isEmpty())
                        {
                            Iterator it = commissionsDetails.iterator();
                            while(it.hasNext())
                            {
                                CommissionDetail cd = (CommissionDetail) it.next();
                                ARTransactionCommission artc = new ARTransactionCommission();

                                artc.setArtransaction(arTransaction);
                                artc.setTurnoverGroup(cd.getTurnoverGroup());
                                artc.setEmployee(cd.getEmployee());
                                // The summed amount is stored with percentage 0, because lines
                                // with different percentages may have been added together; the log
                                // line likewise shows 0.0.
                                artc.setCommissionPercentage(0);
                                artc.setSalesPerson(true);
                                artc.setAccountManager(false);
                                artc.setDriver(false);
                                artc.setAmount(cd.getAmount());

                                // Skips a pair that already has a row for this transaction, so
                                // rerunning on a transaction left unflagged does not double the
                                // sales-person commission.
                                if(!pdARTransactionCommission.existsARTC(arTransaction.getID(), cd.getTurnoverGroup().getID(), cd.getEmployee().getID()))
                                {
                                    pdARTransactionCommission.create(artc);

                                    //add log messages
                                    pdEmployee.load(cd.getEmployee());
                                    pdTurnoverGroup.load(cd.getTurnoverGroup());


                                    // The same message goes to both the OK and the failed log.
                                    logOk.addMessageLinePlusNewLine(res.getString("msgSQCommExt1") + " " + invoiceHeader.getInvoiceNumber() + " " + res.getString("msgSQCommExt5") +
                                            " " + invoiceHeader.getInvoiceDate().toString() + " " + res.getString("msgSQCommExt6") + " " + billToCustomerLink.getCustomerNumber() +
                                            " " + res.getString("msgSQCommExt12") + " " + billToCustomerLink.getName() + " " + res.getString("msgSQCommExt11") + " " + cd.getTurnoverGroup().getCode() +
                                            " " + res.getString("msgSQCommExt4") + " " + cd.getOverAmount() + " " + res.getString("msgSQCommExt13") + " " + cd.getAmount() +
                                            " " + res.getString("msgSQCommExt2") + " " + cd.getEmployee().getEmployeeNumber() + " " + res.getString("msgSQCommExt2")  +
                                            " " + res.getString("msgSQCommExt9") + " " + res.getString("msgSQCommExt3") + " 0.0");

                                    logFailed.addMessageLinePlusNewLine(res.getString("msgSQCommExt1") + " " + invoiceHeader.getInvoiceNumber() + " " + res.getString("msgSQCommExt5") +
                                            " " + invoiceHeader.getInvoiceDate().toString() + " " + res.getString("msgSQCommExt6") + " " + billToCustomerLink.getCustomerNumber() +
                                            " " + res.getString("msgSQCommExt12") + " " + billToCustomerLink.getName() + " " + res.getString("msgSQCommExt11") + " " + cd.getTurnoverGroup().getCode() +
                                            " " + res.getString("msgSQCommExt4") + " " + cd.getOverAmount() + " " + res.getString("msgSQCommExt13") + " " + cd.getAmount() +
                                            " " + res.getString("msgSQCommExt2") + " " + cd.getEmployee().getEmployeeNumber() + " " + res.getString("msgSQCommExt2")  +
                                            " " + res.getString("msgSQCommExt9") +  " " + res.getString("msgSQCommExt3") + " 0.0");



                                }
                            }
                        }
                    }
                    else
                    {
                        //Select pentru liniile de factura
                        String sqlInvoiceLines = "select il.invoiceline_id,\n" +
                                "       il.invoicelinetype_id,\n" +
                                "       il.turnovergroup_id,\n" +
                                "       il.amount,\n" +
                                "       il.billedqty,\n" +
                                "       ilp.product_link_id,\n" +
                                "       ilp.sizedefinition_link_id,\n" +
                                "       ilp.finishingmethod_id,\n" +
                                "       il.price\n" +
                                "  from invoiceline il\n" +
                                "  left outer join invoicelineproduct ilp\n" +
                                "    on ilp.invoiceline_id = il.invoiceline_id\n" +
                                " where il.invoiceheader_id = ?";

                        PreparedStatement stmtIL = conn.prepareStatement(sqlInvoiceLines);
                        stmtIL.setLong(1, arTransaction.getInvoiceHeader().getID());
                        ResultSet rsIL = stmtIL.executeQuery();

                        //VARIABILA PT. RETINEREA COMISIONULUI PER FACTURA
                        ArrayList commissionsDetails = new ArrayList();
                        while(rsIL.next())
                        {

                            //VALORILE CARACTERISTICE UNEI LINII
                            long ilTurnoverGroupID = -1;
                            long ilProductID = -1;
                            long ilSizeDefinitionID = -1;
                            long ilFinishingMethodID = -1;
                            double ilPrice = 0;

                            //DATELE PER LINIA DE FACTURA
                            int index = 1;
                            long ilID = rsIL.getLong(index++);
                            long ilInvoiceLineTypeID = rsIL.getLong(index++);
                            InvoiceLineType ilt = new InvoiceLineType(ilInvoiceLineTypeID);
                            pdInvoiceLineType.load(ilt);
                            ilTurnoverGroupID = rsIL.getLong(index++);
                            double ilAmount = rsIL.getDouble(index++);
                            double ilBilledQty = rsIL.getDouble(index++);
                            ilProductID = rsIL.getLong(index++);
                            ilSizeDefinitionID = rsIL.getLong(index++);
                            ilFinishingMethodID = rsIL.getLong(index++);
                            ilPrice = rsIL.getDouble(index++);

                            //INCARC SALES PERSON-UL CU PROCENTRUL DE COMISION
                            EmployeeTurnoverGroup empTG = null;

                            //DACA EXISTA COMISIONUL PER LISTA DE PRETURI SE VA CALCULA PE BAZA ACEstuIA SINRO DACA EXISTA  COMISIONUL PE CONTRACT
                            if(ilProductID > 0 && ilSizeDefinitionID > 0 && ilFinishingMethodID > 0)
                            {
                                ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(arTransaction.getArtransactionDate(),
                                        arTransaction.getDelToCustomerLink().getID(), ilProductID, ilSizeDefinitionID, ilFinishingMethodID);

                                if(plpc != null && plpc.isCommissionPayable())
                                {
                                    //DACA EXISTA LA DATA DE LUCRU PERIOADA DE VALABILITATE A COMISIONULUI
                                    if(ABSDateUtils.compareSQLDates(plpc.getCommissionEndDate(), arTransaction.getArtransactionDate()) > 0)
                                    {
                                        empTG = getEmployeeTurnoverGrup(plpc.getSalesPerson().getID(), ilTurnoverGroupID);
                                        if(empTG != null && empTG.getCommissionPercentage() > 0)
                                        {
                                            //CALCULAREA COMISIONULUI

                                            if(ilt.getType() == 5 && ilProductID > 0 && ilSizeDefinitionID > 0)
                                            {
                                                double supplierPrice = pdSupplierProductPrice.getPurchasePriceForSQExtension(ilProductID, ilSizeDefinitionID);
                                                //daca s-a gasit un pret valid
                                                if(supplierPrice > 0 && supplierPrice < ilPrice)
                                                {
                                                    CommissionDetail cd = new CommissionDetail();
                                                    cd.setInvoiceLine(new InvoiceLineProduct(ilID));
                                                    cd.setEmployee(empTG.getEmployee());
                                                    cd.setTurnoverGroup(new TurnoverGroup(ilTurnoverGroupID));
                                                    cd.setArtransaction(arTransaction);
                                                    cd.setOverAmount((float) (ilAmount - (ilBilledQty * supplierPrice)));
                                                    cd.setPercentage(empTG.getCommissionPercentage());
                                                    cd.setAmount((float) ABSNumberUtils.round(cd.getOverAmount() * empTG.getCommissionPercentage() / 100 , roundingDecimals));
                                                    cd.setCommissionRole((byte) 0);

                                                    if(!existsCommissionDetail(cd))
                                                    {
                                                        cd.setID(pdCommissionDetail.create(cd));
                                                        //variabila care se utilizeaza pentru a vedea daca a gasit un comision duplicat
                                                        boolean valueToAdd = true;
                                                        //verificam sa vedem daca mai avem deja in colectia lsita un comision cu acelasi employee si turnover pe linii diferite
                                                        if(!commissionsDetails.isEmpty())
                                                        {
                                                            for(int i = 0; i < commissionsDetails.size(); i++)
                                                            {
                                                                CommissionDetail cdet = (CommissionDetail) commissionsDetails.get(i);
                                                                if(cdet.getEmployee().getID() == cd.getEmployee().getID() && cdet.getTurnoverGroup().getID() == cd.getTurnoverGroup().getID())
                                                                {
                                                                    ((CommissionDetail) commissionsDetails.get(i)).setAmount(cd.getAmount() + cdet.getAmount());
                                                                    valueToAdd = false;
                                                                }
                                                            }
                                                        }
                                                        //adaugam doar valoarea noua daca nu a mai existat
                                                        if(valueToAdd)
                                                            commissionsDetails.add(cd);
                                                    }
                                                }
                                            }
                                            else  //daca nu este o linie de produs regulara
                                            {
                                                CommissionDetail cd = new CommissionDetail();
                                                cd.setInvoiceLine(new InvoiceLineProduct(ilID));
                                                cd.setEmployee(empTG.getEmployee());
                                                cd.setTurnoverGroup(new TurnoverGroup(ilTurnoverGroupID));
                                                cd.setArtransaction(arTransaction);
                                                cd.setOverAmount((float) ilAmount);
                                                cd.setPercentage(empTG.getCommissionPercentage());
                                                cd.setAmount((float) ABSNumberUtils.round(ilAmount * empTG.getCommissionPercentage() / 100 , roundingDecimals));
                                                cd.setCommissionRole((byte) 0);

                                                if(!existsCommissionDetail(cd))
                                                {
                                                    cd.setID(pdCommissionDetail.create(cd));
                                                    //variabila care se utilizeaza pentru a vedea daca a gasit un comision duplicat
                                                    boolean valueToAdd = true;
                                                    //verificam sa vedem daca mai avem deja in colectia lsita un comision cu acelasi employee si turnover pe linii diferite
                                                    if(!commissionsDetails.isEmpty())
                                                    {
                                                        for(int i = 0; i < commissionsDetails.size(); i++)
                                                        {
                                                            CommissionDetail cdet = (CommissionDetail) commissionsDetails.get(i);
                                                            if(cdet.getEmployee().getID() == cd.getEmployee().getID() && cdet.getTurnoverGroup().getID() == cd.getTurnoverGroup().getID())
                                                            {
                                                                ((CommissionDetail) commissionsDetails.get(i)).setAmount(cd.getAmount() + cdet.getAmount());
                                                                valueToAdd = false;
                                                            }
                                                        }
                                                    }
                                                    //adaugam doar valoarea noua daca nu a mai existat
                                                    if(valueToAdd)
                                                        commissionsDetails.add(cd);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            else
                            {
                                //pentru fiecare contract se va calcula cate un coms. si se va adauga in colectie
                                if(contractsList != null && !contractsList.isEmpty())
                                {
                                    Iterator contractIter = contractsList.iterator();
                                    while(contractIter.hasNext())
                                    {
                                        Contract contract = (Contract)contractIter.next();
                                        // Lines with no turnover group (id 0 or less) get no
                                        // contract commission.
                                        if(contract != null && contract.getSalesEmployee() != null && ilTurnoverGroupID > 0)
                                        {
                                            empTG = getEmployeeTurnoverGrup(contract.getSalesEmployee().getID(), ilTurnoverGroupID);
                                            if(empTG != null && empTG.getCommissionPercentage() > 0)
                                            {
                                                CommissionDetail cd = new CommissionDetail();
                                                cd.setInvoiceLine(new InvoiceLineProduct(ilID));
                                                cd.setEmployee(empTG.getEmployee());
                                                cd.setTurnoverGroup(new TurnoverGroup(ilTurnoverGroupID));
                                                cd.setArtransaction(arTransaction);
                                                cd.setOverAmount((float) ilAmount);
                                                cd.setPercentage(empTG.getCommissionPercentage());
                                                cd.setAmount((float) ABSNumberUtils.round(ilAmount * empTG.getCommissionPercentage() / 100 , roundingDecimals));
                                                cd.setCommissionRole((byte) 0);

                                                if(!existsCommissionDetail(cd))
                                                {
                                                    cd.setID(pdCommissionDetail.create(cd));
                                                    //variabila care se utilizeaza pentru a vedea daca a gasit un comision duplicat
                                                    boolean valueToAdd = true;
                                                    //verificam sa vedem daca mai avem deja in colectia lsita un comision cu acelasi employee si turnover pe linii diferite
                                                    if(!commissionsDetails.isEmpty())
                                                    {
                                                        for(int i = 0; i < commissionsDetails.size(); i++)
                                                        {
                                                            CommissionDetail cdet = (CommissionDetail) commissionsDetails.get(i);
                                                            // Two contracts with the same sales employee sum
                                                            // into one entry for the turnover group.
                                                            if(cdet.getEmployee().getID() == cd.getEmployee().getID() && cdet.getTurnoverGroup().getID() == cd.getTurnoverGroup().getID())
                                                            {
                                                                ((CommissionDetail) commissionsDetails.get(i)).setAmount(cd.getAmount() + cdet.getAmount());
                                                                valueToAdd = false;
                                                            }
                                                        }
                                                    }
                                                    //adaugam doar valoarea noua daca nu a mai existat
                                                    if(valueToAdd)
                                                        commissionsDetails.add(cd);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        rsIL.close();
                        stmtIL.close();

                        if(!commissionsDetails.isEmpty())
                        {
                            Iterator it = commissionsDetails.iterator();
                            while(it.hasNext())
                            {
                                CommissionDetail cd = (CommissionDetail) it.next();
                                ARTransactionCommission artc = new ARTransactionCommission();

                                artc.setArtransaction(arTransaction);
                                artc.setTurnoverGroup(cd.getTurnoverGroup());
                                artc.setEmployee(cd.getEmployee());
                                artc.setCommissionPercentage(0);
                                artc.setSalesPerson(true);
                                artc.setAccountManager(false);
                                artc.setDriver(false);
                                artc.setAmount(cd.getAmount());

                                if(!pdARTransactionCommission.existsARTC(arTransaction.getID(), cd.getTurnoverGroup().getID(), cd.getEmployee().getID()))
                                {
                                    pdARTransactionCommission.create(artc);

                                    //add log messages
                                    pdEmployee.load(cd.getEmployee());
                                    pdTurnoverGroup.load(cd.getTurnoverGroup());


                                    logOk.addMessageLinePlusNewLine(res.getString("msgSQCommExt1") + " " + invoiceHeader.getInvoiceNumber() + " " + res.getString("msgSQCommExt5") +
                                            " " + invoiceHeader.getInvoiceDate().toString() + " " + res.getString("msgSQCommExt6") + " " + billToCustomerLink.getCustomerNumber() +
                                            " " + res.getString("msgSQCommExt12") + " " + billToCustomerLink.getName() + " " + res.getString("msgSQCommExt11") + " " + cd.getTurnoverGroup().getCode() +
                                            " " + res.getString("msgSQCommExt4") + " " + cd.getOverAmount() + " " + res.getString("msgSQCommExt13") + " " + cd.getAmount() +
                                            " " + res.getString("msgSQCommExt2") + " " + cd.getEmployee().getEmployeeNumber() + " " + res.getString("msgSQCommExt2")  +
                                            " " + res.getString("msgSQCommExt9") + " " + res.getString("msgSQCommExt3") + " 0.0");

                                    logFailed.addMessageLinePlusNewLine(res.getString("msgSQCommExt1") + " " + invoiceHeader.getInvoiceNumber() + " " + res.getString("msgSQCommExt5") +
                                            " " + invoiceHeader.getInvoiceDate().toString() + " " + res.getString("msgSQCommExt6") + " " + billToCustomerLink.getCustomerNumber() +
                                            " " + res.getString("msgSQCommExt12") + " " + billToCustomerLink.getName() + " " + res.getString("msgSQCommExt11") + " " + cd.getTurnoverGroup().getCode() +
                                            " " + res.getString("msgSQCommExt4") + " " + cd.getOverAmount() + " " + res.getString("msgSQCommExt13") + " " + cd.getAmount() +
                                            " " + res.getString("msgSQCommExt2") + " " + cd.getEmployee().getEmployeeNumber() + " " + res.getString("msgSQCommExt2")  +
                                            " " + res.getString("msgSQCommExt9") +  " " + res.getString("msgSQCommExt3") + " 0.0");



                                }
                            }
                        }
                    }

                }

                //commision para drivere
                List arTransactionDetailsList = pdARTransactionDetail.loadAll(artID);
                if(arTransactionDetailsList != null && !arTransactionDetailsList.isEmpty())
                {
                    Iterator iter = arTransactionDetailsList.iterator();
                    while(iter.hasNext())
                    {
                        ARTransactionDetail arTransactionDetail = (ARTransactionDetail)iter.next();
                        // The business unit is loaded to reach its plant; the following line reads
                        // the plant even when the business unit is null.
                        if(arTransaction.getBusinessUnit() != null)
                        {
                            pdBusinessUnit.load((BusinessUnit) arTransaction.getBusinessUnit());
                        }
                        // This is the plant's base percentage for the turnover group; the driver's
                        // own percentage is added on top of it.
                        double percentage = pdPlantTurnoverGroup.getPergentageForTurnoverPlant(arTransactionDetail.getTurnoverGroup().getID(), ((BusinessUnit) arTransaction.getBusinessUnit()).getPlant().getID());

                        //cautam driverul
                        long driverID = -1;

                        // Reloads the invoice header on every detail to reach its route control.
                        InvoiceHeader ih = new InvoiceHeader(arTransaction.getInvoiceHeader().getID());

                        pdInvoiceHeader.load(ih);
                        // A driver is taken from the invoice route when the invoice has one,
                        // otherwise from the customer's route at the transaction date.
                        if(arTransaction.getInvoiceHeader() != null && ih.getRouteControl() != null && ih.getRouteControl().getRoute() != null)
                            driverID = pdARTransaction.getDriverForInvoiceHeaderRoute(ih.getRouteControl().getRoute().getID());
                        else
                            driverID = pdARTransaction.getDriverForRoute(ih.getCustomer().getID(), arTransaction.getArtransactionDate());

                        //daca exista driver
                        if(driverID > 0)
                        {
                            //se va face insertarea commissionului
                            ARTransactionCommission artc = new ARTransactionCommission();
                            artc.setArtransaction(arTransaction);
                            artc.setTurnoverGroup(arTransactionDetail.getTurnoverGroup());

                            //se incarca Employee de tip driver
                            Employee empl = new Employee(driverID);
                            pdEmployee.load(empl);
                            artc.setEmployee(empl);
                            //se considera procenul initial si se compleaza cu cel daca este unul de employedturnovergroup
                            double artCommPercentage = percentage;
                            //se verifica sa vedem daca exista comision pt employeedriver
                            EmployeeTurnoverGroup etg = getEmployeeTurnoverGrup(driverID, arTransactionDetail.getTurnoverGroup().getID());
                            if(etg != null && etg.getCommissionPercentage() > 0)
                                artCommPercentage +=  etg.getCommissionPercentage();


                            artc.setCommissionPercentage(artCommPercentage);
                            artc.setSalesPerson(false);
                            artc.setAccountManager(false);
                            artc.setDriver(true);
                            // Rerunning on the same transaction does not add a second driver row
                            // for a turnover group.
                            if(!pdARTransactionCommission.existsARTC(artID, arTransactionDetail.getTurnoverGroup().getID(), driverID))
                            {
                                pdARTransactionCommission.create(artc);
                                Employee employee = new Employee(driverID);
                                pdEmployee.load(employee);

                                pdTurnoverGroup.load(arTransactionDetail.getTurnoverGroup());
                                logOk.addMessageLinePlusNewLine(res.getString("msgSQCommExt1") + " " + invoiceHeader.getInvoiceNumber() + " " + res.getString("msgSQCommExt5") +
                                        " " + invoiceHeader.getInvoiceDate().toString() + " " + res.getString("msgSQCommExt6") + " " + billToCustomerLink.getCustomerNumber() +
                                        " " + res.getString("msgSQCommExt12") + " " + billToCustomerLink.getName() + " " + res.getString("msgSQCommExt11") + " " + arTransactionDetail.getTurnoverGroup().getCode() +
                                        " " + res.getString("msgSQCommExt4") + " " + arTransactionDetail.getAmount() + " " + res.getString("msgSQCommExt13") + " " +  arTransactionDetail.getAmount() * artCommPercentage +
                                        " " + res.getString("msgSQCommExt2") + " " + employee.getEmployeeNumber() + " " + res.getString("msgSQCommExt2")  +
                                        " " + res.getString("msgSQCommExt9") + " " + res.getString("msgSQCommExt3") + " " + artCommPercentage);

                                logFailed.addMessageLinePlusNewLine(res.getString("msgSQCommExt1") + " " + invoiceHeader.getInvoiceNumber() + " " + res.getString("msgSQCommExt5") +
                                        " " + invoiceHeader.getInvoiceDate().toString() + " " + res.getString("msgSQCommExt6") + " " + billToCustomerLink.getCustomerNumber() +
                                        " " + res.getString("msgSQCommExt12") + " " + billToCustomerLink.getName() + " " + res.getString("msgSQCommExt11") + " " + arTransactionDetail.getTurnoverGroup().getCode() +
                                        " " + res.getString("msgSQCommExt4") + " " + arTransactionDetail.getAmount() + " " + res.getString("msgSQCommExt13") + " " +  arTransactionDetail.getAmount() * artCommPercentage +
                                        " " + res.getString("msgSQCommExt2") + " " + employee.getEmployeeNumber() + " " + res.getString("msgSQCommExt2")  +
                                        " " + res.getString("msgSQCommExt9") +  " " + res.getString("msgSQCommExt3") + " " + artCommPercentage);
                            }

                        }
                    }
                }
                //update artransaction
                updateARTransaction_SQCommission(sqHeader , arTransaction);
            }

        }
        catch(Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
        finally
        {
            // Only the outer statement and result set are closed here; the connection comes from
            // Transaction and is left open.
            DbUtils.close(rs, stmt);
        }
    }

}
