package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;

import java.sql.Date;

public class InternetOrder extends PersistentObject {

	private Date date;
	private DistributionPoint distributionPoint;
	private String internetOrderLines;
	private int status;

	public InternetOrder() {
		this(-1);
	}

	public InternetOrder(long id) {
		super(id);
	}

	public Date getDate() {
		return date;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public String getInternetOrderLines() {
		return internetOrderLines;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
