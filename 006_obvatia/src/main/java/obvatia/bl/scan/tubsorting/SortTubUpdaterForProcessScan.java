package obvatia.bl.scan.tubsorting;

import org.springframework.stereotype.Service;

@Service
public class SortTubUpdaterForProcessScan {
}
