package obvatia.webservice.generated.xmlbindings.productlistpercustomerrequest;

import obvatia.bl.customer.MatColor;

public class MatColorType {

	private MatColor matColor;
	private String colorCode;
	private boolean setColorCode;
	private boolean empty;

	public MatColor getMatColor() {
		return matColor;
	}

	public String getColorCode() {
		return colorCode;
	}

	public boolean isSetColorCode() {
		return setColorCode;
	}

	public boolean isEmpty() {
		return empty;
	}
}
