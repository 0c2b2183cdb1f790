package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.MethodObject;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.FlagOptions;
import obvatia.dal.garment.PDFlagOptions;
import obvatia.dal.garment.PDSound;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

public class GenericScanProcedures implements MethodObject {
    protected Hashtable currentUniqueItems;
    protected Hashtable<PackingNote, java.util.Date> currentPackingNotes;

    protected PDUniqueItem pdUniqueItem;
    protected PDFlagOptions pdFlagOptions;
    protected PDSound pdSound;
    protected HashMap<String, ArrayList<FlagOptions>> flagOptionsPerDialog;


    private boolean isOverAllUniqueGarmentID;
    private DatabaseSettingsCache databaseSettingsCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;


    public synchronized void addPN(PackingNote pn) {
        Enumeration<PackingNote> it = currentPackingNotes.keys();
        while (it.hasMoreElements()) {
            PackingNote pn1 = it.nextElement();
            java.util.Date date = currentPackingNotes.get(pn1);
            if (System.currentTimeMillis() - date.getTime() > 1000 * 60 * 30) {
                currentPackingNotes.remove(pn1);
            }
        }
        currentPackingNotes.remove(pn);
        currentPackingNotes.put(pn, new java.util.Date());
    }

    public synchronized void removePN(PackingNote pn) {
        currentPackingNotes.remove(pn);
    }

    public synchronized void removePN(long id) {
        Enumeration<PackingNote> it = currentPackingNotes.keys();
        while (it.hasMoreElements()) {
            PackingNote pn = it.nextElement();
            if (pn.getID() == id) {
                currentPackingNotes.remove(pn);
                return;
            }
        }
    }

    public synchronized PackingNote getCurrentPackingNote(long id) {
        Enumeration<PackingNote> it = currentPackingNotes.keys();
        while (it.hasMoreElements()) {
            PackingNote pn = it.nextElement();
            if (pn.getID() == id) {
                return pn;
            }
        }
        return null;
    }

    public synchronized void addUI(UniqueItem ui) {
        Enumeration it = currentUniqueItems.keys();
        while (it.hasMoreElements()) {
            UniqueItem ui1 = (UniqueItem) it.nextElement();
            java.util.Date date = (java.util.Date) currentUniqueItems.get(ui1);

            if (System.currentTimeMillis() - date.getTime() > 1000 * 60 * 60) {
                currentUniqueItems.remove(ui1);
            }
        }
        currentUniqueItems.remove(ui);
        currentUniqueItems.put(ui, new java.util.Date());
    }

    public synchronized void removeUI(UniqueItem ui) {
        currentUniqueItems.remove(ui);
    }

    public synchronized void removeUI(long id) {
        Enumeration it = currentUniqueItems.keys();
        while (it.hasMoreElements()) {
            UniqueItem ui = (UniqueItem) it.nextElement();
            if (ui.getID() == id) {
                currentUniqueItems.remove(ui);
                return;
            }
        }
    }

    public synchronized UniqueItem getCurrentUniqueItem(long id) {
        Enumeration it = currentUniqueItems.keys();
        while (it.hasMoreElements()) {
            UniqueItem ui = (UniqueItem) it.nextElement();
            if (ui.getID() == id) {
                return ui;
            }
        }
        return null;
    }

    public synchronized UniqueItem getCurrentUniqueItem(String IDCode) {
        Enumeration it = currentUniqueItems.keys();
        while (it.hasMoreElements()) {
            UniqueItem ui = (UniqueItem) it.nextElement();
            if (ui.getPrimaryID().equals(IDCode)) {
                return ui;
            }
        }
        it = currentUniqueItems.keys();
        while (it.hasMoreElements()) {
            UniqueItem ui = (UniqueItem) it.nextElement();
            String secondId = ui.getSecondaryID();
            if (IDCode.equals(secondId)) {
                return ui;
            }
        }

        return null;
    }

    /**
     *
     * @param businessUnitID businessUnitID
     * @param idCode idCode
     * @param checkRag checkRag
     * @param checkForORBU checkForORBU
     * @return UniqueItem
     * @throws ServerArchipelException Exception
     */
    public UniqueItem getUniqueItemByIDCodeCheckForORBU(long businessUnitID, String idCode, boolean checkRag, boolean checkForORBU) throws ServerArchipelException {
        return getUniqueItemByIDCodeCheckForORBU(businessUnitID, idCode, checkRag, checkForORBU, true, true);
    }
    

