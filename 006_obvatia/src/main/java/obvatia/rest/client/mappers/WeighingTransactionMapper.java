/*
 * Converts weighing transactions between the business object and its REST resource, in both
 * directions. Container, container type, customer, department, distribution point and weighing
 * category go through their own mappers. Creation and cancellation timestamps travel as longs, and
 * the parent transaction is flattened to its ID and rebuilt from that ID. Weights, decimals,
 * sequence number, type, origin, brand type and transfer status are copied directly.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.delivery.WeighingTransaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.WeighingTransactionResource;
import obvatia.util.ABSDateUtils;

import org.springframework.stereotype.Service;

@Service
public class WeighingTransactionMapper implements GenericMapper<WeighingTransactionResource, WeighingTransaction> {

    /**
     * These mappers for the nested references are each used once per direction for every
     * transaction.
     */
    private ContainerMapper containerMapper;

    private CustomerMapper customerMapper;

    private DepartmentMapper departmentMapper;

    private WeighingCategoryMapper weighingCategoryMapper;

    private ContainerTypeMapper containerTypeMapper;

    private DistributionPointMapper distributionPointMapper;

    @Override
    public void updateResourceFromPO(WeighingTransactionResource weighingTransactionResource, WeighingTransaction weighingTransaction) throws ServerArchipelException {
        weighingTransactionResource.setCreationTimestamp(ABSDateUtils.fromTimestampToLong(weighingTransaction.getCreationTimestamp()));
        // Nested references go to their mappers with no null check here, so each mapper decides
        // what a missing reference becomes.
        weighingTransactionResource.setContainer(containerMapper.getResourceFromPO(weighingTransaction.getContainer()));
        weighingTransactionResource.setContainerType(containerTypeMapper.getResourceFromPO(weighingTransaction.getContainerType()));
        weighingTransactionResource.setCustomer(customerMapper.getResourceFromPO(weighingTransaction.getCustomer()));
        weighingTransactionResource.setDepartment(departmentMapper.getResourceFromPO(weighingTransaction.getDepartment()));
        weighingTransactionResource.setDistributionPoint(distributionPointMapper.getResourceFromPO(weighingTransaction.getDistributionPoint()));
        weighingTransactionResource.setWeighingCategory(weighingCategoryMapper.getResourceFromPO(weighingTransaction.getWeighingCategory()));
        weighingTransactionResource.setGrossWeight(weighingTransaction.getGrossWeight());
        weighingTransactionResource.setTareWeight(weighingTransaction.getTareWeight());
        // Without a parent the ID is not set, and the resource keeps its default. The reverse
        // direction treats any ID of 0 or below as having no parent.
        if (weighingTransaction.getParentWeighingTransaction() != null) weighingTransactionResource.setParentWeighingTransactionID(weighingTransaction.getParentWeighingTransaction().getID());
        weighingTransactionResource.setTransferStatus(weighingTransaction.getTransferStatus());
        weighingTransactionResource.setCancellationTimestamp(ABSDateUtils.fromTimestampToLong(weighingTransaction.getCancellationTimestamp()));
        weighingTransactionResource.setWeightDecimals(weighingTransaction.getWeightDecimals());
        weighingTransactionResource.setWeighingSequenceNr(weighingTransaction.getWeighingSequencenr());
        weighingTransactionResource.setWeighingTransactionType(weighingTransaction.getWeighingTransactionType());
        weighingTransactionResource.setOrigin(weighingTransaction.getOrigin());
        weighingTransactionResource.setBrandType(weighingTransaction.getBrandType());
    }

    @Override
    public void updatePOFromResource(WeighingTransaction weighingTransaction, WeighingTransactionResource weighingTransactionResource) throws ServerArchipelException {
        // Timestamps here are converted without the greater-than-zero check used for the
        // container's weighing timestamp, so a value of 0 is converted as well.
        weighingTransaction.setCreationTimestamp(ABSDateUtils.fromLongToTimestamp(weighingTransactionResource.getCreationTimestamp()));
        weighingTransaction.setContainer(containerMapper.getPOFromResource(weighingTransactionResource.getContainer()));
        weighingTransaction.setContainerType(containerTypeMapper.getPOFromResource(weighingTransactionResource.getContainerType()));
        weighingTransaction.setCustomer(customerMapper.getPOFromResource(weighingTransactionResource.getCustomer()));
        weighingTransaction.setDepartment(departmentMapper.getPOFromResource(weighingTransactionResource.getDepartment()));
        weighingTransaction.setDistributionPoint(distributionPointMapper.getPOFromResource(weighingTransactionResource.getDistributionPoint()));
        weighingTransaction.setWeighingCategory(weighingCategoryMapper.getPOFromResource(weighingTransactionResource.getWeighingCategory()));
        // Gross and tare weights are copied as they are. The weight decimals value travels
        // separately and is not applied to them here.
        weighingTransaction.setGrossWeight(weighingTransactionResource.getGrossWeight());
        weighingTransaction.setTareWeight(weighingTransactionResource.getTareWeight());
        // A parent ID greater than zero builds a new WeighingTransaction holding only that ID; for
        // example, 42 gives a bare parent with ID 42. An ID of 0 or below sets the parent to null,
        // replacing any existing one.
        weighingTransaction.setParentWeighingTransaction(weighingTransactionResource.getParentWeighingTransactionID()>0 ? new WeighingTransaction(weighingTransactionResource.getParentWeighingTransactionID()) : null);
        weighingTransaction.setTransferStatus(weighingTransactionResource.getTransferStatus());
        weighingTransaction.setCancellationTimestamp(ABSDateUtils.fromLongToTimestamp(weighingTransactionResource.getCancellationTimestamp()));
        weighingTransaction.setWeightDecimals(weighingTransactionResource.getWeightDecimals());
        weighingTransaction.setWeighingSequenceNr(weighingTransactionResource.getWeighingSequenceNr());
        weighingTransaction.setWeighingTransactionType(weighingTransactionResource.getWeighingTransactionType());
        weighingTransaction.setOrigin(weighingTransactionResource.getOrigin());
        weighingTransaction.setBrandType(weighingTransactionResource.getBrandType());
    }

}
