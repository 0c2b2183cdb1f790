package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.product.Color;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeType;
import obvatia.bl.product.WashingProcess;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.ors.DTOProductLotNumberDetails;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

@Repository
public class PDProduct extends PersistenceDelegate<Product> {

	private PDSizeDefinition pdSizeDefinition;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Returns one DTOProductLotNumberDetails per matching row, newest first. The lot number is
	 * compared case-insensitively. Errors are passed to ExceptionHandlerServer, and the rows
	 * collected so far are returned.
	 */
	public ArrayList getCollectionForProductLotNumberDetails (long bunitL, long productL, String lotNumberS, long sizeDefinitionL, int receivedOrUsedI) throws ServerArchipelException {
		ArrayList	al = new ArrayList ();

		Connection 	con = Transaction.getConnection ();
		PreparedStatement stmt = null;
		PreparedStatement stmtSupplier1 = null;
		PreparedStatement stmtSupplier2 = null;
		ResultSet 				rs = null;
		ResultSet rsSupplier = null;

  	String 		 sqlStatementS = null;
  	String 		 sqlStatementSupplier1S = null;
  	String 		 sqlStatementSupplier2S = null;

  	// receivedOrUsedI selects the source: 1 reads receive-in-stock history, 2 reads unique items
  	// or packs that contain the lot. For any other value sqlStatementS stays null,
  	// prepareStatement fails, and the handler below takes over.
  	if (receivedOrUsedI ==1) {
  		sqlStatementS =
  			"select rsh.receivedate," +  "\n" +
  			"       rsh.quantity," +  "\n" +
  			"       stk.code," +  "\n" +
  			"       stk.name," +  "\n" +
  			"       rsh.rowcode," +  "\n" +
  			"       rsh.locationcode," +  "\n" +
  			"       ssu.username," +  "\n" +
  			"       rsh.timestamp," +  "\n" +
  			"       rsh.purchaseordernumber," +  "\n" +
  			"       rsh.customer_link_id," +  "\n" +
  			"       rsh.customerowned," +  "\n" +
  			"       rsh.stockroom_id" +  "\n" +
  			"       from receiveinstockhistory rsh," +  "\n" +
  			"       stockroom stk, systemuser ssu" +  "\n" +
  			"       where rsh.processbusinessunit_id = ?" +  "\n" +
  			"       and rsh.product_link_id = ?" +  "\n" +
  			"       and rsh.sizedefinition_link_id = ?" +  "\n" +
  			"       and upper(rsh.lotnumber) = upper(?)" +  "\n" +
  			"       and rsh.stockroom_id = stk.stockroom_id" +  "\n" +
  			"       and rsh.systemuser_id = ssu.systemuser_id" +  "\n" +
  			"       order by rsh.receivedate desc";
  	} else if (receivedOrUsedI ==2) {
  		sqlStatementS = 
        "select vuorp.assembletimestamp,\n" +
        "       c.customernumber,\n" +
        "       c.name,\n" +
        "       vuorp.primaryid,\n" +
        "       vuorp.chargenumber,\n" +
        "       upc.remark,\n" +
        "       upc.packsequence,\n" +
        "       uop.deliverytimestamp,\n" +
        "       s.code,\n" +
        getCFsDescriptionSubSelect ("vuorp.status_id","status","?") + "," +
        "        e.employeenumber,\n" +
        "       e.name,\n" +
        "       ste.code,\n" +
        "       ste.description,\n" +
        "       p.code,\n" +
        getCFsDescriptionSubSelect ("vuorp.product_id","product","?") + "," +
        "        upc.qtynonunique,\n" +
        "       pkn.notenumber\n" +
        "  from uniqueorpackcontents upc,\n" +
        "       v_uniqueorpack       vuorp left outer join customer c on vuorp.customer_id = c.customer_id\n" +
        "                                  left outer join sterilizer ste on vuorp.sterilizer_id = ste.sterilizer_id\n" +
        "                                  left outer join packingnote pkn on vuorp.packingnote_id = pkn.packingnote_id,\n" +
        "       employee             e,\n" +
        "       uniqueorpack         uop,\n" +
        "       status               s,\n" +
        "       product              p\n" +
        " where vuorp.uniqueitem_id = uop.uniqueitem_id\n" +
        "   and vuorp.uniqueitem_id = upc.uniqueitem_id\n" +
        "   and vuorp.assembleemployee_id = e.employee_id\n" +
        "   and vuorp.status_id = s.status_id\n" +
        "   and vuorp.product_id = p.product_id\n" +
        "   and upc.product_id = ?\n" +
        "   and upc.sizedefinition_id = ?\n" +
  	  	"   and upper(upc.lotnumber) = upper(?)\n" +
        " order by vuorp.assembletimestamp desc\n";
  	}

  	// Both supplier queries are prepared once before the loop and reused for every history row;
  	// they are only run when receivedOrUsedI is 1.
  	sqlStatementSupplier1S ="select SPL.SUPPLIERNUMBER, SPL.NAME\n" +
  													"  from SUPPLIER SPL, PURCHASEORDERHEADER POH\n" +
  													" where SPL.SUPPLIER_ID = POH.SUPPLIER_ID\n" +
  													"   and POH.BUSINESSUNIT_ID = ?\n" +
  													"   and POH.PURCHASEORDERNUMBER = ?";
  	sqlStatementSupplier2S ="select SPL.SUPPLIERNUMBER, SPL.NAME\n" +
										  				 "  from SUPPLIER SPL, STOCKDEFINITIONPERITEM STKI\n" +
										  				 " where STKI.STOCKROOM_ID = ?\n" +
										  				 "   and STKI.PRODUCT_ID = ?\n" +
										  				 "   and STKI.SIZEDEFINITION_ID = ?\n" +
										  				 "   and STKI.CUSTOMER_ID = ?\n" +
										  				 "   and UPPER(STKI.CUSTOMEROWNED) = UPPER(?)";
  	try {
  		stmt = con.prepareStatement (sqlStatementS);
  		stmtSupplier1 = con.prepareStatement (sqlStatementSupplier1S);
  		stmtSupplier2 = con.prepareStatement (sqlStatementSupplier2S);
  		int index = 1;
  		if (receivedOrUsedI ==1) {
    		stmt.setLong(index++, bunitL);
    		stmt.setLong(index++, productL);
    		stmt.setLong(index++, sizeDefinitionL);
    		stmt.setString(index++, lotNumberS);
  		} else if (receivedOrUsedI ==2) {
    		// The two language IDs fill the "?" inside each getCFsDescriptionSubSelect call, which
    		// come before upc.product_id in the SQL text, so they must be bound first.
    		stmt.setLong(index++, getSession().getCurrentLanguage().getID());
    		stmt.setLong(index++, getSession().getCurrentLanguage().getID());
    		stmt.setLong(index++, productL);
    		stmt.setLong(index++, sizeDefinitionL);
    		stmt.setString(index++, lotNumberS);
  		}
  		rs = stmt.executeQuery ();

  		while (rs.next ()) {
  			DTOProductLotNumberDetails dto = new DTOProductLotNumberDetails ();

  			if (receivedOrUsedI ==1 ) {
    			dto.setDate (rs.getDate(1));
    			dto.setQuantity (rs.getInt(2));
    			dto.setStockRoomCode (rs.getString(3));
    			dto.setStockRoomName (rs.getString(4));
    			dto.setRowCode (rs.getString(5));
    			dto.setLocationCode (rs.getString(6));
    			dto.setUsername (rs.getString(7));
    			dto.setTimestamp (rs.getTimestamp(8));

    			int poNumber = rs.getInt(9);
    			// wasNull must be read right after getInt(9), before any other column is read, to
    			// tell a missing purchase order number from 0.
    			if (!rs.wasNull()) {
      			stmtSupplier1.setLong(1, bunitL);
      			stmtSupplier1.setInt(2, poNumber);
  	    		// The previous row's supplier result set is closed before the statement is run
  	    		// again, so only one stays open.
  	    		DbUtils.close(rsSupplier);
        		rsSupplier = stmtSupplier1.executeQuery ();
    			} else {
    				// Without a purchase order, the supplier is looked up from the stock
    				// definition for the row's stockroom, customer and customer-owned flag, using
    				// columns 10 to 12 of the receive row.
    				long stockRoomID = rs.getLong(12);
    				long customerID  = rs.getLong(10);
    				String custOwned = rs.getString(11);

      			stmtSupplier2.setLong(1, stockRoomID);
      			stmtSupplier2.setLong(2, productL);
      			stmtSupplier2.setLong(3, sizeDefinitionL);
      			stmtSupplier2.setLong(4, customerID);
      			stmtSupplier2.setString(5, custOwned);

      			DbUtils.close(rsSupplier);
        		rsSupplier = stmtSupplier2.executeQuery ();
    			}

        	// If no supplier row matches, supplier number and name stay unset in the DTO.
        	if (rsSupplier.next ()) {
      			dto.setSupplierNumber(rsSupplier.getInt(1));
      			dto.setSupplierName (rsSupplier.getString(2));
        	}
  			} else if (receivedOrUsedI == 2) {
    			dto.setTimestamp (rs.getTimestamp(1));

					int custNo = rs.getInt(2);
					// A missing customer is stored as customer number -1, because getInt would
					// otherwise return 0.
					if (rs.wasNull())
						dto.setCustomerNumber(-1);
					else
						dto.setCustomerNumber(custNo);

					String custName = rs.getString(3);
					if (rs.wasNull())
						dto.setCustomerName(null);
					else
						dto.setCustomerName(custName);

    			dto.setPrimaryID(rs.getString(4));
    			dto.setChargeNumber(rs.getString(5));
    			dto.setRemark(rs.getString(6));
    			dto.setPackSequence (rs.getInt(7));
    			dto.setDeliveryTimestamp (rs.getTimestamp(8));

    			dto.setStatusCode(rs.getString(9));
    			dto.setStatusDescription(rs.getString(10));

    			dto.setEmployeeNumber (rs.getInt(11));
    			dto.setEmployeeName (rs.getString(12));

    			dto.setSterilizerCode (rs.getString(13));
    			dto.setSterilizerDescription (rs.getString(14));

    			dto.setProductCode (rs.getString(15));
    			dto.setProductDescription (rs.getString(16));

    			dto.setQuantity (rs.getInt(17));
    			dto.setNoteNumber (rs.getLong(18));
  			}

  			al.add (dto);
  		}
  	} catch (Exception e) {
  		ExceptionHandlerServer.handle (e);
  	} finally {
  		// Closing happens here in every case, whether the loop finished or
  		// ExceptionHandlerServer.handle returned.
  		DbUtils.close (rs, stmt);
      DbUtils.close(rsSupplier);
      DbUtils.close(stmtSupplier1);
      DbUtils.close(stmtSupplier2);
  	}

    return al;
	}

