package obvatia.dal.scan;

public class RagInBatchParameter {
}
