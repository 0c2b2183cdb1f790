/*
 * Backs the details view for one delivery route transaction (deliveryRT) of a contract adjustment.
 * It decides which cards, panels, labels and quantities render from the transaction's type ID and
 * numbered values. getDeliveryScreenID reads NumberValue4 for type 506 and NumberValue5 otherwise,
 * and most panel predicates key off that ID. The three change flags also set the form-wide changed
 * state. deliveryRT must be set before any predicate is evaluated, since each one dereferences it.
 */
package obvatia.x.model.billing.routecheckin;

import obvatia.bl.applicationaccess.webX.IWebDialog;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.x.helper.ContractAdjustmentsTableObject;
import obvatia.x.menu.WebXDialog;
import obvatia.x.model.GenericForm;
import obvatia.x.util.UtilResources;
import obvatia.x.util.Utils;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@Named
@ViewScoped
public class ContractAdjustmentsDeliveryDetailsForm extends GenericForm<ContractAdjustmentsTableObject> {
	
	/**
	 * Conversation key read by isComingFromBillingScreen.
	 */
	public static final String COMING_FROM_BILLING_SCREEEN = "comingFromBillingScreen";
	private RouteTransaction deliveryRT;	// It is the current editing RT
	
	private String contractDescription;

	private List<DeliveryScheme> deliverySchemeList = new ArrayList<>();
	/**
	 * Options 1 to 8, matching the cases in getReturnSchedule.
	 */
	private List<Integer> returnScheduleList = Arrays.asList(1,2,3,4,5,6,7,8);
	
	private boolean circInvChanged;
	private boolean billQtyChanged;
	private boolean deliveryQtyChanged;
	
	private Date startDate;
	
	
	@Override
	@PostConstruct
	public void postConstruct() {
		setParentFormClass(ContractAdjustmentsDeliveryForm.class);
	}
	
	public RouteTransaction getDeliveryRT() {
		return deliveryRT;
	}

	public void setDeliveryRT(RouteTransaction delivery) {
		this.deliveryRT = delivery;
	}

	public boolean showTitlesCard2(){
		// Reads NumberValue5 directly rather than getDeliveryScreenID, so for type 506 the two can
		// differ.
		return Arrays.asList(1L,2L,3L).contains(deliveryRT.getNumberValue5()) ;
	}
	
	public boolean showTitleColumn1Card2(){
		return deliveryRT.getRouteTransactionType().getID() != 505L;
	}
	
	public boolean showTitleColumn2Card2(){
		return deliveryRT.getRouteTransactionType().getID() != 506L;
	}
	
	public Long getOriginalQuantityForDay(int dayOfTheWeek){
		// Returns null for any day other than NumberValue6, and NumberValue7 clamped to 0 for the
		// matching day. E.g. NumberValue6 = 3 and NumberValue7 = -2: day 3 gives 0, day 4 gives
		// null.
		if(deliveryRT.getNumberValue6() == dayOfTheWeek){
			if(deliveryRT.getNumberValue7() > 0)
				return deliveryRT.getNumberValue7();
			else
				return 0L;
		}else
			return null;
	}
	
	public boolean showQuantityForDay(int dayOfTheWeek){
		if(deliveryRT.getNumberValue6() == dayOfTheWeek){
			// For the matching day, shows only if either NumberValue7 or NumberValue8 is positive.
			return deliveryRT.getNumberValue7() > 0 || deliveryRT.getNumberValue8() > 0;
		}else
			return false;
	}

	public String getNameOfDateLabel(){
		// Type 506 labels the date as an end date; every other type labels it as a start date.
		if(deliveryRT.getRouteTransactionType().getID() == 506L)
			return UtilResources.translate("WebClientX_RouteCheckIn_Res", "contractAdjustmentsDetails.lblEndDate");
		else
			return UtilResources.translate("WebClientX_RouteCheckIn_Res", "contractAdjustmentsDetails.lblStartDate");
	}
	
	public boolean show2ndCard(){
		// The second card is hidden for screen ID 4 and for type 506.
		return getDeliveryScreenID() != 4L && deliveryRT.getRouteTransactionType().getID() != 506L;
	}
	
	public long getDeliveryScreenID(){
		if(deliveryRT.getRouteTransactionType().getID() == 506L)
			return deliveryRT.getNumberValue4();
		else
			return deliveryRT.getNumberValue5();
	}
	
	public boolean showCircInventoryPanel(){
		return Arrays.asList(1L,2L,3L).contains(getDeliveryScreenID());
	}
	
	public boolean showBillingQtyPanel(){
		// Screen ID 1–3 plus either type 505 with NumberValue13 > 0 or type 507 with NumberValue12
		// > 0; && binds tighter than ||.
		return Arrays.asList(1L,2L,3L).contains(getDeliveryScreenID()) && 
				(deliveryRT.getRouteTransactionType().getID() == 505L && deliveryRT.getNumberValue13() > 0 || 
				deliveryRT.getRouteTransactionType().getID() == 507L && deliveryRT.getNumberValue12() > 0);
	}
	
