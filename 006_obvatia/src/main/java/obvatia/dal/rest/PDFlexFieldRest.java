/*
 * Reads and edits flex field groups (CHARACTERISTICSTEMPLATE rows), the flex fields linked to them
 * through CHARACTERISTICSTEMPLINE, their per-language descriptions and their predefined values,
 * and maps the rows to the REST DTOs. Reads nest: each group row loads its fields with
 * getFlexFieldList, and each field row loads its values with getFlexFieldPredefinedValuesList, so
 * a page costs one query per group plus one per field. Writes go through executeUpdate, with
 * setColumn and storeDescription built on it; setColumn and the inserts into the group, field and
 * predefined-value tables stamp SYSTEMUSER_ID and TIMESTAMP with the session user and the current
 * time. Every method takes its connection from Transaction.getConnection() and closes only its own
 * statement and result set, leaving the connection and any commit to the surrounding transaction.
 * Descriptions are read and written in the session's current language.
 */
package obvatia.dal.rest;

import obvatia.bl.garment.Characteristic;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.gateway.dtos.AddFlexFieldDTO;
import obvatia.rest.gateway.dtos.FlexFieldDTO;
import obvatia.rest.gateway.dtos.FlexFieldPredefinedValueDTO;
import obvatia.rest.gateway.dtos.FlexFieldTemplateDTO;
import obvatia.rest.gateway.dtos.ModifyFlexFieldDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The four overridden PersistenceDelegate hooks below do no database work; the flex field work is
 * done by the public DTO methods that follow them.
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
	
	/**
	 * Keyset pagination. It returns the dialog's groups that sort after the page's last
	 * (timestamp, ID) pair, ordered by timestamp and then by ID. The database is asked for
	 * nrRecords + 1 rows but at most nrRecords are mapped, and the extra row only tells whether a
	 * next page exists. The returned cursor is the last mapped ID when there is a next page and 0
	 * otherwise. The timestamp is that of the last mapped row, and null on an empty page.
	 */
	public PaginableList<FlexFieldTemplateDTO> getFlexFieldTemplateList(PaginationRequestParamDTO paginationInfo, String dialogCode, boolean activeOnly) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<FlexFieldTemplateDTO> flexFieldTemplateDTOList = new ArrayList<>();
        long flexFieldTemplateID = 0;
        String timestamp = null;
        boolean hasNextPage = false;

        try {
            // Rows that tie on timestamp are split by ID. With last timestamp T and cursor 42, a
            // row at T with ID 43 is returned, a row at T with ID 42 is not, and any row after T
            // is. The optional ACTIVE filter adds a placeholder, which is why the binding below
            // counts with index instead of fixed positions.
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
            
            // Placeholders bind in text order: the minimum date for the selected timestamp column,
            // the language for the description subquery, the last timestamp twice and the cursor
            // for the keyset test, the dialog code, the optional 'Y', and the row limit.
            stmt.setDate(index++, ABSDateUtils.getABSMinDate());
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
            stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
            stmt.setLong(index++, paginationInfo.getCursor());
            stmt.setString(index++, dialogCode);
            if (activeOnly) {
            	stmt.setString(index++, "Y");
            } 
            // The limit is placeholder 7 without the active filter and 8 with it; for example,
            // nrRecords 20 fetches at most 21 rows.
            stmt.setInt(index, paginationInfo.getNrRecords() + 1);

            rs = stmt.executeQuery();

            // The size test comes first so that, once the page is full, rs.next() is not called
            // here and the next unread row is left for the hasNextPage check below. With the order
            // swapped, the loop would consume row 21, and the check would then look for a row 22
            // that the limit never returns.
            while (flexFieldTemplateDTOList.size() < paginationInfo.getNrRecords() && rs.next()) {
                index = 1;
                // flexFieldTemplateID and timestamp live outside the loop so that afterwards they
                // hold the last mapped row, which becomes the next cursor.
                flexFieldTemplateID = rs.getLong(index++);
                timestamp = rs.getTimestamp(index++).toLocalDateTime().toString();
                
                FlexFieldTemplateDTO fieldTemplateDTO = new FlexFieldTemplateDTO();
                fieldTemplateDTO.setDialog(rs.getString(index++));
                fieldTemplateDTO.setFlexFieldGroupCode(rs.getString(index++));
                fieldTemplateDTO.setActive("Y".equals(rs.getString(index++)));
                fieldTemplateDTO.setFlexFieldGroupDesc(rs.getString(index));
                // Runs a further query for each group row on the same connection while this result
                // set is still open.
                fieldTemplateDTO.setFlexFieldDTOList(getFlexFieldList(dialogCode, flexFieldTemplateID));
                
                flexFieldTemplateDTOList.add(fieldTemplateDTO);
            }
            
            //if another element is available we know there are more pages
            hasNextPage = rs.next();
        } catch (Exception e) {
            // If the handler returns rather than throwing, the method goes on to build a page from
            // the rows mapped before the failure.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        
        return 
            new PaginableList<FlexFieldTemplateDTO>(
            		flexFieldTemplateDTOList, hasNextPage ? flexFieldTemplateID : 0, timestamp);
	}
	
	/**
	 * Returns the flex fields of the dialog that CHARACTERISTICSTEMPLINE links to the template,
	 * each with its predefined values, in no order set by the query. A template with no lines
	 * gives an empty list.
	 */
	public List<FlexFieldDTO> getFlexFieldList(String dialogCode, long characteristicTemplateID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<FlexFieldDTO> flexFieldDTOs = new ArrayList<>();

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
            	flexFieldDTO.setActive("Y".equals(rs.getString(index++)));
            	flexFieldDTO.setMandatory("Y".equals(rs.getString(index++)));
            	flexFieldDTO.setDataType(rs.getInt(index++));
            	flexFieldDTO.setLength(rs.getInt(index++));
            	flexFieldDTO.setDecimals(rs.getInt(index++));
            	
            	// getDouble yields 0 for SQL NULL, so wasNull is checked right after it to keep an
            	// unset minimum as null rather than 0. The maximum and the default number below
            	// are handled the same way.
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

            	// DEFDATEVALUE is a flag read as a string and has three states: null when unset,
            	// true for 'Y', and false for any other value.
            	String defDateValue = rs.getString(index++);
            	if (rs.wasNull()) {
            		flexFieldDTO.setDefaultDateValue(null);
            	} else {
            		flexFieldDTO.setDefaultDateValue("Y".equals(defDateValue));
            	}
            	
            	flexFieldDTO.setToolTip(rs.getString(index));
            	// This is one more query per field row.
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
	 * Maps each CHARACTERISTICPREDEFVALUE row of the field to its value and a default flag that is
	 * true only for 'Y'. An unknown field ID gives an empty list.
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
	 * Looks a group up by dialog code and group code and maps it like one row of
	 * getFlexFieldTemplateList, without the timestamp. It returns null when nothing matches, and
	 * uses only the first row when several match. The return inside the try still runs the finally
	 * block, so the statement is closed on every path.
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
            
            if (!rs.next()) {
            	return null;
            }
            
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
        
        // Reached only when the handler returned after an exception.
        return null;
	}
	
	/**
	 * Looks a field up by dialog code and field code, and requires a line linking it to some group
	 * with the given group code. It returns null when nothing matches and uses only the first row
	 * otherwise. The column mapping is the same as getFlexFieldList, row for row.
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
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        
        return null;
	}

	/**
	 * ID of the flex field group (template) with the code in the dialog, -1 when there is none.
	 */
	public long getFlexFieldTemplateID(long dialogID, String flexFieldGroupCode) throws ServerArchipelException {
		return getIDForCode("select CHARACTERISTICSTEMPLATE_ID from CHARACTERISTICSTEMPLATE where DIALOG_ID = ? and CODE = ?", dialogID, flexFieldGroupCode);
	}

	/**
	 * ID of the flex field with the code in the dialog, -1 when there is none.
	 */
	public long getFlexFieldID(long dialogID, String flexFieldCode) throws ServerArchipelException {
		return getIDForCode("select CHARACTERISTIC_ID from CHARACTERISTIC where DIALOG_ID = ? and CODE = ?", dialogID, flexFieldCode);
	}

	/**
	 * Runs a query with two placeholders, the dialog ID and then the code, and returns the first
	 * column of the first row. The value -1 comes back both when no row matches and when the
	 * handler returns after an exception, so a caller cannot tell these two cases apart.
	 */
	private long getIDForCode(String sqlStatement, long dialogID, String code) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, dialogID);
			stmt.setString(2, code);
			rs = stmt.executeQuery();
			return rs.next() ? rs.getLong(1) : -1;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return -1;
	}

	/**
	 * True when the flex field belongs to the flex field group.
	 */
	public boolean isFlexFieldInTemplate(long templateID, long flexFieldID) throws ServerArchipelException {
		return exists("select 1 from CHARACTERISTICSTEMPLINE where CHARACTERISTICSTEMPLATE_ID = ? and CHARACTERISTIC_ID = ?", templateID, flexFieldID);
	}

	/**
	 * True when the flex field also belongs to another flex field group.
	 */
	public boolean isFlexFieldInOtherTemplate(long templateID, long flexFieldID) throws ServerArchipelException {
		return exists("select 1 from CHARACTERISTICSTEMPLINE where CHARACTERISTICSTEMPLATE_ID <> ? and CHARACTERISTIC_ID = ?", templateID, flexFieldID);
	}

	/**
	 * Answers whether the query returns any row. A negative id2 means the statement has only one
	 * placeholder, so the second bind is skipped; one-parameter callers such as hasFlexFieldData
	 * pass -1. When the statement has two placeholders, the second ID must therefore be 0 or more.
	 */
	private boolean exists(String sqlStatement, long id1, long id2) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, id1);
			if (id2 >= 0) {
				stmt.setLong(2, id2);
			}
			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Creates a flex field group of the dialog with its description in the session language and
	 * returns its ID.
	 */
	public long createFlexFieldTemplate(long dialogID, String code, boolean active, String description) throws ServerArchipelException {
		// The ID is taken before the insert so the same value can key the description row and be
		// returned.
		long templateID = getTableNextID("CHARACTERISTICSTEMPLATE");
		executeUpdate("insert into CHARACTERISTICSTEMPLATE (CHARACTERISTICSTEMPLATE_ID, DIALOG_ID, CODE, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)",
				templateID, dialogID, code, active ? "Y" : "N", getSession().getSysUserProfile().getID(), new Timestamp(System.currentTimeMillis()));
		// Runs after the insert so the description row refers to a template row that exists.
		storeDescription("CHARACTERISTICSTEMPLATE", templateID, description);
		return templateID;
	}

	/**
	 * Changes code, active flag and description of a flex field group; null values are left as
	 * they are.
	 */
	public void updateFlexFieldTemplate(long templateID, String code, Boolean active, String description) throws ServerArchipelException {
		// Each non-null argument issues its own UPDATE through setColumn, so passing both code and
		// active restamps the row twice, and all nulls change nothing. This method cannot write
		// null into these columns.
		if (code != null) {
			setColumn("CHARACTERISTICSTEMPLATE", "CODE", templateID, code);
		}
		if (active != null) {
			setColumn("CHARACTERISTICSTEMPLATE", "ACTIVE", templateID, active ? "Y" : "N");
		}
		if (description != null) {
			storeDescription("CHARACTERISTICSTEMPLATE", templateID, description);
		}
	}

	/**
	 * Removes a flex field group with its lines and descriptions; its flex fields stay.
	 */
	public void removeFlexFieldTemplate(long templateID) throws ServerArchipelException {
		// Lines and descriptions are deleted before the template row, so no row is left pointing
		// at the removed template ID.
		executeUpdate("delete from CHARACTERISTICSTEMPLINE where CHARACTERISTICSTEMPLATE_ID = ?", templateID);
		executeUpdate("delete from CHARACTERISTICSTEMPLATE_DESC where CHARACTERISTICSTEMPLATE_ID = ?", templateID);
		executeUpdate("delete from CHARACTERISTICSTEMPLATE where CHARACTERISTICSTEMPLATE_ID = ?", templateID);
	}

	/**
	 * Creates a flex field of the dialog, with its description in the session language, puts it in
	 * the flex field group and returns its ID. Null values are stored as null; active and
	 * mandatory default to active and not mandatory.
	 */
	public long createFlexField(long dialogID, long templateID, AddFlexFieldDTO request) throws ServerArchipelException {
		long flexFieldID = getTableNextID("CHARACTERISTIC");
		// The sixteen values bind the sixteen placeholders in column order. The default date flag
		// keeps its null, so null, true and false become null, 'Y' and 'N'.
		executeUpdate("insert into CHARACTERISTIC (CHARACTERISTIC_ID, DIALOG_ID, CODE, ACTIVE, MANDATORY, DATATYPE, LENGTH, DECIMALS, MINVALUE, MAXVALUE, "
				+ "DEFNUMBERVALUE, DEFSTRINGVALUE, DEFDATEVALUE, TOOLTIP, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				flexFieldID, dialogID, request.getCode(), request.getActive() == null || request.getActive() ? "Y" : "N",
				Boolean.TRUE.equals(request.getMandatory()) ? "Y" : "N", request.getDataType(), request.getLength(), request.getDecimals(),
				request.getMinValue(), request.getMaxValue(), request.getDefaultNumberValue(), request.getDefaultStringValue(),
				request.getDefaultDateValue() == null ? null : request.getDefaultDateValue() ? "Y" : "N", request.getToolTip(),
				getSession().getSysUserProfile().getID(), new Timestamp(System.currentTimeMillis()));
		storeDescription("CHARACTERISTIC", flexFieldID, request.getDescription());
		// The group line is added last, once the field row and its description exist.
		addFlexFieldToTemplate(templateID, flexFieldID);
		return flexFieldID;
	}

	/**
	 * Puts an existing flex field in a flex field group.
	 */
	public void addFlexFieldToTemplate(long templateID, long flexFieldID) throws ServerArchipelException {
		executeUpdate("insert into CHARACTERISTICSTEMPLINE (CHARACTERISTICSTEMPLATE_ID, CHARACTERISTIC_ID) values (?, ?)", templateID, flexFieldID);
	}

	/**
	 * Changes the values of a flex field that the request gives (not null); the data type is never
	 * changed.
	 */
	public void updateFlexField(long flexFieldID, ModifyFlexFieldDTO request) throws ServerArchipelException {
		// As in updateFlexFieldTemplate, each non-null request value is a separate UPDATE that
		// also restamps user and time, so this method cannot set a field back to null. A code
		// change comes from getNewCode.
		if (request.getNewCode() != null) {
			setColumn("CHARACTERISTIC", "CODE", flexFieldID, request.getNewCode());
		}
		if (request.getActive() != null) {
			setColumn("CHARACTERISTIC", "ACTIVE", flexFieldID, request.getActive() ? "Y" : "N");
		}
		if (request.getMandatory() != null) {
			setColumn("CHARACTERISTIC", "MANDATORY", flexFieldID, request.getMandatory() ? "Y" : "N");
		}
		if (request.getLength() != null) {
			setColumn("CHARACTERISTIC", "LENGTH", flexFieldID, request.getLength());
		}
		if (request.getDecimals() != null) {
			setColumn("CHARACTERISTIC", "DECIMALS", flexFieldID, request.getDecimals());
		}
		if (request.getMinValue() != null) {
			setColumn("CHARACTERISTIC", "MINVALUE", flexFieldID, request.getMinValue());
		}
		if (request.getMaxValue() != null) {
			setColumn("CHARACTERISTIC", "MAXVALUE", flexFieldID, request.getMaxValue());
		}
		if (request.getDefaultNumberValue() != null) {
			setColumn("CHARACTERISTIC", "DEFNUMBERVALUE", flexFieldID, request.getDefaultNumberValue());
		}
		if (request.getDefaultStringValue() != null) {
			setColumn("CHARACTERISTIC", "DEFSTRINGVALUE", flexFieldID, request.getDefaultStringValue());
		}
		if (request.getDefaultDateValue() != null) {
			setColumn("CHARACTERISTIC", "DEFDATEVALUE", flexFieldID, request.getDefaultDateValue() ? "Y" : "N");
		}
		if (request.getToolTip() != null) {
			setColumn("CHARACTERISTIC", "TOOLTIP", flexFieldID, request.getToolTip());
		}
		if (request.getDescription() != null) {
			storeDescription("CHARACTERISTIC", flexFieldID, request.getDescription());
		}
	}

	/**
	 * True when data is stored for the flex field on some entity.
	 */
	public boolean hasFlexFieldData(long flexFieldID) throws ServerArchipelException {
		// Passes -1 so that exists binds only the one placeholder.
		return exists("select 1 from DIALOGFLEXFIELDS where CHARACTERISTIC_ID = ?", flexFieldID, -1);
	}

	/**
	 * Takes the flex field out of the flex field group. A flex field left in no group is removed
	 * together with its descriptions and predefined values.
	 */
	public void removeFlexFieldFromTemplate(long templateID, long flexFieldID) throws ServerArchipelException {
		// The line is deleted before the check so that the check sees only the other groups;
		// checking first would always find this line and never remove the field. Predefined values
		// and descriptions are deleted before the CHARACTERISTIC row they point to.
		executeUpdate("delete from CHARACTERISTICSTEMPLINE where CHARACTERISTICSTEMPLATE_ID = ? and CHARACTERISTIC_ID = ?", templateID, flexFieldID);
		if (!exists("select 1 from CHARACTERISTICSTEMPLINE where CHARACTERISTIC_ID = ?", flexFieldID, -1)) {
			executeUpdate("delete from CHARACTERISTICPREDEFVALUE where CHARACTERISTIC_ID = ?", flexFieldID);
			executeUpdate("delete from CHARACTERISTIC_DESC where CHARACTERISTIC_ID = ?", flexFieldID);
			executeUpdate("delete from CHARACTERISTIC where CHARACTERISTIC_ID = ?", flexFieldID);
		}
	}

	/**
	 * Adds a predefined value after the existing ones of the flex field.
	 */
	public void createPredefinedValue(long flexFieldID, String value, boolean useAsDefault) throws ServerArchipelException {
		// The INSERT ... SELECT works out the next sequence number in the same statement. An
		// aggregate without GROUP BY returns one row even when the field has no values, so NVL
		// turns the null maximum into 0 and the first value gets 1; with values numbered 1, 2 and
		// 3, the new one gets 4. The field ID is bound twice, once as the column value and once in
		// the WHERE clause, and the new row ID is fetched before the statement runs.
		executeUpdate("insert into CHARACTERISTICPREDEFVALUE (CHARACTERISTICPREDEFVALUE_ID, CHARACTERISTIC_ID, STRINGVALUE, DEFAULTVALUE, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP) "
				+ "select ?, ?, ?, ?, NVL(max(SEQUENCENUMBER), 0) + 1, ?, ? from CHARACTERISTICPREDEFVALUE where CHARACTERISTIC_ID = ?",
				getTableNextID("CHARACTERISTICPREDEFVALUE"), flexFieldID, value, useAsDefault ? "Y" : "N",
				getSession().getSysUserProfile().getID(), new Timestamp(System.currentTimeMillis()), flexFieldID);
	}

	/**
	 * Changes a predefined value (named by its value); null values are left as they are. Returns
	 * false when the flex field has no such value.
	 */
	public boolean updatePredefinedValue(long flexFieldID, String value, String newValue, Boolean useAsDefault) throws ServerArchipelException {
		// NVL(?, column) keeps the stored value when a parameter is null, so a null newValue or
		// useAsDefault leaves that column as it is, while user and time are still restamped. Rows
		// are matched by value, so every row of the field with that value changes, and the result
		// is true if at least one did.
		return executeUpdate("update CHARACTERISTICPREDEFVALUE set STRINGVALUE = NVL(?, STRINGVALUE), DEFAULTVALUE = NVL(?, DEFAULTVALUE), SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where CHARACTERISTIC_ID = ? and STRINGVALUE = ?",
				newValue, useAsDefault == null ? null : useAsDefault ? "Y" : "N", getSession().getSysUserProfile().getID(),
				new Timestamp(System.currentTimeMillis()), flexFieldID, value) > 0;
	}

	/**
	 * Removes a predefined value; returns false when the flex field has no such value.
	 */
	public boolean removePredefinedValue(long flexFieldID, String value) throws ServerArchipelException {
		// Deletes every row of the field that has that value.
		return executeUpdate("delete from CHARACTERISTICPREDEFVALUE where CHARACTERISTIC_ID = ? and STRINGVALUE = ?", flexFieldID, value) > 0;
	}

	/**
	 * Binds the values in order (null as SQL null) and runs the statement; returns the row count.
	 */
	private int executeUpdate(String sqlStatement, Object... values) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(sqlStatement);
			for (int i = 0; i < values.length; i++) {
				if (values[i] == null) {
					// Types.NULL is given as the SQL type for every null, whatever the column's
					// type.
					stmt.setNull(i + 1, Types.NULL);
				} else {
					stmt.setObject(i + 1, values[i]);
				}
			}
			return stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return 0;
	}

	/**
	 * Sets one column of the row of tableName, with the current user and time.
	 */
	private void setColumn(String tableName, String columnName, long id, Object value) throws ServerArchipelException {
		// The table and column names go into the SQL text rather than being bound, and the key
		// column is derived as tableName + "_ID", so CHARACTERISTIC gives CHARACTERISTIC_ID.
		// Callers in this class pass only fixed names, and the table must have SYSTEMUSER_ID and
		// TIMESTAMP columns.
		executeUpdate("update " + tableName + " set " + columnName + " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where " + tableName + "_ID = ?",
				value, getSession().getSysUserProfile().getID(), new Timestamp(System.currentTimeMillis()), id);
	}

	/**
	 * Stores the description of a row of tableName in the session language (tableName_DESC).
	 */
	private void storeDescription(String tableName, long id, String description) throws ServerArchipelException {
		// Updates first and inserts only when no row was touched. The first description in a
		// language makes the update hit 0 rows, so the insert adds it; later calls overwrite it.
		// Descriptions in other languages are left as they are, and the key column follows the
		// same tableName + "_ID" naming as setColumn.
		long languageID = getSession().getCurrentLanguage().getID();
		if (executeUpdate("update " + tableName + "_DESC set DESCRIPTION = ? where " + tableName + "_ID = ? and LANGUAGE_ID = ?", description, id, languageID) == 0) {
			executeUpdate("insert into " + tableName + "_DESC (" + tableName + "_ID, LANGUAGE_ID, DESCRIPTION) values (?, ?, ?)", id, languageID, description);
		}
	}
}