    /**
     *
     * @param businessUnitID businessUnitID
     * @param IDCode IDCode
     * @param checkRag checkRag
     * @param checkForORBU checkForORBU
     * @param allowUniqueItemsInStock if we allow unique items in stock
     * @param checkOnlyForItemsInCirculation  if check is only for items in circulation
     * @return UniqueItem
     * @throws ServerArchipelException Exception
     */
    public UniqueItem getUniqueItemByIDCodeCheckForORBU(long businessUnitID, String IDCode, boolean checkRag, boolean checkForORBU, boolean allowUniqueItemsInStock, boolean checkOnlyForItemsInCirculation) throws ServerArchipelException {
		String currentPlant = getSession().getCurrentBusinessUnit().getPlant().getCode();
		long internalBusinessUnitID = systemSettingsAndModulesMgr.checkForInternalProcessingBU(currentPlant) ? getSession().getCurrentBusinessUnit().getID() : -1;
		boolean hasCentralStock = hasCentralStockModule();
		
		boolean checkForCurrentBU = true;
		if (isOverAllUniqueGarmentID || hasCentralStock)
			checkForCurrentBU = false;
		
		UniqueItem ui = pdUniqueItem.getUniqueItemByIDCodeCheckForORBU(businessUnitID, IDCode, checkRag, 
																	   isOverAllUniqueGarmentID, true, checkForORBU, 
																	   -1, false, null, 
																	   internalBusinessUnitID, hasCentralStock, checkForCurrentBU, allowUniqueItemsInStock, checkOnlyForItemsInCirculation, false);
		addUI(ui);
		return ui;
    }

    public UniqueItem getUniqueItemByIDCode(long businessUnitID, String IDCode, boolean checkRag)
            throws ServerArchipelException {
        return getUniqueItemByIDCode(businessUnitID, IDCode, checkRag, false);
    }

    public UniqueItem getUniqueItemByIDCode(long businessUnitID, String idCode, boolean checkRag, boolean isOverAllUniqueGarmentID) throws ServerArchipelException {
        return getUniqueItemByIDCode(businessUnitID, idCode, checkRag, isOverAllUniqueGarmentID, false);
    }

    public UniqueItem getUniqueItemByIDCode(long businessUnitID, String IDCode, boolean checkRag, boolean isOverAllUniqueGarmentID, boolean loadAlsoStatusCode, boolean checkForOrBU) throws ServerArchipelException {
        UniqueItem ui = pdUniqueItem.getUniqueItemByIDCodeCheckForORBU(businessUnitID, IDCode, checkRag, isOverAllUniqueGarmentID, loadAlsoStatusCode, checkForOrBU);
        addUI(ui);
        return ui;
    }

    public UniqueItem getUniqueItemByIDCode(long businessUnitID, String IDCode, boolean checkRag, boolean isOverAllUniqueGarmentID, boolean loadAlsoStatusCode, boolean checkForOrBU, int scanType) throws ServerArchipelException {
        UniqueItem ui = pdUniqueItem.getUniqueItemByIDCodeCheckForORBU(businessUnitID, IDCode, checkRag, isOverAllUniqueGarmentID, loadAlsoStatusCode, checkForOrBU, -1L, false, null, scanType);
        addUI(ui);
        return ui;
    }

