/*
 * Persists a client's billing settings in CLIENTBILLINGINFO through the PersistenceDelegate SQL
 * set in the constructor. Each client has one row, keyed by CLIENT_ID rather than a generated ID,
 * holding bank references, payment and invoice settings, and audit columns.
 */
package obvatia.dal.pwb;

import obvatia.bl.billing.BankInstitution;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.bl.pwb.ClientInvoiceCategory;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/**
 * The billing settings of a client (one row per CLIENT_ID).
 */
@Repository
public class PDClientBillingInfo extends PersistenceDelegate<ClientBillingInfo> {

	/**
	 * There are fourteen columns: getParams gets that count for CREATE, and STORE sets thirteen of
	 * them and takes CLIENT_ID last.
	 */
	public PDClientBillingInfo() {
		TABLE_FIELDS = "CLIENT_ID, BANKINSTITUTION_ID, DEBTORNR, IBANNUMBER, INSURANCECOMPANY, INSURANCEPOLICYNUMBER, CLIENTINVOICECATEGORY_ID, LAUNDRYBANKINSTITUTION_ID, PAYMENTTYPE, SELFPAYMENT, SENDINVOICEBY, LABELSFREEOFCHARGE, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into CLIENTBILLINGINFO (" + TABLE_FIELDS + ") values (" + getParams(14) + ")";
		LOAD = "select " + TABLE_FIELDS + " from CLIENTBILLINGINFO where CLIENT_ID = ?";
		STORE = "update CLIENTBILLINGINFO set BANKINSTITUTION_ID = ?, DEBTORNR = ?, IBANNUMBER = ?, INSURANCECOMPANY = ?, INSURANCEPOLICYNUMBER = ?, CLIENTINVOICECATEGORY_ID = ?, LAUNDRYBANKINSTITUTION_ID = ?, PAYMENTTYPE = ?, SELFPAYMENT = ?, SENDINVOICEBY = ?, LABELSFREEOFCHARGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLIENT_ID = ?";
		REMOVE = "delete from CLIENTBILLINGINFO where CLIENT_ID = ?";
		TABLENAME = "CLIENTBILLINGINFO";
	}

	/**
	 * No new ID is drawn, so the client's ID must be on the object before create is called; it is
	 * returned unchanged.
	 */
	@Override
	public long create(PreparedStatement stmt, ClientBillingInfo obj, long sysUserID) throws Exception {
		// The row takes the ID of the object it belongs to.
		BillingSql.bind(stmt, obj.getID(), PDRowSupport.id(obj.getBankInstitution()), obj.getDebtorNr(), obj.getIbanNumber(), obj.getInsuranceCompany(), obj.getInsurancePolicyNumber(), PDRowSupport.id(obj.getInvoiceCategory()), PDRowSupport.id(obj.getLaundryBankInstitution()), obj.getPaymentType(), obj.getSelfPayment(), obj.getSendInvoiceBy(), obj.getLabelsFreeOfCharge(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ClientBillingInfo obj, long sysUserID) throws Exception {
		// Same order as in create without the leading ID, which goes last for the where clause.
		BillingSql.bind(stmt, PDRowSupport.id(obj.getBankInstitution()), obj.getDebtorNr(), obj.getIbanNumber(), obj.getInsuranceCompany(), obj.getInsurancePolicyNumber(), PDRowSupport.id(obj.getInvoiceCategory()), PDRowSupport.id(obj.getLaundryBankInstitution()), obj.getPaymentType(), obj.getSelfPayment(), obj.getSendInvoiceBy(), obj.getLabelsFreeOfCharge(), sysUserID, PDRowSupport.now(), obj.getID());
		// No updated row means no billing row exists for this client, which is reported as an
		// SQLException.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ClientBillingInfo obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	/**
	 * Reads fourteen columns from idx and returns idx + 14. Both bank columns become
	 * BankInstitution references, and numeric columns that are SQL NULL come back as 0 from
	 * getLong, getInt and getDouble.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, ClientBillingInfo obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setBankInstitution(PDRowSupport.ref(rs, idx++, BankInstitution::new));
		obj.setDebtorNr(rs.getLong(idx++));
		obj.setIbanNumber(rs.getString(idx++));
		obj.setInsuranceCompany(rs.getString(idx++));
		obj.setInsurancePolicyNumber(rs.getString(idx++));
		obj.setInvoiceCategory(PDRowSupport.ref(rs, idx++, ClientInvoiceCategory::new));
		obj.setLaundryBankInstitution(PDRowSupport.ref(rs, idx++, BankInstitution::new));
		obj.setPaymentType(rs.getInt(idx++));
		obj.setSelfPayment(rs.getDouble(idx++));
		obj.setSendInvoiceBy(rs.getInt(idx++));
		obj.setLabelsFreeOfCharge(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}
}
