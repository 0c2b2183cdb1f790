package obvatia.webservice.generated.xmlbindings.productlistpercustomerrequest;

import java.util.Date;

public class WashDiscountType {

	private Date startDate;
	private boolean empty;

	public Date getStartDate() {
		return startDate;
	}

	public boolean isEmpty() {
		return empty;
	}
}
