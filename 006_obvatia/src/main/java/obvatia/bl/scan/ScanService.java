package obvatia.bl.scan;

import obvatia.bl.GenericService;

import org.springframework.stereotype.Service;

@Service
public class ScanService extends GenericService {
}
