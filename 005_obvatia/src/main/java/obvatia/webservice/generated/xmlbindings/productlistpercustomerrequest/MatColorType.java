package obvatia.webservice.generated.xmlbindings.productlistpercustomerrequest;

/**
 * One mat color of a product-list-per-customer request: color type (MatColor), sequence number and color code.
 */
public class MatColorType {

	/**
	 * Both numbers are boxed and null when absent. No range is enforced.
	 */
	private Integer sequenceNumber;
	private Integer matColor;
	private String colorCode;

	public Integer getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(Integer value) {
		this.sequenceNumber = value;
	}

	public Integer getMatColor() {
		return matColor;
	}

	public void setMatColor(Integer value) {
		this.matColor = value;
	}

	public String getColorCode() {
		return colorCode;
	}

	public void setColorCode(String value) {
		this.colorCode = value;
	}

	/**
	 * Null check only: an empty color code still counts as set.
	 */
	public boolean isSetColorCode() {
		return colorCode != null;
	}
}
