/*
 * Serves container lookups by ID code or by linked unique bundle, and a checkpoint scan that maps
 * the posted container and hands it to ScanService. The lookups use the class-level
 * @AbsTransactional, while the scan commits.
 */
package obvatia.rest.client.controllers;

import obvatia.bl.delivery.Container;
import obvatia.bl.scan.ScanService;
import obvatia.dal.AbsTransactional;
import obvatia.dal.delivery.PDContainer;
import obvatia.dal.delivery.PDContainerContentBundle;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.controllers.aspect.CheckPOTimestamp;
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

@RestController
@RequestMapping("/client/containers")
@AbsTransactional
public class ContainerController implements GenericController {
    private PDContainer pdContainer;
    private PDContainerContentBundle pdContainerContentBundle;
    private ContainerMapper containerMapper;
    private ScanService scanService;

    @GetMapping("/idCode:{idCode}")
    public ContainerResource getContainerByIDCode(@PathVariable String idCode, @RequestParam(defaultValue = "false") boolean loadContainerTotalWeight) throws ServerArchipelException {
        // loadContainerTotalWeight defaults to false when the query parameter is absent, and it is
        // passed to the lookup.
        Container container = pdContainer.getContainerByIDCode(idCode, loadContainerTotalWeight);
        // Content bundles are attached only when a container was found; a null container is still
        // handed to the mapper.
        if(container != null)
            container.setContainerContentBundles(pdContainerContentBundle.getContainerContentBundlesForContainer(container.getID()));
        return containerMapper.getResourceFromPO(container);
    }

    @GetMapping("/uniqueBundleID:{uniqueBundleID}")
    public ContainerResource getContainerLinkedToUniqueBundle(@PathVariable long uniqueBundleID) throws ServerArchipelException {
        // There is no null check here, unlike in the ID-code lookup, so the mapper receives
        // whatever the lookup returns.
        return containerMapper.getResourceFromPO(pdContainer.getContainerLinkedToUniqueBundle(uniqueBundleID));
    }

    @PostMapping("/processCheckpointScan")
    @CheckPOTimestamp
    @AbsTransactional(doCommit = true)
    public void processCheckpointScan(@RequestBody ContainerResource containerResource) throws ServerArchipelException {
        // The posted resource is mapped to a persistent Container before ScanService processes the
        // checkpoint scan.
        Container container = containerMapper.getPOFromResource(containerResource);
        scanService.processContainerCheckpointScan(container);
    }

}
