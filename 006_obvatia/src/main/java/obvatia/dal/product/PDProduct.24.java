package obvatia.dal.product;
import obvatia.bl.DescriptionObject;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.customer.DTOPlpcEmblemTemplateInfo;
import obvatia.dto.ors.DTOProductLotNumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public class PDProduct extends PersistenceDelegate<Product>{

	private PDProductFinishingMethod pdProductFinishingMethod;
	private PDSizeDefinition pdSizeDefinition;
	private PDFinishingMethod pdFinishingMethod;
	

	
	public ArrayList getAllProductsPerProductGroupAndActivePLPC(
			long productGroupID, long customerID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = null;
		String sqlStatement = null;
		try {
			sqlStatement = "select distinct PRODUCTLISTPERCUSTOMER.PRODUCT_ID from PRODUCTLISTPERCUSTOMER, PRODUCT";
			// PRODUCTGROUP is joined, and its third placeholder bound, only when a group id above
			// 0 is given. With 0 or less, all of the customer's active products are listed
			// regardless of group.
			if (productGroupID > 0)
				sqlStatement = sqlStatement.concat(", PRODUCTGROUP ");
			sqlStatement = sqlStatement
							.concat(" where PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID and "
								+ " PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? and "
								+ " ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE");
			if (productGroupID > 0)
				sqlStatement = sqlStatement.concat(" and PRODUCTGROUP.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID and "
								+ " PRODUCTGROUP.PRODUCTGROUP_ID = ?");
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, customerID);
			// Active means today lies between DATEACTIVE and DATEINACTIVE, with both ends
			// inclusive.
			stmt.setDate(2, java.sql.Date.valueOf(LocalDate.now()));
			if (productGroupID > 0)
				stmt.setLong(3, productGroupID);
			rs = stmt.executeQuery();
			// The fetch size is only a sizing hint for the list; the driver may report 0.
			resultArrayList = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				Product product = new Product(rs.getLong(1));
				// Every product id triggers its own loadInfo call.
				loadInfo(product);
				resultArrayList.add(product);
			}
		}
		catch (Exception e) {
			// Failures are passed to the handler and reported to the caller as null, not as an
			// empty list.
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return resultArrayList;
	}
	
	public boolean existsFinMethodSize(long productID,long fmID) throws ServerArchipelException{
		return pdProductFinishingMethod.existsFinMethodSize(productID, fmID);
	}
	
	
	public ArrayList refreshProductsForConversion(long customerID, int customerSelection, Date startDate , int productCategory) throws ServerArchipelException {
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList resultArrayList = null;
        String sqlStatement = null;
        String conditionForProductCategory = "",customerField = "customer_id";
        
        
        // Picks the customer column the filter is matched against. Any other customerSelection
        // keeps "customer_id". The value is concatenated into the SQL rather than bound, so it may
        // only ever come from this fixed set.
        switch(customerSelection){
	        case 0:
	        	customerField = "customer_id";
	        	break;
	        case 1:
	        	customerField = "debtor_id";
	        	break;
	        case 2:
	        	customerField = "masteraccount_id";
	        	break;
	        case 3:
	        	customerField = "commoncustomer_id";
	        	break;
	        case 4:
	        	customerField = "othercustomer_id";
	        	break;
        }
        
        switch(productCategory){
           // Each case adds one or two "?" markers that are bound in both setter switches below. A
           // productCategory outside 0 to 2 leaves the condition empty, so the query begins with
           // "where and" and fails when prepared; the caught exception makes the method return
           // null.
           case 0: conditionForProductCategory = " p.typeofmerchandise = ? ";break;
           case 1: conditionForProductCategory = " p.packtype = ? ";break;
           case 2: conditionForProductCategory = " p.typeofmerchandise = ? and p.packtype <> ? ";break;
           
           
        }
        
        try{
	       
        	// Both UNION branches list products for the chosen customer field whose price-list
        	// line is active today. The first keeps lines whose product and size-definition pair
        	// has no conversion for that customer. The second keeps lines with no conversion line
        	// and whose product has no conversion at all. UNION removes rows returned by both
        	// branches.
        	sqlStatement =  "  select p.product_id,          " + 
	                	    "p.code, " + 
	                	    		getCFsDescriptionSubSelect("p.product_id", "product", "?") + 
	                	    ",          s1.sizetype_id,          " + 
	                	    "s1.code, " + 
	                	    		getCFsDescriptionSubSelect("s1.sizetype_id", "sizetype", "?") +
	                	    "    from product p, sizetype s1    " +  
                            "where " + conditionForProductCategory +
                            "     and s1.sizetype_id = p.sizetype_id      " + 
                            "and p.product_id in (                     " +
                            "select plpc.product_id                       " +
                            "from productlistpercustomer plpc, customer c                      " +
                            "where plpc.customer_id = c.customer_id                        " + 
                            "and plpc.dateactive <= ?                        " +
                            "and plpc.dateinactive > ?                        " +
                            "and c."+customerField+" = ?             " +  
                            "and ( ( plpc.product_id, plpc.sizedefinition_id ) " + 
                            " not in\n" + 
                            "               (select pc.sourceproduct_id, ps.sourcesizedefinition_id\n" + 
                            "                  from productconversion pc\n" + 
                            "                  left outer join productconversionline pcl\n" + 
                            "                    on pc.productconversion_id = pcl.productconversion_id\n" + 
                            "                , productconversionsize ps\n" + 
                            "                 where pc.customer_link_id = plpc.customer_id\n" + 
                            "                      and pc.productconversion_id=ps.productconversion_id\n" + 
                            "                   and pc.sourceproduct_id = plpc.product_id\n" + 
                            "                   and pc.customer_link_id = c.customer_id\n" + 
                            "                   and pc.sourceproduct_id = p.product_id\n" + 
                            "                   and nvl(pcl.sourceplpc_id, plpc.productlistpercustomer_id) =\n" + 
                            "                       plpc.productlistpercustomer_id\n" + 
                            "                   and nvl(pc.sourceproduct_id, plpc.product_id) =\n" + 
                            "                       plpc.product_id\n" + 
                            "                   ) )                         " + 
                            ")  UNION   " + 
                            "select p.product_id,          " + 
                            "p.code, " + 
                            		getCFsDescriptionSubSelect("p.product_id", "product", "?") + 
                            ",          s1.sizetype_id,          " + 
                            "s1.code, " + 
                            		getCFsDescriptionSubSelect("s1.sizetype_id", "sizetype", "?") +
                            "    from product p, sizetype s1    " +  
                            "where " + conditionForProductCategory +
                            "     and s1.sizetype_id = p.sizetype_id      " + 
                            "and p.product_id in (                     " + 
                            "select plpc.product_id                       " + 
                            "from productlistpercustomer plpc, customer c                      " + 
                            "where plpc.customer_id = c.customer_id                        " + 
                            "and plpc.dateactive <= ?                        " + 
                            "and plpc.dateinactive > ?                        " + 
                            "and c."+customerField+" = ?                        " + 
                            "and plpc.productlistpercustomer_id not in\n" + 
                            "               (select pcl.sourceplpc_id\n" + 
                            "                  from productconversionline pcl, productconversion pc\n" + 
                            "                 where pc.productconversion_id = pcl.productconversion_id\n" + 
                            "                   and pc.sourceproduct_id = p.product_id\n" + 
                            "                   and pc.customer_link_id = c.customer_id\n" + 
                            "                \n" + 
                            "                )\n" + 
                            "           and p.product_id not in\n" + 
                            "               (select pc.sourceproduct_id\n" + 
                            "                  from productconversion pc\n" + 
                            "                 where pc.sourceproduct_id = p.product_id\n" + 
                            "                   and pc.customer_link_id = c.customer_id)                          " +
                            ") ";
            
                  stmt = con.prepareStatement(sqlStatement);
                  
                  int idx=1;
                  stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
                  stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
                  
                  switch(productCategory){
                   // Placeholder order of the first UNION branch: product-description language,
                   // size-description language, then the category values, two dates and the
                   // customer id. The second branch repeats the same sequence, so any edit to the
                   // SQL text must keep these setter blocks in step.
                   case 0: stmt.setLong(idx++, 2);break;
                   case 1: stmt.setLong(idx++, 2);break;
                   case 2: stmt.setLong(idx++, 1);
                    	   stmt.setLong(idx++, 2);
                    	   break;
                   }
                  
                  
                  stmt.setDate(idx++, java.sql.Date.valueOf(LocalDate.now())); //Start Date
                  stmt.setDate(idx++, java.sql.Date.valueOf(LocalDate.now())); //End Date
                  stmt.setLong(idx++, customerID);
                  stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
                  stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
                  
                  switch(productCategory){
                  case 0: stmt.setLong(idx++, 2);break;
                  case 1: stmt.setLong(idx++, 2);break;
                  case 2: stmt.setLong(idx++, 1);
                   	   stmt.setLong(idx++, 2);
                   	   break;
                  }
                  
                  stmt.setDate(idx++, java.sql.Date.valueOf(LocalDate.now())); //Start Date
                  stmt.setDate(idx++, java.sql.Date.valueOf(LocalDate.now())); //End Date
                  stmt.setLong(idx++, customerID);
                  rs = stmt.executeQuery();
        	      resultArrayList = new ArrayList(rs.getFetchSize());
   	
        	      Product p;
        	      SizeType st;
	
    	while (rs.next()) {
    		 	         // Column order follows the select list: product id, code, description,
    		 	         // then size type id, code, description. The index restarts at 1 on every
    		 	         // row.
    		 	         idx=1;
                         p = new Product(rs.getLong(idx++));
                         p.setCode(rs.getString(idx++));
                         p.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                         st = new SizeType(rs.getLong(idx++));
                         st.setCode(rs.getString(idx++));
                         st.addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++)));
                         p.setSizeType(st);
        				 // Runs two extra lookups for every product row, so a long result list
        				 // means many round trips on the same connection.
        				 p.setAllProductSizes(pdSizeDefinition.getAllSizesForConversion(customerID, customerField, p.getID()));
        				 p.setAllProductFinishingMethods(pdFinishingMethod.getAllFinishingMethodsForConversion(customerID, customerField, p.getID()));
        				 resultArrayList.add(p);
    	         }
	}
	catch (Exception e) {
		ExceptionHandlerServer.handle(e);
		return null;
	}
	finally {
		DbUtils.close(rs, stmt);
	}
	
	return resultArrayList;
    }
	
	public List<DTOPlpcEmblemTemplateInfo> getAllEmblemTemplatesFromPlpcForProductConversion(long customerID, long productId, int customerSelection) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DTOPlpcEmblemTemplateInfo> resultArrayList = null;
        String customerField = "customer_id";
        
        
        // Same customer-column mapping as refreshProductsForConversion; the value is concatenated
        // into the SQL, not bound.
        switch(customerSelection){
	        case 0:
	        	customerField = "customer_id";
	        	break;
	        case 1:
	        	customerField = "debtor_id";
	        	break;
	        case 2:
	        	customerField = "masteraccount_id";
	        	break;
	        case 3:
	        	customerField = "commoncustomer_id";
	        	break;
	        case 4:
	        	customerField = "othercustomer_id";
	        	break;
        }
        try {
            String sqlStatement = 
            	"SELECT DISTINCT plpc.customer_id, plpc.sizedefinition_id, plpc.finishingmethod_id, et.emblemtemplate_id, et.code, et.description \n" + 
            	"FROM productlistpercustomer plpc LEFT OUTER JOIN emblemtemplate et on plpc.emblemtemplate_id = et.emblemtemplate_id " + 
            	"    , customer c, product p \n" + 
            	"WHERE plpc.customer_id = c.customer_id \n" + 
            	"      AND plpc.product_id = p.product_id \n" + 
            	"      AND plpc.product_id = ? \n" + 
            	"      AND p.typeofmerchandise = ? \n" + 
            	"      AND plpc.dateactive <= ? \n" + 
            	"      AND plpc.dateinactive > ? \n" + 
            	"      AND c." + customerField + " = ? \n ";
	                  stmt = con.prepareStatement(sqlStatement);
	                  // One date value is used for both bounds, so a line counts as active when
	                  // dateactive <= today < dateinactive.
	                  Date sysDate = java.sql.Date.valueOf(LocalDate.now());
	                  
	                  int idx =1;
	                  stmt.setLong(idx++, productId);
	                  // Only products whose typeofmerchandise is 2 are returned.
	                  stmt.setLong(idx++, 2);
	                  stmt.setDate(idx++, sysDate); //Start Date
	                  stmt.setDate(idx++, sysDate); //End Date
	                  stmt.setLong(idx++, customerID);
	                  rs = stmt.executeQuery();
	        		  resultArrayList = new ArrayList<>(rs.getFetchSize());
	        		  DTOPlpcEmblemTemplateInfo dto;
	        		  long id;
	        		  
	        		  while(rs.next()){
	        			 
	        			  idx = 1;
	        			  dto = new DTOPlpcEmblemTemplateInfo();
	        			  dto.setCustomerId(rs.getLong(idx++));
	        			  dto.setSizeDefinitionId(rs.getLong(idx++));
	        			  dto.setFinishingMethodId(rs.getLong(idx++));
	        			  // The emblem template comes from a LEFT OUTER JOIN, so its id is null
	        			  // when the line has no template. In that case -1 marks it absent, and
	        			  // code and description are skipped by advancing the index twice.
	        			  id = rs.getLong(idx++);
	        			  if(!rs.wasNull()){
	        				  dto.setEmblemTemaplateId(id);
	        				  dto.setEmblemTemplateCode(rs.getString(idx++));
	        				  dto.setEmblemTemplateDescription(rs.getString(idx++));
	        			  }
	        			  else{
	        				  dto.setEmblemTemaplateId(-1);
	        				  idx++; idx++;
	        			  }
	        			  resultArrayList.add(dto);
	        		  }
	        		  
	    }
	    catch (Exception e) {
	    	// Unlike the other queries here, a failure is not turned into a null return. The list
	    	// is null only if the failure happened before it was built; otherwise rows read so far
	    	// are returned.
	    	ExceptionHandlerServer.handle(e);
	    } finally{
	    	DbUtils.close(rs, stmt);
	    }
	    return resultArrayList;
	}
	
	public boolean isUniquePoolItem(long productID) throws ServerArchipelException {
    	String sqlStatement =
			              "SELECT PRODUCT.UNIQUEPOOLITEM " +
			              "FROM PRODUCT WHERE 0 = 0 ";
    	SelectionCriteria sc = new SelectionCriteria();
    	// Filters on the given product id; the meaning of the arguments 1 and 9 is defined by
    	// SelectionCriteria.
    	sc.addCondition("PRODUCT.PRODUCT_ID", 1, productID, 9);
    	String s = (String)selectOneColumnGeneric(Transaction.getConnection(), sqlStatement, sc);
		
    	// Only the exact value "Y" counts as true. Null or any other value gives false.
    	return ("Y".equals(s));
    }
	
	/**
	 * Returns lot-number stock for one product as DTOProductLotNumber rows, with received and used
	 * quantities. If the query fails, the list holds only the rows read before the failure.
	 */
	public ArrayList getCollectionForProductLotNumber(long productID, String lotNumber, boolean showOnlyAvailable, long businessUnitID)
	throws ServerArchipelException {
		ArrayList list = new ArrayList();
		Connection con = Transaction.getConnection();
	     PreparedStatement stmt = null;
	     ResultSet rs =  null;
	     String sqlStatement = 
	    		 "select vlr.lotnumber, bu.code, bu.description, sd.code," + 
	    		 		getCFsDescriptionSubSelect("vlr.sizedefinition_link_id", "sizedefinition", "?") + 
	    		 " , vlr.quantity, vlu.quantity, vlr.Businessunit, vlr.Sizedefinition_link_id, vlr.Product_link_id, p.code, "+
	    		 			getCFsDescriptionSubSelect("vlr.product_link_id", "product", "?") + 
	    		 " from v_lotnumberreceived vlr left outer join v_lotnumberused vlu \n" + 
	    		 "                                                   on vlr.product_link_id = vlu.product_id and "+ 
	    		 "                         vlr.sizedefinition_link_id = vlu.sizedefinition_id\n" + 
	    		 "                         and vlr.lotnumber = vlu.lotnumber,\n" + 
	    		 "     sizedefinition sd,\n" + 
	    		 "     businessunit bu,\n" + 
	    		 "     product p\n" + 
	    		 "where vlr.product_link_id = ?  and p.product_id = vlr.product_link_id " +
	    		 (lotNumber != null && lotNumber.length() > 0 ? " and vlr.lotnumber like ?||'%'" : "") +
	    		 (businessUnitID > 0 ? " and vlr.businessunit = ?" : " and vlr.businessunit in (select businessunit_id from businessunitsperusergroup buu where buu.usergroup_id = ?)") +
	    		 " and vlr.businessunit = bu.businessunit_id" +
	    		 " and sd.sizedefinition_id = vlr.sizedefinition_link_id" +
	    		 (showOnlyAvailable ? " and vlr.quantity > nvl(vlu.quantity, 0)" : "");
	     
	     try {
	    	 stmt = con.prepareStatement(sqlStatement);
	    	 int index = 1;
	    	 // The two language ids fill the size-definition and product description subselects,
	    	 // which come before the product id in the SQL text.
	    	 stmt.setLong(index++, getSession().getCurrentLanguage().getID());
	    	 stmt.setLong(index++, getSession().getCurrentLanguage().getID());
	    	 
	    	 stmt.setLong(index++, productID);
	    	 if(lotNumber != null && lotNumber.length() > 0)
	    		 stmt.setString(index++, lotNumber);
	    	 
	    	 if(businessUnitID > 0)
	    		 stmt.setLong(index++, businessUnitID);
	    	 else{
	    		 long userGroupID = getSession().getSysUserProfile().getUserGroup().getID();
	    		 stmt.setLong(index++, userGroupID);
	    	 }
	    	 
	    	 rs = stmt.executeQuery();
	         while(rs.next()){
	        	 DTOProductLotNumber dto = new DTOProductLotNumber();
	        	 dto.setLotNumber(rs.getString(1));
	        	 dto.setBusinessUnitCode(rs.getString(2));
	        	 dto.setBusinessUnitDescription(rs.getString(3));
	        	 dto.setSizeDefinitionCode(rs.getString(4));
	        	 dto.setSizeDefinitionDescription(rs.getString(5));
	        	 dto.setQuantityVLR(rs.getInt(6));
	        	 // getInt returns 0 when the outer join finds no usage row.
	        	 dto.setQuantityVLU(rs.getInt(7));
	        	 dto.setBusinessUnitID(rs.getLong(8));
	        	 dto.setSizeDefinitionID(rs.getLong(9));
	        	 dto.setProductID(rs.getLong(10));
	        	 dto.setProductCode(rs.getString(11));
	        	 dto.setProductDescription(rs.getString(12));
	        	 list.add(dto);
	         }
	     } catch (Exception e){
	        	ExceptionHandlerServer.handle(e);
	        } finally{
	        	DbUtils.close(rs, stmt);
	        }
		return list;
	}
}