	public boolean showTotalValuePanel(){
		return getDeliveryScreenID() == 1;
	}
	
	public boolean showDeliveryFrequencyPanel(){
		// Screen ID 3 or 4, with NumberValue9 equal to -1 or positive; 0 and other negatives hide
		// the panel.
		return Arrays.asList(3L,4L).contains(getDeliveryScreenID()) && (deliveryRT.getNumberValue9() == -1 || deliveryRT.getNumberValue9() > 0);
	}
	
	public String getContractDescription() {
		return contractDescription;
	}

	public void setContractDescription(String contractDescription) {
		this.contractDescription = contractDescription;
	}

	
	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public String getReturnSchedule(long returnScheduleNumber){
		// The cast truncates to int; any number outside 1–8 gives the "not implemented" text.
		switch ((int)returnScheduleNumber) {
		case 1:
			return UtilResources.translate("WebClientX_RouteCheckIn_Res", "contractAdjustments.grid.schedule1");
		case 2:
			return UtilResources.translate("WebClientX_RouteCheckIn_Res", "contractAdjustments.grid.schedule2");
		case 3:
			return UtilResources.translate("WebClientX_RouteCheckIn_Res", "contractAdjustments.grid.schedule3");
		case 4:
			return UtilResources.translate("WebClientX_RouteCheckIn_Res", "contractAdjustments.grid.schedule4");
		case 5:
			return UtilResources.translate("WebClientX_RouteCheckIn_Res", "contractAdjustments.grid.schedule5");
		case 6:
			return UtilResources.translate("WebClientX_RouteCheckIn_Res", "contractAdjustments.grid.schedule6");
		case 7:
			return UtilResources.translate("WebClientX_RouteCheckIn_Res", "contractAdjustments.grid.schedule7");
		case 8:
			return UtilResources.translate("WebClientX_RouteCheckIn_Res", "contractAdjustments.grid.schedule8");
		}
		return UtilResources.translate("WebClientX_General_Res", "grid.notImplemented");
	}
	
	public List<DeliveryScheme> getDeliverySchemeList() {
		return deliverySchemeList;
	}

	public void setDeliverySchemeList(ArrayList<DeliveryScheme> deliverySchemeList) {
		this.deliverySchemeList = deliverySchemeList;
	}

	public List<Integer> getReturnScheduleList() {
		return returnScheduleList;
	}

	public void setReturnScheduleList(ArrayList<Integer> returnScheduleList) {
		this.returnScheduleList = returnScheduleList;
	}
	
	public Boolean isComingFromBillingScreen() {
		return (Boolean) conversationBean.get(ContractAdjustmentsDeliveryDetailsForm.class, COMING_FROM_BILLING_SCREEEN);
	}

	public List<String> getListOfComponentsIDsAlwaysEnabled() {
		return Arrays.asList("previousButton", "nextButton");
	}
	
	@Override
	public IWebDialog getLicenseDialogCode() {
		return WebXDialog.ROUTE_CHECK_IN;
	}
	
	public boolean isCircInvChanged() {
		return circInvChanged;
	}

	public void setCircInvChanged(boolean circInvChanged) {
		// Passing false also resets the form-wide changed flag, whatever the other two flags hold;
		// the same holds for the other two setters.
		setValuesChanged(circInvChanged);
		this.circInvChanged = circInvChanged;
	}

	public boolean isBillQtyChanged() {
		return billQtyChanged;
	}

	public void setBillQtyChanged(boolean billQtyChanged) {
		setValuesChanged(billQtyChanged);
		this.billQtyChanged = billQtyChanged;
	}

	public boolean isDeliveryQtyChanged() {
		return deliveryQtyChanged;
	}

	public void setDeliveryQtyChanged(boolean deliveryQtyChanged) {
		setValuesChanged(deliveryQtyChanged);
		this.deliveryQtyChanged = deliveryQtyChanged;
	}

	public String getProductDescription(){
		// Falls back to the description in the user's current language when no plain description
		// is set; getSizeDescription follows the same rule.
		if(currentObject.getRt().getPlpc().getProduct().getDescription() != null)
			return currentObject.getRt().getPlpc().getProduct().getDescription();
		else
			return currentObject.getRt().getPlpc().getProduct().getDescription(Utils.getProxy().getUserSession().getCurrentLanguage()).toString();
	}
		
	public String getSizeDescription(){
		if(currentObject.getRt().getPlpc().getSizeDefinition().getDescription() != null)
			return currentObject.getRt().getPlpc().getSizeDefinition().getDescription();
		else
			return currentObject.getRt().getPlpc().getSizeDefinition().getDescription(Utils.getProxy().getUserSession().getCurrentLanguage()).toString();
	}
}
