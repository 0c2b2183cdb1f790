package obvatia.bl.delivery;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class IssueNonUniqueSalesItemsJob {
}
