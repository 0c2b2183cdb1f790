package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.product.WeighingCategory;

import java.sql.Timestamp;

public class WeighingTicketLine extends PersistentObject {

	private Container container;
	private ContainerType containerType;
	private Department department;
	private DistributionPoint distributionPoint;
	private UNKNOWN grossWeight;
	private UNKNOWN soilPortion;
	private UNKNOWN tareWeight;
	private WeighingCategory weighingCategory;
	private UNKNOWN weighingSequenceNr;
	private WeighingTicket weighingTicket;
	private Timestamp weighingTimestamp;
	private int weightDecimals;
	private short sequenceNumber;

	public WeighingTicketLine() {
		this(-1);
	}

	public WeighingTicketLine(long id) {
		super(id);
	}

	public Container getContainer() {
		return container;
	}

	public ContainerType getContainerType() {
		return containerType;
	}

	public Department getDepartment() {
		return department;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public UNKNOWN getGrossWeight() {
		return grossWeight;
	}

	public void setGrossWeight(UNKNOWN grossWeight) {
		this.grossWeight = grossWeight;
	}

	public UNKNOWN getSoilPortion() {
		return soilPortion;
	}

	public void setSoilPortion(UNKNOWN soilPortion) {
		this.soilPortion = soilPortion;
	}

	public UNKNOWN getTareWeight() {
		return tareWeight;
	}

	public WeighingCategory getWeighingCategory() {
		return weighingCategory;
	}

	public UNKNOWN getWeighingSequenceNr() {
		return weighingSequenceNr;
	}

	public WeighingTicket getWeighingTicket() {
		return weighingTicket;
	}

	public void setWeighingTicket(WeighingTicket weighingTicket) {
		this.weighingTicket = weighingTicket;
	}

	public Timestamp getWeighingTimestamp() {
		return weighingTimestamp;
	}

	public int getWeightDecimals() {
		return weightDecimals;
	}

	public void setSequenceNumber(short sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}
}
