/*
 * Holds the header of a service message (transaction type, message ID, function and application),
 * readable only through getters since the class declares no setters.
 */
package obvatia.webservice.generated.xmlbindings.absserviceheader;

import obvatia.bl.scan.TransactionType;

public class ABSServiceHeader {

	private TransactionType transactionType;
	private String messageID;
	private String function;
	private String application;

	public TransactionType getTransactionType() {
		return transactionType;
	}

	public String getMessageID() {
		return messageID;
	}

	public String getFunction() {
		return function;
	}

	public String getApplication() {
		return application;
	}
}
