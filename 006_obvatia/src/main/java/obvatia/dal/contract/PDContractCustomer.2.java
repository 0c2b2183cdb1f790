package obvatia.dal.contract;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.CustomerBillingComment;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.contract.ContractCustomerGainLoss;
import obvatia.bl.contract.ContractType;
import obvatia.bl.contract.ContractUserGroup;
import obvatia.bl.contract.IContractInUseByColumns;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Chain;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerPrepCharge;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.customer.SalesArea;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.ServerVersionCheckMgr;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Repository;

@Repository
public class PDContractCustomer extends PDPOChild<ContractCustomer> {

    private ServerVersionCheckMgr serverVersionCheckMgr;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
  
	/**
	 * Builds ContractCustomer objects from a result set whose column order is fixed. Every branch
	 * must advance index by the same number of columns as the matching select list, or every later
	 * field will read the wrong column.
	 */
	private ArrayList<ContractCustomer> getArrayFromRS(ResultSet rs) throws SQLException, ServerArchipelException {
        
	    long id;
	    // The fetch size is only used as a starting capacity for the list. It is not a row count.
	    ArrayList<ContractCustomer> al = new ArrayList<ContractCustomer>(rs.getFetchSize());
	    Set<Long> contractIds = new HashSet<Long>();
        while (rs.next()){
            int index = 1;
            ContractCustomer contractCustomer = new ContractCustomer(rs.getLong(index++));
            final long contractID  = rs.getLong(index++);
            contractCustomer.setContractID(contractID);
            contractIds.add(contractID);
            contractCustomer.setContract(new Contract(contractID));
            final long custID = rs.getLong(index++);
            contractCustomer.setCustomerID(custID );
            contractCustomer.setCustomer(new Customer(custID));
            contractCustomer.setCode(rs.getString(index++));
            contractCustomer.setDescription(rs.getString(index++));
            contractCustomer.setStartDateCustomerContract(rs.getDate(index++));
            contractCustomer.setEndDateCustomerContract(rs.getDate(index++));
            contractCustomer.setOwner(rs.getString(index++));
            // wasNull refers to the owner column just read. When the owner is null, the contact
            // person column is skipped unread and index still moves past it.
            if  (!rs.wasNull()){
                contractCustomer.setContactPersonName(rs.getString(index++));
            }else{
               ++index;
            }
            final long sysUser_ID = rs.getLong(index++);
            contractCustomer.setSystemUserID(sysUser_ID);
            contractCustomer.setTimestamp(rs.getTimestamp(index++));
            contractCustomer.setSignDate(rs.getDate(index++));
            contractCustomer.setStartDate(rs.getDate(index++));
            contractCustomer.setEndDate(rs.getDate(index++));
            contractCustomer.setTerminationDate(rs.getDate(index++));
            contractCustomer.setDuration(rs.getShort(index++));
            contractCustomer.setTermOfNotice(rs.getShort(index++));
            contractCustomer.setAutExtensionPeriod(rs.getShort(index++));
            contractCustomer.setPurchaseOrder(rs.getString(index++));
            contractCustomer.setContractType(new ContractType(contractID));
            contractCustomer.getContractType().setCode(rs.getString(index++));
            contractCustomer.getContractType().setDescription(rs.getString(index++));
            // new Customer is assigned above, so this check is always true and the else path never
            // runs. The else path still keeps the column count (number and name) in step.
            if (contractCustomer.getCustomer()!= null) {
                contractCustomer.getCustomer().setNumber(rs.getLong(index++));
                contractCustomer.getCustomer().setName(rs.getString(index++));
            } else {
                index+= 2;
            }
            // The account manager takes two columns, an id and a name. When the id is null, both
            // are skipped so later reads stay aligned.
            id = rs.getLong(index);
            if(!rs.wasNull()) {
                contractCustomer.setAccountManager(new Employee(id));
                ++index;
                contractCustomer.getAccountManager().setName(rs.getString(index++));
            } else {
                contractCustomer.setAccountManager(null);
                index +=2;
            }
            
            // Three columns are read here, but only the first two are used, so the third is
            // stepped over. On the skip path, index must still move forward by three.
            if (contractCustomer.getCustomer()!= null) {
                //customer master account info
                contractCustomer.getCustomer().setMasterAccountRelation(rs.getInt(index++));
                contractCustomer.getCustomer().setUseMasterAccount(rs.getInt(index++));
                ++index;
            } else {
                index += 3;
            }
            
            // These six columns run from the master account number to the city, and the customer
            // branch reads exactly six of them. A master account is created only when the number
            // is not null and the use-master-account flag is not 1.
            if (contractCustomer.getCustomer()!= null) {
                final long masterNumber = rs.getLong(index++);
                if (!rs.wasNull() && contractCustomer.getCustomer().getUseMasterAccount() != 1) {
                    contractCustomer.getCustomer().setMasterAccount(new MasterAccount());
                    contractCustomer.getCustomer().getMasterAccount().setNumber(masterNumber);
                }
                contractCustomer.getCustomer().setDefaultBU(new BusinessUnit());
                contractCustomer.getCustomer().getDefaultBU().setDescription(rs.getString(index++));
                contractCustomer.getCustomer().getDefaultBU().setCode(rs.getString(index++));
                contractCustomer.getCustomer().setVisitAddress(new Address());
                contractCustomer.getCustomer().getVisitAddress().setStreet(rs.getString(index++));
                contractCustomer.getCustomer().getVisitAddress().setZipCodeNotNull(rs.getString(index++));
                contractCustomer.getCustomer().getVisitAddress().setCity(rs.getString(index++));
            } else {
                index += 6;
            }
            
            contractCustomer.setPurchaseOrderNumber(rs.getString(index++));
            contractCustomer.setPOValue(rs.getInt(index++));
            contractCustomer.setExpirationDate(rs.getDate(index++));
            contractCustomer.setPOStartDate(rs.getDate(index++));
            contractCustomer.setInstallDate(rs.getDate(index++));
            contractCustomer.setWearerQtyControl("Y".equals(rs.getString(index++)));
            contractCustomer.setCplQtyControl("Y".equals(rs.getString(index++)));
            contractCustomer.setBrandCode(rs.getString(index++));
            contractCustomer.setBrandDescription(rs.getString(index++));
            contractCustomer.setQmCode(rs.getString(index++));
            contractCustomer.setQmDescription(rs.getString(index++));
            // The gain/loss id is the last column and index is not advanced after it. When it is
            // not null, the gain/loss is loaded separately with genericLoad, one call per row.
            long idx = rs.getLong(index);
            if (!rs.wasNull()) {
            	contractCustomer.setContractCustomerGainLoss(new ContractCustomerGainLoss(idx));
            	genericLoad(contractCustomer.getContractCustomerGainLoss(), ContractCustomerGainLoss.class);
            }
            al.add(contractCustomer);
        }
        // User groups for every contract seen are loaded in one batch after all rows are read.
        // Each row then gets its list keyed by its own ID, or an empty list when none are found.
        if (!ABSCollectionsUtils.isEmpty(contractIds)) {
        	final Map<Long, List<ContractUserGroup>> contractUserGroupsByContractIds = PDContractUserGroup.loadAllByContractIds(contractIds);
        	al.stream().forEach(cc -> cc.setContractUserGroup(contractUserGroupsByContractIds.getOrDefault(cc.getID(), new ArrayList<ContractUserGroup>())));
        }
        
        return al;
    }

