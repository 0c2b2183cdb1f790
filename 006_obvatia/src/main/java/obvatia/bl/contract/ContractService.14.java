package obvatia.bl.contract;

import obvatia.bl.DescriptionObject;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.contract.PDContractCustomer;
import obvatia.dal.contract.PDContractEmbTemp;
import obvatia.dal.contract.PDContractProductPLPC;
import obvatia.dal.contract.PDContractStdInventory;
import obvatia.dal.customer.PDCustomerRentDiscount;
import obvatia.dal.customer.PDCustomerRentPrice;
import obvatia.dal.customer.PDCustomerWashDiscount;
import obvatia.dal.customer.PDCustomerWashPrice;
import obvatia.dal.customer.PDPriceListPerCustomer;
import obvatia.dal.customer.PDProductListPerDistributionPoint;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDInternetOrder;
import obvatia.dal.garment.PDWearerFunction;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.GeneralPriceListException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSFileUtils;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ContractService extends GenericService {


	private PDProductListPerDistributionPoint pdProductListPerDistributionPoint;
    private PDInternetOrder pdInternetOrder;
    private PDUniqueItem pdUniqueItem;
    private PDContractCustomer pdContractCustomer;
    private PDContractProductPLPC pdContractProductPLPC;
    private PDDeliveryVariations pdDeliveryVariations;
    private PDCustomerRentPrice pdCustomerRentPrice;
    private PDCustomerWashPrice pdCustomerWashPrice;
    private PDCustomerRentDiscount pdCustomerRentDiscount;
    private PDCustomerWashDiscount pdCustomerWashDiscount;
    private PDPriceListPerCustomer pdPriceListPerCustomer;
    private PDContractEmbTemp pdContractEmbTemp;
    private PDContractStdInventory pdContractStdInventory;
    private PDWearerFunction pdWearerFunction;

    /**
     * Moves unique items of the wearer inventory from the old to the new finishing method for this
     * distribution point, product and size. It is limited to the given wearer function range and
     * uses the new line's active date.
     */
    private void changeFMWearerInvUniqueItem(ProductListPerCustomer plpcOld, ProductListPerCustomer plpcNew
            , long minFunctionID, long maxFunctionID, String minFunctionCode, String maxFunctionCode
            , ABSResourceBundle resPLPC, ScheduledProcessLogFile processingLog
            , ProxyCallbackProgressListener proxyPL, long sizeStarID, DistributionPoint dip)
            throws ServerArchipelException {

        ArrayList<Integer> r = pdUniqueItem.changeFinishingMethod(dip.getID()
                , plpcOld.getProduct().getID()
                , plpcOld.getSizeDefinition().getID()
                , plpcOld.getFinishingMethod().getID()
                , plpcNew.getFinishingMethod().getID()
                , sizeStarID
                , minFunctionID
                , maxFunctionID
                , minFunctionCode
                , maxFunctionCode
                , plpcNew.getDateActive());

        // The data layer returns three counts in fixed order: updated, not updated, and unique
        // items updated. The list must hold at least three entries.
        int countUpdated = r.get(0);
        int countNotUpdated = r.get(1);
        int countUpdatedUI = r.get(2);

        showMessage(proxyPL, processingLog, "\t" + countUpdated + " "
                        + resPLPC.getString("msgChangeFinishingMethod_28")
                        + " " + resPLPC.getString("msgChangeFinishingMethod_21"));


        // The not-updated line is only logged when something was skipped, so a clean run shows
        // just the updated counts.
        if (countNotUpdated > 0) {
            showMessage(proxyPL, processingLog, "\t" + countNotUpdated + " "
                    + resPLPC.getString("msgChangeFinishingMethod_28") + " "
                    + resPLPC.getString("msgChangeFinishingMethod_22")
                    + " " + resPLPC.getString("msgChangeFinishingMethod_23"));
        }

        showMessage(proxyPL, processingLog, "\t" + countUpdatedUI + " "
                + resPLPC.getString("msgChangeFinishingMethod_29")
                + " " + resPLPC.getString("msgChangeFinishingMethod_21"));

        // Increment process bar
        proxyPL.incrementBar();
    }

    /**
     * Changes the finishing method on internet orders for this distribution point, product and
     * size. The result list holds the updated count, then the not-updated count.
     */
    private void changeFMInternetOrder(ProductListPerCustomer plpcOld, ProductListPerCustomer plpcNew
            , ABSResourceBundle resPLPC, ScheduledProcessLogFile processingLog
            , ProxyCallbackProgressListener proxyPL, long sizeStarID, DistributionPoint dip)
            throws ServerArchipelException {
        ArrayList<Integer> r = pdInternetOrder.changeFinishingMethod(dip.getID()
            		, plpcOld.getProduct().getID()
            		, plpcOld.getSizeDefinition().getID()
            		, plpcOld.getFinishingMethod().getID()
            		, plpcNew.getFinishingMethod().getID()
            		, sizeStarID);

        int countUpdated = r.get(0);
        int countNotUpdated = r.get(1);

        showMessage(proxyPL, processingLog, "\t" + countUpdated + " "
                        + resPLPC.getString("msgChangeFinishingMethod_25")
                        + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
        if (countNotUpdated > 0) {
            showMessage(proxyPL, processingLog, "\t" + countNotUpdated + " "
                    + resPLPC.getString("msgChangeFinishingMethod_25")  + " "
                    + resPLPC.getString("msgChangeFinishingMethod_22")
                    + " " + resPLPC.getString("msgChangeFinishingMethod_23")); 
        }

        // Increment process bar
        proxyPL.incrementBar();
    }

    /**
     * Changes the finishing method on delivery variations for this distribution point, product and
     * size. The counts are returned in the same two-entry order as for internet orders.
     */
    private void changeFMDeliveryVar(ProductListPerCustomer plpcOld, ProductListPerCustomer plpcNew
            , ABSResourceBundle resPLPC, ScheduledProcessLogFile processingLog
            , ProxyCallbackProgressListener proxyPL, long sizeStarID, DistributionPoint dip)
            throws ServerArchipelException {

        ArrayList<Integer> r = pdDeliveryVariations.changeFinishingMethod(dip.getID()
	               , plpcOld.getProduct().getID()
	               , plpcOld.getSizeDefinition().getID()
	               , plpcOld.getFinishingMethod().getID()
	               , plpcNew.getFinishingMethod().getID()
	               , sizeStarID);

        int countUpdated = r.get(0);
        int countNotUpdated = r.get(1);

        showMessage(proxyPL, processingLog, "\t" + countUpdated + " "
                        + resPLPC.getString("msgChangeFinishingMethod_24")
                        + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
        if (countNotUpdated > 0) {
            showMessage(proxyPL, processingLog, "\t" + countNotUpdated + " "
                    + resPLPC.getString("msgChangeFinishingMethod_24") + " "
                    + resPLPC.getString("msgChangeFinishingMethod_22")
                    + " " + resPLPC.getString("msgChangeFinishingMethod_23"));
        }

        // Increment process bar
        proxyPL.incrementBar();
    }

    /**
     * Changes the finishing method on the product lists of this distribution point. The old and
     * new line IDs and the reason code are passed so the change can be linked to both lines.
     */
    private void changeFMPLPD(ProductListPerCustomer plpcOld, ProductListPerCustomer plpcNew, long reasonCodeID
            , ABSResourceBundle resPLPC, ScheduledProcessLogFile processingLog
            , ProxyCallbackProgressListener proxyPL, long sizeStarID, DistributionPoint dip)
            throws ServerArchipelException {

        ArrayList<Integer> r = pdProductListPerDistributionPoint.changeFinishingMethod(dip.getID()
	               , plpcOld.getProduct().getID()
	               , plpcOld.getSizeDefinition().getID()
	               , plpcOld.getFinishingMethod().getID()
	               , plpcNew.getFinishingMethod().getID()
	               , plpcNew.getFinishingMethod().getCode()
	               , sizeStarID
	               , plpcOld.getID()
	               , plpcNew.getID(), reasonCodeID);

        int countUpdated = r.get(0);
        int countNotUpdated = r.get(1);

        showMessage(proxyPL, processingLog, "\t" + countUpdated + " "
                + resPLPC.getString("lblConsumptionPoint_Text2")
                + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
        if (countNotUpdated > 0) {
            showMessage(proxyPL, processingLog, "\t" + countNotUpdated + " "
                    + resPLPC.getString("lblConsumptionPoint_Text2") + " "
                    + resPLPC.getString("msgChangeFinishingMethod_22")
                    + " " + resPLPC.getString("msgChangeFinishingMethod_23"));
        }

        // Increment process bar
        proxyPL.incrementBar();
    }

    /**
     * Copies all four customer price and discount sets from the old line ID to the new one. Each
     * copy is announced before it runs, so the log shows which copy was in progress if one throws.
     */
    private void changeFMCopyCustomerPrices(ProductListPerCustomer plpcOld, ProductListPerCustomer plpcNew
            , ABSResourceBundle resPLPC, ScheduledProcessLogFile processingLog
            , ProxyCallbackProgressListener proxyPL) throws ServerArchipelException {

        // Customer Rent Prices
        showMessage(proxyPL, processingLog, resPLPC.getString("msgCopyCustomerRentPrice"));
        pdCustomerRentPrice.copyCustomerRentPrice(plpcOld.getID(), plpcNew.getID());

        // Customer Wash Prices
        showMessage(proxyPL, processingLog, resPLPC.getString("msgCopyCustomerWashPrice"));
        pdCustomerWashPrice.copyCustomerWashPrice(plpcOld.getID(), plpcNew.getID());

        // Customer Rent Discount
        showMessage(proxyPL, processingLog, resPLPC.getString("msgCopyCustomerRentDiscount"));
        pdCustomerRentDiscount.copyCustomerRentDiscount(plpcOld.getID(), plpcNew.getID());

        // Customer Wash Discount
        showMessage(proxyPL, processingLog, resPLPC.getString("msgCopyCustomerWashDiscount"));
        pdCustomerWashDiscount.copyCustomerWashDiscount(plpcOld.getID(), plpcNew.getID());
    }

    /**
     * Builds the log file for a finishing method change. Its folder is LOG_DIRECTORY below the
     * configured log folder, or LOG_DIRECTORY alone when no log folder is set.
     */
    private ScheduledProcessLogFile getChangeFMProcessLog(String dialogCode, final String LOG_DIRECTORY) throws ServerArchipelException {

        int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());
        AbsLogProcessJob absLogProcessJob = null;
        long absLogProcessJobID = -1;
        // A process job record is created only for a non-negative destination setting other than
        // 1. Otherwise the job ID stays -1, and it is also -1 when job creation returns null.
        if(settingLogDestination > -1 && settingLogDestination != 1) {
            LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
            ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(dialogCode);
            absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
            absLogProcessJobID = absLogProcessJob != null ? absLogProcessJob.getID() : -1;
        }
        // Construct unique filename for the log file
        String logMask = ABSFileUtils.getUniqueMaskForLogFile();
        String folder = LOG_DIRECTORY;

        if (ABSFolders.getInstance().getLogFolder().length() > 0) {
            folder = ABSFolders.getInstance().getLogFolder()
                    + File.separatorChar
                    + LOG_DIRECTORY;
        }
        ScheduledProcessLogFile processingLog = new ScheduledProcessLogFile(
                "ChangeFinishingMethod", logMask, absLogProcessJobID, settingLogDestination, folder);
        return processingLog;
    }

    /**
     * Writes the header of the change log: customer, product, size, old and new finishing method,
     * the department and distribution point ranges, and the reason code. Labels are padded to 32
     * characters and codes to 12 so the values line up in columns.
     */
    private void changeFMShowMessageInitial(ProductListPerCustomer plpcOld, ProductListPerCustomer plpcNew
            , long minDepCode, long maxDepCode, long minDipCode, long maxDipCode
            , String minFunctionCode, String maxFunctionCode, String reasonCode
            , ABSResourceBundle resPLPC, ScheduledProcessLogFile processingLog
            , boolean showFunction, ProxyCallbackProgressListener proxyPL) {

        DescriptionObject oldFMDescription = plpcOld.getFinishingMethod().getDescription(getSession().getCurrentLanguage());
        DescriptionObject newFMDescription = plpcNew.getFinishingMethod().getDescription(getSession().getCurrentLanguage());
        showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(resPLPC.getString("lblCustomer_Text"), 32, ' ') + ": "
        		+ ABSStringUtils.rightPad(String.valueOf(plpcOld.getCustomer().getNumber()), 12,' ')
    			+ " " + plpcOld.getCustomer().getName());
        showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(resPLPC.getString("lblProduct_Text2"), 32, ' ') + ": "
                + ABSStringUtils.rightPad(plpcOld.getProduct().getCode(), 12, ' ')
                + " " + String.valueOf(plpcOld.getProduct().getDescription(getSession().getCurrentLanguage())));
        showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(resPLPC.getString("lblSizeDefinition_Text"), 32, ' ') + ": "
        		+ ABSStringUtils.rightPad(plpcOld.getSizeDefinition().getCode(), 12, ' ')
    			+ " " + String.valueOf(plpcOld.getSizeDefinition().getDescription(getSession().getCurrentLanguage())));
        showMessage(proxyPL, processingLog, "");
        // The description is appended only when both the description object and its text are
        // non-null, so a missing translation leaves just the code.
        showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(resPLPC.getString("msgChangeFinishingMethod_17")
        		+ " " + resPLPC.getString("lblFinishingMethod_Text"), 32, ' ') + ": "
                + ABSStringUtils.rightPad(plpcOld.getFinishingMethod().getCode(), 12, ' ')
                + (oldFMDescription == null || oldFMDescription.getDescription() == null ? "" : " " + oldFMDescription));
        showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(resPLPC.getString("msgChangeFinishingMethod_18")
        		+ " " + resPLPC.getString("lblFinishingMethod_Text"), 32, ' ') + ": "
                + ABSStringUtils.rightPad(plpcNew.getFinishingMethod().getCode(), 12, ' ')
                + (newFMDescription == null || newFMDescription.getDescription() == null ? "" : " " + newFMDescription));
        showMessage(proxyPL, processingLog, "");
        showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(resPLPC.getString("lblFromDepartment_Text"), 32, ' ')+ ": "
                + minDepCode);
        showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(resPLPC.getString("lblToDepartment_Text"), 32, ' ')+ ": "
                + maxDepCode);
        showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(resPLPC.getString("lblFromDistributionPoint_Text"), 32, ' ') + ": "
                + minDipCode);
        showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(resPLPC.getString("lblToDistributionPoint_Text"), 32, ' ') + ": "
                + maxDipCode);
        // The wearer function range is printed only when the caller asks for it.
        if (showFunction) {
		    showMessage(proxyPL, processingLog
		    		, ABSStringUtils.rightPad(resPLPC.getString("lblFromWearerFunction_Text"), 32, ' ') + ": " + minFunctionCode);
		    showMessage(proxyPL, processingLog
		    		, ABSStringUtils.rightPad(resPLPC.getString("lblToWearerFunction_Text"), 32, ' ') + ": " + maxFunctionCode);
        }
        showMessage(proxyPL, processingLog, "");
        showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(resPLPC.getString("lblReasonCode_Text"), 32, ' ')
                + ": " + reasonCode);
        showMessage(proxyPL, processingLog, "");
    }

    /**
     * Deletes everything tied to one customer in a contract. The price lists per customer go first
     * and the contract customer row goes last, after its products, standard inventory, emblem
     * templates and wearer functions.
     */
    public void removeContractCustomer(List<GeneralPriceList> generalPriceList, long contractID, long customerID,
            long contractCustomerID) throws ServerArchipelException {
        for (GeneralPriceList gpl : generalPriceList) {
            pdPriceListPerCustomer.removePriceListPerCustomerForContractCustomer(gpl, customerID);
        }
        pdContractProductPLPC.remove(contractID, customerID);
        pdContractStdInventory.removeContractCustomerStandardInventory(contractID, customerID);
        pdContractEmbTemp.removeContractCustomerEmblemTemplates(contractID, customerID);
        pdWearerFunction.removeContractCustomerWearerFunctions(contractID, customerID);
        pdContractCustomer.remove(contractCustomerID);
    }

    /**
     * Copy Wearer Function to the given Customers in Contract
     */
    public void copyContractWearerFunctionToCustomers(final CallbackObject pl,
                                                      final ContractWearerFunction contractWearerFunction,
                                                      final List<ContractCustomer> contractCustomers) throws ServerArchipelException {
        copyContractComponentToCustomers(new ProxyCallbackProgressListener(pl), contractWearerFunction, contractCustomers,
                this::addContractWearerFunctionToCustomer);
    }

    /**
     * Copy Emblem Template to the given Customers in Contract
     */
    public void copyContractEmblemTemplateToCustomers(final CallbackObject pl,
                                                      final ContractEmbTemp contractEmbTemp,
                                                      final List<ContractCustomer> contractCustomers) throws ServerArchipelException {
        copyContractComponentToCustomers(new ProxyCallbackProgressListener(pl), contractEmbTemp, contractCustomers,
                this::addContractEmblemTemplateToCustomer);
    }

    private void addContractWearerFunctionToCustomer(final ProcessAddCustomerToContract processAddCustomerToContract,
            final ContractWearerFunction contractWearerFunction,
            final ContractCustomer contractCustomer) throws ServerArchipelException {
        // Works on a copy so the source wearer function keeps its own identity and can be copied
        // to the next customer in the loop.
        final ContractWearerFunction cwf = (ContractWearerFunction) contractWearerFunction.makeCopy();
        processAddCustomerToContract.prepareContractWearerFunctionForInsert(cwf);
        processAddCustomerToContract.createAndInsertToDBContractWearerFunction(cwf, contractCustomer);
    }

    private void addContractEmblemTemplateToCustomer(final ProcessAddCustomerToContract processAddCustomerToContract,
            final ContractEmbTemp contractEmbTemp,
            final ContractCustomer contractCustomer) throws ServerArchipelException {
        // Works on a copy, then loads its lines and prices into it before any price list copy or
        // insert. Both of those steps need them filled in.
        final ContractEmbTemp cet = (ContractEmbTemp) contractEmbTemp.makeCopy();
        pdContractEmbTemp.loadLines(cet);
        pdContractEmbTemp.loadPrices(cet);
        processAddCustomerToContract.copyPriceListForEmblemIfNecessary(cet, contractCustomer);
        processAddCustomerToContract.createAndInsertToDBContractEmblemTemplate(cet, contractCustomer);
    }

    /**
     * Runs one add step per customer for a contract component, sharing a single
     * ProcessAddCustomerToContract so system settings and modules are read once per call. A
     * ContractSpecialCharge is handled as part of a larger process: for it this method neither
     * starts nor ends the progress process, so the caller owns that lifecycle.
     */
    private <T extends PersistentObject> void copyContractComponentToCustomers(final ProxyCallbackProgressListener proxyPL,
            final T contractComponent,
            final List<ContractCustomer> contractCustomers,
            final AddContractComponentToCustomerConsumer<ProcessAddCustomerToContract, T, ContractCustomer> consumer) throws ServerArchipelException {
        final ABSResourceBundle res = getResourceBundle("ContractComponents_Res");
        final ProcessAddCustomerToContract processAddCustomerToContract = Main.getBean(ProcessAddCustomerToContract.class);
        processAddCustomerToContract.readSystemSettingsAndModules();
        processAddCustomerToContract.setProxyCallbackProgressListener(proxyPL);

        final boolean isComponentCSC = contractComponent instanceof ContractSpecialCharge;

        // A ProcessCancelledException stops the loop and is only logged, so customers already
        // handled keep their copies and the caller sees a normal return. A
        // GeneralPriceListException is shown and rethrown. Any other ServerArchipelException
        // passes through without an error message on the listener.
        try {
            if (!isComponentCSC) {
                proxyPL.startProcess();
            }

            // The bar gets one unit per customer and is incremented once after each customer's
            // step. With 3 customers, it reaches 3 only if none fails or is cancelled.
            proxyPL.setNoOfUnitsBar(contractCustomers.size());

            // The heading line is written only for a special charge and only when there is at
            // least one customer, so an empty list produces no heading.
            if (ABSCollectionsUtils.isNotEmpty(contractCustomers) && isComponentCSC) {
                proxyPL.setMessage("Adding SpecialCharge " + ((ContractSpecialCharge) contractComponent).getCode() + " for following Customer(s):");
            }

            for (final ContractCustomer contractCustomer : contractCustomers) {
                proxyPL.setMessage(res.getString("msgCustomer") + " " + contractCustomer.getCustomer().getNumber() + " " + contractCustomer.getCustomer().getName());
                consumer.accept(processAddCustomerToContract, contractComponent, contractCustomer);
                proxyPL.incrementBar();
            }
        } catch (final ProcessCancelledException e) {
            proxyPL.setErrorMessage(e.getMessage());
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        } catch (final GeneralPriceListException e) {
            proxyPL.setErrorMessage(e.getMessage());
            throw e;
        } finally {
            // Ends the process even after an exception, so the client progress dialog is closed.
            // This covers every case where it was started here.
            if (!isComponentCSC) {
                proxyPL.endProcess(ServerSessionMgr.getCurrentSession());
            }
        }
    }

    /**
     * The lowest allowed priority comes from the add process for this price list and customer. The
     * search for a free priority for the customer and price type is then delegated to the data
     * layer.
     */
    public short getAvailablePriorityForCustomerAndPriceType(final ContractCustomer contractCustomer, final ContractPriceList cpl) throws ServerArchipelException {
        final ProcessAddCustomerToContract processAddCustomerToContract = Main.getBean(ProcessAddCustomerToContract.class);
        final int minValue = processAddCustomerToContract.getMinValue(cpl, contractCustomer);
        return pdPriceListPerCustomer.getAvailablePriorityForCustomerAndPriceType(contractCustomer.getCustomer().getID(),
                cpl.getPriceType(), cpl.getPriority(), minValue);
    }

}
