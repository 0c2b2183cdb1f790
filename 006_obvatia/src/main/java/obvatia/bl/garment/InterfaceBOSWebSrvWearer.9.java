package obvatia.bl.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.customer.WebServiceLog;
import obvatia.bl.webservice.blweb.InterfaceBOSGenericWebSrv;
import obvatia.bl.webservice.errors.ErrorMessages;
import obvatia.bl.webservice.process.ProcessProducSizeChange;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.garment.ReplacementRenewalProcedure;
import obvatia.dto.garment.DTOWoReplacement;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;

import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InterfaceBOSWebSrvWearer extends InterfaceBOSGenericWebSrv {

	ArrayList selections;
	SimpleDateFormat dateTimeFormat=new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

	/**
	 * Processes a product size change request: checks for an already processed
	 * record, applies the size change, creates the replacement work order and writes the log.
	 */
    @AbsTransactional(doCommit=true)
    public String processProductSizeChange(WearerEmployment we, String msgRequest, String messageID, String function, String application, String customer, String webUser ) throws JAXBException, ServerArchipelException
	{
		String response="";
		WorkOrder workOrder=null;
		String msgError="";
		String codeAdditional="";
		String returnCode="OK";
		WearerEmployment wearerEmployment=null;
		WebServiceLog wsLog;
		ReasonCode reasonCode = null;
		long reasonCodeID=-1L;
		WorkOrder wo=null;
		boolean createWebServiceLog=true;
	   	// The field is reset on every call so that selections from an earlier request are not
	   	// reused. The scope is prototype, so each bean instance keeps its own list.
	   	selections= new ArrayList();
		java.sql.Date currentDate;
		ReplacementRenewalProcedure replren=null;


		try
		{

			initializeWebServiceForUsage(hasWS_WEARERINVENTORY,ABSModules.WS_WEARERINVENTORY);

			returnCode="OK";

			wsLog=pdWebServiceLog.getWebSrvLog(messageID, application);

			java.sql.Date today= Date.valueOf(LocalDate.now());

			//check if the webservice log already exist and has been processed or not
			if(wsLog!=null && wsLog.getReturnCode().equals("OK") && wsLog.getFunction().equalsIgnoreCase(function) && ABSDateUtils.getDaysBetween(today,new Date(wsLog.getRequestTimestamp().getTime()))<=1 )
			{
				msgResponse.setMessageID(messageID);
				returnCode = wsLog.getReturnCode() + " - Record already processed";
				msgResponse.setResponseCode(returnCode);
				msgResponse.setCode(wsLog.getCode());
				msgResponse.setMessage( "Record already processed by " + wsLog.getFunction() + " request, at date: " + dateTimeFormat.format(wsLog.getRequestTimestamp()));
				response = wsLog.getData()!=null? wsLog.getData().toString():"";
				// Returning from inside the try still runs the finally block. There, returnCode
				// starting with "OK - Record already processed" rewrites the response to plain
				// "OK" and skips writing the log again.
				return response;
			}
			msgResponse.setCode("");

			wearerEmployment = getWearerEmployment(we);


			if(we.getWorkOrderList()!=null && we.getWorkOrderList().size()>=1)
			{
				wo= (WorkOrder) we.getWorkOrderList().get(0);
				try {
					reasonCodeID = HelperService.getIDByCode("REASONCODE","CODE" ,"REASONCODE_ID" , wo.getReasonCode().getCode());
					reasonCode = new ReasonCode(reasonCodeID);
					pdReasonCode.load(reasonCode);

					wo.setReasonCode(reasonCode);
				}
				catch (Exception e) {
					//ReasonCode not found
					if(levelLog!=2) ExceptionHandlerServer.handleWithLogOnly(e,"");
					// An unknown reason code does not throw. It sets WRR017, so the size changes
					// and replacement below are skipped.
					msgResponse.setCode("WRR017");
				}
			}


			if("".equals(msgResponse.getCode()))
			{
				Iterator it = we.getWearerInventories().iterator();
				String code="";
				currentDate= Date.valueOf(LocalDate.now());
				int deliverFrom=0;

				// Stops at the first inventory item whose size change sets an error code. Items
				// after it are not processed.
				while("".equals(msgResponse.getCode()) && it.hasNext())
				{
					productSizeChange(wearerEmployment, (WearerInventory) it.next());
				}

				// wo is set only when the request carries at least one work order. If the list is
				// null or empty, this line throws and the catch block reports ERROR.
				deliverFrom = (int)wo.getDeliverFrom();

				// Only 0, 1 and 2 are accepted as delivery sources. Any other value stops
				// processing with code ABS005.
				boolean deliverFromCond = (deliverFrom<0||deliverFrom>2)?false:true;
				if (!deliverFromCond) {
						msgResponse.setCode("ABS005");
				}

				if("".equals(msgResponse.getCode())){

					replren = (ReplacementRenewalProcedure)Main.getBean(ReplacementRenewalProcedure.class);


					DTOWoReplacement dto = new DTOWoReplacement(
						wo.getReferenceNumber(),
						currentDate,
						ABSDateUtils.getDatePlusDays(currentDate, 1),
						wo.getReasonCode());

					dto.setCustomerID(wearerEmployment.getWearer().getCustomer().getID());

					dto.setSelections(selections);
					dto.setDeliverFrom(deliverFrom);
					dto.setCustomerOwned(wo.isCustomerOwned());
					// Besides the 1 and 2 set here, the expected date is fixed to the system
					// maximum date, and the start and end dates are today and tomorrow.
					dto.setActivateFlag(2);
					dto.setExpectedDate(ABSDateUtils.getABSMaxDate());
					dto.setRemark(wo.getRemark());
					dto.setPriorityID(getDefaultOrderPriority().getID());
					dto.setAllowPhasedDelivery(calculatePhasedDelivery(wearerEmployment.getWearer(), wo));

					List<WorkOrder> workOrders = replren.replaceSelectionsOnTrans(null, true, wearerEmployment.getWearer().getID(), webUser, 1, dto);
					if(workOrders!=null && !workOrders.isEmpty()){
						workOrder = workOrders.get(0);
						// The commit happens only when the replacement produced at least one work
						// order. An empty or null result leaves code WRRW050.
						Transaction.commit();
					}
					else {
						msgResponse.setCode("WRRW050");
						ExceptionHandlerServer.addToLog(" no workOrders after replacement are created   ");
					}

				}

				msgError=ErrorMessages.getInstance().getMessage(msgResponse.getCode());
			}

		}

		catch(Exception e)
		{
			// Any exception undoes the whole transaction, including the size changes already
			// applied and the replacement work order. The error text is cut to 1000 characters.
			Transaction.rollback();
			returnCode="ERROR";
			if(e instanceof ABSWebServiceException) {
				msgResponse.setCode("ABS008");
				codeAdditional=((ABSWebServiceException)e).getAditionalErrorMessage();
			}
			msgError=ABSStringUtils.substr(e.getMessage(),1000);

		}
		finally
		{
			try {
				// A non-empty code means some step failed, even when no exception was thrown. The
				// outcome becomes ERROR with the mapped message plus any additional text from an
				// ABSWebServiceException.
				if(msgResponse.getCode() != null && !"".equals(msgResponse.getCode())){
					returnCode="ERROR";

					msgError=ErrorMessages.getInstance().getMessage(msgResponse.getCode()) + codeAdditional ;
				}

				if(wearerEmployment!=null) {
					try {

						ArrayList winvList = null;
						if(replren != null) {
							winvList = replren.getGeneratedWearerInvByReplacement();
						}
							// winvList stays null when processing never reached the replacement
							// step. The log data is still built from whatever result exists.
							response = ProcessProducSizeChange.convertProductSizeToXML(winvList,workOrder);
					}
					catch (IOException ex1) {
						ExceptionHandlerServer.handleWithLogOnly(ex1, "Error when creating data field of WebServiceLog!");
					}

				}
				else {response = msgRequest;}

				msgResponse.setMessageID(messageID);
				msgResponse.setResponseCode(returnCode);
				msgResponse.setMessage(msgError);

				if(createWebServiceLog)
				{
					//when a webservice has been already processed on success we answer with return Code OK and Message Record already processed
					if(returnCode.indexOf("OK - Record already processed")>=0)
					{
						msgResponse.setResponseCode("OK");
						msgResponse.setMessage("Record already processed");
						logger.debug("InterfaceBOSWebSrvWearer.prodSizeChange " + messageID + "Record already processed");
					}
					else
						isProcessedWebServiceLog(messageID,"Update",function,application,customer,webUser,returnCode,msgResponse.getCode(),msgError,response,null, null);
				}
			}

            catch (Exception ex1)
            {
            	ExceptionHandlerServer.handle(ex1);
            }
		}


	   	return response;

    }

}
