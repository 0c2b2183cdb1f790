package obvatia.dal.rest;

import obvatia.bl.garment.Characteristic;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.gateway.dtos.FlexFieldDTO;
import obvatia.rest.gateway.dtos.FlexFieldPredefinedValueDTO;
import obvatia.rest.gateway.dtos.FlexFieldTemplateDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Read-only queries that build the flex field DTOs for the REST layer. The connection belongs to
 * Transaction, so each method closes only its own result set and statement.
 */
@Repository
public class PDFlexFieldRest extends PersistenceDelegate<Characteristic> {
	@Override
    public ArrayList<Characteristic> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        return new ArrayList<Characteristic>();
    }

	@Override
    public long create(PreparedStatement stmt, Characteristic obj, long sysUserId) throws Exception {
        return 0;
    }

	@Override
    public void loadInfo(PreparedStatement stmt, Characteristic obj) throws Exception {
    }

	@Override
    public void store(PreparedStatement stmt, Characteristic obj, long sysUserId) throws Exception {
    }
	
	public PaginableList<FlexFieldTemplateDTO> getFlexFieldTemplateList(PaginationRequestParamDTO paginationInfo, String dialogCode, boolean activeOnly) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<FlexFieldTemplateDTO> flexFieldTemplateDTOList = new ArrayList<>();
        long flexFieldTemplateID = 0;
        String timestamp = null;
        boolean hasNextPage = false;

        try {
            String sqlStatement = 
                "select " +
                "CT.CHARACTERISTICSTEMPLATE_ID,\r\n" +
                "       GREATEST(NVL(CT.TIMESTAMP, ?), CT.TIMESTAMP),\r\n" +
                "       D.CODE,\r\n" +
                "       CT.CODE,\r\n" +
                "       CT.ACTIVE,\r\n" +
                "       (select CTD.DESCRIPTION\r\n" +
                "          from CHARACTERISTICSTEMPLATE_DESC CTD\r\n" +
                "         where CTD.CHARACTERISTICSTEMPLATE_ID =\r\n" +
                "               CT.CHARACTERISTICSTEMPLATE_ID\r\n" +
                "           and CTD.LANGUAGE_ID = ?)\r\n" +
                "  from CHARACTERISTICSTEMPLATE CT, DIALOGS D\r\n" +
                " where CT.DIALOG_ID = D.DIALOG_ID\r\n" +
                "   and (CT.TIMESTAMP > ? or\r\n" +
                "       (CT.TIMESTAMP = ? and CT.CHARACTERISTICSTEMPLATE_ID > ?))\r\n" +
                "   and D.CODE = ?\r\n" + (activeOnly ? "   and CT.ACTIVE = ?\r\n" : "") +
                " order by CT.TIMESTAMP, CT.CHARACTERISTICSTEMPLATE_ID asc\r\n" +
                " fetch next ? ROWS only\r\n";
            
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            
            // Binds follow placeholder order in the text. The first one is the fallback inside the
            // GREATEST/NVL expression in the select list, not a filter.
            stmt.setDate(index++, ABSDateUtils.getABSMinDate());
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            // The same last timestamp fills both sides of the tie-break: the strictly-later test
            // and the equal-timestamp test.
            stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
            stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
            stmt.setLong(index++, paginationInfo.getCursor());
            stmt.setString(index++, dialogCode);
            // The ACTIVE placeholder exists only when activeOnly is set, so the fetch limit index
            // shifts by one. The limit must stay the last bind.
            if (activeOnly) {
            	stmt.setString(index++, "Y");
            } 
            // Asks for one row more than the page size, for example 21 rows for a page of 20. The
            // extra row is never mapped; it only shows that another page exists.
            stmt.setInt(index, paginationInfo.getNrRecords() + 1);

            rs = stmt.executeQuery();

            // The size check must come first. With the order reversed, the probe row fetched by
            // the "+1" limit would be consumed inside the loop and the next-page test below would
            // always see false.
            while (flexFieldTemplateDTOList.size() < paginationInfo.getNrRecords() && rs.next()) {
                index = 1;
                flexFieldTemplateID = rs.getLong(index++);
                // Kept as the LocalDateTime string form; it is handed back to the caller inside
                // PaginableList.
                timestamp = rs.getTimestamp(index++).toLocalDateTime().toString();
                
                FlexFieldTemplateDTO fieldTemplateDTO = new FlexFieldTemplateDTO();
                fieldTemplateDTO.setDialog(rs.getString(index++));
                fieldTemplateDTO.setFlexFieldGroupCode(rs.getString(index++));
                fieldTemplateDTO.setActive("Y".equals(rs.getString(index++)));
                fieldTemplateDTO.setFlexFieldGroupDesc(rs.getString(index));
                // Runs another query, plus one per field for predefined values, while this result
                // set is still open on the same connection.
                fieldTemplateDTO.setFlexFieldDTOList(getFlexFieldList(dialogCode, flexFieldTemplateID));
                
                flexFieldTemplateDTOList.add(fieldTemplateDTO);
            }
            
            //if another element is available we know there are more pages
            hasNextPage = rs.next();
        } catch (Exception e) {
            // If the handler returns instead of throwing, the rows gathered so far are still
            // returned, with hasNextPage false.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        
        // The cursor and timestamp come from the last row put on the page, and the next call feeds
        // them back as the cursor pair. The cursor is 0 when there is no next page. The timestamp
        // stays null when no row was read.
        return 
            new PaginableList<FlexFieldTemplateDTO>(
            		flexFieldTemplateDTOList, hasNextPage ? flexFieldTemplateID : 0, timestamp);
	}
	
	/**
	 * Returns the fields linked to one template through CHARACTERISTICSTEMPLINE, limited to fields
	 * of the given dialog. An empty list means no matching links.
	 */
	public List<FlexFieldDTO> getFlexFieldList(String dialogCode, long characteristicTemplateID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<FlexFieldDTO> flexFieldDTOs = new ArrayList<>();

        try {
            // The description subquery yields null when there is no text in the session language.
            String sqlStatement = 
                "select C.CHARACTERISTIC_ID,\r\n" + 
                "       C.CODE,\r\n" + 
                "       (select CD.DESCRIPTION\r\n" + 
                "          from CHARACTERISTIC_DESC CD\r\n" + 
                "         where CD.CHARACTERISTIC_ID = C.CHARACTERISTIC_ID\r\n" + 
                "           and CD.LANGUAGE_ID = ?),\r\n" + 
                "       C.ACTIVE,\r\n" + 
                "       C.MANDATORY,\r\n" + 
                "       C.DATATYPE,\r\n" + 
                "       C.LENGTH,\r\n" + 
                "       C.DECIMALS,\r\n" + 
                "       C.MINVALUE,\r\n" + 
                "       C.MAXVALUE,\r\n" + 
                "       C.DEFNUMBERVALUE,\r\n" + 
                "       C.DEFSTRINGVALUE,\r\n" + 
                "       C.DEFDATEVALUE,\r\n" + 
                "       C.TOOLTIP\r\n" + 
                "  from CHARACTERISTIC C, DIALOGS D, CHARACTERISTICSTEMPLINE CTL\r\n" + 
                " where C.DIALOG_ID = D.DIALOG_ID\r\n" + 
                "   and D.CODE = ?\r\n" + 
                "   and CTL.CHARACTERISTICSTEMPLATE_ID = ?\r\n" + 
                "   and C.CHARACTERISTIC_ID = CTL.CHARACTERISTIC_ID\r\n";
            
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setString(index++, dialogCode);
            stmt.setLong(index, characteristicTemplateID);
            
            rs = stmt.executeQuery();
            
            while (rs.next()) {
            	index = 1;
            	long characteristicID = rs.getLong(index++);
            	
            	FlexFieldDTO flexFieldDTO = new FlexFieldDTO();
            	flexFieldDTO.setCode(rs.getString(index++));
            	flexFieldDTO.setDescription(rs.getString(index++));
            	// Only "Y" counts as true; null or any other value gives false.
            	flexFieldDTO.setActive("Y".equals(rs.getString(index++)));
            	flexFieldDTO.setMandatory("Y".equals(rs.getString(index++)));
            	flexFieldDTO.setDataType(rs.getInt(index++));
            	flexFieldDTO.setLength(rs.getInt(index++));
            	flexFieldDTO.setDecimals(rs.getInt(index++));
            	
            	// getDouble gives 0 for SQL NULL. wasNull keeps a missing bound apart from a real
            	// 0.
            	double value = rs.getDouble(index++);
            	if (rs.wasNull()) {
            		flexFieldDTO.setMinValue(null);
            	} else {
            		flexFieldDTO.setMinValue(value);
            	}
            	
            	value = rs.getDouble(index++);
            	if (rs.wasNull()) {
            		flexFieldDTO.setMaxValue(null);
            	} else {
            		flexFieldDTO.setMaxValue(value);
            	}
            	
            	value = rs.getDouble(index++);
            	if (rs.wasNull()) {
            		flexFieldDTO.setDefaultNumberValue(null);
            	} else {
            		flexFieldDTO.setDefaultNumberValue(value);
            	}
            	
            	flexFieldDTO.setDefaultStringValue(rs.getString(index++));

            	// Three states: null when the column is null, true for "Y", false for any other
            	// value.
            	String defDateValue = rs.getString(index++);
            	if (rs.wasNull()) {
            		flexFieldDTO.setDefaultDateValue(null);
            	} else {
            		flexFieldDTO.setDefaultDateValue("Y".equals(defDateValue));
            	}
            	
            	flexFieldDTO.setToolTip(rs.getString(index));
            	// One query per field for its predefined values.
            	flexFieldDTO.setFlexFieldPredefinedValueDTOList(getFlexFieldPredefinedValuesList(characteristicID));
            	flexFieldDTOs.add(flexFieldDTO);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);    
        } finally {
            DbUtils.close(rs, stmt);
        }
        
        return flexFieldDTOs;
	}
	
	/**
	 * Returns predefined values in database order, as no order by is given; an empty list when
	 * there are none.
	 */
	public List<FlexFieldPredefinedValueDTO> getFlexFieldPredefinedValuesList(long flexFieldID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<FlexFieldPredefinedValueDTO> flexFieldPredefinedValueDTOs = new ArrayList<>();

        try {
            String sqlStatement = 
                "select CPV.STRINGVALUE, CPV.DEFAULTVALUE, CPV.SEQUENCENUMBER\r\n" + 
                "  from CHARACTERISTICPREDEFVALUE CPV\r\n" + 
                " where CPV.CHARACTERISTIC_ID = ?\r\n";
            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, flexFieldID);
            
            rs = stmt.executeQuery();
            
            while (rs.next()) {
            	int index = 1;
            	FlexFieldPredefinedValueDTO flexFieldPredefinedValueDTO = new FlexFieldPredefinedValueDTO();
            	flexFieldPredefinedValueDTO.setValue(rs.getString(index++));
            	// The second column is DEFAULTVALUE; only "Y" marks the default.
            	flexFieldPredefinedValueDTO.setUseAsDefault("Y".equals(rs.getString(index)));
            	
            	flexFieldPredefinedValueDTOs.add(flexFieldPredefinedValueDTO);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);    
        } finally {
            DbUtils.close(rs, stmt);
        }
        
        return flexFieldPredefinedValueDTOs;
	}
	
	/**
	 * Looks up one template by dialog code and template code. Returns null when nothing matches;
	 * if several rows match, only the first is used.
	 */
	public FlexFieldTemplateDTO getFlexFieldTemplate(String dialogCode, String flexFieldGroupCode) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
        	String sqlStatement = 
        			"select CT.CHARACTERISTICSTEMPLATE_ID,\r\n" + 
        			"\t\t\t\tD.CODE,\r\n" +
        			"       CT.CODE,\r\n" + 
        			"       CT.ACTIVE,\r\n" + 
        			"       (select CTD.DESCRIPTION\r\n" + 
        			"          from CHARACTERISTICSTEMPLATE_DESC CTD\r\n" + 
        			"         where CTD.CHARACTERISTICSTEMPLATE_ID =\r\n" + 
        			"               CT.CHARACTERISTICSTEMPLATE_ID\r\n" + 
        			"           and CTD.LANGUAGE_ID = ?)\r\n" + 
        			"  from CHARACTERISTICSTEMPLATE CT, DIALOGS D\r\n" + 
        			" where D.CODE = ?\r\n" + 
        			"   and CT.DIALOG_ID = D.DIALOG_ID\r\n" + 
        			"   and CT.CODE = ?\r\n";
            
            stmt = con.prepareStatement(sqlStatement);
            
            int index = 1;
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setString(index++, dialogCode);
            stmt.setString(index, flexFieldGroupCode);
            
            rs = stmt.executeQuery();
            
            // Returning from inside try still runs the finally block, so the statement is closed.
            if (!rs.next()) {
            	return null;
            }
            
        	// Column order here must match the select list above.
        	index = 1;
        	long flexFieldTemplateID = rs.getLong(index++);
            FlexFieldTemplateDTO fieldTemplateDTO = new FlexFieldTemplateDTO();
            fieldTemplateDTO.setDialog(rs.getString(index++));
            fieldTemplateDTO.setFlexFieldGroupCode(rs.getString(index++));
            fieldTemplateDTO.setActive("Y".equals(rs.getString(index++)));
            fieldTemplateDTO.setFlexFieldGroupDesc(rs.getString(index));
            fieldTemplateDTO.setFlexFieldDTOList(getFlexFieldList(dialogCode, flexFieldTemplateID));

            return fieldTemplateDTO;
            
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        
        return null;
	}
	
	/**
	 * Returns a field only if it belongs to the dialog and is linked to at least one template
	 * whose code equals the group code. Returns null when there is no match.
	 */
	public FlexFieldDTO getFlexField(String dialogCode, String flexFieldGroupCode, String flexFieldCode) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
        	String sqlStatement = 
        			"select C.CHARACTERISTIC_ID,\r\n" + 
        			"       C.CODE,\r\n" + 
        			"       (select CD.DESCRIPTION\r\n" + 
        			"          from CHARACTERISTIC_DESC CD\r\n" + 
        			"         where CD.CHARACTERISTIC_ID = C.CHARACTERISTIC_ID\r\n" + 
        			"           and CD.LANGUAGE_ID = ?),\r\n" + 
        			"       C.ACTIVE,\r\n" + 
        			"       C.MANDATORY,\r\n" + 
        			"       C.DATATYPE,\r\n" + 
        			"       C.LENGTH,\r\n" + 
        			"       C.DECIMALS,\r\n" + 
        			"       C.MINVALUE,\r\n" + 
        			"       C.MAXVALUE,\r\n" + 
        			"       C.DEFNUMBERVALUE,\r\n" + 
        			"       C.DEFSTRINGVALUE,\r\n" + 
        			"       C.DEFDATEVALUE,\r\n" + 
        			"       C.TOOLTIP\r\n" + 
        			"  from CHARACTERISTIC C, DIALOGS D\r\n" + 
        			" where C.DIALOG_ID = D.DIALOG_ID\r\n" + 
        			"   and D.CODE = ?\r\n" + 
        			"   and exists\r\n" + 
        			" (select 1\r\n" + 
        			"          from CHARACTERISTICSTEMPLINE CTL, CHARACTERISTICSTEMPLATE CT\r\n" + 
        			"         where CTL.CHARACTERISTIC_ID = C.CHARACTERISTIC_ID\r\n" + 
        			"           and CTL.CHARACTERISTICSTEMPLATE_ID =\r\n" + 
        			"               CT.CHARACTERISTICSTEMPLATE_ID\r\n" + 
        			"           and CT.CODE = ?)\r\n" + 
        			"   and C.CODE = ?\r\n";
            
            stmt = con.prepareStatement(sqlStatement);
            
            int index = 1;
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setString(index++, dialogCode);
            stmt.setString(index++, flexFieldGroupCode);
            stmt.setString(index, flexFieldCode);
            
            rs = stmt.executeQuery();
            
            if (!rs.next()) {
            	return null;
            }
            
        	// Column mapping is the same as in getFlexFieldList; keep both in step when the select
        	// list changes.
        	index = 1;
        	long characteristicID = rs.getLong(index++);
            FlexFieldDTO flexFieldDTO = new FlexFieldDTO();
            flexFieldDTO.setCode(rs.getString(index++));
        	flexFieldDTO.setDescription(rs.getString(index++));
        	flexFieldDTO.setActive("Y".equals(rs.getString(index++)));
        	flexFieldDTO.setMandatory("Y".equals(rs.getString(index++)));
        	flexFieldDTO.setDataType(rs.getInt(index++));
        	flexFieldDTO.setLength(rs.getInt(index++));
        	flexFieldDTO.setDecimals(rs.getInt(index++));
        	
        	double value = rs.getDouble(index++);
        	if (rs.wasNull()) {
        		flexFieldDTO.setMinValue(null);
        	} else {
        		flexFieldDTO.setMinValue(value);
        	}
        	
        	value = rs.getDouble(index++);
        	if (rs.wasNull()) {
        		flexFieldDTO.setMaxValue(null);
        	} else {
        		flexFieldDTO.setMaxValue(value);
        	}
        	
        	// Same null-versus-zero handling as min and max.
        	value = rs.getDouble(index++);
        	if (rs.wasNull()) {
        		flexFieldDTO.setDefaultNumberValue(null);
        	} else {
        		flexFieldDTO.setDefaultNumberValue(value);
        	}
        	
        	flexFieldDTO.setDefaultStringValue(rs.getString(index++));

        	String defDateValue = rs.getString(index++);
        	if (rs.wasNull()) {
        		flexFieldDTO.setDefaultDateValue(null);
        	} else {
        		flexFieldDTO.setDefaultDateValue("Y".equals(defDateValue));
        	}
        	
        	flexFieldDTO.setToolTip(rs.getString(index));
        	flexFieldDTO.setFlexFieldPredefinedValueDTOList(getFlexFieldPredefinedValuesList(characteristicID));

            return flexFieldDTO;
            
        } catch (Exception e) {
            // If the handler returns, the method falls through to return null.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        
        return null;
	}
}
