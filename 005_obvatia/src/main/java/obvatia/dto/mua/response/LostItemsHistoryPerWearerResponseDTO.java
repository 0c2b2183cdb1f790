package obvatia.dto.mua.response;

import java.io.Serializable;

public class LostItemsHistoryPerWearerResponseDTO implements Serializable {

}
