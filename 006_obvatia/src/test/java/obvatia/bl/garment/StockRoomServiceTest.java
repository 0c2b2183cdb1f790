/*
 * Runs StockRoomService with Mockito mocks injected in place of its data access and settings. The
 * setup makes every supplier loaded by id come back named "Supplier <id>" and priced in euro,
 * gives the euro a rate of 1.1 and code EUR, and gives product 5 with size 6 a supplier price of
 * 10. The first test shows the stock room's default supplier being chosen and the price converted
 * for a dollar customer; the second shows the product's supplier with no dated rate giving -2.
 */
package obvatia.bl.garment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.when;

import obvatia.bl.customer.Currency;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.SupplierProduct;
import obvatia.dal.customer.PDCurrency;
import obvatia.dal.customer.PDCurrencyExchangeRate;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.garment.PDStockDefinitionPerItem;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDSupplier;
import obvatia.dal.product.PDSupplierProduct;
import obvatia.dto.DTOCodeDouble;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.util.ArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

/**
 * The purchase price of a product size for a stock room and customer: the supplier it is bought
 * from, and its price converted into the customer's currency.
 */
@ExtendWith(MockitoExtension.class)
class StockRoomServiceTest {

	/**
	 * Currency ids used throughout: the euro, which is the suppliers' currency, and the dollar,
	 * which is the customer currency in most calls.
	 */
	private static final long EURO = 2;
	private static final long DOLLAR = 1;

	@Mock private PDStockDefinitionPerItem pdStockDefinitionPerItem;
	@Mock private PDProductListPerCustomer pdProductListPerCustomer;
	@Mock private PDProduct pdProduct;
	@Mock private PDSupplier pdSupplier;
	@Mock private PDCurrency pdCurrency;
	@Mock private PDSupplierProduct pdSupplierProduct;
	@Mock private PDCurrencyExchangeRate pdCurrencyExchangeRate;
	@Mock private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	@InjectMocks
	private StockRoomService service;

	private static Supplier supplier(long id) {
		Supplier supplier = new Supplier(id);
		supplier.setName("Supplier " + id);
		supplier.setCurrency(new Currency(EURO));
		return supplier;
	}

	@BeforeEach
	void supplierPricesInEuro() throws Exception {
		Currency euro = new Currency(EURO);
		euro.setCode("EUR");
		euro.setExchangeRate(1.1);
		SupplierProduct supplierProduct = new SupplierProduct();
		supplierProduct.setActualPrice(() -> 10.0);
		// The supplier is built from the requested id, so the name in the result shows which
		// supplier the service picked.
		when(pdSupplier.getSupplierMinimalInfo(anyLong())).thenAnswer(call -> supplier(call.getArgument(0)));
		when(pdCurrency.getCurrencyMinimalInfo(EURO)).thenReturn(euro);
		when(pdSupplierProduct.getSupplierProductForPurchasing(anyLong(), eq(5L), eq(6L))).thenReturn(supplierProduct);
	}

	@Test
	void stockRoomSupplierComesFirstAndItsPriceTakesTheCurrencyRate() throws Exception {
		// Stock room 3 and product 5 have default supplier 4.
		when(pdStockDefinitionPerItem.getDefaultSupplier(3L, 5L, false, -1L)).thenReturn(new Supplier(4));

		DTOCodeDouble price = service.getPurchasePrice(5, 6, 7, 3, 8, DOLLAR);
		DTOCodeDouble priceInEuro = service.getPurchasePrice(5, 6, 7, 3, 8, EURO);

		assertEquals("Supplier 4", price.getCode());
		assertEquals("EUR", price.getDescription());
		assertEquals(11.0, price.getNumber2(), 1e-9);
		assertEquals(10.0, priceInEuro.getNumber2(), 1e-9);
	}

	@Test
	void productSupplierWithoutADatedRateGivesMinusTwo() throws Exception {
		// Stock room 0 has no stubbed default supplier, so the mock returns null and the result
		// comes from product 5's supplier 9.
		when(pdProduct.getSupplierInfo(5L)).thenReturn(new Supplier(9));
		// With exchange rate determination set to 1 and an empty list of dated rates from dollar
		// to euro, the price comes back as -2 rather than as a converted amount.
		when(systemSettingsAndModulesMgr.getIntSettingValue("EXCHANGERATEDETERMINATION")).thenReturn(1);
		when(pdCurrencyExchangeRate.getExchangeRateForCurrenciesAndDate(eq(DOLLAR), eq(EURO), any())).thenReturn(new ArrayList<>());

		DTOCodeDouble price = service.getPurchasePrice(5, 6, 7, 0, 8, DOLLAR);

		assertEquals("Supplier 9", price.getCode());
		assertEquals(-2.0, price.getNumber2(), 1e-9);
	}
}
