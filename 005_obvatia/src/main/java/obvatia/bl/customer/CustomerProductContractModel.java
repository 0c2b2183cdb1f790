package obvatia.bl.customer;

import java.io.Serializable;
import java.util.List;

public class CustomerProductContractModel implements Serializable {

	/**
	 * Raw Lists, so element types are not checked. This class serializes only if the lists and
	 * their elements are serializable.
	 */
	private List validCombinations;
	private List sizeDefinitions;
	private List finishingMethods;

	/**
	 * The combinations of size and finishing method a customer may have for a product, with the
	 * product's sizes and finishing methods.
	 */
	public CustomerProductContractModel(List validCombinations, List sizeDefinitions, List finishingMethods) {
		this.validCombinations = validCombinations;
		this.sizeDefinitions = sizeDefinitions;
		this.finishingMethods = finishingMethods;
	}
}
