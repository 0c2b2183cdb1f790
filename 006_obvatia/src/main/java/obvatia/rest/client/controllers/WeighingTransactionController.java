/*
 * Handles weighing transactions for the client under /client/weighingTransactions. Reads come from
 * PDWeighingTransaction and are converted to resources by WeighingTransactionMapper. Writes go the
 * other way: the mapper turns the request body into a persistent object, which
 * WeighingTransactionService then creates or modifies. Removing contents and cancelling take plain
 * request parameters and go straight to the service.
 */
package obvatia.rest.client.controllers;

import obvatia.bl.delivery.WeighingTransaction;
import obvatia.bl.delivery.WeighingTransactionService;
import obvatia.dal.AbsTransactional;
import obvatia.dal.delivery.PDWeighingTransaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.WeighingTransactionResource;
import obvatia.rest.client.mappers.WeighingTransactionMapper;
import obvatia.rest.controllers.GenericController;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/weighingTransactions")
@AbsTransactional
public class WeighingTransactionController implements GenericController {

    private WeighingTransactionMapper weighingTransactionMapper;
    private PDWeighingTransaction pdWeighingTransaction;
    private WeighingTransactionService weighingTransactionService;

    @GetMapping
    public List<WeighingTransactionResource> getWeighingTransactions() throws ServerArchipelException {
        // The request carries no parameters, so the choice of workstation and the meaning of
        // "latest" are settled inside this DAL call.
        List<WeighingTransaction> transactionsList = pdWeighingTransaction.getLatestWeighingTransactionsFromCurrentWorkstation();
        // Each persistent object is converted to a resource before being returned as JSON.
        return weighingTransactionMapper.getResourcesFromPersistentObjects(transactionsList);
    }

    /**
     * Every POST to the collection root is created as a soil-credit weighing transaction. The new
     * transaction's ID is returned as the response body.
     */
    @PostMapping
    @AbsTransactional(doCommit = true)
    public long createWeighingTransaction(@RequestBody WeighingTransactionResource weighingTransactionResource) throws ServerArchipelException {
        return weighingTransactionService.createSoilCreditWeighingTransaction(weighingTransactionMapper.getPOFromResource(weighingTransactionResource));
    }

    /**
     * The transaction ID comes from the path, and the new field values come from the JSON body.
     */
    @PatchMapping("/{weighingTransactionID}")
    @AbsTransactional(doCommit = true)
    public void modifyWeighingTransaction(@PathVariable long weighingTransactionID, @RequestBody WeighingTransactionResource weighingTransactionResource) throws ServerArchipelException {
        weighingTransactionService.modifyWeighingTransaction(weighingTransactionMapper.getPOFromResource(weighingTransactionResource));
    }

    /**
     * grossWeight is a double and weighingCategoryID a long. Both are bound from query parameters,
     * not from a body.
     */
    @PostMapping("/removeContents")
    @AbsTransactional(doCommit = true)
    public void removeContents(@RequestParam long weighingTransactionID, @RequestParam double grossWeight,
                               @RequestParam long weighingCategoryID) throws ServerArchipelException {
        weighingTransactionService.removeContents(weighingTransactionID, grossWeight, weighingCategoryID);
    }

    /**
     * Cancelling needs both the transaction ID and a container ID, and both are passed to the
     * service together.
     */
    @PostMapping("/cancel")
    @AbsTransactional(doCommit = true)
    public void cancelWeighingTransaction(@RequestParam long weighingTransactionID, @RequestParam long containerID) throws ServerArchipelException {
        weighingTransactionService.cancelWeighingTransaction(weighingTransactionID, containerID);
    }

    /**
     * A read-only check on the class-level transaction. It reports whether the given parent
     * transaction has a child transaction.
     */
    @GetMapping("/{parentTransactionID}/hasChildTransaction")
    public boolean hasChildTransaction(@PathVariable long parentTransactionID) throws ServerArchipelException {
        return pdWeighingTransaction.hasChildTransaction(parentTransactionID);
    }
}
