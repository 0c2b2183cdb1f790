package obvatia.bl.delivery;

import org.springframework.stereotype.Service;

@Service
public class StopProcessor {
}
