package obvatia.bl.webservices.rest;

import obvatia.bl.PersistentObject;
import java.util.function.Function;
import obvatia.bl.customer.Customer;
import obvatia.bl.message.Message;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.webservice.WebServiceProcess;

public class RestWebServiceLog extends PersistentObject {

	private Function function;
	private String returnCode;
	private String code;
	private String application;
	private long messageID;
	private WebServiceProcess webServiceProcess;
	private Message message;
	private TransactionType transactionType;
	private Customer customer;

	public RestWebServiceLog() {
		this(-1);
	}

	public RestWebServiceLog(long id) {
		super(id);
	}

	public void setFunction(Function function) {
		this.function = function;
	}

	public void setReturnCode(String returnCode) {
		this.returnCode = returnCode;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public void setMessageID(long messageID) {
		this.messageID = messageID;
	}

	public void setWebServiceProcess(WebServiceProcess webServiceProcess) {
		this.webServiceProcess = webServiceProcess;
	}

	public void setMessage(Message message) {
		this.message = message;
	}

	public void setTransactionType(TransactionType transactionType) {
		this.transactionType = transactionType;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}
}
