package obvatia.bl.product;

import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;

import java.sql.CallableStatement;
import java.sql.Types;

import org.springframework.stereotype.Service;

/**
 * Converts the products of the old product definition to the new one, in the database
 * (PACK_PRODUCT.CONVERTOLDPRODUCTS, which returns the number of products converted); progress and
 * the result go to the callback.
 */
@Service
public class ProductProcessor {

	public void convertOldProductToNewProduct(CallbackObject progress) throws ServerArchipelException {
		ABSResourceBundle res = ABSResourceBundle.getBundle("ImportProduct_Res", ServerSessionMgr.getCurrentSession().getLocale());
		if (progress != null) {
			progress.setMessage(res.getString("msgConvertOldProducts_start"));
		}
		CallableStatement stmt = null;
		try {
			// Parameter 1 is the current user's profile ID; out parameter 2 returns the number of
			// products converted.
			stmt = Transaction.getConnection().prepareCall("{call PACK_PRODUCT.CONVERTOLDPRODUCTS(?, ?)}");
			stmt.setLong(1, ServerSessionMgr.getCurrentSession().getSysUserProfile().getID());
			stmt.registerOutParameter(2, Types.INTEGER);
			stmt.execute();
			if (progress != null) {
				progress.setMessage(res.getString("msgConvertOldProducts_done") + " " + stmt.getInt(2));
			}
		} catch (Exception e) {
			// The callback gets the error message before ExceptionHandlerServer.handle sees the
			// exception; the statement is closed in finally either way.
			if (progress != null) {
				progress.setErrorMessage(e.getMessage());
			}
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
