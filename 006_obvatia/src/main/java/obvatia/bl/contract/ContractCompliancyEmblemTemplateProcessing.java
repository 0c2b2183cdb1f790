package obvatia.bl.contract;

import org.springframework.stereotype.Service;

@Service
public class ContractCompliancyEmblemTemplateProcessing {
}
