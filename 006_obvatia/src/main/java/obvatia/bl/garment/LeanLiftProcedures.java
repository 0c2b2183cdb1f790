package obvatia.bl.garment;

import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.FileEncodingWriter;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Exports the article master of the active stock products (per size: product code, size code,
 * description, volume units) to the Lean Lift store, as PRODUCTS.csv in the folder of the plant
 * setting LEANLIFTEXPORTPATH; with the Kardex Shuttle only products that take volume in it.
 */
@Service
public class LeanLiftProcedures {

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public void exportProducts(boolean hasKardexShuttle) throws ServerArchipelException {
		// Legacy product and size codes take precedence over the codes. The description is taken
		// in the session's language and left empty when missing. Sizes follow the product size
		// sequence. With the Kardex Shuttle, products without volume units are left out.
		List<String> lines = BillingSql.list("select coalesce(P.LEGACYPRODUCTCODE, P.CODE), coalesce(S.LEGACYSIZECODE, S.CODE), (select PD.DESCRIPTION from PRODUCT_DESC PD"
				+ " where PD.PRODUCT_ID = P.PRODUCT_ID and PD.LANGUAGE_ID = ?), P.VOLUMEUNITS from PRODUCT P join PRODUCTSIZE PS on PS.PRODUCT_ID = P.PRODUCT_ID"
				+ " join SIZEDEFINITION S on S.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID where P.ACTIVE = 'Y' and P.RECORDPASSIVESTOCK = 'Y'"
				+ (hasKardexShuttle ? " and P.VOLUMEUNITS > 0" : "") + " order by P.CODE, PS.SEQUENCENUMBER",
				rs -> rs.getString(1) + ";" + rs.getString(2) + ";" + (rs.getString(3) == null ? "" : rs.getString(3)) + ";" + rs.getInt(4),
				ServerSessionMgr.getCurrentSession().getCurrentLanguage().getID());
		// The file is written even when no product qualifies, and then it holds no lines.
		File file = new File(systemSettingsAndModulesMgr.getStringSettingValue("LEANLIFTEXPORTPATH"), "PRODUCTS.csv");
		try (Writer out = new FileEncodingWriter(file)) {
			for (String line : lines) {
				out.write(line + "\r\n");
			}
		} catch (IOException e) {
			ExceptionHandlerServer.handle(e, "Cannot write " + file.getPath());
		}
	}
}
