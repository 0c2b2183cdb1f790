package obvatia.bl.scan;

import obvatia.bl.GenericService;

import org.springframework.stereotype.Service;

@Service
public class ReturnToStockService extends GenericService {
}
