package obvatia.dal.garment;
import obvatia.bl.DescriptionObject;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrderLine extends PDPOChild<WorkOrderLine> {

    /**
     * Returns an empty list when no rows match.
     */
    public List<WorkOrderLine> getWOLForAddZeroLines(long customerID, long workOrderID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<WorkOrderLine> woLines = new ArrayList<WorkOrderLine>();
		try
		{
	   		String sqlStatement = getSelectForAddZeroLines();
	   		stmt = con.prepareStatement(sqlStatement);
	   		int idx = 1;
	   		long languageID = getSession().getCurrentLanguage().getID();
	   		// the query takes the language id in its first four parameters
	   		for (int i = 0; i < 4; i++)
	   			stmt.setLong(idx++, languageID);
	   		stmt.setLong(idx++, customerID);
	   		stmt.setLong(idx, workOrderID);
	   		rs = stmt.executeQuery();
	   		while (rs.next())
	   		{
	   			// Column reads restart at 1 for each row and must follow the select list order
	   			// exactly.
	   			idx = 1;
   				WorkOrderLine wol = new WorkOrderLine();
	   			wol.setProduct(new Product(rs.getLong(idx++)));
	   			wol.getProduct().setCode(rs.getString(idx++));
	   			String description = rs.getString(idx++);
	   			// Falls back to a separate lookup of the product description in the current
	   			// language when the query returns none.
	   			if (description == null)
	   				description =  DescriptionObjectPDHelper.getDescription("PRODUCT", wol.getProduct().getID(), getSession().getCurrentLanguage().getID());
	   			wol.getProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), description));
	   			wol.getProduct().setABCCode(description);
				wol.getProduct().setDescription(description);

	   			wol.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
	   			wol.getSizeDefinition().setCode(rs.getString(idx++));
	   			// The size description column is read twice at the same index; idx only advances
	   			// on the second read.
	   			wol.getSizeDefinition().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(idx)));
   	   			wol.getSizeDefinition().setDescription(rs.getString(idx++));
	   			
	   			wol.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
	   			wol.getFinishingMethod().setCode(rs.getString(idx++));
	   			wol.getFinishingMethod().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(idx++)));
				
	   			long requestedGradeId = rs.getLong(idx++);
	   			// Read the grade id before testing wasNull; getLong yields 0 for SQL NULL, so only
	   			// wasNull tells a missing grade from id 0.
	   			if (!rs.wasNull())
	   			{
	   				wol.setRequestedGrade(new QualityGrade(requestedGradeId));
	   				wol.getRequestedGrade().setCode(rs.getString(idx++));
	   				wol.getRequestedGrade().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(idx++)));
	   			}
	   			else
	   				idx += 2;
	   			
	   			// Only the exact string "Y" counts as true; null or any other value gives false.
	   			wol.setCodeUniquely("Y".equals(rs.getString(idx++)));
	   			
	   			// A NULL supplier leaves the default supplier unset rather than creating a
	   			// supplier with id 0.
	   			long defaultSupplierId = rs.getLong(idx);
	   			if (!rs.wasNull())
	   				wol.setDefaultSupplier(new Supplier(defaultSupplierId));
	   			
	   			woLines.add(wol);
	   		}
		}
		catch(SQLException e)
	    {
			ExceptionHandlerServer.handle(e);
	    }
		catch(Exception ex)
		{
			// Other exceptions are only logged, so the caller gets whatever lines were read before
			// the failure.
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return woLines;
    }
}
