package obvatia.bl.scan;

import org.springframework.stereotype.Service;

@Service
public class ReturnToStockAndReplacementAutomaticFlagsAttacher {
}
