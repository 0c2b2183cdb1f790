package obvatia.bl.scan;
import obvatia.bl.Main;
import obvatia.bl.ServerMgr;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.AppServerConfig;
import obvatia.dal.billing.PDRouteTransaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;
import obvatia.bl.ABSModules;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dto.plant.DTOBusinessUnit;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import obvatia.bl.customer.ProductConversionLine;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.SizeDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ResValSchemeDefinition;
import obvatia.bl.customer.ResidualValueHistory;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.ors.UniqueORPackRagContents;
import obvatia.bl.ors.UniqueORPackUniqueContents;
import obvatia.dal.customer.PricesPDHelper;
import java.util.stream.Collectors;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.Supplier;
import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.IPrintQueue;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.util.ABSResourceBundle;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.CustomerReissuePrice;
import obvatia.bl.delivery.PackingNoteGenerator;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.SubstituteProduct;
import obvatia.bl.product.SubstituteSize;
import obvatia.dal.PersistenceDelegate;
import obvatia.dto.DTODeliveryDateWithRouteStop;
import obvatia.dto.DTONumber2;
import obvatia.exceptions.NoDataFoundException;
import obvatia.util.ABSStringUtils;
import java.util.Optional;
import obvatia.util.SelectionCriteria;
import java.util.Arrays;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.Wearer;
import obvatia.cache.CacheManager;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dto.DTORagInBatchMultiple;
import obvatia.util.ProcessCancelledException;
import java.text.SimpleDateFormat;
import obvatia.dto.ResidualValueAmtPerc;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import obvatia.bl.garment.Locker;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSFolders;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.bl.garment.ReceiveInStockHistory;
import obvatia.dto.DTONumber;
import obvatia.dto.scan.DTOUniqueItemForUndoOutScan;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.garment.StockTransferHeader;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.garment.CustomerGarmentDispenser;
import obvatia.bl.ors.CleanroomBatchContent;
import obvatia.bl.ors.CleanroomBatchCustomer;
import obvatia.bl.product.FabricCharge;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;

@Service
@Scope("prototype")
public class ScanProcedures extends ScanProcesses {

    private ServerMgr serverMgr;
    private AppServerCache appServerCache;
    private AppServerConfig appServerConfig;
    private DatabaseSettingsCache databaseSettingsCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    private PDRouteTransaction pdRouteTransaction;

    private boolean hasUNFCUSTOM;
    private long flagIDForDuplicate;

    @Override
    public void initializeDelegates() throws ServerArchipelException {
        // Super must run first, because it sets up pdAutomaticFlag, which is used next.
        super.initializeDelegates();

        // automatic flag used for duplicate scans
        flagIDForDuplicate = this.pdAutomaticFlag.getFlagIDForEventType(43);
    }

    /**
     * Builds and stores one delivery scan for a unique item before it goes back to stock, so the
     * item's history shows a delivery first. A newWearerEmploymentID of -1 means the item's
     * current wearer employment is used; any other value supplies the wearer, distribution point
     * and delivery point. The item is always cast to UniqueItemNonPool, since its wearer
     * employment is read on every path.
     */
    public void createDeliveryScanBeforeReturnToStockUniqueItem(UniqueItem uniqueItem, long newWearerEmploymentID) throws ServerArchipelException {
        // The timestamp and the date are taken once, so the scan time and the start of the
        // delivery date search agree.
        Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
        Date currentDate = Date.valueOf(LocalDate.now());
        UniqueItemNonPool uinp = (UniqueItemNonPool) uniqueItem;

        WearerEmployment delScanWE = new WearerEmployment(newWearerEmploymentID);
        // The item is loaded again only if product, size or finishing method is missing, because
        // all three are copied onto the scan.
        if (uniqueItem.getProduct() == null || uniqueItem.getSizeDefinition() == null || uniqueItem.getFinishingMethod() == null) {
            pdUniqueItem.loadInfo(uniqueItem);
        }
        DeliveryScan deliveryScan = new DeliveryScan();
        deliveryScan.setBusinessUnit(uniqueItem.getBusinessUnit());
        deliveryScan.setScanTimeStamp(timestamp);
        deliveryScan.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));
        // Outside a plant process the customer and links come straight from the item and its
        // current employment. The new employment id is not used here.
        if (plantProcess == null) {
            deliveryScan.setCustomerLink(new CustomerLink(uniqueItem.getCustomer().getID()));
            deliveryScan.setWearerEmploymentLink(new WearerEmploymentLink(uinp.getWearerEmployment().getID()));
            deliveryScan.setDistributionPointLink(new DistributionPointLink(uinp.getWearerEmployment().getDistributionPoint().getID()));
            pdDistributionPoint.loadRelatedInfoLink(deliveryScan.getDistributionPointLink());
        } else {
            // For non-pool items the customer is taken from the wearer rather than from the item.
            if (uniqueItem instanceof UniqueItemNonPool) {
                deliveryScan.setCustomerLink(new CustomerLink(uinp.getWearerEmployment().getWearer().getCustomer().getID()));
            } else {
                deliveryScan.setCustomerLink(new CustomerLink(uniqueItem.getCustomer().getID()));
            }

            if (newWearerEmploymentID != -1) {
                // A failed load is logged and processing goes on. The loads that follow then work
                // on whatever the employment object holds.
                try {
                    pdWearerEmployment.loadJustInfo(delScanWE);
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
                pdDistributionPoint.loadInfo(delScanWE.getDistributionPoint());
                if (delScanWE.getWearer() != null) {
                    pdWearer.loadInfo(delScanWE.getWearer());
                }
                if (delScanWE.getGarmentDispenser() != null) {
                    pdGarmentDispenser.loadInfo(delScanWE.getGarmentDispenser());
                }
                if (delScanWE.getLocker() != null) {
                    pdLocker.loadInfo(delScanWE.getLocker());
                }

                deliveryScan.setWearerEmploymentLink(new WearerEmploymentLink(newWearerEmploymentID));
                deliveryScan.setDistributionPointLink(new DistributionPointLink(delScanWE.getDistributionPoint().getID()));
                // The distribution point number is copied onto the link so it travels with the
                // scan without another lookup.
                long distribPointNumber = delScanWE.getDistributionPoint().getDistributionPointNumber();
                deliveryScan.getDistributionPointLink().setDistributionPointNumber(distribPointNumber);
                if (delScanWE.getDeliveryPoint() != null) {
                    deliveryScan.setDeliveryPointLink(new DeliveryPointLink(delScanWE.getDeliveryPoint().getID()));
                } else if (delScanWE.getGarmentDispenser() != null) {
                    deliveryScan.setDeliveryPointLink(new DeliveryPointLink(delScanWE.getGarmentDispenser().getDeliveryPoint().getID()));
                } else if (delScanWE.getLocker() != null) {
                    deliveryScan.setDeliveryPointLink(new DeliveryPointLink(delScanWE.getLocker().getDeliveryPoint().getID()));
                }

            } else {
                try {
                    pdWearerEmployment.loadJustInfo(uinp.getWearerEmployment());
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
                pdDistributionPoint.loadInfo(uinp.getWearerEmployment().getDistributionPoint());
                if (uinp.getWearerEmployment().getWearer() != null) {
                    pdWearer.loadInfo(uinp.getWearerEmployment().getWearer());
                }
                if (uinp.getWearerEmployment().getGarmentDispenser() != null) {
                    pdGarmentDispenser.loadInfo(uinp.getWearerEmployment().getGarmentDispenser());
                }
                if (uinp.getWearerEmployment().getLocker() != null) {
                    pdLocker.loadInfo(uinp.getWearerEmployment().getLocker());
                }
                deliveryScan.setWearerEmploymentLink(new WearerEmploymentLink(uinp.getWearerEmployment().getID()));
                deliveryScan.setDistributionPointLink(new DistributionPointLink(uinp.getWearerEmployment().getDistributionPoint().getID()));
                deliveryScan.getDistributionPointLink().setDistributionPointNumber(uinp.getWearerEmployment().getDistributionPoint().getDistributionPointNumber());
            }
        }

        // Fallback when the current employment was requested, or when the new employment named no
        // delivery point directly or through its dispenser or locker. The order is the same as
        // above: delivery point, then garment dispenser, then locker.
        if (newWearerEmploymentID == -1 || deliveryScan.getDeliveryPointLink() == null) {
            if (uinp.getWearerEmployment().getDeliveryPoint() != null) {
                deliveryScan.setDeliveryPointLink(new DeliveryPointLink(uinp.getWearerEmployment().getDeliveryPoint().getID()));
            } else if (uinp.getWearerEmployment().getGarmentDispenser() != null) {
                deliveryScan.setDeliveryPointLink(new DeliveryPointLink(uinp.getWearerEmployment().getGarmentDispenser().getDeliveryPoint().getID()));
            } else if (uinp.getWearerEmployment().getLocker() != null) {
                deliveryScan.setDeliveryPointLink(new DeliveryPointLink(uinp.getWearerEmployment().getLocker().getDeliveryPoint().getID()));
            }
        }
        
        // Last resort is the delivery point of the current employment's distribution point, so the
        // check before create normally finds a delivery point link.
        if (deliveryScan.getDeliveryPointLink() == null) {
            deliveryScan.setDeliveryPointLink(new DeliveryPointLink(uinp.getWearerEmployment().getDistributionPoint().getDeliveryPoint().getID()));
        }

        deliveryScan.setProductLink(uniqueItem.getProduct() != null ? new ProductLink(uniqueItem.getProduct().getID()) : null);
        deliveryScan.setSizeDefinitionLink(uniqueItem.getSizeDefinition() != null ? new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()) : null);

        deliveryScan.setFinishingMethod(uniqueItem.getFinishingMethod());

        // Records which business unit did the processing, only when internal calculation is on.
        if (hasInternalCalc) {
            deliveryScan.setInternalProcessingBU(getSession().getCurrentBusinessUnit());
        }

        // Route control and the last out stop are only worked out outside a plant process. Inside
        // one, both route control and packing note are cleared.
        if (plantProcess == null) {
            if (uniqueItem.getUniqueItemRoute() != null && uniqueItem.getUniqueItemRoute().getLastOutRoute() != null) {
                try {
                    deliveryScan.setRouteControl(createRouteControl(uniqueItem.getUniqueItemRoute().getLastOutRoute(), uniqueItem.getUniqueItemRoute().getLastOutDate()));
                } catch (Exception ex) {
                    ExceptionHandlerServer.handle(ex);
                    deliveryScan.setRouteControl(null);
                    System.out.println("Problems creating routecontrol using route id = " + uniqueItem.getUniqueItemRoute().getID());
                }

                // fill in the last out stop from the first route stop when it is missing
                if (deliveryScan.getRouteControl() != null) {
                    // When the route has no last out stop, pick one for it. This matches the stop
                    // number of the route's first route stop, or else takes the first stop
                    // returned. The item's route is changed in memory only.
                    if (uniqueItem.getUniqueItemRoute() != null && uniqueItem.getUniqueItemRoute().getLastOutStop() == null && uniqueItem.getUniqueItemRoute().getLastOutRoute() != null) {
                        RouteStop rs = null;
                        if (uniqueItem.getUniqueItemRoute().getLastOutRoute().getAllRouteStops() != null && !uniqueItem.getUniqueItemRoute().getLastOutRoute().getAllRouteStops().isEmpty()) {
                            rs = uniqueItem.getUniqueItemRoute().getLastOutRoute().getAllRouteStops().get(0);
                        }
                        Stop fStop = null;
                        if (rs != null) {
                            // Customer and delivery point links must already be set here, because
                            // both ids filter the stop lookup.
                            ArrayList<Stop> allStops = this.pdStop.getStopsPerRouteStop(rs.getID(), deliveryScan.getRouteControl().getID(), deliveryScan.getCustomerLink().getID(), deliveryScan.getDeliveryPointLink().getID());
                            if (allStops != null && !allStops.isEmpty()) {
                                for (Stop s : allStops) {
                                    if (s.getStopNumber() == rs.getStopNumber()) {
                                        fStop = s;
                                        break;
                                    }
                                }
                                if (fStop == null) {
                                    fStop = allStops.get(0);
                                }
                            }
                        }
                        if (fStop != null) {
                            uniqueItem.getUniqueItemRoute().setLastOutStop(fStop);
                        }
                    }
                }
            }
        } else {
            deliveryScan.setRouteControl(null);
            deliveryScan.setPackingNote(null);
        }

        Date deliveryDate = null;
        try {
            DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
            // Planned date is the customer's next delivery date after today. If this fails, the
            // error is only logged, the date stays unset and the scan is still created.
            deliveryDate = deliverySchemeProcedures.getNextDeliveryDate(currentDate, deliveryScan.getCustomerLink().getID(), -1L, -1, false, false);
            deliveryScan.setPlannedDeliveryDate(deliveryDate);
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error");
        }

        deliveryScan.setFromStock(false);  //This is always a delivered scan
        deliveryScan.setChargeWashing(true);

        deliveryScan.setPreviousStay(uniqueItem.getPrevStay());

        deliveryScan.setPlantDepartment(new PlantDepartment(getPlantDepartmentID()));
        deliveryScan.setLocker(uinp.getWearerEmployment().getLocker());
        deliveryScan.setReasonCode(null);
        deliveryScan.setScanStation(getSession().getWorkstationCode());
        deliveryScan.setOutScanNoDelivery(8);

        // Nothing is persisted unless product, size, finishing method, delivery point and
        // distribution point are all set. When one is missing the method returns quietly, with no
        // scan and no error.
        if (deliveryScan.getProductLink() != null && deliveryScan.getSizeDefinitionLink() != null
                && deliveryScan.getFinishingMethod() != null && deliveryScan.getDeliveryPointLink() != null
                && deliveryScan.getDistributionPointLink() != null) {

            this.pdDeliveryScan.create(deliveryScan);
        }
    }

	/**
	 * Returns a unique item to stock: resets its status, stay, scan dates and pool or wearer
	 * links, clears its flags, stores it, and writes the return scan, out-of-circulation history,
	 * stock, dispenser, budget and return-rent records as the settings and modules call for.
	 */
	public void returnToStockUniqueItem(ReturnToStockUIPO dto) throws ServerArchipelException {
		detachEmblems(dto.getUniqueItem(), null);
		int settingOutOfCircHistOpn = 0;
		
		
		// If the setting cannot be read, the error is only logged and 0 is used, so packing notes
		// fall back to the customer's own choice below.
		try {
			settingOutOfCircHistOpn = systemSettingsAndModulesMgr.getIntSettingValue(getSession()
					.getCurrentBusinessUnit().getPlant(), "OUTOFCIRCHISTORYTOPN");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, res.getString("Error_setting") + "OUTOFCIRCHISTORYTOPN");
			settingOutOfCircHistOpn = 0;
		}

		boolean hasResidualValueHistory = systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDUALVALUEHISTORY);
		boolean hasJSGCustom = systemSettingsAndModulesMgr.hasModule(ABSModules.JSGCUSTOM);
		boolean isCustomerEUT = CustomerCode.EUT.getCode().equalsIgnoreCase(companyName)
				|| CustomerCode.EUP.getCode().equalsIgnoreCase(companyName)
				|| CustomerCode.URM.getCode().equalsIgnoreCase(companyName);
		boolean hasVariableServices = systemSettingsAndModulesMgr.hasModule(ABSModules.VARIABLESERVICES);
		boolean isCustomerOwned = false;

		UniqueItem uniqueitem = dto.getUniqueItem();
		ProductListPerCustomer plpc = dto.getPLPC();

		if(hasVariableServices){
			isCustomerOwned = pdUniqueItem.isUniqueItemCOG(uniqueitem.getID());
		}
		
		// For these customers a delivery scan is made before the status changes, and the delivery
		// scans tied to the item are deleted again further down.
		if (isCustomerEUT) {
			createDeliveryScanBeforeReturnToStockUniqueItem(uniqueitem, -1);
		}
		
		pdUniqueItem.updateORPackStatus(uniqueitem);
		Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
		Date currentDate = Date.valueOf(LocalDate.now());

		boolean pool = uniqueitem.getPoolItem() == 1;
		// The business unit is kept before it is replaced, because the history and the dispenser
		// transaction still need the unit the item came from.
		BusinessUnit oldBusinessUnit = uniqueitem.getBusinessUnit();

		// Passive stock items with unique IDs across all databases go to the business unit that
		// manages their stock room; all others go to the session's current business unit.
		if (uniqueitem.getProduct().isRecordPassiveStock() && databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID()) {
			DTOBusinessUnit managedbyBusinessUnit = pdStockRoom.getManagedByBUForStockRoom(uniqueitem
					.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom().getID());
			uniqueitem.setBusinessUnit(new BusinessUnit(managedbyBusinessUnit.getID()));
		} else {
			uniqueitem.setBusinessUnit(getSession().getCurrentBusinessUnit());
		}
		// The previous status and stay are copied before being overwritten, because the
		// transaction type, history and later branches all read getPrevStatus.
		uniqueitem.setPrevStatus(uniqueitem.getStatus()); // prev status
		uniqueitem.setStatus(getStatus("10")); // set status "Return to Stock"
		uniqueitem.setStatusChangeDate(timestamp);
		uniqueitem.setPrevStay(uniqueitem.getStay()); // prev stay
		uniqueitem.setStayChangeDate(timestamp);
		uniqueitem.setStay(new Stay(appServerCache.getStayID(1, 10, getSession().getLocale())));
		long transactionTypeID = 0;
		// The transaction type follows the previous status: 30 gives 16, 25 or 10 gives 412, 70
		// gives 18, and any other code gives 15.
		if (uniqueitem.getPrevStatus().getCode().equals("30")) {
			transactionTypeID = 16;
		} else if (uniqueitem.getPrevStatus().getCode().equals("25") || uniqueitem.getPrevStatus().getCode().equals("10")) {
			transactionTypeID = 412;
		} else if (uniqueitem.getPrevStatus().getCode().equals("70")) {
			transactionTypeID = 18;
		} else {
			transactionTypeID = 15;
		}
		// Make scan
		Scan scan = uniqueitem.makeScan(getSession().toUserSession(), transactionTypeID);
		scan.setIssueDate(null);
		scan.setDaysLate(0);
		scan.setReasonCode(uniqueitem.getUniqueItemFixedInfo().getReasonCode());
		scan.setRoute(null);
		scan.setCustomerOwned(uniqueitem.isCustomerOwned());

		// Residual value history
		double replacementPrice = contractService.calculateActualReplacementPrice(plpc, uniqueitem.getUniqueItemFixedInfo());
		ArrayList residualValue = null;
		if (hasResidualValueHistory && plpc != null) {
			ResidualValueScheme rvs = plpc.getResidualValueScheme();
			// Calculation basis 3 works the residual value out from the actual weeks in use; its
			// first element is later used as the history amount and the item's residual value
			// amount.
			if (rvs.getCalculationBasis() == 3) {
				residualValue = calculateResidualValueActualWeeksInUse(rvs, uniqueitem, replacementPrice, null, true,
						true, null);
			}
		}

		OutOfCirculationHistory history = null;
		InvoiceLineProduct lossChargeInvoiceLine = uniqueitem.getUniqueItemFixedInfo().getLossChargeInvoiceLine();
		// Previous status 25 or 10 means the item was already in stock, so no out-of-circulation
		// history is written; the scan, route removal and wearer transactions below skip these two
		// statuses for the same reason.
		if (uniqueitem.getCustomer() != null && !uniqueitem.getPrevStatus().getCode().equals("25")
				&& !uniqueitem.getPrevStatus().getCode().equals("10")) {

			history = new OutOfCirculationHistory();
			history.setProcessBusinessUnit(getSession().getCurrentBusinessUnit());
			history.setForBusinessUnit(oldBusinessUnit);
			history.setUniqueItem(uniqueitem);
			history.setOutOfCircDate(timestamp);
			history.setInCircDate(uniqueitem.getUniqueItemFixedInfo().getFirstIssueDate());
			history.setReasonCode(uniqueitem.getUniqueItemFixedInfo().getReasonCode());
			history.setQuantity(1);
			// The following 3 are to be saved in the OutOfCirculationHistory
			// table
			Calendar calendar = ABSCalendar.getInstance();
			history.setOutOfCircYear(ABSDateUtils.getYearNumberOfWeek(calendar.getTime()));
			history.setOutOfCircWeek(ABSDateUtils.getWeekNumber(calendar.getTime()));
			history.setOutOfCircDay(ABSDateUtils.fromJavaToABSDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK)));
			// Days are turned into weeks and rounded up, so 8 days gives 2 weeks and 14 days gives
			// 2 weeks.
			history.setWeeksInUsePrevIssue(
					(int) ABSNumberUtils.roundUp(uniqueitem.getUniqueItemFixedInfo().getDaysInCircPrevIssue() / 7.0));
			history.setWeeksInUseThisIssue((int) ABSNumberUtils
					.roundUp(ABSDateUtils.getDaysBetween(uniqueitem.getUniqueItemFixedInfo().getLastIssueDate(),
							currentDate) / 7.0));
			history.setNormLifeTime(dto.getNormLifeTime());
			history.setEndDateFullRent(uniqueitem.getUniqueItemFixedInfo().getEndDateFullRent());
			// Leased items store their own residual value and no entered or charged percentage,
			// and their history always gets status 4.
			if (uniqueitem.getLeaseWeeks() == null) {
				history.setTheoreticalPercentage(dto.getCalculatedPercentage());
				history.setEnteredPercentage(dto.getEnteredPercentage().getEnteredPercentage());
				history.setToBeChargePercentage(dto.getEnteredPercentage().getPercentage(replacementPrice));
			} else {
				history.setTheoreticalPercentage(uniqueitem.getResidualValue());
				history.setEnteredPercentage(0);
				history.setToBeChargePercentage(0);
			}
			history.setRagReason(null);
			// Pool items have no wearer, so the customer comes from the current distribution
			// point, then from the last distribution point link, and otherwise from the related
			// customer.
			if (!pool) {
				history.setCustomer(uniqueitem.getCustomer());
			} else {
				if (((UniqueItemPool) uniqueitem).getDistributionPoint() != null) {
					history.setCustomer(((UniqueItemPool) uniqueitem).getDistributionPoint().getDepartment()
							.getCustomer());
				} else if (((UniqueItemPool) uniqueitem).getLastDistributionPointLink() != null) {
					history.setCustomer(((UniqueItemPool) uniqueitem).getLastDistributionPointLink()
							.getDepartmentLink().getCustomerLink().getCustomer());
				} else {
					history.setCustomer(uniqueitem.getRelatedCustomer());
				}
			}

			if (uniqueitem.getLeaseWeeks() != null) {
				history.setStatus(OutOfCirculationHistory.STATUS_NO_RESVALUE_CHARGED);
			} else if (((history.getReasonCode() == null || history.getReasonCode().isChargeResidualValue())
					&& (pool
							|| (((UniqueItemNonPool) uniqueitem).getWearerInventory().getLossChargeDate() == null
									&& uniqueitem.getUniqueItemFixedInfo().getLossChargeDate() == null))
					&& !uniqueitem.isCustomerOwned() && (getChargeResValueForGrade() == 0 || plpc == null
							|| !plpc.isChargeResValueNewOnly() || dto.getQualityGrade().isNewGarment()))) {
				history.setStatus(OutOfCirculationHistory.STATUS_CHARGE);
			} else {
				history.setStatus(OutOfCirculationHistory.STATUS_FREE_OF_CHARGE);
			}

			if (!pool) {
				history.setWearerEmployment(((UniqueItemNonPool) uniqueitem).getWearerEmployment());
				history.setDistributionPoint(((UniqueItemNonPool) uniqueitem).getWearerEmployment()
						.getDistributionPoint());
			} else {
				history.setWearerEmployment(null);
				if (((UniqueItemPool) uniqueitem).getDistributionPoint() != null) {
					history.setDistributionPoint(((UniqueItemPool) uniqueitem).getDistributionPoint());
				} else if (((UniqueItemPool) uniqueitem).getLastDistributionPointLink() != null) {
					history.setDistributionPoint(((UniqueItemPool) uniqueitem).getLastDistributionPointLink()
							.getDistributionPoint());
				} else if (uniqueitem.getRelatedCustomer() != null) {
					history.setDistributionPoint(new DistributionPoint(pdCustomer
							.getLastDistibutionOfLastDepartment(uniqueitem.getRelatedCustomer().getID())));
				}
			}
			history.setInvoiceHeaderID(0);
			history.setProduct(uniqueitem.getProduct());
			history.setSizeDefinition(dto.getSize());
			history.setWorkstationCode(getSession().getWorkstationCode());
			history.setCustomerOwned(uniqueitem.isCustomerOwned());
			history.setCustomerRelated(uniqueitem.getRelatedCustomer() != null);
			history.setQualityGrade(uniqueitem.getUniqueItemFixedInfo().getQualityGrade());

			// A custom amount replaces the calculated one; otherwise an amount is only calculated
			// with residual value history or the JSG custom module, and is 0 without them.
			if (dto.getEnteredPercentage().isCustomAmount()) {
				history.setAmount(dto.getEnteredPercentage().getAmount());
				history.setResidualValue(replacementPrice);
			} else if (hasResidualValueHistory || hasJSGCustom) {
				history.setResidualValue(replacementPrice);
				// The currency is loaded when missing, because its decimals are needed to round
				// the amount.
				if (uniqueitem.getCustomer().getCurrency() == null) {
					uniqueitem.getCustomer()
							.setCurrency(pdCustomer.getCustomerCurrency(uniqueitem.getCustomer().getID()));
				}
				history.setAmount(dto.getEnteredPercentage().getRoundedAmount(replacementPrice,
						uniqueitem.getCustomer().getCurrency().getDecimals()));
				if (hasResidualValueHistory && plpc != null) {
					ResidualValueScheme rvs = plpc.getResidualValueScheme();
					if (rvs.getCalculationBasis() == 3) {
						history.setAmount((Double) residualValue.get(0));
					}
				}
				history.setCurrency(uniqueitem.getCustomer().getCurrency());
			} else {
				history.setAmount(0);
			}

			if (uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
				history.setStockRoom(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom());
				history.setRowCode(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getRowCode());
				history.setLocationCode(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getLocationCode());
				history.setAreaCode(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getAreaCode());
			}

			history.setChargeType(OutOfCirculationHistory.CHARGETYPE_RESVALUE);
			history.setPrimaryID(uniqueitem.getPrimaryID());
			history.getCustomer().setScansOnDeliveryNote(
					pdCustomer.getScansOnDeliveryNoteForCustomer(history.getCustomer().getID()));
			// A packing note ID of -999 is used when the customer takes back returned stock items
			// or the setting is 1; otherwise -1 is used.
			if (history.getCustomer().isReturnedToStockItems() || settingOutOfCircHistOpn == 1) {
				history.setPackingNoteID(-999L);
			} else {
				history.setPackingNoteID(-1L);
			}

			if (history.getCustomer() != null) {
				history.setInvoicedBusinessUnit(pdProduct.getInvoiceBusinessUnit(history.getCustomer().getID(),
						history.getProduct().getID(), true, false));
			} else {
				history.setInvoicedBusinessUnit(pdProduct.getInvoiceBusinessUnit(-1L,
						history.getProduct().getID(), true, false));
			}

			if (lossChargeInvoiceLine != null) {
				history.setLossChargeInvoiceLineID(lossChargeInvoiceLine.getID());
			}
		}

		scanService.undoRagResidualValueHistory(uniqueitem, plpc, history, dto.getTransactionType(),
				dto.getEnteredPercentage(), dto.getCalculatedPercentage());

		uniqueitem.setPlannedDeliveryDate(null);
		uniqueitem.setLastInScanDate(null);
		uniqueitem.setLastOutScanDate(null);
		uniqueitem.setLastScanDate(timestamp);
		// The current distribution point or wearer employment is saved as the last link before the
		// item is made a non-pool item.
		if (pool) {
			if (((UniqueItemPool) uniqueitem).getDistributionPoint() != null) {
				((UniqueItemPool) uniqueitem).setLastDistributionPointLink(new DistributionPointLink(
						((UniqueItemPool) uniqueitem).getDistributionPoint().getID()));
			}
			((UniqueItemPool) uniqueitem).setDistributionPoint(null);
		} else if (uniqueitem instanceof UniqueItemNonPool) {
			uniqueitem.setLastWearerEmpLink(new WearerEmploymentLink(((UniqueItemNonPool) uniqueitem)
					.getWearerEmployment().getID()));
		}

		uniqueitem.setDeliveryFromStock(false);
		uniqueitem.setPoolItem(0); // set not pool
		uniqueitem.getUniqueItemFixedInfo().setLastOnStockDate(currentDate);
		uniqueitem.getUniqueItemFixedInfo().setDaysInStockPrevious(0);
		// The days of this issue are added to the days in circulation so the next issue carries
		// the running total.
		uniqueitem.getUniqueItemFixedInfo().setDaysInCircPrevIssue(
				uniqueitem.getUniqueItemFixedInfo().getDaysInCircPrevIssue()
						+ ABSDateUtils.getDaysBetween(uniqueitem.getUniqueItemFixedInfo().getLastIssueDate(),
								currentDate));
		// Without residual value history, -999 is stored unless a custom amount was entered.
		if (!hasResidualValueHistory) {
			uniqueitem.setResidualValueAmount(
					dto.getEnteredPercentage().isCustomAmount() ? dto.getEnteredPercentage().getAmount() : -999);
		} else {
			// reset residual value amount if the customer product list says so
			if ((plpc != null && plpc.getResetRvUponReissue() == 1)) {
				uniqueitem.setResidualValueAmount(0);
			} else {
				ResidualValueScheme rvs = (plpc != null ? plpc.getResidualValueScheme() : null);
				if (rvs != null && rvs.getCalculationBasis() == 3) {
					uniqueitem.setResidualValueAmount((Double) residualValue.get(0));
				} else {
					uniqueitem.setResidualValueAmount(dto.getCalculatedPercentage() * replacementPrice / 100);
				}
			}
			uniqueitem.setResidualValue(dto.getEnteredPercentage().getPercentage(replacementPrice));
		}

		// Remove flag if there is any because not appropriate for return to
		// stock
		List<UniqueItemFlag> flags = pdUniqueItemFlag.loadAll(uniqueitem.getID(), false);
		// Every flag is marked 'D' because no flag stays on an item returned to stock.
		for (UniqueItemFlag flag : flags) {
			flag.setDbFlag('D');
		}
		uniqueitem.setAllUniqueItemFlags(flags);
		
		// an item flagged as duplicate gets a temporary ID and its duplicate flag removed
		boolean isDuplicateFlag = flags.stream().anyMatch(f -> f.getID() == flagIDForDuplicate);

		createOrUpdateWInvAndWInvCredit(dto, uniqueitem, currentDate, pool);

		if (dto.getReplacementWorkOrderID() > 0) {
			uniqueitem.setReplacementWorkOrder(new WorkOrder(dto.getReplacementWorkOrderID()));
		}

		if (uniqueitem.getAllUniqueItemFlags() != null && !uniqueitem.getAllUniqueItemFlags().isEmpty()) {
			ArrayList uiFlags = new ArrayList();
			Iterator iter = uniqueitem.getAllUniqueItemFlags().iterator();
			while (iter.hasNext()) {
				UniqueItemFlag flag = (UniqueItemFlag) iter.next();
				flag.setDbFlag('D');
				uiFlags.add(flag);
			}
			uniqueitem.setAllUniqueItemFlags(uiFlags);
		}

		updateUniqueItemPurchaseInfoForIssuePoolItemOrReturnToStock(-1, uniqueitem);

		if(isDuplicateFlag) {
			uniqueitem.getUniqueItemFixedInfo().setTemporaryID(true);
		}
		
		// The temporary ID must be set before this store, and the duplicate flag removal and
		// sequence recalculation only run after it, once the item is saved.
		pdUniqueItem.store(uniqueitem);

		if(isDuplicateFlag) {
			pdUniqueItemFlag.removeFlagDuplicate(uniqueitem.getPrimaryID(), getSession().getCurrentBusinessUnit().getID(), flagIDForDuplicate);	
			pdUniqueItem.recalculateSequenceNbForDuplicateId(uniqueitem.getPrimaryID(), getSession().getCurrentBusinessUnit().getID());
		}

		if (shouldUpdateCleanroomBatchContent()) {
			updateCleanroomBatchContentForReturnedToStockItem(uniqueitem);
		}
		if (uniqueitem.getPrevStatus() != null
				&& (!(uniqueitem.getPrevStatus().getCode().equals("25") || uniqueitem.getPrevStatus().getCode()
						.equals("10")))) {
			long webServiceTransactionID = pdUniqueItem.createWebServiceTransaction(uniqueitem, "D", -1);
			// check if a route exists
			UniqueItemRoute uir = new UniqueItemRoute(uniqueitem.getID());
			// A failed load is read as the item having no route, and only an existing route is
			// removed.
			try {
				pdUniqueItemRoute.loadInfo(uir, false);
				uniqueitem.setUniqueItemRoute(uir);
			} catch (Exception e) {
				uniqueitem.setUniqueItemRoute(null);
			}

			if (uniqueitem.getUniqueItemRoute() != null) { // only remove route if
															// it was assigned
				pdUniqueItemRoute.remove(uniqueitem.getID());
			}

			if (!pool) {
				pdUniqueItemNonPool.remove(uniqueitem.getID());
			
			}

			pdScan.create(scan);

			// Update Web-service transaction
			pdWebServiceTransaction.updateScanID(webServiceTransactionID, scan.getID());
			pdDeliveryScan.deleteAllDeliveryScansConectedToUniqueItem(uniqueitem.getID(), -1, isCustomerEUT);
		}
		if (history != null) {
			// The same history object is written twice, first as charge type 1 with the residual
			// value status, then as charge type 2 with the restocking fee status, so each create
			// must finish before the fields are changed for the next.
			pdOutOfCirculationHistory.create(history);
			history.setChargeType(OutOfCirculationHistory.CHARGETYPE_RESTOCKING_FEE);

			boolean chargeCustomer = pdCustomer.isCustomerChargeRestockingFee(history.getCustomer().getID());
			if (uniqueitem.getLeaseWeeks() != null) {
				history.setStatus(OutOfCirculationHistory.STATUS_NO_RESVALUE_CHARGED);
			} else if (history.getReasonCode().isChargeRestockingFee() && chargeCustomer) {
				history.setStatus(OutOfCirculationHistory.STATUS_CHARGE);
			} else {
				history.setStatus(OutOfCirculationHistory.STATUS_FREE_OF_CHARGE);
			}

			pdOutOfCirculationHistory.create(history);
			if (hasVariableServices && !pool) {
				scanService.createRepairHistoryForVariableServices(false, history, isCustomerOwned);
			}

		}

		int value = 0;
		// A non-zero result means the stock room module is not available; only result 1, an
		// expired licence, is logged, and stock quantities are updated only when the result is 0.
		if ((value = serverMgr.checkForModuleAvailability(getSession().getCurrentBusinessUnit().getPlant().getCode(),
				ABSModules.MAG)) != 0) {
			if (value == 1) {
				ExceptionHandlerServer.handleWithLogOnly(new Exception("Licence for stockroom has expired !"),
						"Licence stockroom");
			}
		} else {
			if (uniqueitem.getProduct().isRecordPassiveStock()) {
				updateStockQuantityForReturnToStock(uniqueitem, transactionTypeID);
			}
		}
		if (!pool && uniqueitem instanceof UniqueItemNonPool
				&& uniqueitem.getPrevStatus() != null
				&& !uniqueitem.getPrevStatus().getCode().equals("25")
				&& !uniqueitem.getPrevStatus().getCode().equals("10")) {

			WearerEmployment we = ((UniqueItemNonPool) uniqueitem).getWearerEmployment();
			pdWearerEmployment.loadRelatedInfo(we); // load gd
			// create gd transaction
			if (we.getGarmentDispenser() != null) {
				pdWearerEmployment.createGDTransactionForReturnToStockOrRag(oldBusinessUnit, we, uniqueitem, dto.getSize(), dto.getQualityGrade(), false);
			}

			if (dto.isCreateWearerGarmBudgetTrans()) {
				ReturnToStockNonUIPO dtoDummy = new ReturnToStockNonUIPO();
				dtoDummy.setQuantity(1);
				createWearerBudgetTransaction(uniqueitem, dtoDummy, -1);
			}
		} else {
			createGarmentDispenserTransactionWNC(uniqueitem, 21);
		}

		boolean hasRentBasedOnReturnWeeks = hasRentBasedOnReturnWeeks();
		boolean settlementActive = isSettlementActive();

		// create invoice line for garments returned to stock before the return rent weeks
		if (hasRentBasedOnReturnWeeks 
				&& !settlementActive
				&& plpc != null && uniqueitem.getPrevStatus() != null && !uniqueitem.getPrevStatus().getCode().equals("25")
				&& !uniqueitem.getPrevStatus().getCode().equals("10") 
				&& plpc.getCustomer() != null && plpc.getCustomer().getAllowChargeReturnRent() == 1 && plpc.getCustomer().getReturnRentWeeks() > 0
				&& !pool && uniqueitem instanceof UniqueItemNonPool
				&& !((UniqueItemNonPool)uniqueitem).isFreeExtraGarment()) {
			
			// Return rent is only charged when the last issue date is before today, so an item
			// returned on its issue day is not charged.
			if (ABSDateUtils.compareSQLDates(uniqueitem.getUniqueItemFixedInfo().getLastIssueDate(), currentDate) < 0) {
				createUniqueItemReturnRent(uniqueitem, currentDate, false, plpc.getCustomer());
			}
		}

		// minimum rental period
		if (hasRentBasedOnReturnWeeks 
				&& !settlementActive
				&& plpc != null && uniqueitem.getPrevStatus() != null && !uniqueitem.getPrevStatus().getCode().equals("25")
				&& !uniqueitem.getPrevStatus().getCode().equals("10") 
				&& plpc.getCustomer() != null && plpc.getCustomer().getAllowChargeMinRent() == 1 && plpc.getCustomer().getMinRentWeeks() > 0
				&& !pool && uniqueitem instanceof UniqueItemNonPool
				&& !((UniqueItemNonPool)uniqueitem).isFreeExtraGarment()) {
			
			if (ABSDateUtils.compareSQLDates(uniqueitem.getUniqueItemFixedInfo().getLastIssueDate(), currentDate) < 0) {
				createUniqueItemReturnRent(uniqueitem, currentDate, true, plpc.getCustomer());
			}
		}

		// Smart barcode items are ragged straight from stock, and the rag reason setting and its
		// rag reason must both exist or the return is stopped with an error.
		if (isSmartBarcode(uniqueitem.getPrimaryID())) {
			String ssRagReasonStockSmartBC = ssRagReasonStockSmartBC();
			if (ssRagReasonStockSmartBC == null) {
				throw new ServerArchipelException(res.getString("msgErrorNoSsRAGREASONSTOCKSMARTBC"));
			}
			RagReason ragReason = pdRagReason.getRagReasonForCode(ssRagReasonStockSmartBC);
			if (ragReason == null) {
				throw new ServerArchipelException(res.getString("msgErrorNoSsRAGREASONSTOCKSMARTBC"));
			}
			ragUniqueItemFromStock(false, uniqueitem, ragReason, false, false, uniqueitem.getUniqueItemFixedInfo().getReasonCode());
		}

	}

	private void createOrUpdateWInvAndWInvCredit(ReturnToStockUIPO dto, UniqueItem uniqueitem, Date currentDate,
			boolean pool) throws ServerArchipelException {
		String prevStatusCode = uniqueitem.getPrevStatus().getCode();
		int ssRouteReturnReduction = systemSettingsAndModulesMgr.getIntSettingValue(
				getSession().getCurrentBusinessUnit().getPlant(), "ROUTERETURNITEMREDUCTION");
		// Wearer inventory and credit are updated only for non-pool items whose previous status is
		// not 25 or 10. Status 80 is also skipped when ROUTERETURNITEMREDUCTION is 1, and status
		// 70 is skipped once the route transaction for the item has been processed.
		if (!pool
				&& uniqueitem instanceof UniqueItemNonPool
		&& !"25".equals(prevStatusCode)
		&& !"10".equals(prevStatusCode)
		&& (ssRouteReturnReduction != 1 || !"80".equals(prevStatusCode))
		&& (!"70".equals(prevStatusCode)
		|| !pdRouteTransaction.isRouteTransactionProcessed(uniqueitem.getID()))) {
			// Every status check in the condition above has passed, so the wearer inventory and
			// the credit are updated together.
			createOrUpdateWearerInvAndInvCredit(uniqueitem, getPlpcID(uniqueitem), dto.getAction(), currentDate);
		}
	}

	private long getPlpcID(UniqueItem uniqueitem) throws ServerArchipelException {
		// A customer product list entry is looked up for the exact size first. When none is
		// active, the lookup is retried with the size-star ID, so a generic size entry can still
		// match.
		long plpcID = pdProductListPerCustomer.getActiveProductListPerCustomerID(
				uniqueitem.getCustomer().getID(), uniqueitem.getProduct().getID(),
				uniqueitem.getSizeDefinition().getID(), uniqueitem.getFinishingMethod().getID());
		if (plpcID == 0) {
			plpcID = pdProductListPerCustomer.getActiveProductListPerCustomerID(
					uniqueitem.getCustomer().getID(), uniqueitem.getProduct().getID(),
					pdSizeDefinition.getSizeStarID(), uniqueitem.getFinishingMethod().getID());
		}
		// A result of 0 means neither lookup found an active entry. The product conversion step
		// then skips itself because it requires a positive ID.
		return plpcID;
	}

	private boolean shouldUpdateCleanroomBatchContent() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.CLEANROOMBATCHES)
				|| systemSettingsAndModulesMgr.hasModule(ABSModules.CLEANROOM)
				|| systemSettingsAndModulesMgr.hasModule(ABSModules.TREATMENTBATCH);
	}
	
	 /**
     * Detaches all unique emblems from the specified unique item.
     * 
     * @param uniqueitem The unique item from which emblems will be detached.
     * @param ragReason  The reason for detaching the emblems.
     * @throws ServerArchipelException If an error occurs during the emblem detachment process.
     */
    public void detachEmblems(UniqueItem uniqueitem, RagReason ragReason) throws ServerArchipelException {
        // Check if the unique item has any emblems
        if (uniqueitem.getAllEmblems() != null && !uniqueitem.getAllEmblems().isEmpty()) {
            // Iterate over each emblem and detach it
            Iterator it = uniqueitem.getAllEmblems().iterator();
            while (it.hasNext()) {
                UniqueItemEmblem uie = (UniqueItemEmblem) it.next();
                // Detach the emblem using the scan service
                scanService.detachUniqueEmblem(uniqueitem, uie, ragReason);
            }
        }
    }

	public boolean isSettlementActive() {
		boolean settlementActive;
		try {
			settlementActive = systemSettingsAndModulesMgr.getBooleanSettingValue(
					getSession().getCurrentBusinessUnit().getPlant(), "SETTLEMENTACTIVE");
		} catch (Exception e) {
			// A setting that cannot be read is only logged, and settlement is then treated as
			// inactive.
			ExceptionHandlerServer.handleWithLogOnly(e,
					res.getString("Error_setting") + "SETTLEMENTACTIVE");
			settlementActive = false;
		}
		return settlementActive;
	}

	public boolean hasRentBasedOnReturnWeeks() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.RENTBASEDONRETURNWEEKS);
	}
	
	public boolean isSmartBarcode(String idCodePrimaryID) {
		// Only a 10-character ID counts as a smart barcode, and only when the smart barcode module
		// is present. A null ID throws here if the module is present.
		return systemSettingsAndModulesMgr.hasModule(ABSModules.SMARTBARCODES)
				&& idCodePrimaryID.length() == 10;
	}
	
	public String ssRagReasonStockSmartBC() {
		String ragReasonStockSmartBC;
		try {
			ragReasonStockSmartBC = systemSettingsAndModulesMgr.getStringSettingValue(
					getSession().getCurrentBusinessUnit().getPlant(), "RAGREASONSTOCKSMARTBC");
		} catch (Exception e) {
			// A failure to read the setting is only logged, and the method returns null, so
			// callers must handle a null rag reason.
			ExceptionHandlerServer.handleWithLogOnly(e,
					res.getString("Error_setting") + "RAGREASONSTOCKSMARTBC");
			ragReasonStockSmartBC = null;
		}
		return ragReasonStockSmartBC;
	}

    public void createOrUpdateWearerInventory(UniqueItem uniqueitem, long plpcID, int action, Date currentDate) throws ServerArchipelException {
        // A - Update invInCirc, QtyInCirc in Wearer Inventory  
        updateWearerInventoryForReturnToStock(uniqueitem, action);
        
        // A1 - Update Temporary Rent Stop End date.
        contractService.setTemporaryRentStopEndDate(uniqueitem, currentDate);
        
        // B - Create destination Wearer Inventory record (logic used for Product Conversion)
        createDestWearerInvForProductConversionLine(uniqueitem, plpcID, action);
        
        //B101 - Disconnect Locker
        disconnectLocker(((UniqueItemNonPool) uniqueitem).getWearerEmployment());
        
        //B2 - Update Substitute uniqueItems
        updateUniqueItemSubstitute(uniqueitem);
    }

    public void createOrUpdateWearerInvAndInvCredit(UniqueItem uniqueitem, long plpcID, int action, Date currentDate) throws ServerArchipelException {
    	// The inventory is updated before the credit is calculated, so that the credit logic sees
    	// the state after the return.
    	createOrUpdateWearerInventory(uniqueitem, plpcID, action, currentDate);
        
        // C - Create or Update WearerInventoryCredit 
        createOrUpdateWearerInventoryCredit(uniqueitem, currentDate);
    }
    
    /**
     * Updates the substitute product information for the given unique item.
     * This method sets the substitute product and size definition to null
     * and updates the substitute quantity in the work order line if applicable.
     *
     * @param uniqueitem the unique item to update
     * @throws ServerArchipelException if there is an error during the update
     */
    private void updateUniqueItemSubstitute(UniqueItem uniqueitem) throws ServerArchipelException {
        // The substitute work order quantity is adjusted by 1 before the substitute links are
        // cleared. After they are cleared, the work order line ID can no longer be reached.
        if ((uniqueitem.getSubstituteProduct() != null) || (uniqueitem.getSubstituteSizeDefinition() != null)) {
            if (uniqueitem.getSubstituteWorkOrderLine() != null) {
            	// Update the substitute quantity in the work order line
                pdWorkOrderLine.updateSubstituteQuantity(uniqueitem.getSubstituteWorkOrderLine().getID(), 1);
            }
            // Set substitute product and size definition to null
            uniqueitem.setSubstituteProduct(null);
            uniqueitem.setSubstituteSizeDefinition(null);
            uniqueitem.setSubstituteWorkOrderLine(null);
        }
    }

    /**
     * Creates a destination wearer inventory record for a product conversion line.
     * This method is used when a garment that is not a free extra garment is returned.
     *
     * @param uniqueitem The unique item being returned.
     * @param plpcID The ID of the product list per customer from which the unique item is being converted.
     * @param action The action being performed on the unique item.
     * @throws ServerArchipelException If an error occurs while creating the destination wearer inventory record.
     */
    private void createDestWearerInvForProductConversionLine(UniqueItem uniqueitem, long plpcID, int action) throws ServerArchipelException {
        /**
         * If a garment that is not a free extra garment is being returned, a wearer inventory record for the destination product is created when missing
         */
        if (hasCustomerConversionProduct && !((UniqueItemNonPool)uniqueitem).isFreeExtraGarment() && (action == 2)) {
            // A plpcID of 0 means no active product list entry was found, so there is nothing to
            // convert from.
            if (plpcID > 0) {
                ProductConversionLine conversionLine = pdProductConversionLine.getProductLineToConvertTo(plpcID, -1L);
                if (conversionLine != null) {
                    // The destination entry is loaded before isActive is called so that the
                    // activity check uses its loaded dates.
                    pdProductListPerCustomer.loadInfo(conversionLine.getDestinationPLPC());
                    if (conversionLine.getDestinationPLPC().isActive(Date.valueOf(LocalDate.now()))) {
                        long sizeToConvertTo = pdProductConversionSize.getSizeToConvertTo(conversionLine.getProductConversion().getID(), uniqueitem.getSizeDefinition().getID(), -1L);
                        WearerInventory destWi = pdWearerInventory.getWearerInventory(((UniqueItemNonPool)uniqueitem).getWearerEmployment().getID(), conversionLine.getDestinationPLPC().getProduct().getID(), sizeToConvertTo);
						// The destination record is created only when it is missing, so repeated
						// returns never duplicate it.
						if (destWi == null) {
							// The copy starts from the source wearer inventory and keeps its
							// wearer data. All quantities are then reset to zero so that no stock
							// carries over to the destination product.
							destWi = (WearerInventory) ((UniqueItemNonPool) uniqueitem).getWearerInventory().makeCopy();
							destWi.setProduct(conversionLine.getDestinationPLPC().getProduct());
                            destWi.setSizeDefinition(new SizeDefinition(sizeToConvertTo));
                            destWi.setMaxInventory(0);
                            destWi.setCircInventory(0);
                            destWi.setChangesPerWeek(0);
                            // The destination record becomes active from the start date of the
                            // conversion and stays open until the maximum date.
                            destWi.setDateActive(conversionLine.getProductConversion().getStartDate());
                            destWi.setDateInActive(ABSDateUtils.getABSMaxDate());
                            destWi.setReturnedQty(0);
                            destWi.setQtyToBeReturnedDecreaseMax(0);
                            destWi.setQtyToBeReturnedReplacement(0);
							pdWearerInventory.create(destWi);
						}
                    }
                }
            }
        }
    }

    private void updateWearerInventoryForReturnToStock(UniqueItem uniqueitem, int action) throws ServerArchipelException {
        // Check if the specified unique item has specific flags
        Flag flagReplacement = getAutomaticFlag(4);
        Flag flagDecrease = getAutomaticFlag(7);
        Flag flagAutoDecrease = getAutomaticFlag(16);
		ArrayList flags2 = pdUniqueItemFlag.loadAll(uniqueitem.getID(), true);
		// A flag counts only when it is configured and is also among the item's loaded flags. A
		// null flag list makes all three booleans false. An action of 2 is passed as the last
		// argument.
		pdWearerInventory.updateWearerInventoryForReturnToStock(uniqueitem.getID(), (flagReplacement != null) && ((flags2 != null) && (flags2.contains(new UniqueItemFlag(flagReplacement.getID())))),
				(flagDecrease != null) && ((flags2 != null) && (flags2.contains(new UniqueItemFlag(flagDecrease.getID())))),
				(flagAutoDecrease != null) && ((flags2 != null) && (flags2.contains(new UniqueItemFlag(flagAutoDecrease.getID())))), (action == 2));
    }
    
	private void createOrUpdateWearerInventoryCredit(UniqueItem uniqueitem, Date currentDate) throws ServerArchipelException {
		Date lossChargeDate = ((UniqueItemNonPool) uniqueitem).getWearerInventory().getLossChargeDate();
		InvoiceLineProduct lossChargeInvoiceLine = ((UniqueItemNonPool) uniqueitem).getWearerInventory().getLossChargeInvoiceLine();
		Date lossChargeDateUI = uniqueitem.getUniqueItemFixedInfo().getLossChargeDate();
		InvoiceLineProduct lossChargeInvoiceLineUI = uniqueitem.getUniqueItemFixedInfo().getLossChargeInvoiceLine();
		Date invoiceDate = null;
		int weeksGracePeriod = getWeeksLossGracePeriod();
		// The wearer inventory loss invoice line is preferred over the one in the item's fixed
		// info. invoiceDate stays null when neither line has a positive ID.
		if ((lossChargeInvoiceLine != null) && (lossChargeInvoiceLine.getID() > 0)) {
			invoiceDate = pdInvoiceHeader.getInvoiceDateFromInvoiceLine(lossChargeInvoiceLine.getID());
		} else if ((lossChargeInvoiceLineUI != null) && (lossChargeInvoiceLineUI.getID() > 0)) {
			invoiceDate = pdInvoiceHeader.getInvoiceDateFromInvoiceLine(lossChargeInvoiceLineUI.getID());
		}
		// create WI Credit if the item has been charged for loss and the loss grace period check passes
		if (((UniqueItemNonPool) uniqueitem).isChargedForLoss() && (weeksGracePeriod>0)){
			// The credit is created only while the loss charge is still inside the grace window:
			// charge date plus 7 × weeksGracePeriod days must be on or after currentDate. For
			// example, with 2 grace weeks and a charge date of the 1st, returns up to the 15th
			// qualify. When no loss charge date is stored, the invoice date looked up above is
			// used as the base instead.
			if (((lossChargeInvoiceLine != null) && (lossChargeInvoiceLine.getID() != 0)	&& 
					((lossChargeDate == null && ABSDateUtils.compareSQLDates(ABSDateUtils.getDatePlusDays(invoiceDate, 
							7 * weeksGracePeriod), currentDate) >=0 ) || 
							(lossChargeDate != null &&
							(ABSDateUtils.compareSQLDates(ABSDateUtils.getDatePlusDays(lossChargeDate, 
									7 * weeksGracePeriod), currentDate) >=0))))
				||
				((lossChargeInvoiceLineUI != null) && (lossChargeInvoiceLineUI.getID() != 0) && 
						((lossChargeDateUI == null && ABSDateUtils.compareSQLDates(ABSDateUtils.getDatePlusDays(invoiceDate,  
								7 * weeksGracePeriod), currentDate) >=0) ||
								(lossChargeDateUI != null && 
								ABSDateUtils.compareSQLDates(ABSDateUtils.getDatePlusDays(lossChargeDateUI, 
										7 * weeksGracePeriod), currentDate) >=0)))){
				long wicID = createUpdateWearerInventoryCredit(uniqueitem, ((UniqueItemNonPool) uniqueitem).getWearerInventory(),
                        ((UniqueItemNonPool) uniqueitem).isFreeExtraGarment(), 1, 0);
				// The new credit ID is stored on the item's fixed info, so it must be set after
				// createUpdateWearerInventoryCredit has returned it.
				uniqueitem.getUniqueItemFixedInfo().setWearerInventoryCreditID(wicID);
			}
		}
	}

    public void ragUniqueItem(boolean forReturnToStock, boolean forRagBatch, ReturnToStockUIPO dto, RagReason ragReason, long invoiceHeaderID, boolean fromSettlement, List<Flag> flagsFromCache) throws ServerArchipelException {
    	// Delegates with null as the final argument.
    	this.ragUniqueItem(forReturnToStock, forRagBatch, dto, ragReason, invoiceHeaderID, fromSettlement, flagsFromCache, null);
    }

	public void ragUniqueItem(boolean forReturnToStock, boolean forRagBatch, ReturnToStockUIPO dto, RagReason ragReason, long invoiceHeaderID,
			boolean fromSettlement, List<Flag> flagsFromCache, String workstationCode)
			throws ServerArchipelException {
		
		boolean isCustomerEUT = CustomerCode.EUT.getCode().equalsIgnoreCase(companyName) 
				|| CustomerCode.EUP.getCode().equalsIgnoreCase(companyName)
				|| CustomerCode.URM.getCode().equalsIgnoreCase(companyName);
		
		boolean isCustomerOwned = false;

		UniqueItem uniqueitem = dto.getUniqueItem();
		// For these customers a delivery scan is created first; the same flag is passed when
		// delivery scans of the item are deleted further down.
		if (isCustomerEUT)
			createDeliveryScanBeforeReturnToStockUniqueItem(uniqueitem, -1);

		pdUniqueItem.updateORPackStatus(uniqueitem);
		// The previous status and stay are kept before any change, since the transaction type and
		// the wearer inventory rules below read the previous status.
		uniqueitem.setPrevStatus(uniqueitem.getStatus());
		uniqueitem.setPrevStay(uniqueitem.getStay());

		boolean hasResidualValueHistory = systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDUALVALUEHISTORY);
		
		boolean hasBundleSort = systemSettingsAndModulesMgr.hasModule(ABSModules.BUNDLESORT);
		boolean hasVariableServices = systemSettingsAndModulesMgr.hasModule(ABSModules.VARIABLESERVICES);
		
	    PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
	    pdPrices.setPlantProcess(plantProcess);
	    Date currentDate = Date.valueOf(LocalDate.now());
		boolean pool = uniqueitem.getPoolItem() == 1;

		int weeksGracePeriod = getWeeksLossGracePeriod();

		// Indexes into flagsFromCache; that list must hold the replacement, decrease and automatic
		// decrease flags in this order, and may hold null entries, which are checked before use.
		final int AUTOMATICFLAG_REPLACEMENT = 0;
		final int AUTOMATICFLAG_RETURNTOSTOCK_DECREASE_MAX_INV = 1;
		final int AUTOMATICFLAG_RETURNTOSTOCK_AUTOMATIC_DECREASE_MAX_INV = 2;

		ArrayList<UniqueORPackUniqueContents> alUOPC = pdUniqueORPackUniqueContents
				.getUniqueORPackUniqueContentsForUniqueItem(uniqueitem.getID());

		// The rag is built from the item now, so later changes to the item affect only the scan
		// and history built afterwards.
		RaggedItem rag = uniqueitem.makeRaggedItem(ragReason);

		// A replacement work order in the dto wins over the one on the item; otherwise none is
		// set.
		if (dto.getReplacementWorkOrderID() > 0) {
			rag.setReplacementWorkOrderID(dto.getReplacementWorkOrderID());
		} else if (uniqueitem.getReplacementWorkOrder() != null) {
			rag.setReplacementWorkOrderID(uniqueitem.getReplacementWorkOrder().getID());
		} else {
			rag.setReplacementWorkOrderID(null);
		}

		if (!pool && uniqueitem instanceof UniqueItemNonPool) {
			rag.setGarmSequenceNumber(((UniqueItemNonPool) uniqueitem).getGarmentSequenceNumber());
		}

		if (!pool) {
			if (uniqueitem instanceof UniqueItemNonPool) {
				rag.setWearerEmploymentLink(new WearerEmploymentLink(((UniqueItemNonPool) uniqueitem).getWearerEmployment().getID()));
				rag.setDistributionPointLink(
						new DistributionPointLink(((UniqueItemNonPool) uniqueitem).getWearerEmployment().getDistributionPoint().getID()));
			}
		} else {
			rag.setWearerEmploymentLink(null);
			if (uniqueitem instanceof UniqueItemPool) {
				if (((UniqueItemPool) uniqueitem).getDistributionPoint() != null) {
					rag.setDistributionPointLink(
							new DistributionPointLink(((UniqueItemPool) uniqueitem).getDistributionPoint().getID()));
				}
			}
		}
		// Days in circulation add the days since the last issue to those from earlier issues.
		// Example: 120 earlier days and an issue 30 days ago give 150.
		rag.setDaysInCirculation(uniqueitem.getUniqueItemFixedInfo().getDaysInCircPrevIssue()
					+ ABSDateUtils.getDaysBetween(uniqueitem.getUniqueItemFixedInfo().getLastIssueDate(), currentDate));

		rag.setDaysInStock(uniqueitem.getUniqueItemFixedInfo().getDaysInStockPrevious());

		// Set Last Wearer Employment Link && Last Distribution Point Link
		if (!pool) {
			if (uniqueitem instanceof UniqueItemNonPool) {
				rag.setLastWearerEmploymentLink(((UniqueItemNonPool) uniqueitem).getLastWearerEmpLink());
			}
		} else{
			if (uniqueitem instanceof UniqueItemPool && uniqueitem.getLastDistributionPoint() != null) {
				rag.setLastDistributionPointLink(((UniqueItemPool) uniqueitem).getLastDistributionPointLink());
			}
		}

		if (dto.getReasonCode() != null) {
			uniqueitem.getUniqueItemFixedInfo().setReasonCode(dto.getReasonCode());
		} 
		// The dto reason code is also copied onto the item so the same code is used for the rag,
		// the scan and the stockroom selection below.
		rag.setReasonCode(dto.getReasonCode() == null
				? uniqueitem.getUniqueItemFixedInfo().getReasonCode() 
						: dto.getReasonCode());

		GenericPrice price = null;
		ArrayList resV = null;
		
		// Calculate residual value and residual value percentage on rag
		if (uniqueitem.getCustomer() != null && uniqueitem.getLeaseWeeks() == null) {
		    try {
		    	List<PriceListPerCustomer> prices = pdPrices.getAllActivePriceLists(uniqueitem.getCustomer(),
		                3, currentDate, PriceListPerCustomer.class);
		    	
		        ProductListPerCustomer myPlpc = new ProductListPerCustomer();
		        myPlpc.setCustomerID(uniqueitem.getCustomer().getID());
		        myPlpc.setProduct(uniqueitem.getProduct());
		        myPlpc.setSizeDefinition(uniqueitem.getSizeDefinition());
		        myPlpc.setFinishingMethod(uniqueitem.getFinishingMethod());
				// For non-pool items with wearer inventory, the price is looked up for the
				// inventory product and size rather than those of the item.
				if (uniqueitem instanceof UniqueItemNonPool && ((UniqueItemNonPool) uniqueitem).getWearerInventory() != null) {
					WearerInventory wearerInv = ((UniqueItemNonPool) uniqueitem).getWearerInventory();
					pdWearerInventory.load(wearerInv);
					myPlpc.setProduct(wearerInv.getProduct());
					myPlpc.setSizeDefinition(wearerInv.getSizeDefinition());
				}
				
				price = pdPrices.findPriceForPriceLists(3, prices, myPlpc, currentDate, false);	
		        
		        // A custom amount is used as entered and skips both the price based value and the
		        // residual value scheme.
		        if (dto.getEnteredPercentage().isCustomAmount()) {
	        		rag.setResidualValue(dto.getEnteredPercentage().getAmount());
		        } else {
		        	if (price != null) {
		        		// With a known item currency the amount is rounded to that currency's
		        		// decimals; otherwise it is unrounded.
		        		double residualValue = (uniqueitem.getUniqueItemFixedInfo() != null 
				        		&& uniqueitem.getUniqueItemFixedInfo().getCurrency() != null) 
				        		? dto.getEnteredPercentage().getRoundedAmount(price.getPrice(), uniqueitem.getUniqueItemFixedInfo().getCurrency().getDecimals())
		        				: dto.getEnteredPercentage().getAmount(price.getPrice());
		        		rag.setResidualValue(residualValue);
		        	}
		        	
		        	// Residual value scheme - residual value history
					if (hasResidualValueHistory) {
						long resValueSchemeID = pdProductListPerCustomer.getResidualValueSchemeID(myPlpc.getCustomerID(), myPlpc.getProduct().getID(),
										myPlpc.getSizeDefinition().getID(), myPlpc.getFinishingMethod().getID());
						myPlpc.setResidualValueScheme(new ResidualValueScheme(resValueSchemeID));
						resV = calculateResidualValue(myPlpc, uniqueitem, price != null ? price.getPrice() : 0.0);
						rag.setResidualValue((Double) resV.get(0));
					}
		        }
		    } catch (Exception e) {
		        ExceptionHandlerServer.handle(e);
		    }
		} else if (uniqueitem.getLeaseWeeks() != null) {
			rag.setResidualValue(uniqueitem.getResidualValueAmount());
		}
		
		rag.setHistReplacementPriceFirstUse(uniqueitem.getUniqueItemFixedInfo().getHistReplacementPriceFirstUse());
		rag.setHistReplacementPriceLastUse(uniqueitem.getUniqueItemFixedInfo().getHistReplacementPriceLastUse());
		
		double replacePrice = 0;
		if (price != null) {
			replacePrice = price.getPrice();
		}
		// With no price found the percentage is computed against a replacement price of 0.
		rag.setResidualValuePercentage(dto.getEnteredPercentage().getPercentage(replacePrice));	

		// Lease items are always charged. Others are charged only when the reason code or rag
		// reason asks for it, the item is not customer owned, and the grade rule is off, the
		// product is not limited to new garments, or the grade is new.
		if (uniqueitem.getLeaseWeeks() != null) {
			rag.setResValueCharged(1);
		} else if (((rag.getReasonCode().isChargeResidualValue() 
				|| ragReason.isChargeResidualValue())
				&& !uniqueitem.isCustomerOwned())
				&& (getChargeResValueForGrade() == 0
				|| !dto.getPLPC().isChargeResValueNewOnly()
				|| dto.getQualityGrade().isNewGarment())) {
			rag.setResValueCharged(1);
		} else {
			rag.setResValueCharged(0);
		}

		long transactionTypeID;
		if (!forRagBatch) {
			// Transaction types depend on whether this is a rag batch and whether the previous
			// status code is 70: 42 or 47 for single, 43 or 48 for batch. A plant process or the
			// garment dispenser workstation overrides both with 45.
			if (uniqueitem.getPrevStatus() != null && "70".equals(uniqueitem.getPrevStatus().getCode())) {
				transactionTypeID = 47L;
			} else {
				transactionTypeID = 42L;
			}
		} else {
			if (uniqueitem.getPrevStatus() != null && "70".equals(uniqueitem.getPrevStatus().getCode())) {
				transactionTypeID = 48L;
			} else {
				transactionTypeID = 43L;
			}
		}

		if (plantProcess != null || "RAGGEDFROMGD".equals(workstationCode)) {
			transactionTypeID = 45L;
		}

		Scan scan;

		// Make Scan
		if (plantProcess == null) {
			scan = uniqueitem.makeScan(getSession().toUserSession(), transactionTypeID);
		} else {
			scan = uniqueitem.makeScan(null, transactionTypeID);
			scan.setBusinessUnit((uniqueitem).getBusinessUnit());
		}

		// The scan always gets status 40 of type UI, whatever the item's status was.
		scan.setStatus(new Status(appServerCache.getStatusID("UI", "40", getSession().getLocale())));

		if (!forRagBatch) {
			scan.setIssueDate(null);
		}

		scan.setDaysLate(0);
		scan.setReasonCode(dto.getReasonCode() == null 
				? uniqueitem.getUniqueItemFixedInfo().getReasonCode()
						: dto.getReasonCode());
		scan.setRoute(null);
		scan.setCustomerOwned(uniqueitem.isCustomerOwned());
		
		getFlagsForMultipleDialogs();
		updateFlagsList(uniqueitem, dto.getScanFlags(),	flagOptionsPerDialog.get("ReturnToStock"));
		
		scan.setAllFlags(dto.getScanFlags());

		if (uniqueitem.getCustomer() != null) {
			uniqueitem.getCustomer()
					.setCurrency(pdCustomer.getCustomerCurrency(uniqueitem.getCustomer().getID()));
		}

		OutOfCirculationHistory history = null;
		
		history = makeOutOfCirculationHistory(uniqueitem, ragReason, dto.getEnteredPercentage(),
				dto.getCalculatedPercentage(), dto.getNormLifeTime(),
				price, dto.getSize(), forRagBatch, pool, 
				rag.getResidualValue(), dto.getPLPC(), dto.getQualityGrade(), workstationCode);

		// The residual value history amount replaces the amount computed in the history; this runs
		// before the null check on history and needs makeOutOfCirculationHistory to return a
		// history whenever resV is set.
		if (hasResidualValueHistory && resV != null) {
			history.setAmount((Double) resV.get(0));
		}

		if (history != null) {
			history.setQualityGrade(null);
			
			if (invoiceHeaderID != -1) {
				history.setInvoiceHeaderID(invoiceHeaderID);
			}
			// Plant process rags keep the history but with all percentages at zero.
			if (plantProcess != null) {
				history.setTheoreticalPercentage(0);
				history.setEnteredPercentage(0);
				history.setToBeChargePercentage(0);
			}

		}
		

		if (!pool && uniqueitem instanceof UniqueItemNonPool) {
			
			Flag flagReplacement = flagsFromCache.get(AUTOMATICFLAG_REPLACEMENT);
			Flag flagDecrease = flagsFromCache.get(AUTOMATICFLAG_RETURNTOSTOCK_DECREASE_MAX_INV);
			Flag flagAutoDecrease = flagsFromCache.get(AUTOMATICFLAG_RETURNTOSTOCK_AUTOMATIC_DECREASE_MAX_INV);

			ArrayList activeFlags = pdUniqueItemFlag.loadAll(uniqueitem.getID(), true);
			ArrayList allFlags = pdUniqueItemFlag.loadAll(uniqueitem.getID(), false);

			Date lossChargeDate = ((UniqueItemNonPool) uniqueitem).getWearerInventory().getLossChargeDate();
			InvoiceLineProduct lossChargeInvoiceLine = ((UniqueItemNonPool) uniqueitem)
					.getWearerInventory().getLossChargeInvoiceLine();

			Date lossChargeDateUI = uniqueitem.getUniqueItemFixedInfo().getLossChargeDate();
			InvoiceLineProduct lossChargeInvoiceLineUI = uniqueitem.getUniqueItemFixedInfo()
					.getLossChargeInvoiceLine();

			Date invoiceDate = null;
			// The invoice date is taken from the wearer inventory line first and from the item
			// line only when the first has no positive ID; it stays null if neither has one.
			if (lossChargeInvoiceLine != null && lossChargeInvoiceLine.getID() > 0) {
				invoiceDate = pdInvoiceHeader.getInvoiceDateFromInvoiceLine(lossChargeInvoiceLine.getID());
			} else if (lossChargeInvoiceLineUI != null && lossChargeInvoiceLineUI.getID() > 0) {
				invoiceDate = pdInvoiceHeader.getInvoiceDateFromInvoiceLine(lossChargeInvoiceLineUI.getID());
			}

			int settingRouteReturnReduction = systemSettingsAndModulesMgr.getIntSettingValue(
					getSession().getCurrentBusinessUnit().getPlant(), "ROUTERETURNITEMREDUCTION");

			// The wearer inventory is updated for items without a previous status.
			// With the route return reduction setting on, it is also updated when the
			// item is not on status 80; with the setting off, when the previous status
			// is neither 70 nor 25.
			if (uniqueitem.getPrevStatus() == null
					|| settingRouteReturnReduction == 1
						&& uniqueitem.getStatus() != null 
						&& !"80".equals(uniqueitem.getStatus().getCode())
					|| settingRouteReturnReduction == 0 
						&& uniqueitem.getPrevStatus() != null 
						&& !"70".equals(uniqueitem.getPrevStatus().getCode()) 
						&& !"25".equals(uniqueitem.getPrevStatus().getCode())) {

				// A loss credit is created only when the item was charged for loss, a grace period
				// is set, the call is not from settlement, and either the wearer inventory or the
				// item carries a nonzero loss charge invoice line whose charge date (or, if that
				// date is null, the invoice date) plus the grace weeks is not before today.
				// Example: a 2 week grace period and a charge date of the 1st still qualify up to
				// the 15th.
				if (((UniqueItemNonPool) uniqueitem).isChargedForLoss()
						&& weeksGracePeriod > 0
						&& (lossChargeInvoiceLine != null 
								&& lossChargeInvoiceLine.getID() != 0 
								&& ((lossChargeDate == null
									&& (ABSDateUtils.compareSQLDates(
										ABSDateUtils.getDatePlusDays(invoiceDate, weeksGracePeriod * 7), currentDate) >= 0))
										|| (lossChargeDate != null && (ABSDateUtils.compareSQLDates(
												ABSDateUtils.getDatePlusDays(lossChargeDate, weeksGracePeriod * 7), currentDate) >= 0)))
								|| (lossChargeInvoiceLineUI != null 
									&& lossChargeInvoiceLineUI.getID() != 0 
									&& ((lossChargeDateUI == null 
										&& (ABSDateUtils.compareSQLDates(
												ABSDateUtils.getDatePlusDays(invoiceDate, weeksGracePeriod * 7), currentDate) >= 0))
										|| (lossChargeDateUI != null
											&& (ABSDateUtils.compareSQLDates(
													ABSDateUtils.getDatePlusDays(lossChargeDateUI, weeksGracePeriod * 7), currentDate) >= 0)))))
						&& !fromSettlement) {

					long wicID = createUpdateWearerInventoryCredit(uniqueitem,
							((UniqueItemNonPool) uniqueitem).getWearerInventory(),
							((UniqueItemNonPool) uniqueitem).isFreeExtraGarment(),
							1, 0);
					if (forReturnToStock) {
						if (lossChargeInvoiceLineUI != null && lossChargeInvoiceLineUI.getID() != 0) {
							rag.setLossChargeInvoiceLineID(lossChargeInvoiceLineUI.getID());
						}
						rag.setWearerInventoryCreditID(wicID);
					}
				}

				// The replacement flag is checked among all flags, the decrease flags only among
				// active ones; action 2 is passed as the last argument.
				pdWearerInventory.updateWearerInventoryForReturnToStock(uniqueitem.getID(),
						((flagReplacement != null) && allFlags != null 
								&& allFlags.contains(new UniqueItemFlag(flagReplacement.getID()))),
						((flagDecrease != null) && activeFlags != null 
								&& activeFlags.contains(new UniqueItemFlag(flagDecrease.getID()))),
						((flagAutoDecrease != null) && activeFlags != null 
								&& activeFlags.contains(new UniqueItemFlag(flagAutoDecrease.getID()))),
						dto.getAction() == 2);

				if (!systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM)) {
					disconnectLocker(((UniqueItemNonPool) uniqueitem).getWearerEmployment());
				}
			}

			// Set temporary rent stop end date
			contractService.setTemporaryRentStopEndDate(uniqueitem, currentDate);

			updateUniqueItemSubstitute(uniqueitem);
		}
		
		// Bundle sort
		if (hasBundleSort && pool) {
			pdBundleSortBox.deleteBundleSortBoxContentForRag(uniqueitem.getID());
		}

		// Create rag + Contents + delete UI
		pdRaggedItem.create(rag);
		// OR pack contents of the item are copied as rag contents under their own IDs before the
		// item's contents are deleted, so the rag must be created first.
		if (alUOPC != null) {
			Iterator<UniqueORPackUniqueContents> it = alUOPC.iterator();
			while (it.hasNext()) {
				UniqueORPackUniqueContents uopuc = it.next();
				UniqueORPackRagContents uoprc = new UniqueORPackRagContents(uopuc.getID());
				uoprc.setRaggedItem(rag);
				uoprc.setUniqueORPackContents(uopuc.getUniqueORPackContents());
				pdUniqueORPackRagContents.create(uoprc);
			}
		}
		pdUniqueORPackUniqueContents.deleteUniqueORPackUniqueContents(uniqueitem.getID());

		// The customer owned value from the history is replaced by the value read from the item
		// whenever the history has an item.
		if (hasVariableServices && history != null) {
			isCustomerOwned = history.isCustomerOwned();
			if (history.getUniqueItem() != null) {
				isCustomerOwned = pdUniqueItem.isUniqueItemCOG(uniqueitem.getID());
			}
		}

		// The web service transaction is created while the item still exists and is linked to the
		// scan only after the scan is stored.
		long webServiceTransactionID = pdUniqueItem.createWebServiceTransaction(uniqueitem, "D", -1);

		// if customer with active cleanroom module, while unique item has existing
		// batch transactions, then the batch transactions content should be updated
		if (shouldUpdateCleanroomBatchContent()) {
			updateCleanroomBatchContentForUniqueItem(uniqueitem, rag);
		}
		
		// The unique item is removed before the scan is stored, so the scan, web service
		// transaction and rag rows are what remain of the item afterwards; anything still reading
		// the item by ID must run above this line.
		pdUniqueItem.remove(uniqueitem.getID());
		
		// Smart barcode: move the scan timestamp past the ones already stored for this ID
		if (isSmartBarcode(uniqueitem.getPrimaryID())) {
			List<Long> listOfScanTimestampsToLongForID = pdScan.getListOfScanTimestampsToLongForID(
					scan.getPrimaryID(), scan.getBusinessUnit().getID());
			if (!listOfScanTimestampsToLongForID.isEmpty()) {
				final long currentScanTimestampToLong = ABSDateUtils.fromTimestampToLong(scan.getScanTimestamp());
				if (listOfScanTimestampsToLongForID.contains(currentScanTimestampToLong)) {
					logger.info("Scan with primary ID: " + scan.getPrimaryID() + " with BU: " + scan.getBusinessUnit().getID()
							+ " has scan timestamp = " + scan.getScanTimestamp());
					logger.info("Scan timestamps already in the DB: " + listOfScanTimestampsToLongForID.stream()
							.map(String::valueOf).collect(Collectors.joining(",")));
					// The list is known to be non-empty here, so getMax returns a stored value and
					// never the Long.MIN_VALUE of an empty summary.
					long maxScanTimestampToLong = listOfScanTimestampsToLongForID.stream()
							.collect(Collectors.summarizingLong(Long::longValue)).getMax();
					scan.setScanTimestamp(Timestamp.from(ABSDateUtils
							.fromLongToTimestamp(maxScanTimestampToLong).toInstant()
							.plusSeconds(30L)));
					logger.info("Increased scan timestamp: " + scan.getScanTimestamp()
							+ " for scan primary ID: " + scan.getPrimaryID());
				}
			}
		}
		
		// The scan must be created before its ID is written to the web service transaction created
		// earlier with ID -1.
		pdScan.create(scan);
		pdWebServiceTransaction.updateScanID(webServiceTransactionID, scan.getID());
		
		pdDeliveryScan.deleteAllDeliveryScansConectedToUniqueItem(uniqueitem.getID(), -1, isCustomerEUT);
		
		// Out of circulation history
		if (history != null && history.getCustomer() != null) {
			boolean hasAUSCustom = systemSettingsAndModulesMgr
					.hasModule(ABSModules.AUSCUSTOM);
			OutOfCirculationHistory existingHistory = null;
			// With the custom module an existing history with a rag reason decides whether the old
			// record is set to status 2 and whether the new one is created; without one, the new
			// history is always created.
			if (hasAUSCustom) {
				existingHistory = pdOutOfCirculationHistory.findOutOfCircForUniqueItem(
						getSession().getCurrentBusinessUnit().getID(), uniqueitem.getPrimaryID());
				if (existingHistory != null && existingHistory.getRagReason() != null) {
					RagReason ragReasonOOCH = existingHistory.getRagReason();
					pdRagReason.loadInfo(ragReasonOOCH);
					ReasonCode reasonCodeOOCH = existingHistory.getReasonCode();
					pdReasonCode.loadInfo(reasonCodeOOCH);

					String[] typesOfCharges = new String[] { "Replacement", "Ruin", "Abuse" };

					String driverSelected = driverOrStockroomSelection(typesOfCharges, ragReasonOOCH, reasonCodeOOCH);
					String stockroomSelected = driverOrStockroomSelection(typesOfCharges, ragReason,
							dto.getReasonCode() == null 
								? uniqueitem.getUniqueItemFixedInfo().getReasonCode() 
								: dto.getReasonCode());

					// Element 0 allows creating the new record and element 1 cancels the existing
					// one; both, one or neither may apply.
					boolean[] createAndCancelOOCHrecord = allowCreateAndCancelOOCH(typesOfCharges, driverSelected,
							stockroomSelected, existingHistory.getStatus(), existingHistory.getInvoiceHeaderID());

					if (createAndCancelOOCHrecord[1]) {
						pdOutOfCirculationHistory.updateColumn("OutOfCirculationHistory", "STATUS",
								existingHistory.getID(), Integer.valueOf(2));
					}

					if (createAndCancelOOCHrecord[0]) {
						pdOutOfCirculationHistory.create(history);
					}

				}
			}
			if (!hasAUSCustom) {
				pdOutOfCirculationHistory.create(history);
			} else {
				if (existingHistory == null || existingHistory.getRagReason() == null) {
					pdOutOfCirculationHistory.create(history);
				}
			}
			// Create repair history for variable services
			if (hasVariableServices && !pool) {
				scanService.createRepairHistoryForVariableServices(true, history, isCustomerOwned);
			}
		}

		if (!pool && plantProcess == null && uniqueitem instanceof UniqueItemNonPool) {
			
			WearerEmployment we = ((UniqueItemNonPool) uniqueitem).getWearerEmployment();
			pdWearerEmployment.loadRelatedInfo(we);
			// No dispenser transaction is made when the rag itself came from the garment
			// dispenser, to avoid a second one for the same item.
			if (we.getGarmentDispenser() != null && !"RAGGEDFROMGD".equals(workstationCode)) {
				// Garment dispenser transaction for the returned or ragged item
				pdWearerEmployment.createGDTransactionForReturnToStockOrRag(uniqueitem.getBusinessUnit(), we, uniqueitem, dto.getSize(),
						dto.getQualityGrade(), true);
			}
			
			// Budget transaction for return to stock
			if (dto.isCreateWearerGarmBudgetTrans() ) {
				ReturnToStockNonUIPO dtoDummy = new ReturnToStockNonUIPO();
				dtoDummy.setQuantity(1);
				createWearerBudgetTransaction(uniqueitem, dtoDummy, -1);
			}
			
		} else if (uniqueitem instanceof UniqueItemPool) {
			createGarmentDispenserTransactionWNC(uniqueitem, 22);
		}

		boolean hasRentBasedOnReturnWeeks = false;
		hasRentBasedOnReturnWeeks = hasRentBasedOnReturnWeeks();
		boolean settlementActive = false;
		settlementActive = isSettlementActive();
		ProductListPerCustomer plpc = dto.getPLPC();
		// Return rent and minimum rent are created only for non-pool, non-free-extra items issued
		// before today, when settlement is off and the customer allows the charge with a positive
		// number of weeks; both may be created for the same item.
		if (hasRentBasedOnReturnWeeks && !settlementActive &&
				plpc != null && plpc.getCustomer() != null && plpc.getCustomer().getAllowChargeReturnRent() == 1 
				&& plpc.getCustomer().getReturnRentWeeks() > 0 && !pool 
				&& uniqueitem instanceof UniqueItemNonPool && !((UniqueItemNonPool) uniqueitem).isFreeExtraGarment()
				&& ABSDateUtils.compareSQLDates(uniqueitem.getUniqueItemFixedInfo().getLastIssueDate(), currentDate) < 0) {
			createUniqueItemReturnRent(uniqueitem, currentDate, false, plpc.getCustomer());
		}
		
		// Minimum rent
		if (hasRentBasedOnReturnWeeks && !settlementActive 
				&& plpc != null && plpc.getCustomer() != null && plpc.getCustomer().getAllowChargeMinRent() == 1 
				&& plpc.getCustomer().getMinRentWeeks() > 0 && !pool 
				&& uniqueitem instanceof UniqueItemNonPool && !((UniqueItemNonPool) uniqueitem).isFreeExtraGarment()
				&& ABSDateUtils.compareSQLDates(uniqueitem.getUniqueItemFixedInfo().getLastIssueDate(), currentDate) < 0) {
			createUniqueItemReturnRent(uniqueitem, currentDate, true, plpc.getCustomer());
		}

		// create residual value history on Return to Stock transaction
		if (hasResidualValueHistory) {
			ResidualValueHistory rvh = new ResidualValueHistory();

			rvh.setUniqueItemLink(new UniqueItemLink(uniqueitem.getID()));
			if (uniqueitem.getCustomer() != null) {
				rvh.setCustomerLink(new CustomerLink(uniqueitem.getCustomer().getID()));
			}
			if (uniqueitem.getDepartment() != null) {
				rvh.setDepartmentLink(new DepartmentLink(uniqueitem.getDepartment().getID()));
			}
			rvh.setDistributionPointLink(new DistributionPointLink(uniqueitem.getDistributionPointID()));
			if (uniqueitem instanceof UniqueItemNonPool) {
				WearerEmployment we = ((UniqueItemNonPool) uniqueitem).getWearerEmployment();
				if (we != null) {
					rvh.setWearerEmploymentLink(new WearerEmploymentLink(we.getID()));
				}
			}
			if (uniqueitem.getProduct() != null) {
				rvh.setProductLink(new ProductLink(uniqueitem.getProduct().getID()));
			}
			if (uniqueitem.getSizeDefinition() != null) {
				rvh.setSizeDefinitionLink(new SizeDefinitionLink(uniqueitem.getSizeDefinition().getID()));
			}
			rvh.setFinishingMethod(uniqueitem.getFinishingMethod());

			long now = System.currentTimeMillis();
			
			rvh.setCalculationDate(new Timestamp(now));
			
			// Transaction type 3 is kept; any other value is stored as 4.
			if (dto.getTransactionType() == 3) {
				rvh.setTransactionType(3);
			} else {
				rvh.setTransactionType(4);
			}
			
			rvh.setYear(ABSDateUtils.getYearNumberOfWeek(new java.sql.Date(now)));
			rvh.setWeek(ABSDateUtils.getWeekNumber(new java.sql.Date(now)));
			
			ResidualValueScheme rvs = (plpc != null) ? plpc.getResidualValueScheme() : null;
			
			if (rvs != null) {
				rvh.setResidualValueScheme(rvs);
				pdResidualValueScheme.load(rvs);
				rvh.setResidualValueSchemeCode(rvs.getCode());
				rvh.setBaseCalculationWeeks(rvs.getCalculationWeeks());
				rvh.setReplacementPriceType((byte) rvs.getReplacementPriceType());
				rvh.setCalculationBasis(rvs.getCalculationBasis()); 
				
				// The age is taken at the return date and picks the scheme definition; with no
				// matching definition the range and percentage fields stay unset.
				int age = returnToStockService.getItemAgeAtDate(rvs, uniqueitem, null); // age at RTS date
				ResValSchemeDefinition def = rvs.getProperDefinition(age);
				
				if (def!= null) {
					rvh.setResValSchemeDefinition(def);
					rvh.setDefinitionType((byte) def.getDefinitionType());
					rvh.setStartRange(def.getRangeStart());
					rvh.setEndRange(def.getRangeEnd());
					rvh.setStartPercentage(def.getStartPercentage());
					rvh.setEndPercentage(def.getEndPercentage());
					rvh.setFixedPercentage(def.getFixedPercentage());
				}
				
				GenericPrice replacementPrice = contractService.findReplacementPriceForResidualValueDisplay(plpc, new java.sql.Date(now));
				rvh.setReplacementPrice(replacementPrice != null ? replacementPrice.getPrice() : 0d);
				rvh.setResidualValueAmount(dto.getEnteredPercentage().getAmount(0d));
				rvh.setResidualValuePercentage(
						dto.getEnteredPercentage().getPercentage(
								replacementPrice != null ? replacementPrice.getPrice() : 0d));
				rvh.setCurrency(uniqueitem.getUniqueItemFixedInfo().getCurrency()); // ResidualValueAmountInCurrency
				// This uses history without a null check, so a scheme on the dto product list
				// needs a history to exist.
				rvh.setCalculationWeeks(history.getWeeksInUsePrevIssue() + history.getWeeksInUseThisIssue());
				
				// For JSG all weeks in use count as weeks in circulation
				if (rvs.getCalculationBasis() == 3) {
					rvh.setWeeksInCirc(CustomerCode.JSG.getCode().equalsIgnoreCase(companyName) ? 
							history.getWeeksInUsePrevIssue() + history.getWeeksInUseThisIssue() // jsg should be all of weeks
							:history.getWeeksInUseThisIssue());
					if (hasResidualValueHistory && resV != null) {
						rvh.setResidualValuePercentage((Double) resV.get(1));
					}
				} else {
					rvh.setWeeksInCirc(history.getWeeksInUsePrevIssue() + history.getWeeksInUseThisIssue());
				}
				// Stock days are rounded up to whole weeks. Example: 8 days give 2 weeks.
				rvh.setWeeksOnStock((int) ABSNumberUtils.roundUp(uniqueitem
						.getUniqueItemFixedInfo().getDaysInStockPrevious() / 7d));
				rvh.setWashes(uniqueitem.getWashesTotal());
			} 
			
			pdResidualValueHistory.create(rvh);
		}

	}

    // identify the charges to apply to customer filling info for OOCH
    private String driverOrStockroomSelection(String[] typesOfCharges, RagReason ragReason, ReasonCode reasonCode){
        // Returns typesOfCharges[0], [1] or [2] by the three flag cases below; any other flag mix
        // matches no case and null is returned. The array must hold at least three entries.
        String driverOrStockroomSelected = null;
        // 1-RETURN ITEM
        // RAGReason Charge Res Value NO
        // Reason Code NO
        // RAG Reason Insur. NO
        if(!ragReason.isChargeResidualValue() && !reasonCode.isChargeResidualValue() && !ragReason.isBypassCustomerInsurance()){
            driverOrStockroomSelected = typesOfCharges[0];
        }
        // 2-SEND TO WASTE ITEM
        // RAGReason Charge Res Value Y
        // Reason Code Y
        // RAG Reason Insur. NO
        if(ragReason.isChargeResidualValue() && reasonCode.isChargeResidualValue() && !ragReason.isBypassCustomerInsurance()){
            // Case 3 differs from case 2 only in the insurance-bypass flag, so at most one of
            // cases 2 and 3 can match.
            driverOrStockroomSelected = typesOfCharges[1];
        }
        // 3-SEND TO WASTE ITEM
        // RAGReason Charge Res Value Y
        // Reason Code Y
        // RAG Reason Insur. YES
        if(ragReason.isChargeResidualValue() && reasonCode.isChargeResidualValue() && ragReason.isBypassCustomerInsurance()){
            driverOrStockroomSelected = typesOfCharges[2];
        }
        // A null result makes allowCreateAndCancelOOCH return {false,false} for the pair it
        // belongs to.
        return driverOrStockroomSelected;
    }

    // Valid action depending on status of CBL
    private boolean[] allowCreateAndCancelOOCH(String[] typesOfCharges, String driverSelected, String stockroomSelected
            , int invoiceOOCHStatus, long invoiceHeaderIdOOCH){
        // Index 0 allows creating an OOCH record and index 1 allows cancelling it; both stay false
        // unless a case below matches.
        boolean[] createAndCancelOOCHrecord = new boolean[]{false,false};
        if(driverSelected!= null && stockroomSelected!= null) {
            // The three statuses cover every combination of status and header id, so
            // allStatusesAllowed is always true once both selections are non-null. For example,
            // status 0 with header id 0 is not invoiced, status 0 with header id 12 is charged,
            // and any nonzero status is invoiced but not charged.
            boolean statusNotInvoiced = (invoiceOOCHStatus == 0 && invoiceHeaderIdOOCH <= 0);
            boolean statusInvoicedButNotCharged = (invoiceOOCHStatus != 0) ? true : false;
            boolean statusCharged = (invoiceOOCHStatus == 0 && invoiceHeaderIdOOCH > 0) ? true : false;
            boolean allStatusesAllowed = (statusNotInvoiced || statusInvoicedButNotCharged || statusCharged) ? true : false;
            // a)-  Return Item (driverSelected) and Repair Charge (stockroomSelected) :: STATUS_TO_BE_INVOICED,STATUS_INVOICED,STATUS_CHARGED  -> Allow creation/cancelling of OOCH record
            if (driverSelected.equalsIgnoreCase(typesOfCharges[0]) && allStatusesAllowed && stockroomSelected.equalsIgnoreCase(typesOfCharges[1])) {
                createAndCancelOOCHrecord[0] = true;
            }  // b)-  Return Item (driverSelected) and Waste Charge (stockroomSelected) :: STATUS_TO_BE_INVOICED,STATUS_INVOICED,STATUS_CHARGED   -> Allow creation/cancelling of OOCH record
            else if (driverSelected.equalsIgnoreCase(typesOfCharges[0]) && allStatusesAllowed && stockroomSelected.equalsIgnoreCase(typesOfCharges[2])) {
                createAndCancelOOCHrecord[0] = true;
            } // c)-  Repair Charge (driverSelected) and Waste Charge (stockroomSelected) :: STATUS_TO_BE_INVOICED                      -> Allow creation/cancelling of OOCH record
            else if(driverSelected.equalsIgnoreCase(typesOfCharges[1]) && statusNotInvoiced && stockroomSelected.equalsIgnoreCase(typesOfCharges[2])){
                // Cancelling is allowed only here: Repair at driver, Waste at stockroom, and
                // nothing invoiced yet (status 0 with header id 0 or less).
                createAndCancelOOCHrecord[0] = true;
                createAndCancelOOCHrecord[1] = true;      // both actions allowed
            }  // d)-  Repair Charge (driverSelected) and Waste Charge (stockroomSelected) :: STATUS_INVOICED,STATUS_CHARGED          -> Allow creation/cancelling of OOCH record
            else if(driverSelected.equalsIgnoreCase(typesOfCharges[1]) && statusInvoicedButNotCharged && stockroomSelected.equalsIgnoreCase(typesOfCharges[2])){
                // When the same pair is already invoiced or charged, creating is still allowed but
                // cancelling is not.
                createAndCancelOOCHrecord[0] = true;
            }
        }
        // Pairs not listed, such as both selections the same charge or Repair at stockroom with
        // Return at driver, give {false,false}.
        return createAndCancelOOCHrecord;
    }

    // creates a garment dispenser transaction for the item's distribution point when its dispenser is a WNC one
    private void createGarmentDispenserTransactionWNC(UniqueItem uniqueitem, int gdTransactionType) throws ServerArchipelException{
        DistributionPoint dip = null;
        // The uniqueitem must be a UniqueItemPool, or these casts throw ClassCastException. The
        // current distribution point takes precedence over the last linked one.
        if(((UniqueItemPool)uniqueitem).getDistributionPoint() != null){
            dip = ((UniqueItemPool)uniqueitem).getDistributionPoint();
            pdDistributionPoint.loadRelatedInfo(dip);
        }else if(((UniqueItemPool)uniqueitem).getLastDistributionPointLink() != null){
            // Only the id is copied from the last link, so the related info is loaded into a fresh
            // DistributionPoint.
            dip = new DistributionPoint(((UniqueItemPool)uniqueitem).getLastDistributionPointLink().getID());
            pdDistributionPoint.loadRelatedInfo(dip);
        }
        // An item with neither a current nor a last distribution point creates no transaction.
        if(dip != null){
            //find gd related to delivery point
            GarmentDispenser gd = pdGarmentDispenser.getGarmentDispenserForDeliveryPoint(dip.getDepartment().getCustomer().getID(),
                    dip.getDeliveryPoint().getID());
            if(gd != null){
                // The dispenser has to suit the item: a related-pool dispenser only for an item
                // with a related customer, a general-pool dispenser only for an item without one.
                if ((pdCustomerGarmentDispenser.
                        isRelatedPoolCustomerGarmentDispenser(dip.getDepartment().getCustomer().getID(), gd.getInterfaceI(), gd.getSequenceNumber())&& uniqueitem.getRelatedCustomer() != null) ||
                        (pdCustomerGarmentDispenser.
                                isGeneralPoolCustomerGarmentDispenser(dip.getDepartment().getCustomer().getID(), gd.getInterfaceI(), gd.getSequenceNumber()) && uniqueitem.getRelatedCustomer() == null)) {
                    // Only dispensers with interface 6 get a transaction; the others are skipped
                    // with no error.
                    if (gd.getInterfaceI() == 6) {     // filter for WNC GDs
                        GDTransaction gdTransaction =
                                contractService.createGDTransaction(gdTransactionType, dip.getDepartment().getCustomer(),
                                        uniqueitem.getProduct().getCode(), uniqueitem.getSizeDefinition().getCode(), null,
                                        null);
                        // The contract service fills only type, customer, product and size. The
                        // fields set below carry the item's identity and state at the moment of
                        // the transaction.
                        gdTransaction.setBusinessUnit(uniqueitem.getBusinessUnit());
                        gdTransaction.setGarmentDispenserCode(gd.getCode());
                        gdTransaction.setDepartmentNumber(dip.getDepartment().getNumber());
                        gdTransaction.setPrimaryID(uniqueitem.getPrimaryID());
                        gdTransaction.setSecondaryID(uniqueitem.getSecondaryID());
                        gdTransaction.setLastIssueDate(uniqueitem.getUniqueItemFixedInfo().getLastIssueDate());
                        gdTransaction.setGradeCode(uniqueitem.getUniqueItemFixedInfo().getQualityGrade().getCode());
                        gdTransaction.setNumberOfWashings(uniqueitem.getWashesTotal());
                        gdTransaction.setCustomerOwned(uniqueitem.isCustomerOwned());
                        pdGDTransaction.create(gdTransaction);
                    }
                }
            }
        }
    }

    /**
     * Issues a pool item, delegating to the full overload with the two trailing arguments set to null.
     * @param isDirectIssue: if true issue during drt only; if false, issue during billing process, used for issuing to persons
     */
    public ArrayList issuePoolItem(boolean isDirectIssue, long workOrderID, long customerID, long productID,
                                   long sizeDefID,
                                   long finMethodID, long reasonCodeID, long requestedQualityGradeID, long issuedQualityGradeID, String primaryID,
                                   long codeLabelLayoutID, ArrayList emblemTemplateLines, Date endDateFullRent, boolean isCustomerOwned,
                                   boolean isCustomerRelated,
                                   BusinessUnit bu, Supplier supplier, long codeLabelPrinterID, long uniqueItemID,
                                   boolean calledFromReceiveItemsFromPO,
                                   PurchaseOrderLine purchaseOrderLine, boolean issueAsLeaseItem,
                                   double replacementPrice, boolean putMissingFlag, Date missingFlagDate,
                                   String missingFlagRemark,
                                   WorkOrderLine workOrderLine, DistributionPoint dip, boolean itemWillBeSold
    ) throws Exception {
        // The last two arguments of the full overload are always null when called through this
        // method.
        return issuePoolItem(isDirectIssue, workOrderID, customerID, productID, sizeDefID, finMethodID, reasonCodeID,
                requestedQualityGradeID, issuedQualityGradeID, primaryID, codeLabelLayoutID, emblemTemplateLines,
                endDateFullRent, isCustomerOwned, isCustomerRelated, bu, supplier, codeLabelPrinterID, uniqueItemID,
                calledFromReceiveItemsFromPO, purchaseOrderLine, issueAsLeaseItem, replacementPrice, putMissingFlag,
                missingFlagDate, missingFlagRemark, workOrderLine, dip, itemWillBeSold, null, null);
    }

/**
 * ISSUE POOL ITEM
 * - for direct issue or when selected from stock
 */  
    
    public ArrayList issuePoolItem(boolean isDirectIssue, long workOrderID, long customerID, long productID, 
                             long sizeDefID, long finMethodID, long reasonCodeID, long requestedQualityGradeID, long issuedQualityGradeID, 
                             String primaryID, long codeLabelLayoutID, ArrayList emblemTemplateLines, 
                             Date endDateFullRent, boolean isCustomerOwned, boolean isCustomerRelated, 
                             BusinessUnit bu, Supplier supplier, long codeLabelPrinterID, 
                             long uniqueItemID, boolean calledFromReceiveItemsFromPO, PurchaseOrderLine purchaseOrderLine, 
                             boolean issueAsLeaseItem, double replacementPrice, boolean putMissingFlag, 
                             Date missingFlagDate, String missingFlagRemark, WorkOrderLine workOrderLine, 
                             DistributionPoint dip, boolean itemWillBeSold, String secondaryID, long[] fabricCharges) throws Exception {
        ArrayList uniqueItemAndPo = new ArrayList();

        UniqueItem uniqueItem;
        Scan scan;
        long transactionTypeID = -1;
        Timestamp todayTimestamp = Timestamp.valueOf(LocalDateTime.now());
        Date todayDate = Date.valueOf(LocalDate.now());
        Status statusInCirc = new Status(appServerCache.getStatusID("UI", "20", getSession().getLocale()));
        Stay stayInStock = new Stay(appServerCache.getStayID(1, 10, getSession().getLocale()));
        long prevQualityGradeID = -1, prevStockRoomLocationID = -1, prevStockRoomID = -1;
        // Defaults to the requested ownership; for an existing item it is overwritten with the
        // stored value before that is changed, so garment sales history keeps the ownership the
        // item had in stock.
        boolean saveCoGUnique = isCustomerOwned;
        long webServiceTransactionID = -1;

        // A direct issue always creates a new item, even when a uniqueItemID is passed.
        if (!isDirectIssue && uniqueItemID != -1) {
            //existing uniqueitem selected from stock
            uniqueItem = new UniqueItemPool(uniqueItemID);
            pdUniqueItem.load(uniqueItem);
            if (purchaseOrderLine != null && purchaseOrderLine.getID() > 0) {
                pdPurchaseOrderLine.load(purchaseOrderLine);
            }
            // Captured before setStay below so the scan can record the stay the item left.
            Stay previousUniqueItemStay = uniqueItem.getStay();
            uniqueItem.setPrevStatus(uniqueItem.getStatus());
            uniqueItem.setPrevStay(uniqueItem.getStay());
            uniqueItem.setStatus(statusInCirc);
            uniqueItem.setStatusChangeDate(todayTimestamp);
            if (secondaryID != null) {
                uniqueItem.setSecondaryID(secondaryID);
            }
            // The stay change date is only moved when the item was not already in stock or had no
            // stay, so an in-stock item keeps its original stay date.
            if (uniqueItem.getStay() != null) {
                if (uniqueItem.getStay().getID() != stayInStock.getID()) {
                    uniqueItem.setStayChangeDate(todayTimestamp);
                }
            } else {
                uniqueItem.setStayChangeDate(todayTimestamp);
            }
            uniqueItem.setStay(stayInStock);
            uniqueItem.setFinishingMethod(new FinishingMethod(finMethodID));
            uniqueItem.setPoolItem(1);
            // Must run before setCustomerOwned, otherwise the stored ownership is lost.
            saveCoGUnique = uniqueItem.isCustomerOwned();//save this before we set it to whatever was selected
            uniqueItem.setCustomerOwned(isCustomerOwned);

            if (customerID != -1) {
                //if customer is a child then set as masteraccount and related customer!
                long masterAccount_id = HelperService.getIDByCode("customer", "customer_id", "masteraccount_id", customerID);
                int customerRelatedType = (int) HelperService.getIDByCode("customer", "customer_id", "customerrelated", customerID);
                // A child customer of related type 3 is linked through its master account; any
                // other customer, including one that is its own master, is linked directly.
                if ((masterAccount_id != customerID) && customerRelatedType == 3) {
                    uniqueItem.setRelatedCustomer(new MasterAccount(masterAccount_id));
                } else {
                    uniqueItem.setRelatedCustomer(new Customer(customerID));
                }
            } else {
                uniqueItem.setRelatedCustomer(null);
            }

            uniqueItem.setDeliveryFromStock(false);

            uniqueItem.setStartRentFrom(1);

            //If NULL set first issue date also
            if (uniqueItem.getUniqueItemFixedInfo().getFirstIssueDate() == null) {
                uniqueItem.getUniqueItemFixedInfo().setFirstIssueDate(todayDate);
            }
            uniqueItem.getUniqueItemFixedInfo().setLastIssueDate(todayDate);
            // The issue count grows by one on every re-issue; the first issue date is only filled
            // once.
            uniqueItem.getUniqueItemFixedInfo().setNumberOfIssues(uniqueItem.getUniqueItemFixedInfo().getNumberOfIssues() + 1);

            uniqueItem.getUniqueItemFixedInfo().setEndDateFullRent(endDateFullRent);
            // Read before the grade is overwritten so the issue history can store the grade the
            // item had in stock.
            prevQualityGradeID = uniqueItem.getUniqueItemFixedInfo().getQualityGrade().getID();
            uniqueItem.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(issuedQualityGradeID));
            uniqueItem.getUniqueItemFixedInfo().setIssuedByWorkOrder(new WorkOrder(workOrderID));
            uniqueItem.getUniqueItemFixedInfo().setReasonCode(new ReasonCode(reasonCodeID));
            // Days in stock previous is the circulation days of the previous issue plus the days
            // since it last came on stock, e.g. 40 plus 12 days in stock gives 52.
            uniqueItem.getUniqueItemFixedInfo().setDaysInStockPrevious(uniqueItem.getUniqueItemFixedInfo().getDaysInCircPrevIssue()
                    + ABSDateUtils.getNoDaysInBetween(uniqueItem.getUniqueItemFixedInfo().getLastOnStockDate(), todayDate));

            uniqueItem.getUniqueItemFixedInfo().setTemporaryID(false);

            //record stock room location before setting to null
            prevStockRoomLocationID = (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null) ? uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getID() : 0;
            if (prevStockRoomLocationID > 0) {
                prevStockRoomID = HelperService.getIDByCode("StockRoomLocation", "StockRoomLocation_id", "StockRoom_ID", prevStockRoomLocationID);
            }
            uniqueItem.getUniqueItemFixedInfo().setStockRoomLocation(null);
            uniqueItem.getUniqueItemFixedInfo().setLossChargeInvoiceLine(new InvoiceLineProduct(0));
            uniqueItem.getUniqueItemFixedInfo().setLossChargeDate(null);

            if (issueAsLeaseItem) {
                //check if they left the weeks empty as then the item needs to sort out what happens to the lease weeks.
                //if empty then set as NEW 0 week
                if (uniqueItem.getLeaseWeeks() == null) {
                    uniqueItem.setLeaseWeeks(0);
                    uniqueItem.setReplacementPrice(replacementPrice);
                    uniqueItem.setResidualValueAmount(replacementPrice);
                    uniqueItem.setResidualValue(100);
                }
            } else {
                uniqueItem.setResidualValue(0);
            }
            ((UniqueItemPool)uniqueItem).setDistributionPoint(dip);

            if (purchaseOrderLine != null && purchaseOrderLine.getID() > 0) {
                // Always true inside this branch, so the purchase price is copied from the order
                // line whenever one is given.
                if (!isDirectIssue) {
                    uniqueItem.getUniqueItemFixedInfo().setPurchasePrice(purchaseOrderLine.getPurchasePrice());

                    // Received quantity never passes the ordered quantity; extra items from stock
                    // do not raise it.
                    if (purchaseOrderLine.getQuantityReceived() < purchaseOrderLine.getQuantityOrdered()) {
                        purchaseOrderLine.setQuantityReceived(purchaseOrderLine.getQuantityReceived() + 1);
                        pdPurchaseOrderLine.store(purchaseOrderLine);
                    }
                }
            }

            // workOrderLine must not be null here or on the later emblem and sales calls.
            updateUniqueItemPurchaseInfoForIssuePoolItemOrReturnToStock(workOrderLine.getID(), uniqueItem);
            pdUniqueItem.store(uniqueItem);
            webServiceTransactionID = pdUniqueItem.createWebServiceTransaction(uniqueItem, "U", -1);

            // 22 marks a re-issue from stock; a new item is scanned with 20.
            transactionTypeID = 22;
            scan = uniqueItem.makeScan(getSession().toUserSession(), transactionTypeID);
            scan.setPrevStay(previousUniqueItemStay);

        } else {
            //new uniqueitem
            uniqueItem = new UniqueItemPool(-1);

            uniqueItem.setBusinessUnit(bu);

            uniqueItem.setPrimaryID(primaryID);
            // The primary ID may double as secondary ID, but an explicit secondaryID given below
            // takes precedence.
            if (scanService.isAssignIDCodeToSecondary(uniqueItem.getBusinessUnit().getID(),
                    1, uniqueItem.getPrimaryID())) {
                uniqueItem.setSecondaryID(uniqueItem.getPrimaryID());
            }
            if (secondaryID != null) {
                uniqueItem.setSecondaryID(secondaryID);
            }
            uniqueItem.setIdCodeSequenceNumber(1);
            uniqueItem.setStatus(statusInCirc);
            uniqueItem.setStatusChangeDate(todayTimestamp);
            uniqueItem.setStay(stayInStock);
            uniqueItem.setStayChangeDate(todayTimestamp);
            uniqueItem.setLastScanDate(todayTimestamp);
            uniqueItem.setItemInfoUpdateDate(todayDate);

            uniqueItem.setProduct(new Product(productID));

            uniqueItem.setSizeDefinition(new SizeDefinition(sizeDefID));
            uniqueItem.setFinishingMethod(new FinishingMethod(finMethodID));
            uniqueItem.setPoolItem(1);
            // A directly issued item that will be sold is always customer owned.
            uniqueItem.setCustomerOwned((isDirectIssue && itemWillBeSold) || isCustomerOwned);
            if (customerID != -1) {
                //if customer is a child then set as masteraccount and related customer!
                long masterAccount_id = HelperService.getIDByCode("customer", "customer_id", "masteraccount_id", customerID);
                int customerRelatedType = (int) HelperService.getIDByCode("customer", "customer_id", "customerrelated", customerID);
                if ((masterAccount_id != customerID) && customerRelatedType == 3) {
                    uniqueItem.setRelatedCustomer(new MasterAccount(masterAccount_id));
                } else {
                    uniqueItem.setRelatedCustomer(new Customer(customerID));
                }
                // Loads the related customer so it is complete before the item is created.
                pdCustomer.loadInfo(uniqueItem.getRelatedCustomer());
            } else {
                uniqueItem.setRelatedCustomer(null);
            }

            uniqueItem.setDeliveryFromStock(false);

            uniqueItem.setStartRentFrom(1);

            UniqueItemFixedInfo uniqueItemFixedInfo = new UniqueItemFixedInfo();

            uniqueItemFixedInfo.setPurchaseDate(todayDate);
            uniqueItemFixedInfo.setFirstIssueDate(todayDate);
            uniqueItemFixedInfo.setLastIssueDate(todayDate);
            uniqueItemFixedInfo.setNumberOfIssues(1);
            uniqueItemFixedInfo.setEndDateFullRent(endDateFullRent);
            uniqueItemFixedInfo.setQualityGrade(new QualityGrade(issuedQualityGradeID));

            Currency currency = null;
            //take the currency from the supplier previously selected
            //or the currency from the country
            if (supplier != null) {
                currency = supplier.getCurrency();
            } else {//get the currency from the bu's country
                currency = new Currency(pdCountry.getCurrencyIdForCountry(pdBusinessUnit.getCountryIDFromBU(bu.getID())));
            }
            
            // With purchase-order receipt or advanced purchasing, supplier and currency come from
            // the order header when there is one, else from the supplier or business unit country;
            // with no order line the price is 0.
            if(calledFromReceiveItemsFromPO || systemSettingsAndModulesMgr.hasModule(ABSModules.ADVANCEDPURCHASING)){
                uniqueItemFixedInfo.setSupplier(purchaseOrderLine != null && purchaseOrderLine.getPurchaseOrderHeader() != null ? purchaseOrderLine.getPurchaseOrderHeader().getSupplier() : supplier);
                uniqueItemFixedInfo.setCurrency(purchaseOrderLine != null && purchaseOrderLine.getPurchaseOrderHeader() != null ? purchaseOrderLine.getPurchaseOrderHeader().getCurrency() : currency);
                uniqueItemFixedInfo.setPurchasePrice(purchaseOrderLine != null ? purchaseOrderLine.getPurchasePrice() : 0);
            } else {
                // FIFO valuation applies only when the product records passive stock and the
                // issued grade values stock with method 1.
                if (systemSettingsAndModulesMgr.hasModule(ABSModules.FIFOVALUATION) && uniqueItem.getProduct().isRecordPassiveStock()
                        && uniqueItemFixedInfo.getQualityGrade().getStockValuationMethod() == 1) {
                    try {
                        if(isDirectIssue){
                            pdUniqueItemFixedInfo.getDefaultSupplierPurchaseInfo(uniqueItemFixedInfo, -1, uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), Date.valueOf(LocalDate.now()));
                        } else {
                            // The work order has not been set on the fixed info yet at this point,
                            // so this reads whatever the new object holds.
                            WorkOrder workOrder = uniqueItemFixedInfo.getIssuedByWorkOrder();
                            pdWorkOrder.loadInfo(workOrder);
                            pdUniqueItemFixedInfo.getOldestFIFOPurchaseInfo(uniqueItemFixedInfo, workOrder.getProcessingStockRoom().getID(), uniqueItem.getProduct().getID(), 
                                    uniqueItem.getSizeDefinition().getID(), uniqueItemFixedInfo.getQualityGrade().getID(), Date.valueOf(LocalDate.now()));
                        }
                    } catch (Exception e) {
                        ExceptionHandlerServer.handle(e);
                    }
                } else if (uniqueItemFixedInfo.getPurchasePrice() <= 0) {
                    try{
                        pdUniqueItemFixedInfo.getPurchaseInfoDirectViaWOL(uniqueItemFixedInfo, workOrderLine.getID(), Date.valueOf(LocalDate.now()));
                    }catch(Exception e){
                        ExceptionHandlerServer.handle(e);
                    }
                }
            }
            
            // Set after the purchase info lookups so those calls cannot replace the issuing work
            // order and reason code.
            uniqueItemFixedInfo.setIssuedByWorkOrder(new WorkOrder(workOrderID));
            uniqueItemFixedInfo.setReasonCode(new ReasonCode(reasonCodeID));

            uniqueItem.setUniqueItemFixedInfo(uniqueItemFixedInfo);

            if (issueAsLeaseItem) {
                uniqueItem.setLeaseWeeks(0);
                uniqueItem.setReplacementPrice(replacementPrice);
                uniqueItem.setResidualValueAmount(replacementPrice);
                uniqueItem.setResidualValue(100);
            } else {
                uniqueItem.setResidualValue(0);
            }
            //reset distpoint
            ((UniqueItemPool)uniqueItem).setDistributionPoint(dip);

            long newID = pdUniqueItem.create(uniqueItem);

            // A secondary ID record is only added for a non-empty value, and needs the new item
            // ID.
            if (uniqueItem.getSecondaryID() != null && !"".equals(uniqueItem.getSecondaryID())) {
                pdUniqueItem.addSecondaryID(newID, uniqueItem.getSecondaryID(), uniqueItem.getPrimaryID(), uniqueItem.getBusinessUnit().getID());
            }
            webServiceTransactionID = pdUniqueItem.createWebServiceTransaction(uniqueItem, "A", -1);

            transactionTypeID = 20;

            scan = uniqueItem.makeScan(getSession().toUserSession(), transactionTypeID);
        }
        //*insert Flags
        if (putMissingFlag) {
            // Automatic flag 11 is used for the missing emblem; if it is not configured no flag is
            // stored.
            Flag flagMissingEmblem = getAutomaticFlag(11); //missingemblem
            if (flagMissingEmblem != null) {
                UniqueItemFlag uniqueItemFlag = new UniqueItemFlag(flagMissingEmblem, missingFlagDate, missingFlagRemark);
                uniqueItemFlag.setDbFlag('I');
                // The flag list may be null on a new item, so it is created before adding.
                if (uniqueItem.getAllUniqueItemFlags() == null) {
                    uniqueItem.setAllUniqueItemFlags(new ArrayList<UniqueItemFlag>());
                }
                uniqueItem.getAllUniqueItemFlags().add(uniqueItemFlag);
                pdUniqueItemFlag.storeAll(uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags());
            }
        }
        //*insert scan beforehand to make scanid active in history records
        pdScan.create(scan);
        //update web service transaction with scanid
        pdWebServiceTransaction.updateScanID(webServiceTransactionID, scan.getID());

        IssueHistory issueHistory = uniqueItem.makeIssueHistory(getSession().toUserSession(), todayDate,
                requestedQualityGradeID, uniqueItem.getRelatedCustomer() == null);
        // Items received from a purchase order take the stock room of the order header; this
        // assumes the header is loaded.
        if (calledFromReceiveItemsFromPO && purchaseOrderLine != null) { //if called from POs the stockroom comes from the purchase order
            issueHistory.setStockRoom(purchaseOrderLine.getPurchaseOrderHeader().getStockRoom());
        }

        issueHistory.setDistributionPoint(dip);
        issueHistory.setWorkOrder((workOrderID != -1) ? new WorkOrder(workOrderID) : null);

        // Only issues to a customer get an invoicing business unit.
        if (issueHistory.getCustomer() != null) {
            issueHistory.setInvoicedBusinessUnit(pdProduct.getInvoiceBusinessUnit(issueHistory.getCustomer().getID(), issueHistory.getProduct().getID(), true, false));
        }
        //which stockroom did the unique item come from?
        if (isDirectIssue) {
            //find which stock room the workorder comes from
            if (workOrderID != -1) {
                long stockroomID = pdWorkOrder.getProcessingStockroom(workOrderID);
                if (stockroomID > 0) {
                    issueHistory.setStockRoom(new StockRoom(stockroomID));
                } else {
                    issueHistory.setStockRoom(null);
                }
            }
        }
        if (isDirectIssue) {
            issueHistory.setOriginalGrade(uniqueItem.getUniqueItemFixedInfo() != null ? uniqueItem.getUniqueItemFixedInfo().getQualityGrade() : null);
            issueHistory.setStockRoomLocation(null);
            // Counts as from non-unique stock when no existing item was named.
            issueHistory.setFromNonUniqueStock(uniqueItemID == -1);
        } else if (uniqueItemID != -1) {
            StockReservationPerGrade srg = null;
            try {
                srg = (StockReservationPerGrade) pdStockReservationPerGrade.getStockReservationPerGrade(prevStockRoomID,
                        uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.isCustomerOwned(), isCustomerRelated ? customerID : -1, uniqueItem.getUniqueItemFixedInfo().getQualityGrade().getID());
            } catch (ServerArchipelException sae) {
                ExceptionHandlerServer.handleWithLogOnly(sae, "ERR-issueNonPoolUniqueItem-srg:" + sae.getMessage());
            }
            // The reservation lookup is logged on failure, and its result is then replaced by null
            // on the following lines.
            issueHistory.setOriginalStockDefPerItem(srg != null ? srg.getStockDefinitionPerItem() : null);
            // Grades and locations of 0 or less are stored as null.
            issueHistory.setOriginalGrade(prevQualityGradeID > 0 ? new QualityGrade(prevQualityGradeID) : null);
            issueHistory.setOriginalStockDefPerItem(null);
            issueHistory.setStockRoomLocation(prevStockRoomLocationID > 0 ? new StockRoomLocation(prevStockRoomLocationID) : null);
            issueHistory.setFromNonUniqueStock(false);
        }
        pdIssueHistory.create(issueHistory);

        updateUIEmblems(emblemTemplateLines, uniqueItem, new Product(productID), issueHistory,
                customerID == -1 ? null : new Customer(customerID), null, null, new ReasonCode(reasonCodeID),
                issueHistory.getIssueStatus(), 1, workOrderLine.getID());
        
        if (itemWillBeSold) {
            // Without a given distribution point the customer's first one is used, which may still
            // be null.
            if(dip == null){
                dip = pdDistributionPoint.getFirstDistributionPointOfCustomer(uniqueItem.getCustomer().getID());
            }
            int status = 0;
            // Sales history status 1 is used when the item was customer owned before this issue,
            // otherwise 0.
            if (saveCoGUnique) {//if the status of th uniqueitem was COG then create as COG
                status = 1;
            }
            
            createGarmentSalesHistory(uniqueItem, uniqueItem.getCustomer(), dip != null ? dip.getDepartment() : null, (dip), null, uniqueItem.getProduct(),
                    uniqueItem.getSizeDefinition(), new QualityGrade(requestedQualityGradeID),
                    customerID != -1, 1, 0,
                    calledFromReceiveItemsFromPO ? purchaseOrderLine.getPurchaseOrderHeader().getStockRoom() : isDirectIssue ? issueHistory.getStockRoom() : null,
                    workOrderLine, status, new ReasonCode(reasonCodeID));
        }
        
        stockRoomService.createUniqueItemFabricCharges(fabricCharges, uniqueItem.getID());

        uniqueItemAndPo.add(uniqueItem);
        // A label is queued only when both printer and layout are set.
        if (codeLabelPrinterID != -1 && codeLabelLayoutID != -1) {
            IPrintQueue printQueue = applicationAccessService.createPrinterQueueRecord(uniqueItem, 1, codeLabelPrinterID, codeLabelLayoutID, 1,
                    todayDate, 0, false);
            uniqueItemAndPo.add(printQueue);
        }
        // A garment dispenser transaction is only created when the customer has dispenser codes
        // for this product, size and grade, and has a dispenser; without a dispenser only a log
        // line is written.
        if(customerID > 0){
            GDTransaction gdtCheck = pdGDTransaction.loadCodesForGDTransaction(customerID, productID, sizeDefID, issuedQualityGradeID);
            if(gdtCheck != null){
                String gdCode = pdGarmentDispenser.getFirstGarmentDispenserCode(customerID, -1, -1, true);
                if(gdCode == null){
                    ABSResourceBundle res = ABSResourceBundle.getBundle("GarmentDispenser_Res");
                    ExceptionHandlerServer.addToLog(res.getString("msgNoGarmentDispenser") + " " + gdtCheck.getCustomer().getNumber());
                }else{
                    // Transaction type 20 matches the issue type used for new items.
                    GDTransaction gdTransaction = contractService.createGDTransaction(20, new Customer(customerID), gdtCheck.getProductCode(), gdtCheck.getSizeCode(), null, null);        
                    gdTransaction.setBusinessUnit(uniqueItem.getBusinessUnit());
                    gdTransaction.setGarmentDispenserCode(gdCode);
                    gdTransaction.setPrimaryID(uniqueItem.getPrimaryID());
                    gdTransaction.setSecondaryID(uniqueItem.getSecondaryID());
                    gdTransaction.setLastIssueDate(uniqueItem.getUniqueItemFixedInfo().getLastIssueDate());
                    gdTransaction.setGradeCode(gdtCheck.getGradeCode());
                    gdTransaction.setNumberOfWashings(uniqueItem.getWashesTotal());            
                    gdTransaction.setCustomerOwned(uniqueItem.isCustomerOwned());
                    pdGDTransaction.create(gdTransaction);
                }
            }
        }
        return uniqueItemAndPo;
    }
	
	/**
	 * @param workOrderLineId - if negative load the default supplier else the supplier of the WOL
	 * @param uniqueItem
	 * @throws ServerArchipelException
	 */
	public void updateUniqueItemPurchaseInfoForIssuePoolItemOrReturnToStock(long workOrderLineId, UniqueItem uniqueItem) throws ServerArchipelException
	{
		// With advanced purchasing present, nothing is done here.
		if(!systemSettingsAndModulesMgr.hasModule(ABSModules.ADVANCEDPURCHASING)) {
			UniqueItemFixedInfo uniqueItemFixedInfo = uniqueItem.getUniqueItemFixedInfo();
			// FIFO lookup is used only when the FIFO module is present, the product records
			// passive stock and the quality grade's valuation method is 1.
			if(systemSettingsAndModulesMgr.hasModule(ABSModules.FIFOVALUATION) && uniqueItem.getProduct().isRecordPassiveStock() 
					&& uniqueItemFixedInfo.getQualityGrade().getStockValuationMethod() == 1) {
				// Purchase info is filled in only when no positive purchase price is set yet.
				// Failures are handled and do not stop the scan.
				if(uniqueItemFixedInfo.getPurchasePrice() <= 0.0) {
					try {
						pdUniqueItemFixedInfo.getFIFOPurchaseInfoViaWO(
								uniqueItemFixedInfo, -1L, uniqueItemFixedInfo.getIssuedByWorkOrder() != null ? 
								uniqueItemFixedInfo.getIssuedByWorkOrder().getID() : -1L, 
								uniqueItem.getProduct().getID(), 
								uniqueItem.getSizeDefinition().getID(), uniqueItemFixedInfo.getQualityGrade().getID(), 
								Date.valueOf(LocalDate.now()));
					} catch (Exception e) {
						ExceptionHandlerServer.handle(e);
					}
				}
			} else {
				if(uniqueItemFixedInfo.getPurchasePrice() <= 0.0) {
					try {
						// A negative work order line id selects the default supplier, as described
						// in the method's own documentation.
						if (workOrderLineId < 0) {
							pdUniqueItemFixedInfo.getDefaultSupplierPurchaseInfo(
									uniqueItemFixedInfo, workOrderLineId, uniqueItem.getProduct().getID(), 
									uniqueItem.getSizeDefinition().getID(),Date.valueOf(LocalDate.now()));
						} else {
							// Get information from work order line if supplied
							pdUniqueItemFixedInfo.getPurchaseInfoDirectViaWOL(uniqueItemFixedInfo, workOrderLineId,
									Date.valueOf(LocalDate.now()));
						}
					} catch (Exception e) {
						ExceptionHandlerServer.handle(e);
					}
				}
			}
		}
	}
	
	/**
	 * A non-unique item is being returned to stock.
	 * @param dto
	 * @throws ServerArchipelException
	 */
	public void returnToStockNonUniqueItem(ReturnToStockNonUIPO dto) throws ServerArchipelException 
	{
		//detach emblems
		detachEmblems(dto,null);
		
		Date currentDate = Date.valueOf(LocalDate.now());
		Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
		int weeksGracePeriod = getWeeksLossGracePeriod();
		int items = dto.getNonUniqueItems().size();
		
		// With no items there is nothing to record, and the list must not be empty because its
		// first element is read next. The emblems have already been detached at this point.
		if (items < 1)
			return;
		
		// The first item stands for the whole batch. Its wearer inventory, issue date and loss
		// charge state are used for all items.
		NonUniqueItem nonunique = dto.getNonUniqueItems().get(0);
		
		Flag flagReplacement = getAutomaticFlag(4);
		Flag flagDecrease = getAutomaticFlag(7);
		
		int settingOutOfCircHistOpn = 0;
		
		// A setting that cannot be read is logged and treated as 0, so the history row is kept.
		try {
			settingOutOfCircHistOpn = systemSettingsAndModulesMgr.getIntSettingValue
					(getSession().getCurrentBusinessUnit().getPlant(), "OUTOFCIRCHISTORYTOPN");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, res.getString("Error_setting")+"OUTOFCIRCHISTORYTOPN");
			settingOutOfCircHistOpn = 0;
		}
		
		WearerInventory wi = nonunique.getWearerInventory();
		
		pdWearerInventory.loadInfo(wi);
		
		Date lossChargeDate = wi.getLossChargeDate();
		InvoiceLineProduct lossChargeInvoiceLine = wi.getLossChargeInvoiceLine();
		Date invoiceDate = null;
		if(lossChargeInvoiceLine != null && lossChargeInvoiceLine.getID() > 0) {
			invoiceDate = pdInvoiceHeader.getInvoiceDateFromInvoiceLine(lossChargeInvoiceLine.getID());
		}
		
		int freeItems = 0;
		int replaced = 0;
		boolean returnDecreaseMax = false;
		
		for (Iterator<NonUniqueItem> it5 = dto.getNonUniqueItems().iterator(); it5.hasNext();) {
			NonUniqueItem nui = it5.next();
			
			if(nui.isFreeItem())
				freeItems++;
			
			// An item counts as replaced only when its flag matches the automatic replacement flag
			// and that flag's start date is today or earlier.
			if(flagReplacement != null && nui.getFlag() != null && nui.getFlag().getID() == flagReplacement.getID() && 
					ABSDateUtils.compareSQLDates(currentDate, nui.getFlagStartDate()) >= 0)
					replaced++;
			
			// One matching item with an active decrease flag is enough to set this for the whole
			// batch.
			if(flagDecrease != null && nui.getFlag() != null && nui.getFlag().getID() == flagDecrease.getID() && 
					ABSDateUtils.compareSQLDates(currentDate, nui.getFlagStartDate()) >= 0)
					returnDecreaseMax = true;
		}
		
		boolean incrementReturn = false;
		//If one unit was loss charged and return is still in grace period then add 1 credit
		//If after grace period is expired then pass to history only. Do not increase the credit
		if(nonunique.isChargedForLoss() && weeksGracePeriod > 0 && (lossChargeInvoiceLine != null) 
				&& (lossChargeInvoiceLine.getID() != 0) 
				&& ((lossChargeDate == null && (ABSDateUtils.compareSQLDates(ABSDateUtils.getDatePlusDays(invoiceDate, 7 * weeksGracePeriod), currentDate) >= 0)) ||				
					(lossChargeDate != null && (ABSDateUtils.compareSQLDates(ABSDateUtils.getDatePlusDays(lossChargeDate, 7 * weeksGracePeriod), currentDate) >= 0)))) {
			incrementReturn = true;
			createUpdateWearerInventoryCredit(null, wi, false, items, freeItems);		
		}
		
		disconnectLocker(new WearerEmployment(dto.getwEmplID()));
		OutOfCirculationHistory history = new OutOfCirculationHistory();
		
		history.setProcessBusinessUnit(getSession().getCurrentBusinessUnit());
		history.setForBusinessUnit(new BusinessUnit(dto.getDefaultBUID()));
		history.setUniqueItem(null);
		history.setOutOfCircDate(timestamp);
		history.setInCircDate(nonunique.getIssueDate());
		history.setReasonCode(dto.getReasonCode());
		history.setQuantity(items);
		
		Calendar calendar = ABSCalendar.getInstance();
		history.setOutOfCircYear(ABSDateUtils.getYearNumberOfWeek(calendar.getTime()));
		history.setOutOfCircWeek(ABSDateUtils.getWeekNumber(calendar.getTime()));
		history.setOutOfCircDay(ABSDateUtils.fromJavaToABSDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK)));
		// Days in use are rounded up to whole weeks. For example, 10 days gives 10 / 7 = 1.43,
		// which becomes 2 weeks.
		history.setWeeksInUseThisIssue((int) ABSNumberUtils.roundUp(ABSDateUtils.getDaysBetween(nonunique.getIssueDate(), currentDate) / 7d));
		history.setNormLifeTime(dto.getNormLifeTime());
		history.setTheoreticalPercentage(dto.getCalculatedPercentage());
		history.setEnteredPercentage(dto.getEnteredPercentage().getEnteredPercentage());
		
		Customer cust;
		
		history.setCustomer(new Customer(dto.getCustomerID()));
		// Status 1 is set when the reason code does not ask for the residual value, and status 0
		// when it does.
		if(!dto.getReasonCode().isChargeResidualValue())
			history.setStatus(OutOfCirculationHistory.STATUS_FREE_OF_CHARGE);
		else
			history.setStatus(OutOfCirculationHistory.STATUS_CHARGE);
		
		double replacePrice = 0d;
		// The replacement price is only looked up for a custom amount. In every other case 0 is
		// passed to the percentage calculation.
		if(dto.getEnteredPercentage().isCustomAmount()) {
			ProductListPerCustomer dummyPLPC = new ProductListPerCustomer();
			dummyPLPC.setBillingMethod(1);
			dummyPLPC.setCustomer(new Customer(dto.getCustomerID()));
			dummyPLPC.setProduct(new Product(dto.getProductID()));
			dummyPLPC.setSizeDefinition(new SizeDefinition(dto.getSizeID()));
			GenericPrice price = pdPrices.findPrice(3, dummyPLPC, currentDate, false);
			if(price != null)
				replacePrice = price.getPrice();
			history.setResidualValue(replacePrice);
			history.setAmount(dto.getEnteredPercentage().getAmount());
		}
		double percentage = dto.getEnteredPercentage().getPercentage(replacePrice);
		history.setToBeChargePercentage(percentage);
		history.setWearerEmployment(new WearerEmployment(dto.getwEmplID()));
		history.setDistributionPoint(new DistributionPoint(dto.getDipID()));
		history.setProduct(new Product(dto.getProductID()));
		history.setSizeDefinition(new SizeDefinition(dto.getSizeID()));
		history.setWorkstationCode(getSession().getWorkstationCode());
		history.setCustomerOwned(false);
		history.setCustomerRelated(dto.isCustomerRelated());
		// A missing quality grade is recorded with id -1.
		history.setQualityGrade(new QualityGrade(dto.getQualityGrade() != null ? dto.getQualityGrade().getID() : -1));
		if (dto.getStockroomID() > 0)
			history.setStockRoom(new StockRoom(dto.getStockroomID()));
		history.setChargeType(OutOfCirculationHistory.CHARGETYPE_RESVALUE);
		
		// Only the first stockroom location is copied to the history row.
		if ((dto.getStockroomLocations() != null) && !dto.getStockroomLocations().isEmpty())
		{
			StockRoomLocation srl = dto.getStockroomLocations().get(0);
			history.setRowCode(srl.getRowCode());
			history.setLocationCode(srl.getLocationCode());
			history.setAreaCode(srl.getAreaCode()); 
		}
		
		//Create a history rec for this.
		pdOutOfCirculationHistory.create(history);
		
		cust = pdCustomer.getCustomerInfo(dto.getCustomerID());
		boolean chargeCustomer = cust.isChargeRestockingFee();
		
		//If the reason code indicates a restocking fee then create another history
		history.setChargeType(OutOfCirculationHistory.CHARGETYPE_RESTOCKING_FEE);
		// The restocking-fee row gets status 0 only when both the reason code and the customer ask
		// for the fee; otherwise it gets status 1.
		if(dto.getReasonCode().isChargeRestockingFee() && chargeCustomer)
			history.setStatus(OutOfCirculationHistory.STATUS_CHARGE);
		else
			history.setStatus(OutOfCirculationHistory.STATUS_FREE_OF_CHARGE);
		
		// A recorded loss charge date always leaves the restocking-fee row at status 1, whatever
		// the reason code and customer asked for.
		if(lossChargeDate != null) {
			history.setStatus(OutOfCirculationHistory.STATUS_FREE_OF_CHARGE);
		}
		
		//If we don't need to keep the history. Then set the packing note id to 
		//-999. This is a special packing note id which tells the system that 
		//it can safely delete the history immediately.
		if(settingOutOfCircHistOpn == 1 || cust.getScansOnDeliveryNote() >= 8)
			history.setPackingNoteID(-999);
		else
			history.setPackingNoteID(-1);

		pdOutOfCirculationHistory.create(history);
		
		boolean hasVariableServices = systemSettingsAndModulesMgr.hasModule(ABSModules.VARIABLESERVICES);
		
		if(hasVariableServices) {
			scanService.createRepairHistoryForVariableServices(false, history, history.isCustomerOwned());
		}
		
		// Remove the returned non-unique items
		for (Iterator<NonUniqueItem> it = dto.getNonUniqueItems().iterator(); it.hasNext();) {
			NonUniqueItem nu = it.next();
			//update the substitute quantity of the item's work order line
			if(nu.getSubstituteWorkOrderLine() != null)
				pdWorkOrderLine.updateSubstituteQuantity(nu.getSubstituteWorkOrderLine().getID(), 1);
			pdNonUniqueItem.remove(nu.getID());
		}
		
		//update stockroom stock
		int value = serverMgr.checkForModuleAvailability(getSession().getCurrentBusinessUnit().getPlant().getCode(), ABSModules.MAG);
		// Stock is only updated when the module check returns 0. A result of 1 is logged only, and
		// the return still goes ahead.
		if(value == 0) {
			updateStockQuantityForReturnToStockNonUnique(dto, 15L, -1, "");
		}else if(value == 1){
			Exception e = new Exception("Licence for stockroom has expired !");
			ExceptionHandlerServer.handleWithLogOnly(e, "Licence stockroom");
		}
		
		if(dto.isCreateWearerGarmBudgetTrans())
			createWearerBudgetTransaction(null, dto, wi.getFinishingMethod().getID());

		// The final flag is true only when the request action is 2.
		pdWearerInventory.updateWearerInventoryForReturnToStockNonUnique(nonunique.getWearerInventory().getID(), 
				freeItems, items, replaced, incrementReturn, returnDecreaseMax, dto.getAction() == 2);
	}
	
	/**
	 * Detaches the emblems of the returned non-unique items.
	 * @param dto
	 * @param ragReasonCode
	 * @throws ServerArchipelException
	 */
	private void detachEmblems(ReturnToStockNonUIPO dto, RagReason ragReasonCode) throws ServerArchipelException {
		if(dto.getEmblems() != null && !dto.getEmblems().isEmpty()) {
			for(Iterator<EmblemTemplateLine> it = dto.getEmblems().iterator(); it.hasNext();) {
				EmblemTemplateLine etl = it.next();
				scanService.detachNonUniqueEmblem(etl,dto,ragReasonCode);
			}
		}
	}
	
	/**
	 * Remove these items from the NONUNIQUE table and create
	 * an OutOfCirculationHistory record.
	 * If neither the ReasonCode nor the rag reason asks for charging
	 * the residual value the record created will have status NOCHARGE
	 * 
	 * @param dto
	 * @param ragreason
	 * @param fromSettlement
	 * @throws ServerArchipelException
	 */
	public void ragNonUniqueItem(ReturnToStockNonUIPO dto, RagReason ragreason, boolean fromSettlement) 
		throws ServerArchipelException
	{
		//detach emblems
		detachEmblems(dto,ragreason);
		
		Date currentDate = Date.valueOf(LocalDate.now());
		Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
		int items = dto.getNonUniqueItems().size();
		int weeksGracePeriod = getWeeksLossGracePeriod();
		
		// The list must hold at least one item. Unlike a return to stock, there is no check for an
		// empty list here.
		NonUniqueItem nonunique = dto.getNonUniqueItems().get(0);
		
		Flag flagReplacement = getAutomaticFlag(4);
		Flag flagDecrease = getAutomaticFlag(7);
		
		int settingOutOfCircHistOpn = 0;
		
		// A setting that cannot be read is logged and treated as 0, so the history row is kept.
		try {
			settingOutOfCircHistOpn = systemSettingsAndModulesMgr.getIntSettingValue
					(getSession().getCurrentBusinessUnit().getPlant(), "OUTOFCIRCHISTORYTOPN");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, res.getString("Error_setting")+"OUTOFCIRCHISTORYTOPN");
			settingOutOfCircHistOpn = 0;
		}
		
		WearerInventory wi = nonunique.getWearerInventory();
		
		pdWearerInventory.loadInfo(wi);
		
		Date lossChargeDate = wi.getLossChargeDate();
		
		InvoiceLineProduct lossChargeInvoiceLine = wi.getLossChargeInvoiceLine();
		// When the wearer inventory has no loss charge line, the line on the first item is used
		// instead.
		if(lossChargeInvoiceLine == null)
			lossChargeInvoiceLine = nonunique.getLossChargeInvoiceLine();
		
		Date invoiceDate = null;
		if(lossChargeInvoiceLine != null && lossChargeInvoiceLine.getID() > 0) {
			invoiceDate = pdInvoiceHeader.getInvoiceDateFromInvoiceLine(lossChargeInvoiceLine.getID());
		}
		
		int freeItems = 0;
		int replaced = 0;
		boolean returnDecreaseMax = false;
		
		for (Iterator<NonUniqueItem> it2 = dto.getNonUniqueItems().iterator(); it2.hasNext();) {
			NonUniqueItem nui = it2.next();
			
			if(nui.isFreeItem())
				freeItems++;
			
			if(flagReplacement != null && nui.getFlag() != null && nui.getFlag().getID() == flagReplacement.getID() && 
					ABSDateUtils.compareSQLDates(currentDate, nui.getFlagStartDate()) >= 0)
					replaced++;
			
			if(flagDecrease != null && nui.getFlag() != null && nui.getFlag().getID() == flagDecrease.getID() && 
					ABSDateUtils.compareSQLDates(currentDate, nui.getFlagStartDate()) >= 0)
					returnDecreaseMax = true;
		}
		
		boolean incrementReturn = false;
		//If one unit was loss charged and return is still in grace period then add 1 credit
		//If after grace period is expired then pass to history only. Do not increase the credit
		if(nonunique.isChargedForLoss() && weeksGracePeriod > 0 && (lossChargeInvoiceLine != null) 
				&& (lossChargeInvoiceLine.getID() != 0) 
				&& ((lossChargeDate == null && (ABSDateUtils.compareSQLDates(ABSDateUtils.getDatePlusDays(invoiceDate, 7 * weeksGracePeriod), currentDate) >= 0)) ||					
					(lossChargeDate != null && (ABSDateUtils.compareSQLDates(ABSDateUtils.getDatePlusDays(lossChargeDate, 7 * weeksGracePeriod), currentDate) >= 0)))) {
			incrementReturn = true;
			if(!fromSettlement)
				createUpdateWearerInventoryCredit(null, wi, false, items, freeItems);	
		}
		
		// The locker stays connected when the UNFCUSTOM module is present.
		if(!systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM))
			disconnectLocker(new WearerEmployment(dto.getwEmplID()));
	
		OutOfCirculationHistory history = new OutOfCirculationHistory();
		// Without a current business unit in the session, the default business unit from the
		// request is used instead.
		history.setProcessBusinessUnit(getSession().getCurrentBusinessUnit() != null ? 
				getSession().getCurrentBusinessUnit() : new BusinessUnit(dto.getDefaultBUID()));
		history.setForBusinessUnit(new BusinessUnit(dto.getDefaultBUID()));
		
		history.setUniqueItem(null);
		history.setOutOfCircDate(timestamp);
		history.setInCircDate(nonunique.getIssueDate());
		history.setReasonCode(dto.getReasonCode());
		history.setQuantity(items);
		Calendar calendar = ABSCalendar.getInstance();
		history.setOutOfCircYear(ABSDateUtils.getYearNumberOfWeek(calendar.getTime()));
		history.setOutOfCircWeek(ABSDateUtils.getWeekNumber(calendar.getTime()));
		history.setOutOfCircDay(ABSDateUtils.fromJavaToABSDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK)));
		// Days in use are rounded up to whole weeks. For example, 10 days gives 10 / 7 = 1.43,
		// which becomes 2 weeks.
		history.setWeeksInUseThisIssue((int) ABSNumberUtils.roundUp(ABSDateUtils.getDaysBetween(nonunique.getIssueDate(), currentDate) / 7d));
		history.setNormLifeTime(dto.getNormLifeTime());
		history.setTheoreticalPercentage(dto.getCalculatedPercentage());
		history.setEnteredPercentage(dto.getEnteredPercentage().getEnteredPercentage());
		history.setRagReason(ragreason);
		Customer cust;
		
		history.setCustomer(new Customer(dto.getCustomerID()));
		// Status 0 is set when either the reason code or the rag reason asks for the residual
		// value. A null rag reason would fail here.
		if(!history.getReasonCode().isChargeResidualValue() && !history.getRagReason().isChargeResidualValue())
			history.setStatus(OutOfCirculationHistory.STATUS_FREE_OF_CHARGE);
		else
			history.setStatus(OutOfCirculationHistory.STATUS_CHARGE);
		history.setWearerEmployment(new WearerEmployment(dto.getwEmplID()));
		history.setDistributionPoint(new DistributionPoint(dto.getDipID()));
		history.setProduct(new Product(dto.getProductID()));
		history.setSizeDefinition(new SizeDefinition(dto.getSizeID()));
		history.setWorkstationCode(getSession().getWorkstationCode());
		// When the session has no workstation code, the first workstation of the plant process is
		// used, if there is a plant process.
		if((history.getWorkstationCode() == null || "".equalsIgnoreCase(history.getWorkstationCode().trim())) && plantProcess != null) {
			history.setWorkstationCode(pdWorkstation.getFirstWorkstationCode(plantProcess.getPlant().getID()));
		}
		history.setCustomerOwned(false);
		history.setCustomerRelated(dto.isCustomerRelated());
		history.setQualityGrade(null);
		history.setChargeType(OutOfCirculationHistory.CHARGETYPE_RESVALUE);
		ProductListPerCustomer dummyPLPC = new ProductListPerCustomer();
		dummyPLPC.setBillingMethod(1);
		dummyPLPC.setCustomer(history.getCustomer());
		dummyPLPC.setProduct(history.getProduct());
		dummyPLPC.setSizeDefinition(history.getSizeDefinition());
		GenericPrice price = pdPrices.findPrice(3, dummyPLPC, currentDate, false);
		double replacePrice = 0d;
		if(price != null)
			replacePrice = price.getPrice();
		history.setToBeChargePercentage(dto.getEnteredPercentage().getPercentage(replacePrice));
		history.setResidualValue(replacePrice);
		// The amount is based on the replacement price for the whole batch. For example, a price
		// of 12.50 with 4 items gives 50.00.
		history.setAmount(dto.getEnteredPercentage().getAmount(replacePrice * items));
		
		cust = pdCustomer.getCustomerInfo(dto.getCustomerID());
		
		//If we don't need to keep the history. Then set the packing note id to 
		//-999. This is a special packing note id which tells the system that 
		//it can safely delete the history immediately.
		if(settingOutOfCircHistOpn == 1 || cust.getScansOnDeliveryNote() >= 8)
			history.setPackingNoteID(-999);
		else
			history.setPackingNoteID(-1);

		pdOutOfCirculationHistory.create(history);
		
		boolean hasVariableServices = systemSettingsAndModulesMgr.hasModule(ABSModules.VARIABLESERVICES);
		
		if(hasVariableServices) {
			scanService.createRepairHistoryForVariableServices(true, history, history.isCustomerOwned());
		}
		
		// Remove the ragged non-unique items
		for (Iterator<NonUniqueItem> it = dto.getNonUniqueItems().iterator(); it.hasNext();) {
			NonUniqueItem nu = it.next();
			//update the substitute quantity of the item's work order line
			if(nu.getSubstituteWorkOrderLine() != null)
				pdWorkOrderLine.updateSubstituteQuantity(nu.getSubstituteWorkOrderLine().getID(), 1);
			pdNonUniqueItem.remove(nu.getID());
		}
		
		if(dto.isCreateWearerGarmBudgetTrans())
			createWearerBudgetTransaction(null, dto, wi.getFinishingMethod().getID());
		
		pdWearerInventory.updateWearerInventoryForReturnToStockNonUnique(nonunique.getWearerInventory().getID(), 
				freeItems, items, replaced, incrementReturn, returnDecreaseMax, dto.getAction() == 2);
	}
	

	public ArrayList issueNonPoolUniqueItem(
		boolean issueDirect, WearerInventory wearerInventory, 
		Product product, SizeDefinition sizeDef, FinishingMethod finishingMethod,
		WearerEmployment wearerEmployment, long workOrderID,
		BusinessUnit processBusinessUnit, Date deliveryDate, Route route,
		int startRentFrom, Date startDateFullRent, Date endDateFullRent,
		ReasonCode reasonCode, Date flagStartDate, Supplier supplier, Currency currency, Customer customerRelated,
		boolean itemWillBeSold, boolean itemFreeOfCharge, QualityGrade qualityGrade, QualityGrade requestedGrade,
		int garmSeqNo, boolean issueFromStock, UniqueItemNonPool uniqueItem,
		List modifications, List emblems,
		long codeLabelLayoutID, long nameLabelLayoutID, long codeLabelPrinterID, long nameLabelPrinterID,
		boolean issueFromUniqueStock, boolean issueAsLeaseItem, double replacementPrice,
		boolean putMissingFlag, Date missingFlagDate, String missingFlagRemark, 
		SubstituteProduct substProduct, SubstituteSize substSize,
		WorkOrderLine workOrderLine, 
		boolean issueCustomerOwned,
		boolean updateUniqueItemsProductSize, boolean calledFromDirectIssue, List uiFlagMissingModifications,
		int optionSelected, long stopID, DTONumber2 dtoPhaseInQty, List<QualityGrade> cachedQG
	) throws ServerArchipelException {

		// used method with additional parameter 'purchaseOrderLine' which is NULL
		return issueNonPoolUniqueItem(issueDirect, wearerInventory, 
			product, sizeDef, finishingMethod,
			wearerEmployment, workOrderID,
			processBusinessUnit, deliveryDate, route,
			startRentFrom, startDateFullRent, endDateFullRent,
			reasonCode, flagStartDate, supplier, currency, customerRelated, 
			itemWillBeSold, itemFreeOfCharge, qualityGrade, requestedGrade,
			garmSeqNo, issueFromStock, uniqueItem, 
			modifications, emblems,
			codeLabelLayoutID, nameLabelLayoutID, codeLabelPrinterID, nameLabelPrinterID,
			issueFromUniqueStock, false, null, issueAsLeaseItem, replacementPrice,
			putMissingFlag, missingFlagDate, missingFlagRemark, substProduct, substSize, 
			workOrderLine, issueCustomerOwned, 
			updateUniqueItemsProductSize, calledFromDirectIssue, uiFlagMissingModifications, optionSelected, stopID, dtoPhaseInQty,null, cachedQG);
	}

	public ArrayList issueNonPoolUniqueItem(
		boolean issueDirect, WearerInventory wearerInventory, 
		Product product, SizeDefinition sizeDef, FinishingMethod finishingMethod,
		WearerEmployment wearerEmployment, long workOrderID,
		BusinessUnit processBusinessUnit, Date deliveryDate, Route route,
		int startRentFrom, Date startDateFullRent, Date endDateFullRent,
		ReasonCode reasonCode, Date flagStartDate, Supplier supplier, Currency currency, Customer customerRelated,
		boolean itemWillBeSold, boolean itemFreeOfCharge, QualityGrade qualityGrade, QualityGrade requestedGrade, 
		int garmSeqNo, boolean issueFromStock, UniqueItemNonPool uniqueItem, 
		List modifications, List emblems,
		long codeLabelLayoutID, long nameLabelLayoutID, long codeLabelPrinterID, long nameLabelPrinterID,
		boolean issueFromUniqueStock, boolean calledFromReceiveItemsFromPO, PurchaseOrderLine purchaseOrderLine,
		boolean issueAsLeaseItem, double replacementPrice,
		boolean putMissingFlag, Date missingFlagDate, String missingFlagRemark, 
		SubstituteProduct substProduct, SubstituteSize substSize,
		WorkOrderLine workOrderLine, 
		boolean issueCustomerOwned,
		boolean updateUniqueItemsProductSize, boolean calledFromDirectIssue, List uiFlagMissingModifications,
		int optionSelected, long stopID, DTONumber2 dtoPhaseInQty, ProductListPerCustomer plpc, List<QualityGrade> listQG
	) throws ServerArchipelException {
		long workOrderLineID = -1;
		long webServiceTransactionID = -1;
		boolean createWebServiceTransactionForProductSizChange = false;
		Timestamp now;
		Date today;
		Flag flagFreeOfCharge, flagMissingEmblem, flagSubstitute;
		long transactionTypeID;
		Scan scan;
		IssueHistory issueHistory;
		WearerEmployment savWearerEmployment;
		ArrayList valuesToReturn = new ArrayList();
		BusinessUnit invoiceBU;

		// An option of 0 means "not given", so the plant setting UPDATEGRADEUPONISSUE is read. If
		// that read fails, the error is only logged and the option stays 0.
		if (optionSelected == 0) {
			try {
				optionSelected = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "UPDATEGRADEUPONISSUE");
			}
			catch(Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e,"");
			}
		}
		
		if (workOrderLine!=null) workOrderLineID = workOrderLine.getID();
		
		boolean scanByRoute = isScanByRoute();
		
		// optimalization, searching cached QualityGrade

		long qg_id=qualityGrade.getID();
		// Quality grades already resolved in this call chain are reused from listQG, which is
		// matched by ID; on a miss the grade is loaded once and appended, so the caller's list
		// grows and later calls skip the load. qualityGrade and listQG must both be non-null.
		Optional<QualityGrade> qgOptional= listQG.stream().filter(q -> q.getID()==qg_id).findFirst();
		if(qgOptional.isPresent()) {
			qualityGrade=qgOptional.get();
		}
		else {
			pdQualityGrade.loadInfo(qualityGrade);
			listQG.add(qualityGrade);
		}
		
		now = Timestamp.valueOf(LocalDateTime.now());
		today = Date.valueOf(LocalDate.now());
		flagFreeOfCharge = getAutomaticFlag(5);
		flagMissingEmblem = getAutomaticFlag(11);
		flagSubstitute = getAutomaticFlag(12);

		UniqueItemNonPool oldUniqueItem = null;
		WearerInventory phasedInWI = dtoPhaseInQty != null ? new WearerInventory(dtoPhaseInQty.getID()) : null;
		if (phasedInWI != null)
			pdWearerInventory.loadProdSizeFmIDs(phasedInWI);

		// load the old unique item
		if (uniqueItem.getID() > 0) {
			oldUniqueItem = new UniqueItemNonPool(uniqueItem.getID());
			
			try {
				pdUniqueItem.load(oldUniqueItem);
				uniqueItem.setSecondaryID(oldUniqueItem.getSecondaryID());
				pdUniqueItem.updateSecondaryIDBU(uniqueItem.getID(), processBusinessUnit.getID());
				
			}
			catch (NoDataFoundException ndfe) {
				throw new ServerArchipelException(res.getString("msgUniqueItemNotFound"), ndfe);
			}
		}
		
		uniqueItem.setBusinessUnit(processBusinessUnit);
		uniqueItem.setIdCodeSequenceNumber(1);
		uniqueItem.setPrevStatus(uniqueItem.getStatus());
		uniqueItem.setStartRentFrom(startRentFrom);
		
		// set the status
		if (plantProcess == null) { // status depends on where the rent starts from
			uniqueItem.setStatus(getStatus(startRentFrom == 1 ||
				startRentFrom == 5 ?
				"20" : "30"));
		}
		else {
			uniqueItem.setStatus(getStatus("20"));
		}
			
		uniqueItem.setStatusChangeDate(now);
		
		if (plantProcess == null) {
			uniqueItem.setStay(new Stay(appServerCache.getStayID(1, 10, getSession().getLocale())));
		}
		else {
			uniqueItem.setStay(new Stay(appServerCache.getStayID(1, 23, getSession().getLocale())));
		}
		uniqueItem.setStayChangeDate(now);
		uniqueItem.setPlannedDeliveryDate(deliveryDate);
		uniqueItem.setLastInScanDate(null);
		uniqueItem.setLastOutScanDate(null);
		uniqueItem.setLastScanDate(now);
		uniqueItem.setItemInfoUpdateDate(today);
		
		// When a phase-in quantity is given, the requested size comes from that wearer inventory
		// line and not from sizeDef.
		SizeDefinition originalRequestedSize = phasedInWI == null ? sizeDef : phasedInWI.getSizeDefinition();
		// An alternative size keeps the requested size: the substitute-size branch and the
		// keep-old-size branch are both skipped, and the requested size (or the phased-in
		// inventory's size) is applied instead.
		boolean alternativeSize = oldUniqueItem != null && pdAlternativeSizeDefinition.isAlternativeForSize(oldUniqueItem.getSizeDefinition().getID(), originalRequestedSize.getID());
		if (substProduct != null) {
			uniqueItem.setProduct(substProduct.getProduct());
			createWebServiceTransactionForProductSizChange = true; // post product/size change with add/update
		}
		else if (oldUniqueItem != null) {
			uniqueItem.setProduct(updateUniqueItemsProductSize ? product : oldUniqueItem.getProduct());
		}
		else if (dtoPhaseInQty == null) {
			uniqueItem.setProduct(product);
		}
		if (substSize != null && !alternativeSize) {
			uniqueItem.setSizeDefinition(substSize.getSize());
			createWebServiceTransactionForProductSizChange = true; // post product/size change with add/update
		}
		else if (oldUniqueItem != null && !alternativeSize) {
			uniqueItem.setSizeDefinition(updateUniqueItemsProductSize ? sizeDef : oldUniqueItem.getSizeDefinition());
		}
		else if (dtoPhaseInQty == null || alternativeSize) {
			uniqueItem.setSizeDefinition(originalRequestedSize);
		}
		// A positive number2 on the phase-in DTO is taken as the finishing method ID and overrides
		// the finishingMethod argument.
		uniqueItem.setFinishingMethod(((dtoPhaseInQty != null && dtoPhaseInQty.getNumber2() > 0) ? new FinishingMethod(dtoPhaseInQty.getNumber2()) : finishingMethod));
		uniqueItem.setPoolItem(2); // non-pool
		// This is read before setCustomerOwned overwrites the flag. For an existing item it holds
		// the previous customer-owned state, which later decides the sales history status.
		boolean saveCOGUnique = uniqueItem.getID() == -1 ? issueCustomerOwned : uniqueItem.isCustomerOwned();
		uniqueItem.setCustomerOwned(issueCustomerOwned);
		uniqueItem.setRelatedCustomer(customerRelated);
		uniqueItem.setDeliveryFromStock(true);
		uniqueItem.setStartRentFrom(startRentFrom);

		
		StockRoom stockRoom = null;
		
		if (uniqueItem.getUniqueItemFixedInfo() == null) {
			uniqueItem.setUniqueItemFixedInfo(new UniqueItemFixedInfo());
		}
		uniqueItem.getUniqueItemFixedInfo().setPurchaseDate(today);
		uniqueItem.getUniqueItemFixedInfo().setLossChargeInvoiceLine(new InvoiceLineProduct(0));
		uniqueItem.getUniqueItemFixedInfo().setLossChargeDate(null);
		
		boolean isFirstIssue=false;
	
		// The first issue date is set only once. With status "30" it stays empty unless rent is
		// immediate (4), so a later issue becomes the first issue.
		if (uniqueItem.getUniqueItemFixedInfo().getFirstIssueDate() == null) {
			isFirstIssue=true;
			if (startRentFrom == 4) { // issue immediate rental
				uniqueItem.getUniqueItemFixedInfo().setFirstIssueDate(startDateFullRent);
			}
			else if (!uniqueItem.getStatus().getCode().equals("30")) {
				if (startRentFrom == 5) {
					uniqueItem.getUniqueItemFixedInfo().setFirstIssueDate(startDateFullRent);
				}
				else {
					uniqueItem.getUniqueItemFixedInfo().setFirstIssueDate(today);
				}
			}
		}
		
		// With status "30" the last issue date is cleared, unless rent is immediate (4), which is
		// checked first.
		if (startRentFrom == 4) { // issue immediate rental
			uniqueItem.getUniqueItemFixedInfo().setLastIssueDate(startDateFullRent);
		}
		else if (uniqueItem.getStatus().getCode().equals("30")) {
			uniqueItem.getUniqueItemFixedInfo().setLastIssueDate(null);
		}
		else if (startRentFrom == 5) {
			uniqueItem.getUniqueItemFixedInfo().setLastIssueDate(startDateFullRent);
		}
		else {
			uniqueItem.getUniqueItemFixedInfo().setLastIssueDate(today);
		}
		
		// The issue counter and days-in-stock are only advanced for items that do not end with
		// status "30".
		if (!uniqueItem.getStatus().getCode().equals("30")) {
			uniqueItem.getUniqueItemFixedInfo().setNumberOfIssues(uniqueItem.getUniqueItemFixedInfo().getNumberOfIssues() + 1);
		}
		uniqueItem.getUniqueItemFixedInfo().setEndDateFullRent(endDateFullRent);

		if (substSize != null && substSize.getQualityGrade() != null) { //from substitute, if any
			uniqueItem.getUniqueItemFixedInfo().setQualityGrade(substSize.getQualityGrade());
		}
		else {
			// The grade passed in is written only with option 2, or when the item has no grade
			// yet; otherwise an existing grade is kept. A substitute size's grade always wins.
			if (optionSelected == 2 || uniqueItem.getUniqueItemFixedInfo().getQualityGrade() == null) {
				uniqueItem.getUniqueItemFixedInfo().setQualityGrade(qualityGrade);
			}
		}

		if (!uniqueItem.getStatus().getCode().equals("30")) {
			// Days in stock equals the previous circulation days plus the days from the last
			// on-stock date to today; for example, 12 plus the 5 days from the 3rd to the 8th
			// gives 17.
			uniqueItem.getUniqueItemFixedInfo().setDaysInStockPrevious(uniqueItem.getUniqueItemFixedInfo().getDaysInCircPrevIssue() + ABSDateUtils.getNoDaysInBetween(uniqueItem.getUniqueItemFixedInfo().getLastOnStockDate(), today));
		}
		uniqueItem.getUniqueItemFixedInfo().setSupplier(supplier);
		uniqueItem.getUniqueItemFixedInfo().setCurrency(currency);
		// New items (ID -1) start with a purchase price of 0, unless a purchase order line
		// overrides it just below.
		if (uniqueItem.getID() == -1) {
			uniqueItem.getUniqueItemFixedInfo().setPurchasePrice(0);
		}

		if (calledFromReceiveItemsFromPO && purchaseOrderLine != null) { // items received from a purchase order
			if (purchaseOrderLine.getPurchaseOrderHeader() != null) {
				uniqueItem.getUniqueItemFixedInfo().setSupplier(purchaseOrderLine.getPurchaseOrderHeader().getSupplier());
				uniqueItem.getUniqueItemFixedInfo().setCurrency(purchaseOrderLine.getPurchaseOrderHeader().getCurrency());
			}
			uniqueItem.getUniqueItemFixedInfo().setPurchasePrice(purchaseOrderLine.getPurchasePrice());
		}
		uniqueItem.getUniqueItemFixedInfo().setReasonCode(reasonCode);

		if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
			pdStockRoomLocation.loadInfo(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation());
			// get StockRoom from StockRoomLocation
			stockRoom = uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom();
		}
		
		// The stock room location is kept only when the stock room's MoveItemsIntoTransit value is
		// 1. That value is only looked up with the POSPLIT or SHIPMENTLIST module; in every other
		// case, and on a lookup error, the location is cleared.
		int moveItemsIntoTransit = 0;
		try {
			// get stockroom setting for MoveItemsIntoTransit (only used with the POSPLIT or SHIPMENTLIST module)
			// if this setting is not active, the stock room location of the unique item
			// fixed info is cleared
			boolean hasPOSplitModule = systemSettingsAndModulesMgr.hasModule(ABSModules.POSPLIT);
			boolean hasShipmentListModule = systemSettingsAndModulesMgr.hasModule(ABSModules.SHIPMENTLIST);
			if (stockRoom != null && (hasPOSplitModule || hasShipmentListModule)) {
				moveItemsIntoTransit = (int)HelperService.getIDByCode("stockRoom", "stockRoom_ID", "MoveItemsIntoTransit", stockRoom.getID());
			}
		}
		catch (ServerArchipelException sae) {
		}
		// The local stockRoom variable is still set when the location is cleared, and later
		// lookups use it.
		if (moveItemsIntoTransit != 1) {
			uniqueItem.getUniqueItemFixedInfo().setStockRoomLocation(null);
		}
		
		if (workOrderID != -1) {
			uniqueItem.getUniqueItemFixedInfo().setIssuedByWorkOrder(new WorkOrder(workOrderID));
		}

		uniqueItem.setGarmentSequenceNumber(garmSeqNo);
		uniqueItem.setWearerInventory(wearerInventory);
		uniqueItem.setWearerEmployment(wearerEmployment);
		uniqueItem.setFreeExtraGarment(itemFreeOfCharge); // free extra
		
		if (itemFreeOfCharge && flagFreeOfCharge != null) { // free of charge flag
			UniqueItemFlag uniqueItemFlag = new UniqueItemFlag(flagFreeOfCharge, flagStartDate, "");
			// Flags marked 'I' are inserted when the item is created or stored below.
			uniqueItemFlag.setDbFlag('I');
			if (uniqueItem.getAllUniqueItemFlags() == null) {
				uniqueItem.setAllUniqueItemFlags(new ArrayList());
			}
			uniqueItem.getAllUniqueItemFlags().add(uniqueItemFlag);
		}

		if (putMissingFlag && flagMissingEmblem != null) { // missing emblem flag
			UniqueItemFlag uniqueItemFlag = new UniqueItemFlag(flagMissingEmblem, missingFlagDate, missingFlagRemark);
			uniqueItemFlag.setDbFlag('I');
			if (uniqueItem.getAllUniqueItemFlags() == null) {
				uniqueItem.setAllUniqueItemFlags(new ArrayList());
			}
			uniqueItem.getAllUniqueItemFlags().add(uniqueItemFlag);
		}

		if (substProduct != null && flagSubstitute != null) { // substitute flag
			UniqueItemFlag uniqueItemFlag = new UniqueItemFlag(flagSubstitute, null, "");
			// The substitute flag's start date is set to the maximum date and not to
			// flagStartDate.
			uniqueItemFlag.setStartDate(ABSDateUtils.getABSMaxDate());
			uniqueItemFlag.setDbFlag('I');
			if (uniqueItem.getAllUniqueItemFlags() == null) {
				uniqueItem.setAllUniqueItemFlags(new ArrayList());
			}
			uniqueItem.getAllUniqueItemFlags().add(uniqueItemFlag);
		}
		
		if (uiFlagMissingModifications != null && !uiFlagMissingModifications.isEmpty()) {
			// flags requested from modifications
			if (uniqueItem.getAllUniqueItemFlags() == null) {
				uniqueItem.setAllUniqueItemFlags(new ArrayList());
			}
			uniqueItem.getAllUniqueItemFlags().addAll(uiFlagMissingModifications);
		}

		if (scanByRoute && plantProcess == null) {
			// if scanbyroute, insert the route (for inscan/outscan) and the planneddeliverydate (for picking)
			uniqueItem.setUniqueItemRoute(new UniqueItemRoute(uniqueItem.getID()));
			uniqueItem.getUniqueItemRoute().setPlannedOutDate(deliveryDate);
			if (route != null && route.getID() > 0) {
				uniqueItem.getUniqueItemRoute().setPlannedOutRoute(route);
			}
			if (stopID > 0) {
				uniqueItem.getUniqueItemRoute().setPlannedOutStop(new Stop(stopID));
			}
			else {
				// try to automatically determine a stop, if setting RouteControlCreation = 3 or 4
				try {
					long idPlant = HelperService.getIDByCode("BUSINESSUNIT", "BUSINESSUNIT_ID", "PLANT_ID", uniqueItem.getBusinessUnit().getID());
					int settingRouteControl = systemSettingsAndModulesMgr.getIntSettingValue(new Plant(idPlant), "ROUTECONTROLCREATION");
					// A stop is only derived automatically for ROUTECONTROLCREATION 3 or 4. A
					// missing route control for a valid route is created first, so the delivery
					// date lookup can find a stop. Errors here are logged and the stop stays
					// unset.
					if (settingRouteControl == 3 || settingRouteControl == 4) {
						RouteControl rc = null;
						if (route != null) { // check if routeControl exists for route/deliveryDate
							rc = pdRouteControl.getRouteControlForRouteAndDate(route.getID(), deliveryDate);
						}
						if (route != null && route.getID() > 0 && rc == null) {
							// route control for this route does not exist yet -> is created here
							pdRoute.load(route);
							PackingNoteGenerator packingNoteGenerator = Main.getBean(PackingNoteGenerator.class);
							packingNoteGenerator.createNewRouteControl(route, deliveryDate, route.getPlant(), 1, true);
						}
						// try to lookup / create a routecontrol:
						DTODeliveryDateWithRouteStop dtoDeliveryDateWithRouteStop = contractService.getNextDeliveryDateWithRouteStopFromWearer(
							ABSDateUtils.fromDateToLong(deliveryDate), 
							wearerEmployment.getWearer().getCustomer().getID(), 
							wearerEmployment.getDistributionPoint() != null && wearerEmployment.getDistributionPoint().getDepartment() != null ?
							wearerEmployment.getDistributionPoint().getDepartment().getID() : -1, 
							2,
							true, wearerEmployment.getWearer().getID(), -1, true 
						);
						if (dtoDeliveryDateWithRouteStop != null && dtoDeliveryDateWithRouteStop.getPlannedOutStopID() > 0) {
							uniqueItem.getUniqueItemRoute().setPlannedOutStop(new Stop(dtoDeliveryDateWithRouteStop.getPlannedOutStopID()));
						}
					}
				}
				catch (ServerArchipelException exc) {
					ExceptionHandlerServer.addToLogOnly(ABSStringUtils.getPrintStackTrace(-1, 0));
				}
			}
		}
		
		uniqueItem.setAllUniqueItemModifications(modifications);

			
		if (issueAsLeaseItem) {
			// add replacement price to the unique item for leased products
			if (uniqueItem.getID() == -1 || uniqueItem.getLeaseWeeks() == null) {
				uniqueItem.setLeaseWeeks(0);
				uniqueItem.setReplacementPrice(replacementPrice);
				uniqueItem.setResidualValueAmount(replacementPrice);
				uniqueItem.setResidualValue(100);
			}
		}
		else {
			// item normally purchased
			uniqueItem.setResidualValue(0);
		}
		
		try {
			// A caller-supplied plpc skips the lookup. Billing method 5 counts as not billed and
			// sets residual value to 0, which overrides any lease values set above.
			if (plpc == null) { // look up only when not passed in
				plpc = scanService.getProductListPerCustomer(wearerEmployment.getWearer().getCustomer().getID(), product.getID(), sizeDef.getID(), finishingMethod.getID(), ABSDateUtils.fromDateToLong(deliveryDate));
			}
			if (plpc != null && plpc.getBillingMethod() != 5) { // billed
				boolean hasResidualValueHistory = systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDUALVALUEHISTORY);
				
				double replacementPrice1 = 0.0, actualPrice = 0.0;
				// Replacement price rules apply only with the RESIDUALVALUEHISTORY module;
				// otherwise billed items keep the values set above.
				if (hasResidualValueHistory) {
					GenericPrice price = null;
					price = pdPrices.findPrice(3, plpc, Date.valueOf(LocalDate.now()), false);
					if (price != null) {
						actualPrice = price.getPrice();
					}
					if (!isFirstIssue) {
						// On a reissue, empty (zero) historic first-use and last-use prices are
						// filled from today's price before the actual replacement price is
						// calculated from them.
						if(uniqueItem.getUniqueItemFixedInfo().getHistReplacementPriceFirstUse() == 0) {
							uniqueItem.getUniqueItemFixedInfo().setHistReplacementPriceFirstUse(actualPrice);
						}
						if(uniqueItem.getUniqueItemFixedInfo().getHistReplacementPriceLastUse() == 0) {
							uniqueItem.getUniqueItemFixedInfo().setHistReplacementPriceLastUse(actualPrice);
						}
					}
					replacementPrice1 = contractService.calculateActualReplacementPrice(plpc, uniqueItem.getUniqueItemFixedInfo());
					ResidualValueScheme rvs = plpc.getResidualValueScheme();
					if (rvs != null && (rvs.getReplacementPriceType() == 1 || rvs.getReplacementPriceType() == 2 || rvs.getReplacementPriceType() == 3)) {
						// A first issue always takes today's price at a 100% residual value. On a
						// reissue, type 1 uses today's price, type 2 uses the first-use price and
						// type 3 uses the calculated price.
						if (isFirstIssue) {
							uniqueItem.setReplacementPrice(actualPrice);
							uniqueItem.setResidualValueAmount(uniqueItem.getReplacementPrice());
							uniqueItem.setResidualValue(100);
						}
						else {
							if (rvs.getReplacementPriceType() == 1) {
								uniqueItem.setReplacementPrice(actualPrice);
							}
							else if (rvs.getReplacementPriceType() == 2) {
								uniqueItem.setReplacementPrice(uniqueItem.getUniqueItemFixedInfo().getHistReplacementPriceFirstUse());
							}
							else if (rvs.getReplacementPriceType() == 3) {
								uniqueItem.setReplacementPrice(replacementPrice1);
							}
							if(plpc.getResetRvUponReissue() == 1) {
								// plus price when reset residual value based on reissue amount
								CustomerReissuePrice crprice = pdCustomerReissuePrice.getActualPrice(plpc.getID(), Date.valueOf(LocalDate.now()));
								if (crprice != null) {
									uniqueItem.setResidualValueAmount(crprice.getPrice() + uniqueItem.getResidualValueAmount());
								}
								if (uniqueItem.getReplacementPrice() != 0.0) {
									// Residual value is the percentage of residual amount over
									// replacement price, cut to a whole number; for example, 37.5
									// over 50.0 gives 75. A zero price leaves the previous value
									// in place.
									uniqueItem.setResidualValue((long)(uniqueItem.getResidualValueAmount() / uniqueItem.getReplacementPrice() * 100));
								}								
							}
						}
					}
					if(isFirstIssue) {
						uniqueItem.getUniqueItemFixedInfo().setHistReplacementPriceFirstUse(actualPrice);
						uniqueItem.getUniqueItemFixedInfo().setHistReplacementPriceLastUse(actualPrice);
					}
					else {
						// Both reset settings 0 and 1 store the calculated price as the last-use
						// price; other values leave it unchanged.
						if (plpc.getResetRvUponReissue() == 0) {
							uniqueItem.getUniqueItemFixedInfo().setHistReplacementPriceLastUse(replacementPrice1);
						}
						else if (plpc.getResetRvUponReissue() == 1) {
							uniqueItem.getUniqueItemFixedInfo().setHistReplacementPriceLastUse(replacementPrice1);
						}
					}
				}
			}
			else { // non billed
				uniqueItem.setResidualValue(0);
			}
		}
		catch (ServerArchipelException exc) {
			ExceptionHandlerServer.addToLogOnly(ABSStringUtils.getPrintStackTrace(-1, 0));
		}

		// add substitute info
		if (substProduct != null) {
			uniqueItem.setSubstituteProduct(product);
			createWebServiceTransactionForProductSizChange = true; // post product/size change with add/update
		}
		if (substSize != null) {
			uniqueItem.setSubstituteSizeDefinition(sizeDef);
			createWebServiceTransactionForProductSizChange = true; // post product/size change with add/update
		}

		if (uniqueItem.getID() == -1) { // create new
			// New items are created and then posted as "A". Existing items are stored and posted
			// as "U". Both paths fill purchase info before writing.
			updateUniqueItemPurchaseInfoForIssueNonPoolItem(issueDirect, workOrderID, uniqueItem, workOrderLineID, stockRoom);
			
			long newID = pdUniqueItem.create(uniqueItem);
			
			uniqueItem.updateSystemUserAndTimestampFromPOUpdateInfo(PersistenceDelegate.getPOUpdateInfo("UNIQUEITEM", uniqueItem.getID()));
			
			if (uniqueItem.getSecondaryID() != null && !uniqueItem.getSecondaryID().isEmpty()) {
				// if present, add unique item ITEMNUMBER
				pdUniqueItem.addSecondaryID(newID, uniqueItem.getSecondaryID(), uniqueItem.getPrimaryID(), uniqueItem.getBusinessUnit().getID());
			}

			// post item/update web service transaction
			webServiceTransactionID = pdUniqueItem.createWebServiceTransaction(uniqueItem, "A", -1);
		}
		else { // store
			if (updateUniqueItemsProductSize) {
				try {
					// Stock is adjusted from the old item to the new one before storing; a failure
					// is reported but does not stop the issue.
					scanService.updateStockWhenChangingUniqueItem(uniqueItem, oldUniqueItem);
				}
				catch (Exception e) {
					ExceptionHandlerServer.handle(e);
				}
			}
			uniqueItem.setLastWearerEmpLink(null);
			uniqueItem.setReplacementWorkOrder(null);

			updateUniqueItemPurchaseInfoForIssueNonPoolItem(issueDirect, workOrderID, uniqueItem, workOrderLineID, stockRoom);
			pdUniqueItem.store(uniqueItem);

			// post item/update web service transaction
			webServiceTransactionID = pdUniqueItem.createWebServiceTransaction(uniqueItem, "U", -1);
		}
		
		if (scanByRoute && plantProcess == null) {
			// if scan by route, also insert unique item route record
			uniqueItem.getUniqueItemRoute().setID(uniqueItem.getID());
			pdUniqueItemRoute.createOrStoreInscan(uniqueItem.getUniqueItemRoute());
		}

		// Plant processes always use transaction type 28, whatever the computed type is.
		transactionTypeID = getTransactionTypeID(issueDirect || calledFromDirectIssue, workOrderID == -1, uniqueItem.getStatus().getCode());

		if (plantProcess != null) {
			transactionTypeID = 28L;
		}
			
		//create scan record
		scan = null;
		if (plantProcess == null) {
			scan = uniqueItem.makeScan(getSession().toUserSession(), transactionTypeID);
		}
		else {
			// no user session for a plant process
			scan = uniqueItem.makeScan(null, transactionTypeID);
			scan.setBusinessUnit(processBusinessUnit);
		}
		
		if (scanByRoute && route != null && route.getID() > 0) {
			scan.setRoute(route);
		}

		// scan timestamp is set one second ahead of the current time
		scan.setScanTimestamp(new Timestamp(System.currentTimeMillis() + 1000L));
		pdScan.create(scan);
		
		// update WebServiceTransaction with ScanID which is now available
		pdWebServiceTransaction.updateScanID(webServiceTransactionID, scan.getID());
		
		// A product or size substitution posts a second "U" transaction after the "A" or "U" one
		// above, and this one is not linked to the scan.
		if (createWebServiceTransactionForProductSizChange) {
			// post item/update web service transaction
			pdUniqueItem.createWebServiceTransaction(uniqueItem, "U", -1);
		}
		
		if (issueFromUniqueStock) {
			// create IssueHistory
			issueHistory = null;

			if (plantProcess == null) {
				// Only status "20" gets an issue date in the history record. Plant-process issues
				// take the first workstation of the plant and issue status 1.
				issueHistory = uniqueItem.makeIssueHistory(getSession().toUserSession(), uniqueItem.getStatus().getCode().equals("20") ? today : null, uniqueItem.getCustomer(), requestedGrade.getID(), itemFreeOfCharge);
				postIssueHistoryStatusToFreeOfCharge(issueHistory, processBusinessUnit, uniqueItem, wearerEmployment, 0);
			}
			else {
				issueHistory = uniqueItem.makeIssueHistory(null, uniqueItem.getStatus().getCode().equals("20") ? today : null, uniqueItem.getCustomer(), requestedGrade.getID(), itemFreeOfCharge);
				issueHistory.setProcessBusinessUnit(processBusinessUnit);
				String importGDWorkstation = pdWorkstation.getFirstWorkstationCode(plantProcess.getPlant().getID());
				issueHistory.setWorkstationCode(importGDWorkstation);
				issueHistory.setIssueStatus(1);
			}
			issueHistory.setWearerEmployment(wearerEmployment);
			issueHistory.setDistributionPoint(wearerEmployment.getDistributionPoint());
			issueHistory.setStockRoom(stockRoom);
			// For receipts from a purchase order, the order's stock room replaces the item's stock
			// room.
			if (calledFromReceiveItemsFromPO && purchaseOrderLine != null && purchaseOrderLine.getPurchaseOrderHeader() != null) { // stock room of the purchase order
				issueHistory.setStockRoom(purchaseOrderLine.getPurchaseOrderHeader().getStockRoom());
			}
			if (substProduct != null) {
				issueHistory.setSubstituteProduct(product);
			}
			if (sizeDef != null) {
				issueHistory.setSubstituteSizeDefinition(sizeDef);
			}
			issueHistory.setWorkOrder(workOrderID != -1 ? new WorkOrder(workOrderID) : null);
			if (issueHistory.getCustomer() != null) {
				issueHistory.setInvoicedBusinessUnit(pdProduct.getInvoiceBusinessUnit(issueHistory.getCustomer().getID(), issueHistory.getProduct().getID(), true, false));
			}

			setIssueHistoryExchangeChargeStatus(issueHistory, workOrderID, wearerEmployment);
			
			if (issueDirect) {
				// direct issue, clear inventory codes (online local stock)
				if (oldUniqueItem != null && oldUniqueItem.getUniqueItemFixedInfo() != null) {
					issueHistory.setOriginalGrade(oldUniqueItem.getUniqueItemFixedInfo().getQualityGrade());
				}
				else {
					issueHistory.setOriginalGrade(null);
				}
				issueHistory.setOriginalStockDefPerItem(null); // no information when direct issue, i.e. without scanning in
				issueHistory.setStockRoomLocation(null); // no information when direct issue, i.e. without scanning in
				issueHistory.setFromNonUniqueStock(false);
			}
			else {
				// take original grade and stock definition from the stock reservation per grade

				if (uniqueItem != null && uniqueItem.getUniqueItemFixedInfo() != null) {
					// The original location comes from the old item, and is reloaded when it was
					// not loaded. If both stockRoom and srl are null, the reservation lookup
					// cannot find a stock room.
					StockRoomLocation srl = (oldUniqueItem != null && oldUniqueItem.getUniqueItemFixedInfo() != null ? 
						oldUniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() : null);
					if (srl == null && oldUniqueItem != null && oldUniqueItem.getUniqueItemFixedInfo() != null) {
						pdUniqueItemFixedInfo.loadInfo(oldUniqueItem.getUniqueItemFixedInfo());
						srl = oldUniqueItem.getUniqueItemFixedInfo().getStockRoomLocation();
					}
					
					StockReservationPerGrade srg = null;
					try {
						// The grade falls back to the qualityGrade argument when the item has
						// none. A failed reservation lookup is only logged and leaves the original
						// grade and stock definition empty.
						srg = (StockReservationPerGrade)pdStockReservationPerGrade.getStockReservationPerGrade(
							stockRoom != null ? stockRoom.getID() : srl.getStockRoom().getID(), 
							uniqueItem.getProduct().getID(), 
							uniqueItem.getSizeDefinition().getID(), 
							uniqueItem.isCustomerOwned(), 
							customerRelated == null ? -1 : customerRelated.getID(), 
							uniqueItem.getUniqueItemFixedInfo().getQualityGrade() != null ? 
							uniqueItem.getUniqueItemFixedInfo().getQualityGrade().getID() : 
							qualityGrade.getID());
					}
					catch (ServerArchipelException sae) {
						ExceptionHandlerServer.handleWithLogOnly(sae, "ERR-issueNonPoolUniqueItem-srg:" + sae.getMessage());
					}
					issueHistory.setOriginalGrade(srg != null ? srg.getQualityGrade() : null);
					issueHistory.setOriginalStockDefPerItem(srg != null ? srg.getStockDefinitionPerItem() : null);
					issueHistory.setStockRoomLocation(srl);
					issueHistory.setFromNonUniqueStock(false);
				}
			}

			pdIssueHistory.create(issueHistory);
			updateUIEmblems(emblems, uniqueItem, uniqueItem.getProduct(), issueHistory, uniqueItem.getCustomer(), wearerEmployment.getDistributionPoint(), wearerEmployment, reasonCode, computeEmblemHistoryStatus(itemFreeOfCharge, uniqueItem.getCustomer()), 1, workOrderLineID);

			// sales history
			if (itemWillBeSold) {
				double resValue = 0;
				if (issueFromStock) {
					// The residual value is only taken from the determined values when issuing
					// from stock; otherwise it is 0.
					ArrayList normValueAndResValue = determineResidualValue(uniqueItem, Date.valueOf(LocalDate.now()));
					resValue = (Double)normValueAndResValue.get(1);
				}
				int status = 0;
				// Sales history status is 1 only for an item that was customer-owned before this
				// call and was not issued directly.
				if (saveCOGUnique && !issueDirect) {
					status = 1;
				}
				createGarmentSalesHistory(uniqueItem, uniqueItem.getCustomer(), wearerEmployment.getDistributionPoint().getDepartment(), wearerEmployment.getDistributionPoint(),
					wearerEmployment, uniqueItem.getProduct(), uniqueItem.getSizeDefinition(), requestedGrade, customerRelated != null,
					1, resValue, (calledFromReceiveItemsFromPO && purchaseOrderLine != null ? purchaseOrderLine.getPurchaseOrderHeader().getStockRoom() : stockRoom),
					workOrderLine, status, reasonCode);
			}

		}
		
		// Garment dispenser transactions are skipped for plant processes and for substitute
		// products. The legacy size code is loaded first, so the transaction can carry it.
		if (wearerEmployment.getGarmentDispenser() != null && plantProcess == null && substProduct == null) {
			// garment dispenser transaction
			long gdTransactionStatusID= appServerCache.getStatusID("GD", "10", getSession().getLocale());
			if (uniqueItem.getSizeDefinition() != null) {
				String sizeDefinitionLegacySizeCode = (String)HelperService.getObjectByCode("sizedefinition", "legacysizecode", 1, new String[]{"sizedefinition_id"}, new Long[]{uniqueItem.getSizeDefinition().getID()});
				uniqueItem.getSizeDefinition().setLegacySizeCode(sizeDefinitionLegacySizeCode);
			}
			GDTransaction gdTransaction = uniqueItem.makeGDTransactionForIssue(gdTransactionStatusID);
			gdTransaction.setPersonalizedItem(wearerInventory.isPersonalizedGarment());
			gdTransaction.setDummyForPool(wearerEmployment.getWearer().isDummyForPool());
			gdTransaction.setSecondaryID(uniqueItem.getSecondaryID());
			gdTransaction.setAdminNr(wearerEmployment.getWearer().getCustomerEmployeeNumber());
			gdTransaction.setWearerName(wearerEmployment.getWearer().getFullName());
			gdTransaction.setCustomerOwned(uniqueItem.isCustomerOwned());
			pdGDTransaction.create(gdTransaction);

		}
		
		// Repair history is written only for customers with variable services, with one
		// zero-amount record per repair type derived from the modifications.
		if (uniqueItem.getCustomer() != null && 
			uniqueItem.getCustomer().getVariableServices() != 0 && 
			modifications != null && !modifications.isEmpty() 
		) {
			// modifications made upon issuing: create Repair History
			List modificationsRepair =	pdModification.getModificationRepair(modifications, uniqueItem.isCustomerOwned());
			for (int j=0; j<modificationsRepair.size(); j++) {
				RepairHistory rh = new RepairHistory();
				RepairType repair = (RepairType)modificationsRepair.get(j); 
				rh.setRepairType(repair);
				rh.setCustomer(uniqueItem.getCustomer());
				rh.setDistributionPoint(wearerEmployment.getDistributionPoint());
				rh.setWearerEmployment(wearerEmployment);
				rh.setProduct(uniqueItem.getProduct());
				rh.setUniqueItem(uniqueItem);
				rh.setRepairDate(now);
				rh.setYear(ABSDateUtils.getYearNumber(today));
				rh.setWeek(ABSDateUtils.getWeekNumber(today));
				rh.setDay(ABSDateUtils.getDayOfMonth(today));
				rh.setBusinessUnit(getSession().getCurrentBusinessUnit());
				rh.setPrimaryID(uniqueItem.getPrimaryID());
				rh.setAmount(0);
				rh.setQuantity(repair.getDefaultFor());
				rh.setMinutes(repair.getDefaultTime());
				rh.setCustomerOwned(uniqueItem.isCustomerOwned());
				rh.setStatus(scanService.computeRepairHistoryStatus(uniqueItem.getCustomer().getVariableServices(), uniqueItem.getUniqueItemFixedInfo().getReasonCode()));
				pdRepairHistory.create(rh);
			}
		}

		invoiceBU = pdProduct.getInvoiceBusinessUnit(wearerEmployment.getWearer().getCustomer().getID(), uniqueItem.getProduct().getID());
		// A copy of the employment is taken before label printing and put back on the item
		// afterwards.
		savWearerEmployment = (WearerEmployment)wearerEmployment.makeCopy();

		try { //Code Labels
			// A label is queued only when both its printer and its layout are set (not -1). Print
			// failures are logged and do not fail the issue.
			if (codeLabelPrinterID != -1 && codeLabelLayoutID != -1) {
				IPrintQueue printQueue = applicationAccessService.createPrinterQueueRecord(uniqueItem, 1, 
					codeLabelPrinterID, codeLabelLayoutID, 1, today, garmSeqNo, false);
				valuesToReturn.add(printQueue);
			}
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Code Label not printed when issuing unique item " + uniqueItem.getPrimaryID());
		}
		try { //Name Labels
			if (nameLabelPrinterID != -1 && nameLabelLayoutID != -1) {
				// The first invoice business unit lookup only decides whether a name label can be
				// printed; the printed unit comes from the second lookup.
				if (invoiceBU != null) {
					invoiceBU = pdProduct.getInvoiceBusinessUnit(wearerEmployment.getWearer().getCustomer().getID(), uniqueItem.getProduct().getID(), true, false);
					
					IPrintQueue printQueue = applicationAccessService.createPrinterQueueRecord(uniqueItem, 2,
							nameLabelPrinterID, nameLabelLayoutID, 1, today, garmSeqNo, invoiceBU, false);				
					valuesToReturn.add(printQueue);			
				}
				else {
					ExceptionHandlerServer.addToLog("Name Label not printed when issuing unique item " + uniqueItem.getPrimaryID() + "; no invoiceBU found for customer/product!");
				}
			}
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Name Label not printed when issuing unique item " + uniqueItem.getPrimaryID());
		}

		uniqueItem.setWearerEmployment(savWearerEmployment);
		ragSmartBarcodeMBYOLinkedToThisItem(uniqueItem.getCustomer().getID(), uniqueItem.getWearerInventory().getID());

		// The list holds only the print queue records that were created: zero, one or two entries.
		return valuesToReturn;

	}
	
	public void updateUniqueItemPurchaseInfoForIssueNonPoolItem(final boolean issueDirect,
	                                                            final long workOrderID,
	                                                            final UniqueItemNonPool uniqueItem,
	                                                            final long workOrderLineID,
	                                                            final StockRoom stockRoom) throws ServerArchipelException {
		
		// nothing to do here when advanced purchasing is active
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.ADVANCEDPURCHASING)) {
			return;
		}

		UniqueItemFixedInfo uniqueItemFixedInfo = uniqueItem.getUniqueItemFixedInfo();
		// FIFO needs all three: the FIFO valuation module, a product that records passive stock,
		// and valuation method 1 on the item's quality grade.
		boolean isFIFO = systemSettingsAndModulesMgr.hasModule(ABSModules.FIFOVALUATION) && 
								uniqueItem.getProduct().isRecordPassiveStock() &&
								uniqueItemFixedInfo.getQualityGrade().getStockValuationMethod() == 1;
		// -1 stands for "no stock room" when none is given.
		long stockRoomID = stockRoom != null ? stockRoom.getID() : -1;
			   
		if (workOrderID > 0 ) { // called from workorder
			// From a work order, the stock room passed in is replaced by the work order's
			// processing stock room, except for an existing FIFO item, which gets -1 so its
			// purchase info is found through its issuing work order rather than one stock room.
			stockRoomID = uniqueItem.getID() > 0 && isFIFO ? -1 : pdWorkOrder.getProcessingStockroom(workOrderID);
		}

		try {
			// The branches are tried in order and at most one runs. An ID of -1 marks a new item
			// and a positive ID an existing one; a work order ID of -1 means no work order. When
			// no branch matches, the purchase info is left as it is.
			if ((uniqueItem.getID() == -1 && (
				// new item issued without work order: FIFO or no purchase price yet
				(workOrderID == -1 && (isFIFO || uniqueItemFixedInfo.getPurchasePrice() <= 0)) ||
				// new item issued directly through a work order, product is FIFO
				(workOrderID > 0 && isFIFO && issueDirect))) ||
				// product is !FIFO but no purchase price found
				(uniqueItem.getID() > 0 && !isFIFO && workOrderID == -1 &&
					uniqueItemFixedInfo.getPurchasePrice() <= 0)) {

				// fill complete purchase info from stock and set purch add costs
				pdUniqueItemFixedInfo.getDefaultSupplierPurchaseInfo(uniqueItemFixedInfo,
						stockRoomID, uniqueItem.getProduct().getID(),
						uniqueItem.getSizeDefinition().getID(), Date.valueOf(LocalDate.now()));

			} else if (workOrderID > 0 && !isFIFO && uniqueItemFixedInfo.getPurchasePrice() <= 0) {
				// called when issuing from WO (product is !FIFO) without a purchase price
				// fill just purchase price, no other purch add costs
				pdUniqueItemFixedInfo.getPurchaseInfoDirectViaWOL(uniqueItemFixedInfo,
						workOrderLineID, Date.valueOf(LocalDate.now()));

			} else if (uniqueItem.getID() == -1 && workOrderID > 0 && isFIFO && !issueDirect) {
				// called when issuing from WO and product is FIFO,
				// so fill complete purchase info from the oldest FIFO stock
				pdUniqueItemFixedInfo.getOldestFIFOPurchaseInfo(uniqueItemFixedInfo, stockRoomID,
						uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(),
						uniqueItemFixedInfo.getQualityGrade().getID(),
						Date.valueOf(LocalDate.now()));

			} else if (uniqueItem.getID() > 0 && isFIFO) {
				// existing FIFO item: fill complete purchase info via the issuing work order
				pdUniqueItemFixedInfo.getFIFOPurchaseInfoViaWO(uniqueItemFixedInfo, stockRoomID,
						uniqueItemFixedInfo.getIssuedByWorkOrder().getID(),
						uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(),
						uniqueItemFixedInfo.getQualityGrade().getID(),
						Date.valueOf(LocalDate.now()));
			}

		} catch (Exception e) {
			// Any failure while filling purchase info goes to the shared server handler, so
			// callers see only what that handler raises.
			ExceptionHandlerServer.handle(e);
		}

	}
	
	public void setIssueHistoryExchangeChargeStatus(IssueHistory issueHistory, long workOrderID, WearerEmployment wearerEmployment) throws ServerArchipelException {
        // Status 1 is set unless exchange charging is active and a work order is given. A
        // replacement work order that replaced no COG item for this wearer employment gets 6 when
        // the customer does not use exchange charge, and 0 when it does.
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.GARMENTEXCHANGECHARGE) && workOrderID > 0)	{
	          boolean existCOGReplaced = pdWorkOrder.existsCOGItemReplacedByWorkOrder(workOrderID, wearerEmployment.getID());
	          boolean isWOForReplacement = pdWorkOrder.isReplacementWorkOrder(workOrderID);	  
	          if (!existCOGReplaced && isWOForReplacement) {
	        		if (!pdCustomerExtraInfo.isCustomerUsingExchangeCharge(issueHistory.getCustomer().getID())){
	        			issueHistory.setExchangeChargeStatus((byte)6);
	        		} else {	
	        			issueHistory.setExchangeChargeStatus((byte)0);
	        		}
	          } else {
	        	issueHistory.setExchangeChargeStatus((byte)1);
	          }
		} else {
        issueHistory.setExchangeChargeStatus((byte)1);
		}		
	}
	
   public void ragSmartBarcodeMBYOLinkedToThisItem(long customerID, long wearerInventoryID) throws ServerArchipelException {
	List<Flag> flagsFromCache = Arrays.asList(
				appServerCache.getAutoFlag(4), 
				appServerCache.getAutoFlag(7),
				appServerCache.getAutoFlag(16));
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE) && pdCustomerExtraInfo.isCustomerUsingMerchandiseBuyoutCharge(customerID)) {
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.SMARTBARCODES)
					&& systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "DETERMINESTARTRENT") == 0) {	

				SelectionCriteria sc = new SelectionCriteria();
		        ReasonCode reasonCodeProcessLostItems = null;			        
		        try {
		            // Both lookups take the first record flagged for processing lost items. An
		            // empty result throws on get(0), which is only logged, so the reason stays
		            // null and is passed on as null.
		            sc.addCondition("processlostitems", 1, "Y", 9);
		            List<ReasonCode> list = pdReasonCode.getCollection(sc);
		            reasonCodeProcessLostItems = list.get(0);		           		            
		        }
		        catch (Exception ex) {
		            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgReasonCodeLost"));
		        }		

		        RagReason ragReasonProcessLostItems = null;
		        try {
		        	// The same criteria object is reused, so its conditions are cleared before the
		        	// rag reason query.
		        	sc.resetConditions(); 
		            sc.addCondition("PROCESSLOSTITEMS", 1, "Y", 9);
		            List<RagReason> list = pdRagReason.getCollection(sc);
		            ragReasonProcessLostItems = list.get(0);       
		        }
		        catch (Exception ex) {
		            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgReasonRagLost"));
		        }		

		        long smartBarcodeID = pdUniqueItem.getSmartBarcodeMBYOForRagging(reasonCodeProcessLostItems,ragReasonProcessLostItems,wearerInventoryID);
				// Ragging happens only when a matching smart barcode exists (positive ID).
				if (smartBarcodeID > 0) {
					UniqueItemNonPool smartBarcode = new UniqueItemNonPool(smartBarcodeID);
					uniqueItemProcessor.ragUniqueItem(smartBarcode, reasonCodeProcessLostItems, ragReasonProcessLostItems, this, false, flagsFromCache);										
				} 		
			}
		}
	}
	
	/**
	 * Returns the printer queue records created for the code and name labels. The list is empty
	 * when neither label is queued.
	 */
	public ArrayList issueNonPoolNonUniqueItem(WearerInventory wearerInventory, WearerEmployment wearerEmployment, Date startDateFullRent, Date flagStartDate,  ReasonCode reasonCode, boolean itemFreeOfCharge, int garmSeqNo, long codeLabelLayoutID, long nameLabelLayoutID, long codeLabelPrinterID, long nameLabelPrinterID, boolean putMissingFlag,
			Date missingFlagDate, SubstituteProduct substProduct, SubstituteSize substSize, long workorderLineID) throws ServerArchipelException {		
		Date today = Date.valueOf(LocalDate.now());
		Flag flagSubstitute = getAutomaticFlag(12);
		NonUniqueItem nonUniqueItem = new NonUniqueItem(-1);
		nonUniqueItem.setWearerInventory(wearerInventory);
		nonUniqueItem.setIssueDate(today);
		nonUniqueItem.setStartRentDate(startDateFullRent);

		nonUniqueItem.setSequenceNumber(garmSeqNo);
		nonUniqueItem.setReasonCode(reasonCode);
		// Free of charge wins over the missing flag. The flag date is set only when the automatic
		// flag exists.
		if (itemFreeOfCharge) {
			nonUniqueItem.setFlag(getAutomaticFlag(5));
      if(nonUniqueItem.getFlag() != null) {
        nonUniqueItem.setFlagStartDate(flagStartDate);
      }
		} else if (putMissingFlag) {
			nonUniqueItem.setFlag(getAutomaticFlag(11));
      if(nonUniqueItem.getFlag() != null) {
        nonUniqueItem.setFlagStartDate(missingFlagDate);
      }
		}
		nonUniqueItem.setFreeItem(itemFreeOfCharge);
		// A substitute overrides any free-of-charge or missing flag set above, with its flag start
		// date at the maximum date. substSize is expected to be non-null whenever substProduct is.
		if (substProduct != null) {
			nonUniqueItem.setSubstituteProduct(substProduct.getProduct());
			nonUniqueItem.setSubstituteSizeDefinition(substSize.getSize());
			nonUniqueItem.setFlag(flagSubstitute);
			nonUniqueItem.setFlagStartDate(ABSDateUtils.getABSMaxDate());
		}
		// The work order line is linked only for a substitute and only when a line ID is given.
		if (substProduct != null && workorderLineID > 0) {
				nonUniqueItem.setSubstituteWorkOrderLine(new WorkOrderLine(workorderLineID));
		}
		// The item is created before any label is queued, so the printer queue records refer to a
		// stored item.
		pdNonUniqueItem.create(nonUniqueItem);
		ArrayList printQueuesToReturn = new ArrayList();
        try {
			// -1 for a printer or layout means no label of that kind. A label that fails is only
			// logged, so the issue still completes and the other label is still tried.
			if (codeLabelPrinterID != -1L && codeLabelLayoutID != -1L) {
				printQueuesToReturn.add(applicationAccessService.createPrinterQueueRecord(
						nonUniqueItem, 4, codeLabelPrinterID,
						codeLabelLayoutID, 1, today, garmSeqNo,
						false));
			}

        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex,
                    "Code Label not printed when issuing non unique item " + nonUniqueItem.getID());
        }
        try {
			if (nameLabelPrinterID != -1L && nameLabelLayoutID != -1L) {
				// The name label carries the business unit that invoices this product for the
				// wearer's customer.
				BusinessUnit invoiceBU = pdProduct.getInvoiceBusinessUnit(wearerEmployment.getWearer()
																		.getCustomer().getID(), 
																nonUniqueItem.getWearerInventory()
																		.getProduct().getID());
				printQueuesToReturn.add(applicationAccessService.createPrinterQueueRecord(
						nonUniqueItem, 2, nameLabelPrinterID,
						nameLabelLayoutID, 1, today, garmSeqNo,
						invoiceBU, false));
			}
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex,
                    "Name Label not printed when issuing non unique item " + nonUniqueItem.getID());
        }
		// Runs after the item is created, for the customer and wearer inventory of the new item.
		this.ragSmartBarcodeMBYOLinkedToThisItem(nonUniqueItem.getWearerInventory().getWearerEmployment().getWearer().getCustomer().getID(), nonUniqueItem.getWearerInventory().getID());
        return printQueuesToReturn;
	}
	
	public void putAssignedInCirculationOnDeliveryNote(long uniqueItemID, Date deliveryDate) throws ServerArchipelException {
		this.putAssignedInCirculationOnDeliveryNote(uniqueItemID, deliveryDate, false, false);
	}

	public void putAssignedInCirculationOnDeliveryNote(long uniqueItemID, Date deliveryDate, 
			boolean bDelayInCirc, boolean invoiceGenerationProcessing) throws ServerArchipelException {
		// puts an assigned item in circulation (or keeps it assigned when circulation is delayed)
		if (uniqueItemID > 0) {
			// The flag is kept on the instance as well, so later processing in this object sees
			// the same choice.
			this.bDelayInCirc = bDelayInCirc;
			String IDCode = pdUniqueItem.getPrimaryOrSecondaryID(uniqueItemID, true);
			// A missing ID code is only logged, and the lookup below still runs with a null code.
			if (IDCode == null)
				logger.debug("putAssignedInCirculationOnDeliveryNote. Cannot find IDCode for uniqueItemID = " + uniqueItemID);
			// The item is looked up across all business units (-1) when a plant process is set or
			// invoices are being generated; otherwise only the session's current business unit is
			// searched.
			long currentBUId = plantProcess == null && !invoiceGenerationProcessing ? getSession().getCurrentBusinessUnit().getID()
					: -1;
			UniqueItem uniqueItem = pdUniqueItem.getUniqueItemByIDCode(currentBUId, IDCode);
			Status statusAssigned = new Status(appServerCache.getStatusID("UI", "30",
					getSession().getLocale()));
			// Only an item that is still assigned is handled, and only when its start-rent-from
			// value is 0 or 2; any other item is left untouched and nothing is stored.
			if (uniqueItem.getStatus().getID() == statusAssigned.getID()
					&& (uniqueItem.getStartRentFrom() == 2
							|| uniqueItem.getStartRentFrom() == 0)) {
				uniqueItem
						.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uniqueItem.getID()));

				pdUniqueItemFixedInfo.loadInfo(uniqueItem.getUniqueItemFixedInfo());

				Status statusInCirc = new Status(appServerCache.getStatusID("UI",
						"20", getSession().getLocale()));
				// Unique Item Pool
				if (uniqueItem instanceof UniqueItemPool) {
					if (((UniqueItemPool) uniqueItem).getDistributionPoint() != null) {
						pdDistributionPoint.loadRelatedInfo(((UniqueItemPool) uniqueItem)
								.getDistributionPoint());
					} else if (((UniqueItemPool) uniqueItem).getLastDistributionPointLink() != null) {
						// With no current distribution point, the last linked one is loaded, and
						// its number, description, department and customer are copied onto the
						// link so that the stored item carries the full hierarchy.
						DistributionPoint dip = new DistributionPoint(((UniqueItemPool) uniqueItem)
								.getLastDistributionPointLink().getID());
						pdDistributionPoint.loadRelatedInfo(dip);
						((UniqueItemPool) uniqueItem).getLastDistributionPointLink()
								.setDistributionPointNumber(dip.getDistributionPointNumber());
						((UniqueItemPool) uniqueItem).getLastDistributionPointLink()
								.setDescription(dip.getDescription());
						DepartmentLink dept = new DepartmentLink(dip.getDepartment().getID());
						dept.setDepartmentNumber(dip.getDepartment().getNumber());
						dept.setDescription(dip.getDepartment().getDescription());
						CustomerLink cust = new CustomerLink(dip.getDepartment().getCustomer()
								.getID());
						cust.setCustomerNumber(dip.getDepartment().getCustomer().getNumber());
						cust.setName(dip.getDepartment().getCustomer().getName());
						dept.setCustomerLink(cust);
						((UniqueItemPool) uniqueItem).getLastDistributionPointLink().setDepartmentLink(dept);
					}
				} else if (uniqueItem instanceof UniqueItemNonPool) {
					if (((UniqueItemNonPool) uniqueItem).getWearerEmployment() != null) {
						pdWearerEmployment
								.loadRelatedInfo(((UniqueItemNonPool) uniqueItem).getWearerEmployment());
					}
					if (((UniqueItemNonPool) uniqueItem).getLastWearerEmpLink() != null) {
						pdWearerEmploymentLink.loadInfo(((UniqueItemNonPool) uniqueItem)
								.getLastWearerEmpLink());
						// The same copy of distribution point, department and customer onto the
						// wearer employment link as for pool items.
						DistributionPoint dip = new DistributionPoint(((UniqueItemNonPool) uniqueItem)
								.getLastWearerEmpLink().getDistributionPoint().getID());
						pdDistributionPoint.loadRelatedInfo(dip);
						((UniqueItemNonPool) uniqueItem).getLastWearerEmpLink().getDistributionPoint()
								.setDistributionPointNumber(dip.getDistributionPointNumber());
						((UniqueItemNonPool) uniqueItem).getLastWearerEmpLink().getDistributionPoint()
								.setDescription(dip.getDescription());
						DepartmentLink dept = new DepartmentLink(dip.getDepartment().getID());
						dept.setDepartmentNumber(dip.getDepartment().getNumber());
						dept.setDescription(dip.getDepartment().getDescription());
						CustomerLink cust = new CustomerLink(dip.getDepartment().getCustomer()
								.getID());
						cust.setCustomerNumber(dip.getDepartment().getCustomer().getNumber());
						cust.setName(dip.getDepartment().getCustomer().getName());
						dept.setCustomerLink(cust);
						((UniqueItemNonPool) uniqueItem).getLastWearerEmpLink().getDistributionPoint()
								.setDepartmentLink(dept);
					}
				}
				// Without delay the item goes into circulation from the delivery date and
				// start-rent-from is reset to 0. With delay it stays assigned, with
				// start-rent-from 4.
				if (!bDelayInCirc) {
					uniqueItem.setPrevStatus(uniqueItem.getStatus());
					uniqueItem.setStatus(statusInCirc);
					uniqueItem.setStatusChangeDate( new Timestamp(deliveryDate.getTime()));
					uniqueItem.setStartRentFrom(0);
				} else {
					uniqueItem.setStatus(statusAssigned);
					uniqueItem.setPrevStatus(uniqueItem.getPrevStatus());
					uniqueItem.setStartRentFrom(4);
				}
				pdUniqueItem.storeInfo(uniqueItem);
				
				// The transaction type follows the same choice: 35 for delayed circulation, 24
				// otherwise.
				long transactionTypeID = bDelayInCirc ? 35L 
						: 24L;
				putAssignedInCirculation(uniqueItem, deliveryDate, Timestamp.valueOf(LocalDateTime.now()),
						transactionTypeID, deliveryDate, bDelayInCirc);
			}

		}
	}
	
    public void ragUniqueItemFromStockCorrection(UniqueItem uniqueitem, RagReason ragReason, boolean modifiedStock,ReasonCode reason) throws ServerArchipelException{
    	ragUniqueItemFromStock (false,uniqueitem,ragReason,modifiedStock,true,reason);
    }
    
    /**
     * Same as the correction variant but without correction marking and without a reason code.
     */
    public void ragUniqueItemFromStock(UniqueItem uniqueitem,RagReason ragReason, boolean modifiedStock) throws ServerArchipelException{
    	ragUniqueItemFromStock (false,uniqueitem,ragReason,modifiedStock,false,null);
    }

    /**
     * Rag a unique item from the stock
     *
     * @param forRagBatch
     *            is true if RagBatch function called this procedure else this is a
     *            Quick Ragging
     * @throws ServerArchipelException
     */
    public void ragUniqueItemFromStock(final boolean forRagBatch, final UniqueItem uniqueItem, final RagReason ragReason, boolean modifiedStock, final boolean correction, final ReasonCode reason)
                    throws ServerArchipelException {
        final Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
        final Date currentDate = Date.valueOf(LocalDate.now());
        final long time = System.currentTimeMillis();
        boolean hasResidualValueHistory = systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDUALVALUEHISTORY);

        // Create RaggedItem
        RaggedItem rag = uniqueItem.makeRaggedItem(ragReason);
        if (forRagBatch) {
            rag.setReasonCode(uniqueItem.getUniqueItemFixedInfo().getReasonCode());
            if (uniqueItem.getLeaseWeeks() != null) {
                rag.setResidualValue(uniqueItem.getResidualValueAmount());
            }
        }

        // Bijwerken reasonCode van RaggedItem
        if (correction) {
            rag.setReasonCode(reason);
        }

        rag.setLastWearerEmploymentLink(uniqueItem.getLastWearerEmpLink());

        // Lease items always have residual value charged; others are charged unless the correction
        // reason, the rag reason or customer ownership rules it out.
        if (uniqueItem.getLeaseWeeks() != null) {
            rag.setResValueCharged(1);
        } else if ((reason != null && !reason.isChargeResidualValue()) || !ragReason.isChargeResidualValue() || uniqueItem.isCustomerOwned()) {
            rag.setResValueCharged(0);
        } else {
            rag.setResValueCharged(1);
        }

        // Create Scan; the transaction type depends on correction, quick rag or rag batch
        long transactionTypeID;
        // Correction wins over the rag mode: 44 for a correction, 40 for quick ragging, 41 for a
        // rag batch. The same ID drives the stock transaction below.
        if (correction) {
            transactionTypeID = 44L;
        } else if (!forRagBatch) {
            transactionTypeID = 40L;
        } else {
            transactionTypeID = 41L;
        }
        Scan scan = uniqueItem.makeScan(getSession().toUserSession(), transactionTypeID);

        // Quick ragging clears issue, wearer and distribution point on the scan; a rag batch
        // instead restores the previous stay when one exists.
        if (!forRagBatch) {
            scan.setIssueDate(null);
            scan.setWearerEmploymentLink(null);
            scan.setDistributionPointLink(null);
        } else if (uniqueItem.getPrevStay() != null) {
            scan.setStay(uniqueItem.getPrevStay());
        }

        // Vastleggen origineel doel reasoncode
        if (correction)
            scan.setReasonCode(reason);

        // Reset the route and days late, set customer owned and status
        scan.setRoute(null);
        scan.setDaysLate(0);
        scan.setCustomerOwned(uniqueItem.isCustomerOwned());
        scan.setStatus(getStatus("40"));

        // Historie ivm voorraadbeheer
        OutOfStockHistory history = null;
        StockReservationPerGrade srg = null;
        // Stock history, reservation and quantity updates only happen for items that have a stock
        // room location.
        if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
            history = uniqueItem.makeOutOfStockHistory(getSession().getCurrentBusinessUnit(), ragReason);
            history.setReasoncode(uniqueItem.getUniqueItemFixedInfo().getReasonCode());
            if (correction) {
                history.setReasoncode(reason);
            }

            // Verminderen Reservering van de voorraad en SRG
            // locatie/stockregister
            srg = (StockReservationPerGrade) pdStockReservationPerGrade.getStockReservationPerGrade(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom().getID(), uniqueItem.getProduct().getID(),
                            uniqueItem.getSizeDefinition().getID(), uniqueItem.isCustomerOwned(), uniqueItem.getRelatedCustomer() == null ? 0 : uniqueItem.getRelatedCustomer().getID(),
                            uniqueItem.getUniqueItemFixedInfo().getQualityGrade().getID());

            if (srg != null) {
                ArrayList woList = pdWorkOrder.getWorkOrdersForSRG(srg.getID());
                // Takes one item off the stock quantity for this reservation and location.
                stockRoomService.createOrStoreStockQuantity(srg.getID(), uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getID(), -1, !modifiedStock);
                if (correction) {
                    StockQuantity sq = new StockQuantity();
                    sq.setStockReservationPerGrade(srg);
                    sq.setStockRoomLocation(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation());
                    pdStockQuantity.load(sq);
                    // On a correction, an open stock difference on this location is adjusted by
                    // one as well.
                    if (sq.getStockDifference() != null && (sq.getStockDifference().longValue() != 0)) {
                        pdStockQuantity.updateStockDifference(sq, 1);
                    }
                }

                // Recalculate reservations
                try {
                    int settingRECALCSTOCKRESERVAFTERRAG = 0;
                    settingRECALCSTOCKRESERVAFTERRAG = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "RECALCSTOCKRESERVAFTERRAG");

                    // Reservations are recalculated only when the plant setting is 1 and the stock
                    // register does not use picking; the work order list was read before the
                    // quantity change.
                    if (settingRECALCSTOCKRESERVAFTERRAG == 1 && !pdStockRoom.isStockRegisterPicking(srg.getID())) {
                        garmentService.recalculateReservations(null, woList, null);
                    }
                } catch (Exception exc) {
                    ExceptionHandlerServer.addToLog(ABSStringUtils.getPrintStackTrace(0, -1) + exc.getMessage());
                }

            }

            // Decrease stockvalue if FIFO is active
            // If customerowned no withdraw
            // If Grade is not new no withdraw
            if (srg != null && stockRoomService.hasModuleFifoValuation()) {
                // FIFO stock value is withdrawn only for non customer owned items of a new garment
                // grade.
                if (!uniqueItem.isCustomerOwned() && uniqueItem.getUniqueItemFixedInfo().getQualityGrade().isNewGarment()) {
                    stockRoomService.decreaseStockValueFifo(srg, 1, 3, null, null, null);
                }
            }
        }

        // Create out of circulation history for lease items or if
        // CHARGERVFORRAGFROMSTOCK is active
        int ssChargeRVForRagFromStock = 0;
        // A failed setting lookup is logged and leaves the value at 0, so only lease items then
        // get out of circulation history.
        try {
            ssChargeRVForRagFromStock = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "CHARGERVFORRAGFROMSTOCK");
        } catch (Exception exc) {
            ExceptionHandlerServer.addToLog(ABSStringUtils.getPrintStackTrace(0, -1) + exc.getMessage());
        }

        OutOfCirculationHistory history2 = null;
        boolean isLeaseItem = uniqueItem.getLeaseWeeks() != null;
        // Out of circulation history is written for lease items always, and for other items only
        // when CHARGERVFORRAGFROMSTOCK is 1.
        if (isLeaseItem || (ssChargeRVForRagFromStock == 1)) {

            history2 = new OutOfCirculationHistory();
            history2.setProcessBusinessUnit(getSession().getCurrentBusinessUnit());
            history2.setForBusinessUnit(rag.getBusinessUnit());

            history2.setUniqueItem(uniqueItem);
            history2.setOutOfCircDate(timestamp);
            if (forRagBatch) {
                history2.setInCircDate(rag.getFirstIssueDate());
            } else {
                history2.setInCircDate(rag.getLastIssueDate());
            }
            history2.setReasonCode(rag.getReasonCode());
            history2.setQuantity(1);
            history2.setOutOfCircYear(ABSDateUtils.getYearNumberOfWeek(currentDate));
            history2.setOutOfCircWeek(ABSDateUtils.getWeekNumber(currentDate));
            history2.setOutOfCircDay(ABSDateUtils.getABSDayOfWeek(currentDate));
            // Days are rounded up to whole weeks, e.g. 10 days gives 10 / 7.0 = 1.43, stored as 2.
            history2.setWeeksInUsePrevIssue((int) ABSNumberUtils.roundUp(uniqueItem.getUniqueItemFixedInfo().getDaysInCircPrevIssue() / 7.0));
            history2.setWeeksInUseThisIssue(0);
            history2.setNormLifeTime(0);
            history2.setEndDateFullRent(rag.getEndDateFullRent());
            // A non-lease item only reaches here when the setting is 1, so it is charged 100
            // percent; lease items use the item's own residual percentage with nothing entered.
            if (!isLeaseItem) {
                if (ssChargeRVForRagFromStock == 1) {
                    history2.setToBeChargePercentage(100.00);
                    history2.setTheoreticalPercentage(100.00);
                    history2.setEnteredPercentage(100.00);
                }
            } else {
                history2.setToBeChargePercentage(uniqueItem.getResidualValue());
                history2.setTheoreticalPercentage(uniqueItem.getResidualValue());
                history2.setEnteredPercentage(0);
            }
            history2.setRagReason(rag.getRagReason());
            // Customer is resolved in order: last customer, related customer, the non-pool item's
            // customer, then the pool item's last customer from wearer employment; the first
            // non-null wins.
            history2.setCustomer(uniqueItem.getLastCustomer());
            if (history2.getCustomer() == null) {
                history2.setCustomer(uniqueItem.getRelatedCustomer());
            }
            if (history2.getCustomer() == null && uniqueItem instanceof UniqueItemNonPool) {
                history2.setCustomer(((UniqueItemNonPool) uniqueItem).getCustomer());
            }
            if (history2.getCustomer() == null && uniqueItem instanceof UniqueItemPool) {
                history2.setCustomer(((UniqueItemPool) uniqueItem).getLastCustomerFromWearerEmployment());
            }
            if (isLeaseItem) {
                history2.setStatus(OutOfCirculationHistory.STATUS_LEASE_RESVALUE_CHARGED);
            } else {
                // With no customer found, no product list is looked up and the grade rule below
                // cannot apply.
                ProductListPerCustomer plpcUniqueItem = history2.getCustomer() == null ? null
                                : returnToStockService.determinePLPCForResidual(uniqueItem, history2.getCustomer().getID());
                // Status 1 is written when the reason code and rag reason both refuse residual
                // charging, when a loss charge date exists on the wearer inventory or the item,
                // when the item is customer owned, or when the customer's product list charges
                // residual value for new items only and this grade is not new; otherwise status 0.
                if ((history2.getReasonCode() != null && !history2.getReasonCode().isChargeResidualValue()) && (history2.getRagReason() != null && !history2.getRagReason().isChargeResidualValue())
                                || (uniqueItem instanceof UniqueItemNonPool && ((UniqueItemNonPool) uniqueItem).getWearerInventory().getLossChargeDate() != null)
                                || (uniqueItem.getUniqueItemFixedInfo().getLossChargeDate() != null) || uniqueItem.isCustomerOwned() || (getChargeResValueForGrade() != 0 && plpcUniqueItem != null
                                                && plpcUniqueItem.isChargeResValueNewOnly() && !uniqueItem.getUniqueItemFixedInfo().getQualityGrade().isNewGarment())) {
                    history2.setStatus(OutOfCirculationHistory.STATUS_FREE_OF_CHARGE);
                } else {
                    history2.setStatus(OutOfCirculationHistory.STATUS_CHARGE);
                }
            }
            if (uniqueItem.getLastWearerEmpLink() != null) {
                WearerEmployment we = new WearerEmployment(uniqueItem.getLastWearerEmpLink().getID());
                history2.setWearerEmployment(we);
            }

            history2.setDistributionPoint(uniqueItem.getLastDistributionPoint());
            // Without a last distribution point, the customer's first distribution point is used;
            // with no customer the field stays null.
            if (history2.getDistributionPoint() == null && history2.getCustomer() != null) {
                history2.setDistributionPoint(pdDistributionPoint.getFirstDistributionPointOfCustomer(history2.getCustomer().getID()));
            }
            history2.setProduct(new Product(rag.getProductLink().getID()));
            history2.setSizeDefinition(new SizeDefinition(rag.getSizeDefinitionLink().getID()));
            history2.setWorkstationCode(getSession().getWorkstationCode());
            history2.setCustomerOwned(rag.isCustomerOwned());
            history2.setCustomerRelated(rag.getRelatedCustomer() != null);
            history2.setResidualValue(uniqueItem.getResidualValueAmount());
            // Amount is residual percent of replacement price, e.g. 40 percent of 25.00 gives
            // 10.00; a replacement price of zero or less gives 0.0 instead.
            history2.setAmount(uniqueItem.getReplacementPrice() > 0 ? uniqueItem.getResidualValue() * uniqueItem.getReplacementPrice() / 100 : 0.0);
            history2.setCurrency(uniqueItem.getUniqueItemFixedInfo().getCurrency());
            if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null)
                history2.setStockRoom(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom());
            history2.setPrimaryID(uniqueItem.getPrimaryID());
            history2.setChargeType(OutOfCirculationHistory.CHARGETYPE_LEASE_RAGGED); // OPMERKING:
                                       // (Waarom)
                                       // hard
                                       // op
                                       // 3?
            if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
                history2.setRowCode(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getRowCode());
                history2.setLocationCode(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getLocationCode());
            }
            // This overwrites the reason code set earlier from rag, so on a correction the out of
            // circulation history keeps the item's own reason code, not the correction reason.
            history2.setReasonCode(uniqueItem.getUniqueItemFixedInfo().getReasonCode());
        }

        // Store ragged item and scan
        pdRaggedItem.create(rag);
        pdScan.create(scan);

        if(shouldUpdateCleanroomBatchContent()) {
            updateCleanroomBatchContentForUniqueItem(uniqueItem, rag);
        }

        // Remove unique item
        pdUniqueItem.remove(uniqueItem.getID());

        if (srg != null) {
            long stockTransactionID = 0;
            // Bijwerken - registreren stocktransactie
            stockTransactionID = stockRoomService.createOrStoreStockTransaction(srg.getID(), correction ? reason.getID() : uniqueItem.getUniqueItemFixedInfo().getReasonCode().getID(), -1, true,
                            transactionTypeID, false, new Date(time), new Timestamp(time), uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getID(), -1, 0, 0, null, 0, 0.0, rag.getID(), -1, "");

            // Always true here, since transactionTypeID only takes these three values.
            if (transactionTypeID == 41L || transactionTypeID == 40L || transactionTypeID == 44L) {
                pdStockTransaction.updateStockTransaction(stockTransactionID, transactionTypeID, srg.getID());
            }
        }

        // Opslaan historie
        if (history != null) {
            pdOutOfStockHistory.create(history);
        }

        // Opslaan historie Out Of Circ
        if (history2 != null) {
            pdOutOfCirculationHistory.create(history2);
        }

        // Opbouwen/bijwerken residual value history
        if (hasResidualValueHistory) {
            SelectionCriteria sc = new SelectionCriteria();
            // Looks up existing residual value history rows for this unique item.
            sc.addCondition("UNIQUEITEM_LINK_ID", 1, Long.valueOf(uniqueItem.getID()), 9);

            ArrayList<ResidualValueHistory> list = pdResidualValueHistory.getCollection(sc);
            ResidualValueHistory rvh = null;
            // When a row exists, the first is copied as a new record: ID 0 makes create insert it,
            // with transaction type 4 and a zero amount.
            if (list != null && !list.isEmpty()) {
                rvh = list.get(0);

                rvh.setID(0);
                rvh.setCalculationDate(timestamp);
                rvh.setTransactionType(4);
                // Opslaan jaar en week
                rvh.setYear(ABSDateUtils.getYearNumberOfWeek(currentDate));
                rvh.setWeek(ABSDateUtils.getWeekNumber(currentDate));
                rvh.setResidualValueAmount(0.0);
            } else {
                rvh = new ResidualValueHistory();
                rvh.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));
                if (uniqueItem.getProduct() != null) {
                    rvh.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
                }
                if (uniqueItem.getSizeDefinition() != null) {
                    rvh.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
                }
                rvh.setFinishingMethod(uniqueItem.getFinishingMethod());

                rvh.setCalculationDate(timestamp);
                rvh.setTransactionType(4);
                // Opslaan jaar en week
                rvh.setYear(ABSDateUtils.getYearNumberOfWeek(currentDate));
                rvh.setWeek(ABSDateUtils.getWeekNumber(currentDate));
                rvh.setBaseCalculationWeeks(0);
                rvh.setReplacementPriceType((byte) 1);
                rvh.setDefinitionType((byte) 1);
                rvh.setReplacementPrice(0.0);

                if (uniqueItem.getCustomer() != null) {
                    ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomerForResValue(Date.valueOf(LocalDate.now()), uniqueItem.getCustomer().getID(), uniqueItem.getProduct()
                                    .getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod() == null ? -1 : uniqueItem.getFinishingMethod().getID());

                    ResidualValueScheme rvs = null;

                    if (plpc != null) {
                        rvs = plpc.getResidualValueScheme();
                        pdResidualValueScheme.load(rvs);
                    }

                    if (rvs != null) {
                        rvh.setCalculationBasis(rvs.getCalculationBasis());
                    }
                }

                rvh.setResidualValuePercentage(0.0);
                rvh.setResidualValueAmount(0.0);
                rvh.setCurrency(uniqueItem.getUniqueItemFixedInfo().getCurrency());
                rvh.setCalculationWeeks((int) ABSNumberUtils.roundUp(uniqueItem.getUniqueItemFixedInfo().getDaysInCircPrevIssue() / 7.0));
                rvh.setWeeksInCirc((int) ABSNumberUtils.roundUp(uniqueItem.getUniqueItemFixedInfo().getDaysInCircPrevIssue() / 7.0));
                // Weeks on stock adds earlier stock days to the days since the last on stock date,
                // rounded up to whole weeks.
                rvh.setWeeksOnStock((int) ABSNumberUtils.roundUp((uniqueItem.getUniqueItemFixedInfo().getDaysInStockPrevious() + ABSDateUtils.getDaysBetween(currentDate,
                                uniqueItem.getUniqueItemFixedInfo().getLastOnStockDate())) / 7.0));
                rvh.setWashes(uniqueItem.getWashesTotal());
            }

            pdResidualValueHistory.create(rvh);
        }


    }

    private void updateCleanroomBatchContentForUniqueItem(UniqueItem uniqueitem, RaggedItem rag)
            throws ServerArchipelException {
        List<CleanroomBatch> cleanroomBatchList = pdCleanroomBatch.getCleanroomBatchForUniqueItem(uniqueitem.getID());
        List<Long> cleanroomBatchCompletedIdList = new ArrayList<>();

        // Batch status 2 marks a completed batch
        for(CleanroomBatch cleanroomBatch : cleanroomBatchList) {
            if(cleanroomBatch.getBatchStatus() == 2) {
                cleanroomBatchCompletedIdList.add(cleanroomBatch.getID());
                continue;
            }

            updateCleanroomBatchWhenStatusIsNotCompleted(uniqueitem, cleanroomBatch);
        }

        if(!cleanroomBatchCompletedIdList.isEmpty()) {
            pdCleanroomBatchContent.updateCleanroomBatchContentForUniqueItem(uniqueitem.getID(), rag.getID(), cleanroomBatchCompletedIdList);
        }
    }

    private void updateCleanroomBatchWhenStatusIsNotCompleted(UniqueItem uniqueitem, CleanroomBatch cleanroomBatch) throws ServerArchipelException {
        List<Long> cleanroomBatchCustomerList = pdCleanroomBatchContent.getCleanroomBatchCustomerForUniqueItem(uniqueitem.getID(), cleanroomBatch.getID());
        // Customer IDs are read before the delete so that customers left without counts or unique
        // items can be removed afterwards.
        pdCleanroomBatchContent.deleteCleanroomBatchContentForUniqueItem(uniqueitem.getID(), cleanroomBatch.getID());
        for(long cleanroomBatchCustomerId : cleanroomBatchCustomerList) {
            boolean areStillCountsConnectedToCustomer = pdCleanroomBatchCountContent.areStillRecordsForCleanroomBatchCustomer(cleanroomBatchCustomerId);
            boolean areStillUniqueItemsConnectedToCustomer = pdCleanroomBatchContent.areStillRecordsForCleanroomBatchCustomer(cleanroomBatchCustomerId);

            // A batch customer is removed only when neither count records nor unique item records
            // still refer to it.
            if(!areStillCountsConnectedToCustomer && !areStillUniqueItemsConnectedToCustomer) {
                pdCleanroomBatchCust.remove(cleanroomBatchCustomerId);
            }
        }
    }

    /**
     * Items going back to stock leave only non-completed batches; completed batch content is left
     * as it is.
     */
    private void updateCleanroomBatchContentForReturnedToStockItem(UniqueItem uniqueitem) throws ServerArchipelException {
        List<CleanroomBatch> cleanroomBatchList = pdCleanroomBatch.getCleanroomBatchForUniqueItem(uniqueitem.getID());
        for(CleanroomBatch cleanroomBatch : cleanroomBatchList) {
            if(cleanroomBatch.getBatchStatus() != 2) {
                updateCleanroomBatchWhenStatusIsNotCompleted(uniqueitem, cleanroomBatch);
            }
        }
    }

	//#####################################
	//	PUBLIC PROCEDURES
	//#####################################
	/**
	 * Procedure to rag a non-unique barcoded item from stock.
	 */
	public void ragNonUniqueItemFromStock(long stockRoomID, boolean customerOwned, long customerID, long productID, long supplierID, 
										  long sizeID, long gradeID, long ragReasonID, 
										  int quantity, long reasonCodeID, long locationID, long stockResGradeID) 
									     throws ServerArchipelException {
		Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
		OutOfStockHistory history = new OutOfStockHistory();
		history.setProcessedBusinessUnit(this.getSession().getCurrentBusinessUnit());
		history.setStockroom(new StockRoom(stockRoomID));
		// Non-unique items have no individual unique item, so this stays empty.
		history.setUniqueitem(null);
		history.setOutOfStockDate(timestamp);
		history.setQuantity(quantity);
		history.setProduct(new Product(productID));
		history.setSizeDefinition(new SizeDefinition(sizeID));
		history.setQualityGrade(new QualityGrade(gradeID));
		history.setCustomerOwned(customerOwned);
		// A customer is linked only for a positive ID; zero or negative means no related customer.
		history.setRelatedCustomer(customerID > 0 ? new Customer(customerID) : null);
		// Year, week and day come from the current calendar time, so the year follows the week
		// numbering and may differ from the calendar year near year end.
		Calendar calendar = ABSCalendar.getInstance();
		history.setOutOfStockYear(ABSDateUtils.getYearNumberOfWeek(calendar.getTime()));
		history.setOutOfStockWeek(ABSDateUtils.getWeekNumber(calendar.getTime()));
		// Java's day-of-week constant is converted to the application's own day numbering.
		history.setOutOfStockDay(ABSDateUtils.fromJavaToABSDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK)));
		history.setRagReason(new RagReason(ragReasonID));
		// The supplier is optional; non-positive IDs store no supplier.
		if (supplierID > 0) {
			history.setSupplier(new Supplier(supplierID));
		} else {
			history.setSupplier(null);
		}
		history.setReasoncode(new ReasonCode(reasonCodeID));
		StockReservationPerGrade srg = new StockReservationPerGrade(stockResGradeID);
		pdStockReservationPerGrade.load(srg);
		if (srg != null) {
			// Load StockQuantity
			StockQuantity sq = new StockQuantity();
			sq.setStockReservationPerGrade(new StockReservationPerGrade(stockResGradeID));
			sq.setStockRoomLocation(new StockRoomLocation(locationID));
			pdStockQuantity.load(sq);
			// Removes the ragged quantity from the non-unique count at this location; a result
			// below zero is floored to 0, so ragging 5 from a stock of 3 leaves 0, not -2.
			sq.setQtyNonUnique(sq.getQtyNonUnique() - quantity);
			if (sq.getQtyNonUnique() < 0) {
				sq.setQtyNonUnique(0);
			}
			// Store updated StockQuantity
			pdStockQuantity.store(sq);
			// Recalculate reservations
			try {
				// Reservations are recalculated only when this plant setting equals 1; any other
				// value leaves them unchanged.
				int settingRECALCSTOCKRESERVAFTERRAG = 0;
				settingRECALCSTOCKRESERVAFTERRAG = systemSettingsAndModulesMgr.getIntSettingValue(this.getSession().getCurrentBusinessUnit().getPlant(), "RECALCSTOCKRESERVAFTERRAG");
				ArrayList woList = pdWorkOrder.getWorkOrdersForSRG(srg.getID());
				if (settingRECALCSTOCKRESERVAFTERRAG == 1) {
					// Recalculation is skipped for reservations handled by stock register picking.
					if (!pdStockRoom.isStockRegisterPicking(srg.getID())) {						
						garmentService.recalculateReservations(null, woList, null);
					}
				}
			} catch (Exception exc) {
				ExceptionHandlerServer.addToLog(ABSStringUtils.getPrintStackTrace(0, -1) + exc.getMessage());
			}
			
			// Add a stock transaction of type rag.
			long time = System.currentTimeMillis();
			long transactionTypeID = 40L;
			// The transaction quantity is negated so the rag is recorded as stock leaving, e.g.
			// quantity 4 is booked as -4.
			long stockTransactionID = stockRoomService.createOrStoreStockTransaction(srg.getID(), reasonCodeID, -quantity, false,
													transactionTypeID, false,
													new java.sql.Date(time), new java.sql.Timestamp(time), locationID,
													-1L, 0,
													0L, (String) null, 0, 0.0,
													-1L, -1L, "");
			pdStockTransaction.updateStockTransaction(stockTransactionID, transactionTypeID, srg.getID());
			pdQualityGrade.loadInfo(srg.getQualityGrade());
		}
		// Fifo valuation: decrease the stock value for new, non customer-owned garments
		if (stockRoomService.hasModuleFifoValuation()) {
			// FIFO stock value is decreased only for non customer-owned stock whose grade counts
			// as a new garment.
			if (!customerOwned) {
				if (srg.getQualityGrade().isNewGarment()) {
					stockRoomService.decreaseStockValueFifo(srg, quantity, 3, null, null, null);
				}
			}
		}
		// Store the out-of-stock history record
		pdOutOfStockHistory.create(history);
	}	
	
	//#####################################
	//	PRIVATE HELPER PROCEDURES
	//#####################################
	private void showWarningMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message) {
		proxyPL.setWarningMessage(message);
		addToLog(fw, message, 2);		
	}
	
	private void showMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message) {
		showMessage(proxyPL, fw, message, false);
	}
	
	/**
	 * Error messages go to the listener as errors and are logged with priority 3; others use
	 * priority 1.
	 */
	private void showMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message, boolean error) {
		if (error) {
			proxyPL.setErrorMessage(message);
			addToLog(fw, message, 3);			
		} else {
			proxyPL.setMessage(message);
			addToLog(fw, message, 1);						
		}
	}	
	
	/**
	 * Failures while writing the log file are handled by logging only, so reporting never
	 * interrupts the calling process.
	 */
	private void addToLog(ScheduledProcessLogFile fw, String message, int priority) {
		try {
			fw.addMessageLinePlusNewLine(message, priority);
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
	}

	/**
	 * Rags non pool, pool and stock items in batch according to the selection criteria
	 * and writes the run to the process log.
	 * 
	 * @param progress
	 * @param sc
	 * @param settingLogDestination
	 * @param absLogProcessJobID
	 * @param stays
	 * @throws ServerArchipelException
	 */
	public void ragItemsInBatch(CallbackObject progress, SelectionCriteria sc, int settingLogDestination, long absLogProcessJobID,ArrayList stays) throws ServerArchipelException {

		// Objects loaded during the run are kept in the transaction's object cache, so customers,
		// products and sizes shared by many items are loaded once.
		Transaction.startCaching(CacheManager.OBJECTS);
		
		// rag type
		boolean ragUnique = false;
		boolean ragNonUnique = false;
		boolean testRun = true;
		boolean ragNonPoolItems = false;
		boolean ragPoolItems = false;
		boolean ragStockItems = false;
		// pool type
		int poolType = 0;		
		// stock parameters
		long customerStockRelatedID = -1;
		String stockRoomCode = null;
		String stockRoomName = null;
		String rowCode = null;
		String locationCode = null;
		long minCustomerNo = -1;
		long maxCustomerNo = -1;
		long minDepartmentNo = -1;
		long maxDepartmentNo = -1;
		long minWearerNo = -1;
		long maxWearerNo = -1;
		long minWearerEmpNo = -1;
		long maxWearerEmpNo = -1;
		String minProductCode = null;
		String maxProductCode = null;
		String minSizeCode = null;
		String maxSizeCode = null;
		String minQualityGradeCode = null;
		String maxQualityGradeCode = null;
		Date minDate = null;
		Date maxDate = null;
		ReasonCode adjustmentReason = null;
		RagReason ragReason = null;
		// booleans for empty fields
		boolean allCustomers = true;
		boolean allDepartments = true;
		boolean allWearers = true;
		boolean allWearerEmployments = true;
		boolean allProducts = true;
		boolean allSizes = true;
		boolean allQualityGrades = true;
		boolean allDates = true;
		// uniqueItem and nonUniqueItem to Rag
		UniqueItem uniqueItem = null;
		NonUniqueItem nonUniqueItem = null;
		// other
		Customer previousCustomer = null;
		Customer customer = null; // current customer
		
		Wearer wearer = null;
		Wearer previousWearer = null;

		long totalWearer = 0;
		long totalCustomer = 0;
		long totalNotRaggedWearer = 0;
		long totalNotRaggedCustomer = 0;
		
		Customer customerRelated = null;

		Flag flag = null;
		Date flagStartDateStartDate = null;
		Date flagStartDateEndDate = null;
		
		boolean createWearerGarmBudgetTrans = false;
		boolean includeAssigned = true;
		// items that are not ragged, listed per customer
		List<UniqueItem> assignedItems = null;
		List<UniqueItem> returnedItems = null;
		List<UniqueItemPool> notDeliveredPoolItems = null;
		List<UniqueItem> invalidStayItems = null;
		boolean includeReturned = false;
		
		int settingRagInBatchStay = 0;
		try {
			// If the setting cannot be read, the error is handled and the value stays 0, so the
			// run continues with the stay check at its default.
			settingRagInBatchStay = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "RAGINBATCHSTAY");
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handle(e);
		}
		
		
		// retrieve setting for extra logging
		int settingRagInBatchExtraLog = 0;
		// A value of 1 adds the per-customer lists of items that were not ragged; any other value,
		// including 0 after a read error, leaves them out.
		try {
			settingRagInBatchExtraLog = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "RAGINBATCHEXTRALOG");
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handle(e);
		}
		
		// This is a field, not a local, so it is refreshed on every call; the prototype scope
		// gives each injection point its own instance.
		hasUNFCUSTOM = systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM);

		// ------------------------------ STEP 1 -----------------------------------
		// ------------------------- Retrieving input parameters -------------------
		SelectionCriteria.ConditionObject co = sc.getConditionForField("testRun");
        if(co != null) {
        	testRun = (Boolean)co.getValue();
        }

		co = sc.getConditionForField("adjustmentReason");
        if(co != null) {
    		adjustmentReason = (ReasonCode)co.getValue();
        }

		co = sc.getConditionForField("ragReason");
        if(co != null) {
    		ragReason = (RagReason)co.getValue();
        }

		// The condition is removed from the shared criteria so it is not applied to the item
		// queries; each step later adds back only its own marker on a copy.
		co = sc.getConditionForField("ragNonPoolItems");
        if(co != null) {
	        ragNonPoolItems = (boolean)co.getValue();
			sc.removeCondition(co);
        }

		co = sc.getConditionForField("ragStockItems");
        if(co != null) {
	        ragStockItems = (boolean)co.getValue();
			sc.removeCondition(co);
        }
		
		co = sc.getConditionForField("ragPoolItems");
        if(co != null) {
	        ragPoolItems = (boolean)co.getValue();
			sc.removeCondition(co);
			// The pool type and related customer are read only when pool ragging is requested;
			// otherwise poolType stays 0.
			co = sc.getConditionForField("poolType");
			if(co != null) {
		        poolType = (int)co.getValue();
				// The related customer is only looked for when a pool type is present.
				co = sc.getConditionForField("customerRelated");
				if(co != null) {
					customerRelated = (Customer)co.getValue();
					sc.removeCondition(co);
				}
	        }

        }

		// Stock room, row and location are only read for stock ragging; otherwise they stay null
		// and the log prints them as such.
		if(ragStockItems) {
			co = sc.getConditionForField("customerStockRelatedID");
			if(co != null) {
				customerStockRelatedID = (long)co.getValue();
			}
			
			co = sc.getConditionForField("stockRoomCode");
			if(co != null) {
				stockRoomCode = (String)co.getValue();
			}

			co = sc.getConditionForField("stockRoomName");
			if(co != null) {
				stockRoomName = (String)co.getValue();
			}
			
			co = sc.getConditionForField("rowCode");
			if(co != null) {
				rowCode = (String)co.getValue();
			}
			
			co = sc.getConditionForField("locationCode");
			if(co != null) {	
				locationCode = (String)co.getValue();
			}

			
		}
        		
        // A uniqueness of 1 selects unique items, 2 selects non-unique items and 3 selects both.
        // If the condition is missing or holds any other value, neither kind is selected and the
        // non-pool query returns nothing.
        co = sc.getConditionForField("uniqueness");
        if(co != null) {
	        int uniqueness = (int)co.getValue();
			sc.removeCondition(co);
			if(uniqueness == 1 || uniqueness == 3)
				ragUnique = true;
			if(uniqueness == 2 || uniqueness == 3)
				ragNonUnique = true;
        }

        co = sc.getConditionForField("minCustomerNo");
        if(co != null) {
        	minCustomerNo = (long)co.getValue(); 
        }

        co = sc.getConditionForField("maxCustomerNo");
        if(co != null) {
        	maxCustomerNo = (long)co.getValue();
        }

        co = sc.getConditionForField("minDepartmentNo");
        if(co != null) {
        	minDepartmentNo = (long)co.getValue();
        }

        co = sc.getConditionForField("maxDepartmentNo");
        if(co != null) {
        	maxDepartmentNo = (long)co.getValue();
        }

        co = sc.getConditionForField("minWearerNo");
        if(co != null) {
        	minWearerNo = (long)co.getValue();
        }

        co = sc.getConditionForField("maxWearerNo");
        if(co != null) {
        	maxWearerNo = (long)co.getValue();
        }
        
        co = sc.getConditionForField("minWearerEmpNo");
        if(co != null) {
        	minWearerEmpNo = (long)co.getValue();
        }

        co = sc.getConditionForField("maxWearerEmpNo");
        if(co != null) {
        	maxWearerEmpNo = (long)co.getValue();
        }

        co = sc.getConditionForField("minProductCode");
        if(co != null) {
        	minProductCode = (String)co.getValue();
        }

        co = sc.getConditionForField("maxProductCode");
        if(co != null) {
        	maxProductCode = (String)co.getValue();
        }

        co = sc.getConditionForField("minSizeCode");
        if(co != null) {
        	minSizeCode = (String)co.getValue();
        }

        co = sc.getConditionForField("maxSizeCode");
        if(co != null) {
        	maxSizeCode = (String)co.getValue();
        }

        co = sc.getConditionForField("minDate");
        if(co != null) {
        	minDate = (Date)co.getValue();                
        }

        co = sc.getConditionForField("maxDate");
        if(co != null) {
        	maxDate = (Date)co.getValue();                
        }

		co = sc.getConditionForField("minQualityGradeCode");
        if(co != null) {
        	minQualityGradeCode = (String)co.getValue();
        }

		co = sc.getConditionForField("maxQualityGradeCode");
        if(co != null) {
        	maxQualityGradeCode = (String)co.getValue();
        }

        // flag parameters --------------------------------------------
		co = sc.getConditionForField("flag");
        if(co != null) {
        	flag = (Flag)co.getValue();
        }
        
		co = sc.getConditionForField("flagStartDate_StartDate");
        if(co != null) {
        	flagStartDateStartDate = (Date)co.getValue();
        }

		co = sc.getConditionForField("flagStartDate_EndDate");
        if(co != null) {
        	flagStartDateEndDate = (Date)co.getValue();
        }

        // ------------------ end flag parameters --------------------------------
        co = sc.getConditionForField("createWearerGarmBudgetTrans");
        if(co != null) {
        	createWearerGarmBudgetTrans = (boolean)co.getValue();
    		sc.removeCondition(co);
        }

        co = sc.getConditionForField("includeAssigned");
        if(co != null) {
        	includeAssigned = (boolean)co.getValue();
        }
        co = sc.getConditionForField("includeReturned");
        if(co != null) {
        	includeReturned = (boolean)co.getValue();
        }
       
        // ----------------------- other needed information ---------------------------        
        allCustomers = (minCustomerNo == -1) ? true : false;
        allDepartments = (minDepartmentNo == -1) ? true : false;
        allWearers = (minWearerNo == -1) ? true : false;
        allWearerEmployments = (minWearerEmpNo == -1)? true : false;
        allProducts = (minProductCode == null) ? true : false;
        allSizes = (minSizeCode == null) ? true : false;
        allDates = (minDate == null) ? true : false;
        allQualityGrades = (minQualityGradeCode == null) ? true : false;
        
        
        
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
        ScheduledProcessLogFile logProcessing = null;
        int nrRecords = 0;
		String name = "RagInBatch"; 
		String msg = "";
		String msgCustomer = "";
		
		// This pattern names the log after the start time, for example a run at 14:05 ends in
		// "_14h05".
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");

		try {
			proxyPL.startProcess();

			// create the log
			logProcessing = new ScheduledProcessLogFile(name, sdf.format(ABSCalendar.getInstance().getTime()), "", -1, absLogProcessJobID, settingLogDestination);

			// date and time + user
			msg = ABSStringUtils.rightPad(res.getString("msgSPDateTime") + ":", 15, ' ') + Timestamp.valueOf(LocalDateTime.now());
			showMessage(proxyPL, logProcessing, msg);

			msg = ABSStringUtils.rightPad(res.getString("msgSPUser") + ":", 15, ' ') + getSession().getSysUserProfile().getName();
			showMessage(proxyPL, logProcessing, msg);
						
			msg = ABSStringUtils.rightPad(res.getString("msgSPTypeRun") + ":", 15, ' ') + ((testRun) ? res.getString("msgSPTest") : res.getString("msgSPDefinitive"));
			showMessage(proxyPL, logProcessing, msg);

			// These labels are padded to 25 characters and the general ones to 15, so the two
			// groups line up separately.
			msg = ABSStringUtils.rightPad(res.getString("msgSPRagFromCirc") + ":", 25, ' ') + ((ragNonPoolItems || ragPoolItems) ? "Y" : "N");
			showMessage(proxyPL, logProcessing, msg);

			msg = ABSStringUtils.rightPad(res.getString("msgSPRagStock") + ":", 25, ' ') + ((ragStockItems) ? "Y" : "N");
			showMessage(proxyPL, logProcessing, msg);
			
			msg = ABSStringUtils.rightPad(res.getString("msgStockRoom") + ":", 25, ' ') + stockRoomCode + " " + stockRoomName ;
			showMessage(proxyPL, logProcessing, msg);
			
			msg = ABSStringUtils.rightPad(res.getString("msgRowLocation") + ":", 25, ' ') + rowCode + " / " + locationCode ;
			showMessage(proxyPL, logProcessing, msg);
			// other parameters
			String strC = "";
			// A related customer given for pool ragging takes the place of the customer range in
			// the log.
			if(ragPoolItems && customerRelated != null)
				strC = customerRelated.getNumber() + " " + customerRelated.getName();
			else if(allCustomers)
				strC = res.getString("msgSPAll");
			else
				strC = minCustomerNo + " - " + maxCustomerNo;
			msg = ABSStringUtils.rightPad(res.getString("msgSPCustomer") + ":", 15, ' ') + strC;
			showMessage(proxyPL, logProcessing, msg);


			msg = ABSStringUtils.rightPad(res.getString("msgSPDepartment") + ":", 15, ' ') + ((allDepartments) ? res.getString("msgSPAll") : minDepartmentNo + " - " + maxDepartmentNo);
			showMessage(proxyPL, logProcessing, msg);
			
			if(ragNonPoolItems) {
				msg = ABSStringUtils.rightPad(res.getString("msgSPWearer") + ":", 15, ' ') + ((allWearers) ? res.getString("msgSPAll") : minWearerNo + " - " + maxWearerNo);
				showMessage(proxyPL, logProcessing, msg);

				msg = ABSStringUtils.rightPad(res.getString("msgSPWearerEmp") + ":", 15, ' ') + ((allWearerEmployments) ? res.getString("msgSPAll") : minWearerEmpNo + " - " + maxWearerEmpNo);
				showMessage(proxyPL, logProcessing, msg);
			}

			msg = ABSStringUtils.rightPad(res.getString("msgSPProduct") + ":", 15, ' ') + ((allProducts) ? res.getString("msgSPAll") : minProductCode + " - " + maxProductCode);
			showMessage(proxyPL, logProcessing, msg);

			msg = ABSStringUtils.rightPad(res.getString("msgSPSize") + ":", 15, ' ') + ((allSizes) ? res.getString("msgSPAll") : minSizeCode + " - " + maxSizeCode);
			showMessage(proxyPL, logProcessing, msg);
			
			msg = ABSStringUtils.rightPad(res.getString("msgQualityGrade") + ":", 15, ' ') + ((allQualityGrades) ? res.getString("msgSPAll") : minQualityGradeCode + " - " + maxQualityGradeCode);
			showMessage(proxyPL, logProcessing, msg);
			
			msg = res.getString("msgSPEndContr") + ": " + ((allDates) ? res.getString("msgSPAll") : ABSDateUtils.getDefaultDateFormat().format(minDate) + " - " + ABSDateUtils.getDefaultDateFormat().format(maxDate));
			showMessage(proxyPL, logProcessing, msg);
			
			// The description is left empty when the flag has none in the session language, so
			// only the code is logged.
			String flagDescription = ((flag != null) && (flag.getDescription(getSession().getCurrentLanguage()) != null)) ? flag.getDescription(getSession().getCurrentLanguage()).getDescription() : "";
			msg = res.getString("msgSPForFlag") + ": " + ((flag == null) ? res.getString("msgSPAll") : flag.getCode() + " " + flagDescription + ", " + res.getString("msgSPForFlagStartDate") + ABSDateUtils.getDefaultDateFormat().format(flagStartDateStartDate) + " - " + ABSDateUtils.getDefaultDateFormat().format(flagStartDateEndDate));
			showMessage(proxyPL, logProcessing, msg);
			
			// ---------------------------------- end log main information --------------------------------
			
			// ------------------------ STEP 2 --------------------------------------------
			// ------------------------ Rag Non Pool Items --------------------------------
			if(ragNonPoolItems) {
				
				msg = res.getString("msgSPRagFromCirc") + " " + res.getString("msgSPRagNonPool");
				showMessage(proxyPL, logProcessing, msg);
				
				if((ragUnique) && (!ragNonUnique)) {
					msg = res.getString("lblRagFrom") + " " + res.getString("rbUnique");
					showMessage(proxyPL, logProcessing, msg);
				}
				else if((!ragUnique) && (ragNonUnique)) {
					msg = res.getString("lblRagFrom") + " " + res.getString("rbNonUnique");
					showMessage(proxyPL, logProcessing, msg);
				}
				else {
					msg = res.getString("lblRagFrom") + " " + res.getString("rbUniqueAndNot");
					showMessage(proxyPL, logProcessing, msg);			
				}
				
				// The marker is added to a copy so it does not reach the pool and stock queries,
				// which copy the same criteria.
				SelectionCriteria scInCirculation = (SelectionCriteria) sc.makeCopy();
				scInCirculation.addCondition("ragNonPoolItems", 1, Boolean.TRUE, 9);
			
				List<UniqueItem> allUniqueItemsToRag = null;
				List <NonUniqueItem> allNonUniqueItemsToRag = null;
				
				if(ragUnique) {
					msg = res.getString("msgPleaseWaitUnique");
					showMessage(proxyPL, logProcessing, msg);
					allUniqueItemsToRag = pdUniqueItem.getUniqueItemsToRag(scInCirculation);
				}

				if(ragNonUnique) {
					msg = res.getString("msgPleaseWaitNUnique");
					showMessage(proxyPL, logProcessing, msg);
					allNonUniqueItemsToRag = pdNonUniqueItem.getNonUniqueItemsToRag(scInCirculation);
				}
				
				

				msg = res.getString("msgStartPr");
				showMessage(proxyPL, logProcessing, msg);
				// combine array lists
				List<PersistentObject> mixedItemsToRag = (List<PersistentObject>) mixArrays(allUniqueItemsToRag, allNonUniqueItemsToRag);


				// items to rag, processed together after the loop
				ArrayList<DTORagInBatchMultiple> dtoRagMultiList = new ArrayList<DTORagInBatchMultiple>(); 

				Product crtProduct;
				SizeDefinition crtSizeDefinition;
				WearerEmployment crtWEmp;

				for(PersistentObject po : mixedItemsToRag) {
					
					// casting
					if(po instanceof UniqueItemNonPool){
						uniqueItem = (UniqueItemNonPool)po;

						// skip customers for which this rag reason is not allowed
						Customer cust = ((UniqueItemNonPool)uniqueItem).getWearerEmployment().getWearer().getCustomer();
						// The customer is skipped when the lookup with -1 is true and the lookup
						// with this rag reason is false. Customers for whom the -1 lookup is false
						// are not skipped.
						if(cust != null && pdCustomerRagReason.isCustomerRagReasonForCustomer(cust.getID(), -1) && !pdCustomerRagReason.isCustomerRagReasonForCustomer(cust.getID(), ragReason.getID()) ) {
							if(!cust.equals(previousCustomer)) {
					    		msg = res.getString("msgRagReason")+" "+ragReason.getCode()+" "+res.getString("not allowed for customer")+" "+cust.getNumber()+".";
								showMessage(proxyPL, logProcessing, msg);
							}
				    		// Setting the previous customer means the "not allowed" message is
				    		// written once for a run of items of the same customer.
				    		previousCustomer = cust;
				    		continue;
						}

						// In the case checked by isUNFTestRun, one combined load is used;
						// otherwise each related object is loaded on its own.
						if(isUNFTestRun(testRun))
							pdUniqueItem.loadRagInBatchUniqueItem((UniqueItemNonPool)uniqueItem);
						else {
							pdUniqueItem.loadInfo(uniqueItem);
							// load the secondary IDs
							pdUniqueItem.loadSecondaryIDInfo(uniqueItem);
							pdProduct.loadInfo(uniqueItem.getProduct());
							pdSizeDefinition.loadInfo(uniqueItem.getSizeDefinition());
							pdUniqueItemNonPool.loadInfo((UniqueItemNonPool)uniqueItem,true,false);
							pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool)uniqueItem).getWearerEmployment());
							pdStatus.loadInfo(uniqueItem.getStatus());
							if(uniqueItem.getPrevStatus() != null)
								pdStatus.loadInfo(uniqueItem.getPrevStatus());
							pdStay.loadInfo(uniqueItem.getStay());
							if(uniqueItem.getPrevStay() != null)
								pdStay.loadInfo(uniqueItem.getPrevStay());

							// The fixed info is created with the item's ID and then loaded; the
							// listing below reads its end date of full rent.
							UniqueItemFixedInfo uniqueItemFixedInfo = new UniqueItemFixedInfo(uniqueItem.getID());
							uniqueItem.setUniqueItemFixedInfo(uniqueItemFixedInfo);
							pdUniqueItemFixedInfo.load(uniqueItem.getUniqueItemFixedInfo());
						}
						nonUniqueItem=null;
						crtProduct = uniqueItem.getProduct();
						crtSizeDefinition = uniqueItem.getSizeDefinition();

						crtWEmp = ((UniqueItemNonPool)uniqueItem).getWearerEmployment();

						customer = ((UniqueItemNonPool)uniqueItem).getCustomer();
					}
					else{ // non unique item
						// Clearing the unique item makes the checks below treat this entry as a
						// non-unique item.
						uniqueItem = null;
						nonUniqueItem=(NonUniqueItem)po;
						crtProduct = nonUniqueItem.getWearerInventory().getProduct();
										
						crtSizeDefinition = nonUniqueItem.getWearerInventory().getSizeDefinition();
						crtWEmp = (nonUniqueItem.getWearerInventory()).getWearerEmployment();

						customer = nonUniqueItem.getWearerInventory().getWearerEmployment().getWearer().getCustomer();  
						if(customer != null && pdCustomerRagReason.isCustomerRagReasonForCustomer(customer.getID(), -1) && !pdCustomerRagReason.isCustomerRagReasonForCustomer(customer.getID(), ragReason.getID()) ) {
							if(!customer.equals(previousCustomer)) {
					    		msg = res.getString("msgRagReason")+" "+ragReason.getCode()+" "+res.getString("not allowed for customer")+" "+customer.getNumber()+".";
								showMessage(proxyPL, logProcessing, msg);
							}
				    		previousCustomer = customer;
				    		continue;
						}
					}
					wearer = crtWEmp.getWearer();												
		
					// if customer has changed then write the totals of the previous one and the title of the new one
					if((previousCustomer == null) || ((customer != null) && (!customer.equals(previousCustomer)))) {
						// print total only if different from null (first time). at the end printed after Loop
						if(previousWearer != null) {
							// The last wearer of the previous customer is closed before the
							// customer total, so wearer lines stay inside their customer block.
							printlineWearerTotal(proxyPL, logProcessing, previousWearer, settingRagInBatchExtraLog, totalWearer,
									totalNotRaggedWearer, testRun, msgCustomer);

						}
						if(previousCustomer != null) {
							if(settingRagInBatchExtraLog == 1) {
								// In extended logging the not-ragged lists are written and cleared
								// per customer, so each list holds only that customer's items.
								totalNotRaggedCustomer += printNotRaggedSummary(proxyPL, logProcessing, assignedItems, returnedItems, notDeliveredPoolItems, invalidStayItems, testRun);
								assignedItems = null;
								returnedItems = null;
								notDeliveredPoolItems = null;
								invalidStayItems = null;
							}	
							printlineCustomerTotal(proxyPL, logProcessing, settingRagInBatchExtraLog, previousCustomer, totalCustomer,
									totalNotRaggedCustomer, testRun);
						}
							
						msgCustomer = printlineCustomerTitle(proxyPL, logProcessing, customer, testRun);
						previousCustomer = customer;
						previousWearer = null;
						totalWearer = 0;
						totalNotRaggedWearer = 0;
						totalCustomer = 0;
						totalNotRaggedCustomer = 0;
					}
					// The wearer total is written whenever the wearer changes, including inside
					// the same customer.
					if((previousWearer == null) || (!wearer.equals(previousWearer))) {
						
						// write the totals of the previous wearer
						if(previousWearer != null) {
							// After the first wearer total is written, the customer text is no
							// longer repeated on later wearer lines.
							if(printlineWearerTotal(proxyPL, logProcessing, previousWearer, settingRagInBatchExtraLog, totalWearer,
									totalNotRaggedWearer, testRun, msgCustomer))
								msgCustomer = null;
							totalWearer = 0;
							totalNotRaggedWearer = 0;
						}
						previousWearer = wearer;
					}
					
					String productDesc = "";
					if(crtProduct.getDescription(getSession().getCurrentLanguage()) != null) {
						productDesc = crtProduct.getDescription(getSession().getCurrentLanguage()).getDescription();
					}
					
					// Check if unique item has not been assigned or returned
					boolean assigned = isUniqueItemAssigned(uniqueItem, includeAssigned);
					boolean returned = isUniqueItemReturned(uniqueItem, includeReturned);
					boolean notDelivered = isUniqueItemNotDelivered(uniqueItem);
					boolean invalidStay = hasUniqueItemInvalidStay(stays, uniqueItem, settingRagInBatchStay);
					
					// A non-unique item leaves uniqueItem null, so it fails this test and is
					// always listed and counted as ragged.
					if(uniqueItem instanceof UniqueItemNonPool){
					
						// The order matters: an item goes into the first list that applies
						// (assigned, then returned, then not delivered, then invalid stay). Each
						// not-ragged item is counted once.
						if(assigned) {
							if(assignedItems == null) assignedItems = new ArrayList<UniqueItem>();
							assignedItems.add(uniqueItem);
							totalNotRaggedWearer++;
						} else if(returned) {
							if(returnedItems == null) returnedItems = new ArrayList<UniqueItem>();
							returnedItems.add(uniqueItem);
							totalNotRaggedWearer++;
						} else if(notDelivered) {
							if(notDeliveredPoolItems == null) notDeliveredPoolItems = new ArrayList<UniqueItemPool>();
							notDeliveredPoolItems.add((UniqueItemPool)uniqueItem);
							totalNotRaggedWearer++;
						} else if(invalidStay) {
							if(invalidStayItems == null) invalidStayItems = new ArrayList<UniqueItem>();
							invalidStayItems.add(uniqueItem);
							totalNotRaggedWearer++;
						} else {
							msg = "    " +
												ABSStringUtils.rightPad(uniqueItem.getPrimaryID(), 20, ' ') + " " +
												ABSStringUtils.rightPad(crtProduct.getCode(), 8, ' ') + " " +
												ABSStringUtils.rightPad(productDesc, 30, ' ') + " " +
												ABSStringUtils.rightPad(crtSizeDefinition.getCode(), 8, ' ') +" "+
												ABSDateUtils.getDefaultDateFormat().format(uniqueItem.getUniqueItemFixedInfo().getEndDateFullRent());

							showMessage(proxyPL, logProcessing, msg);
							
							totalWearer++;
							totalCustomer++;
						}
					} else { // non unique item
						
						msg = "    " +
											ABSStringUtils.rightPad(" ", 20, ' ') + " " +
											ABSStringUtils.rightPad(crtProduct.getCode(), 8, ' ') + " " +
											ABSStringUtils.rightPad(productDesc, 30, ' ') + " " +
											ABSStringUtils.rightPad(crtSizeDefinition.getCode(), 8, ' ');
						
						showMessage(proxyPL, logProcessing, msg);
						
						totalWearer++;
						totalCustomer++;
					}
					
					// Only definitive runs build ragging requests. The not-ragged flags are passed
					// along with the request, so ragNonPoolItemsMulti receives them.
					if(!testRun){
						DTORagInBatchMultiple dtoRagMultiple = new DTORagInBatchMultiple(adjustmentReason,ragReason,
							uniqueItem,nonUniqueItem,
							customer,
							createWearerGarmBudgetTrans,
							crtProduct,
							crtSizeDefinition, crtWEmp,
							assigned,returned,notDelivered,invalidStay,
							msg
						);
						
						dtoRagMultiList.add(dtoRagMultiple);
					}
				} // for each nonpool item

				// The automatic flags 4, 7 and 16 are fetched once and passed to every ragging
				// call.
				List<Flag> flagsFromCache =  Arrays.asList(
						appServerCache.getAutoFlag(4),
						appServerCache.getAutoFlag(7),
						appServerCache.getAutoFlag(16)
					);

				// In a test run the list is empty.
				ragNonPoolItemsMulti(dtoRagMultiList,proxyPL,logProcessing,flagsFromCache);

				// totals of the last wearer and customer
				if(wearer != null) {
					printlineWearerTotal(proxyPL, logProcessing, wearer, settingRagInBatchExtraLog, totalWearer,
							totalNotRaggedWearer, testRun, msgCustomer);
				}
				
				if(customer != null) {
					// For the last customer the not-ragged total is rebuilt only from the printed
					// summary; without extended logging it stays 0.
					totalNotRaggedCustomer= 0;
					if(settingRagInBatchExtraLog == 1) {
						totalNotRaggedCustomer += printNotRaggedSummary(proxyPL, logProcessing, assignedItems, returnedItems, notDeliveredPoolItems, invalidStayItems, testRun);
						assignedItems = null;
						returnedItems = null;
						notDeliveredPoolItems = null;
						invalidStayItems = null;
					}
					printlineCustomerTotal(proxyPL, logProcessing, settingRagInBatchExtraLog, customer, totalCustomer,
							totalNotRaggedCustomer, testRun);
				}
			} // if(ragNonPoolItems)

		// ------------------------------ STEP 3 --------------------------------------------
		// ------------------------------ Rag Pool Items ------------------------------------
			if(ragPoolItems) {

				
				// A pool type of 1 gives the general pool text, 2 the CR pool text, and any other
				// value the customer pool text.
				msg = res.getString("msgSPRagFromCirc") + " " + res.getString((poolType == 1) ? "msgSPRagGenPool" : ((poolType == 2) ? "msgSPRagCRPool" : "msgSPRagAtCustPool"));
				showMessage(proxyPL, logProcessing, msg);
	
				msg = res.getString("lblRagFrom") + " " + res.getString("rbUnique");
				showMessage(proxyPL, logProcessing, msg);

				SelectionCriteria scInCirculation = (SelectionCriteria) sc.makeCopy();
				scInCirculation.addCondition("ragPoolItems", 1, Boolean.TRUE, 9);

				List<UniqueItem> allUniqueItemsToRag = null;

				msg = res.getString("msgPleaseWaitUnique");
				showMessage(proxyPL, logProcessing, msg);
				allUniqueItemsToRag = pdUniqueItem.getUniqueItemsToRag(scInCirculation);

				msg = res.getString("msgStartPr");
				showMessage(proxyPL, logProcessing, msg);

				// A null result ends the whole run here, so stock ragging is not done; the finally
				// block still ends progress and closes the log.
				if (allUniqueItemsToRag == null) return;

				// Step 3.1 - for each item to rag
				long totalQty = 0;
				DistributionPoint savedDip= null;				
				java.util.List<Flag> flagsFromCache =  Arrays.asList(
						appServerCache.getAutoFlag(4),
						appServerCache.getAutoFlag(7),
						appServerCache.getAutoFlag(16)
					);
				for (UniqueItem po : allUniqueItemsToRag) {
					
					uniqueItem = po;
					
					// keep the distribution point, loading the item overwrites it
					savedDip = ((UniqueItemPool) uniqueItem).getDistributionPoint();
					
					// customer pool - customer of the distribution point's department
					if(poolType == 3 && ((UniqueItemPool) uniqueItem).getDistributionPoint() != null)
						customer = ((UniqueItemPool)uniqueItem).getDistributionPoint().getDepartment().getCustomer();
					// CR Stock or customer pool without distribution point - related customer
					else if(poolType == 2 || poolType == 3)
						customer = ((UniqueItemPool)uniqueItem).getRelatedCustomer();
										
					// skip customers for which this rag reason is not allowed
					if(poolType != 1 && pdCustomerRagReason.isCustomerRagReasonForCustomer(customer.getID(), -1) && !pdCustomerRagReason.isCustomerRagReasonForCustomer(customer.getID(), ragReason.getID()) ) {
						if(poolType != 1 && !customer.equals(previousCustomer)) {
				    		msg = res.getString("msgRagReason")+" "+ragReason.getCode()+" "+res.getString("not allowed for customer")+" "+customer.getNumber()+".";
							showMessage(proxyPL, logProcessing, msg);
						}
						previousCustomer = customer;
			    		continue;
					}

					pdUniqueItem.loadInfo(uniqueItem);
					// load the secondary IDs
					pdUniqueItem.loadSecondaryIDInfo(uniqueItem);
					
					if(((UniqueItemPool)uniqueItem).getLastDistributionPointLink()!=null)
						pdDistributionPoint.loadRelatedInfoLink(((UniqueItemPool)uniqueItem).getLastDistributionPointLink());

					// restore the saved distribution point
					((UniqueItemPool)uniqueItem).setDistributionPoint(savedDip);
					//load pdProduct and pdSizeDefinition
					pdProduct.loadInfo(uniqueItem.getProduct());
					pdSizeDefinition.loadInfo(uniqueItem.getSizeDefinition());
					
					UniqueItemFixedInfo uniqueItemFixedInfo = new UniqueItemFixedInfo(uniqueItem.getID());
					uniqueItem.setUniqueItemFixedInfo(uniqueItemFixedInfo);
					pdUniqueItemFixedInfo.load(uniqueItem.getUniqueItemFixedInfo());
					
					Product crtProduct = uniqueItem.getProduct();
					SizeDefinition crtSizeDefinition = uniqueItem.getSizeDefinition();

					// if customer has changed then write the totals of the previous one and the title of the new one
					if(poolType != 1 && ((previousCustomer == null) || (!customer.equals(previousCustomer)))) {
						
						// print total only if different from null (first time). at the end printed after Loop
						if(previousCustomer != null) {
							if(settingRagInBatchExtraLog == 1) {
								// Only invalid-stay items are written at a customer change; the
								// assigned, returned and not-delivered lists keep growing until
								// after the loop.
								printInvalidStayItems(invalidStayItems, proxyPL, logProcessing, false);
								if(invalidStayItems != null) totalNotRaggedCustomer = totalNotRaggedCustomer + invalidStayItems.size();
								invalidStayItems = null;
							}

							printlineCustomerTotal(proxyPL, logProcessing, settingRagInBatchExtraLog, previousCustomer,
									totalCustomer, totalNotRaggedCustomer, testRun);
						}

						printlineCustomerTitle(proxyPL, logProcessing, customer, testRun);
						previousCustomer = customer;
						totalCustomer = 0;
						totalNotRaggedCustomer = 0;
					}



					String productDesc = "";
					if(crtProduct.getDescription(getSession().getCurrentLanguage()) != null) {
						productDesc = crtProduct.getDescription(getSession().getCurrentLanguage()).getDescription();
					}
								
					// check if unique item has not been assigned or returned
					boolean assigned = isUniqueItemAssigned(uniqueItem, includeAssigned);
					boolean returned = isUniqueItemReturned(uniqueItem, includeReturned);
					boolean notDelivered = isUniqueItemNotDelivered(uniqueItem);
					boolean invalidStay = hasUniqueItemInvalidStay(stays, uniqueItem, settingRagInBatchStay);
					
					if(assigned) {
						if(assignedItems == null) assignedItems = new ArrayList<UniqueItem>();
						assignedItems.add(uniqueItem);
					} else if(returned) {
						if(returnedItems == null) returnedItems = new ArrayList<UniqueItem>();
						returnedItems.add(uniqueItem);

					} else if(notDelivered) {
						if(notDeliveredPoolItems == null) notDeliveredPoolItems = new ArrayList<UniqueItemPool>();
						notDeliveredPoolItems.add((UniqueItemPool)uniqueItem);

					} else if(invalidStay) {
						if(invalidStayItems == null) invalidStayItems = new ArrayList<UniqueItem>();
						invalidStayItems.add(uniqueItem);
					} else {

						msg = "    "+
										ABSStringUtils.rightPad(uniqueItem.getPrimaryID(), 20, ' ') + " "+
										ABSStringUtils.rightPad(crtProduct.getCode(), 8, ' ') + " "+
										ABSStringUtils.rightPad(productDesc, 30, ' ') + " "+
										ABSStringUtils.rightPad(crtSizeDefinition.getCode(), 8, ' ');
						showMessage(proxyPL, logProcessing, msg);

						totalCustomer++;
						totalQty ++;
					}
		
					// An item is ragged only in a definitive run and only when it is in none of
					// the not-ragged lists.
					if(!testRun && !assigned && !returned && !notDelivered && !invalidStay) {
						ragPoolItems(adjustmentReason, ragReason, uniqueItem, flagsFromCache);
					}
	
				}

				// The remaining lists are written once here, under the last customer's block.
				if(poolType != 1 && customer != null) {
					totalNotRaggedCustomer= 0;
					if(settingRagInBatchExtraLog == 1) {
						printAssignedItems(assignedItems, proxyPL, logProcessing);
						assignedItems = null;
						printReturnedItems(returnedItems, proxyPL, logProcessing);
						returnedItems = null;
						if (notDeliveredPoolItems != null) {
							msg = "    "+res.getString("msgNotRaggedNotDelivered");
							showMessage(proxyPL, logProcessing, msg);
							msg = "    "+ABSStringUtils.rightPad(res.getString("msgIDCode"), 20, ' ')+" "+
								ABSStringUtils.rightPad(res.getString("msgProduct"), 8, ' ')+" "+
								ABSStringUtils.rightPad(res.getString("Product_Description"), 30, ' ')+" "+
								ABSStringUtils.rightPad(res.getString("msgSizeCode"), 8, ' ')+" "+
								ABSStringUtils.rightPad(res.getString("msg_repl_End_Date"), 10, ' ');
							showMessage(proxyPL, logProcessing, msg);
							for(UniqueItemPool ui : notDeliveredPoolItems) {
								msg = "    "+
									ABSStringUtils.rightPad(ui.getPrimaryID(), 20, ' ') 
									+ " "+ ABSStringUtils.rightPad(ui.getProduct().getCode(), 8, ' ') 
									+ " "+ ABSStringUtils.rightPad(getProductDescription(ui),30, ' ') 
									+ " "+ ABSStringUtils.rightPad(ui.getSizeDefinition().getCode(), 8, ' ') 
									+" "+ ABSDateUtils.getDefaultDateFormat().format(ui.getUniqueItemFixedInfo().getEndDateFullRent());
								showMessage(proxyPL, logProcessing, msg);
							}
						}
						printInvalidStayItems(invalidStayItems, proxyPL, logProcessing, false);
						if(invalidStayItems != null) totalNotRaggedCustomer = totalNotRaggedCustomer + invalidStayItems.size();
						invalidStayItems = null;
					}
					printlineCustomerTotal(proxyPL, logProcessing, settingRagInBatchExtraLog, customer, totalCustomer,
							totalNotRaggedCustomer, testRun);
				}
				
				// For the general pool the only total is the item count, since no customer blocks
				// are written.
				if(poolType == 1) {
					msg = res.getString("msgSPTotalRagStoc") + ": " + totalQty;
					showMessage(proxyPL, logProcessing, msg);
				}
			} // if(ragPoolItems)

			// ------------------------------ STEP 4 -----------------------------------------
			// ------------------------- Rag Stock Items -------------------------------------
			msg = "";
			showMessage(proxyPL, logProcessing, msg);
			
			if(ragStockItems) {
	
				msg = res.getString("msgSPRagStock");
				showMessage(proxyPL, logProcessing, msg);
				
				// A fresh copy of the criteria is used, so the earlier step markers do not apply
				// here.
				SelectionCriteria scStock = (SelectionCriteria) sc.makeCopy();
				scStock.addCondition("ragStockItems", 1, true, 9);

				List<UniqueItem> allUniqueItemsToRag = null;
				
				allUniqueItemsToRag = pdUniqueItem.getUniqueItemsToRag(scStock);				
				long totalragStock = 0;
				long prevCustID = -1;
				
	
				// Step 4.1 - for each item to rag
				for (UniqueItem po : allUniqueItemsToRag) {
	
					uniqueItem = po;
					
					// The rag reason is checked against the stock customer from the criteria,
					// while the message names the item's related customer. Items without a related
					// customer are never skipped.
					if((uniqueItem.getRelatedCustomer() != null) && pdCustomerRagReason.isCustomerRagReasonForCustomer(customerStockRelatedID, -1) && !pdCustomerRagReason.isCustomerRagReasonForCustomer(customerStockRelatedID, ragReason.getID()) ) {
						// The message is written once per run of items with the same related
						// customer ID.
						if(prevCustID != uniqueItem.getRelatedCustomer().getID()) {
				    		msg = res.getString("msgRagReason")+" "+ragReason.getCode()+" "+res.getString("not allowed for customer")+" "+uniqueItem.getRelatedCustomer().getNumber()+".";
							showMessage(proxyPL, logProcessing, msg);
						}
						prevCustID = uniqueItem.getRelatedCustomer().getID();
			    		continue;
					}

					pdUniqueItem.loadInfo(uniqueItem);
					pdUniqueItem.loadSecondaryIDInfo(uniqueItem);
					pdProduct.loadInfo(uniqueItem.getProduct());
					pdSizeDefinition.loadInfo(uniqueItem.getSizeDefinition());
					
					// check if not has invalid stay
					boolean invalidStay = hasUniqueItemInvalidStay(stays, uniqueItem, settingRagInBatchStay);
					
					// Invalid-stay stock items are collected but not written in this step.
					if(invalidStay) {						
						if(invalidStayItems == null) invalidStayItems = new ArrayList<UniqueItem>();
						invalidStayItems.add(uniqueItem);
					} else {
						msg = ABSStringUtils.rightPad(uniqueItem.getPrimaryID(), 20, ' ') + " "+ 
									ABSStringUtils.rightPad(uniqueItem.getProduct().getCode(), 8, ' ') + " "+
									ABSStringUtils.rightPad(getProductDescription(uniqueItem), 30, ' ') + " "+
									ABSStringUtils.rightPad(uniqueItem.getSizeDefinition().getCode(), 8, ' ');
						
						showMessage(proxyPL, logProcessing, msg);
					}
					
					// Stock items are ragged one by one in a definitive run, unless the stay is
					// invalid.
					if(!testRun && !invalidStay)
						ragStockItems(adjustmentReason, ragReason, uniqueItem);
	
					// The stock total also counts items that were not ragged for an invalid stay.
					totalragStock ++;
				}
	
				msg = res.getString("msgSPTotalRagStoc") + " " + totalragStock;
				showMessage(proxyPL, logProcessing, msg);
			} // if(ragStockItems)
	
		} catch (ProcessCancelledException pce) {
			// On cancellation the count is shown in the progress message and the method returns;
			// the finally block still runs.
			proxyPL.setCancelledMessage(nrRecords + " " + res.getString("proxyPL_CancelledMessage100"));
			return;
		} catch (Exception e) {
			// Any other error is passed to the server handler and is not thrown to the caller.
			ExceptionHandlerServer.handle(e);
			return;
		} finally {
			// This runs on every exit, including the early returns, so progress is always ended
			// and the log file closed.
			proxyPL.endProcess(getSession());

			ScheduledProcessLogFile.close(logProcessing);
		}
	}
		
	
	public void ragStockItems(ReasonCode adjustmentReason, RagReason ragReason, UniqueItem uniqueItem)
			throws ServerArchipelException {

		// The fixed info is rebuilt from the database for this ID, replacing whatever was attached
		// to the item. The reason code is set only after the load, so the load cannot overwrite
		// it.
		UniqueItemFixedInfo uniqueItemFixedInfo = new UniqueItemFixedInfo(uniqueItem.getID());
		uniqueItem.setUniqueItemFixedInfo(uniqueItemFixedInfo);
		pdUniqueItemFixedInfo.load(uniqueItem.getUniqueItemFixedInfo());
		uniqueItem.getUniqueItemFixedInfo().setReasonCode(adjustmentReason);

		// load stockroom location info
		if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null)
			pdStockRoomLocation.loadInfo(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation());

		uniqueItem.setAllUniqueItemModifications(pdUniqueItem.loadAllModifications(uniqueItem.getID()));
		// The item is handled as non-standard size whenever isStockWithStandardSize is false.
		ragUniqueItemFromStock(true, uniqueItem, ragReason, !uniqueItem.isStockWithStandardSize(), false, null);
	}

	public void ragPoolItems(ReasonCode adjustmentReason, RagReason ragReason, UniqueItem uniqueItem,
			List<Flag> flagsFromCache) throws ServerArchipelException {

		// residual value is calculated on the current date
		Date calculationDate = Date.valueOf(LocalDate.now());
		// The result is read by position: fillReturnToStockUIPo expects the ProductListPerCustomer
		// at index 2.
		ArrayList normValueAndResValue = determineResidualValue(uniqueItem,
				calculationDate);

		uniqueItem.getUniqueItemFixedInfo().setReasonCode(adjustmentReason);
		// The first flag marks the item as not coming from stock and the second as a rag. -1L
		// passes no specific ID through to ragUniqueItem.
		ragUniqueItem(false, true, fillReturnToStockUIPo(uniqueItem, false, normValueAndResValue), ragReason, -1L, false,
				flagsFromCache);
	}

	public void ragNonPoolItemsMulti(List<DTORagInBatchMultiple> dtoList, ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing, List<Flag> flagsFromCache) throws ServerArchipelException {
		// Object caching is switched on for the whole batch and switched off only after the last
		// item. stopCaching is not in a finally block, so an exception from any item leaves
		// caching active.
		Transaction.startCaching(CacheManager.OBJECTS);
		showMessage(proxyPL, logProcessing, "Processing rag for " + dtoList.size() + " items...");
		for (DTORagInBatchMultiple x : dtoList) {
			ragNonPoolItems(x.getAdjustmentReason(), x.getRagReason(), x.getUniqueItem(), x.getNonUniqueItem(), x.getCustomer(),x.isCreateWearerGarmBudgetTrans(), x.getCrtProduct(), x.getCrtSizeDefinition(), x.getCrtWEmp(), x.isAssigned(), x.isReturned(), x.isNotDelivered(),x.isInvalidStay(), flagsFromCache);
			showMessage(proxyPL, logProcessing, x.getMessageToDisplay());
		}
		Transaction.stopCaching();
	}
	
	public void ragNonPoolItems(ReasonCode adjustmentReason, RagReason ragReason, UniqueItem uniqueItem, NonUniqueItem nonUniqueItem,
			Customer customer, boolean createWearerGarmBudgetTrans, Product crtProduct, SizeDefinition crtSizeDefinition, WearerEmployment crtWEmp,
			boolean assigned, boolean returned, boolean notDelivered, boolean invalidStay, List<Flag> flagsFromCache) throws ServerArchipelException {
		if (uniqueItem instanceof UniqueItemNonPool) {
			// A unique non-pool item that is assigned, returned, not delivered or has an invalid
			// stay is skipped without any message. Only the non-unique branch below ignores these
			// flags.
			if (!assigned && !returned && !notDelivered && !invalidStay) {
				// residual value is calculated on the current date
				Date calculationDate = Date.valueOf(LocalDate.now());
				// The residual value is computed with the item's reason code as it stands, before
				// it is replaced by adjustmentReason below. Swapping these two lines would change
				// the calculation.
				ArrayList normValueAndResValue = determineResidualValue(uniqueItem, uniqueItem.getUniqueItemFixedInfo().getReasonCode(),
				calculationDate);
				uniqueItem.getUniqueItemFixedInfo().setReasonCode(adjustmentReason);
				ragUniqueItem(false, true, fillReturnToStockUIPo(uniqueItem, createWearerGarmBudgetTrans, normValueAndResValue), ragReason, -1L, false,
						flagsFromCache);
			}		
		} else {
			// -1L means no finishing method. It is passed to determineResidualValue unchanged.
			long finID = -1L;
			if (nonUniqueItem.getWearerInventory().getFinishingMethod() != null) {
				finID = nonUniqueItem.getWearerInventory().getFinishingMethod().getID();
			}
			// -1L means no reason code is set on the non-unique item.
			long reasonID = -1L;
			if (nonUniqueItem.getReasonCode() != null) {
				reasonID = nonUniqueItem.getReasonCode().getID();
			}
			// residual value from the issue date until today
			Date dateFrom = nonUniqueItem.getIssueDate();
			Date dateTo = Date.valueOf(LocalDate.now());
			// The customer, WearerInventory, product and size must all be non-null here. Only the
			// finishing method and reason code are allowed to be null.
			ArrayList normValueAndResValue = determineResidualValue(customer.getID(), nonUniqueItem.getWearerInventory().getProduct().getID(),
					nonUniqueItem.getWearerInventory().getSizeDefinition().getID(), finID, reasonID, dateFrom, dateTo);
			// Index 0 holds the norm lifetime as an Integer and index 1 the calculated percentage
			// as a Double. A different element type or order fails here with a ClassCastException.
			int normLifeTime = (Integer) normValueAndResValue.get(0);
			double calculatedPercentage = (Double) normValueAndResValue.get(1);

			ArrayList nonUniqueItems = new ArrayList();
			nonUniqueItems.add(nonUniqueItem);

			ReturnToStockNonUIPO dto = new ReturnToStockNonUIPO();
			dto.setNonUniqueItems(nonUniqueItems);
			dto.setProductID(crtProduct.getID());
			dto.setSizeID(crtSizeDefinition.getID());
			dto.setCustomerID(customer.getID());
			dto.setDefaultBUID(customer.getDefaultBU().getID());
			dto.setDipID(crtWEmp.getDistributionPoint().getID());
			dto.setWEmplID(crtWEmp.getID());
			dto.setCalculatedPercentage(calculatedPercentage);
			// The entered percentage starts equal to the calculated one, so the rag uses the
			// calculated residual value unless something later changes it.
			dto.setEnteredPercentage(new ResidualValueAmtPerc(calculatedPercentage));
			dto.setNormLifeTime(normLifeTime);
			dto.setCreateWearerGarmBudgetTrans(createWearerGarmBudgetTrans);
			dto.setReasonCode(adjustmentReason);
			
			ragNonUniqueItem(dto, ragReason, false);
		}

	}

	private ReturnToStockUIPO fillReturnToStockUIPo(UniqueItem uniqueItem, boolean createWearerGarmBudgetTrans,
			ArrayList normValueAndResValue) {

		ReturnToStockUIPO dto = fillReturntoStockUIPoMinimal(uniqueItem, normValueAndResValue);
		
		ProductListPerCustomer plpc = (ProductListPerCustomer) normValueAndResValue.get(2);
		dto.setPLPC(plpc);
		// Every unique-item rag from this class uses transaction type 3.
		dto.setTransactionType(3);
		
		dto.setCreateWearerGarmBudgetTrans(createWearerGarmBudgetTrans);
		
		return dto;
	}
	
	/**
	 * An item's stay is invalid when an explicit list of stays is given and does not contain it.
	 * With no list, it is invalid only when settingRagInBatchStay is 1 and the stay is not flagged
	 * for rag in batch. A null item or a null stay always counts as valid.
	 */
	private static boolean hasUniqueItemInvalidStay(ArrayList stays, UniqueItem uniqueItem, int settingRagInBatchStay) {
		// stay of the item is not allowed
		if (uniqueItem != null) {
			if (uniqueItem.getStay() != null) {
				// Stays are matched by equals against the list elements.
				if ((stays != null && !stays.contains(uniqueItem.getStay()))
						|| (settingRagInBatchStay == 1 && stays == null && !uniqueItem.getStay().isIncludedRagInBatch()))
					return true;
			}
		}
		return false;
	}
	
	private static boolean isUniqueItemNotDelivered(UniqueItem uniqueItem){
		if (uniqueItem != null) {
			if (uniqueItem.isNotDelivered()){
				return true;
			}
		}
		return false;
		
	}

	private boolean isUniqueItemReturned(UniqueItem uniqueItem, boolean includeReturned) throws ServerArchipelException {
		// returned items are excluded unless includeReturned is set
		if (uniqueItem != null && uniqueItem.getStatus() != null) {
			// The item counts as returned only when its status equals the one loaded for code
			// "70". A null status never counts as returned.
			if (!includeReturned && uniqueItem.getStatus().equals(getStatus("70")))
				return true;
		}
		return false;
	}

	private boolean isUniqueItemAssigned(UniqueItem uniqueItem, boolean includeAssigned) throws ServerArchipelException {
		// assigned items are excluded unless includeAssigned is set
		if (uniqueItem != null && uniqueItem.getStatus() != null) {
			// The item counts as assigned only when its status equals the one loaded for code
			// "30".
			if (!includeAssigned && uniqueItem.getStatus().equals(getStatus("30")))
				return true;
		}
		return false;
	}
	
	private String getProductDescription(UniqueItem ui){
		String productDescription = "";
		// This falls back to an empty string when no description exists in the session's current
		// language.
		if (ui.getProduct().getDescription(this.getSession().getCurrentLanguage()) != null)
			productDescription = ui.getProduct().getDescription(this.getSession().getCurrentLanguage()).getDescription();
		
		return productDescription;
	}
	
	/**
	 * Null lists add nothing to the count, but they are still counted in a UNF test run even
	 * though nothing is printed.
	 */
	private long printNotRaggedSummary(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
					List<UniqueItem> assignedItems, List<UniqueItem> returnedItems, List<UniqueItemPool> notDeliveredItems, List<UniqueItem> invalidStayItems, boolean testRun) {
		if (!isUNFTestRun(testRun)){
			printAssignedItems(assignedItems, proxyPL, logProcessing);
			printReturnedItems(returnedItems, proxyPL, logProcessing);
			printNotDeliveredItems(notDeliveredItems, proxyPL, logProcessing);
			printInvalidStayItems(invalidStayItems, proxyPL, logProcessing, true);
		}
		
		long totalNotRagged = 0L;
		if (assignedItems != null)
			totalNotRagged += assignedItems.size();
		if (returnedItems != null)
			totalNotRagged += returnedItems.size();
		if (notDeliveredItems != null)
			totalNotRagged += notDeliveredItems.size();
		if (invalidStayItems != null)
			totalNotRagged += invalidStayItems.size();
		
		return totalNotRagged;
	}
	
	// in a UNF test run the title is not printed here but returned, to be printed with the first wearer total
	private String printlineCustomerTitle(final ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Customer customer, boolean testRun){
		// In a UNF test run the title is returned instead of printed, so that customers with
		// nothing ragged produce no output. Outside a test run this returns null.
		String msgCustomer = res.getString("msgSPCustomer") + ": " + customer.getNumber() + " " + customer.getName();
		if (!isUNFTestRun(testRun)){
			showMessage(proxyPL, logProcessing, msgCustomer);
			msgCustomer = null;
		}
		return msgCustomer;
	}
	
	private void printlineCustomerTotal(final ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, int ssRAGINBATCHEXTRALOG, Customer customer, long totalRagged, long totalNotRagged, boolean testRun){
		// In a UNF test run a customer with nothing ragged is left out of the log entirely.
		if (isUNFTestRun(testRun) && totalRagged == 0)
			return;
		
		String msg = res.getString("msgSPTotalCustomer") + " " + customer.getNumber() + " " + res.getString("msgSPRagged") + ": " + totalRagged;
		// The not-ragged count is added only when the extra-log setting is exactly 1.
		if (ssRAGINBATCHEXTRALOG == 1){
			msg += " " + res.getString("msgSPNotRagged") + ": " + totalNotRagged;
		}
		showMessage(proxyPL, logProcessing, msg);
	}
	
	/**
	 * This returns true only when a line was printed. A non-null msgCustomer is printed first,
	 * which gives a deferred customer title its first chance to appear.
	 */
	private boolean printlineWearerTotal(final ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Wearer wearer, int ssRAGINBATCHEXTRALOG, long totalRagged, long totalNotRagged, boolean testRun, String msgCustomer){
		if (isUNFTestRun(testRun) && totalRagged == 0)
			return false;
		
		if (msgCustomer != null)
			showMessage(proxyPL, logProcessing, msgCustomer);
		
		String msg = "  " + res.getString("msgSPTotalWearer") + " " + wearer.getWearerNumber() + " " + wearer.getFullName() + " " + res.getString("msgSPRagged") + ": " + totalRagged;
		if (ssRAGINBATCHEXTRALOG == 1){
			msg += " " + res.getString("msgSPNotRagged") +": " + totalNotRagged;
		}
		showMessage(proxyPL, logProcessing, msg);
		return true;
	}
	
	/**
	 * The test-run behaviour applies only when hasUNFCUSTOM is also set. This field is never
	 * assigned in this class.
	 */
	private boolean isUNFTestRun(boolean testRun){
		return (hasUNFCUSTOM && testRun);   
	}
		
	private void printAssignedItems(List<UniqueItem> assignedItems, ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing) {
		String msg = "";
		if (assignedItems != null) {
			msg = "    " + res.getString("msgNotRaggedAssigned"); 
			showWarningMessage(proxyPL, logProcessing, msg);
			// The column widths are 10, 20, 8, 30, 8 and 10. Each row below must pad with the same
			// widths so it lines up under this header.
			msg = (("    " + ABSStringUtils.rightPad(res.getString("msgSPWearer"), 10, ' ')) + " "
					+ ABSStringUtils.rightPad(res.getString("msgIDCode"), 20, ' ') + " " +
					ABSStringUtils.rightPad(res.getString("msgProduct"), 8, ' ') + " "
					+ ABSStringUtils.rightPad(res.getString("Product_Description"), 30, ' ') + " "
					+ ABSStringUtils.rightPad(res.getString("msgSizeCode"), 8, ' ') + " " +
					ABSStringUtils.rightPad(res.getString("msg_repl_End_Date"), 10, ' '));
			showWarningMessage(proxyPL, logProcessing, msg);
			for (final Iterator it = assignedItems.iterator(); it.hasNext();) {
				UniqueItem po = (UniqueItem) it.next();
				// Only non-pool items print a row. Pool items in this list appear in neither the
				// header count nor any row.
				if (po instanceof UniqueItemNonPool){
					UniqueItemNonPool ui = (UniqueItemNonPool) po; 
					{
					 msg = (("    " + ABSStringUtils.rightPad("" + ui.getWearerEmployment().getWearer().getWearerNumber(),
								10, ' ')) + " "
								+ ABSStringUtils.rightPad(ui.getPrimaryID(), 20, ' ') + " "
								+ ABSStringUtils.rightPad(ui.getProduct().getCode(), 8, ' ') + " "
								+ ABSStringUtils.rightPad(getProductDescription(ui), 30, ' ') + " "
								+ ABSStringUtils.rightPad(ui.getSizeDefinition().getCode(),8, ' ') + " " +
								ABSDateUtils.getDefaultDateFormat().format(ui.getUniqueItemFixedInfo().getEndDateFullRent()));
								showWarningMessage(proxyPL, logProcessing, msg);
					}
				}
			}
		}
	}
	
	private void printNotDeliveredItems(List<UniqueItemPool> notDeliveredItems, ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing) {
		String msg = "";
		if (notDeliveredItems != null) {
			msg = "    " + res.getString("msgNotRaggedNotDelivered"); 
			showWarningMessage(proxyPL, logProcessing, msg);
			msg = (("    " + ABSStringUtils.rightPad(res.getString("msgSPWearer"), 10, ' ')) + " "
					+ ABSStringUtils.rightPad(res.getString("msgIDCode"), 20, ' ') + " " +
					ABSStringUtils.rightPad(res.getString("msgProduct"), 8, ' ') + " "
					+ ABSStringUtils.rightPad(res.getString("Product_Description"), 30, ' ') + " "
					+ ABSStringUtils.rightPad(res.getString("msgSizeCode"), 8, ' ') + " " +
					ABSStringUtils.rightPad(res.getString("msgScanDate"), 10, ' '));
			showWarningMessage(proxyPL, logProcessing, msg);
			
			for (final Iterator it = notDeliveredItems.iterator(); it.hasNext();) {
				UniqueItem po = (UniqueItem) it.next();
				// The list is typed as pool items, yet only UniqueItemNonPool entries are printed
				// here.
				if (po instanceof UniqueItemNonPool){
					UniqueItemNonPool ui = (UniqueItemNonPool) po; 
					{
					 msg = (("    " + ABSStringUtils.rightPad("" + ui.getWearerEmployment().getWearer().getWearerNumber(),
								10, ' ')) + " "
								+ ABSStringUtils.rightPad(ui.getPrimaryID(), 20, ' ') + " "
								+ ABSStringUtils.rightPad(ui.getProduct().getCode(), 8, ' ') + " "
								+ ABSStringUtils.rightPad(getProductDescription(ui), 30, ' ') + " "
								+ ABSStringUtils.rightPad(ui.getSizeDefinition().getCode(),8, ' ') + " " +
								ABSDateUtils.getDefaultDateFormat().format(ui.getLastScanDate()));
								showWarningMessage(proxyPL, logProcessing, msg);
					}
				}
			}
		}
	}
	
	private void printInvalidStayItems(List<UniqueItem> invalidStayItems, ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, boolean nonPool) {
		String msg = "";
		if (invalidStayItems != null) {
			msg = "    " + res.getString("msgNotRaggedInvalidStay"); 
			showWarningMessage(proxyPL, logProcessing, msg);
			msg = "    ";
			// Pool items have no wearer, so the wearer column is included in the header only for
			// non-pool output. Callers that mix both kinds in one list get misaligned rows.
			if (nonPool)
				msg += ABSStringUtils.rightPad(res.getString("msgSPWearer"), 10, ' ') + " ";
			msg += ABSStringUtils.rightPad(res.getString("msgIDCode"), 20, ' ') + " " +
			ABSStringUtils.rightPad(res.getString("msgProduct"), 8, ' ') + " "
			+ ABSStringUtils.rightPad(res.getString("Product_Description"), 30, ' ') + " "
			+ ABSStringUtils.rightPad(res.getString("msgSizeCode"), 8, ' ') + " " +
			ABSStringUtils.rightPad(res.getString("msgStay"), 30, ' ');
			showWarningMessage(proxyPL, logProcessing, msg);
			for (final Iterator it = invalidStayItems.iterator(); it.hasNext();) {
				UniqueItem po = (UniqueItem) it.next();
				if (po instanceof UniqueItemNonPool){
					UniqueItemNonPool ui = (UniqueItemNonPool) po;
					String stayDesc = "";
					// A missing description in the current language falls back to the factory
					// description.
					if (ui.getStay().getDescription(this.getSession().getCurrentLanguage()) != null)
						stayDesc = ui.getStay().getDescription(this.getSession().getCurrentLanguage()).getDescription();
					else
						stayDesc = ui.getStay().getFactoryDescription(); 
					{
					 msg = (("    " + ABSStringUtils.rightPad("" + ui.getWearerEmployment().getWearer().getWearerNumber(),
								10, ' ')) + " "
								+ ABSStringUtils.rightPad(ui.getPrimaryID(), 20, ' ') + " "
								+ ABSStringUtils.rightPad(ui.getProduct().getCode(), 8, ' ') + " "
								+ ABSStringUtils.rightPad(getProductDescription(ui), 30, ' ') + " "
								+ ABSStringUtils.rightPad(ui.getSizeDefinition().getCode(),8, ' ') + " " +
								ABSStringUtils.rightPad(stayDesc, 30, ' '));
								showWarningMessage(proxyPL, logProcessing, msg);
					}
				} else {
					// Any element that is not non-pool is cast to UniqueItemPool. An element of
					// another UniqueItem subtype throws a ClassCastException.
					UniqueItemPool ui = (UniqueItemPool) po;
					msg = (("    " + ABSStringUtils.rightPad(ui.getPrimaryID(), 20, ' ') + " "
							+ ABSStringUtils.rightPad(ui.getProduct().getCode(), 8, ' ') + " "
							+ ABSStringUtils.rightPad(getProductDescription(ui), 30, ' ') + " "
							+ ABSStringUtils.rightPad(ui.getSizeDefinition().getCode(),8, ' ') + " " +
							ABSStringUtils.rightPad("" + ui.getStay().getFactoryDescription(), 30, ' ')));
							showWarningMessage(proxyPL, logProcessing, msg);
				}
			}
		}
	}
	
	private void printReturnedItems(List<UniqueItem> returnedItems, ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing) {
		String msg = "";
		if (returnedItems != null) {
			msg = "    " + res.getString("msgNotRaggedReturned"); 
			showWarningMessage(proxyPL, logProcessing, msg);
			msg = (("    " + ABSStringUtils.rightPad(res.getString("msgSPWearer"), 10, ' ')) + " "
					+ ABSStringUtils.rightPad(res.getString("msgIDCode"), 20, ' ') + " " +
					ABSStringUtils.rightPad(res.getString("msgProduct"), 8, ' ') + " "
					+ ABSStringUtils.rightPad(res.getString("Product_Description"), 30, ' ') + " "
					+ ABSStringUtils.rightPad(res.getString("msgSizeCode"), 8, ' ') + " " +
					ABSStringUtils.rightPad(res.getString("msg_repl_End_Date"), 10, ' '));
			showWarningMessage(proxyPL, logProcessing, msg);
			for (final Iterator it = returnedItems.iterator(); it.hasNext();) {
				UniqueItem po = (UniqueItem) it.next();
				if (po instanceof UniqueItemNonPool){
					UniqueItemNonPool ui = (UniqueItemNonPool) po; 
					{
					 msg = (("    " + ABSStringUtils.rightPad("" + ui.getWearerEmployment().getWearer().getWearerNumber(),
								10, ' ')) + " "
								+ ABSStringUtils.rightPad(ui.getPrimaryID(), 20, ' ') + " "
								+ ABSStringUtils.rightPad(ui.getProduct().getCode(), 8, ' ') + " "
								+ ABSStringUtils.rightPad(getProductDescription(ui), 30, ' ') + " "
								+ ABSStringUtils.rightPad(ui.getSizeDefinition().getCode(),8, ' ') + " " +
								ABSDateUtils.getDefaultDateFormat().format(ui.getUniqueItemFixedInfo().getEndDateFullRent()));
								showWarningMessage(proxyPL, logProcessing, msg);
					}
				}
			}
		}
	}

	/**
	 * Assigns a new chip code to the unique item and saves a scan for it
	 * @param uniqueItemID
	 * @param newChipCode
	 * @param mode 1 sets the chip code as primary ID
	 * 2 adds the chip code as secondary ID
	 * @throws ServerArchipelException
	 */
	public void assignChipCodeToUniqueItem(final long uniqueItemID, final String newChipCode, final int mode)
		throws ServerArchipelException, ScanException
	{
		UniqueItem uniqueItem = this.getCurrentUniqueItem(uniqueItemID);
		// A missing item only raises this error after a reconnect. Otherwise the method goes on
		// with a null item: the chip is still written to the database, but no scan is created.
		if(uniqueItem == null && this.getSession().isReconnected())
		{
			throw new ScanException(this.res.getString("msgReconnectedTo") + " "
			                                + this.appServerConfig.getHostNameUpperCase()
			                                + ":" + this.appServerConfig.getPortNumber() + ". "
			                                + this.res.getString("msgScanAgain"));
		}
		java.sql.Timestamp timestamp = java.sql.Timestamp.valueOf(LocalDateTime.now());
		if(mode == 2)
		{
			try
			{
				long businessUnitID = (uniqueItem != null && uniqueItem.getBusinessUnit() != null)
				                      ? uniqueItem.getBusinessUnit().getID()
				                      : getSession().getCurrentBusinessUnit().getID();
				pdUniqueItem.addSecondaryID(uniqueItemID, newChipCode, null, businessUnitID);
			}
			catch (Exception e)
			{
				// A clash on the secondary key means the item already has a secondary ID, so it is
				// replaced instead of added. A clash on the alternate key means another item
				// already holds this chip. Any other exception is swallowed and processing goes
				// on.
				if (e instanceof UniqueConstrainedException)
				{
					if (((UniqueConstrainedException) e).getOriginalMessage()
					        .contains("XPKSECONDARYUNIQUEITEM"))
					{
						pdUniqueItem.changeUniqueItemIDCode(uniqueItemID, newChipCode, false);
					}
					if (((UniqueConstrainedException) e).getOriginalMessage()
					        .contains("XAK1SECONDARYUNIQUEITEM"))
					{
						//there is another item with this chip code
						ABSResourceBundle res = ABSResourceBundle.getBundle("AssignChipScanForm_Res");
						throw new ServerArchipelException(res.getString("msgChiIsStillInUse"));
					}
				}
			}
			if (uniqueItem != null)
			{
				uniqueItem.setSecondaryID(newChipCode);
			}
		}
		if (uniqueItem != null)
		{
			if(mode == 1)
			{
				uniqueItem.setPrimaryID(newChipCode);
			}
			uniqueItem.setLastScanDate(timestamp);
		}
		pdUniqueItem.storeInfo(uniqueItem);
		//SAVE SCAN DATA
		if(uniqueItem != null)
		{
			// The scan is saved with scan type 91. The fields cleared below keep this chip
			// assignment from carrying over lateness, reason, route or batch data.
			Scan scan = uniqueItem.makeScan(this.getSession().toUserSession(), 91L);
			scan.setDaysLate(0);
			scan.setReasonCode(null);
			scan.setRoute(null);
			scan.setBatchnumber(null);
			scan.setScanDateOffset(0);
			scan.setQualityTestType(null);
			pdScan.create(scan);
		}
		// The item is removed from the session's current items, so the next lookup reads it fresh.
		this.removeUI(uniqueItemID);
	}

	/**
	 * Attaches automatic flag 6 to the unique item when this scan's wash reaches a multiple of the
	 * product list's special-treatment wash count. Returns true only when a flag row was stored.
	 */
	public boolean attachMaxXXWashesFlag(long uiID,
	                                     int scanType)
		throws ServerArchipelException, ScanException
	{
		//throw exception if for any reason no unique item is found for the uiid passed as parameter
		UniqueItem uniqueItem = this.getCurrentUniqueItem(uiID);
		if(uniqueItem == null)
		{
			throw new ScanException("Reconnected to server " + this.appServerConfig.getHostNameUpperCase()
			                                + ". Please scan again the item.");
		}
		int inscanAllowHourInterval = this.getInscanAllowHourInterval();
		int outscanAllowHourInterval = this.getOutscanAllowHourInterval();
		Flag flagMaxXXWashes = this.getAutomaticFlag(6);
		if(flagMaxXXWashes == null)
		{
			return false;
		}
		UniqueItemFlag uif = pdUniqueItemFlag.getUniqueItemFlag(uniqueItem.getID(), flagMaxXXWashes.getID());
		// The flag is attached only once. If the item already has it, nothing is added.
		if(uif != null)
		{
			return false;
		}
		if (uniqueItem.getCustomer() == null)
		{
			return false;
		}
		ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomerForUniqueItem
			                                              (java.sql.Date.valueOf(LocalDate.now()), uniqueItem, -1, false, true);
		if(plpc == null)
		{
			return false;
		}
		// The count includes the wash from this scan. The flag is set on every multiple of the
		// product's special-treatment wash count. For example, with 24 washes stored and a limit
		// of 25, this scan makes 25 and the flag is set.
		int noOfWashesTotal = uniqueItem.getWashesTotal() + 1;
		final int plpcNoWashes = pdProductListPerCustomer.getNumberWashesSpecialTreatment(plpc.getID());
		// A count of zero or less means no limit, and it also keeps the modulo below from dividing
		// by zero.
		if(plpcNoWashes <= 0)
		{
			return false;
		}
		boolean createUIFlag = true;
		char countWashesAt = this.getCountWashesAt();
		switch (scanType)
		{
			case 1:
				// At inscan, the wash is counted when washes are counted at 'I'. It is also
				// counted when they are counted at 'O', the inscan hour interval is positive, and
				// the item's stay number is 30.
				if(countWashesAt == 'I' ||	(countWashesAt == 'O' && (inscanAllowHourInterval > 0 &&
				                              uniqueItem.getStay().getStayNr() == 30)))
				{
					createUIFlag = (noOfWashesTotal % plpcNoWashes == 0);
				}
				else
				{
					createUIFlag = false;
				}
				break;
			case 2:
			case 22:
				// At outscan, the wash is counted when washes are counted at 'O'. It is also
				// counted when they are counted at 'I', the outscan hour interval is positive, and
				// the item's stay number is 20.
				if(countWashesAt == 'O' ||	(countWashesAt == 'I' && (outscanAllowHourInterval > 0 &&
				                              uniqueItem.getStay().getStayNr() == 20)))
				{
					createUIFlag = (noOfWashesTotal % plpcNoWashes == 0);
				}
				else
				{
					createUIFlag = false;
				}
				break;
			case 3:
				createUIFlag = false;
				break;
			case 4:
				createUIFlag = (noOfWashesTotal % plpcNoWashes == 0);
				break;
			case 6:
				createUIFlag = false;
				break;
			case 7:
				createUIFlag = false;
				break;
			case 11:
			case 52:
				// The && binds tighter than ||. So the treatment check setting only applies
				// together with 'O'. The 'I' branch with stay 20 is accepted whatever
				// getUseTreatmentCheck returns.
				if(this.getUseTreatmentCheck() == 0 && countWashesAt=='O' || (countWashesAt=='I' &&
				                                                         (outscanAllowHourInterval > 0 && uniqueItem.getStay().getStayNr() == 20)))
				{
					createUIFlag = (noOfWashesTotal % plpcNoWashes == 0);
				}
				else
				{
					createUIFlag = false;
				}
				break;
			case 13:
				createUIFlag = false;
				break;
			case 14:
				createUIFlag = false;
				break;
			case 15:
				if(countWashesAt == 'O' || (countWashesAt == 'I' && (outscanAllowHourInterval > 0 &&
				                              uniqueItem.getStay().getStayNr() == 20)))
				{
					createUIFlag = (noOfWashesTotal % plpcNoWashes == 0);
				}
				else
				{
					createUIFlag = false;
				}
				break;
			case 16:
				createUIFlag = false;
				break;
			default :
				createUIFlag = false;
				break;
		}
		if(!createUIFlag)
		{
			return false;
		}

		uif = new UniqueItemFlag(flagMaxXXWashes, java.sql.Date.valueOf(LocalDate.now()), "");
		uif.setDbFlag('I');
		ArrayList flags = new ArrayList();
		flags.add(uif);
		pdUniqueItemFlag.storeAll(uniqueItem.getID(), flags);
		return true;
	}

	public void disconnectLocker(WearerEmployment we)
			throws ServerArchipelException {
		try {
			pdWearerEmployment.loadJustInfo(we);
			if (we.getLocker() == null)
				return;
			// The locker is only released when the wearer has no circulating inventory and the
			// employment's inactive date comes before the maximum date.
			if ((pdWearerInventory.countWearerInventoryWithCircInventory(we.getID()) == 0)
					&& (ABSDateUtils.compareSQLDates(ABSDateUtils.getABSMaxDate(),
						pdWearerEmployment.getWearerDateInactive(we.getID())) > 0)
			) {
				Locker locker = we.getLocker ();
				pdLocker.loadInfo (locker);
				// The locker is freed only if this employment is the last one connected to it.
				// Either way, this employment's deliveries go back to the locker's delivery point.
				if (pdLocker.getNoOfConnectedEmployments(locker.getID()) == 1) {
					locker.setLockerStatus ((short) 1);
					locker.setConnectedWearerEmp (null);
					pdLocker.store (locker);
				}
				we.setLocker (null);
				we.setDeliveryPoint (locker.getDeliveryPoint ());
				pdWearer.loadInfo (we.getWearer ());
				pdWearerEmployment.storeInfo (we);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * method which will run through all wear inv. which have RAG days > grace period and charge as Lost all the UI
	 *
	 * @throws ServerArchipelException
	 */
	public void ragAfterGracePeriod() throws ServerArchipelException {
		OutputStreamWriter log = null;
		int countUI = 0;
		int countWINV = 0;
		try {
			String path = ABSFolders.getInstance().getLogFolder()
					+ File.separatorChar
					+ "processes"
					+ File.separatorChar
					+ "RagAfterGracePeriod_"
					+ ABSStringUtils
					.getTimestampToString(java.sql.Timestamp
							.valueOf(LocalDateTime.now()))
					+ ".txt";
			log = new OutputStreamWriter(new FileOutputStream(path),
					java.nio.charset.StandardCharsets.UTF_8);
//			Ragafter grace period
			writeToLog(log, res.getString("RagafterGracePeriod"));
			writeToLog(log, " ");
			writeToLog(log, res.getString("Processingdate") + " "
					+ ABSDateUtils.getDefaultDateFormat().format(
					java.sql.Date.valueOf(LocalDate.now())));
			writeToLog( log, " ");
			writeToLog(log,
					ABSStringUtils.LeftPad(res.getString("Customer"), 10, ' ')
							+ ABSStringUtils.LeftPad(res
							.getString("WearerEmployment"), 18, ' ')
							+ ABSStringUtils.LeftPad(res.getString("Product"), 14, ' ')
							+ ABSStringUtils.LeftPad(res.getString("Size"), 10,	' ')
							+ ABSStringUtils.LeftPad(res.getString("LossChargeDate"), 17, ' ')
							+ ABSStringUtils.LeftPad(res.getString("Qtyragged"),11,	' '));
			writeToLog(log, ABSStringUtils.LeftPad("", 80, '-'));

			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("processlostitems",
					1, "Y", 9);
			// The first reason code marked for lost-item processing is used. If there is none, or
			// no matching rag reason, the run stops after one log line. The finally block still
			// writes totals of 0.
			ArrayList reasons = garmentService.genericGetAll(sc, ReasonCode.class);
			ReasonCode reasonCode;
			if (reasons == null || reasons.isEmpty()) {
				writeToLog(log, res.getString("msgReasonCodeLost"));
				return;
			} else {
				reasonCode = (ReasonCode) reasons.get(0);
				// the full product value is charged, not the residual value
				reasonCode.setChargeResidualValue(false);
			}
			sc = new SelectionCriteria();
			sc.addCondition("PROCESSLOSTITEMS", 1, Boolean.TRUE, 9);
			reasons = scanService.genericGetAll(sc,	RagReason.class);
			RagReason ragReason;
			if (reasons == null || reasons.isEmpty()) {
				writeToLog(log, res.getString("msgReasonRagLost"));
				return;
			} else {
				ragReason = (RagReason) reasons.get(0);
				// the full product value is charged, not the residual value
				ragReason.setChargeResidualValue(false);
			}
			ArrayList wearerInventories;
			int noOfWeeks = systemSettingsAndModulesMgr.getIntSettingValue(plantProcess.getPlant(),"WEEKSLOSSGRACEPERIOD");
			// Inventories whose loss charge date falls on or before this date, that is, today
			// minus the grace period in weeks, are selected.
			java.sql.Date lossChargeDateTill = ABSDateUtils.getDatePlusWeeks(java.sql.Date.valueOf(LocalDate.now()),-noOfWeeks);
			// ////////////////////// PROCESS WearerInventories
			wearerInventories = pdWearerInventory.getAllWInvForRagAfterGracePeriod(lossChargeDateTill,plantProcess.getPlant().getID());
			if (wearerInventories != null && !wearerInventories.isEmpty()) {
				Iterator it = wearerInventories.iterator();
				WearerInventory wInv;
				WearerEmployment wEmp;
				while (it.hasNext()) {
					wInv = (WearerInventory) it.next();
					wEmp = wInv.getWearerEmployment();
					pdWearerInventory.loadInfo(wInv);
					pdProduct.loadInfo(wInv.getProduct());
					pdSizeDefinition.loadInfo(wInv.getSizeDefinition());
					wInv.setWearerEmployment(wEmp);
					// Each wearer inventory is handed to innerRagAfterGracePeriod through
					// runThroughProxy(this), not called directly. The call goes through whatever
					// proxy runThroughProxy returns, so each inventory runs as a separate call on
					// that proxy. The returned quantity is added to the unique item total, and
					// each inventory adds one to the inventory total.
					int qty = (runThroughProxy(this))
							.innerRagAfterGracePeriod
							(
									wInv, reasonCode, ragReason, log,
									lossChargeDateTill
							);
					countUI += qty;
					countWINV++;
				}
			}
			// ///////////////////////// PROCESS UniqueItems
			ArrayList uniqueItems = pdUniqueItem
					.getAllUIFixedInfoForRagAfterGracePeriod
							(
									lossChargeDateTill,
									plantProcess.getPlant().getID()
							);
			if (uniqueItems != null && !uniqueItems.isEmpty()) {
				// prevWInv and wInvWithInfo start with ID -1 so the first unique item always
				// counts as a new inventory. The -1 check below also keeps anything from being
				// written before the first real inventory is loaded.
				WearerInventory prevWInv = new WearerInventory(-1L);
				WearerInventory wInvWithInfo = new WearerInventory(-1L);
				WearerInventory wInv;
				WearerEmployment wEmp;
				UniqueItemNonPool uinp;
				int qty = 0;
				// These three automatic flags are read from the cache once and passed to every
				// ragUniqueItem call.
				List<Flag> flagsFromCache = Arrays.asList(appServerCache.getAutoFlag(4),
						appServerCache.getAutoFlag(7),
						appServerCache.getAutoFlag(16));
				for (Iterator itui = uniqueItems.iterator(); itui.hasNext();) {
					uinp = (UniqueItemNonPool) itui.next();
					wEmp = uinp.getWearerInventory().getWearerEmployment();
					uniqueItemProcessor.ragUniqueItem(uinp, reasonCode,
							ragReason, this, false, flagsFromCache);
					qty++;
					countUI++;
					wInv = uinp.getWearerInventory();
					// This relies on the unique items arriving grouped by wearer inventory. A
					// summary line is written each time the inventory changes, so if one
					// inventory's items are split apart, it gets several lines with partial
					// quantities.
					if (!wInv.equals(prevWInv)) {
						if (wInvWithInfo.getID() != -1) {

							// The line being written here is for the previous inventory, which is
							// held in wInvWithInfo. Its qty already includes the current item,
							// because qty was incremented above before this check. For example,
							// three items from inventory A and then one from B: the line for A is
							// written when B's item arrives, showing 4.
							countWINV++;
							if (wInvWithInfo.getLossChargeDate() != null) {
								writeToLog(log, ABSStringUtils
										.LeftPad(""
														+ wInvWithInfo.getWearerEmployment().getWearer().getCustomer().getNumber(), 10,
												' ')
												+ ABSStringUtils.LeftPad(""
														+ wInvWithInfo.getWearerEmployment().getWearer().getWearerNumber(), 15)
												+ "/"
												+ ABSStringUtils.LeftPad(""	+ wInvWithInfo.getWearerEmployment().getSequenceNumber(), 2,' ')
												+ ABSStringUtils.LeftPad(wInvWithInfo.getProduct().getCode(), 14, ' ')
												+ ABSStringUtils.LeftPad(wInvWithInfo.getSizeDefinition().getCode(), 10, ' ')
												+ ABSStringUtils.LeftPad(ABSDateUtils
														.getDefaultDateFormat()
														.format(wInvWithInfo
																.getLossChargeDate()), 17, ' ')
												+ ABSStringUtils.LeftPad("" + qty, 11, ' '));
							} else {
								writeToLog(log, ABSStringUtils
										.LeftPad(""
														+ wInvWithInfo.getWearerEmployment().getWearer().getCustomer().getNumber(), 10,
												' ')
												+ ABSStringUtils.LeftPad(""
														+ wInvWithInfo.getWearerEmployment().getWearer().getWearerNumber(), 15)
												+ "/"
												+ ABSStringUtils.LeftPad(""	+ wInvWithInfo.getWearerEmployment().getSequenceNumber(), 2,' ')
												+ ABSStringUtils.LeftPad(wInvWithInfo.getProduct().getCode(), 14, ' ')
												+ ABSStringUtils.LeftPad(wInvWithInfo.getSizeDefinition().getCode(), 10, ' ')
												+ ABSStringUtils.LeftPad("", 17,' ')
												+ ABSStringUtils.LeftPad("" + qty, 11,' '));
							}
							// qty resets to 0 and is not set to 1. The current item is already
							// counted in the line written just above, so the next inventory's
							// count starts one short.
							qty = 0;
						}
						wInvWithInfo.setID(wInv.getID());
						pdWearerInventory.loadInfo(wInvWithInfo);
						pdProduct.loadInfo(wInvWithInfo.getProduct());
						pdSizeDefinition.loadInfo(wInvWithInfo
								.getSizeDefinition());
						wInvWithInfo.setWearerEmployment(wEmp);
					}
					prevWInv.setID(wInv.getID());
				}
				// After the loop, the last inventory still has no summary line and no count, so
				// both are added here.
				countWINV++;
				if (wInvWithInfo.getLossChargeDate() != null) {
					writeToLog(
							log,
							ABSStringUtils.LeftPad(""
									+ wInvWithInfo.getWearerEmployment()
									.getWearer().getCustomer()
									.getNumber(), 10, ' ')
									+ ABSStringUtils.LeftPad(""
											+ wInvWithInfo.getWearerEmployment()
													.getWearer().getWearerNumber(),
											15)
									+ "/"
									+ ABSStringUtils.LeftPad(""
											+ wInvWithInfo.getWearerEmployment()
													.getSequenceNumber(), 2, ' ')
									+ ABSStringUtils.LeftPad(wInvWithInfo
											.getProduct().getCode(), 14, ' ')
									+ ABSStringUtils.LeftPad(wInvWithInfo
											.getSizeDefinition().getCode(), 10,
											' ')
									+ ABSStringUtils.LeftPad(ABSDateUtils
											.getDefaultDateFormat().format(
													wInvWithInfo
															.getLossChargeDate()),
											17, ' ')
									+ ABSStringUtils.LeftPad("" + qty, 11, ' '));
				} else {
					writeToLog(
							log,
							ABSStringUtils.LeftPad(""
									+ wInvWithInfo.getWearerEmployment()
									.getWearer().getCustomer()
									.getNumber(), 10, ' ')
									+ ABSStringUtils.LeftPad(""
											+ wInvWithInfo.getWearerEmployment()
													.getWearer().getWearerNumber(),
											15)
									+ "/"
									+ ABSStringUtils.LeftPad(""
											+ wInvWithInfo.getWearerEmployment()
													.getSequenceNumber(), 2, ' ')
									+ ABSStringUtils.LeftPad(wInvWithInfo
											.getProduct().getCode(), 14, ' ')
									+ ABSStringUtils.LeftPad(wInvWithInfo
											.getSizeDefinition().getCode(), 10,
											' ') + ABSStringUtils.LeftPad("", 17,
									' ')
									+ ABSStringUtils.LeftPad("" + qty, 11, ' '));
				}
			}
		} catch (IOException ex) {
			ExceptionHandlerServer.handle(ex, " ");
		}finally {
			// The totals are written even after an IOException. If the log file could not be
			// opened, writing to the null writer fails here and is only logged.
			try {
				// QUANTITY
				writeToLog(log, ABSStringUtils.rightPad(res.getString("Total"), 75, ' ')
								+ ABSStringUtils.LeftPad("" + countUI, 5, ' '));
				writeToLog(log, res.getString("msgTotalInv") + " " + countWINV);
				if (log != null) {
					log.close();
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error closing file !");
			}
		}
	}

    /**
     * Update procedure for charge after grace period
     * 
     * @param wInv an instance of WearerInventory that defines what of which product variant would get ragged
     * @param reasonCode a code for the rag reason
     * @param ragReason rag reason
     * @param log out buffer for log file
     * @param lossChargeDateTill date till and including which loss will be charged
     * @return number of ragged items
     * @throws ServerArchipelException if something fishy goes on
     * @throws IOException if something fishy goes on with the buffer
     */
    @AbsTransactional(doCommit = true,
            propagation = AbsPropagation.REQUIRES_NEW)
    public int innerRagAfterGracePeriod(WearerInventory wInv, ReasonCode reasonCode, RagReason ragReason,
            OutputStreamWriter log, java.sql.Date lossChargeDateTill)
            throws ServerArchipelException, IOException {

        // Rags unique items and non-unique items for the same wearer inventory; the returned count
        // is the sum of both, so either part alone may be zero.
        int qty = this.uniqueItemProcessor.ragInBatch(wInv, reasonCode, ragReason, this, lossChargeDateTill) + this.pdNonUniqueItem.ragInBatch(wInv, reasonCode, ragReason, this);

        // Writes one fixed-width log row per wearer inventory even when nothing was ragged; the
        // loss charge date column is left out entirely when that date is null, so later columns
        // shift left in such rows.
        this.writeToLog(log, ABSStringUtils
                .LeftPad("" + wInv.getWearerEmployment().getWearer().getCustomer().getNumber(), 10, ' ')
                + ABSStringUtils.LeftPad(wInv.getWearerEmployment().getWearer().getWearerNumber() + "", 15) + "/"
                + ABSStringUtils.LeftPad(wInv.getWearerEmployment().getSequenceNumber() + "", 2, ' ')
                + ABSStringUtils.LeftPad(wInv.getProduct().getCode(), 14, ' ')
                + ABSStringUtils.LeftPad(wInv.getSizeDefinition().getCode(), 10, ' ')
                + (wInv.getLossChargeDate() != null
                        ? ABSStringUtils.LeftPad(ABSDateUtils.getDefaultDateFormat().format(wInv.getLossChargeDate()),
                                17, ' ')
                        : "")
                + ABSStringUtils.LeftPad(qty + "", 11, ' '));

        // Inventory is only touched when something was ragged, so a zero result leaves the stored
        // record unchanged.
        if (qty > 0) {
            // Circulating inventory is clamped at zero: with 3 in circulation and 5 ragged it
            // becomes 0 rather than -2.
            wInv.setCircInventory(wInv.getCircInventory() > qty ? wInv.getCircInventory() - qty : 0);
            // Any ragged quantity also clears the whole free-of-charge quantity, not just the
            // ragged part of it.
            wInv.setFreeOfChargeQty(0);
            this.pdWearerInventory.storeInfo(wInv);
        }
        return qty;
    }

    /**
     * returns credit items not dismounted
     * 
     * @param uniqueItem a UniqueItem definition that is returning
     * @param workorderID ID of the workorder for the credit
     * @param updateStatusToInProgress whether the status should be set to 'In Progress'
     * @param updateStatusToCompleted whether the status should be set to 'Completed'
     * @param workorderLineID a workorder line id
     * @param qtyReturned a qty of items returned
     * @param unique is the product unique or not
     * @param srl instance of StockRoomLocation
     * @param customerRelated is the product customer or department relatedor not
     * @param sizeID ID of the size definition for unique items
     * @param grade a QualityGrade grade of the returned item(s)
     * @param rag whether the items should be ragged or not
     * @param ragReason instance of RagReason
     * @throws ServerArchipelException if something fishy goes on
     */
    public void returnCreditItems(UniqueItem uniqueItem, long workorderID, boolean updateStatusToInProgress,
            boolean updateStatusToCompleted, long workorderLineID, int qtyReturned, boolean unique,
            StockRoomLocation srl, boolean customerRelated, long sizeID, QualityGrade grade, boolean rag,
            RagReason ragReason) throws ServerArchipelException {
        // Date and timestamp are taken once so every record written by this call carries the same
        // day and moment.
        Date today = Date.valueOf(LocalDate.now());
        Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());

        long statusID;
        WorkOrder wo = new WorkOrder(workorderID);
        this.pdWorkOrder.load(wo);
        this.pdCustomer.loadInfo(wo.getCustomer());

        this.pdCurrency.loadInfo(wo.getCustomer().getCurrency());

        // Completed wins over in-progress when both flags are set; with neither flag the work
        // order status is left as loaded and not stored.
        if (updateStatusToCompleted) {
            statusID = this.appServerCache.getStatusID("WO", "30", this.getSession().getLocale());
            wo.setStatus(new Status(statusID));
            wo.setCompletionDate(today);

            this.pdWorkOrder.store(wo);
        } else if (updateStatusToInProgress) {
            statusID = this.appServerCache.getStatusID("WO", "20", this.getSession().getLocale());
            wo.setStatus(new Status(statusID));

            this.pdWorkOrder.store(wo);
        }

        WorkOrderLine wol = new WorkOrderLine(workorderLineID);
        this.pdWorkOrderLine.load(wol);
        // Returned quantity accumulates over calls; the line is completed only when it lands
        // exactly on the credited quantity, so overshooting it never sets the completion date.
        wol.setQuantityReturned(wol.getQuantityReturned() + qtyReturned);
        if (wol.getQuantityReturned() == wol.getQuantityToBeCredited()) {
            wol.setCompletionDate(today);
        }

        this.pdWorkOrderLine.store(wol);

        // Invoice business unit is looked up first for the current business unit, then with -1 as
        // a wildcard, and finally falls back to the customer's default business unit.
        long invoiceBU = this.pdCustomerActivities.getInvoiceBUForCustProduct(wo.getCustomer().getID(),
                wol.getProduct().getID(), this.getSession().getCurrentBusinessUnit().getID());

        if (invoiceBU == -1) {
            invoiceBU = this.pdCustomerActivities.getInvoiceBUForCustProduct(wo.getCustomer().getID(),
                    wol.getProduct().getID(), -1);
        }

        if (invoiceBU == -1) {
            invoiceBU = wo.getCustomer().getDefaultBU().getID();
        }

        GarmentSalesHistory gsh = new GarmentSalesHistory();

        gsh.setProcessBusinessUnit(this.getSession().getCurrentBusinessUnit());

        gsh.setInvoiceBusinessUnit(new BusinessUnit(invoiceBU));

        gsh.setCustomer(wo.getCustomer());
        gsh.setDepartment(wo.getDistributionPoint().getDepartment());
        gsh.setDistributionPoint(wo.getDistributionPoint());
        gsh.setProduct(wol.getProduct());
        gsh.setSizeDefinition(wol.getSizeDefinition());

        // A unique item is always booked as a single negative unit with its own grade, ignoring
        // qtyReturned; non-unique returns book the negated returned quantity with the requested
        // grade.
        if (unique) {
            gsh.setQualityGrade(uniqueItem.getUniqueItemFixedInfo().getQualityGrade());
            gsh.setUniqueItem(uniqueItem);
            gsh.setQuantity(-1);
            gsh.setPrimaryID(uniqueItem.getPrimaryID());
        } else {
            gsh.setQualityGrade(wol.getRequestedGrade());
            gsh.setQuantity(-qtyReturned);
        }

        // The stock room is only recorded when a location was given.
        if (srl != null) {
            gsh.setStockRoom(srl.getStockRoom());
        }

        gsh.setSalesdate(timestamp);
        gsh.setCustomerRelated(customerRelated);
        gsh.setResValPercentage(100.0);
        gsh.setSalesPrice(wol.getSalesPrice());
        gsh.setStatus(1);
        gsh.setYear(ABSDateUtils.getYearNumber(today));
        gsh.setWeek(ABSDateUtils.getWeekNumber(today));
        gsh.setDay(ABSDateUtils.getABSDayOfWeek(today));
        gsh.setCurrency(wo.getCustomer().getCurrency());
        // Amount is rounded to the customer's invoice decimals and stays positive while the
        // quantity is negative; with a unique item it still uses qtyReturned, so callers pass 1
        // for them.
        gsh.setAmount(ABSNumberUtils.round(qtyReturned * wol.getSalesPrice(),
                wo.getCustomer().getCurrency().getInvoiceAmountDecimals()));
        gsh.setWorkOrderLine(wol);
        gsh.setReasonCode(wol.getReasonCode());

        this.pdGarmentSalesHistory.create(gsh);

        RaggedItem ragitem = null;

        // The ragged item is built before the unique item is changed or removed, so it captures
        // the item's state as returned.
        if (rag && uniqueItem != null) {
            ragitem = uniqueItem.makeRaggedItem(ragReason);
            if (uniqueItem instanceof UniqueItemPool) {
                if (((UniqueItemPool) uniqueItem).getDistributionPoint() != null) {
                    ragitem.setDistributionPointLink(
                            new DistributionPointLink(((UniqueItemPool) uniqueItem).getDistributionPoint().getID()));
                }
                // The null check is on the base-class getter, but the value copied comes from the
                // pool item's link.
                if (uniqueItem.getLastDistributionPoint() != null) {
                    ragitem.setLastDistributionPointLink(((UniqueItemPool) uniqueItem).getLastDistributionPointLink());
                }
            }
            ragitem.setReasonCode(wol.getReasonCode());

        }

        // Only non-ragged unique items go back to stock: ownership reverts, status and stay are
        // reset, and a pool item loses its distribution point after it is kept as the last one.
        if (uniqueItem != null && !rag) {
            uniqueItem.setCustomerOwned(false);
            if (customerRelated) {
                uniqueItem.setRelatedCustomer(this.pdCustomer.getCustomerRelatedInfo(wo.getCustomer().getID()));
            } else {
                uniqueItem.setRelatedCustomer(null);
            }

            // Previous status and stay must be saved before they are overwritten, since the scan
            // below copies them.
            uniqueItem.setPrevStatus(uniqueItem.getStatus());
            uniqueItem.setStatus(this.getStatus("10"));
            uniqueItem.setPrevStay(uniqueItem.getStay());
            uniqueItem.setStayChangeDate(timestamp);
            uniqueItem.setStay(new Stay(this.appServerCache.getStayID(1, 10, this.getSession().getLocale())));

            uniqueItem.setLastScanDate(timestamp);
            uniqueItem.setPoolItem(0);

            if (uniqueItem instanceof UniqueItemPool) {
                UniqueItemPool uinp = (UniqueItemPool) uniqueItem;

                if (uinp.getDistributionPoint() != null) {
                    uinp.setLastDistributionPointLink(
                            new DistributionPointLink(uinp.getDistributionPoint().getID()));
                }

                uinp.setDistributionPoint(null);
            }

            // The size passed by the caller replaces the item's size, so a credit can also correct
            // the size.
            uniqueItem.setSizeDefinition(new SizeDefinition(sizeID));
            uniqueItem.setItemInfoUpdateDate(today);
            uniqueItem.getUniqueItemFixedInfo().setLastOnStockDate(today);
            uniqueItem.getUniqueItemFixedInfo().setDaysInStockPrevious(0);
            uniqueItem.getUniqueItemFixedInfo().setQualityGrade(grade);
            uniqueItem.getUniqueItemFixedInfo().setReasonCode(wol.getReasonCode());
            uniqueItem.getUniqueItemFixedInfo().setStockRoomLocation(srl);

            this.pdUniqueItem.store(uniqueItem);
        }

        // Same transaction type is used for the scan and for the stock update so both records
        // match.
        long transactionTypeID = 53;

        // Scans are written only for unique items; non-unique returns leave no scan.
        if (uniqueItem != null) {
            Scan scan = new Scan();
            scan.setBusinessUnit(this.getSession().getCurrentBusinessUnit());
            scan.setPrimaryID(uniqueItem.getPrimaryID());
            scan.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));
            scan.setScanTimestamp(timestamp);
            scan.setCustomerLink(new CustomerLink(wo.getCustomer().getID()));
            scan.setDistributionPointLink(new DistributionPointLink(wo.getDistributionPoint().getID()));
            scan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
            scan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
            // For a ragged item the scan shows the status it ends in and the stay it had, because
            // the item itself is deleted right after.
            if (!rag) {
                scan.setStay(uniqueItem.getStay());
                scan.setStatus(uniqueItem.getStatus());
                scan.setPrevStay(uniqueItem.getPrevStay());
            } else {
                scan.setStay(new Stay(this.appServerCache.getStayID(1, 10, this.getSession().getLocale())));
                scan.setStatus(this.getStatus("40"));
                scan.setPrevStay(uniqueItem.getStay());
            }
            scan.setScanStation(this.getSession().getWorkstationCode());
            scan.setTransactionType(new TransactionType(transactionTypeID));
            scan.setReasonCode(wol.getReasonCode());
            scan.setCustomerOwned(false);
            scan.setQualityGrade(grade);
            scan.setYear(ABSDateUtils.getYearNumber(today));
            scan.setWeek(ABSDateUtils.getWeekNumber(today));
            scan.setDayNo(ABSDateUtils.getABSDayOfWeek(today));

            this.pdScan.create(scan);
        }

        // Removal comes after the scan so the scan could still read the item's fields.
        if (rag && uniqueItem != null) {
            this.pdUniqueItem.remove(uniqueItem.getID());
            this.pdRaggedItem.create(ragitem);
        }

        // Stock is only updated for products that record passive stock and only when not ragged.
        if (!rag && wol.getProduct().isRecordPassiveStock()) {
            if (uniqueItem != null) {
                this.updateStockQuantityForReturnToStock(uniqueItem, transactionTypeID, workorderLineID);
            } else {
                ArrayList locations = new ArrayList();

                locations.add(srl);

                // Non-unique stock needs a stock room; without one nothing is booked, even though
                // the list already holds the location.
                if (srl != null && srl.getStockRoom() != null) {
                    ReturnToStockNonUIPO dto = this.fillReturnToStockPo(qtyReturned, srl.getStockRoom().getID(),
                            customerRelated, grade.getID(), wo.getCustomer().getID(), wol, wol.getReasonCode());

                    dto.setStockroomLocations(locations);

                    this.updateStockQuantityForReturnToStockNonUnique(dto, -1L, transactionTypeID, null, -1L, "", -1L);
                }
            }
        }
    }

    /**
     * just a fill procedure
     * @param qtyReturned number of items returned to stock
     * @param stockRoomID ID of a StockRoom where the items are to be returned to
     * @param customerRelated is the product customer or department relatedor not
     * @param gradeID ID of a QualityGrade grade of the returned item(s)
     * @param customerID ID of a Customer of whom the items are returned
     * @param wol instance of a WorkOrderLine
     * @param reasonCode action reason for the return
     * @return filled ReturnToStockNonUIPO dto
     */
    private ReturnToStockNonUIPO fillReturnToStockPo(int qtyReturned, long stockRoomID, boolean customerRelated,
            long gradeID, long customerID, WorkOrderLine wol, ReasonCode reasonCode) {
        // Builds the transfer object for a non-unique return to stock from the work order line's
        // product and size.
        ReturnToStockNonUIPO dto = new ReturnToStockNonUIPO();

        dto.setCustomerRelated(customerRelated);
        dto.setProductID(wol.getProduct().getID());
        dto.setSizeID(wol.getSizeDefinition().getID());
        dto.setCustomerID(customerID);
        dto.setQuantity(qtyReturned);
        dto.setReasonCode(reasonCode);
        dto.setQualityGrade(new QualityGrade(gradeID));
        dto.setStockroomID(stockRoomID);

        return dto;
    }

    /**
     * Moves a non-pool unique item to the active wearer of another customer.
     *
     * @param uniqueItemID identifier of the UniqueItem that would be moved from one customer to another one
     * @param customerID identifier of the new Customer to whom the item would be moved
     * @param temporary indicates whether the move is of a temporary nature
     * @throws ServerArchipelException if something fishy goes on
     */
    public void moveGarmentToAnotherCustomer(long uniqueItemID, long customerID, boolean temporary)
            throws ServerArchipelException {
        UniqueItemNonPool uinp = new UniqueItemNonPool(uniqueItemID);
        this.pdUniqueItem.loadInfo(uinp);
        this.pdUniqueItemNonPool.loadInfo(uinp);

        UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uinp.getID());

        this.pdUniqueItemFixedInfo.loadInfo(uif);

        if (uif.getQualityGrade() != null) {
            this.pdQualityGrade.loadInfo(uif.getQualityGrade());
        }

        uinp.setUniqueItemFixedInfo(uif);

        // The item goes to the customer's highest active wearer number; no such wearer raises a
        // no-wearer error.
        long wearernr = this.pdWearer.getMaxWearerActive(customerID);
        long wearerID = 0;
        try {
            wearerID = HelperService.getIDByCode("WEARER", "WEARER_ID", "CUSTOMER_ID", Long.valueOf(customerID),
                    "WEARERNUMBER", Long.valueOf(wearernr));
        } catch (ExhaustedResultSetException e2) {
            throw new ServerArchipelException(this.res.getString("msgNoWearer"), e2);
        }

        WearerInventory wi = this.pdWearerInventory.getFirstWearerInventory(wearerID, uinp.getProduct().getID(),
                uinp.getSizeDefinition().getID());
        // If the target wearer has no inventory for this product and size, one is created on the
        // wearer's first employment with a quantity of one.
        if (wi == null) {
            // create new wearer inventory
            List employments = this.pdWearerEmployment.loadAll(wearerID);

            wi = new WearerInventory();
            wi.setWearerEmployment((WearerEmployment) employments.get(0));
            wi.setProduct(uinp.getProduct());
            wi.setSizeDefinition(uinp.getSizeDefinition());
            wi.setFinishingMethod(uinp.getFinishingMethod());
            wi.setChangesPerWeek(1); // default value
            // Free extra garments count toward the free-of-charge quantities, all others toward
            // circulating and maximum inventory, both when creating and when updating.
            if (uinp.isFreeExtraGarment()) {
                wi.setFreeOfChargeQty(1);
                wi.setMaxFreeOfCharge(1);
            } else {
                wi.setCircInventory(1);
                wi.setMaxInventory(1);
            }
            wi.setDateActive(Date.valueOf(LocalDate.now()));
            wi.setDateInActive(ABSDateUtils.getABSMaxDate());
            wi.setPersonalizedGarment(true);
            this.pdWearerInventory.create(wi);
        } else {
            // update wearer inventory
            if (uinp.isFreeExtraGarment()) {
                wi.setFreeOfChargeQty(wi.getFreeOfChargeQty() + 1);
                wi.setMaxFreeOfCharge(wi.getMaxFreeOfCharge() + 1);
            } else {
                wi.setCircInventory(wi.getCircInventory() + 1);
                wi.setMaxInventory(wi.getMaxInventory() + 1);
            }

            this.pdWearerInventory.store(wi);
        }

        // cleanup old wearer inventory
        this.pdWearerInventory.loadInfo(uinp.getWearerInventory());
        // The old inventory is reduced by one on both counters and clamped at zero, so a count
        // already at zero stays zero.
        uinp.getWearerInventory().setCircInventory(uinp.getWearerInventory().getCircInventory() - 1);
        if (uinp.getWearerInventory().getCircInventory() < 0) {
            uinp.getWearerInventory().setCircInventory(0);
        }
        uinp.getWearerInventory().setMaxInventory(uinp.getWearerInventory().getMaxInventory() - 1);
        if (uinp.getWearerInventory().getMaxInventory() < 0) {
            uinp.getWearerInventory().setMaxInventory(0);
        }
        this.pdWearerInventory.store(uinp.getWearerInventory());

        // A temporary move keeps the old employment and inventory so the item can be moved back; a
        // permanent move clears them.
        if (temporary) {
            uinp.setOriginalWearerEmployment(uinp.getWearerEmployment());
            uinp.setOriginalWearerInventory(uinp.getWearerInventory());
            uinp.setMovedDate(Date.valueOf(LocalDate.now()));
        } else {
            uinp.setOriginalWearerEmployment(null);
            uinp.setOriginalWearerInventory(null);
            uinp.setMovedDate(null);
        }
        uinp.setWearerEmployment(wi.getWearerEmployment());

        this.pdWearerEmployment.loadInfo(uinp.getWearerEmployment());
        uinp.setWearerInventory(wi);

        // save UniqueItem
        this.pdUniqueItemNonPool.storeInfo(uinp);

        // The customer is set only after storing, so it goes into the scan, not the stored item.
        uinp.getWearerEmployment().getWearer().setCustomer(this.pdCustomer.getCustomerMinimalInfo(customerID));

        Scan scan = uinp.makeScan(this.getSession().toUserSession(), 88L); // transType MoveGarmentToAnotherCust
        this.pdScan.create(scan);
    }

    /**
     * Update procedure for return credit with dismounting
     *
     * @param uniqueitem unique item that is returned
     * @param normLifeTime normal life time
     * @param workOrder definition of a work order for the credit
     * @param wolID ID of a work order line that shall be credited
     * @param qualityGradeID a Quality  Grade ID
     * @param isCustomerRelated true if the unique item is customer related one
     * @throws ServerArchipelException if something fishy goes on
     */
    public void receiveItemsFromDismountingOrderUnique(UniqueItem uniqueitem, int normLifeTime, WorkOrder workOrder, long wolID,
            long qualityGradeID, boolean isCustomerRelated) throws ServerArchipelException {
        Date currentDate = Date.valueOf(LocalDate.now());
        BusinessUnit oldBusinessUnit = uniqueitem.getBusinessUnit();
        long transactionTypeID = 0;

        // Determine transaction type
        if (uniqueitem.getPrevStatus() != null) {
            this.pdStatus.loadInfo(uniqueitem.getPrevStatus());
            if (uniqueitem.getPrevStatus().getCode().equals("30")) {
                transactionTypeID = 16;
            }
        } else {
            transactionTypeID = 15;
        }

        this.fillUniqueItemForDismounting(uniqueitem, workOrder, isCustomerRelated);

        uniqueitem.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(qualityGradeID));
        uniqueitem.getUniqueItemFixedInfo().setLastOnStockDate(currentDate);
        uniqueitem.getUniqueItemFixedInfo().setDaysInStockPrevious(0);
        // Days since the last issue are added to the circulation days counted so far.
        uniqueitem.getUniqueItemFixedInfo().setDaysInCircPrevIssue(
                uniqueitem.getUniqueItemFixedInfo().getDaysInCircPrevIssue() + ABSDateUtils.getDaysBetween(
                        uniqueitem.getUniqueItemFixedInfo().getLastIssueDate(), currentDate));

        // Remove unique item route
        UniqueItemRoute uir = new UniqueItemRoute(uniqueitem.getID());

        // A failed route load is treated as no route, so nothing is removed.
        try {
            this.pdUniqueItemRoute.loadInfo(uir, false);
            uniqueitem.setUniqueItemRoute(uir);
        } catch (Exception ex) {
            uniqueitem.setUniqueItemRoute(null);
        }

        if (uniqueitem.getUniqueItemRoute() != null) {
            this.pdUniqueItemRoute.remove(uniqueitem.getID());
        }

        // Remove unique flags
        ArrayList flags = this.pdUniqueItemFlag.loadAll(uniqueitem.getID(), false);

        if (flags != null) {
            Iterator it = flags.iterator();
            while (it.hasNext()) {
                UniqueItemFlag flag = (UniqueItemFlag) it.next();
                // Flags are marked with 'D' and handed to the item so the store below deletes
                // them.
                flag.setDbFlag('D');
            }
            uniqueitem.setAllUniqueItemFlags(flags);
        }

        this.pdUniqueItem.store(uniqueitem);

        // Create Scan
        Scan scan = this.fillScanForDismounting(uniqueitem, workOrder, transactionTypeID);

        this.pdScan.create(scan);

        // Remove DeliveryScans
        this.pdDeliveryScan.deleteAllDeliveryScansConectedToUniqueItem(uniqueitem.getID());

        // Create out of circulation history
        OutOfCirculationHistory history = this.fillOutOfCirculationHistoryForDismounting(uniqueitem, workOrder,
                oldBusinessUnit, normLifeTime);

        // The same history is created twice: first as loaded, then as charge type 2 whose status
        // is 0 only when both the reason code and the customer charge a restocking fee, else 1.
        if (history != null) {
            this.pdOutOfCirculationHistory.create(history);

            history.setChargeType(OutOfCirculationHistory.CHARGETYPE_RESTOCKING_FEE);

            boolean chargeCustomer = this.pdCustomer.isCustomerChargeRestockingFee(history.getCustomer().getID());

            if (history.getReasonCode().isChargeRestockingFee() && chargeCustomer) {
                history.setStatus(OutOfCirculationHistory.STATUS_CHARGE);
            } else {
                history.setStatus(OutOfCirculationHistory.STATUS_FREE_OF_CHARGE);
            }

            this.pdOutOfCirculationHistory.create(history);
        }

        // Fill Stock Objects
        long stockTransactionID = -1;
        int value = this.serverMgr.checkForModuleAvailability(
                this.getSession().getCurrentBusinessUnit().getPlant().getCode(), ABSModules.MAG);

        // Stock is updated only when the stockroom module check returns 0; 1 is only logged, and
        // the return continues without stock.
        switch (value) {
            case 0:
                if (this.pdProduct.isRecordPassiveStock(uniqueitem.getProduct().getID())) {
                    stockTransactionID = this.updateStockQuantityForReturnToStock(uniqueitem, transactionTypeID);
                }
                break;
            case 1:
                ExceptionHandlerServer.handleWithLogOnly(new Exception("Licence for stockroom has expired !"),
                        "Licence stockroom");
                break;
            default:
                break;
        }

        // Update Work Order Line
        WorkOrderLine wol = new WorkOrderLine(wolID);
        this.pdWorkOrderLine.loadInfo(wol);

        // Each call returns exactly one item.
        wol.setQuantityReturned(wol.getQuantityReturned() + 1);

        this.pdWorkOrderLine.store(wol);

        // Update Work Order
        WorkOrder wo = wol.getWorkOrder();
        this.pdWorkOrder.loadInfo(wo);

        long statusMOCompleted = this.appServerCache.getStatusID("MO", "30", this.getSession().getLocale());

        // A completed dismounting order is not moved back to in progress.
        if (wo.getStatus().getID() != statusMOCompleted) {
            long statusMoInProgress = this.appServerCache.getStatusID("MO", "20", this.getSession().getLocale());
            wo.setStatus(new Status(statusMoInProgress));

            this.pdWorkOrder.store(wo);
        }

        // The stock transaction is linked to the line only when one was created.
        if (stockTransactionID > 0) {
            this.stockRoomService.createOrStoreWorkOrderStockTransaction(stockTransactionID, wol.getID(), 1L);
        }
    }
    /**
     * Handles the receiving of non-unique garments from a dismounting order.
     *
     * @param workOrder  the workOrder record
     * @param workOrderLine the workOrderLine record
     * @param normLifeTime  the lifetime of the receiving item.
     * @param customerRelated indicates whether it concerns a customer related
     *                   or general purpose garment
     * @param reasonCode the reasoncode element to put in the outofcirculationhistory records
     * @param qualityGradeID the grade ID
     * @param stockRoomLocations  the stockroom-location entries (if any); the first one is used
     * @param quantity   the number of garments to receive
     * @throws ServerArchipelException in case of an exception
     */
    public void receiveItemsFromDismountingOrderNonUnique(WorkOrder workOrder, WorkOrderLine workOrderLine,
    		int normLifeTime, boolean customerRelated, ReasonCode reasonCode, long qualityGradeID,
    		ArrayList stockRoomLocations, int quantity)
    throws ServerArchipelException {
        OutOfCirculationHistory history = null;
        StockRoomLocation srl = null;
        // Status code 30 of the MO group counts as completed. It decides below whether the stock
        // transaction is delayed and whether the work order moves to in progress.
        long statusMOCompleted = appServerCache.getStatusID("MO", "30", getSession().getLocale());

        // create out-of-circulationhistory records
        if (stockRoomLocations != null && !stockRoomLocations.isEmpty())
            srl = (StockRoomLocation)stockRoomLocations.get(0);
        // Only the first stockroom location is used for the history. With no locations, srl stays
        // null and the stock update below is skipped.
        history = fillOutOfCirculationHistoryForDismountingNU(workOrder, workOrderLine,
                                                normLifeTime, reasonCode, qualityGradeID,
                                                srl, quantity);
        if (history != null) {
            pdOutOfCirculationHistory.create(history);
            history.setChargeType(OutOfCirculationHistory.CHARGETYPE_RESTOCKING_FEE);
            // The restocking fee is only charged when both the reason code and the customer ask
            // for it. Status 0 marks the record as charged, 1 as not charged.
            boolean chargeCustomer = pdCustomer.isCustomerChargeRestockingFee(history.getCustomer().getID());
            if (history.getReasonCode().isChargeRestockingFee() && chargeCustomer) {
                history.setStatus(OutOfCirculationHistory.STATUS_CHARGE);
            } else {
                history.setStatus(OutOfCirculationHistory.STATUS_FREE_OF_CHARGE);
            }
            pdOutOfCirculationHistory.create(history);
        }

        // if stockroom module is in place then also update the stockquantity
        int value = serverMgr.checkForModuleAvailability(getSession().getCurrentBusinessUnit().getPlant().getCode(), ABSModules.MAG);
        // The stock update needs the MAG module. A value of 1 means an expired licence, which is
        // only logged and does not stop the receive. Other values skip the update silently.
        if (value == 0) { //valid
	        if (pdProduct.isRecordPassiveStock(workOrderLine.getProduct().getID())) {
	    		if (srl != null && srl.getStockRoom() != null) {
	                // the quantity-returned of the work order line must be updated
	            	pdWorkOrderLine.loadInfo(workOrderLine);
	                workOrderLine.setQuantityReturned(workOrderLine.getQuantityReturned() + quantity);
	                pdWorkOrderLine.store(workOrderLine);

	    			// While the work order is not completed, the stock transaction is delayed.
	    			boolean stockTransactionDelayed = (statusMOCompleted != workOrder.getStatus().getID());
	                // update the stock as a return to stock
	                ReturnToStockNonUIPO dto = fillReturnToStockPo(quantity, srl.getStockRoom().getID(),
	                	customerRelated, qualityGradeID, workOrder.getCustomer().getID(), workOrderLine, reasonCode);
	    			dto.setStockroomLocations(stockRoomLocations);
	                updateStockQuantityForReturnToStockNonUnique(dto, -1L, 15L, Boolean.valueOf(stockTransactionDelayed), -1L, "", -1L);
	    		}
	        }
        } else if (value == 1) {
            ExceptionHandlerServer.handleWithLogOnly(new Exception("Licence for stockroom has expired !"), "Licence stockroom");
        }

        // if the status of the workorder is not set to completed then also set the status of the workorder to in-progress
        pdWorkOrder.loadInfo(workOrder);
        if (workOrder.getStatus().getID() != statusMOCompleted) {
            long statusMoInProgress = appServerCache.getStatusID("MO", "20", getSession().getLocale());
            workOrder.setStatus(new Status(statusMoInProgress));
            pdWorkOrder.store(workOrder);
        }
    }

    public int undoOutscanSortBatch(String idCode) throws ServerArchipelException {
        // Shorter overloads default to no scan time (now minus one second), no delivery number 0,
        // an outscan sort batch source, scan type -1 and no cleanroom item.
        return undoOutscanSortBatch(idCode, null, 0);
    }
    public int undoOutscanSortBatch(String idCode, Timestamp scanTime, boolean isOverAllUniqueGarmentID) throws ServerArchipelException {
        return undoOutscanSortBatch(idCode, scanTime, isOverAllUniqueGarmentID, 0);
    }
    public int undoOutscanSortBatch(String idCode, int outScanNoDelivery) throws ServerArchipelException {
        return undoOutscanSortBatch(idCode, null, outScanNoDelivery);
    }
    public int undoOutscanSortBatch(String idCode, Timestamp scanTime, int outScanNoDelivery) throws ServerArchipelException {
        return undoOutscanSortBatch(idCode, scanTime, false, outScanNoDelivery);
    }
    public int undoOutscanSortBatch(String idCode, Timestamp scanTime, boolean isOverAllUniqueGarmentID, int outScanNoDelivery) throws ServerArchipelException {
    	return undoOutscanSortBatch(idCode, scanTime, isOverAllUniqueGarmentID, outScanNoDelivery, true);
    }

    public int undoOutscanSortBatch(String idCode, Timestamp scanTime, boolean isOverAllUniqueGarmentID, int outScanNoDelivery, boolean fromOSB) throws ServerArchipelException {
        return undoOutscanSortBatch(idCode, scanTime, isOverAllUniqueGarmentID, outScanNoDelivery, fromOSB, -1, null);
    }

    /**
     * Undoes the outscan of an item.
     *
     * @param idCode the id-code of the item
     * @param dtoUniqueItem the item whose cleanroom batch content is to be cleaned up (may be null)
     * @see #undoOutscanSortBatch(String)
     * @throws ServerArchipelException in case of an exception
     * @return error code if applicable else 0
     */
    public int undoOutscanSortBatch(String idCode, Timestamp scanTime, boolean isOverAllUniqueGarmentID, int outScanNoDelivery, boolean fromOSB, int scanType, DTOUniqueItemForUndoOutScan dtoUniqueItem) throws ServerArchipelException {

        // The cleanroom batch content is cleaned up first, before any check below, so it is done
        // even when the method later returns 1, 0 or 2 without undoing the outscan.
        if (dtoUniqueItem != null) {
            DTONumber dtoNo = pdCleanroomBatchContent.getInfoForUndoOutscanPerCust(dtoUniqueItem);
            if (dtoNo != null) {
                // A number of -1 means the content record is deleted outright; any other number
                // keeps the record and only clears its OUTSCANRECORD_ID column.
                if (dtoNo.getNumber() == -1l) {
                    // remove the cleanroom-batch-content-record of the item
                    pdCleanroomBatchContent.deleteCleanroomBatchContentForUniqueItem(dtoUniqueItem.getID(), dtoUniqueItem.getPackingNoteLine().getID());
                } else {
                    // clear the outscan record of the cleanroom-batch-content-record
                    pdCleanroomBatchContent.updateColumn("CLEANROOMBATCHCONTENT", "OUTSCANRECORD_ID", dtoUniqueItem.getID(), null, Types.NUMERIC);
                }
            }
        }

        UniqueItem currentUniqueItem = getCurrentUniqueItem(idCode);
        int retVal = 0;
        // When the item is not already current, it is looked up by id-code. Without a current
        // business unit the lookup uses -1 and searches over all unique garment ids, whatever
        // isOverAllUniqueGarmentID says.
        if (currentUniqueItem == null) {
            if (getSession().getCurrentBusinessUnit() != null) {
        		currentUniqueItem = getUniqueItemByIDCode(getSession().getCurrentBusinessUnit().getID(), idCode, true, isOverAllUniqueGarmentID);
            } else {
        		currentUniqueItem = getUniqueItemByIDCode(-1, idCode, true, true);
            }
        }

        /**
         * Fill UniqueItemFixedInfo
         */
        UniqueItemFixedInfo uif = new UniqueItemFixedInfo(currentUniqueItem.getID());
        pdUniqueItemFixedInfo.loadInfo(uif);
        currentUniqueItem.setUniqueItemFixedInfo(uif);
        // Route info is only loaded when no plantProcess is set.
        boolean scanByRoute = plantProcess == null ? isScanByRoute() : false;

        if (scanByRoute) {
        	UniqueItemRoute uir = new UniqueItemRoute(currentUniqueItem.getID());
	    	try {
                pdUniqueItemRoute.loadInfo(uir, false);
	            currentUniqueItem.setUniqueItemRoute(uir);
	        } catch (Exception e) {
                // A failed route load is not an error; the item gets a route with ID 0 instead.
                currentUniqueItem.setUniqueItemRoute(new UniqueItemRoute(0));
	        }
        }

        if (currentUniqueItem instanceof UniqueItemNonPool) {
            if (((UniqueItemNonPool)currentUniqueItem).getWearerEmployment() != null) {
                pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool)currentUniqueItem).getWearerEmployment());
            }
        }

        long stayID = getStayIdForOutscanGarment();

        // only an item in the outscan stay can be undone
        if (currentUniqueItem.getStay().getID() != stayID) {
    	    return 1;
        }

        Date today = Date.valueOf(LocalDate.now());
        Date deliveryDate = pdDeliveryScan.getDeliveryDateForDeliveryNoteOnDeliveryScans(currentUniqueItem.getID(), currentUniqueItem.getBusinessUnit().getID());
        if (deliveryDate != null) {
            // An item whose delivery note date is before today returns 0 untouched, so an already
            // delivered outscan is silently kept.
            if (ABSDateUtils.compareSQLDates(deliveryDate, today) < 0) { // delivery date lies in the past
                return 0;
            }

            // For a delivery date of today or later, the scan type only picks the wording of the
            // error message. Types 3, 4 and 25 have their own text; every other type, including
            // -1, reads as a replacement.
            String scanAction = null;
            switch (scanType) {
	            case 3: scanAction = res.getString("msgTypeRepair"); break; 
	            case 4: scanAction = res.getString("msgTypeRewash"); break;
	            case 25: scanAction = res.getString("msgTypeTreatment"); break;
	            default: scanAction = res.getString("msgTypeReplacement");
            }

            // For this customer code, the undo is refused with return code 2 instead of an
            // exception.
            if (CustomerCode.BNL.getCode().equalsIgnoreCase(companyName)) {
                return 2;
            } else {
                throw new ServerArchipelException(res.getString("msgOutscanItemOnPackingNote1") + " " + scanAction + " " + res.getString("msgOutscanItemOnPackingNote2"));
            }
        }

        // Delivery scans are removed or updated before the item is stored, and this also sets the
        // delivery-from-stock flag on the item.
        deleteOrUpdateDeliveryScansOutscanSortBatch(scanTime, outScanNoDelivery, fromOSB, scanType, currentUniqueItem);

        pdProduct.loadInfo(currentUniqueItem.getProduct());
        createOptimaHistory(currentUniqueItem.getProduct(), 1.0, false);

        // The item goes back to its previous stay. Without one it gets the stay the cache returns
        // for 1 and 30.
        currentUniqueItem.setStay(currentUniqueItem.getPrevStay() != null ? currentUniqueItem.getPrevStay() : new Stay(appServerCache.getStayID(1, 30, getSession().getLocale())));
        currentUniqueItem.setLastOutScanDate(lastOutscanDate == null ? currentUniqueItem.getLastOutScanDate() : lastOutscanDate);
        currentUniqueItem.setPlannedDeliveryDate(plannedDeliveryDate);

        if (increaseWashes) {
            // This reverses the wash counted by the outscan: both the total and the per-issue
            // washes go down by one. The cast requires a non-pool item whenever increaseWashes is
            // set.
            currentUniqueItem.setWashesTotal(currentUniqueItem.getWashesTotal() - 1);
            ((UniqueItemNonPool)currentUniqueItem).setWashesThisIssue(((UniqueItemNonPool)currentUniqueItem).getWashesThisIssue() - 1);
        }
        pdUniqueItem.storeInfo(currentUniqueItem);

        // The item is reloaded after storing, so processOutScan works on the stored state.
        pdUniqueItem.load(currentUniqueItem);
        if (increaseWashes) {
            pdUniqueItemNonPool.storeInfo((UniqueItemNonPool)currentUniqueItem);
        }

            try {
            if (scanTime == null) {
                // Without a scan time, the time is set one second before now. For example, at
                // 12:00:00.500 it is 11:59:59.500.
                processOutScan(currentUniqueItem, null, false, true, null, new Timestamp(System.currentTimeMillis() - 1000), 0L, 22);
            } else {
                processOutScan(currentUniqueItem, null, false, true, null, scanTime, 0L, 22);
            }
        } catch (NoDataFoundException ndfe) {
        	// no data found for the outscan
            return 1;
        }

        addUI(currentUniqueItem);

        if (retVal != 0) return retVal;
        return 0;
    }

    private void deleteOrUpdateDeliveryScansOutscanSortBatch(Timestamp scanTime, int outScanNoDelivery, boolean fromOSB, int scanType, UniqueItem currentUniqueItem) throws ServerArchipelException {

    	// determine whether the item was delivered from stock
        boolean isFromStock = pdDeliveryScan.isFromStock(currentUniqueItem.getID());
        // The scans to clear depend on where the undo comes from: the outscan sort batch, matched
        // on scan time, or a repair or treatment scan, matched on business unit.
        if (fromOSB) {
            pdDeliveryScan.deleteOrUpdateDeliveryScansFromOutscanSortBatch(currentUniqueItem.getID(), scanTime, outScanNoDelivery);
        } else {
            pdDeliveryScan.deleteOrUpdateDeliveryScansFromRepairOrTreatmentScan(currentUniqueItem.getID(), outScanNoDelivery, currentUniqueItem.getBusinessUnit().getID());
        }
        // The stock flag is only set for scan types 3, 4, 6 and -1. -1 is the default passed by
        // the shorter overloads.
        if ((scanType == 4 || scanType == 3 || scanType == 6 || scanType == -1) && isFromStock) {
            currentUniqueItem.setDeliveryFromStock(true);
        }
    }

    public void clearActiveStockLocationsAlternativeProcedure(long routeControlID) throws ServerArchipelException {

    	ArrayList aSDDForAlternativeProcedures = pdActiveStockDelivery.getAllForActiveOutscanAlternativeProcedure(routeControlID);
    	// With nothing to process, the route control is not marked as active-stock completed.
    	if (aSDDForAlternativeProcedures == null || aSDDForAlternativeProcedures.isEmpty()) {
    		return;
    	}

    	Iterator it = aSDDForAlternativeProcedures.iterator();
    	while (it.hasNext()) {
	    	ActiveStockDeliveryDetail asdd = (ActiveStockDeliveryDetail) it.next();
	    	pdActiveStockDelivery.load(asdd.getActiveStockDelivery());
	        // Each detail is outscanned on its own, with status, stay, fixed info and route loaded
	        // first. The cast below requires every item to be a pool item.
	        UniqueItem uniqueItem = getUniqueItemByIDCode(getSession().getCurrentBusinessUnit().getID(), asdd.getUniqueID(), true);
	
	    	/**
	    	 * Fill UniqueItemFixedInfo
	    	 */
	        UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
	        pdUniqueItemFixedInfo.loadInfo(uif);
	        uniqueItem.setUniqueItemFixedInfo(uif);
	    	// - load status and stay
	        pdStatus.loadInfo(uniqueItem.getStatus());
	        pdStay.loadInfo(uniqueItem.getStay());
	        // - load the route info of the item
	        UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
	        try {
		        pdUniqueItemRoute.loadInfo(uir, false);
		        uniqueItem.setUniqueItemRoute(uir);
	        } catch (Exception e) {
	        	uniqueItem.setUniqueItemRoute(null);
	        }
	        // A failed or empty route load leaves a route with ID 0, never null.
	        if (uniqueItem.getUniqueItemRoute() == null) {
	        	uir = new UniqueItemRoute(0);
	            uniqueItem.setUniqueItemRoute(uir);
	        }
	        setActiveStockOutscanDelivery(asdd.getActiveStockDelivery(), null, null);
	        processActiveStockOutScan((UniqueItemPool)uniqueItem, null, true, true, true);
    	}

		// The route control is marked completed only after every detail has been processed. An
		// exception part way through leaves it unmarked.
		pdRouteControl.updateColumn("ROUTECONTROL", "ROUTECONTROL_ID", Long.valueOf(routeControlID), "ACTIVESTOCKCOMPLETED", "Y", Types.VARCHAR);
    }

    public void undoStockReceptionUnique(UniqueItem uniqueitem, ReceiveInStockHistory receiveInStockHistory, PurchaseOrderLine purchaseOrderLine) throws ServerArchipelException {
	    long purchaseOrderLineID = purchaseOrderLine.getID();
        long time = System.currentTimeMillis();
        long ragReasonDefaultID = -1;
        long rcDefaultID = -1;

        try {
            // Both default reasons are looked up before anything is changed, so a missing
            // configuration aborts without partial updates.
            ragReasonDefaultID = HelperService.getIDByCode("RAGREASON", "DEFAULTREASONUNDORECEIVEPO", "RAGREASON_ID", "Y");
        } catch (Exception sae) {
            throw new ServerArchipelException(res.getString("msgDefaultRagReasonStockReceptionNotFound"), sae);
        }
        try {
            rcDefaultID = HelperService.getIDByCode("REASONCODE", "DEFAULTREASONUNDORECEIVEPO", "REASONCODE_ID", "Y");
        } catch (Exception re) {
            throw new ServerArchipelException(res.getString("msgDefaultReasonStockReceptionNotFound"), re);
        }

        long stockRoomID = HelperService.getIDByCode("PURCHASEORDERHEADER", "PURCHASEORDERHEADER_ID", "STOCKROOM_ID", Long.valueOf(purchaseOrderLine.getPurchaseOrderHeader().getID()));
        RaggedItem rag = uniqueitem.makeRaggedItem(new RagReason(ragReasonDefaultID));
        rag.setReasonCode(new ReasonCode(rcDefaultID));
    	long transactionTypeID = 102L;
        Scan scan = uniqueitem.makeScan(getSession().toUserSession(), transactionTypeID);

        // The unique item is removed and replaced by a ragged item. The scan is created after the
        // rag, because it links to the rag's generated ID.
        pdUniqueItem.remove(uniqueitem.getID());
        pdRaggedItem.create(rag);

        scan.setUniqueItemLink(new UniqueItemLink(rag.getID()));
        scan.setTransactionType(new TransactionType(transactionTypeID));
        scan.setStatus(new Status(appServerCache.getStatusID("UI", "40", getSession().getLocale())));
        scan.setReasonCode(rag.getReasonCode());
        pdScan.create(scan);

        OutOfStockHistory history = null;
        StockReservationPerGrade srg = null;
        long srlID = -1;

        // The stock location comes from the item's fixed info. If the item has none, it is looked
        // up from the stockroom, row and location code of the receive history.
        if (uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
            srlID = uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getID();
        } else {
            String[] fieldNames = {"STOCKROOM_ID", "ROWCODE", "LOCATIONCODE"};
            Object[] values = {receiveInStockHistory.getStockRoom().getID(), receiveInStockHistory.getRowCode(), receiveInStockHistory.getLocationCode()};
            srlID = HelperService.getIDByCode("STOCKROOMLOCATION", "STOCKROOMLOCATION_ID", fieldNames.length, fieldNames, values);
            StockRoomLocation srl = new StockRoomLocation(srlID);
            pdStockRoomLocation.loadInfo(srl);
        }

        history = uniqueitem.makeOutOfStockHistory(getSession().getCurrentBusinessUnit(), rag.getRagReason());
        history.setReasoncode(uniqueitem.getUniqueItemFixedInfo().getReasonCode());
        history.setReasoncode(rag.getReasonCode());
        history.setStockroom(new StockRoom(stockRoomID));
        // The stock definition and grade reservation are created when missing, so the negative
        // quantity and transaction below always have a target.
        long sdiID = stockRoomService.createOrGetStockDefinitionPerItem(stockRoomID, uniqueitem.getProduct().getID(), uniqueitem.getSizeDefinition().getID(), uniqueitem.getRelatedCustomer() == null ? -1 : uniqueitem.getRelatedCustomer().getID(), uniqueitem.isCustomerOwned(), true);
        long srgID = stockRoomService.createOrGetStockReservationPerGrade(sdiID, uniqueitem.getUniqueItemFixedInfo().getQualityGrade().getID(), true);
        srg = new StockReservationPerGrade(srgID);
        long stockQuantityID = -1;
        long stockTransactionID = -1;

        // stockquantity
        stockRoomService.createOrStoreStockQuantity(srg.getID(), srlID, -1, true);

        // stocktransaction
        stockTransactionID = stockRoomService.createOrStoreStockTransaction(srg.getID(), rag.getReasonCode().getID(), -1, true, transactionTypeID, false, new Date(time), new Timestamp(time), srlID, -1, 0, 0, null, 0, 0.0, rag.getID(), -1, "");
        // Purchase order type 0 is recorded as 2, and every other type as 1.
        pdStockTransaction.updateStockTransaction(stockTransactionID, transactionTypeID, srg.getID(), purchaseOrderLine.getPurchaseOrderHeader().getPurchaseOrderNumber(), (purchaseOrderLine.getPurchaseOrderHeader().getPurchaseorderType() == 0 ? 2 : 1));

        // remaining quantity of the purchase order line
        long mpolRemainingQty = (long)purchaseOrderLine.getQuantityOrdered() - purchaseOrderLine.getQuantityReceived() - purchaseOrderLine.getQuantityCancelled();
        try {
            mpolRemainingQty = HelperService.getIDByCode("PURCHASEORDERLINE", "PURCHASEORDERLINE_ID", "QUANTITYORDERED - QUANTITYRECEIVED", Long.valueOf(purchaseOrderLineID));
        } catch (ExhaustedResultSetException ndfe) { // occurs when a record is not found
            ExceptionHandlerServer.addToLog("ScanProcedures.undoStockReceptionUnique, purchaseOrderLineID=" + purchaseOrderLineID + ", stacktrace:\n" + ABSStringUtils.getPrintStackTrace(0, -1));
            mpolRemainingQty = 0;
        }

        // link between stocktransactiontable and purchaseorderline
        if (purchaseOrderLineID > 0 && stockTransactionID != -1) {
            stockRoomService.createOrStorePurchaseOrderStockTransaction(stockTransactionID, purchaseOrderLineID, -1, (String) HelperService.getObjectByCode("receiveInStockHistory", "supplierdelnotenumber", 1, new String[] {"receiveInStockHistory_id"}, new Object[] {Long.valueOf(receiveInStockHistory.getID())}));
            pdPurchaseOrderLine.updateQuantity(purchaseOrderLineID, "quantityReceived", -1);
        }

        // The FIFO stock value is only lowered for items the company owns in a grade marked as
        // new, and only when the FIFO valuation module is present.
        if (stockRoomService.hasModuleFifoValuation() && !uniqueitem.isCustomerOwned() && uniqueitem.getUniqueItemFixedInfo().getQualityGrade().isNewGarment()) {
            stockRoomService.decreaseStockValueFifo(srg, 1, 3, null, null, null);
        }
        // The ordered quantity of the reservation is lowered only when the remaining quantity is
        // zero or more. The line's UNIQUEITEM flag decides which ordered count is lowered.
        if (mpolRemainingQty >= 0) {
            boolean polUnique = "Y".equals(HelperService.getObjectByCode("PURCHASEORDERLINE", "UNIQUEITEM", 1, new String[]{"PURCHASEORDERLINE_ID"}, new Object[]{Long.valueOf(purchaseOrderLineID)}));
            pdStockReservationPerGrade.updateQtyOrdered(srg.getID(), -1, polUnique);
        }

        // outofstockhistoryrecord
        pdOutOfStockHistory.create(history);

        // The receive history is removed last, after its supplier delivery note number has been
        // read for the order-line link.
        pdReceiveInStockHistory.remove(receiveInStockHistory.getID());
	}

    /**
     * Undoes part or all of a non-unique stock reception for a purchase order line. It reduces the
     * reception history, writes an out-of-stock history, lowers the stock quantity, books a
     * negative stock transaction, lowers the line's received quantity and, where it applies, the
     * transfer line's received quantity.
     */
    public void undoStockReceptionNonUnique(ReceiveInStockHistory receiveInStockHistory,
                                            PurchaseOrderLine purchaseOrderLine, long stockTransferHeaderID, long stockTransferLineID,
                                            int quantity)
            throws ServerArchipelException {
        long time = System.currentTimeMillis();
        long srlID = -1;
        String supplDelNoteNumber = (String) HelperService.getObjectByCode("receiveInStockHistory",
                "supplierdelnotenumber", 1, new String[]{"receiveInStockHistory_id"},
                new Object[]{Long.valueOf(receiveInStockHistory.getID())});
        int qtyStock = pdReceiveInStockHistory
                .getAvailableQtyForReceiveHistory(receiveInStockHistory.getID());
        // This check runs before anything is changed, so a request larger than the available stock
        // leaves every row untouched.
        if (qtyStock < quantity) {
            throw new ServerArchipelException(res.getString("msgQtyNotEnoughStock"));
        } else {
            pdReceiveInStockHistory.loadInfo(receiveInStockHistory);
            // A partial undo subtracts from the history row. Undoing the whole row's quantity or
            // more removes the row instead of leaving zero or a negative quantity.
            if (receiveInStockHistory.getQuantity() > quantity) {
                pdReceiveInStockHistory.updateQuantity(receiveInStockHistory.getID(), "quantity",
                        -quantity);
            } else {
                pdReceiveInStockHistory.remove(receiveInStockHistory.getID());
            }

            // create OOS-History

            long ragReasonDefaultID = -1;
            long rcDefaultID = -1;

            // Both default reasons are looked up after the history row has already been changed. A
            // missing code is rethrown with its own message rather than the generic lookup error.
            try {
                ragReasonDefaultID = HelperService.getIDByCode("RAGREASON", "DEFAULTREASONUNDORECEIVEPO",
                        "RAGREASON_ID", "Y");
            } catch (Exception sae) {
                throw new ServerArchipelException(res.getString("msgDefaultRagReasonStockReceptionNotFound"),
                        sae);
            }
            try {
                rcDefaultID = HelperService.getIDByCode("REASONCODE", "DEFAULTREASONUNDORECEIVEPO",
                        "REASONCODE_ID", "Y");
            } catch (Exception re) {
                throw new ServerArchipelException(res.getString("msgDefaultReasonStockReceptionNotFound"), re);
            }
            long stockRoomID = HelperService.getIDByCode("PURCHASEORDERHEADER", "PURCHASEORDERHEADER_ID",
                    "STOCKROOM_ID", Long.valueOf(purchaseOrderLine.getPurchaseOrderHeader().getID()));

            boolean hasTransferStock = systemSettingsAndModulesMgr
                    .hasModule(ABSModules.TRANSFERSTOCK);

            OutOfStockHistory history = new OutOfStockHistory();
            history.setProcessedBusinessUnit(getSession().getCurrentBusinessUnit());
            history.setStockroom(new StockRoom(stockRoomID));
            history.setUniqueitem(null);
            history.setOutOfStockDate(new Timestamp(time));
            history.setQuantity(quantity);
            history.setProduct(receiveInStockHistory.getProduct());
            history.setSizeDefinition(receiveInStockHistory.getSizeDefinition());
            history.setQualityGrade(receiveInStockHistory.getQualityGrade());
            history.setCustomerOwned(receiveInStockHistory.isCustomerOwned());
            history.setRelatedCustomer(receiveInStockHistory.getCustomer() != null
                    && receiveInStockHistory.getCustomer().getID() > 0 ? receiveInStockHistory.getCustomer()
                    : null);

            Calendar calendar = ABSCalendar.getInstance();
            history.setOutOfStockYear(ABSDateUtils.getYearNumberOfWeek(calendar.getTime()));
            history.setOutOfStockWeek(ABSDateUtils.getWeekNumber(calendar.getTime()));
            history.setOutOfStockDay(ABSDateUtils.fromJavaToABSDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK)));
            history.setRagReason(new RagReason(ragReasonDefaultID));
            history.setSupplier(purchaseOrderLine.getPurchaseOrderHeader().getSupplier());
            history.setReasoncode(new ReasonCode(rcDefaultID));

            long stockDefPerItemID = stockRoomService.createOrGetStockDefinitionPerItem(stockRoomID,
                    receiveInStockHistory.getProduct().getID(),
                    receiveInStockHistory.getSizeDefinition().getID(),
                    receiveInStockHistory.getCustomer().getID(), receiveInStockHistory.isCustomerOwned(),
                    true, (purchaseOrderLine.getPurchaseOrderHeader().getSupplier() == null ? -1
                            : purchaseOrderLine.getPurchaseOrderHeader().getSupplier().getID()));
            long stockResPerGradeID = stockRoomService.createOrGetStockReservationPerGrade(
                    stockDefPerItemID, receiveInStockHistory.getQualityGrade().getID(), true);

            String[] fieldNames = new String[]{"STOCKROOM_ID", "ROWCODE", "LOCATIONCODE"};
            Object[] values = new Object[]{receiveInStockHistory.getStockRoom().getID(),
                    receiveInStockHistory.getRowCode(), receiveInStockHistory.getLocationCode()};

            try {
                srlID = HelperService.getIDByCode("STOCKROOMLOCATION", "STOCKROOMLOCATION_ID",
                        fieldNames.length, fieldNames, values);
            } catch (ExhaustedResultSetException ndfe) {
                throw new ServerArchipelException(res.getString("msgStockRoomLocNotDetermined"), ndfe);
            }

            StockRoomLocation srl = new StockRoomLocation(srlID);
            pdStockRoomLocation.loadInfo(srl);

            long stockQuantityID = HelperService.getIDByCode("STOCKQUANTITY",
                    "STOCKRESERVATIONPERGRADE_ID", "STOCKRESERVATIONPERGRADE_ID",
                    Long.valueOf(stockResPerGradeID), "STOCKROOMLOCATION_ID", Long.valueOf(srlID));

            StockQuantity stockQuantity = new StockQuantity(stockQuantityID);
            stockQuantity.setStockReservationPerGrade(new StockReservationPerGrade(stockResPerGradeID));
            stockQuantity.setStockRoomLocation(new StockRoomLocation(srlID));
            if (stockQuantityID > 0)
                pdStockQuantity.load(stockQuantity);
            // The non-unique stock is clamped at zero. For example, with 3 on the location and an
            // undo of 5, it ends at 0, not -2.
            long qtyNU = stockQuantity.getQtyNonUnique() - quantity;
            stockQuantity.setQtyNonUnique(qtyNU < 0 ? 0 : qtyNU);

            // An ID of zero or less means no row exists yet for this grade and location, so a new
            // one is created with the clamped quantity.
            if (stockQuantityID <= 0)
                pdStockQuantity.create(stockQuantity);
            else
                pdStockQuantity.store(stockQuantity);

            // create stockTransaction
            long transactionTypeID = 102;

            // The quantity is passed negated so the transaction books an outflow. It reuses the
            // same `time` as the out-of-stock date, so both records share one instant.
            long stockTransactionID = stockRoomService.createOrStoreStockTransaction(stockResPerGradeID,
                    rcDefaultID, -quantity, false, transactionTypeID, false, new Date(time),
                    new Timestamp(time), srlID, -1, 0, purchaseOrderLine.getPurchaseOrderHeader()
                            .getPurchaseOrderNumber(),
                    null, 0, 0.0, -1, -1, "");

            // The last argument is 2 for purchase order type 0 and 1 for any other type.
            pdStockTransaction.updateStockTransaction(stockTransactionID, transactionTypeID,
                    stockResPerGradeID, purchaseOrderLine.getPurchaseOrderHeader().getPurchaseOrderNumber(),
                    (purchaseOrderLine.getPurchaseOrderHeader().getPurchaseorderType() == 0
                            ? 2
                            : 1));

            // The remaining quantity is taken before quantityReceived is lowered below, so it
            // reflects the state before the undo. For example, 10 ordered, 10 received and 0
            // cancelled gives 0.
            long mpolRemainingQty = ((long) purchaseOrderLine.getQuantityOrdered()
                    - purchaseOrderLine.getQuantityReceived() - purchaseOrderLine.getQuantityCancelled());
            // The purchase-order link and the received-quantity update are written only for a real
            // line and when a transaction was actually created.
            if (purchaseOrderLine.getID() > -1 && stockTransactionID != -1) {

                stockRoomService.createOrStorePurchaseOrderStockTransaction(stockTransactionID,
                        purchaseOrderLine.getID(), -quantity, supplDelNoteNumber);
                // update MPOL with QuantityReceived
                pdPurchaseOrderLine.updateQuantity(purchaseOrderLine.getID(), "quantityReceived",
                        -quantity);
            }

            StockReservationPerGrade srg = new StockReservationPerGrade(stockResPerGradeID);
            if (srg != null) {
                // update StockValue if it exists
                if (stockRoomService.hasModuleFifoValuation()) {
                    // FIFO value is reduced only for stock that is not customer owned and whose
                    // grade is a new garment.
                    if (!receiveInStockHistory.isCustomerOwned()) {
                        if (receiveInStockHistory.getQualityGrade().isNewGarment())
                            stockRoomService.decreaseStockValueFifo(srg, quantity,
                                    3, null, null, null);
                    }
                }
            }

            // check if StockReservationPerGrade.quantityOrdered is possible
            long m_ToReduce = quantity;
            // When the line was fully received, the ordered quantity on the grade is lowered only
            // by what becomes open again, never below 0. For example, ordered 10, received 12,
            // undo 4 gives 10 - (12 - 4) = 2. With ordered 10, received 10, undo 4, it gives 4.
            // While the line is still open, the full undo quantity is used.
            if (mpolRemainingQty <= 0) {
                m_ToReduce = ((long) purchaseOrderLine.getQuantityOrdered()
                        - (purchaseOrderLine.getQuantityReceived() - quantity));
                if (m_ToReduce < 0)
                    m_ToReduce = 0;
            }
            pdStockReservationPerGrade.updateQtyOrdered(srg.getID(), -(int) m_ToReduce, false);

            // createOutOfStockHistory
            pdOutOfStockHistory.create(history);

            // Transfer lines are adjusted only for purchase order type 1 with the TRANSFERSTOCK
            // module. A header ID of zero or less is resolved from the order's business unit,
            // stockroom and header.
            if (purchaseOrderLine.getPurchaseOrderHeader().getPurchaseorderType() == 1
                    && hasTransferStock) {
                if (stockTransferHeaderID <= 0) {
                    StockTransferHeader sth = pdStockTransferHeader.getStockTransferHeaderForPurchaseOrder(
                            purchaseOrderLine.getPurchaseOrderHeader().getBusinessUnit().getID(),
                            purchaseOrderLine.getPurchaseOrderHeader().getStockRoom().getID(),
                            purchaseOrderLine.getPurchaseOrderHeader().getID());
                    stockTransferHeaderID = sth.getID();
                }
                String fieldNamesSTL[] = new String[]{"STOCKTRANSFERHEADER_ID", "PRODUCT_LINK_ID",
                        "SIZEDEFINITION_LINK_ID", "QUALITYGRADE_ID", "CUSTOMER_LINK_ID", "CUSTOMEROWNED",
                        "UNIQUELYCODED"};
                Object valuesSTL[];
                // A failed line lookup is only logged. The line ID keeps its previous value, so a
                // negative one skips the update below.
                try {
                    if (stockTransferLineID <= 0) {
                        valuesSTL = new Object[]{stockTransferHeaderID, purchaseOrderLine.getProduct().getID(),
                                purchaseOrderLine.getSizeDefinition().getID(),
                                purchaseOrderLine.getQualityGrade().getID(), null, "N",
                                (purchaseOrderLine.isUniqueitem() ? 2l : 0l)};
                        stockTransferLineID = HelperService.getIDByCode("STOCKTRANSFERLINE",
                                "STOCKTRANSFERLINE_ID", fieldNamesSTL.length, fieldNamesSTL, valuesSTL);
                    } else {
                        valuesSTL = new Object[]{stockTransferHeaderID, purchaseOrderLine.getProduct().getID(),
                                purchaseOrderLine.getSizeDefinition().getID(),
                                purchaseOrderLine.getQualityGrade().getID(), null, "N",
                                (purchaseOrderLine.isUniqueitem() ? 0l : 2l)};
                        stockTransferLineID = HelperService.getIDByCode("STOCKTRANSFERLINE",
                                "STOCKTRANSFERLINE_ID", fieldNamesSTL.length, fieldNamesSTL, valuesSTL);
                    }
                } catch (ServerArchipelException sae) {
                    logger.error(
                            "STOCKTRANSFERLINE not found for  stockTransferHeaderID / ProductID / SizeDefinitionID / QualityGrade /  Uniqueitem:"
                                    + stockTransferHeaderID + " / "
                                    + purchaseOrderLine.getProduct().getID() + " / "
                                    + purchaseOrderLine.getSizeDefinition().getID() + " / "
                                    + purchaseOrderLine.getQualityGrade().getID() + " / "
                                    + purchaseOrderLine.isUniqueitem());
                }
            }
            // This update runs whenever a line ID is known, including one passed in by the caller
            // outside the transfer branch above.
            if (stockTransferLineID > 0) {
                pdStockTransferLine.updateQuantityReceivedForSDOPush(stockTransferLineID, -quantity);
                pdStockTransferHeader.updateQuantityReceivedForSDOPush(stockTransferHeaderID);
            }

        }
    }

    /**
     * Outscans a pool unique item coming from scans and counts. It stores the item's new stay,
     * distribution point and finishing method, then creates the delivery scan and the outscan, and
     * reduces on-site inventory.
     */
    public void processOutScanFromScansAndCounts(long uiID, long newFmID, long customerID, Date refDate,
                                                 long dipID, ArrayList scanFlags) throws ServerArchipelException, ScanException {
        UniqueItemPool uniqueItem = loadCurrentUniqueItemInfo(uiID);
        // The GD transaction is created before fillUniqueItem changes the same object, so it sees
        // the item's stay and distribution point as they were before the outscan.
        createGDTransaction(uniqueItem);
        Date currentDate = Date.valueOf(LocalDate.now());
        Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
        fillUniqueItem(newFmID, dipID, uniqueItem, currentDate, timestamp);
        // The item's planned delivery date is cleared here, while the delivery scan below carries
        // refDate.
        uniqueItem.setPlannedDeliveryDate(null);
        // update unique data
        pdUniqueItem.storeInfo(uniqueItem);
        DeliveryScan deliveryScan = new DeliveryScan();
        // Create new DeliveryScan
        fillDeliveryScan(customerID, dipID, uniqueItem, timestamp, deliveryScan);
        deliveryScan.setPlannedDeliveryDate(refDate);
        // A route control is attached only when no plant process is set and scanning is by route.
        // A null result leaves the delivery scan without one.
        if (plantProcess == null && isScanByRoute()) {
            RouteControl routeControl = getRouteControl(customerID, deliveryScan.getDeliveryPointLink().getID(),
                    false);
            if (routeControl != null) {
                deliveryScan.setRouteControl(routeControl);
            }
        }

        pdDeliveryScan.create(deliveryScan);

        // Create new outscan
        Scan scan = uniqueItem.makeScan(getSession().toUserSession(), getTransactionTypeIdForOutscan());
        fillScan(scan, uniqueItem, null, timestamp, customerID, new DistributionPoint(dipID));
        // Flags are updated from the item before they are copied onto the scan, so the scan holds
        // the adjusted set.
        updateFlagsForPoolOutscan(scanFlags, uniqueItem);
        scan.setAllFlags(scanFlags);
        pdScan.create(scan);

        pdUniqueItemLoss.updateReturnedDateForInscan(uniqueItem.getID(), currentDate);

        loadInfosIfDeliveryLabelLayoutAndPrinters(customerID, uniqueItem, currentDate);

        decreaseOnSiteInventory(dipID, uniqueItem, currentDate);

        // Optima history is written only in batch job mode, using the workstation's plant
        // department.
        if (useBatchJob) {
            pdProduct.loadInfo(uniqueItem.getProduct());
            PlantDepartment plantDepartment = new PlantDepartment(
                    getSession().getWorkstation().getPlantDepartment().getID());
            pdPlantDepartment.load(plantDepartment);

            createOptimaHistory(uniqueItem.getProduct(), 1.0, true, plantDepartment);
        }

    }

    /**
     * Outscans a pool unique item within the session's current batch job. With no batch job, it
     * returns without any change.
     */
    public void processOutScanFromOutscanSortBatch(PoolOutScanInfoForOutscanSortBatch poolOutscanInfo,
                                                   ArrayList scanFlags) throws ServerArchipelException, ScanException {

        BatchJob batchJob = getSession().getCurrentBatchJob();
        if (batchJob == null) {
            return;
        } else {
            batchNumber = String.valueOf(batchJob.getBatchNumber());
        }

        BatchJobContent batchJobContent = pdBatchJobContent.getBatchJobContentByBatchJobAndDepartment(
                batchJob.getID(), poolOutscanInfo.getDepartmentID());

        // The planned date starts as the info's delivery date. When the batch job has no content
        // for this department (ID -1), it is replaced by the next route-stop delivery date from
        // today if one exists. Otherwise, the content's own planned date wins.
        Date plannedDeliveryDate = ABSDateUtils.fromLongToDate(poolOutscanInfo.getDeliveryDate());
        if (batchJobContent.getID() == -1) {

            DistributionPoint distributionPoint = new DistributionPoint(
                    poolOutscanInfo.getDistributionPointInfo().getDistributionPointID());
            pdDistributionPoint.loadInfo(distributionPoint);

            Date nextDeliveryDate = contractService.getNextDeliveryDateWithRouteStop(
                    Date.valueOf(LocalDate.now()), poolOutscanInfo.getDistributionPointInfo().getCustomerID(),
                    poolOutscanInfo.getDepartmentID(), 0, true, distributionPoint.getDeliveryPoint().getID()

            );
            if (nextDeliveryDate != null) {
                plannedDeliveryDate = nextDeliveryDate;
            }

        } else {
            plannedDeliveryDate = batchJobContent.getPlannedDeliveryDate();
        }

        UniqueItemPool uniqueItem = loadCurrentUniqueItemInfo(poolOutscanInfo.getUniqueItemID());
        createGDTransaction(uniqueItem);
        Date currentDate = Date.valueOf(LocalDate.now());
        Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
        fillUniqueItem(poolOutscanInfo.getFinishingMethodID(),
                poolOutscanInfo.getDistributionPointInfo().getDistributionPointID(), uniqueItem,
                currentDate, timestamp);
        // The item, the delivery scan, the scan and the batch job content below all get the same
        // planned date and batch number.
        uniqueItem.setPlannedDeliveryDate(plannedDeliveryDate);
        uniqueItem.setBatchNumber(batchNumber);
        // update unique data
        pdUniqueItem.storeInfo(uniqueItem);

        DeliveryScan deliveryScan = new DeliveryScan();
        // Create new DeliveryScan
        fillDeliveryScan(poolOutscanInfo.getDistributionPointInfo().getCustomerID(),
                poolOutscanInfo.getDistributionPointInfo().getDistributionPointID(), uniqueItem, timestamp,
                deliveryScan);
        deliveryScan.setPlannedDeliveryDate(plannedDeliveryDate);
        if (plantProcess == null && isScanByRoute()) {

            RouteControl routeControl = getRouteControl(
                    poolOutscanInfo.getDistributionPointInfo().getCustomerID(),
                    deliveryScan.getDeliveryPointLink().getID(), false);
            if (routeControl != null) {
                deliveryScan.setRouteControl(routeControl);
            }
        }
        deliveryScan.setPlantDepartment(batchJob.getPlantDepartment());
        deliveryScan.setBatchNumber(batchNumber);

        pdDeliveryScan.create(deliveryScan);

        // Create new outscan
        Scan scan = uniqueItem.makeScan(getSession().toUserSession(), getTransactionTypeIdForOutscan());

        fillScan(scan, uniqueItem, null, timestamp,
                poolOutscanInfo.getDistributionPointInfo().getCustomerID(),
                new DistributionPoint(poolOutscanInfo.getDistributionPointInfo().getDistributionPointID()));
        updateFlagsForPoolOutscan(scanFlags, uniqueItem);
        scan.setAllFlags(scanFlags);
        scan.setBatchnumber(batchNumber);
        pdScan.create(scan);

        pdUniqueItemLoss.updateReturnedDateForInscan(uniqueItem.getID(), Date.valueOf(LocalDate.now()));

        decreaseOnSiteInventory(poolOutscanInfo.getDistributionPointInfo().getDistributionPointID(),
                uniqueItem, currentDate);

        pdProduct.loadInfo(uniqueItem.getProduct());
        PlantDepartment plantDepartment = new PlantDepartment(
                getSession().getWorkstation().getPlantDepartment().getID());
        pdPlantDepartment.load(plantDepartment);

        createOptimaHistory(uniqueItem.getProduct(), 1.0, true, plantDepartment);

        // The batch job content is created or updated last, with the same planned date, so it
        // matches the scans written above.
        scanService.createBatchJobContentAndCplFromOutscanSortBatch(batchJobContent,
                poolOutscanInfo.getDepartmentID(), plannedDeliveryDate);

    }

    /**
     * Records a one-piece delivery variation for today at the given distribution point. It has
     * origin 1, is marked unprocessed and not fixed, and leaves rent quantities untouched.
     */
    private void createOrStoreDeliveryVariations(UniqueItemPool uniqueItem, Date currentDate,
                                                 DistributionPoint dip) throws ServerArchipelException {
        DeliveryVariations delVars = new DeliveryVariations(-1L);
        delVars.setDistributionPoint(dip);
        delVars.setProduct(uniqueItem.getProduct());
        delVars.setSizeDefinition(uniqueItem.getSizeDefinition());
        delVars.setFinishingMethod(uniqueItem.getFinishingMethod());
        delVars.setDeliveryDate(currentDate);
        delVars.setAmount(1);
        delVars.setFixedAmount(false);
        delVars.setProcessed(false);
        delVars.setOrigin(1);
        delVars.setUpdateRentQty(false);
        pdDeliveryVariations.createOrStoreDV(delVars, true);
    }

    /**
     * A null current item after a reconnect raises the rescan message with the server host and
     * port. Any other null or non-pool item raises the not-a-pool-item message.
     */
    private UniqueItemPool loadCurrentUniqueItemInfo(long uiID)
            throws ScanException, ServerArchipelException {
        UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);
        if (currentUniqueItem == null && getSession().isReconnected())
            throw new ScanException(
                    res.getString("msgReconnectedTo") + " " + appServerConfig.getHostNameUpperCase() + ":"
                            + appServerConfig.getPortNumber() + ". " + res.getString("msgScanAgain"));
        if (!(currentUniqueItem instanceof UniqueItemPool)) {
            throw new ScanException(res.getString("msgUnique_item_is_not"));
        }
        UniqueItemPool uniqueItem = (UniqueItemPool) currentUniqueItem;
        pdUniqueItem.loadInfo(uniqueItem);
        return uniqueItem;
    }

    /**
     * Sets the outscan state on the item in memory. Nothing is stored here except the unrelated
     * loan.
     */
    private void fillUniqueItem(long newFmID, long dipID, UniqueItemPool uniqueItem, Date currentDate,
                                Timestamp timestamp) throws ServerArchipelException {
        uniqueItem.setLastOutScanDate(timestamp);
        uniqueItem.setLastScanDate(timestamp);
        uniqueItem.setActiveStockLocation(null);
        // The previous stay must be saved before the stay is replaced on the next lines.
        uniqueItem.setPrevStay(uniqueItem.getStay());
        uniqueItem.setStayChangeDate(timestamp);
        long stayID = getStayIdForOutscanGarment();
        uniqueItem.setStay(new Stay(stayID));
        // This is called after the new stay is set and receives the same stay ID.
        setTotalWashesAndPutFlagIfNeeded(currentDate, uniqueItem, stayID);
        uniqueItem.setDeliveryFromStock(false);
        // The last distribution point link takes the old distribution point's ID before it is
        // overwritten with dipID. An item without one keeps its previous link.
        if (uniqueItem.getDistributionPoint() != null) {
            uniqueItem
                    .setLastDistributionPointLink(new DistributionPointLink(uniqueItem.getDistributionPoint().getID()));
        }
        uniqueItem.setDistributionPoint(new DistributionPoint(dipID));
        uniqueItem.setFinishingMethod(new FinishingMethod(newFmID));
        // An open unrelated loan counts this outscan as one more returned piece, dated today, and
        // is then detached from the item.
        if (uniqueItem.getUnrelatedLoan() != null) {
            UnrelatedLoan unrelatedLoan = uniqueItem.getUnrelatedLoan();
            pdUnrelatedLoan.loadInfo(unrelatedLoan);
            unrelatedLoan.setReturnedQty(1 + unrelatedLoan.getReturnedQty());
            unrelatedLoan.setReturnDate(currentDate);
            pdUnrelatedLoan.storeInfo(unrelatedLoan);
            uniqueItem.setUnrelatedLoan(null);
        }
    }

    private void fillDeliveryScan(long customerID, long delPointID, UniqueItemPool uniqueItem, Timestamp now,
                                  DeliveryScan deliveryScan) throws ServerArchipelException {
        deliveryScan.setBusinessUnit(getSession().getCurrentBusinessUnit());
        // The internal processing business unit is set only when internal calculation is on;
        // otherwise it is left as it was.
        if (hasInternalCalc) {
            deliveryScan.setInternalProcessingBU(getSession().getCurrentBusinessUnit());
        }
        deliveryScan.setTimestamp(now);
        deliveryScan.setScanTimeStamp(now);
        deliveryScan.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));
        deliveryScan.setCustomerLink(new CustomerLink(customerID));
        deliveryScan.setWearerEmploymentLink(null);
        DistributionPoint distrPoint = new DistributionPoint(delPointID);
        // The distribution point is loaded so its delivery point ID can be copied onto the scan.
        pdDistributionPoint.load(distrPoint);
        deliveryScan.setDistributionPointLink(new DistributionPointLink(delPointID));
        deliveryScan.setDeliveryPointLink(new DeliveryPointLink(distrPoint.getDeliveryPoint().getID()));
        deliveryScan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
        deliveryScan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
        deliveryScan.setFinishingMethod(new FinishingMethod(uniqueItem.getFinishingMethod().getID()));
        deliveryScan.setPackingNote(null);
        deliveryScan.setFromStock(uniqueItem.isDeliveryFromStock());
        // A previous stay is recorded only when the item does not come from stock.
        deliveryScan.setPreviousStay(uniqueItem.isDeliveryFromStock() ? null : uniqueItem.getStay());

        deliveryScan.setReasonCode(null);
        deliveryScan.setPlantDepartment(getSession().getWorkstation().getPlantDepartment());
        deliveryScan.setChargeWashing(true);
        deliveryScan.setOutScanNoDelivery(0);
    }

    public RouteControl getRouteControl(long customerID, long delPointID, boolean onlyRoute) throws ServerArchipelException {
        DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
        Route outgoingRoute = null;
        RouteControl routeControl = null;
        // The search starts today; each pass asks for the next delivery date from routeDate and,
        // when no route stop falls on it, moves one day on, so the loop ends after 365 tries even
        // if no stop is ever found.
        Date routeDate = Date.valueOf(LocalDate.now());
        try {
            DeliveryPoint delPoint = new DeliveryPoint(delPointID);
            // When no route stops exist for this customer and delivery point at the plant, the
            // search loop is skipped and the method returns null; the plant comes from
            // plantProcess when it is set, otherwise from the session's current business unit.
            boolean hasStops = pdRouteStop.getNoOfRouteStopsForCustomer(customerID, delPoint.getID(),
                    plantProcess == null ? getSession().getCurrentBusinessUnit().getPlant().getID() : plantProcess.getPlant().getID()) != 0;
            // look up to a year ahead for the next delivery date with a route stop
            for (int count = 0; hasStops && count < 365 && outgoingRoute == null; count++) {
                routeDate = deliverySchemeProcedures.getNextDeliveryDate(routeDate, customerID, -1L,
                        2, false, false);
                RouteStop routeStop = deliverySchemeProcedures.getRouteStopForCustomer(routeDate, customerID,
                        delPoint.getID(), plantProcess == null ? null : plantProcess.getPlant(), 0L);
                if (routeStop != null) {
                    outgoingRoute = routeStop.getRoute();
                    List<RouteStop> rs = new ArrayList<RouteStop>();
                    rs.add(routeStop);
                    // The returned route carries only the one stop found for this customer,
                    // replacing any stop list it had.
                    outgoingRoute.setAllRouteStops(rs);
                } else {
                    routeDate = ABSDateUtils.getDatePlusDays(routeDate, 1);
                }
            }
            if (outgoingRoute != null) {
                // With onlyRoute a bare RouteControl wrapping the route is returned and no stored
                // route control is read; otherwise the stored one for the route and found date is
                // returned, which may be null.
                if (onlyRoute) {
                    routeControl = new RouteControl();
                    routeControl.setRoute(outgoingRoute);
                } else {
                    routeControl = pdRouteControl.getRouteControlForRouteAndDate(outgoingRoute.getID(), routeDate);
                }

            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        return routeControl;
    }


    private void createGDTransaction(UniqueItemPool uniqueItem) throws ServerArchipelException {
        DistributionPoint dp = uniqueItem.getDistributionPoint();

         // A dispenser transaction is written only for items with no related customer whose
         // distribution point is known, and only when the customer's dispenser for that delivery
         // point is a general pool dispenser and its interface is not 6.
         if (uniqueItem.getRelatedCustomer() == null && dp != null) {

            pdDistributionPoint.loadRelatedInfo(dp);
                 GarmentDispenser gd = pdGarmentDispenser.getGarmentDispenserForDeliveryPoint(dp.getDepartment().getCustomer().getID(), dp.getDeliveryPoint().getID());
                 if (gd != null && pdCustomerGarmentDispenser.isGeneralPoolCustomerGarmentDispenser(dp.getDepartment().getCustomer().getID(), gd.getInterfaceI(), gd.getSequenceNumber())) {
                     CustomerGarmentDispenser cgd = pdCustomerGarmentDispenser.load(dp.getDepartment().getCustomer().getID(), gd.getInterfaceI(), gd.getSequenceNumber());
                     if (cgd.getInterfaceI() != 6) {

                         long gdTransactionStatusID = appServerCache.getStatusID("GD", "10", getSession().getLocale());
                         Timestamp now = Timestamp.valueOf(LocalDateTime.now());
                         GDTransaction gdTransaction = new GDTransaction();
                         gdTransaction.setCustomer(dp.getDepartment().getCustomer());
                         gdTransaction.setGdTransactionType(21);
                         gdTransaction.setCreationDate(now);
                         gdTransaction.setStatus(new Status(gdTransactionStatusID));
                         gdTransaction.setGarmentDispenserCode(gd.getCode());
                         gdTransaction.setPrimaryID(uniqueItem.getPrimaryID());
                         // With no earlier out-scan the last issue date falls back to today.
                         gdTransaction.setLastIssueDate(uniqueItem.getLastOutScanDate() == null ?
                                 ABSDateUtils.fromTimestampToDate(now) : ABSDateUtils.fromTimestampToDate(uniqueItem.getLastOutScanDate()));
                         gdTransaction.setProductCode(uniqueItem.getProduct().getCode());
                         gdTransaction.setSizeCode(uniqueItem.getSizeDefinition().getCode());
                         gdTransaction.setNumberOfWashings(0L);
                         gdTransaction.setBusinessUnit(uniqueItem.getBusinessUnit());
                         gdTransaction.setChangesPerWeek(0);
                         gdTransaction.setPersonalizedItem(false);
                         gdTransaction.setCredit(0);
                         gdTransaction.setCustomerOwned(false);

                         pdGDTransaction.create(gdTransaction);
                    }
                }
        }
    }

    private void loadInfosIfDeliveryLabelLayoutAndPrinters(long customerID, UniqueItemPool uniqueItem, Date currentDate) throws ServerArchipelException {
        ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(currentDate, customerID,
                uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(),
                uniqueItem.getFinishingMethod().getID(), -1/*garmentDispenserID*/, false/*onlyPool*/, true/*Fast*/);
        // Delivery label data is loaded only for pool items of type 3 whose product list entry has
        // a delivery label layout and when the workstation has at least one label printer.
        if (uniqueItem.getPoolItem() == 3 && plpc != null && plpc.getDeliveryLabelLayout() != null
                && getSession().getWorkstation().getWorkstationLabelPrinters() != null
                && !getSession().getWorkstation().getWorkstationLabelPrinters().isEmpty()) {
            try {
                long labelLayoutID = -1;
                if (plpc.getDeliveryLabelLayout() != null)
                    labelLayoutID = plpc.getDeliveryLabelLayout().getID();
                long labelPrinterID = scanService.getConfiguredLabelPrinterID(labelLayoutID);
                // The related customer and the item's finishing method, delivery point, product
                // and plant are loaded only when a printer is configured for the layout; failures
                // are passed to the exception handler and not rethrown.
                if (labelPrinterID != -1 && labelLayoutID != -1) {
                    uniqueItem.setRelatedCustomer(new Customer(customerID));
                    pdCustomer.loadInfo(uniqueItem.getRelatedCustomer());
                    pdFinishingMethod.loadInfo(uniqueItem.getFinishingMethod());
                    pdDeliveryPoint.loadInfo(uniqueItem.getDistributionPoint().getDeliveryPoint());
                    pdProduct.load(uniqueItem.getProduct());

                    if (uniqueItem.getBusinessUnit().getPlant() != null)
                        pdPlant.loadInfo(uniqueItem.getBusinessUnit().getPlant());
                }

            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    private void decreaseOnSiteInventory(long delPointID, UniqueItemPool uniqueItem, Date currentDate) throws ServerArchipelException {

        // Inventory is only adjusted when the item's stay did not change since the previous scan
        // and it has a last distribution point; the customer is the one owning that last point,
        // not the delivery point now scanned.
        if (uniqueItem.getPrevStay().getID() == uniqueItem.getStay().getID() && uniqueItem.getLastDistributionPointLink() != null) {

            DistributionPoint dip = new DistributionPoint(uniqueItem.getLastDistributionPointLink().getID());
            Customer cust = new Customer(pdDistributionPoint.getCustomerOfDistributionPoint(dip.getID()));
            // The on-site inventory record is written only when the plant has
            // RECORDONSITEINVENTORY switched on.
            if (systemSettingsAndModulesMgr.getBooleanSettingValue(getSession().getCurrentBusinessUnit().getPlant(),
                    "RECORDONSITEINVENTORY")) {
                pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(currentDate,
                        cust.getID(), dip.getID(),
                        uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(),
                        uniqueItem.getFinishingMethod().getID(),
                        5, null,-1);
            }
            //delivery variation delayed even exchange if items are delivered on an different onsite
            ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(currentDate,
                    cust.getID(),
                    uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(),
                    uniqueItem.getFinishingMethod().getID(),
                    -1/*garmentDispenserID*/, false/*onlyPool*/, true/*Fast*/);
            // A delivery variation is stored only when delayed even exchange is set for the
            // product and the item now goes to a different distribution point than last time.
            if (plpc != null && plpc.getDelayedEvenExchange() > 0 && delPointID != uniqueItem.getLastDistributionPointLink().getID()) {
                //create line in DeliveryVariation
                createOrStoreDeliveryVariations(uniqueItem, currentDate, dip);
            }
        }
    }

    public ArrayList<IPrintQueue> issueItemsForBundleSortScan(int qty, String primaryID, long productID, long sizeID,
                                                              int poolType, long customerID,
                                                              int qualityGradeType, long reasonCodeID,
                                                              boolean printLabels, long bundleSortBoxID
    ) throws ServerArchipelException {
        ArrayList<IPrintQueue> labelsForPrinting = new ArrayList<IPrintQueue>(qty);
        //create records in uniqueItemPool
        ArrayList<UniqueItemPool> itemsToIssue = new ArrayList<UniqueItemPool>(qty);
        // Without a primary ID, qty new ID codes are generated and qty items issued; with a
        // primary ID exactly one item is issued and qty is ignored.
        if (primaryID == null) {
            for (int i = 1; i <= qty; i++) {
                String idCode = scanService.generateIdCode(1);
                UniqueItemPool ui = new UniqueItemPool(-1L);
                ui.setPrimaryID(idCode);
                itemsToIssue.add(ui);
            }
        } else {
            UniqueItemPool ui = new UniqueItemPool(-1L);
            ui.setPrimaryID(primaryID);
            itemsToIssue.add(ui);
        }
        BusinessUnit bu = getSession().getCurrentBusinessUnit();
        Timestamp todayTimestamp = Timestamp.valueOf(LocalDateTime.now());
        Date todayDate = Date.valueOf(LocalDate.now());
        // Every issued item gets the same status, stay and timestamps, fetched once before the
        // loop.
        Status statusInCirc = new Status(appServerCache.getStatusID("UI", "20", getSession().getLocale()));
        Stay stayBundleScan = new Stay(appServerCache.getStayID(1, 39, getSession().getLocale()));
        for (UniqueItemPool uniqueItem : itemsToIssue) {
            uniqueItem.setBusinessUnit(bu);
            // The primary ID is copied into the secondary ID only when the business unit is set up
            // to do so for this code.
            if (this.scanService.isAssignIDCodeToSecondary(uniqueItem.getBusinessUnit().getID(),
                    1, uniqueItem.getPrimaryID())) {
                uniqueItem.setSecondaryID(uniqueItem.getPrimaryID());
            }
            uniqueItem.setIdCodeSequenceNumber(1);
            uniqueItem.setStatus(statusInCirc);
            uniqueItem.setStatusChangeDate(todayTimestamp);
            uniqueItem.setStay(stayBundleScan);
            uniqueItem.setStayChangeDate(todayTimestamp);
            uniqueItem.setLastScanDate(todayTimestamp);
            uniqueItem.setItemInfoUpdateDate(todayDate);
            uniqueItem.setProduct(new Product(productID));
            uniqueItem.setSizeDefinition(new SizeDefinition(sizeID));
            uniqueItem.setFinishingMethod(null);
            uniqueItem.setPoolItem(1);
            if (qualityGradeType != 0) {
                uniqueItem.setWashesTotal(5);
            }
            // Pool type 2 marks the item as customer owned; a related customer is set only for
            // non-zero pool types with a positive customer ID.
            uniqueItem.setCustomerOwned(poolType == 2);
            if (poolType != 0 && customerID > 0) uniqueItem.setRelatedCustomer(new Customer(customerID));
            uniqueItem.setDeliveryFromStock(false);
            uniqueItem.setStartRentFrom(1);

            //create records in UniqueItemFixedInfo
            UniqueItemFixedInfo uniqueItemFixedInfo = new UniqueItemFixedInfo();
            uniqueItemFixedInfo.setPurchaseDate(todayDate);
            uniqueItemFixedInfo.setFirstIssueDate(todayDate);
            uniqueItemFixedInfo.setLastIssueDate(todayDate);
            uniqueItemFixedInfo.setNumberOfIssues(1);
            uniqueItemFixedInfo.setEndDateFullRent(ABSDateUtils.getABSMaxDate());
            uniqueItemFixedInfo.setQualityGrade(new QualityGrade(pdQualityGrade.getQualityGradeForConversion(qualityGradeType == 0)));
            Supplier supplier;
            if (hasAdvancedPurchasing()) {
                supplier = this.stockRoomService.getProductDefaultSupplierForAdvancePurchasing(getSession().getCurrentBusinessUnit().getID());
            } else {
                supplier = pdProduct.getSupplierInfo(productID);
            }
            uniqueItemFixedInfo.setSupplier(supplier);
            uniqueItemFixedInfo.setCurrency(supplier.getCurrency());
            uniqueItemFixedInfo.setReasonCode(new ReasonCode(reasonCodeID));
            uniqueItem.setUniqueItemFixedInfo(uniqueItemFixedInfo);
            //Complete creation record uniqueItem
            long newID = pdUniqueItem.create(uniqueItem);
            // The secondary ID is stored only after create returns the new item ID, and only when
            // it is neither null nor empty.
            if ((uniqueItem.getSecondaryID() != null) && (!"".equals(uniqueItem.getSecondaryID()))) {
                pdUniqueItem.addSecondaryID(newID, uniqueItem.getSecondaryID(),
                        uniqueItem.getPrimaryID(), uniqueItem.getBusinessUnit().getID());
            }
            //create Scan record
            Scan scan = uniqueItem.makeScan(getSession().toUserSession(), 37L);
            pdScan.create(scan);

            //create IssueHistory record

            IssueHistory issueHistory = uniqueItem.makeIssueHistory(getSession().toUserSession(),
                    todayDate, uniqueItemFixedInfo.getQualityGrade().getID(), uniqueItem.getRelatedCustomer() == null);
            issueHistory.setFromNonUniqueStock(false);
            // Pool type 1 leaves the issue open (status 0) unless the customer's chargeprecharges
            // column is "N"; other pool types are always issued with status 1.
            if (poolType != 1) {
                issueHistory.setIssueStatus(1);
            } else {
                Object customerChargePreCharges = pdCustomer.selectOneColumnGeneric("SELECT chargeprecharges FROM CUSTOMER WHERE CUSTOMER_ID = " + customerID);
                if ("N".equals(customerChargePreCharges)) {
                    issueHistory.setIssueStatus(1);
                } else {
                    issueHistory.setIssueStatus(0);
                }
            }
            // The invoiced business unit is looked up only for open issues that have a customer.
            if (issueHistory.getIssueStatus() == 0 &&
                    issueHistory.getCustomer() != null) {
                issueHistory.setInvoicedBusinessUnit(this.pdProduct.getInvoiceBusinessUnit(
                        issueHistory.getCustomer().getID(), issueHistory.getProduct().getID(),
                        true, false));
            }
            pdIssueHistory.create(issueHistory);

            //create GDTransaction record
            if (poolType > 0 && customerID > 0) {
                GDTransaction gdtCheck = pdGDTransaction.loadCodesForGDTransaction(customerID,
                        productID, sizeID, uniqueItemFixedInfo.getQualityGrade().getID());
                if (gdtCheck != null) {
                    String gdCode = pdGarmentDispenser.getFirstGarmentDispenserCode(customerID, -1, -1, true);
                    if (gdCode == null) {
                        ABSResourceBundle res = ABSResourceBundle.getBundle("GarmentDispenser_Res");
                        ExceptionHandlerServer.addToLog(res.getString("msgNoGarmentDispenser") + " " + gdtCheck.getCustomer().getNumber());
                    } else {
                        GDTransaction gdTransaction = this.contractService.createGDTransaction(20,
                                new Customer(customerID), gdtCheck.getProductCode(), gdtCheck.getSizeCode(), null, null);
                        gdTransaction.setBusinessUnit(uniqueItem.getBusinessUnit());
                        gdTransaction.setGarmentDispenserCode(gdCode);
                        gdTransaction.setPrimaryID(uniqueItem.getPrimaryID());
                        gdTransaction.setSecondaryID(uniqueItem.getSecondaryID());
                        gdTransaction.setLastIssueDate(uniqueItemFixedInfo.getLastIssueDate());
                        gdTransaction.setGradeCode(gdtCheck.getGradeCode());
                        gdTransaction.setNumberOfWashings(uniqueItem.getWashesTotal());
                        gdTransaction.setCustomerOwned(uniqueItem.isCustomerOwned());
                        pdGDTransaction.create(gdTransaction);
                    }
                }
            }
            this.pdBundleSortBox.getBundleSortBoxForScan(uniqueItem, bundleSortBoxID);
            if (printLabels) {
                long codeLabelLayoutID = -1;
                long codeLabelPrinterID = -1;
                // The label layout ID falls back to -1 when the business unit has none, and a
                // printer is only looked up for a positive layout ID.
                codeLabelLayoutID = ABSNumberUtils.toInt(pdCustomer.selectOneColumnGeneric("SELECT bundlesortlabellayout_id FROM BUSINESSUNIT WHERE BUSINESSUNIT_ID = " + getSession().getCurrentBusinessUnit().getID()), -1);
                if (codeLabelLayoutID > 0) {
                    codeLabelPrinterID = this.scanService.getConfiguredLabelPrinterID(codeLabelLayoutID);
                }
                if (codeLabelPrinterID != -1 && codeLabelLayoutID != -1) {
                    // A failed print queue record is only logged, so one bad label does not stop
                    // the remaining items from being issued.
                    try {
                        IPrintQueue printQueue = this.applicationAccessService.createPrinterQueueRecord(uniqueItem,
                                1, codeLabelPrinterID, codeLabelLayoutID,
                                1, todayDate, 0, false);
                        labelsForPrinting.add(printQueue);
                    } catch (Exception e) {
                        ExceptionHandlerServer.handleWithLogOnly(e, res.getString("msgError"));
                    }
                }
            }
        }
        return labelsForPrinting;
    }

    public ArrayList<String> createBundles(String idCode,boolean generate, int nrBundles, long customerID, long productID, long sizeID,
                                           long finishingMethodID, int qty, int maxQty, ArrayList<BundleSortBoxContents> bsbcList) throws ServerArchipelException {
        // The same UniqueBundle object is reused, so after generating several bundles it holds the
        // last primary ID and ID.
        ArrayList<String> bundles = new ArrayList<String>(nrBundles);
        UniqueBundle ub = new UniqueBundle();
        ub.setBusinessUnit(getSession().getCurrentBusinessUnit());
        ub.setCreationDate(Date.valueOf(LocalDate.now()));
        if (customerID > 0) {
            ub.setCustomer(new Customer(customerID));
        }
        ub.setStatus(new Status(appServerCache.getStatusID("BN", "10", getSession().getLocale())));
        ub.setStay(new Stay(appServerCache.getStayID(4, 10, getSession().getLocale())));
        ub.setProduct(new Product(productID));
        ub.setSizeDefinition(new SizeDefinition(sizeID));
        // Bundles built from sort box contents have contents type "U", no finishing method and a
        // maximum quantity; other bundles are "N".
        ub.setFinishingMethod((bsbcList != null) ? null : new FinishingMethod(finishingMethodID));
        ub.setContentsType((bsbcList != null) ? "U" : "N");
        ub.setQuantity(qty);
        if (bsbcList != null) {
            ub.setMaxQuantity(maxQty);
        }
        
        // With generate false only the given ID code is stored and nrBundles is ignored.
        if (!generate)  {
        	ub.setPrimaryID(idCode);
        	this.pdUniqueBundle.create(ub);
        	bundles.add(idCode);
        }else {
	        for (int i = 1; i <= nrBundles; i++) {
	            idCode = scanService.generateIdCode(4);
	            ub.setPrimaryID(idCode);
	            this.pdUniqueBundle.create(ub);
	            bundles.add(idCode);
	        }
        }
        if (bsbcList != null) {
            long bsbID = 0;
            // Every sort box item is linked to the last bundle created, and the box whose ID comes
            // from the first content entry is removed; with an empty list remove is called with 0.
            for (BundleSortBoxContents bsbc : bsbcList) {
                UniqueBundleItemLink ubil = new UniqueBundleItemLink();
                ubil.setUniqueBundle(ub);
                ubil.setBundleScanDate(bsbc.getTimestamp());
                ubil.setUniqueItem(bsbc.getUniqueitem());
                this.pdUniqueBundleItemLink.create(ubil);
                this.pdUniqueBundleItemLink.updateUniqueItem(bsbc.getUniqueitem().getID(), ub.getID());
                if (bsbID == 0) {
                    bsbID = bsbc.getID();
                }
            }
            this.pdBundleSortBox.remove(bsbID);
        }
        return bundles;
    }

    private boolean hasAdvancedPurchasing() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.ADVANCEDPURCHASING);
    }

    /**
     * This method is used to process the pool outscan from Cleanroom Batches (CRB).
     * @param cleanroombatchNumber cleanroom batch order
     * @param cleanroomBatchId cleanroom batch ID
     * @param uiID unique item ID number
     * @param customerID customer ID
     * @param depID department ID
     * @param dipID distribution point ID
     * @param scanFlags flag list for the outscan
     * @throws ScanException in case of any functional lock
     * @throws ServerArchipelException in case of any database problem
     */
    public void processPoolOutscanFromCleanroomBatch(String cleanroombatchNumber, long cleanroomBatchId, long uiID,
                                                     long customerID, long depID, long dipID, ArrayList scanFlags,
                                                     String customerContainer, double productWeight,
                                                     boolean updateCleanroomBatchStatus)
            throws ScanException, ServerArchipelException {
        // One timestamp is shared by the scan and the delivery scan, so both records carry the
        // same moment.
        Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
        UniqueItemPool uniqueItem = updateUniqueItemForPoolOutscan(cleanroombatchNumber, uiID, dipID);
        updateFlagsForPoolOutscan(scanFlags, uniqueItem);
        // Item and flags are stored before the scan is created, so the scan is built from the
        // updated item.
        pdUniqueItem.storeInfo(uniqueItem);

        Scan scan = createScan(uniqueItem, timestamp, dipID, customerID, scanFlags, cleanroombatchNumber);

        List<CleanroomBatchContent> crbc = getCleanroomBatchContentRecords(uniqueItem, cleanroomBatchId);
        CleanroomBatchCustomer crbcust = getCleanroombatchCustomerForProcessPoolOutscan(cleanroomBatchId, uniqueItem,
            dipID, customerContainer, depID, customerID);
        // cleanroom batch content
        if (crbc.isEmpty()) {
            createCleanroombatchContentForPoolOutscan(crbcust, uniqueItem, cleanroomBatchId, scan,
                    customerContainer, productWeight);
        } else {
            CleanroomBatchContent cleanroomBatchContent = crbc.get(0);
            updateCleanroomBatchContentOutscanColumn(scan, cleanroomBatchContent);
        }

        if (updateCleanroomBatchStatus) {
            updateCleanroomBatchStatus(cleanroomBatchId);
        }

        // The delivery scan comes last because it needs the batch customer record for its planned
        // delivery date and route.
        createDeliveryScan(uniqueItem, timestamp, dipID, customerID, crbcust, cleanroombatchNumber);
    }

    /**
     * Collects flag information and stores flags.
     * @param scanFlags list of flags to add
     * @param uniqueItem uniqueitem to update
     * @throws ServerArchipelException in case of any database problem
     */
    public void updateFlagsForPoolOutscan(ArrayList scanFlags, UniqueItemPool uniqueItem)
        throws ServerArchipelException {
        getFlagsForMultipleDialogs();
        updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("OutScan"));
        // Store the flags belonging to a uniqueitem
        pdUniqueItemFlag.storeAll(uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags());
    }

    /**
     * This method is used to create a delivery scan.
     * @param uniqueItem uniqueitem to scan
     * @param timestamp the current point in time
     * @param customerID customer ID
     * @param dipID distribution point ID
     * @param cleanroomBatchCustomer cleanroombatch - customer record
     * @throws ServerArchipelException in case of any database problem
     */
    public void createDeliveryScan(UniqueItemPool uniqueItem, Timestamp timestamp, long dipID, long customerID,
                                   CleanroomBatchCustomer cleanroomBatchCustomer, String cleanroombatchNumber)
            throws ServerArchipelException {
        DeliveryScan deliveryScan = new DeliveryScan();
        deliveryScan.setBusinessUnit(getSession().getCurrentBusinessUnit());
        boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
        if (hasInternalCalc) {
            deliveryScan.setInternalProcessingBU(getSession().getCurrentBusinessUnit());
        }
        deliveryScan.setTimestamp(timestamp);
        deliveryScan.setScanTimeStamp(timestamp);
        deliveryScan.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));
        deliveryScan.setCustomerLink(new CustomerLink(customerID));
        deliveryScan.setWearerEmploymentLink(null);
        DistributionPoint distrPoint = new DistributionPoint(dipID);
        pdDistributionPoint.load(distrPoint);
        deliveryScan.setDistributionPointLink(new DistributionPointLink(dipID));
        deliveryScan.setDeliveryPointLink(new DeliveryPointLink(distrPoint.getDeliveryPoint().getID()));
        deliveryScan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
        deliveryScan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
        deliveryScan.setFinishingMethod(new FinishingMethod(uniqueItem.getFinishingMethod().getID()));
        deliveryScan.setPackingNote(null);
        deliveryScan.setFromStock(uniqueItem.isDeliveryFromStock());
        // An item delivered from stock gets no previous stay.
        deliveryScan.setPreviousStay(uniqueItem.isDeliveryFromStock() ? null : uniqueItem.getStay());
        deliveryScan.setReasonCode(null);
        deliveryScan.setPlantDepartment(getSession().getWorkstation().getPlantDepartment());
        deliveryScan.setScanStation(getSession().getWorkstation().getCode());
        deliveryScan.setChargeWashing(true);
        deliveryScan.setOutScanNoDelivery(0);
        deliveryScan.setBatchNumber(cleanroombatchNumber);

        // The batch customer record must not be null;
        // getCleanroombatchCustomerForProcessPoolOutscan always returns or creates one.
        Date deliveryDate = cleanroomBatchCustomer.getDeliveryDate();
        deliveryScan.setPlannedDeliveryDate(deliveryDate);
        // Route-based scanning is checked only when no plant process is set; with a plant process
        // the route control is never filled.
        boolean scanByRoute = plantProcess == null ? isScanByRoute() : false;
        if (scanByRoute) {
            Route outgoingRoute = cleanroomBatchCustomer.getDeliveryRoute();
            if (outgoingRoute != null) {
                deliveryScan.setRouteControl(pdRouteControl.getRouteControlForRouteAndDate(
                        outgoingRoute.getID(), deliveryDate));
            }
        }
        pdDeliveryScan.create(deliveryScan);
    }

    /**
     * Creates a scan record.
     * @param uniqueItem uniqueitem to scan
     * @param timestamp the current point in time
     * @param customerID customer ID
     * @param dipID distribution point ID
     * @param scanFlags list of flags to add
     * @param cleanroombatchNumber cleanroom batch order
     * @return generated Scan record
     * @throws ServerArchipelException in case of any database problem
     */
    public Scan createScan(UniqueItemPool uniqueItem, Timestamp timestamp, long dipID, long customerID,
                           ArrayList scanFlags, String cleanroombatchNumber) throws ServerArchipelException {
        long transactionTypeID = getTransactionTypeIdForOutscan();
        Scan scan = uniqueItem.makeScan(getSession().toUserSession(), transactionTypeID);
        fillScan(scan, uniqueItem, null, timestamp, customerID, new DistributionPoint(dipID));
        scan.setAllFlags(scanFlags);
        scan.setBatchnumber(cleanroombatchNumber);
        pdScan.create(scan);
        return scan;
    }

    public long getTransactionTypeIdForOutscan() {
        return 2;
    }

    /**
     * Creates a cleanroom batch content record for the uniqueitem.
     * @param cbCust cleanroom batch customer record for the garment
     * @param uniqueItem uniqueitem to scan
     * @param cleanroomBatchId cleanroom batch ID
     * @param scan scan record to link to the cleanroom batch content
     * @throws ServerArchipelException in case of any database problem
     */
    public void createCleanroombatchContentForPoolOutscan(CleanroomBatchCustomer cbCust, UniqueItemPool uniqueItem,
                                                          long cleanroomBatchId, Scan scan, String customerContainer,
                                                          double productWeight)
            throws ServerArchipelException {
        // cleanroombatch content
        CleanroomBatch cb = new CleanroomBatch(cleanroomBatchId);
        CleanroomBatchContent cleanroomBatchContent =  new CleanroomBatchContent();
        cleanroomBatchContent.setCleanroomBatch(cb);
        cleanroomBatchContent.setUniqueItem(uniqueItem);
        cleanroomBatchContent.setScanningWorkstation(getSession().getWorkstation());
        cleanroomBatchContent.setInscanRecord(null);
        cleanroomBatchContent.setOutscanRecord(scan);
        cleanroomBatchContent.setProductWeight(productWeight);
        cleanroomBatchContent.setCleanroomBatchCustomer(cbCust);
        cleanroomBatchContent.setCustomerContainer(customerContainer);
        pdCleanroomBatchContent.create(cleanroomBatchContent);
    }

    /**
     * Updates the cleanroom batch status.
     * @param cleanroomBatchID cleanroom batch ID
     * @throws ServerArchipelException in case of any database problem
     */
    public void updateCleanroomBatchStatus(long cleanroomBatchID) throws ServerArchipelException {
        CleanroomBatch cb = new CleanroomBatch(cleanroomBatchID);
        cb.setBatchStatus(8);
        pdCleanroomBatch.changeCleanroomBatchStatus(cb);
    }

    /**
     * Fetch the cleanroom batch - customer record related to the uniqueitem scanned.
     * @param cleanroomBatchId cleanroom batch ID
     * @param uniqueItem uniqueitem to scan
     * @param dipID distribution point ID
     * @throws ServerArchipelException in case of any database problem
     */
    public CleanroomBatchCustomer getCleanroombatchCustomerForProcessPoolOutscan(
            long cleanroomBatchId, UniqueItemPool uniqueItem, long dipID, String container, long depId, long customerId)
            throws ServerArchipelException {
        // step 1: try to fetch a batch customer record based on all information known
        CleanroomBatchCustomer cleanroomBatchCustomer =
                pdCleanroomBatchCust.getCleanroombatchCustomerForPoolItem(cleanroomBatchId,
                        dipID, uniqueItem.getProduct().getID(), uniqueItem.getFinishingMethod().getID(),
                        uniqueItem.getSizeDefinition().getID(), container);
        // step 2: if not found => fetch all batch customer records for cleanroombatch and distribution point
        //         choose the record with the earliest delivery date
        if (cleanroomBatchCustomer == null) {
            List<CleanroomBatchCustomer> cleanroomBatchCustomerList =
                    getAllCleanroomBatchCustomersForCleanroomBatchAndDistributionPoint(cleanroomBatchId, dipID);

            if (cleanroomBatchCustomerList != null && !cleanroomBatchCustomerList.isEmpty()) {
                // The earliest delivery date wins, so the item goes with the first planned
                // delivery for this distribution point.
                cleanroomBatchCustomer = getCleanroombatchCustomerFromListWithClosestDeliveryDate(cleanroomBatchCustomerList);
            }
        }
        // step 3: if not found => get delivery route and delivery date info for customer-distribution point
        //         create cleanroombatchcustomer record and link with cleanroombatch
        if (cleanroomBatchCustomer == null) {
            DTORouteDeliveryDateInfo dtoRouteDeliveryDate = getDeliveryRouteAndDate(dipID, depId, customerId);

            // A new batch customer record is created with the route and delivery date of the
            // customer, department and distribution point.
            cleanroomBatchCustomer = createCleanroomBatchCustomerRecord(uniqueItem, cleanroomBatchId,
                    dtoRouteDeliveryDate.getDeliveryDate(), dtoRouteDeliveryDate.getID(), null);
        }

        return cleanroomBatchCustomer;
    }
    /**
     * Get the cleanroom batch customer record from a cleanroom batch customer list with the earliest delivery date.
     * @param cleanroomBatchCustomerList cleanroom batch customer records to choose from
     * @return the record with the earliest delivery date, or null if the list is empty
     */
    public CleanroomBatchCustomer getCleanroombatchCustomerFromListWithClosestDeliveryDate
        (List<CleanroomBatchCustomer> cleanroomBatchCustomerList) {

        if (cleanroomBatchCustomerList.isEmpty()) {
            return null;
        }
        // Sorts the caller's list in place, earliest delivery date first; a null delivery date
        // throws a NullPointerException.
        cleanroomBatchCustomerList.sort((c1, c2) -> c1.getDeliveryDate().compareTo(c2.getDeliveryDate()));
        return cleanroomBatchCustomerList.get(0);
    }

    /**
     * Get the cleanroom batch customer for a cleanroom batch and distribution point.
     * @param cleanroomBatchId cleanroom batch ID
     * @param dipID distribution point ID
     * @return cleanroom batch customer records found
     * @throws ServerArchipelException in case of any database problem
     */
    public List<CleanroomBatchCustomer> getAllCleanroomBatchCustomersForCleanroomBatchAndDistributionPoint(
            long cleanroomBatchId, long dipID) throws ServerArchipelException {
        SelectionCriteria scCleanroomBatchCustomer = new SelectionCriteria();
        scCleanroomBatchCustomer.addCondition("CLEANROOMBATCH", 1, Long.valueOf(cleanroomBatchId), 9);
        scCleanroomBatchCustomer.addCondition("DISTRIBUTIONPOINT", 1, Long.valueOf(dipID), 9);
        return pdCleanroomBatchCust.getCollection(scCleanroomBatchCustomer);
    }

    /**
     * Loads and updates the uniqueitem scanned.
     * @param uiID unique item ID number
     * @param dipID distribution point ID
     * @return Updated uniqueitem
     * @throws ScanException in case of any functional lock
     * @throws ServerArchipelException in case of any database problem
     */
    public UniqueItemPool updateUniqueItemForPoolOutscan(String cleanroombatchNumber, long uiID, long dipID)
            throws ScanException, ServerArchipelException {
        Date currentDate = Date.valueOf(LocalDate.now());

        UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);
        // Only pool items can be outscanned from a cleanroom batch; any other item type stops the
        // scan with a ScanException.
        if (!(currentUniqueItem instanceof UniqueItemPool uniqueItem)) {
            throw new ScanException(res.getString("msgUniqueItemNonPool"));
        }
        pdUniqueItem.loadInfo(uniqueItem);

        // update unique item
        Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
        uniqueItem.setLastOutScanDate(timestamp);
        uniqueItem.setLastScanDate(timestamp);
        uniqueItem.setActiveStockLocation(null);
        // The previous stay must be copied before the stay is overwritten, and before
        // setTotalWashesAndPutFlagIfNeeded compares it with the new stay ID.
        uniqueItem.setPrevStay(uniqueItem.getStay());
        uniqueItem.setStayChangeDate(timestamp);
        uniqueItem.setBatchNumber(cleanroombatchNumber);
        long stayID = getStayIdForOutscanGarment();
        uniqueItem.setStay(new Stay(stayID));
        // Runs before setDeliveryFromStock(false) below, so the wash rule still sees the item's
        // stock delivery state from before this outscan.
        setTotalWashesAndPutFlagIfNeeded(currentDate, uniqueItem, stayID);
        uniqueItem.setDeliveryFromStock(false);
        uniqueItem.setPlannedDeliveryDate(null);
        // The old distribution point is kept as the last one only when one existed; otherwise the
        // last link stays as it was.
        if (uniqueItem.getDistributionPoint() != null) {
            uniqueItem.setLastDistributionPointLink(new DistributionPointLink(uniqueItem.getDistributionPoint().getID()));
        }
        uniqueItem.setDistributionPoint(new DistributionPoint(dipID));
        return uniqueItem;
    }

    /**
     * This method is used to get the stay ID for an outscanned garment.
     * @throws ServerArchipelException in case of any database problem
     */
    public long getStayIdForOutscanGarment() throws ServerArchipelException {
        return appServerCache.getStayID(1, 20, getSession().getLocale());
    }
    /**
     * Sets the total washes for the uniqueitem and puts a flag if needed.
     * @param currentDate current date on which it is scanned
     * @param uniqueItem unique item ID
     * @param stayID stay ID
     * @throws ServerArchipelException in case of any database problem
     */
    public void setTotalWashesAndPutFlagIfNeeded(Date currentDate, UniqueItemPool uniqueItem, long stayID)
            throws ServerArchipelException {
        char countWashesAt = getCountWashesAt();
        int outscanAllowHourInterval = getOutscanAllowHourInterval();
        Flag flagMaxWashes = getAutomaticFlag(1);
        // Washes are counted here in two cases: counting at outscan ('O') when the item is not
        // delivered from stock or has been issued more than once, or counting at inscan ('I') with
        // a positive hour interval when the previous stay equals the outscan stay, meaning the
        // item goes out again without an inscan in between.
        if ((countWashesAt == 'O'
                && (!uniqueItem.isDeliveryFromStock()
                || (uniqueItem.getUniqueItemFixedInfo() != null
                && uniqueItem.getUniqueItemFixedInfo().getNumberOfIssues() > 1)))
                || (countWashesAt == 'I'
                && outscanAllowHourInterval > 0
                && uniqueItem.getPrevStay().getID() == stayID)) {
            uniqueItem.setWashesTotal(uniqueItem.getWashesTotal() + 1);
            int maxWashes = getMaxWashes(uniqueItem, null);
            // The flag is added only when the total hits the maximum exactly, so a later wash past
            // the maximum adds no second flag; zero means no maximum applies.
            if ((maxWashes != 0) && (maxWashes == uniqueItem.getWashesTotal())) {
                if (flagMaxWashes != null) {
                    UniqueItemFlag uif = new UniqueItemFlag(flagMaxWashes.getID());
                    uif.setFlagType((short) 1);
                    uif.setStartDate(currentDate);
                    // The flag is marked for insert and added to the in-memory list only; it is
                    // written later by storeAll in updateFlagsForPoolOutscan.
                    uif.setDbFlag('I');
                    if (uniqueItem.getAllUniqueItemFlags() == null){
                        uniqueItem.setAllUniqueItemFlags(new ArrayList<>());
                    }
                    uniqueItem.getAllUniqueItemFlags().add(uif);
                }
            }
        }
    }

    /**
     * Checks for each fabric of the product if there is a fabric charge.
     * @param productID selected product
     * @param stockroomID stockroom ID
     * @return per fabric the fabric charge ID to use, -1 if more than one charge is available,
     * -2 if the first charge is consumed, or 0 if there is no fabric or no charge.
     * @throws ServerArchipelException problem occurred while getting fabric charges
     */
    public long[] checkFabricChargesForIssue(long productID, long stockroomID)
            throws ServerArchipelException {
        long[] fabricCharges = {0L, 0L, 0L};
        long[] fabrics = pdProduct.getFabricIDsForProduct(productID);

        // The product holds up to three fabrics; the fabrics array must have at least three
        // entries.
        for (int i = 0; i < 3; i++) {
            if (fabrics[i] > 0) {
                List<FabricCharge> fabricChargesPerFabric = pdFabricCharge.getFabricCharges(fabrics[i], stockroomID);
                if (!fabricChargesPerFabric.isEmpty()) {
                    // If the first charge is already consumed, the fabric gets -2 and no charge is
                    // chosen.
                    if (fabricChargesPerFabric.get(0).getConsumed() == 1) {
                        fabricCharges[i] = -2;
                    } else {
                        // A single open charge, or a first charge followed by a consumed one,
                        // gives a clear choice; two or more open charges give -1 so the choice is
                        // left to the caller.
                        if (fabricChargesPerFabric.size() == 1 || fabricChargesPerFabric.get(1).getConsumed() == 1) {
                            fabricCharges[i] = fabricChargesPerFabric.get(0).getID();
                        } else {
                            fabricCharges[i] = -1;
                        }
                    }
                }
            }
        }
        return fabricCharges;
    }

    /**
     * Determines the purchase order line for a unique item in case of FIFO (First In First Out)
     * valuation method.
     * @param uniqueItemFixedInfo unique item fixed info
     * @param productID product ID
     * @param sizeDefinitionID size definition ID
     * @param qualityGradeID quality grade ID
     * @return purchase order line ID, or -1 if none was found
     * @throws ServerArchipelException in case of problem getting the uniqueitem
     */
    public long determinePurchaseOrderLineForFIFOUniqueItem(UniqueItemFixedInfo uniqueItemFixedInfo,
                                                            long productID, long sizeDefinitionID, long qualityGradeID)
            throws ServerArchipelException {
        long poLineID = -1;

        QualityGrade qg = new QualityGrade(qualityGradeID);
        pdQualityGrade.load(qg);

        // FIFO lookup runs only without the advanced purchasing module and when the quality grade
        // valuation method is 1.
        if (!hasAdvancedPurchasing() &&
            qg.getStockValuationMethod() == 1) {
            try {
                // The lookup writes the purchase order line into uniqueItemFixedInfo; the issuing
                // work order must be set or the lookup fails.
                pdUniqueItemFixedInfo.getFIFOPurchaseInfoViaWO(uniqueItemFixedInfo, -1,
                    uniqueItemFixedInfo.getIssuedByWorkOrder().getID(), productID, sizeDefinitionID,
                    qualityGradeID, java.sql.Date.valueOf(LocalDate.now()));
                if (uniqueItemFixedInfo.getPurchaseOrderLine() != null) {
                    poLineID = uniqueItemFixedInfo.getPurchaseOrderLine().getID();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return poLineID;
    }

    /**
     *  This method is used to fill a basic Return to Stock DTO for Unique item.
     * @param uniqueItem unique item
     * @param normValueAndResValue list holding the norm life time and the calculated residual value percentage
     * @return dto filled with the norm life time and residual value percentage of the unique item
     */
    public ReturnToStockUIPO fillReturntoStockUIPoMinimal(UniqueItem uniqueItem, ArrayList normValueAndResValue) {
        int normLifeTime = (Integer) normValueAndResValue.get(0);
        double calculatedPercentage =  (Double)normValueAndResValue.get(1);
        ReturnToStockUIPO dto =  new ReturnToStockUIPO();
        dto.setUniqueItem(uniqueItem);
        dto.setSize(uniqueItem.getSizeDefinition());
        dto.setCalculatedPercentage(calculatedPercentage);
        // The entered percentage starts equal to the calculated one, so an untouched DTO keeps the
        // calculated residual value.
        dto.setEnteredPercentage(new ResidualValueAmtPerc(calculatedPercentage));
        dto.setNormLifeTime(normLifeTime);
        dto.setQualityGrade(uniqueItem.getUniqueItemFixedInfo().getQualityGrade());
        return dto;
    }

    /**
     * This method is used to set the status of the issue history record depending on the customer charging.
     * For flat rated customers only one item of the first issue per employment is charged;
     * the rest is set free of charge.
     * @throws ServerArchipelException in case of problems
     */
    public void postIssueHistoryStatusToFreeOfCharge(IssueHistory issueHistory,
                                                     BusinessUnit processBusinessUnit,
                                                     UniqueItem uniqueItem,
                                                     WearerEmployment wearerEmployment,
                                                     int quantity)
            throws ServerArchipelException {

        // Only records still in charge status 0 are changed; status 1 means free of charge.
        if (hasChargeStatus(issueHistory)) {
            boolean isFlatRatedTypeCharge = wearerEmployment.getDistributionPoint().getDepartment()
                    .getCustomer().isFlatRatedTypeCharge();

            boolean isFirstIssuePerEmployment = false;
            if (isFlatRatedTypeCharge) {
                isFirstIssuePerEmployment = isFirstIssuePerEmployment(wearerEmployment.getID());
            }

            // First issue: create record with 1 item charged - rest free of charge
            if (isFlatRatedTypeCharge && isFirstIssuePerEmployment && quantity > 1) {
                addIssueHistoryWtihQtyOne(issueHistory, quantity);
                setStatusToFreeOfCharge(issueHistory);
            }

            // Following issues: free of charge
            if (hasChargeStatus(issueHistory)) {
                if (isFlatRatedTypeCharge && !isFirstIssuePerEmployment) {
                    setStatusToFreeOfCharge(issueHistory);
                }
            }
            // The prep or emblem check runs last and only changes a record still in charge status.
            postIssueHistoryStatusToFreeOfChargeForPrepOrEmblemChargeOnFirstWearerInvoice(issueHistory,
                    processBusinessUnit, uniqueItem, wearerEmployment);
        }
    }

    /**
     * This method is used to set the status of the issue history record to free of charge
     * when the plant setting PREPANDEMBCHARGEON1STINV is enabled and the prep or emblem charge
     * has to be discarded on the first wearer invoice.
     * @throws ServerArchipelException in case of problems
     */
    public void postIssueHistoryStatusToFreeOfChargeForPrepOrEmblemChargeOnFirstWearerInvoice(
                                            IssueHistory issueHistory, BusinessUnit processBusinessUnit,
                                            UniqueItem uniqueItem, WearerEmployment wearerEmployment)
            throws ServerArchipelException {
        if (hasChargeStatus(issueHistory)) {
            long processPlantId = getProcessPlant(processBusinessUnit, uniqueItem);
            int ssPREPANDEMBCHARGEON1STINV = systemSettingsAndModulesMgr.getIntSettingValue(new Plant(processPlantId),
                    "PREPANDEMBCHARGEON1STINV");
            // Setting 1 discards the charge on the first wearer invoice; setting 2 does the same
            // but also checks the first service date.
            if (ssPREPANDEMBCHARGEON1STINV == 1 || ssPREPANDEMBCHARGEON1STINV == 2) {
                boolean checkFirstServiceDate = (ssPREPANDEMBCHARGEON1STINV == 2);
                boolean discardPrepCharge = pdWearer.hasToDiscardPrepOrEmblemChargeOnFirstWearerInvoice(
                        wearerEmployment.getID(), false, checkFirstServiceDate);
                if (discardPrepCharge) {
                    setStatusToFreeOfCharge(issueHistory);
                }
            }
        }
    }

    private boolean hasChargeStatus(IssueHistory issueHistory) {
        return issueHistory.getIssueStatus() == 0;
    }

    private void setStatusToFreeOfCharge(IssueHistory issueHistory) {
        issueHistory.setIssueStatus(1);
    }

    private void addIssueHistoryWtihQtyOne(IssueHistory issueHistory, int quantity) throws ServerArchipelException {
        // Create a record for the 1st issue.
        issueHistory.setQuantity(1);
        pdIssueHistory.create(issueHistory);
        // The rest of the process is done on the rest of the quantities
        issueHistory.setQuantity(quantity-1);
    }

    private long getProcessPlant(BusinessUnit processBusinessUnit, UniqueItem uniqueItem)
            throws ServerArchipelException {
        long processPlantId  = -1;
        // The plant of the plant process takes precedence; otherwise the plant is found through
        // the business unit passed in or the customer's default business unit.
        if (plantProcess != null) {
            processPlantId = plantProcess.getPlant().getID();
        } else {
            long processBusinessUnitId = -1;
            if (processBusinessUnit != null) {
                processBusinessUnitId = processBusinessUnit.getID();
            } else if (uniqueItem  != null && uniqueItem .getCustomer() != null
                    && uniqueItem .getCustomer().getDefaultBU() != null) {
                // Fall back to the default business unit of the customer
                processBusinessUnitId = uniqueItem .getCustomer().getDefaultBU().getID();
            }

            try {
                if (processBusinessUnitId > 0) {
                    processPlantId = HelperService.getIDByCode(
                            "BUSINESSUNIT", "BUSINESSUNIT_ID",
                            "PLANT_ID", Long.valueOf(processBusinessUnitId));
                }
            } catch (ExhaustedResultSetException erse) {
                processPlantId = -1;
            }
        }
        return processPlantId;
    }

}
