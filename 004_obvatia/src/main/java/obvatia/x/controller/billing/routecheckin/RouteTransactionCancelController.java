package obvatia.x.controller.billing.routecheckin;

import obvatia.x.controller.AbstractBasicController;

import jakarta.faces.view.ViewScoped;
import jakarta.inject.Named;

/**
 * The dialog asking, when a stop becomes undeliverable, whether its pending transactions are
 * rejected; its answer goes to ChangeVisitStatusController.changeVisitStatusForStopProcess.
 */
@Named
@ViewScoped
public class RouteTransactionCancelController extends AbstractBasicController {

	/**
	 * Declares no state of its own; the view scope keeps the bean only as long as the dialog's
	 * view lives.
	 */
	private static final long serialVersionUID = 1L;
}
