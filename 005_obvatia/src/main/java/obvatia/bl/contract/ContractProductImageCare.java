/*
 * Contract product variant with two int fields, image care and compliancy rule, each 0 until set.
 */
package obvatia.bl.contract;


public class ContractProductImageCare extends ContractProduct {

	public ContractProductImageCare() {
		this(-1);
	}

	public ContractProductImageCare(long id) {
		super(id);
	}

	/**
	 * getComponentValues in IContractImageCareGroupFields tests bits 1, 2 and 4 of such a value: 5
	 * gives Y, N, Y.
	 */
	private int imageCare;
	private int compliancyRule;

	public int getImageCare() {
		return imageCare;
	}

	public void setImageCare(int imageCare) {
		this.imageCare = imageCare;
	}

	public void setCompliancyRule(int compliancyRule) {
		this.compliancyRule = compliancyRule;
	}

	public int getCompliancyRule() {
		return compliancyRule;
	}
}
