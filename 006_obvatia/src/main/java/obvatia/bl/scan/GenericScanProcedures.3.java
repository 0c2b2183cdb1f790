package obvatia.bl.scan;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.FlagOptions;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDDeliveryPoint;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.plant.PDServiceTeam;
import obvatia.dal.product.PDFinishingMethod;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dal.product.PDWashingProcess;
import obvatia.dal.scan.PDActiveStockDelivery;
import obvatia.dal.scan.PDUniqueItemRoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GenericScanProcedures implements MethodObject {

    protected PDUniqueItemRoute pdUniqueItemRoute;
    protected PDSizeDefinition pdSizeDefinition;
    protected PDProductListPerCustomer pdProductListPerCustomer;
    protected PDWashingProcess pdWashingProcess;
    protected PDDeliveryPoint pdDeliveryPoint;
    protected PDCustomer pdCustomer;
    protected PDWorkstation pdWorkstation;
    protected PDServiceTeam pdServiceTeam;
    protected PDActiveStockDelivery pdActiveStockDelivery;
    protected PDFinishingMethod pdFinishingMethod;
    protected PDStop pdStop;
    private ArrayList scanStatuses;
    protected ActiveStockDelivery activeStockDelivery;
    protected boolean isSetInscanDate = false;
    private AppServerCache appServerCache;

    protected void setSortingInfo(UniqueItem ui, UniqueItemScanInfo uisi, long businessUnitID) throws ServerArchipelException {
        if (ui.getCustomer() == null) {
            return;
        }
        uisi.setSortingInfo(ui.getCustomer().getOutScanSort());
        uisi.setSecondaryID(ui.getSecondaryID());
        switch (ui.getCustomer().getOutScanSort()) {
            case 1:
                uisi.setSortingInfo1(ui.getDepartment().getNumber() + "");
                uisi.setSortingInfo2(ui.getDepartment().getDescription());
                break;
            case 2:
            case 8:
                if (((UniqueItemNonPool) ui).getWearerEmployment().getLocker() != null) {
                    uisi.setSortingInfo1(((UniqueItemNonPool) ui).getWearerEmployment().getLocker().getBank());
                    uisi.setSortingInfo2(((UniqueItemNonPool) ui).getWearerEmployment().getLocker().getLocker());
                    uisi.setLockerID(((UniqueItemNonPool) ui).getWearerEmployment().getLocker().getID());
                } else {
                    uisi.setSortingInfo1("");
                    uisi.setSortingInfo2("");
                }
                break;
            case 3:
                if (((UniqueItemNonPool) ui).getWearerEmployment().getGarmentDispenser() != null) {
                    uisi.setSortingInfo1(((UniqueItemNonPool) ui).getWearerEmployment().getGarmentDispenser().getCode());
                    uisi.setSortingInfo2(((UniqueItemNonPool) ui).getWearerEmployment().getGarmentDispenser().getDescription());
                } else {
                    uisi.setSortingInfo1("");
                    uisi.setSortingInfo2("");
                }
                break;
            case 4:
                if (((UniqueItemNonPool) ui).getWearerEmployment().getDeliveryPoint() != null) {
                    uisi.setSortingInfo1(((UniqueItemNonPool) ui).getWearerEmployment().getDeliveryPoint().getCode());
                    uisi.setSortingInfo2(((UniqueItemNonPool) ui).getWearerEmployment().getDeliveryPoint().getDescription());
                } else if (((UniqueItemNonPool) ui).getWearerEmployment().getGarmentDispenser() != null) {
                    pdDeliveryPoint.loadInfo(((UniqueItemNonPool) ui).getWearerEmployment().getGarmentDispenser().getDeliveryPoint());
                    uisi.setSortingInfo1(((UniqueItemNonPool) ui).getWearerEmployment().getGarmentDispenser().getDeliveryPoint().getCode());
                    uisi.setSortingInfo2(((UniqueItemNonPool) ui).getWearerEmployment().getGarmentDispenser().getDeliveryPoint().getDescription());
                } else if (((UniqueItemNonPool) ui).getWearerEmployment().getLocker() != null) {
                    pdDeliveryPoint.loadInfo(((UniqueItemNonPool) ui).getWearerEmployment().getLocker().getDeliveryPoint());
                    uisi.setSortingInfo1(((UniqueItemNonPool) ui).getWearerEmployment().getLocker().getDeliveryPoint().getCode());
                    uisi.setSortingInfo2(((UniqueItemNonPool) ui).getWearerEmployment().getLocker().getDeliveryPoint().getDescription());
                } else {
                    uisi.setSortingInfo1("");
                    uisi.setSortingInfo2("");
                }
                break;
            case 5:
                if (ui.getCustomer().getServiceTeam() != null) {
                    uisi.setSortingInfo1(ui.getCustomer().getServiceTeam().getCode());
                    uisi.setSortingInfo2(ui.getCustomer().getServiceTeam().getDescription());
                } else {
                    uisi.setSortingInfo1("");
                    uisi.setSortingInfo2("");
                }
                break;
            case 6:
                if (ui.getFinishingMethod() != null) {
                    uisi.setSortingInfo1(ui.getFinishingMethod().getCode());
                    if (ui.getFinishingMethod().getDescription(getSession().getCurrentLanguage()) != null) {
                        uisi.setSortingInfo2(ui.getFinishingMethod().getDescription(getSession().getCurrentLanguage()).getDescription());
                    } else {
                        uisi.setSortingInfo2("");
                    }
                } else {
                    uisi.setSortingInfo1("");
                    uisi.setSortingInfo2("");
                }
                break;
            case 7:
                pdSizeDefinition.loadInfo(ui.getSizeDefinition());

                uisi.setSortingInfo1(ui.getSizeDefinition().getCode());
                if (ui.getSizeDefinition().getDescription(getSession().getCurrentLanguage()) != null) {
                    uisi.setSortingInfo2(ui.getSizeDefinition().getDescription(getSession().getCurrentLanguage()).getDescription());
                } else {
                    uisi.setSortingInfo2("");
                }
                break;
            case 9: //Sort address per customer - product size finish method

                String sortAddress = pdProductListPerCustomer.getSortAddressPerCustProdSizeFmForOutscanScreen(businessUnitID, ui.getCustomer().getID(), ui.getProduct().getID(), ui.getSizeDefinition().getID(), ui.getFinishingMethod().getID());
                uisi.setSortingInfo1(sortAddress);

                break;
            case 10: //Washing process
                WashingProcess wp = pdWashingProcess.getWashingProcesForOutscan(ui.getCustomer().getID(), ui.getProduct().getID(), ui.getSizeDefinition().getID());
                if (wp != null) {
                    uisi.setSortingInfo1(wp.getCode());
                    uisi.setSortingInfo2(wp.getDescription(getSession().getCurrentLanguage()).getDescription());
                    uisi.setWashingProcessColor(wp.getColor());
                }
                break;
        } // switch
    }

    protected void setOutscanPoolSortingInfo(UniqueItem ui, UniqueItemScanInfo uisi,
            long businessUnitID, long customerID, long distributionPointID) throws ServerArchipelException {
        Customer outscanCustomer = new Customer(customerID);
        pdCustomer.loadInfo(outscanCustomer);

        uisi.setSortingInfo(outscanCustomer.getOutScanSort());
        uisi.setSecondaryID(ui.getSecondaryID());
        switch (outscanCustomer.getOutScanSort()) {

            case 4:
                DeliveryPoint dp = pdDeliveryPoint.getDeliveryPointForDistribPoint(distributionPointID);
                if (dp != null) {
                    uisi.setSortingInfo1(dp.getCode());
                    uisi.setSortingInfo2(dp.getDescription());
                }
                break;

            case 5:
                if (outscanCustomer.getServiceTeam() != null) {
                    pdServiceTeam.load(outscanCustomer.getServiceTeam());
                    uisi.setSortingInfo1(outscanCustomer.getServiceTeam().getCode());
                    uisi.setSortingInfo2(outscanCustomer.getServiceTeam().getDescription());
                }
                break;

            case 6:
                if (ui.getFinishingMethod() != null) {
                    uisi.setSortingInfo1(ui.getFinishingMethod().getCode());
                    if (ui.getFinishingMethod().getDescription(getSession().getCurrentLanguage()) != null) {
                        uisi.setSortingInfo2(ui.getFinishingMethod().getDescription(getSession().getCurrentLanguage()).getDescription());
                    }
                }
                break;

            case 7:
                pdSizeDefinition.loadInfo(ui.getSizeDefinition());

                uisi.setSortingInfo1(ui.getSizeDefinition().getCode());
                if (ui.getSizeDefinition().getDescription(getSession().getCurrentLanguage()) != null) {
                    uisi.setSortingInfo2(ui.getSizeDefinition().getDescription(getSession().getCurrentLanguage()).getDescription());
                }
                break;
            case 9: //Sort address per customer - product size finish method

                String sortAddress = pdProductListPerCustomer.getSortAddressPerCustProdSizeFmForOutscanScreen(businessUnitID, outscanCustomer.getID(), ui.getProduct().getID(), ui.getSizeDefinition().getID(), ui.getFinishingMethod().getID());
                uisi.setSortingInfo1(sortAddress);

                break;
            case 10: //Washing process
                WashingProcess wp = pdWashingProcess.getWashingProcesForOutscan(outscanCustomer.getID(), ui.getProduct().getID(), ui.getSizeDefinition().getID());
                if (wp != null) {
                    uisi.setSortingInfo1(wp.getCode());
                    uisi.setSortingInfo2(wp.getDescription(getSession().getCurrentLanguage()).getDescription());
                    uisi.setWashingProcessColor(wp.getColor());
                }
                break;

        } // switch

        if (uisi.getSortingInfo1() == null) {
            uisi.setSortingInfo1("");
        }
        if (uisi.getSortingInfo2() == null) {
            uisi.setSortingInfo2("");
        }
    }

    protected String getMatLabel(UniqueItem ui) {
        String matLabel = "";
        try {
            long customerID = 0;
            if (ui.getCustomer() != null) {
                customerID = ui.getCustomer().getID();
            } else {
                customerID = activeStockDelivery.getCustomer().getID();
            }

            ArrayList info = pdActiveStockDelivery.getInfoForMatLabel(customerID, ui.getProduct().getID(), ui.getSizeDefinition().getID(), activeStockDelivery.getPackingNoteLine().getPackingNote().getID());
            if ((info == null) || (info.size() < 15)) {
                return "";
            }

            matLabel = matLabel + "\"" + info.get(0) + "\",";
            matLabel = matLabel + "\"" + info.get(1) + "\",";
            matLabel = matLabel + "\"" + info.get(2) + "\",";
            matLabel = matLabel + "\"" + info.get(3) + "\",";
            matLabel = matLabel + "\"" + info.get(4) + "\",";
            matLabel = matLabel + "\"" + info.get(5) + "\",";
            matLabel = matLabel + "\"" + info.get(6) + "\",";
            matLabel = matLabel + "\"" + info.get(7) + "\",";
            matLabel = matLabel + "\"" + info.get(8) + "\",";
            matLabel = matLabel + "\"" + info.get(9) + "\",";
            matLabel = matLabel + "\"" + info.get(10) + "\",";
            matLabel = matLabel + "\"" + info.get(11) + "\",";
            matLabel = matLabel + "\"" + info.get(12) + "\",";
            matLabel = matLabel + "\"" + info.get(13) + "\",";
            matLabel = matLabel + "\"" + info.get(14) + "\",";

            //PrimaryID
            matLabel = matLabel + "\"" + ui.getPrimaryID() + "\",";

            //User 
            matLabel = matLabel + "\"" + getSession().getSysUserProfile().getName() + "\"";

            matLabel = matLabel + "\r\n";
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error");
        }
        return matLabel;
    }

    protected void calculateSortingSystemString(UniqueItem ui, UniqueItemScanInfo uisi) {
        boolean useDigisort = isUseDigisort();
        try {
            if (useDigisort) {
                if (pdWorkstation.isSortingSystemAtached(getSession().getWorkstation().getID())) {
                    List<UniqueItemFlag> flags = ui.getAllUniqueItemFlags();
                    String sortaddress = "";

                    if (flags != null) {
                        for (Iterator it = flags.iterator(); it.hasNext();) {
                            Flag uif = (Flag) it.next();
                            if ((uif.getSortAddress() != null) && (!"".equals(uif.getSortAddress()))) {
                                sortaddress = uif.getSortAddress();
                                break;
                            }
                        }
                    }

                    if ("".equals(sortaddress)) {
                        switch (ui.getCustomer().getOutScanSort()) {
                            case 1:
                                sortaddress = ((UniqueItemNonPool) ui).getWearerEmployment().getDistributionPoint().getDeliveryPoint().getSortAddress();
                                break;
                            case 2:
                                //LOCKER
                                if (((UniqueItemNonPool) ui).getWearerEmployment().getLocker() != null) {
                                    sortaddress = ((UniqueItemNonPool) ui).getWearerEmployment().getLocker().getSortAddress();
                                }
                                break;
                            case 3:
                                //GARMENT  DISPENSER
                                if ((((UniqueItemNonPool) ui).getWearerEmployment().getGarmentDispenser()) != null) {
                                    sortaddress = ((UniqueItemNonPool) ui).getWearerEmployment().getGarmentDispenser().getSortAddress1();
                                }
                                break;
                            case 4:
                                //DELIVERYPOINT
                                if (((UniqueItemNonPool) ui).getWearerEmployment().getDeliveryPoint() != null) {
                                    sortaddress = ((UniqueItemNonPool) ui).getWearerEmployment().getDeliveryPoint().getSortAddress();
                                }
                                break;
                            case 5:
                                // SERVICE TEAM
                                if (ui.getCustomer().getServiceTeam() != null) {
                                    pdServiceTeam.load(ui.getCustomer().getServiceTeam());
                                    sortaddress = ui.getCustomer().getServiceTeam().getSortAddress();
                                }
                                break;
                            case 6:
                                // FINISH METHOD
                                if (ui.getFinishingMethod() != null) {
                                    pdFinishingMethod.load(ui.getFinishingMethod());
                                    sortaddress = ui.getFinishingMethod().getSortAddress();
                                }
                                break;
                            case 7:
                                // SIZE DEFINITION 
                                pdSizeDefinition.load(ui.getSizeDefinition());
                                sortaddress = ui.getSizeDefinition().getSortAddress();
                                break;
                        }  // switch
                    }

                    if (sortaddress == null) {
                        sortaddress = "";
                    }

                    if ("".equals(sortaddress) && (ui.getCustomer().getOutScanSort() != 0)) {
                        sortaddress = getOverflowSortaddress();
                    }

                    if (!"".equals(sortaddress)) {
                        if (sortaddress.length() < 2) {
                            sortaddress = "0" + sortaddress;
                        }
                        uisi.setSortingsystemString(String.valueOf('\017') + "001"
                                + getSession().getWorkstationCode().substring(0, 1) + sortaddress.substring(0, 2)
                                + "\003");
                    }
                } // sorting machine
            } // use digisort
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
    }

    public void setIsInscanDate(boolean bIsSetInscanDate) {
        isSetInscanDate = bIsSetInscanDate;
    }

    protected void updateUniqueItemRouteInfoForInscan(UniqueItem uniqueItem, boolean scanByRoute) throws ServerArchipelException {
        if (uniqueItem instanceof UniqueItemPool) {
            if (uniqueItem.getUniqueItemRoute() != null) {
                uniqueItem.getUniqueItemRoute().setPlannedOutRoute(null);
                uniqueItem.getUniqueItemRoute().setPlannedOutDate(null);
            }
        }
        if (uniqueItem.getUniqueItemRoute() != null) {
            uniqueItem.setPlannedDeliveryDate(uniqueItem.getUniqueItemRoute().getPlannedOutDate());
        }

        if (scanByRoute) {
            if (uniqueItem.getUniqueItemRoute() == null) {
                return;
            }
            uniqueItem.getUniqueItemRoute().setID(uniqueItem.getID());
            RouteControl rc = createRouteControl(uniqueItem.getUniqueItemRoute().getPlannedOutRoute(), uniqueItem.getUniqueItemRoute().getPlannedOutDate());
            if (rc != null) {
                long delPoint_ID = -1;
                if (uniqueItem instanceof UniqueItemNonPool uinp) {
                    WearerEmployment wearerEmployment = uinp.getWearerEmployment();
                    
                    DeliveryPoint delPoint = null;
                    if (wearerEmployment.getDeliveryPoint() != null) {
                        delPoint = wearerEmployment.getDeliveryPoint();
                    } else if (wearerEmployment.getGarmentDispenser() != null) {
                        delPoint = wearerEmployment.getGarmentDispenser().getDeliveryPoint();
                    } else if (wearerEmployment.getLocker() != null) {
                        delPoint = wearerEmployment.getLocker().getDeliveryPoint();
                    }
                    if (delPoint != null) {
                        delPoint_ID = delPoint.getID();
                    }
                }

                pdStop.updateStopForInscan(uniqueItem.getCustomer().getID(), rc.getID(), delPoint_ID);
                if ((uniqueItem.getUniqueItemRoute().getPlannedOutStop() == null) && uniqueItem.getUniqueItemRoute().getPlannedOutDate() != null) {
                    Stop plannedOutStop = null;
                    plannedOutStop = pdStop.getStopForCustomerForRoute(uniqueItem.getCustomer().getID(), uniqueItem.getUniqueItemRoute().getPlannedOutRoute().getID(), uniqueItem.getUniqueItemRoute().getPlannedOutDate(), delPoint_ID);
                    uniqueItem.getUniqueItemRoute().setPlannedOutStop(plannedOutStop);
                    if (plannedOutStop != null) {
                        uniqueItem.getUniqueItemRoute().setPlannedOutRouteControl(plannedOutStop.getRouteControl());
                    }
                }
                pdUniqueItemRoute.createOrStoreInscan(uniqueItem.getUniqueItemRoute());
            }
        } else if (uniqueItem.getUniqueItemRoute() != null) {
            uniqueItem.setPlannedDeliveryDate(uniqueItem.getUniqueItemRoute().getPlannedOutDate());
        }

    }

    public Status getStatus(String code) throws ServerArchipelException {
        if (getScanStatuses().isEmpty()) {
            throw new UnsupportedOperationException("No SCAN STATUS FOUND !!!");
        }
        for (Iterator<Status> it = scanStatuses.iterator(); it.hasNext();) {
            Status status = it.next();
            if (status.getCode().equals(code)) {
                return status;
            }
        }
        throw new IllegalArgumentException("No SCAN STATUS of code " + code + " FOUND !!!");
    }

    protected void updateFlagsList(UniqueItem uniqueItem, List scanFlags, ArrayList allowedFlags) throws ServerArchipelException {
        updateFlagsList(uniqueItem, scanFlags, allowedFlags, false);
    }

    protected void updateFlagsList(UniqueItem uniqueItem, List scanFlags, ArrayList allowedFlags, Flag flagRepairPointer)
            throws ServerArchipelException {
        updateFlagsList(uniqueItem, scanFlags, allowedFlags, flagRepairPointer, false);
    }

    protected void updateFlagsList(UniqueItem uniqueItem, List scanFlags, ArrayList allowedFlags, boolean fromOutscan) throws ServerArchipelException {
        updateFlagsList(uniqueItem, scanFlags, allowedFlags, null, fromOutscan);
    }

    protected void updateFlagsList(UniqueItem uniqueItem, List scanFlags, ArrayList allowedFlags, Flag flagRepairPointer, boolean fromOutscan) throws ServerArchipelException {
        if ((uniqueItem.getAllUniqueItemFlags() != null) && (!uniqueItem.getAllUniqueItemFlags().isEmpty())) {
            for (Iterator it = uniqueItem.getAllUniqueItemFlags().iterator(); it.hasNext();) {
                Flag flag = (Flag) it.next();

                // get information for this flag from the workflow
                if (allowedFlags == null) {
                    allowedFlags = new ArrayList<>();
                }
                int index = allowedFlags.indexOf(flag);
                if (index != -1) {
                    FlagOptions fo = (FlagOptions) allowedFlags.get(allowedFlags.indexOf(flag));
                    if (!fo.isConfirm()) {
                        // create ScanFlag object to be displayed to the user
                        if (scanFlags == null) {
                            scanFlags = new ArrayList<>();
                        }
                        ScanFlag sf = new ScanFlag(flag, null);
                        scanFlags.add(sf.createVO());
                    }
                    // if we need to remove the flag, remove it from the uniqueItem? and set db flag in UniqueItemFlag
                    // the last set of checks is for flag confirms
                    if (flag instanceof UniqueItemFlag) {
                        UniqueItemFlag uiFlag = (UniqueItemFlag) flag;
                        Flag autoFlag = appServerCache.getAutoFlag(20); //auto create new flag
                        Flag autoMaxWashFlag = appServerCache.getAutoFlag(1); //max wash flag
                        long specialReplFlagID = ((autoFlag != null) ? autoFlag.getID() : -2);
                        long autoMaxWashFlagID = ((autoMaxWashFlag != null) ? autoMaxWashFlag.getID() : -3);
                        // the auto create new flag is not removed on outscan
                        if (fo.isRemove() && (flag.getID() != specialReplFlagID || !fromOutscan)) {
                            if (!fo.isConfirm()) {
                                uiFlag.setDbFlag('D');
                            } else {
                                // get response for the flag
                                if (scanFlags != null) {
                                    int sIndex = scanFlags.indexOf(flag);
                                    if (sIndex != -1) {
                                        // we found the response for the flag and can take some action
                                        ScanFlagVO sFlag = ScanFlagVO.extractVO(scanFlags.get(sIndex));

                                        // if response "Y" we remove the flag, except the max wash flag
                                        if ("Y".equals(sFlag.getFlagResponse())) {
                                            if (flag.getID() != autoMaxWashFlagID) {
                                                removeUniqueItemFlag(it, uiFlag, (uniqueItem.getID()));
                                            }
                                        }
                                    }
                                }
                            }
                            if (flagRepairPointer != null) {
                                if (flag.equals(flagRepairPointer)) {
                                    uiFlag.setDbFlag('D');
                                }
                            }
                        }
                    } else {
                        it.remove();
                    }
                } else {
                    it.remove();
                }
            }
        }
    }
}
