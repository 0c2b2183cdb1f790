package obvatia.bl.scan;

import obvatia.bl.GenericManager;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dto.scan.DTOUniqueItemReturnToStock;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.time.LocalDate;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Return-to-stock decisions of the scan web app, handed on to the return-to-stock service.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ReturnToStockMgr extends GenericManager implements IReturnToStockMgr {

	/**
	 * The product list line of the item's customer that its residual value is taken from and the
	 * item's replacement price as of today.
	 */
	public DTOUniqueItemReturnToStock fillDeterminedValues(DTOUniqueItemReturnToStock dto) throws ServerArchipelException {
		UniqueItem uniqueItem = dto.getUniqueItem();
		// The customer ID is -1 for an item without a customer.
		long customerID = uniqueItem.getCustomer() != null ? uniqueItem.getCustomer().getID() : -1L;
		ProductListPerCustomer plpc = returnToStockService.determinePLPCForResidual(uniqueItem, customerID);
		// The line may be null; it is stored anyway and later yields no scheme.
		dto.setResidualPlpc(plpc);
		// The scheme comes only from the line, with no default, and the price is taken as of
		// today.
		dto.setReplacementPrice(returnToStockService.determineReplacementPrice(uniqueItem, plpc,
				returnToStockService.determineResidualValueScheme(null, plpc), Date.valueOf(LocalDate.now())));
		return dto;
	}
}
