package obvatia.bl.delivery;

import obvatia.bl.scan.IScheduledProcessProcessor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ProcessGenerateWeighingTickets implements IScheduledProcessProcessor {
}
