package obvatia.dal.garment.rentbm1cpwmax;

import org.springframework.stereotype.Service;

@Service
public class SQWearerInventoryProcessing {
}
