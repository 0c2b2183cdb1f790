/*
 * Validates a scanned container for soil weighing. It looks up the container by its ID code and
 * returns null if none matches. Otherwise it adds the department description to the container and
 * maps it into a validation-info DTO. The container service then fills in the validation fields,
 * and the DTO gets the container's last weighing transaction.
 */
package obvatia.rest.client.controllers;

import obvatia.bl.container.ContainerService;
import obvatia.bl.delivery.Container;
import obvatia.dal.AbsTransactional;
import obvatia.dal.delivery.PDContainer;
import obvatia.dal.delivery.PDWeighingTransaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.SoilWeighingContainerValidationInfoDTO;
import obvatia.rest.client.mappers.ContainerMapper;
import obvatia.rest.client.mappers.WeighingTransactionMapper;
import obvatia.rest.controllers.GenericController;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/soilWeighing")
@AbsTransactional
public class SoilWeighingController implements GenericController {

    private PDContainer pdContainer;
    private ContainerService containerService;

    private ContainerMapper containerMapper;
    private WeighingTransactionMapper weighingTransactionMapper;

    private PDWeighingTransaction pdWeighingTransaction;

    @GetMapping("/idCode:{idCode}")
    public SoilWeighingContainerValidationInfoDTO getContainerByIDCode(@PathVariable String idCode) throws ServerArchipelException {
        Container container = pdContainer.getContainerByIDCode(idCode, false);
        // When no container has this ID code, null is returned, so the client gets an empty
        // response body rather than an empty DTO.
        if(container == null){
            return null;
        }

        // This runs before the container is mapped, so the department description it sets is
        // already on the container when containerMapper builds the resource.
        containerService.loadDepartmentDescriptionOnContainer(container);

        SoilWeighingContainerValidationInfoDTO containerValidationInfo = new SoilWeighingContainerValidationInfoDTO();
        containerValidationInfo.setContainer(containerMapper.getResourceFromPO(container));
        // This is called only after the container resource has been set on the DTO, so the service
        // gets a DTO that already holds it.
        containerService.fillContainerValidationInfoForSoilWeighing(containerValidationInfo);
        // The last weighing transaction is looked up by the container's database ID, not its
        // scanned ID code.
        containerValidationInfo.setLastWeighingTransaction(weighingTransactionMapper.getResourceFromPO(pdWeighingTransaction.getLastWeighingTransactionForContainer(container.getID())));
        return containerValidationInfo;
    }
}