    public UniqueItem getUniqueItemByIDCodeFromStock(long businessUnitID, String idCode, boolean checkRag) throws ServerArchipelException {
		String currentPlant = getSession().getCurrentBusinessUnit().getPlant().getCode();
		long internalBusinessUnitID = systemSettingsAndModulesMgr.checkForInternalProcessingBU(currentPlant) ? getSession().getCurrentBusinessUnit().getID() : -1;
		boolean hasCentralStock = systemSettingsAndModulesMgr.hasModule(ABSModules.CENTRALSTOCK);
    	
    	boolean checkForCurrentBU = (!databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID() && !hasCentralStock);
        UniqueItem ui = pdUniqueItem.getUniqueItemByIDCodeCheckForORBU(businessUnitID, idCode, checkRag, databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID(), false, false, 
        															   -1L, false, null, 
        															   internalBusinessUnitID, hasCentralStock, checkForCurrentBU, true, false, false);
        addUI(ui);
        return ui;
	}

    
    public UniqueItem getUniqueItemByIDCodeCheckForORPack(long businessUnitID, String idCode, boolean checkRag, boolean loadAlsoStatusCode, boolean checkForOrBU) throws ServerArchipelException {
		String currentPlant = getSession().getCurrentBusinessUnit().getPlant().getCode();
		long internalBusinessUnitID = systemSettingsAndModulesMgr.checkForInternalProcessingBU(currentPlant) ? getSession().getCurrentBusinessUnit().getID() : -1;
		boolean hasCentralStock = hasCentralStockModule();
    	
		boolean checkForCurrentBU = true;
		if (isOverAllUniqueGarmentID || hasCentralStock)
			checkForCurrentBU = false;
		
		UniqueItem ui = pdUniqueItem.getUniqueItemByIDCodeCheckForORBU(businessUnitID, idCode, checkRag, false, loadAlsoStatusCode, checkForOrBU, 
																	   -1L, false, null, 
																	   internalBusinessUnitID, hasCentralStock, checkForCurrentBU, true, true, true);
		addUI(ui);
		return ui;
	}
    
    
    private boolean hasCentralStockModule() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.CENTRALSTOCK);
	}


	public UniqueItem getUniqueItemByIDCode(long businessUnitID, String IDCode, boolean checkRag, boolean isOverAllUniqueGarmentID, boolean checkForOrBU) throws ServerArchipelException {
        return getUniqueItemByIDCode(businessUnitID, IDCode, checkRag, isOverAllUniqueGarmentID, false, checkForOrBU);
    }

    public ArrayList getShowFlagsPerDialog(int scanType) throws ServerArchipelException {
        refreshFlagList(scanType); // refresh the flags

        getFlagsForMultipleDialogs();
        switch (scanType) {
            case 1:
                return flagOptionsPerDialog.get("InScan");
            case 2:
            case 15:
            case 16:
            case 17:
                return flagOptionsPerDialog.get("OutScan");
            case 3:
                return flagOptionsPerDialog.get("RepairScan");
            case 4:
                return flagOptionsPerDialog.get("RewashScan");
            case 6:
                return flagOptionsPerDialog.get("CheckPointScan");
            case 7:
                return flagOptionsPerDialog.get("ReturnToStock");
            case 13:
                return flagOptionsPerDialog.get("ContainerInScan");
            case 14:
            	return flagOptionsPerDialog.get("CheckPointScan");
            case 18:
                return flagOptionsPerDialog.get("DepositStockScan");
            case 19:
                return flagOptionsPerDialog.get("SoilReceiving");
            case 20:
                return flagOptionsPerDialog.get("OutscanSort");
            case 21:
            case 37:
                return flagOptionsPerDialog.get("Presort");
            case 22:
                return flagOptionsPerDialog.get("OutScanSortBatch");
            // scan types that show no flags
            case 23:
            case 26:
            case 27:
            case 33:
            case 35:
            case 36:
            case 38:
            case 39:
            case 40:
            case 47:
    			return null;
            case 24:
                return flagOptionsPerDialog.get("PickingScan");
            case 25:
                return flagOptionsPerDialog.get("TreatmentScan");
            case 32:
                return flagOptionsPerDialog.get("AssemblePackScan");
            case 34:
            	return flagOptionsPerDialog.get("SortDeviceScan");
            case 53:
            	return flagOptionsPerDialog.get("FlagScan");
            case 54:
                return flagOptionsPerDialog.get("OutscanDeliveryLot");
            case 55:
                return flagOptionsPerDialog.get("TemporaryAssignPoolGarments");
            case 56:
                return flagOptionsPerDialog.get("OutscanUniqueCurtains");
            case 57:
                return flagOptionsPerDialog.get("CleanroomBatchEnhancedPacking");
            default:
                throw new IllegalArgumentException("Scan Type " + scanType + " not known !!!");
        }
    }

    protected void refreshFlagList(int scanType) throws ServerArchipelException {
        getFlagsForMultipleDialogs();
        switch (scanType) {
            case 1:
                flagOptionsPerDialog.put("InScan", pdFlagOptions.getFlagsForDialog("InScan"));
                break;
            case 2:
            case 15:
            case 16:
            case 17:
                flagOptionsPerDialog.put("OutScan", pdFlagOptions.getFlagsForDialog("OutScan"));
                break;
            case 3:
                flagOptionsPerDialog.put("RepairScan", pdFlagOptions.getFlagsForDialog("RepairScan"));
                break;
            case 4:
                flagOptionsPerDialog.put("RewashScan", pdFlagOptions.getFlagsForDialog("RewashScan"));
                break;
            case 6:
                flagOptionsPerDialog.put("CheckPointScan", pdFlagOptions.getFlagsForDialog("CheckPointScan"));
                break;
            case 7:
                flagOptionsPerDialog.put("ReturnToStock", pdFlagOptions.getFlagsForDialog("ReturnToStock"));
                break;
            case 13:
                flagOptionsPerDialog.put("ContainerInScan", pdFlagOptions.getFlagsForDialog("ContainerInScan"));
                break;
            case 14:
            	flagOptionsPerDialog.put("StorageScan", pdFlagOptions.getFlagsForDialog("CheckPointScan"));
            	break;
            case 18:
                flagOptionsPerDialog.put("DepositStockScan", pdFlagOptions.getFlagsForDialog("DepositStockScan"));
                break;
            case 19:
                flagOptionsPerDialog.put("SoilReceiving", pdFlagOptions.getFlagsForDialog("SoilReceiving"));
                break;
            case 20:
                flagOptionsPerDialog.put("OutscanSort", pdFlagOptions.getFlagsForDialog("OutscanSort"));
                break;                
            case 21:
            case 37:
                flagOptionsPerDialog.put("Presort", pdFlagOptions.getFlagsForDialog("Presort"));
                break;
            case 22:
                flagOptionsPerDialog.put("OutScanSortBatch", pdFlagOptions.getFlagsForDialog("OutScanSortBatch"));
                break;
            // scan types without flags to refresh
            case 23:
            case 26:
            case 27:
            case 33:
            case 35:
            case 38:
            case 39:
            case 40:
                break;
            case 24:
                flagOptionsPerDialog.put("PickingScan", pdFlagOptions.getFlagsForDialog("PickingScan"));
                break;
            case 25:
                flagOptionsPerDialog.put("TreatmentScan", pdFlagOptions.getFlagsForDialog("TreatmentScan"));
                break;
            case 32:
                flagOptionsPerDialog.put("AssemblePackScan", pdFlagOptions.getFlagsForDialog("AssemblePackScan"));
                break;
            case 34:
                flagOptionsPerDialog.put("SortDeviceScan", pdFlagOptions.getFlagsForDialog("SortDeviceScan"));
                break;
            case 36:
                flagOptionsPerDialog.put("BagTagSortScan", pdFlagOptions.getFlagsForDialog("BagTagSortScan"));
                break;
            case 53:
                flagOptionsPerDialog.put("FlagScan", pdFlagOptions.getFlagsForDialog("FlagScan"));
                break;
            case 54:
                flagOptionsPerDialog.put("OutscanDeliveryLot", pdFlagOptions.getFlagsForDialog("OutscanDeliveryLot"));
                break;
            case 55:
                flagOptionsPerDialog.put("TemporaryAssignPoolGarments", pdFlagOptions.getFlagsForDialog("TemporaryAssignPoolGarments"));
                break;
            case 56:
                flagOptionsPerDialog.put("OutscanUniqueCurtains", pdFlagOptions.getFlagsForDialog("OutscanUniqueCurtains"));
                break;
            case 57:
                flagOptionsPerDialog.put("CleanroomBatchEnhancedPacking", pdFlagOptions.getFlagsForDialog("CleanroomBatchEnhancedPacking"));
                break;
            default:
                throw new IllegalArgumentException("Scan Type " + scanType + " not known !!!");
        }
    }

    public ArrayList getFlagSoundsForDialog(int scantype) throws ServerArchipelException {

        switch (scantype) {
            case 1:
                return pdSound.getAllFlagSoundsForDialog("InScan");
            case 2:
            case 15:
            case 16:
            case 17:
                return pdSound.getAllFlagSoundsForDialog("OutScan");
            case 3:
                return pdSound.getAllFlagSoundsForDialog("RepairScan");
            case 4:
                return pdSound.getAllFlagSoundsForDialog("RewashScan");
            case 6:
                return pdSound.getAllFlagSoundsForDialog("CheckPointScan");
            case 7:
                return pdSound.getAllFlagSoundsForDialog("ReturnToStock");
            case 13:
                return pdSound.getAllFlagSoundsForDialog("ContainerInScan");
            case 14:
            	return pdSound.getAllFlagSoundsForDialog("CheckPointScan");
            case 18:
                return pdSound.getAllFlagSoundsForDialog("DepositStockScan");
            case 19:
                return pdSound.getAllFlagSoundsForDialog("SoilReceiving");
            case 20:
                return pdSound.getAllFlagSoundsForDialog("OutscanSort");
            case 21:
            case 37: 
                return pdSound.getAllFlagSoundsForDialog("Presort");
            case 22:
                return pdSound.getAllFlagSoundsForDialog("OutScanSortBatch");
            // scan types without flag sounds
            case 23:
            case 26:
            case 35:
            case 36:
            case 38:
            case 39:
            case 40:
            case 56:
                return null;
            case 24:
                return pdSound.getAllFlagSoundsForDialog("PickingScan");
            case 25:
                return pdSound.getAllFlagSoundsForDialog("TreatmentScan");
            case 32:
                return pdSound.getAllFlagSoundsForDialog("AssemblePackScan");
            case 34:
                return pdSound.getAllFlagSoundsForDialog("SortDeviceScan");
            case 33:
                return pdSound.getAllFlagSoundsForDialog("IssuebagContentsScan");
            case 53:
                return pdSound.getAllFlagSoundsForDialog("FlagScan");
            case 54:
                return pdSound.getAllFlagSoundsForDialog("OutscanDeliveryLot");
            case 55:
                return pdSound.getAllFlagSoundsForDialog("TemporaryAssignPoolGarments");
            case 57:
                return pdSound.getAllFlagSoundsForDialog("CleanroomBatchEnhancedPacking");
            default:
                throw new IllegalArgumentException("Scan Type " + scantype + " not known !!!");
        }
    }
}
