package obvatia.webservice.generated.xmlbindings.productrequest;

/**
 * XML binding of a product in a product request.
 */
public class ProductType {

	/**
	 * XML binding of one size of the product.
	 */
	public static class ProductSizeType {
	}
}
