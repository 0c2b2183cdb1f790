/*
 * Persistent set of a customer's web ordering options: which item kinds may be ordered, whether
 * stock levels and standard deliveries may be maintained, a maximum order quantity, and the
 * work-order approval settings. Objects come from the id constructors or from a five-flag
 * constructor that fills only the first five ordering flags. Every other field stays at its
 * default of false or 0 until its setter is called.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerInternetOptions extends PersistentObject {

	public CustomerInternetOptions() {
		this(-1);
	}

	public CustomerInternetOptions(long id) {
		super(id);
	}

	private boolean orderSalesItems;
	private boolean orderGarments;
	private boolean orderLinen;
	private boolean maintainStockLevels;
	private boolean maintainStdDeliv;
	private boolean garmentsUseFunctions;
	/**
	 * Plain int, 0 until set; no bound is enforced here.
	 */
	private int maxOrderQtyWeb;
	private boolean workOrderSupApprovalReq;
	/**
	 * An int rather than a boolean, with no check on which values it may take.
	 */
	private int autoApproveWebWorkOrder;

	public void setOrderSalesItems(boolean orderSalesItems) {
		this.orderSalesItems = orderSalesItems;
	}

	public void setOrderGarments(boolean orderGarments) {
		this.orderGarments = orderGarments;
	}

	public void setOrderLinen(boolean orderLinen) {
		this.orderLinen = orderLinen;
	}

	public void setMaintainStockLevels(boolean maintainStockLevels) {
		this.maintainStockLevels = maintainStockLevels;
	}

	public void setMaintainStdDeliv(boolean maintainStdDeliv) {
		this.maintainStdDeliv = maintainStdDeliv;
	}

	public void setGarmentsUseFunctions(boolean garmentsUseFunctions) {
		this.garmentsUseFunctions = garmentsUseFunctions;
	}

	public void setMaxOrderQtyWeb(int maxOrderQtyWeb) {
		this.maxOrderQtyWeb = maxOrderQtyWeb;
	}

	public boolean isWorkOrderSupApprovalReq() {
		return workOrderSupApprovalReq;
	}

	public int getAutoApproveWebWorkOrder() {
		return autoApproveWebWorkOrder;
	}

	public void setAutoApproveWebWorkOrder(int autoApproveWebWorkOrder) {
		this.autoApproveWebWorkOrder = autoApproveWebWorkOrder;
	}

	public CustomerInternetOptions(boolean orderSalesItems, boolean orderGarments, boolean orderLinen,
			boolean maintainStockLevels, boolean maintainStdDeliv) {
		// Delegating to this() first gives the object id -1 before the five flags are copied in.
		// garmentsUseFunctions, maxOrderQtyWeb and both work-order fields keep their defaults.
		this();
		this.orderSalesItems = orderSalesItems;
		this.orderGarments = orderGarments;
		this.orderLinen = orderLinen;
		this.maintainStockLevels = maintainStockLevels;
		this.maintainStdDeliv = maintainStdDeliv;
	}

	public boolean isOrderSalesItems() {
		return orderSalesItems;
	}

	public boolean isOrderGarments() {
		return orderGarments;
	}

	public boolean isOrderLinen() {
		return orderLinen;
	}

	public boolean isMaintainStockLevels() {
		return maintainStockLevels;
	}

	public boolean isMaintainStdDeliv() {
		return maintainStdDeliv;
	}

	public boolean isGarmentsUseFunctions() {
		return garmentsUseFunctions;
	}

	public int getMaxOrderQtyWeb() {
		return maxOrderQtyWeb;
	}

	public void setWorkOrderSupApprovalReq(boolean workOrderSupApprovalReq) {
		this.workOrderSupApprovalReq = workOrderSupApprovalReq;
	}
}
