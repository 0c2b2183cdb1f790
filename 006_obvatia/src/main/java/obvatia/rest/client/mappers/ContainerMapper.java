/*
 * Converts between a container record and its REST resource in both directions. Scalar fields are
 * copied directly, and dates go through ABSDateUtils as long values. Related objects are either
 * reduced to plain IDs or handed to the nested mappers held in the fields. The customer is looked
 * up through the container persistence delegate by container ID rather than read from the
 * container. The reverse direction never sets a customer.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Container;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.delivery.PDContainer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.ContainerResource;
import obvatia.util.ABSDateUtils;

import org.springframework.stereotype.Service;

@Service
public class ContainerMapper implements GenericMapper<ContainerResource, Container> {
	/**
	 * Nested mappers and the container persistence delegate that the two update methods call for
	 * related objects.
	 */
	private ContainerTypeMapper containerTypeMapper;
	private PDContainer pdContainer;
	private CustomerMapper customerMapper;
	private StayMapper stayMapper;
	private ContainerContentBundleMapper containerContentBundleMapper;
	private DistributionPointMapper distributionPointMapper;

	@Override
	public void updateResourceFromPO(ContainerResource containerResource, Container container) throws ServerArchipelException {
		containerResource.setPrimaryID(container.getPrimaryID());
		containerResource.setSecondaryID(container.getSecondaryID());
		containerResource.setUsedByOtherBU(container.isUsedByOtherBU());
		// A missing owner customer becomes the ID -1. In the reverse direction any ID that is not
		// above zero becomes null again, so -1 and 0 both round-trip to "no owner".
		containerResource.setOwnerCustomerID(container.getOwnerCustomer() != null ? container.getOwnerCustomer().getID() : -1);
		containerResource.setOwnerBusinessUnitID(container.getOwnerBusinessUnit() != null ? container.getOwnerBusinessUnit().getID() : -1);
		// Same -1 convention as the owner IDs, for the business unit the container currently
		// belongs to.
		containerResource.setBusinessUnitID(container.getBusinessUnit() != null ? container.getBusinessUnit().getID() : -1);
		containerResource.setDateActive(ABSDateUtils.fromDateToLong(container.getDateActive()));
		containerResource.setDateInactive(ABSDateUtils.fromDateToLong(container.getDateInactive()));
		containerResource.setContainerType(containerTypeMapper.getResourceFromPO(container.getContainerType()));
		containerResource.setTareWeight(container.getTareWeight());
		// The customer comes from a separate lookup by this container's ID, not from a field of
		// the container object. If that lookup yields null, the default mapper path leaves the
		// resource customer null.
		containerResource.setCustomer(customerMapper.getResourceFromPO(pdContainer.getContainerCustomer(container.getID())));
		containerResource.setDistributionPoint(distributionPointMapper.getResourceFromPO(container.getDistributionPoint()));
		containerResource.setStay(stayMapper.getResourceFromPO(container.getStay()));
		containerResource.setTotalWeight(container.getTotalWeight());
		// A null or empty bundle collection becomes an empty list. A bundle that fails to map
		// leaves a null entry at its position.
		containerResource.setContainerContentBundles(containerContentBundleMapper.getResourcesFromPersistentObjects(container.getContainerContentBundles()));
		containerResource.setSystemUserID(container.getSystemUserID());
		containerResource.setTimestamp(container.getTimestamp());
	}

	@Override
	public void updatePOFromResource(Container container, ContainerResource containerResource) throws ServerArchipelException {
		container.setPrimaryID(containerResource.getPrimaryID());
		container.setSecondaryID(containerResource.getSecondaryID());
		container.setUsedByOtherBU(containerResource.isUsedByOtherBU());
		// Only an ID stub is created here, with no data loaded. For example, owner ID 42 gives a
		// Customer built with ID 42, while ID -1 gives null.
		container.setOwnerCustomer(containerResource.getOwnerCustomerID() > 0l ? new Customer(containerResource.getOwnerCustomerID()) : null);
		container.setOwnerBusinessUnit(containerResource.getOwnerBusinessUnitID() > 0l ? new BusinessUnit(containerResource.getOwnerBusinessUnitID()) : null);
		container.setBusinessUnit(containerResource.getBusinessUnitID() > 0l ? new BusinessUnit(containerResource.getBusinessUnitID()) : null);
		container.setDateActive(ABSDateUtils.fromLongToDate(containerResource.getDateActive()));
		container.setDateInactive(ABSDateUtils.fromLongToDate(containerResource.getDateInactive()));
		container.setContainerType(containerTypeMapper.getPOFromResource(containerResource.getContainerType()));
		container.setTareWeight(containerResource.getTareWeight());
		container.setDistributionPoint(distributionPointMapper.getPOFromResource(containerResource.getDistributionPoint()));
		container.setStay(stayMapper.getPOFromResource(containerResource.getStay()));
		container.setTotalWeight(containerResource.getTotalWeight());
		// NO_ACTION rebuilds each bundle only from resource data, without loading the stored
		// bundle first.
		container.setContainerContentBundles(containerContentBundleMapper.getPersistentObjectsFromResources(containerResource.getContainerContentBundles(),LoadActions.NO_ACTION));
		container.setSystemUserID(containerResource.getSystemUserID());
		container.setTimestamp(containerResource.getTimestamp());
	}
}
