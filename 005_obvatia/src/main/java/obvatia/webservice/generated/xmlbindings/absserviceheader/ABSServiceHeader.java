package obvatia.webservice.generated.xmlbindings.absserviceheader;

import obvatia.bl.scan.TransactionType;

public class ABSServiceHeader {

	private TransactionType transactionType;

	public TransactionType getTransactionType() {
		return transactionType;
	}
}
