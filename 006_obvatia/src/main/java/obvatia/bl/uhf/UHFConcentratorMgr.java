/*
 * Serves UHF concentrators: it records their host and port, returns configuration and tag filters,
 * and stores scanned items into multi-read scan batches before running the multi-read procedure.
 * It also compares concentrator counts with the plant licence and tracks reader connection status.
 * Per-item and per-reader work is routed through runThroughProxy(this), so each call gets its own
 * AbsTransactional commit and propagation settings. In updateUhfReaderStatus, a change between
 * connected and disconnected triggers a status e-mail.
 */
package obvatia.bl.uhf;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.scan.MultiReadScanBatch;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.scan.PDMultiReadScanBatch;
import obvatia.dal.uhf.PDUHFConcentrator;
import obvatia.dal.uhf.PDUHFReaderStatus;
import obvatia.dal.uhf.PDUHFTagFilter;
import obvatia.dto.uhf.LicenseCheckerUHFConcentratorDTO;
import obvatia.dto.uhf.UniqueItemDTO;
import obvatia.dto.uhfconcentrator.ConcentratorRequestDTO;
import obvatia.dto.uhfconcentrator.MultiReadScanBatchResponseDTO;
import obvatia.dto.uhfconcentrator.ScannedItemsDTO;
import obvatia.dto.uhfconcentrator.TagFilterListDTO;
import obvatia.dto.uhfconcentrator.UhfConcentratorConfigurationResponseDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service 
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class UHFConcentratorMgr extends GenericManager implements IUHFConcentratorMgr {
	
	private UHFConcetratorService uhfConcentratorService;
	private PDMultiReadScanBatch pdMultiReadScanBatch;
	private PDUHFReaderStatus pdUHFReaderStatus;
	private PDUHFTagFilter pdUhfTagFilter;
	private PDUHFConcentrator pdUHFConcentrator;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Host and port are written in a separate committed REQUIRES_NEW call before the configuration
	 * is built, so the update is kept even if the lookup afterwards fails.
	 */
	public UhfConcentratorConfigurationResponseDTO getUhfConcentratorConfiguration(ConcentratorRequestDTO request) throws ServerArchipelException {
		
		// A plain this-call would bypass the proxy that applies the method's own transaction
		// settings.
		runThroughProxy(this).updateUhfConcentratorHostNameAndPort(request.getCode(), request.getHostName(), request.getPort());		
		
		return uhfConcentratorService. getUhfConcentratorConfiguration(request);
	}
	
	@AbsTransactional(doCommit=true, propagation = AbsPropagation.REQUIRES_NEW)
	public void updateUhfConcentratorHostNameAndPort(String uhfConcentratorCode, String hostName, int port) throws ServerArchipelException {
		pdUHFConcentrator.updateHostNameAndPort(uhfConcentratorCode, hostName, port);
	}

	@AbsTransactional(doCommit=true)
	public MultiReadScanBatchResponseDTO createMultiReadScanBatch(MultiReadScanBatch multiReadScanBatch) throws ServerArchipelException {
		return new MultiReadScanBatchResponseDTO(pdMultiReadScanBatch.create(multiReadScanBatch));
	}	
	
	@AbsTransactional(doCommit=true)
	public void deleteMultiReadScanBatch(long multiReadScanBatchID) throws ServerArchipelException {
		pdMultiReadScanBatch.remove(multiReadScanBatchID);
		
	}
	
	/**
	 * Stores every scanned item of one sub-batch, then runs the multi-read procedure for that
	 * batch and sub-batch.
	 */
	public void registerScannedItems(ScannedItemsDTO scannedItemsDTO) throws ServerArchipelException {
		long batchID = scannedItemsDTO.getBatchID();
		int subBatchNr = scannedItemsDTO.getSubBatchNr();
		// Each item commits in its own REQUIRES_NEW transaction, so items already stored stay
		// committed if a later one throws and ends the loop.
		for (UniqueItemDTO item : scannedItemsDTO.getItemsScanned()) {
			runThroughProxy(this).createMultiReadScanBatchContentUnattended(batchID, subBatchNr, item);
		}
		// The procedure runs even when the item list is empty. A positive result is only logged,
		// never thrown.
		int res = runThroughProxy(this).doMultiReadProcedureUnattended(batchID, subBatchNr);
		if (res > 0) {
			ExceptionHandlerServer.handleWithLogOnly(new Exception("Problem when calling procedure from pack_multiread"), "Problem when calling procedure from pack_multiread. Result " + res); 
		}	
	}
	
	@AbsTransactional(doCommit=true, propagation = AbsPropagation.REQUIRES_NEW)
	public void createMultiReadScanBatchContentUnattended(long batchID, int subBatchNr, UniqueItemDTO item) {
		if (item.isContainerTag())
			scanService.createMultiReadScanBatchContentKnt(batchID, subBatchNr, item.getIdCode());
		else	
			scanService.createMultiReadScanBatchUnattended(batchID, subBatchNr, item);
	}

	@AbsTransactional(doCommit=true)
	public int doMultiReadProcedureUnattended(long batchID, int subBatchNumber) throws ServerArchipelException {
		return pdMultiReadScanBatch.doMultiReadProcedureUnattended(batchID, subBatchNumber);
	}	
	
	/**
	 * Returns null when the plant has no UHF reader module value or is within its licence.
	 * Otherwise it returns how far over it is.
	 */
	public LicenseCheckerUHFConcentratorDTO getConcentratorLicenseExceedingInfo(String plantCode) throws ServerArchipelException {
		if (!systemSettingsAndModulesMgr.getModuleValueForPlant(plantCode, ABSModules.UHFREADER).isEmpty()) {
			int numberOfConcentratorOnDB = pdUHFConcentrator.getNumberOfConcentratorOnPlant(plantCode);
			// The module value must parse as an int; a non-numeric value throws
			// NumberFormatException.
			int numberOfConcentratorOnLicense = Integer.parseInt(systemSettingsAndModulesMgr.getModuleValueForPlant(plantCode, ABSModules.UHFREADER));
			// Example: 7 concentrators on the database and a licence of 5 give an exceeded value
			// of 2 and a max of 5. With 5 on the database, null is returned.
			if (numberOfConcentratorOnDB > numberOfConcentratorOnLicense) {
				LicenseCheckerUHFConcentratorDTO licenceCheckerValues = new LicenseCheckerUHFConcentratorDTO();
				licenceCheckerValues.setLicenseExceededValue(numberOfConcentratorOnDB - numberOfConcentratorOnLicense);
				licenceCheckerValues.setLicenseMaxValue(numberOfConcentratorOnLicense);				
				return licenceCheckerValues;
			}				
		}
		return null;
	}

	@Override
	public void updateStatusForUnattendedUhfReaderConfigurationList(List<Long> uhfReaderConfigurationList,
			int status) throws ServerArchipelException
	{
		// Each id is updated in its own committed call, so earlier updates stay even if a later
		// one throws.
		for (Long uhfReaderConfigurationId : uhfReaderConfigurationList)
		{
			runThroughProxy(this).updateStatusForUnattendedUhfReaderConfiguration(uhfReaderConfigurationId, status);
		}
	}

	@AbsTransactional(doCommit=true)
	public void updateStatusForUnattendedUhfReaderConfiguration(long uhfReaderConfigurationId, int status) throws ServerArchipelException
	{
		// Reports an e-mail only when the connection status actually flips between connected and
		// not connected.
		int previousStatus = -999;
		boolean statusChangedToFailure;
		boolean statusChangedToConnected;
		try
		{
			previousStatus = updateUhfReaderStatus(uhfReaderConfigurationId, status);
			//status 1 is connected, -1 is not connected
			statusChangedToFailure = (previousStatus == 1) && (status == -1);
			statusChangedToConnected = (previousStatus == -1) && (status == 1);
		} catch (Exception e)
		{
			// Any failure in the update is logged, and the method returns before the e-mail step.
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			return;
		}

		
		if (statusChangedToFailure || statusChangedToConnected)
		{
			uhfService.sendEmailForUhfReaderStatusChange(uhfReaderConfigurationId, statusChangedToFailure);
		}
		
	}

	@Override
	@AbsTransactional(doCommit=true)
	public int updateUhfReaderStatus(Long uhfReaderConfigurationId, int status) throws ServerArchipelException
	{
		// Returns the status stored before the update, or -999 when no status row exists.
		int previousStatus = -999;
		try
		{
			UHFReaderStatus uhfReaderStatus = pdUHFReaderStatus.findUHFReaderStatus(uhfReaderConfigurationId);
			if (uhfReaderStatus != null)
			{
				previousStatus = uhfReaderStatus.getStatus();
			}
			// Called even when no status row was found, in which case uhfReaderStatus is null.
			uhfService.updateStatusForUhfReaderConfiguration(uhfReaderStatus, uhfReaderConfigurationId, status);
		} catch (Exception e)
		{
			// Errors are passed to ExceptionHandlerServer.handle. If that returns, whatever
			// previous status was read so far is still returned.
			ExceptionHandlerServer.handle(e);
		}
		
		return previousStatus;
	}

	@Override
	public TagFilterListDTO getUhfTagFilterList() throws ServerArchipelException
	{
		// Converts the tag filters returned by getCollection(null) into the DTO list sent back.
		return new TagFilterListDTO(TagFilterListDTO.convertTagFilterListToTagFilterDTOList(pdUhfTagFilter.getCollection(null)));
	}
	

}