	@Override
	public List dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
	    Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
        ResultSet rs = null;
		ArrayList al = null;

		try {
		    String sqlStatement =   " from contract c   " +
		            				"join contractcustomer cc     " +
		            				"on c.contract_id = cc.contract_id   " +
		            				"left outer join customer     " + 
		            				"on cc.customer_link_id = customer.customer_id   " +
		            				"left outer join employee em     " +
		            				"on c.accountmanager_id = em.employee_id   " +
		            				"left outer join customer c2     " +
		            				"on customer.masteraccount_id = c2.customer_id   " +
		            				"left outer join businessunit bu     " + 
		            				"on customer.defaultbusinessunit_id = bu.businessunit_id   " +
		            				"left outer join address addr     " + 
		            				"on customer.visitaddress_id = addr.address_id " +
		            				"\t left outer join customerbillinginfo cbi     " +
		            				"on cbi.customer_id = customer.customer_id, contracttype ct  " + 
		            				"where c.contracttype_id = ct.contracttype_id ";

			String sqlWhere = getSQLWhere(sc);

			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			
			int nrCols = IContractInUseByColumns.class.getFields().length;
			boolean[] columns = getVisibleColumns(sc, nrCols);
	        boolean[] extraColumns = getVisibleAdditionalColumns(sc);
			// This holds thirteen fixed columns. The loop below reads the first five in the order
			// contractcustomer_id, purchaseordernumber, purchaseordervalue, postartdate and
			// expirationdate, which differs from the last two names listed here.
			String fixedColumns = "cc.contractcustomer_id, cc.purchaseordernumber, cc.purchaseordervalue, cc.postartdate, " +
                    " cc.expirationdate, cc.installdate," +
                    "c.contract_id, c.code, c.description, cc.customer_link_id, "+
                    "            cbi.customer_id, customer.customernumber, customer.name";			

            String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, fixedColumns, "c.contract_id", this);