  /**
   * Returns the customer's products that are active today, sorted by description, or null if
   * ExceptionHandlerServer.handle returns after an error.
   */
  public ArrayList<Product> getResidentialItemsForWeb (long customerL, WebLanguagesDTO webLanguagesDTO) throws ServerArchipelException {
    Connection 	con = Transaction.getConnection ();
    PreparedStatement stmt = null;
    ResultSet rs          = null;
    ArrayList<Product> al;
    Product product       = null;
    // Built from LocalDate.now(), so it carries no time part and compares by day against
    // DATEACTIVE and DATEINACTIVE.
    Date today            = Date.valueOf(LocalDate.now());
    long sizeStarIDL      = pdSizeDefinition.getSizeStarID();

    boolean showLongProductDescription = false;
		try {
			// If the setting cannot be read, the short description is used.
			showLongProductDescription = systemSettingsAndModulesMgr.getBooleanSettingValue("SHOWLONGPRODUCTDESC");
		} catch (Exception ex) {
			showLongProductDescription = false;
		}

    try {
      String  sqlStatementS;

    	// distinct removes duplicate rows when a product has more than one matching list row.
    	sqlStatementS = "select distinct P.PRODUCT_ID,\n" +
    			             "                P.CODE,\n" +
										 "       COALESCE(PLPC.CUSTOMDESCRIPTION, \n" +
                             getProductDescription (showLongProductDescription, "P.PRODUCT_ID", "PRODUCT") +
               ") DESCR, \n" +
                             "                P.WASHINGPROCESS_ID,\n" +
                             "                P.COLOR_ID,\n" +
                             "                PLPC.SIZEDEFINITION_ID,\n" +
                             getCFsDescriptionSubSelectForWeb ("P.WASHINGPROCESS_ID","WASHINGPROCESS") + ",\n" +
                             "                (select WS.CODE\n" +
                             "                   from WASHINGPROCESS WS\n" +
                             "                  where WS.WASHINGPROCESS_ID = P.WASHINGPROCESS_ID)\n" +
                             "  from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P, CUSTOMERRESIDENTIALSETTINGS C\n"+
    			             " where PLPC.PRODUCT_ID = P.PRODUCT_ID\n" +
					  "\t\tand PLPC.CUSTOMER_ID = C.CUSTOMER_ID\n" +
                             "   and PLPC.CUSTOMER_ID = ?\n" +
                             "   and P.TYPEOFMERCHANDISE = ?\n" +
                             "   and PLPC.DATEACTIVE <= ?\n" +
                             "   and PLPC.DATEINACTIVE > ?\n" +
                             "   and (C.CLIENTFILTERASSIGNPRODUCT <> ?\n" +
                             "       or exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC1\n" +
                             "                     where PLPC1.CUSTOMER_ID = PLPC.CUSTOMER_ID\n" +
                             "                       and PLPC1.PRODUCT_ID = PLPC.PRODUCT_ID\n" +
                             "                       and ? between PLPC1.DATEACTIVE and PLPC1.DATEINACTIVE\n" +
                             "                       and PLPC1.CLIENTFILTERSTANDARD = ?))\n";

      sqlStatementS += " order by descr\n";

      stmt = con.prepareStatement (sqlStatementS);

      int idx = 1;
      // Language parameters come first because getProductDescription and
      // getCFsDescriptionSubSelectForWeb put their placeholders into the select list, ahead of the
      // where clause; the order here must match the order of "?" in the text.
      stmt.setLong    (idx++, webLanguagesDTO.getWebUserLanguageID());
    	stmt.setLong    (idx++, webLanguagesDTO.getWebUserPlantLanguageID());
      stmt.setLong    (idx++, webLanguagesDTO.getWebUserLanguageID());
      stmt.setLong    (idx++, webLanguagesDTO.getWebUserPlantLanguageID());
      stmt.setLong    (idx++, customerL);
      // Only products whose TYPEOFMERCHANDISE is 5 are listed.
      stmt.setInt     (idx++, 5);
      // The active window is half-open here: DATEACTIVE <= today < DATEINACTIVE. The exists
      // sub-select uses BETWEEN, which also includes DATEINACTIVE itself.
      stmt.setDate    (idx++, today);
      stmt.setDate    (idx++, today);
      // When the customer's CLIENTFILTERASSIGNPRODUCT is 2, every active product passes; for any
      // other value, the product also needs an active list row with CLIENTFILTERSTANDARD = 1
      // (bound next).
      stmt.setInt     (idx++,2);
      stmt.setDate    (idx++, today);
      stmt.setInt     (idx++, 1);

      rs = stmt.executeQuery ();

      // getFetchSize is only a driver hint for the capacity; the list grows as needed.
      al = new ArrayList<Product> (rs.getFetchSize());
      while (rs.next ()) {
        product = new Product(rs.getLong(1));
        product.setCode(rs.getString(2));
        // 'X' is the description type the portal reads this text back with.
        product.addDescription(new DescriptionObject('X', null, rs.getString(3)));
        product.setWashingProcess (new WashingProcess (rs.getLong (4)));
        product.setColor (new Color (rs.getLong (5)));
        long sizeID = rs.getLong(6);
        // A size definition equal to the star size ID marks the product as special size and sets
        // no SizeType.
        if (sizeID == sizeStarIDL) {
          product.setSpecialSize(true);
        } else {
          product.setSizeType(new SizeType (rs.getLong(6)));
        }
        // Washing process description from the language sub-select, and its code
        product.getWashingProcess().addDescription(new DescriptionObject('X', null, rs.getString(7)));
        product.getWashingProcess().setCode(rs.getString(8));
        al.add (product);
      }
      return (al);
    } catch (Exception e) {
      ExceptionHandlerServer.handle (e);
    } finally {
      DbUtils.close (rs, stmt);
    }
    return (null);
  }

