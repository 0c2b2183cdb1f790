package obvatia.rest.client.controllers;

import obvatia.bl.delivery.Container;
import obvatia.bl.scan.ScanService;
import obvatia.dal.AbsTransactional;
import obvatia.dal.delivery.PDContainer;
import obvatia.dal.delivery.PDContainerContentBundle;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.controllers.aspect.CheckPOTimestamp;
import obvatia.rest.client.dtos.SoilScannedContainerDTO;
import obvatia.rest.client.entities.ContainerResource;
import obvatia.rest.client.mappers.ContainerMapper;
import obvatia.rest.controllers.GenericController;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * This class is in charge of providing the endpoints called for the process of scanning a Container into a new location
 */
@RestController
@RequestMapping("/client/containerInscan")
@AbsTransactional
public class ContainerInscanController implements GenericController {

    private PDContainer pdContainer;
    private PDContainerContentBundle pdContainerContentBundle;
    
    private ContainerMapper containerMapper;
    private ScanService scanService;
    
    /**
     * This service gets a {@link Container} object using a scanned ID code so it can then be scanned into a new department
     * @param idCode the scanned ID code
     * @return if the ID code is from a valid {@link Container},  {@link SoilScannedContainerDTO} is returned with all required information for the screen to do its logic, else an empty {@link SoilScannedContainerDTO} is returned
     * @throws ServerArchipelException
     */
	@GetMapping("/idCode:{idCode}")
	public SoilScannedContainerDTO scanContainer(@PathVariable String idCode) throws ServerArchipelException {
		
		// Starts as an empty DTO so an unknown ID code still returns a non-null body; callers must
		// treat a DTO with no container as "not found" rather than expect null.
		SoilScannedContainerDTO inscannedContainer = new SoilScannedContainerDTO();
		
		Container container = pdContainer.getContainerByIDCode(idCode);

		if (container != null) {
			// Bundles are attached before mapping so the resource sent to the client carries the
			// container's contents; mapping first would leave them out.
			container.setContainerContentBundles(pdContainerContentBundle.getContainerContentBundlesForContainer(container.getID()));
			inscannedContainer = pdContainer.getSoilScannedContainer(container.getID());
			// The DTO from getSoilScannedContainer is replaced wholesale, so the container is set
			// on it afterwards; setting it on the earlier empty instance would be lost.
			inscannedContainer.setContainer(containerMapper.getResourceFromPO(container));
		}
		
		return inscannedContainer;
	}
	
	/**
	 * This service processes an inscan transaction of a container to a new department
	 * @param tareWeight the weight of the inscanning container
	 * @param tareOnMode flag indicating if tare mode is on
	 * @param containerResource {@link ContainerResource} representing the inscanning container
	 * @throws ServerArchipelException
	 */
	@PostMapping("/process")
	@CheckPOTimestamp
	@AbsTransactional(doCommit = true)
	public void processScan(@RequestParam double tareWeight,@RequestParam boolean tareOnMode, @RequestBody ContainerResource containerResource) throws ServerArchipelException{
		// The container is rebuilt from the client resource, so the scan works on the state the
		// client sent; @CheckPOTimestamp guards against that state being stale.
		Container container = containerMapper.getPOFromResource(containerResource);

		// transaction type IDs: 512 for inscan with tare, 511 for plain inscan
		long transactionTypeID = tareOnMode ? 512L : 511L;
		// Tare weight is passed whatever the mode; only the transaction type ID changes between
		// tare and plain inscan.
		scanService.processContainerInScan(transactionTypeID, tareWeight, container);
	}
}
