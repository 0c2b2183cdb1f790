package obvatia.bl.billing;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.invgen.AbstractInvoiceGenerator;
import obvatia.bl.invgen.InvoiceGeneratorDirectEU;
import obvatia.bl.invgen.InvoiceGeneratorDirectUS;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dto.invgen.InvoiceParametersForDirectDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import org.springframework.stereotype.Service;

import java.util.ArrayList;

/**
 * Generates the direct invoices of the route controls of the parameters: with the US tax
 * definition through the US route generator, otherwise through the EU one.
 */
@Service
public class RCInvoicesProcessing implements MethodObject {

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * The current session's tax definition picks the generator on each call. The result is
	 * whatever that generator returns for the parameters' route controls.
	 */
	public ArrayList<InvoiceHeader> generateRCInvoices(InvoiceParametersForDirectDTO param) throws ServerArchipelException {
		AbstractInvoiceGenerator<RouteControl> generator = systemSettingsAndModulesMgr.isTaxDefinitionUS(ServerSessionMgr.getCurrentSession())
				? Main.getBean(InvoiceGeneratorDirectUS.class)
				: Main.getBean(InvoiceGeneratorDirectEU.class);
		return generator.doGenerate(param.getRouteControls(), param);
	}
}
