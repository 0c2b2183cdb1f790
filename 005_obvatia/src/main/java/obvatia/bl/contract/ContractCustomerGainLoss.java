/*
 * Persistent record of a contract customer being won or lost, holding a competitor and a
 * GainLostReason for each side plus two sales employees. The gain fields and the loss fields are
 * independent, so an instance can carry both sides, either one or neither. Every reference reads
 * null until set.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Employee;
import obvatia.bl.customer.GainLostReason;

public class ContractCustomerGainLoss extends PersistentObject {

	public ContractCustomerGainLoss() {
		this(-1);
	}

	public ContractCustomerGainLoss(long id) {
		super(id);
	}

	private Competitor lostCompetitor;
	private GainLostReason lostReason;
	private GainLostReason gainReason;
	private Competitor gainCompetitor;
	/**
	 * Two separate employee slots; nothing here orders them or requires the first to be filled
	 * before the second.
	 */
	private Employee salesEmployee;
	private Employee salesEmployee2;

	public Competitor getLostCompetitor() {
		return lostCompetitor;
	}

	public void setLostCompetitor(Competitor lostCompetitor) {
		this.lostCompetitor = lostCompetitor;
	}

	public GainLostReason getLostReason() {
		return lostReason;
	}

	public void setLostReason(GainLostReason lostReason) {
		this.lostReason = lostReason;
	}

	public void setGainReason(GainLostReason gainReason) {
		this.gainReason = gainReason;
	}

	public void setGainCompetitor(Competitor gainCompetitor) {
		this.gainCompetitor = gainCompetitor;
	}

	public void setSalesEmployee(Employee salesEmployee) {
		this.salesEmployee = salesEmployee;
	}

	public void setSalesEmployee2(Employee salesEmployee2) {
		this.salesEmployee2 = salesEmployee2;
	}

	public GainLostReason getGainReason() {
		return gainReason;
	}

	public Competitor getGainCompetitor() {
		return gainCompetitor;
	}

	public Employee getSalesEmployee() {
		return salesEmployee;
	}

	public Employee getSalesEmployee2() {
		return salesEmployee2;
	}
}
