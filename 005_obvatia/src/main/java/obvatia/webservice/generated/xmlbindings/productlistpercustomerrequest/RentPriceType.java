package obvatia.webservice.generated.xmlbindings.productlistpercustomerrequest;

import java.util.Date;

public class RentPriceType {

	private Date startDate;
	private boolean empty;

	public Date getStartDate() {
		return startDate;
	}

	public boolean isEmpty() {
		return empty;
	}
}
