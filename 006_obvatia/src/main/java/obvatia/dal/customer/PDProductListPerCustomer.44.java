package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.PLPCBudgetProtection;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ra.CustomerProductDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.MobileAppCode;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSMobileUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> {
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;	
	private PDCustomer pdCustomer;

	/**
	 * get all customer product list per customer to be used for route assistant
	 * 
	 * @throws ServerArchipelException
	 */
	public List<CustomerProductDTO> getAllCustomerPlpcForRA(String routeControlIDs, Plant plant, Date minRouteDate, double raVersion, MobileDevice mobileDevice) throws ServerArchipelException {
		
		// A null or empty ID list returns an empty list before any connection or statement is
		// opened.
		if (routeControlIDs == null || routeControlIDs.isEmpty()) {
			return new ArrayList<CustomerProductDTO>();
		}
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<CustomerProductDTO> list = null;
		String sqlStatement = null;
		boolean hasMerchandiseBuyoutCharge = hasMerchandiseBuyoutCharge();
		boolean hasContractManagement = systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTMANAGEMENT);
		boolean hasUniqueItemServiceModule = systemSettingsAndModulesMgr.hasModule(ABSModules.UNIQUEITEMSERVICE);
		boolean hasRouteAssistantContractModule = systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANTCONTRACT);
		boolean hasBillingMethod6 = hasBillingMethod6();		
						
		try {
			// The flags passed here decide which columns and placeholders the SQL contains. The
			// binding below and the column reads in the loop must test the same flags, in the same
			// order, or every later position shifts.
			sqlStatement = getPlpcStatementForRA(false, routeControlIDs, hasMerchandiseBuyoutCharge, hasContractManagement, hasUniqueItemServiceModule, hasRouteAssistantContractModule, hasBillingMethod6, mobileDevice.isLoadOffCycleCustomers());

			stmt = con.prepareStatement( sqlStatement );
			int index = 1;
			// Placeholders are bound in the order they appear in the SQL. With the contract module
			// on, the rent, wash and sales price calls come first, each taking the route date.
			if (hasRouteAssistantContractModule) {
				
				stmt.setDate(index++, minRouteDate);
				stmt.setDate(index++, minRouteDate);
				stmt.setDate(index++, minRouteDate);
			}
			
			// These fill the replacement price date and the conversion start date. The conversion
			// lookup keeps the latest conversion whose start date is on or before this date.
			stmt.setDate(index++, minRouteDate);
			stmt.setDate(index++, minRouteDate);
			// This fills the conversion status placeholder.
			stmt.setInt(index++, 1);
			
			// This fills the "typeofmerchandise <= ?" filter. The next value and the off-cycle
			// values fill placeholders inside the customer subquery built by pdCustomer, so their
			// order must follow that subquery.
			stmt.setInt(index++, 3);
			stmt.setInt(index++, 3);
			
			if( mobileDevice.isLoadOffCycleCustomers() ){
				
				stmt.setDate(index++, minRouteDate);
				stmt.setDate(index++, minRouteDate);
				stmt.setLong(index++, mobileDevice.getID());
				stmt.setString(index++, "Y"); 
				stmt.setDate(index++, minRouteDate);
				// This is the last placeholder, so the index is not advanced.
				stmt.setInt(index, 3); 
			}

			rs = stmt.executeQuery();

			boolean isSOILCOUNTINSTREVENEXCH = systemSettingsAndModulesMgr.getBooleanSettingValue(plant, "SOILCOUNTINSTREVENEXCH"); 
			
			// The fetch size only sets the initial capacity. The list still grows to hold every
			// row.
			list = new ArrayList<CustomerProductDTO>(rs.getFetchSize());
			
			while( rs.next() ) {
				CustomerProductDTO cpDTO = new CustomerProductDTO();

				// Columns are read by position and must follow the select list order in
				// getPlpcStatementForRA.
				index = 1;
				cpDTO.setPlpc_id( rs.getLong( index++ ) ); 
				cpDTO.setCustomer_id( rs.getLong(index++) ); 
				cpDTO.setProduct_id( rs.getLong( index++ ) ); 
				cpDTO.setSize_id( rs.getLong( index++ ) ); 
				cpDTO.setFinMethod_id( rs.getLong( index++ ) ); 
				
				// A null season type leaves the DTO field unset instead of storing the 0 that
				// getLong returns for null.
				long seasonTypeID = rs.getLong( index++ );
				if (!rs.wasNull()) {
					cpDTO.setSeasonTypeID(seasonTypeID);
				}
				
				cpDTO.setDateActive( ABSMobileUtils.fromLocalDateToLongForMobile(rs.getObject(index++, LocalDate.class), MobileAppCode.RA, raVersion)); 
				cpDTO.setDateInactive( ABSMobileUtils.fromLocalDateToLongForMobile(rs.getObject(index++, LocalDate.class), MobileAppCode.RA, raVersion) ); 
				cpDTO.setEmblemTemplate_id( rs.getLong( index++ ) ); 
				cpDTO.setCustomCode( rs.getString( index++ ) ); 
				cpDTO.setCustomDescription( rs.getString( index++ ) ); 
				
				// Both the PLPC and product confirm columns are always selected. A PLPC value of 0
				// (or null) means no override, so the product value is used.
				long plpcConfirmOnPDA = rs.getLong( index++ );	
				if (plpcConfirmOnPDA == 0) {// no override from PLPC, check the Product
					long productConfirmOnPDA = rs.getLong( index++ );
					cpDTO.setConfirmOnPDAYN(productConfirmOnPDA == 1);
				} else {// override from PLPC
					cpDTO.setConfirmOnPDAYN(plpcConfirmOnPDA == 1);
					// This skips the unread product column so later reads stay aligned.
					index++;
				}							
				
				boolean isStraightEvenReturn = "Y".equalsIgnoreCase(rs.getString( index++ ));
				cpDTO.setStraightEvenReturnYN(isStraightEvenReturn);
				
				long soilCountMethod = rs.getLong( index++ );
				// && binds tighter than ||. A straight even return always enables pickup quantity
				// entry; otherwise the setting must be on and the soil count method nonzero.
				if (isStraightEvenReturn || isSOILCOUNTINSTREVENEXCH && soilCountMethod != 0) {
					cpDTO.setEnterPickUpQtyYN(true);
				} else {
					cpDTO.setEnterPickUpQtyYN(false);
				}
				
				cpDTO.setBillingMethod( rs.getInt( index++ ) ); 
				cpDTO.setPriceUsage( rs.getInt( index++ ) ); 
				cpDTO.setSrcMethod( rs.getInt( index++ ) );
				cpDTO.setChargeWashesOnlyForCOG( rs.getInt( index++ ) );

				GenericPrice genericPrice = new GenericPrice();

				// These three columns exist only when the contract module is on, matching the
				// three extra placeholders bound above.
				if (hasRouteAssistantContractModule) {
					
					genericPrice.setPrice(rs.getDouble(index++));
					cpDTO.setRentPrice(genericPrice); 
				    
				    genericPrice.setPrice(rs.getDouble(index++));
					cpDTO.setWashPrice(genericPrice); 
					
					genericPrice.setPrice(rs.getDouble(index++));
					cpDTO.setSalesPrice(genericPrice);
				}
				
				// The replacement price is always selected.
				genericPrice.setPrice(rs.getDouble(index++)); 
				
				cpDTO.setReplacementPrice(genericPrice);
				
				if (hasUniqueItemServiceModule){
					cpDTO.setUniqueItemServiceType(rs.getInt(index++));
				}
				
				// getLong returns 0 when no conversion destination exists.
				cpDTO.setProductConvertedID(rs.getLong(index++));
				
				if (hasMerchandiseBuyoutCharge) {
					
					int allowReturnToStock = rs.getInt(index++);					
					boolean isCustomerMBYO = "Y".equalsIgnoreCase(rs.getString(index++));
					// The flag is set only when allowreturntostock is 4 and the customer's buyout
					// flag is "Y". A missing customerextrainfo row gives null, which reads as
					// false.
					cpDTO.setMerchandiseBuyoutCharge((allowReturnToStock == 4 && isCustomerMBYO));	
				}
				
				
				if (hasContractManagement) {								

					int quantityControl = rs.getInt(index++);
					boolean wearerQtyControl = "Y".equalsIgnoreCase(rs.getString(index++));					
					cpDTO.setContractProductId(rs.getLong(index++));

					// Quantity control 0 defers to the contract customer's wearer setting, 1
					// disables the buttons and 2 enables them. Any other value leaves the DTO
					// default.
					if (quantityControl == 0) {
						cpDTO.setShouldEnableIncreaseDecreaseBtn(wearerQtyControl);
					} else if (quantityControl == 1) {
						cpDTO.setShouldEnableIncreaseDecreaseBtn(false);
					} else if (quantityControl == 2) {
						cpDTO.setShouldEnableIncreaseDecreaseBtn(true);
					}
				} 

				if (hasBillingMethod6) {
					
					// When no PLPCBM6 row exists the outer join gives null, and weekly usage stays
					// unset.
					int weeklyUsage = rs.getInt(index++);
					if (!rs.wasNull()) {
						cpDTO.setWeeklyUsage(weeklyUsage);
					}
				}
				
				// The returned index points to the first column after the contract fields, which
				// is where the damage and loss reading starts.
				index = populateCustProdDTOWithContractData(rs, cpDTO, index);	
				
				populateCustProdDTOWithDamageAndLossInsuranceDataForRA(rs, cpDTO, index, minRouteDate);


				list.add(cpDTO);
			}

		} catch (SQLException sqle) {
			// If the failure occurs before the list is created, null is returned instead of an
			// empty list.
			ExceptionHandlerServer.handle(sqle);
		}
		finally {
			// The connection comes from the transaction and is not closed here. Only the result
			// set and statement are closed.
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * Builds the product list per customer select statement for route assistant.
	 * 
	 * @throws ServerArchipelException 
	 */
	public String getPlpcStatementForRA( boolean loadMinimalInfo, String routeControlIDs, boolean loadOffCycleCustomers) throws ServerArchipelException{
		// Every optional module column is left out, so only the base columns and the placeholders
		// common to all statements remain.
		return getPlpcStatementForRA(loadMinimalInfo, routeControlIDs, false, false, false, false, false, loadOffCycleCustomers);
	}

	/**
	 * With loadMinimalInfo set, only the PLPC id is selected, and none of the optional joins
	 * except the contract module's customer join are added. The placeholder order is rent, wash
	 * and sales prices (contract module only), replacement price, conversion start date,
	 * conversion status, merchandise type, then those of the customer subquery.
	 */
	private String getPlpcStatementForRA( boolean loadMinimalInfo, String routeControlIDs, boolean hasMerchandiseBuyoutCharge, boolean hasContractManagement, boolean hasUniqueItemServiceModule, boolean hasRouteAssistantContractModule, boolean hasBillingMethod6, boolean loadOffCycleCustomers) throws ServerArchipelException{
		return "select p.productlistpercustomer_id\n"
				+ (!loadMinimalInfo
						? "       ,p.customer_id,\n" + 
								"       p.product_id,\n" + 
								"       p.sizedefinition_id,\n" + 
								"       p.finishingmethod_id,\n" +
								"       p.SEASONTYPE_ID,\n" + 
								"       p.dateactive,\n" + 
								"       p.dateinactive,\n" + 
								"       p.emblemtemplate_id,\n" + 
								"       p.customcode,\n" + 
								"       p.customdescription,\n" +
								"       p.confirmproductonpda,\n" + 
								"       pr.confirmproductonpda,\n" + 
								"       p.straightevenexchange,\n" + 
								"       p.soilcountmethod\r\n" + 
								",       p.billingmethod,\r\n" + 
								"       p.priceusage, \r\n" + 
								"       p.srcmethod, \r\n" + 
								"        p.CHARGEWASHESONLYFORCOG \r\n " +
								(hasRouteAssistantContractModule
										?
												"       ,PACK_PRICE.RENT_PRICE(P.CUSTOMER_ID,\r\n" + 
												"                             P.PRODUCT_ID,\r\n" + 
												"                             P.SIZEDEFINITION_ID,\r\n" + 
												"                             P.FINISHINGMETHOD_ID,\r\n" + 
												"                             ?) as RENTPRICE,\r\n" + 
												"       PACK_PRICE.WASH_PRICE(P.CUSTOMER_ID,\r\n" +
												"                             P.PRODUCT_ID,\r\n" + 
												"                             P.SIZEDEFINITION_ID,\r\n" +
												"                             P.FINISHINGMETHOD_ID,\r\n" +
												"                             ?) as WASHPRICE,\r\n" + 
												"       PACK_PRICE.SALES_PRICE(P.CUSTOMER_ID,\r\n" +
												"                              P.PRODUCT_ID,\r\n" + 
												"                              P.SIZEDEFINITION_ID,\r\n" +
												"                              ?) as SALESPRICE"										
												: "") +  
								"\r\n       ,PACK_PRICE.REPLACEMENT_PRICE(P.CUSTOMER_ID,\r\n" + 
								"                                    P.PRODUCT_ID,\r\n" +
								"                                    P.SIZEDEFINITION_ID,\r\n" +
								"                                    P.FINISHINGMETHOD_ID,\r\n" +
								"                                    ?) as REPLACEMENTPRICE,\r\n"
								+ (hasUniqueItemServiceModule
										? " PUIS.TYPE , \r\n" : "") +
											" \t\t\t(select X.DESTINATIONPLPC_ID\r\n" + 
											"          from (select PCL.DESTINATIONPLPC_ID\r\n" + 
											"                  from PRODUCTCONVERSION PC, PRODUCTCONVERSIONLINE PCL\r\n" + 
											"                 where PC.PRODUCTCONVERSION_ID = PCL.PRODUCTCONVERSION_ID\r\n" + 
											"                   and PCL.SOURCEPLPC_ID = P.PRODUCTLISTPERCUSTOMER_ID\r\n" + 
											"                   and PC.STARTDATE <= ? \r\n" + 
											"                   and PC.STATUS = ? \r\n" + 
											"                 order by PC.STARTDATE desc, PCL.DESTINATIONPLPC_ID desc) X\r\n" +  
											"         where ROWNUM = 1) DESTINATIONPLPC_ID "
											+ (hasMerchandiseBuyoutCharge
													?			
															", p.allowreturntostock\n" +
															", (select cei.merchandisebuyoutcharge\n"+
															"     from customerextrainfo cei\n" +
															"    where cei.customer_id = p.customer_id) merchandisebuyoutcharge\n" 
													: "") 
											+ (hasContractManagement
													?		", (select cpdel.quantitycontrol\r\n" + 
														"     from contractproductorderdelivery cpdel\r\n" + 
														"    where cpdel.contractproduct_id = cpplpc.contractproduct_id) quantitycontrol,\r\n" + 
														"\t\t(select X.WEARERQTYCONTROL\r\n" + 
														"      from (select CC.WEARERQTYCONTROL\r\n" + 
														"              from CONTRACTCUSTOMER CC, CONTRACTPRODUCT CP\r\n" + 
														"             where CC.CUSTOMER_LINK_ID = P.CUSTOMER_ID\r\n" + 
														"               and CC.CONTRACT_ID = CP.CONTRACT_ID\r\n" + 
														"               and CPPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID) X\r\n" + 
														"     where ROWNUM = 1) WEARERQTYCONTROL, " + 
														"\t\tcpplpc.contractproduct_id\r\n"

														: "")
											+ (hasBillingMethod6
													? ", BM6.WEEKLYUSAGE\r\n" : "")
											+ getSqlStatementForContractModuleForRA(1) 
											+ getSqlStatementForBillLossAndDamageModuleForRA() : "") +  
								"  from productlistpercustomer p "
								+ (!loadMinimalInfo ? (hasContractManagement
										? " left outer join contractproductplpc cpplpc on p.productlistpercustomer_id = cpplpc.productlistpercustomer_id\n" : "") 
										+ (hasBillingMethod6
											? "left outer join PLPCBM6 BM6 on P.PRODUCTLISTPERCUSTOMER_ID = BM6.PRODUCTLISTPERCUSTOMER_ID\r\n" : "")
										+ getSqlStatementForContractModuleForRA(2) : "")
								+ ", product pr \n" +
								(!loadMinimalInfo
										?
												(hasUniqueItemServiceModule 
														? "   left join PRODUCTUNIQUEITEMSERVICE PUIS\r\n" + 
																"        on PR.PRODUCT_ID = PUIS.PRODUCT_ID\r\n"
																: "") 
										: "")  + getSqlStatementForContractModuleForRA(3) + 
										" where p.product_id = pr.product_id \n" +
										" and pr.typeofmerchandise <= ?\n" 
										+ getSqlStatementForContractModuleForRA(4) + 
										" and P.CUSTOMER_ID in ( "   
										+ pdCustomer.getCustomerMinimalInfoForRA(routeControlIDs, loadOffCycleCustomers) 
								+ ")";
	}

	/**
	 * Checked once per call and passed on, so the SQL builder and the column reader see the same
	 * value.
	 */
	private boolean hasMerchandiseBuyoutCharge() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE);
	}  
		

	/**
	 * Reads the columns added by getSqlStatementForContractModuleForRA(1). The flags are read
	 * again here and must agree with the ones used when the SQL was built.
	 */
	private int populateCustProdDTOWithContractData(ResultSet rs, CustomerProductDTO cpDTO, int index) throws SQLException
	{
		boolean hasRouteAssistantContractModule = systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANTCONTRACT);
		boolean hasChargeSpecialSizeModule = systemSettingsAndModulesMgr.hasModule(ABSModules.CHARGESPECIALSIZE);
		boolean hasBudgetProtectionModule = hasBudgetProtection();	
		
		if (hasRouteAssistantContractModule) {
			cpDTO.setChangesPerWeek("Y".equals(rs.getString(index++))); 
			cpDTO.setTypeOfMerchandise(rs.getInt(index++));
			cpDTO.setRentPriceFrequency("Y".equals(rs.getString(index++)));
			cpDTO.setInventoryBillingType(rs.getInt(index++));
			cpDTO.setDelayedEvenExchange(rs.getInt(index++));
			cpDTO.setMountedProduct("Y".equals(rs.getString(index++))); 
			cpDTO.setReturnSchedule(rs.getInt(index++));
			// Each tax column is a count of matching tax definitions, so any nonzero count means
			// the charge is taxed. The damage column is the constant 0 when the bill damage module
			// is off.
			cpDTO.setLossChargeTax(rs.getInt(index++) != 0);
			cpDTO.setDamageChargeTax(rs.getInt(index++) != 0);
			if (hasChargeSpecialSizeModule) {
				cpDTO.setSizeBillingGroup(rs.getString(index++));
			}  
			cpDTO.setMinimumTurnaroud(rs.getInt(index++));
			cpDTO.setSrc(rs.getDouble(index++));
			cpDTO.setImageCare(rs.getInt(index++));
			cpDTO.setGarmentInsurance(rs.getInt(index++));
			cpDTO.setInsurancePriceType(rs.getInt(index++));
			if (hasBudgetProtectionModule) {
				// Budget protection is keyed by the PLPC id already read in this row.
				PLPCBudgetProtection budgetProtection = new PLPCBudgetProtection(cpDTO.getPlpc_id());
				budgetProtection.setMmpSpecificPercentage(rs.getDouble(index++));
				cpDTO.setMaterialMaintenanceProtection(rs.getInt(index++));
				budgetProtection.setGarmentSetup("Y".equals(rs.getString(index++)));
				budgetProtection.setGarmentMaintenance("Y".equals(rs.getString(index++))); 
				budgetProtection.setGarmentLoss("Y".equals(rs.getString(index++))); 
				budgetProtection.setGarmentRepair("Y".equals(rs.getString(index++))); 
				// These two columns exist only when getStatementFieldsForBudgetProtectionMLP added
				// them.
				if (hasBudgetProtectionMLP()) {
					budgetProtection.setMlpSpecificPercentage(rs.getDouble(index++));
					cpDTO.setMaterialLossProtection(rs.getInt(index++));
				}
				cpDTO.setBudgetProtection(budgetProtection);
			}
		}
		return index;
	}   
	
	/**
	 * Returns the fragment for one position of the RA statement: 1 for select columns, 2 for the
	 * budget protection join, 3 for the customer table, and 4 for its join condition. Any other
	 * value gives an empty string.
	 */
	private String getSqlStatementForContractModuleForRA(int sqlStatement) {
		boolean hasRouteAssistantContractModule = systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANTCONTRACT);
		boolean hasRouteAssistantBillDamageModule = systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANTBILLDAMAGE);	
		boolean hasChargeSpecialSizeModule = systemSettingsAndModulesMgr.hasModule(ABSModules.CHARGESPECIALSIZE);
		boolean hasBudgetProtectionModule = hasBudgetProtection();		
	
		switch (sqlStatement) {
		case 1:
			return 
					(hasRouteAssistantContractModule ? 
							"       ,p.changesperweek,\r\n" + 
							"       pr.typeofmerchandise,\r\n" + 
							"       p.rentpriceperfrequency,\r\n" + 
							"       p.inventorybillingtype,\r\n" + 
							"\t\t\t\tp.delayedevenexchange,\r\n" + 
							"       pr.mountingproduct,\r\n" + 
							"       p.delayedevenexchange as returnSchedule,\r\n" + 
							"    \t\t(select count(1)\r\n" + 
							"          from TAXDEFINITION TD, PRODUCTTAX PT\r\n" + 
							"         where TD.STATES_ID = (select C.STATES_ID\r\n" + 
							"                                 from CUSTOMER C\r\n" + 
							"                                where C.CUSTOMER_ID = P.CUSTOMER_ID)\r\n" + 
							"           and TD.INVOICELINETYPE_ID = 9\r\n" +  
							"           and PT.TAXGROUP_ID = TD.TAXGROUP_ID\r\n" + 
							"           and PT.PRODUCT_ID = P.PRODUCT_ID) " 
							+ (hasRouteAssistantBillDamageModule
									?	", (select count(1)\r\n" + 
										"          from TAXDEFINITION TD, PRODUCTTAX PT\r\n" + 
										"         where TD.STATES_ID =\r\n" + 
										"               (select C.STATES_ID\r\n" + 
										"                  from CUSTOMER C\r\n" + 
										"                 where C.CUSTOMER_ID = P.CUSTOMER_ID)\r\n" + 
										"           and TD.INVOICELINETYPE_ID = 10\r\n" + 
										"           and PT.TAXGROUP_ID = TD.TAXGROUP_ID\r\n" + 
										"           and PT.PRODUCT_ID = P.PRODUCT_ID)"
										: ", 0")
							+ (hasChargeSpecialSizeModule ?	
								"       ,(case when exists (select p.productlistpercustomer_id from productsize ps, sizebillinggroup sbg\r\n" + 
								"                                where ps.sizebillinggroup_id = sbg.sizebillinggroup_id\r\n" + 
								"                                and p.product_id = ps.product_id\r\n" + 
								"                                and p.sizedefinition_id = ps.sizedefinition_id) then 'Y' \r\n" + 
								"                         else 'N' end) as sizebillinggroup\r\n" : "")  
							+
							"       ,p.minimumturnaround,\r\n" + 
							"\t\t\t\t(case when p.srcpercentagesoilcount > 0\r\n" + 
							"                       then p.srcpercentagesoilcount \r\n" + 
							"                   when p.srcpercentageinventory > 0\r\n" + 
							"                        then p.srcpercentageinventory \r\n" + 
							"                   when p.srcpercentagebilledqty > 0\r\n" + 
							"                         then p.srcpercentagebilledqty\r\n" + 
							"                   else null end) as src, \r\n" +  
							"\t\t\t\tp.imagecare, \r\n" + 
							"\t\t\t\tc.garmentInsurance,\r\n" + 
		    				"\t\t\t\tc.insurancePriceType\r\n"+			
							(hasBudgetProtectionModule ?  
							"  \t\t\t,pbp.mmpspecificpercentage,\r\n" + 
							"       pr.materialmaintenanceprotection,\r\n" + 
							"       pbp.garmentsetup,\r\n" + 
							"       pbp.garmentmaintenance,\r\n" + 
							"       pbp.garmentloss,\r\n" + 
							"       pbp.garmentrepair\r\n"+
							getStatementFieldsForBudgetProtectionMLP()
							: ""):
								""); 									
		
		case 2:
			// The pbp alias is used by the select columns of case 1 and by the bill loss query, so
			// it is joined whenever either module is on together with budget protection.
			return (hasRouteAssistantContractModule ||  hasRouteAssistantBillDamageModule) 
					&& hasBudgetProtectionModule ? "left outer join plpcbudgetprotection pbp on p.productlistpercustomer_id = pbp.productlistpercustomer_id" : ""; 
				   					
		case 3: 
			// The alias c is needed by the garment insurance columns, which case 1 and the bill
			// loss query both select. Cases 3 and 4 must be used together.
			return ( hasRouteAssistantContractModule ||  hasRouteAssistantBillDamageModule) ? " , customer c \n" : "";
			
		case 4:
			return (hasRouteAssistantContractModule || hasRouteAssistantBillDamageModule) ? " and p.customer_id = c.customer_id\n" : "";
			
		default:
			return "";
		}
	}	
	
	private String getStatementFieldsForBudgetProtectionMLP() {
		return hasBudgetProtectionMLP() ? " , pbp.mlpspecificpercentage,\n" + 
										  " pr.materiallossprotection\n" : ""; 
	}
	
	/**
	 * Only a setting value of 1 enables it. If the setting cannot be read, it counts as disabled.
	 */
	private boolean isAllowRAReplaceLossGarment() {
		try {
			return systemSettingsAndModulesMgr.getIntSettingValue("RAREPLACELOSSGARMENT") == 1;
		} catch (ServerArchipelException e) {
			return false;
		}
	}
	
	private String getSqlStatementForBillLossAndDamageModuleForRA() {
		boolean hasRouteAssistantBillDamageModule = systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANTBILLDAMAGE);
		boolean hasImageCareModule = systemSettingsAndModulesMgr.hasModule(ABSModules.IMAGECARE);
		boolean hasBudgetProtectionModule = hasBudgetProtection();		
		String insuranceQuerry = "\t, c.garmentInsurance,\r\n" + 
								 "\t\tc.insuranceStartDate \r\n"
								+ (hasBudgetProtectionModule ? " , pbp.garmentmaintenance, pbp.garmentlosspercentage\r\n" :  "")
								+ (hasImageCareModule ? getImageCareQuerry() :  "");
		
		// The insurance columns are added when the bill damage module is on or when the replace
		// loss garment setting allows it, independent of the contract module.
		return (hasRouteAssistantBillDamageModule || isAllowRAReplaceLossGarment()) ?  insuranceQuerry : "";
	}

}
