/*
 * Extends the general request with a list of transactions that only Jackson fills, through the
 * field; without that input the list stays null.
 */
package obvatia.dto.ra.request;

import obvatia.dto.ra.TransactionDTO;
import java.util.List;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class UploadRequestDTO extends RAGeneralRequestDTO implements Serializable {

	private List<TransactionDTO> transList;

	public List<TransactionDTO> getTransList() {
		return transList;
	}
}
