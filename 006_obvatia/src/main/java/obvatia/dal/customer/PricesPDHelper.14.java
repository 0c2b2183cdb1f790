package obvatia.dal.customer;

import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.customer.GeneralInsurancePrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.EmblemTemplateLinePrice;
import obvatia.bl.garment.WearerEmpPrice;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInvPrice;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PricesPDHelper implements MethodObject
{

	private ArrayList getAllCustomerEmblemPrices(EmblemTemplateLine emblem) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {
			String sqlStatement = "select EMBLEMTEMPLATELINEPRICE_ID, PRICE, STARTDATE," 
				+ " SYSTEMUSER_ID, TIMESTAMP from EMBLEMTEMPLATELINEPRICE where EMBLEMTEMPLATELINE_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, emblem.getID());
			rs = stmt.executeQuery();			
			// Fetch size is only an initial capacity hint. The list stays null if the handler
			// returns after an error.
			al = new ArrayList(rs.getFetchSize());			

			while (rs.next())
			{
				PersistentObject po = null;				
				
				EmblemTemplateLinePrice tep = new EmblemTemplateLinePrice(rs.getLong(1));
				tep.setPrice(rs.getDouble(2));				
				tep.setStartDate(rs.getDate(3));
				tep.setEmblemTemplateLine(emblem);
				po = tep;
				po.setSystemUserID(rs.getLong(4));				
				po.setTimestamp(rs.getTimestamp(5));				
				al.add(po);
			}
		} 
		catch (Exception e) 
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	/**
	 * Looks up the priority of the customer's own price list.
	 */
	public int getSpecificPriceListPriority(long customerID, int priceType,
			Date date) throws ServerArchipelException {
		String text = "PRICE";
		return getSpecificPriceListPriority(customerID, priceType, date, text);
	}
	
	public int getSpecificPriceListPriority(long customerID, int priceType,
			Date date, String text) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// The text prefix forms the table and column names. With "PRICE" these are
			// PRICELISTPERCUSTOMER and GENERALPRICELIST_ID. Only customer-specific lists are
			// matched, meaning no general list or an id of 0, and only those active on the date,
			// bounds included.
			String sqlStatement = "select PRIORITY from " + text + 
			"LISTPERCUSTOMER where CUSTOMER_ID = ? and nvl(GENERAL" + text
					+ "LIST_ID, 0) = 0 and DATEACTIVE <= ? and DATEINACTIVE >= ? and PRICETYPE = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setDate(2, date);
			stmt.setDate(3, date);
			stmt.setInt(4, priceType);
			rs = stmt.executeQuery();

			// -1 means no active list. It is also returned after a handled error. Only the first
			// row is read.
			if (!rs.next())
				return -1;

			return rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return -1;
	}
	
	/**
	 * Exactly one of employment or inventory must be given. The result is the newest price,
	 * optionally one starting on or before the date. Null means no price or a handled error.
	 */
	public PersistentObject findWearerPrice(WearerEmployment wearerEmp, WearerInventory wearerInv, Date date, boolean searchPriorTo) throws ServerArchipelException{
		if(wearerEmp == null && wearerInv == null)
			throw new IllegalArgumentException("Wearer employment and wearer inventory must not be both null.");
		
		if(wearerEmp != null && wearerInv != null)
			throw new IllegalArgumentException("Wearer employment and wearer inventory must not be both NOT null.");
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PersistentObject po = null;
		
		String sqlStatement = "";
		long id = 0;
		try{
			if(wearerEmp != null){
				sqlStatement = "select wearerempprice_id, startdate, price from wearerempprice p " +
						"\twhere p.weareremployment_id = ? ";
				id = wearerEmp.getID();
				po = new WearerEmpPrice();
				((WearerEmpPrice)po).setWearerEmployment(wearerEmp);
			}
			
			if(wearerInv != null){
				sqlStatement = "select wearerinvprice_id, startdate, price from wearerinvprice p " +
						"\twhere p.wearerinventory_id = ? ";
				id = wearerInv.getID();
				po = new WearerInvPrice();
				((WearerInvPrice)po).setWearerInventory(wearerInv);
			}
			
			// With a date filter the date becomes parameter 2, and the binding below must stay in
			// step with this.
			if(searchPriorTo)
				sqlStatement += "and p.startdate <= ? ";

			// newest price first, only the first row is used
			sqlStatement += "order by p.startdate desc ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, id);
			
			if(searchPriorTo)
				stmt.setDate(2, date);

			rs = stmt.executeQuery();
			
			if(!rs.next()){
				return null;
			}
			
			po.setID(rs.getLong(1));
			if (wearerEmp != null){
			((WearerEmpPrice)po).setStartDate(rs.getDate(2));
			((WearerEmpPrice)po).setPrice(rs.getDouble(3));}
			if(wearerInv != null){
			((WearerInvPrice)po).setStartDate(rs.getDate(2));
			((WearerInvPrice)po).setPrice(rs.getDouble(3));}

		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally{
			DbUtils.close(rs, stmt);
		}
		
		return po;
	}
	
	/**
	 * The caller owns the returned statement and must close it. Null is returned when preparation
	 * fails after the handler.
	 */
	private PreparedStatement selectGeneralInsurancePrice(GeneralPriceList generalPriceList, CustomerProdSizeFM prodSizeFM, Date date) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			// get the general insurance price, from the exact match then for * * to the closest one
			String sqlStatement = "select GENERALINSURANCEPRICE_ID, PRICE, STARTDATE," +
					" SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, 1, CREATIONTIMESTAMP, CREATIONUSER_ID from GENERALINSURANCEPRICE" +
					" where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and" +
					" SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and STARTDATE <= ? " +
					" UNION ALL select GENERALINSURANCEPRICE_ID, PRICE, STARTDATE," +
					" SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, 2, CREATIONTIMESTAMP, CREATIONUSER_ID from GENERALINSURANCEPRICE" +
					" where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and" +
					" SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and STARTDATE <= ? " +
					" UNION ALL select GENERALINSURANCEPRICE_ID, PRICE, STARTDATE," +
					" SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, 3, CREATIONTIMESTAMP, CREATIONUSER_ID from GENERALINSURANCEPRICE" +
					" where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and" +
					" SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and STARTDATE <= ? " +
					" UNION ALL select GENERALINSURANCEPRICE_ID, PRICE, STARTDATE," +
					" SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, 4, CREATIONTIMESTAMP, CREATIONUSER_ID from GENERALINSURANCEPRICE" +
					" where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and" +
					" SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and STARTDATE <= ? " +
					"order by 8 asc, 3 desc";
			// Parameters are bound in placeholder order: five per branch, twenty in all. The
			// branch sequence below must match the tiers 1 to 4 in the SQL.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			
			stmt.setLong(index++, generalPriceList.getID());
			stmt.setLong(index++, prodSizeFM.getProduct().getID());
			stmt.setLong(index++, prodSizeFM.getSizeDefinition().getID());
			stmt.setLong(index++, prodSizeFM.getFinishingMethod().getID());
			stmt.setDate(index++, date);

			stmt.setLong(index++, generalPriceList.getID());
			stmt.setLong(index++, prodSizeFM.getProduct().getID());
			stmt.setLong(index++, getSpecialSizeStarID());
			stmt.setLong(index++, prodSizeFM.getFinishingMethod().getID());
			stmt.setDate(index++, date);
			
			stmt.setLong(index++, generalPriceList.getID());
			stmt.setLong(index++, prodSizeFM.getProduct().getID());
			stmt.setLong(index++, prodSizeFM.getSizeDefinition().getID());
			stmt.setLong(index++, getSpecialFinishingMethodID());
			stmt.setDate(index++, date);
			
			stmt.setLong(index++, generalPriceList.getID());
			stmt.setLong(index++, prodSizeFM.getProduct().getID());
			stmt.setLong(index++, getSpecialSizeStarID());
			stmt.setLong(index++, getSpecialFinishingMethodID());
			stmt.setDate(index++, date);
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return null;
		}

		return stmt;
	}

	private GenericPrice findGeneralInsurancePriceForGPL(GeneralPriceList generalPriceList, CustomerProdSizeFM prodSizeFM, Date date) throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		GenericPrice po = null;
		GeneralInsurancePrice gip = new GeneralInsurancePrice();
		gip.setGeneralPriceList(generalPriceList);
		gip.setProduct(prodSizeFM.getProduct());
		gip.setSizeDefinition(prodSizeFM.getSizeDefinition());
		gip.setFinishingMethod(prodSizeFM.getFinishingMethod());
		
		try
		{
			stmt = selectGeneralInsurancePrice(generalPriceList, prodSizeFM, date);
			
			if (stmt == null)
				return null;
			
			rs = stmt.executeQuery();

			if (!rs.next())
				return null;
			
			// The first row is the best match. Its size and finishing method can be the special
			// ones, so they replace the requested values.
			gip.setID(rs.getLong(1));
			gip.setPrice(rs.getDouble(2));				
			gip.setStartDate(rs.getDate(3));
			gip.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
			gip.setFinishingMethod(new FinishingMethod(rs.getLong(7)));
			gip.setCreationTimestamp(rs.getTimestamp(9));
			gip.setCreationUserID(rs.getLong(10));

			po = gip;
			po.setSystemUserID(rs.getLong(4));				
			po.setTimestamp(rs.getTimestamp(5));				
		}
		catch(Exception e) 
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return po; 		
	}
	
	private ArrayList<GenericPrice> findGeneralInsurancePriceForGPL(GeneralPriceList generalPriceList, CustomerProdSizeFM prodSizeFM, Date date, Date endDate) throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		GenericPrice po = null;
		GeneralInsurancePrice gip = null;
		
		try
		{
			// Prices are selected up to the end date so that changes within the range are
			// included.
			stmt = selectGeneralInsurancePrice(generalPriceList, prodSizeFM, endDate);
			
			// An empty list means the statement could not be prepared. Null below means the query
			// itself failed.
			if (stmt == null)
				return new ArrayList<GenericPrice>();
			
			rs = stmt.executeQuery();
			
			// A set drops duplicate rows but loses the query order, so callers must not rely on
			// the list order.
			HashSet result = new HashSet();
			boolean found = false;
			
			// collect prices until the first one starting before the given date
			while (rs.next()&& !found) 
			{
				gip = new GeneralInsurancePrice();
				gip.setGeneralPriceList(generalPriceList);
				gip.setProduct(prodSizeFM.getProduct());
				gip.setSizeDefinition(prodSizeFM.getSizeDefinition());
				gip.setFinishingMethod(prodSizeFM.getFinishingMethod());
				
				gip.setID(rs.getLong(1));
				gip.setPrice(rs.getDouble(2));				
				gip.setStartDate(rs.getDate(3));
				gip.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
				gip.setFinishingMethod(new FinishingMethod(rs.getLong(7)));
				gip.setCreationTimestamp(rs.getTimestamp(9));
				gip.setCreationUserID(rs.getLong(10));
				
				// Only a price stored for the exact size and finishing method is editable. Rows
				// from the special size or method tiers are shown but not editable.
				if (prodSizeFM.getSizeDefinition() != null && prodSizeFM.getFinishingMethod() != null)
					gip.setEditable(prodSizeFM.getSizeDefinition().getID() == gip.getSizeDefinition().getID() && prodSizeFM.getFinishingMethod().getID() == gip.getFinishingMethod().getID());
				
				po = gip;
				po.setSystemUserID(rs.getLong(4));				
				po.setTimestamp(rs.getTimestamp(5));
				result.add(po);
				
				// The first row starting strictly before the date is the price already in effect
				// at the date. It is kept, and collection stops after it. Rows are ordered by tier
				// first, so the stop can come inside a less specific tier once the earlier tiers
				// had only later prices.
				if (ABSDateUtils.compareSQLDates(gip.getStartDate(), date) < 0 )
					found = true;
			}

			return new ArrayList<GenericPrice>(result); 		
		}
		catch(Exception e) 
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return null;
	}	
}