	/**
	 * Maps a grid column index to the SQL expression used for it. Indexes 73 to 79 and any unknown
	 * index return an empty string. Description columns embed the current session language ID as a
	 * literal.
	 */
	@Override
	public String getDBColumnNameByIndex (int column) {
		switch (column) {
		case 0:
			return ("PRODUCT.CODE");
		case 1:
			return (getCFsDescriptionSubSelect ("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(getSession().getCurrentLanguage().getID())));
		case 2:
			return ("PRODUCTGROUP.CODE");
		case 3:
			return (getCFsDescriptionSubSelect ("PRODUCT.PRODUCTGROUP_ID", "PRODUCTGROUP", String.valueOf(getSession().getCurrentLanguage().getID())));
		case 4:
			return ("PRODUCT.PACKINGSEQUENCE");
		case 5:
			return ("PRODUCT.PACK");
		case 6:
			return ("PRODUCT.ACTIVE");
		case 7:
			return ("PRODUCT.PACKINGAMOUNT");
		case 8:
			return ("PRODUCT.GARMENTSET");
		case 9:
			return ("PRODUCT.MODEL");
		case 10:
			return ("PRODUCT.OCCUPANCYRELATED");
		case 11:
			return ("PRODUCT.SPECIALSIZE");
		case 12:
			return ("PRODUCT.VOLUMEUNITS");
		case 13:
			return ("PRODUCT.THEORETICALWEIGHT");
		case 14:
			return ("PRODUCT.LEGACYPRODUCTCODE");
		case 15:
			return ("PRODUCT.SYSTEMUSER_ID");
		case 16:
			return ("PRODUCT.TIMESTAMP");
		case 17:
			return ("FABRIC.CODE");
		case 18:
			return (getCFsDescriptionSubSelect ("PRODUCT.FABRIC_ID", "FABRIC", String.valueOf(getSession().getCurrentLanguage().getID())));
		case 19:
			return ("COLOR.CODE");
		case 20:
			return (getCFsDescriptionSubSelect ("PRODUCT.COLOR_ID", "COLOR", String.valueOf(getSession().getCurrentLanguage().getID())));
		case 21:
			return ("SUPPLIER.SUPPLIERNUMBER");
		case 22:
			return ("SUPPLIER.NAME");
		case 23:
			return ("SIZETYPE.CODE");
		case 24:
			return (getCFsDescriptionSubSelect ("PRODUCT.SIZETYPE_ID", "SIZETYPE", String.valueOf(getSession().getCurrentLanguage().getID())));
		case 25:
			return ("WASHINGPROCESS.CODE");
		case 26:
			return (getCFsDescriptionSubSelect ("PRODUCT.WASHINGPROCESS_ID", "WASHINGPROCESS", String.valueOf(getSession().getCurrentLanguage().getID())));
		case 27:
      return ("WEIGHINGCATEGORY.CODE");
		case 28:
			return (getCFsDescriptionSubSelect ("PRODUCT.WEIGHINGCATEGORY_ID", "WEIGHINGCATEGORY", String.valueOf(getSession().getCurrentLanguage().getID())));
		case 29:
			return ("a.CODE");
		case 30:
			return (getCFsDescriptionSubSelect ("PRODUCT.PARENTPRODUCT_ID", "PRODUCT", String.valueOf(getSession().getCurrentLanguage().getID())));
		case 31:
			return ("REGISTRATIONUNIT.CODE");
		case 32:
			return (getCFsDescriptionSubSelect ("PRODUCT.REGISTRATIONUNIT_ID", "REGISTRATIONUNIT", String.valueOf(getSession().getCurrentLanguage().getID())));
		case 33:
			return (getCFsLongDescriptionSubSelect ("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(getSession().getCurrentLanguage().getID())));
		case 34:
			return ("PRODUCT.SHORTDESCRIPTION");
		case 35:
			return ("PRODUCT.TYPEOFMERCHANDISE");
		case 36:
			return ("PRODUCT.MAXWASHES");
		case 37:
			return ("PRODUCT.PUTUPTYPE");
		case 38:
			return ("PRODUCT.SOILCOUNTMETHOD");
		case 39:
			return ("PRODUCT.RECORDPASSIVESTOCK");
		case 40:
			return ("PRODUCT.EXCHANGEMETHOD");
		case 41:
			return ("PRODUCT.UNIQUEPOOLITEM");
		case 42:
			return ("FINISHINGCODE.FINISHINGCODE");
		case 43:
			return ("TAXGROUP.CODE");
		case 44:
			return ("TAXGROUP.DESCRIPTION");
		case 45:
			return ("PRODUCTRANKING.RANKING");
		case 46:
			return ("PRODUCT.SQUAREMETERS");
		case 47:
			return ("PRODUCT.FULFILLMENTGROUP");
		case 48:
			return ("PRODUCT.EANNUMBER");
		case 49:
			return ("PRODUCT.STOREACTIVESTOCKLOCATION");
		case 50:
			return ("MISPRODUCT.CODE");
		case 51:
			return ("pdm.STORAGELINE");
		case 52:
			return ("pdm.OVERFLOWLINE");
		case 53:
			return ("pdm.OVERFLOWLINE2");
		case 54:
			return ("pdm.CLEANLINE");
		case 55:
			return ("pdm.AMBERWEIGHT");
		case 56:
			return ("pdm.REDWEIGHT");
		case 57:
			return ("pdm.OVERWEIGHT");
		case 58:
			return ("pdm.DRYPROGRAM");
		case 59:
			return ("PRODUCT.MAXCARTQTY");
		case 60:
			return ("PRODUCT.OPTIMAFACTOR");
		case 61:
			return ("provgr.PROVISIONGROUP_ID");

		case 62:
			return ("S.CODE");
		case 63:
			return ("S.NAME");
		case 64:
			return ("PRODUCT.FIXEDSTOCKROOM");
		case 65:
			return ("PRODUCT.PACKINGGROUP");
		case 66:
			return ("PRODUCT.PACKINGPRODUCTTYPE");
		case 67:
			return ("PRODUCT.MINAPPROVALQTY");
		case 68:
			return ("PRODUCT.TOTALPACKWEIGHT");
		case 69:
			return ("PRODUCT.PACKVOLUMEUNITS");
		// Shown as 'Y' only when the flag is 1; null or any other value shows 'N'.
		case 70:
			return ("(case PRODUCT.MATERIALMAINTENANCEPROTECTION\r\n" +
					"         when 1 then\r\n" +
					"          'Y'\r\n" +
					"         else\r\n" +
					"          'N'\r\n" +
					"       END)");
		case 71:
			return ("PRODUCT.CUSTOMGARMENTCHARGE");
		case 72:
			return ("PRODUCT.CLEANROOMBATCHPAIRSCAN");
		case 80:
			return ("PRODUCT.UHFTAGGED");
		default:
			return ("");
		}
	}
}
