/*
 * Holds one line of a weighing ticket: the container and container type weighed, the department,
 * distribution point and weighing category it is booked to, the gross and tare weights, a soil
 * portion, the weighing timestamp and sequence values, and a back reference to its WeighingTicket.
 * It implements IPOChild through getDbFlag, which returns the char stored by setDbFlag. No method
 * computes a net weight; gross and tare are kept apart.
 */
package obvatia.bl.delivery;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.product.WeighingCategory;

import java.sql.Timestamp;

public class WeighingTicketLine extends PersistentObject implements IPOChild {

	private Container container;
	private ContainerType containerType;
	private Department department;
	private DistributionPoint distributionPoint;
	/**
	 * Gross and tare are stored as given and never combined here, so any net weight has to be
	 * worked out by the caller.
	 */
	private double grossWeight;
	/**
	 * A double stored alongside the weights; no method here applies it to them.
	 */
	private double soilPortion;
	private double tareWeight;
	private WeighingCategory weighingCategory;
	/**
	 * A String, while sequenceNumber below is a short; the two are separate fields with separate
	 * setters.
	 */
	private String weighingSequenceNr;
	/**
	 * Back reference to the owning ticket. Setting it does not add this line to the ticket's line
	 * list, so the caller must link both sides.
	 */
	private WeighingTicket weighingTicket;
	private Timestamp weighingTimestamp;
	/**
	 * Number of decimals for the weights; the stored doubles are not rounded to it here.
	 */
	private int weightDecimals;
	/**
	 * A short, so values must fit between -32768 and 32767.
	 */
	private short sequenceNumber;
	/**
	 * Returned by the IPOChild getDbFlag override; it holds the char value 0 until setDbFlag is
	 * called.
	 */
	private char dbFlag;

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

	public double getGrossWeight() {
		return grossWeight;
	}

	public void setGrossWeight(double grossWeight) {
		this.grossWeight = grossWeight;
	}

	public double getSoilPortion() {
		return soilPortion;
	}

	public void setSoilPortion(double soilPortion) {
		this.soilPortion = soilPortion;
	}

	public double getTareWeight() {
		return tareWeight;
	}

	public WeighingCategory getWeighingCategory() {
		return weighingCategory;
	}

	public String getWeighingSequenceNr() {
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

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public void setDepartment(Department department) {
		this.department = department;
	}

	public void setWeighingCategory(WeighingCategory weighingCategory) {
		this.weighingCategory = weighingCategory;
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	public void setContainer(Container container) {
		this.container = container;
	}

	public void setContainerType(ContainerType containerType) {
		this.containerType = containerType;
	}

	public void setTareWeight(double tareWeight) {
		this.tareWeight = tareWeight;
	}

	public void setWeighingSequenceNr(String weighingSequenceNr) {
		this.weighingSequenceNr = weighingSequenceNr;
	}

	public void setWeighingTimestamp(Timestamp weighingTimestamp) {
		this.weighingTimestamp = weighingTimestamp;
	}

	public void setWeightDecimals(int weightDecimals) {
		this.weightDecimals = weightDecimals;
	}

	public short getSequenceNumber() {
		return sequenceNumber;
	}
}
