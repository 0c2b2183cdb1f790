package obvatia.dal.pwb;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Flag;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientPrivatePerson;
import obvatia.bl.pwb.ClientResident;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDClient extends PersistenceDelegate<Client>   {	
	private PDDistributionPoint pdDistributionPoint;
	private PDDepartmentRoom pdDepartmentRoom;

	/**
	 * Unlinks a client_link row from its client while recording the acting user and time; the row
	 * itself is kept.
	 */
	private void removeLink (long id) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "";
		try {
			sqlStatement =
					"update client_link " +
					"set client_id = null, " +
					"    systemuser_id = ?, " +
					"    timestamp = ? " +
					"where client_link_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSysUserID());
			stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(3, id);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				// Close errors go through the same handler so a failed close is reported, not
				// swallowed.
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	public void loadClientExtraInfoForMaintainScreen (Client client) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "";

		// A null client is ignored, before any statement is prepared.
		if (client == null)
			return;

		try {
			// Both queries return the same column layout, with null for room number in the
			// private-person case, so the reads below share indexes.
			if (client instanceof ClientResident) {		   
				sqlStatement = 
					"select c.customernumber, c.name, " +
					"       dr.roomnumber, " +
					"       d.department_id, d.departmentnumber, d.description " +
					"      ,c.customernumber, c.name, " +
					"       crr.currency_id, crr.code, crr.description, crr.decimals, crr.invoiceamountdecimals " +
					"       , cl.FLAG_ID " +
					"from client cl, clientresident cr, customer c, department d, departmentroom dr, currency crr " +
					"where cl.client_id = ? " +
					"      and cl.client_id = cr.client_id " +
					"      and cl.customer_id = c.customer_id " +
					"      and cr.departmentroom_id = dr.departmentroom_id " +
					"      and dr.department_id = d.department_id " +
					"      and c.currency_id = crr.currency_id";
			} else {
				sqlStatement = 
					"select c.customernumber, c.name, " +
					"       null, " +
					"       d.department_id, d.departmentnumber, d.description, " +
					"       c.customernumber, c.name, " +
					"       crr.currency_id, crr.code, crr.description, crr.decimals, crr.invoiceamountdecimals " +
					"       , cl.FLAG_ID " +		
					"from client cl, clientprivateperson cpp, customer c, department d, distributionpoint dp, currency crr " +
					"where cl.client_id = ? " +
					"      and cl.client_id = cpp.client_id " +
					"      and cl.customer_id = c.customer_id " +
					"      and cpp.distributionpoint_id = dp.distributionpoint_id " +
					"      and dp.department_id = d.department_id " +
					"      and c.currency_id = crr.currency_id";
			}

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, client.getID());
			rs = stmt.executeQuery();

			// No row leaves the client unchanged; unlike the print-queue and invoicing loaders
			// this does not raise an error.
			if (rs.next()) {
				client.getCustomer().setNumber(rs.getLong(1));
				client.getCustomer().setName(rs.getString(2));

				if (client instanceof ClientResident) {
					((ClientResident) client).getDepartmentRoom().setRoomNumber(rs.getString(3));
					((ClientResident) client).getDepartmentRoom().setDepartment(new Department(rs.getLong(4)));
					((ClientResident) client).getDepartmentRoom().getDepartment().setNumber(rs.getLong(5));
					((ClientResident) client).getDepartmentRoom().getDepartment().setDescription(rs.getString(6));		  
				} else if (client instanceof ClientPrivatePerson) {
					((ClientPrivatePerson) client).getDistributionPoint().setDepartment(new Department(rs.getLong(4)));
					((ClientPrivatePerson) client).getDistributionPoint().getDepartment().setNumber(rs.getLong(5));		   
					((ClientPrivatePerson) client).getDistributionPoint().getDepartment().setDescription(rs.getString(6));
				}

				// Columns 7 and 8 repeat customer number and name and overwrite the values set
				// above with the same data.
				client.getCustomer().setNumber(rs.getLong(7));
				client.getCustomer().setName(rs.getString(8));
				client.getCustomer().setCurrency(new Currency(rs.getLong(9)));
				client.getCustomer().getCurrency().setCode(rs.getString(10));
				client.getCustomer().getCurrency().setDescription(rs.getString(11));
				client.getCustomer().getCurrency().setDecimals(rs.getInt(12));
				client.getCustomer().getCurrency().setInvoiceAmountDecimals(rs.getInt(13));

				// A null flag id clears any flag already on the client instead of keeping it.
				long id = rs.getLong(14);
				if (rs.wasNull()) {
					client.setFlag(null);
				}
				else {
					client.setFlag(new Flag(id));
					genericLoadInfo(client.getFlag());
				}

			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	public void loadClientExtraInfoForPrintQueue (Client client) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "";

		if (client == null)
			return;

		try {
			if (client instanceof ClientResident) {
				sqlStatement = 
					"select dr.roomnumber, dr.department_id, d.departmentnumber, d.description, " +
					"       dr.distributionpoint_id, dip.distributionpointnumber, dip.description, " +
					"       dip.deliverypoint_id, delp.code, delp.description " +
					"from clientresident cr, departmentroom dr, department d, distributionpoint dip, deliverypoint delp " +
					"where cr.client_id = ? " +
					"      and cr.departmentroom_id = dr.departmentroom_id " +
					"      and dr.department_id = d.department_id " +
					"      and dr.distributionpoint_id = dip.distributionpoint_id " +
					"      and dip.deliverypoint_id = delp.deliverypoint_id ";
			} else {
				sqlStatement = 
					"select dip.distributionpointnumber, dip.description, " +
					"       cpp.deliverypoint_id, delp.code, delp.description, " +
					"       dip.deliverypoint_id, delPointLinkedToDIP.code, delPointLinkedToDIP.description " +
					"from clientprivateperson cpp left outer join deliverypoint delp on cpp.deliverypoint_id = delp.deliverypoint_id, " +
					"     distributionpoint dip, DELIVERYPOINT delPointLinkedToDIP " +
					"where cpp.client_id = ? " +
					"      and cpp.distributionpoint_id = dip.distributionpoint_id and delPointLinkedToDIP.deliverypoint_id = dip.deliverypoint_id ";
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, client.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				if (client instanceof ClientResident cr) {
					cr.getDepartmentRoom().setRoomNumber(rs.getString(1));
					cr.getDepartmentRoom().setDepartment(new Department(rs.getLong(2)));
					cr.getDepartmentRoom().getDepartment().setNumber(rs.getLong(3));
					cr.getDepartmentRoom().getDepartment().setDescription(rs.getString(4));
					cr.getDepartmentRoom().setDistributionPoint(new DistributionPoint(rs.getLong(5)));
					cr.getDepartmentRoom().getDistributionPoint().setDistributionPointNumber(rs.getLong(6));
					cr.getDepartmentRoom().getDistributionPoint().setDescription(rs.getString(7));
					cr.getDepartmentRoom().getDistributionPoint().setDeliveryPoint(new DeliveryPoint(rs.getLong(8)));
					cr.getDepartmentRoom().getDistributionPoint().getDeliveryPoint().setCode(rs.getString(9));
					cr.getDepartmentRoom().getDistributionPoint().getDeliveryPoint().setDescription(rs.getString(10));

				} else if (client instanceof ClientPrivatePerson cpp) {
					cpp.getDistributionPoint().setDistributionPointNumber(rs.getLong(1));
					cpp.getDistributionPoint().setDescription(rs.getString(2));
					
					// Column 3 is read only so wasNull can tell whether the private person has an
					// own delivery point; when it does, that point's code and description win,
					// otherwise the delivery point linked to the distribution point is loaded onto
					// the distribution point instead.
					rs.getLong(3);
					if (!rs.wasNull()) {
						cpp.getDeliveryPoint().setCode(rs.getString(4));
						cpp.getDeliveryPoint().setDescription(rs.getString(5));						
					} else {
						cpp.getDistributionPoint().setDeliveryPoint(new DeliveryPoint(rs.getLong(6)));
						cpp.getDistributionPoint().getDeliveryPoint().setCode(rs.getString(7));
						cpp.getDistributionPoint().getDeliveryPoint().setDescription(rs.getString(8));
					}
				}
			} else {
				// No row means the resident or private-person record and its joined locations are
				// missing; the 1403 vendor code is raised as an SQLException so the shared handler
				// treats it like any other query failure.
				throw new SQLException("","", 1403);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	public void loadClientExtraInfoForInvoicing (Client client) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "";

		if (client == null)
			return;

		try {
			if (client instanceof ClientResident) {
				sqlStatement = 
					"select dr.roomnumber, dr.department_id, d.departmentnumber, d.description, " +
					"       dr.distributionpoint_id, dip.distributionpointnumber, dip.description, " +
					"       dip.deliverypoint_id, delp.code, delp.description " +
					"from clientresident cr, departmentroom dr, department d, distributionpoint dip, deliverypoint delp " +
					"where cr.client_id = ? " +
					"      and cr.departmentroom_id = dr.departmentroom_id " +
					"      and dr.department_id = d.department_id " +
					"      and dr.distributionpoint_id = dip.distributionpoint_id " +
					"      and dip.deliverypoint_id = delp.deliverypoint_id ";
			} else {
				sqlStatement = 
					"select dip.distributionpointnumber, dip.description, " +
					"       dip.department_id, dep.departmentnumber, " +
					"       delp.code, delp.description " +
					"from clientprivateperson cpp left outer join deliverypoint delp on cpp.deliverypoint_id = delp.deliverypoint_id, distributionpoint dip, department dep " +
					"where cpp.client_id = ? " +
					"      and cpp.distributionpoint_id = dip.distributionpoint_id " +
					"      and dip.department_id = dep.department_id ";
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, client.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				if (client instanceof ClientResident cr) {
					cr.getDepartmentRoom().setRoomNumber(rs.getString(1));
					cr.getDepartmentRoom().setDepartment(new Department(rs.getLong(2)));
					cr.getDepartmentRoom().getDepartment().setNumber(rs.getLong(3));
					cr.getDepartmentRoom().getDepartment().setDescription(rs.getString(4));
					cr.getDepartmentRoom().setDistributionPoint(new DistributionPoint(rs.getLong(5)));
					cr.getDepartmentRoom().getDistributionPoint().setDistributionPointNumber(rs.getLong(6));
					cr.getDepartmentRoom().getDistributionPoint().setDescription(rs.getString(7));
					cr.getDepartmentRoom().getDistributionPoint().setDeliveryPoint(new DeliveryPoint(rs.getLong(8)));
					cr.getDepartmentRoom().getDistributionPoint().getDeliveryPoint().setCode(rs.getString(9));
					cr.getDepartmentRoom().getDistributionPoint().getDeliveryPoint().setDescription(rs.getString(10));
				} else if (client instanceof ClientPrivatePerson cpp) {
					cpp.getDistributionPoint().setDistributionPointNumber(rs.getLong(1));
					cpp.getDistributionPoint().setDescription(rs.getString(2));
					cpp.getDistributionPoint().setDepartment(new Department(rs.getLong(3)));
					cpp.getDistributionPoint().getDepartment().setNumber(rs.getLong(4));

					// Code and description are copied only when a delivery point object already
					// exists; the outer join gives null columns when none is linked.
					if (cpp.getDeliveryPoint() != null) {
						cpp.getDeliveryPoint().setCode(rs.getString(5));
						cpp.getDeliveryPoint().setDescription(rs.getString(6));
					}
				} 
			} else {
				throw new SQLException("","", 1403);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	public int getPresortSize (int presortNumber, long customerID, long excludeClientID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "";

		try {
			sqlStatement = 
				"select count(*) from client c " +
				"where c.presortnumber = ? and c.customer_id = ? and c.client_id != ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, presortNumber);
			stmt.setLong(2, customerID);
			stmt.setLong(3, excludeClientID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getInt(1);
			} else {
				throw new SQLException("","", 1403);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Reached only when the handler returns instead of throwing; 0 then reads as an empty
			// presort group.
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	public int getDefaultPresortNumber (long customerID, int limit) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "";

		try {
			// Picks the lowest positive presort number that still holds fewer than limit clients;
			// for example with limit 20 and counts 3 -> 20, 5 -> 12 the answer is 5.
			sqlStatement = 	"select c.presortnumber, count(*) " +
					"from client c " +
					"where c.customer_id = ? and c.presortnumber > 0 " +
					"group by c.presortnumber " +
					"having count(*) < ? " +
					"order by c.presortnumber";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setInt(2, limit);
			rs = stmt.executeQuery();

			if (rs.next()) {
				return rs.getInt(1);
			} else {
				// The first statement and result are closed here because both variables are
				// reassigned below and the finally block closes only the last pair.
				rs.close();
				stmt.close();
				// Every presort number already in use has reached the limit, or none is above
				// zero, so the next number after the highest one is handed out; with no clients at
				// all max is null, getInt returns 0 and the result is 1.
				sqlStatement = 	"select max(c.presortnumber) " +
						"from client c " +
						"where c.customer_id = ? ";

				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, customerID);


				rs = stmt.executeQuery();
				rs.next();
				return rs.getInt(1) + 1;
			}


		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	public DistributionPoint getDipAndCC (long clientID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DistributionPoint dip;

		try {
			// The same id is tried as a resident, a private person and, in the last two branches,
			// as a client_link id, so one call serves both clients and links; union removes
			// duplicate rows and only the first remaining row is used, in no fixed order.
			String sqlStatement = 
					"select dr.distributionpoint_id, cc.costcenter_id, cc.code, dip.department_id " +
					"from clientresident cr, departmentroom dr, distributionpoint dip, costcenter cc " +
					"where cr.client_id = ? " +
					"      and cr.departmentroom_id = dr.departmentroom_id " +
					"      and dr.distributionpoint_id = dip.distributionpoint_id " +
					"      and dip.costcenter_id = cc.costcenter_id " +
					"union " + 
					"select cpp.distributionpoint_id, cc.costcenter_id, cc.code, dip.department_id " +
					"from clientprivateperson cpp, distributionpoint dip, costcenter cc " +
					"where cpp.client_id = ? " +
					"      and cpp.distributionpoint_id = dip.distributionpoint_id " +
					"      and dip.costcenter_id = cc.costcenter_id " +

					"union " + 
					"SELECT dip.distributionpoint_id, cc.COSTCENTER_ID, cc.CODE, dip.department_id " +
					"from client_link cr, departmentroom dr, distributionpoint dip, costcenter cc " +
					"where cr.client_link_id = ? " +
					"      and cr.departmentroom_id = dr.departmentroom_id " +
					"      and dr.distributionpoint_id = dip.distributionpoint_id " +
					"      and dip.costcenter_id = cc.costcenter_id " +
					" union " +
					"SELECT  dip.distributionpoint_id, cc.COSTCENTER_ID, cc.CODE, dip.department_id " + 
					"  from client_link    cpp, " + 
					"       distributionpoint dip, " + 
					"       costcenter        cc, " +
					"       deliverypoint     dp\n" + 
					" where cpp.client_link_id = ? \n" + 
					"   and cpp.deliverypoint_link_id = dp.deliverypoint_id\n" + 
					"   and dip.deliverypoint_id = dp.deliverypoint_id\n" + 
					"   and dip.costcenter_id = cc.costcenter_id ";

			stmt = con.prepareStatement(sqlStatement);
			// The four placeholders are one per union branch and all take the same id; adding a
			// branch means adding another bind here.
			stmt.setLong(1, clientID);
			stmt.setLong(2, clientID);
			stmt.setLong(3, clientID);
			stmt.setLong(4, clientID);
			rs = stmt.executeQuery();

			// No match in any branch yields null rather than an exception.
			if (!rs.next())
				return null;
			dip = new DistributionPoint(rs.getLong(1));
			dip.setCostCenter(new CostCenter(rs.getLong(2)));
			dip.getCostCenter().setCode(rs.getString(3));
			dip.setDepartment(new Department(rs.getLong(4)));

			return dip;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	public ArrayList getClientsToInvoice (long customerID, long minClientNo, long maxClientNo, boolean cappedClientInvoice, Date inactiveDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		Client client;

		try {
			String sqlStatement = 
					"select C.CLIENT_ID, CR.CLIENT_ID, CPP.CLIENT_ID, C.CUSTOMER_ID, C.CLIENTNUMBER, " +
					"C.LEGACYCODE, C.NAME, C.SEARCHNAME, C.FIRSTNAME, C.GENDER, " +
					"C.EMAIL, C.PHONENUMBER, C.MOBILEPHONENUMBER, C.FLAG_ID, C.FLAGSTARTDATE, " +
					"C.DATEACTIVE, C.DATEINACTIVE, C.REMARK, C.CLIENTTYPE, C.presortnumber, " +
					"C.SHORTCOUNTCODE, C.PUBLICSERVICENUMBER, C.ALLOWONETIMECHARGE, C.ALLOWREPAIR, C.ONETIMECHARGED, " +
					"C.budgetclient, C.ADMINNUMBER, C.CREATIONUSER_ID, C.CREATIONTIMESTAMP, CR.LABELNAME, " +
					"CR.BIRTHDATE, CR.DECEASEDDATE, CR.DEPARTMENTROOM_ID, CR.CLIENTCATEGORY_ID, CR.SYSTEMUSER_ID, " +
					"CR.TIMESTAMP,  CR.LAUNDRYSERVICESPARTICIPANT, CR.NUMBEROFLOCATIONS, " +
					"CPP.DISTRIBUTIONPOINT_ID, CPP.DELIVERYPOINT_ID, CPP.SYSTEMUSER_ID, CPP.TIMESTAMP " +
					"from CLIENT C left outer join CLIENTRESIDENT CR on C.CLIENT_ID = CR.CLIENT_ID " +
					"left outer join CLIENTPRIVATEPERSON CPP on C.CLIENT_ID = CPP.CLIENT_ID, " +
					"CLIENTBILLINGINFO CBI, CLIENTINVOICECATEGORY CIG " +
					"where C.CUSTOMER_ID = ? " +
					"AND CBI.CLIENT_ID = C.CLIENT_ID " +
					"AND CBI.CLIENTINVOICECATEGORY_ID = CIG.CLIENTINVOICECATEGORY_ID " +
					"AND CIG.CLIENTINVOICETYPE = 0 " +
					(inactiveDate != null ? "AND C.DATEINACTIVE > ? " : "");

			// The client number range applies only when both bounds are given; a -1 on either side
			// disables it, and the bind order below must follow the order the conditions are
			// appended.
			if (minClientNo > -1 && maxClientNo > -1) {
				sqlStatement += " AND C.CLIENTNUMBER >= ? and C.CLIENTNUMBER <= ? ";
			}

			sqlStatement += " ORDER BY C.CLIENTNUMBER ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);

			if (inactiveDate != null)
				stmt.setDate(index++, inactiveDate);

			if (minClientNo > -1 && maxClientNo > -1) {
				stmt.setLong(index++, minClientNo);
				stmt.setLong(index++, maxClientNo);
			}

			rs = stmt.executeQuery();
			// The fetch size is only a hint and serves as the initial capacity; the list still
			// grows to any number of rows.
			al = new ArrayList(rs.getFetchSize());

			while (rs.next()) {
				client = getClientFromRS(rs);
				if (client instanceof ClientResident) {
					pdDepartmentRoom.loadInfo(((ClientResident) client).getDepartmentRoom());
					pdDistributionPoint.getInfo(((ClientResident) client).getDepartmentRoom().getDistributionPoint().getID());

					// The client category is loaded only for capped invoicing, skipping a query
					// per client otherwise.
					if (cappedClientInvoice 
                            && ((ClientResident) client).getClientCategory() != null) {
                        this.genericLoad(((ClientResident) client).getClientCategory());
                        // No need to make db connection if capped client invoice is not activated.
                    }
				}
				al.add(client);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Stays null if the query fails before the list is created and the handler does not throw.
		return al;
	}
}
