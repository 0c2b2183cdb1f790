/*
 * Holds the lost-and-found history list for one response. The getter returns the same list
 * reference the setter stored, so edits made through it change the response.
 */
package obvatia.dto.mua.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class LostItemsHistoryPerWearerResponseDTO implements Serializable {
	private List<LostItemHistoryDTO> lostAndFoundItems;

	public List<LostItemHistoryDTO> getLostAndFoundItems() {
		return lostAndFoundItems;
	}

	public void setLostAndFoundItems(List<LostItemHistoryDTO> lostAndFoundItems) {
		this.lostAndFoundItems = lostAndFoundItems;
	}
}