			stmt = con.prepareStatement(sqlToExecute);
			// For a count query, the first column of the first row is returned as a one-element
			// list and no objects are built.
			boolean isCount = isCountSelect(sc);

            int index = 1;
            
            // Condition variables are bound only when a where clause exists. index is moved past
            // them, but doBindRowLoadVariables is not given index.
            if(sqlWhere != null){
                doBindVariables(index, stmt,sc);
                index = index + sc.getNoOfConditionsUsedToBindVariables();
            }

            doBindRowLoadVariables(stmt,sc);
           

			rs = stmt.executeQuery();
			al = new ArrayList();
			if (isCount && rs.next()) {
			    al.add(Long.valueOf(rs.getLong((1))));
			    return al;
			}
			ContractCustomer contractCustomer = null;
			while(rs.next()){
			    index = 1;
			    contractCustomer = new ContractCustomer(rs.getLong(index++));
            	contractCustomer.setPurchaseOrderNumber(rs.getString(index++));
            	contractCustomer.setPOValue(rs.getInt(index++));
            	contractCustomer.setPOStartDate(rs.getDate(index++));
            	contractCustomer.setExpirationDate(rs.getDate(index++));
            	contractCustomer.setInstallDate(rs.getDate(index++));
            	
            	long id = rs.getLong(index++);
            	contractCustomer.setContractID(id);
            	contractCustomer.setContract(new Contract(id));
            	contractCustomer.setCode(rs.getString(index++));
            	contractCustomer.setDescription(rs.getString(index++));
            	
            	id = rs.getLong(index++);
            	contractCustomer.setCustomerID(id);
            	contractCustomer.setCustomer(new Customer(id));
            	// cbi.customer_id is null when the left join finds no billing row. Billing info is
            	// then set to null, and the billing-related columns below are skipped or consumed
            	// without being stored.
            	id = rs.getLong(index++);
            	if (!rs.wasNull()) {
            	    contractCustomer.getCustomer().setCustomerBillingInfo(new CustomerBillingInfo(id));
            	} else {
            	    contractCustomer.getCustomer().setCustomerBillingInfo(null);
            	}
            	contractCustomer.getCustomer().setNumber(rs.getLong(index++));
            	contractCustomer.getCustomer().setName(rs.getString(index++));
            	
            	
            	//additional info for filtering but not displayed
            	if (extraColumns[0]) {
	            	id = rs.getLong(index++);
	            	if(!rs.wasNull()) {
	            	    contractCustomer.setAccountManager(new Employee(id));
	            	} else {
	            	    contractCustomer.setAccountManager(null);
	            	}
            	}
            	if (extraColumns[1]) {
	        		contractCustomer.getCustomer().setMasterAccount(new MasterAccount(rs.getLong(index++)));
            	}
            	if (extraColumns[2]) {
	        		contractCustomer.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(index++)));
            	}
            	if (extraColumns[3]) {
	        		contractCustomer.getCustomer().setVisitAddress(new Address(rs.getLong(index++)));
            	}
            	if (extraColumns[4]) {
	        		contractCustomer.getCustomer().setSalesArea(new SalesArea(rs.getLong(index++)));
            	}
            	if (extraColumns[5]) {
	        		contractCustomer.getCustomer().setChain(new Chain(rs.getLong(index++)));
            	}
            	if (extraColumns[6]) {
	        		contractCustomer.getCustomer().setInvoiceFrequency(new InvoiceFrequency(rs.getLong(index++)));
            	}
            	// If there is no billing info, the column is still consumed so that index stays
            	// aligned.
            	if (extraColumns[7]) {
            	    if (contractCustomer.getCustomer().getCustomerBillingInfo() != null) {
            	        contractCustomer.getCustomer().getCustomerBillingInfo().setStatementFrequency(new InvoiceFrequency(rs.getLong(index++)));
            	    } else {
            	        index++;
            	    }
            	}
            	if (extraColumns[8]) {
            	    if (contractCustomer.getCustomer().getCustomerBillingInfo() != null) {
            	        contractCustomer.getCustomer().getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(rs.getLong(index++)));
            	    } else {
            	        index++;
            	    }
            	}
            	
            	//rest of the columns
            	if (columns[4]) {
            	    contractCustomer.setStartDateCustomerContract(rs.getDate(index++));
            	}
            	if (columns[5]) {
            	    contractCustomer.setEndDateCustomerContract(rs.getDate(index++));
            	}
            	// The account manager name needs the employee created from extraColumns[0].
            	// Without one, the column is skipped.
            	if (columns[6]) {
            	    if(contractCustomer.getAccountManager() != null) {
                	    contractCustomer.getAccountManager().setName(rs.getString(index++));
            	    } else {
            	        index++;
            	    }
            	}
            	if (columns[7]) {
            	    contractCustomer.setSystemUserID(rs.getLong(index++));
            	}
            	if (columns[8]) {
            	    contractCustomer.setTimestamp(rs.getTimestamp(index++));
            	}
            	if (columns[9]) {
            	    contractCustomer.getCustomer().setUseMasterAccount(rs.getInt(index++));
            	}
            	if (columns[10]) {
            	    contractCustomer.getCustomer().getMasterAccount().setNumber(rs.getLong(index++));
            	}
            	if (columns[11]) {
            	    contractCustomer.getCustomer().getDefaultBU().setDescription(rs.getString(index++));
            	}
            	if (columns[12]) {
            	    contractCustomer.getCustomer().getDefaultBU().setCode(rs.getString(index++));
            	}
            	if (columns[13]) {
            	    contractCustomer.getCustomer().getVisitAddress().setStreet(rs.getString(index++));
            	}
            	if (columns[14]) {
            	    contractCustomer.getCustomer().getVisitAddress().setZipCodeNotNull(rs.getString(index++));
            	}
            	if (columns[15]) {
            	    contractCustomer.getCustomer().getVisitAddress().setCity(rs.getString(index++));
            	}
            	if (columns[19]) {
            	    contractCustomer.getCustomer().getMasterAccount().setNumber(rs.getLong(index++));
            	}
            	if (columns[20]) {
            	    contractCustomer.getCustomer().getMasterAccount().setName(rs.getString(index++));
            	}
            	if (columns[21]) {
            	    contractCustomer.getCustomer().setDateActive(rs.getDate(index++));
            	}
            	if (columns[22]) {
            	    contractCustomer.getCustomer().setDateInactive(rs.getDate(index++));
            	}
            	if (columns[23]) {
            	    contractCustomer.getCustomer().getSalesArea().setCode(rs.getString(index++));
            	}
            	if (columns[24]) {
            	    contractCustomer.getCustomer().setSicCode(rs.getString(index++));
            	}
            	if (columns[25]) {
            	    contractCustomer.getCustomer().setLegacyCustomerNumber(rs.getString(index++));
            	}
            	if (columns[26]) {
            	    contractCustomer.getCustomer().getChain().setCode(rs.getString(index++));
            	}
            	
            	// Columns 27 to 42 are read only when the contract-management module is on. This
            	// assumes they are not selected otherwise, or index would drift.
            	if (hasContractManagement()) {
					if (columns[27]) {
						Double price = 0.0;
						String prices = rs.getString(index++);
	            	    if (prices != null && !"".equals(prices.trim())) {
	            	        int idx = -1;
	            	        if(isOracle112Compatible()) {
	            	            idx = prices.indexOf(';');
	            	        } else {
	            	            idx = prices.indexOf(',');
	            	        }
	            	        // idx is tested with > 0 rather than >= 0, so text that starts with
	            	        // the separator is passed whole to Double.valueOf and fails to parse.
	            	        if (idx > 0) {
	            	            price = Double.valueOf(prices.substring(0, idx));
	            	        } else {
	            	            price = Double.valueOf(prices);
	            	        }
	            	    } 
	            	    contractCustomer.getCustomer().setAllPrepChargePrices(new ArrayList<CustomerPrepCharge>());
	            	    CustomerPrepCharge customerPrepCharge = new CustomerPrepCharge();
	            	    customerPrepCharge.setPrice(price);
                	    contractCustomer.getCustomer().getAllPrepChargePrices().add(customerPrepCharge);
					}
					if (columns[28]) {
						contractCustomer.getCustomer().getInvoiceFrequency().setInvoiceFrequencyNumber(rs.getInt(index++));
					}
					if (columns[29]) {
						contractCustomer.getCustomer().setMinimumInvoiceAmount(rs.getDouble(index++));
					}
					// Columns 30 to 33 and 36 to 39 are read only when billing info exists. When
					// it is null, these columns are not consumed, unlike the extra-column handling
					// above.
					if (contractCustomer.getCustomer().getCustomerBillingInfo() != null) {
						if (columns[30]) {
							contractCustomer.getCustomer().getCustomerBillingInfo().setSendStatement(rs.getInt(index++));
						}
						if (columns[31]) {
							contractCustomer.getCustomer().getCustomerBillingInfo().getStatementFrequency().setInvoiceFrequencyNumber(rs.getInt(index++));
						}
						if (columns[32]) {
							contractCustomer.getCustomer().getCustomerBillingInfo().setAttachInvoiceCopies("Y".equals(rs.getString(index++)));
						}
						if (columns[33]) {
							contractCustomer.getCustomer().getCustomerBillingInfo().setStatementPerCustomer("Y".equals(rs.getString(index++)));
						}
					}
					if (columns[34]) {
					    contractCustomer.getCustomer().setInvoiceComment(new CustomerBillingComment(contractCustomer.getCustomerID()));
						contractCustomer.getCustomer().getInvoiceComment().setDescription(rs.getString(index++));
					}
					if (columns[35]) {
						contractCustomer.getCustomer().setStatementComment(new CustomerBillingComment(contractCustomer.getCustomerID()));
						contractCustomer.getCustomer().getStatementComment().setDescription(rs.getString(index++));
					}
					if (contractCustomer.getCustomer().getCustomerBillingInfo() != null) {
						if (columns[36]) {
							contractCustomer.getCustomer().getCustomerBillingInfo().getPaymentTerms().setCode(rs.getString(index++));
						}
						if (columns[37]) {
							contractCustomer.getCustomer().getCustomerBillingInfo().setFinanceChargeDays(rs.getInt(index++));
						}
						if (columns[38]) {
							contractCustomer.getCustomer().getCustomerBillingInfo().setFinanceChargePutOn(rs.getInt(index++));
						}
						if (columns[39]) {
							contractCustomer.getCustomer().getCustomerBillingInfo().setSendStatementByEMail("Y".equals(rs.getString(index++)));
						}
					}
					if (columns[41]) {
                        contractCustomer.getCustomer().setGarmentInsurance(rs.getInt(index++));
                    }
                    if (columns[42]) {
                        contractCustomer.getCustomer().setCustomGarmentCharge("Y".equals(rs.getString(index++)));
                    }
            	}
            	al.add(contractCustomer);
			}
		}catch (SQLException e){
			ExceptionHandlerServer.handle(e);
		} finally {
		    DbUtils.close(rs,stmt);
		}
		return al;
	}

	@Override
	public String getDBColumnNameByIndex(int index) {
		final String columnName;
		
		switch (index) {
			case 4:
		            columnName = "cc.startdate";
		            break;
			case 5:
		            columnName = "cc.enddate";
		            break;
		        case 6:
		            columnName = "em.name";
		            break;
		        case 7:
		            columnName = "cc.systemuser_id";
		            break;
		        case 8:
		            columnName = "cc.timestamp";
		            break;
		        case 9:
		            columnName = "customer.masteraccount"; // ToChange
		            break;
		        case 10:
		            columnName = "c2.customernumber";
		            break;
		        case 11:
		            columnName = "bu.description";
		            break;
		        case 12:
		            columnName = "bu.code";
		            break;
		        case 13:
		            columnName = "addr.street";
		            break;
		        case 14:
		            columnName = "addr.Zipcode";
		            break;
		        case 15:
		            columnName = "addr.City";
		            break;
		        case 19:
		            columnName = "c2.customernumber";
		            break;
		        case 20:
		            columnName = "c2.name";
		            break;
		        case 21:
		            columnName = "customer.dateactive";
		            break;
		        case 22:
		            columnName = "customer.dateinactive";
		            break;
		       case 23:
		            columnName = "(select sa.code from salesarea sa where sa.salesarea_id = customer.salesarea_id)";
		            break;
		        case 24:
		            columnName = "customer.siccode";
		            break;
		        case 25:
		            columnName = "customer.legacycustomernumber";
		            break;
		        case 26:
		            columnName = "(select ch.code from chain ch where ch.chain_id = customer.chain_id)";
		            break;
				case 27:
		        	// The listagg branch orders prices by start date, newest first, so the first
		        	// value is the latest price in effect on or before SYSDATE. The stragg branch
		        	// gives no order.
		        	columnName = "(select " + (isOracle112Compatible() ? "listagg(cpc.price, ';') within group (order by cpc.startdate desc)" : "stragg(cpc.price)") + " from customerprepcharge cpc where cpc.customer_id = customer.customer_id and cpc.startdate <= SYSDATE)";
		        	break;
				case 28:
		        	columnName = "(select ifr.invoicefrequencynumber from invoicefrequency ifr where ifr.invoicefrequency_id = customer.invoicefrequency_id)";
		        	break;	
				case 29:
		        	columnName = "customer.minimuminvoiceamount";
		        	break;
				case 30:
		        	columnName = "cbi.sendstatement";
		        	break;
				case 31:
		        	columnName = "(select sfr.invoicefrequencynumber from invoicefrequency sfr where sfr.invoicefrequency_id = cbi.statementfrequency_id)";
		        	break;
				case 32:
		        	columnName = "cbi.attachinvoicecopies";
		        	break;
				case 33:
		        	columnName = "cbi.statementpercustomer";
		        	break;
				case 34:
					// Billing comment type 1 is the invoice comment read as column 34, and type 2
					// is the statement comment read as column 35.
					columnName = "(select cbc.description from customerbillingcomment cbc where cbc.customer_id = cc.customer_link_id and cbc.type = 1)";
					break;
				case 35:
					columnName = "(select cbc.description from customerbillingcomment cbc where cbc.customer_id = cc.customer_link_id and cbc.type = 2)";
					break;
				case 36:
		        	columnName = "(select pt.code from paymentterms pt where pt.paymentterms_id = cbi.paymentterms_id)";
		        	break;
				case 37:
		        	columnName = "cbi.financechargedays";
		        	break;
				case 38:
		        	columnName = "cbi.financechargeputon";
		        	break;
				case 39:
		        	columnName = "cbi.sendstatementbyemail";
		        	break;
				case 41:
                    columnName = "customer.garmentinsurance";
                    break;
				case 42:
                    columnName = "customer.customgarmentcharge";
                    break;
			    case 44:
			        columnName = "cc.installdate";
			        break;
                default:
                    columnName = "";
		}
		return columnName;
	}

    public boolean hasContractManagement() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTMANAGEMENT);
    }

    public boolean hasContractPO() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTPO);
    }
    
    /**
     * True on Oracle 11.2 or newer, where listagg is available. The same check chooses both the
     * SQL expression and the separator used when parsing.
     */
    protected boolean isOracle112Compatible() {
        return serverVersionCheckMgr.isOracleVersionGreaterOrEqualWith(11, 2);
    }
}
