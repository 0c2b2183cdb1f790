package obvatia.bl.contract;

public class ContractCompliancyHelper {

	public static class ContractPair {
	}

	public enum ComponentGroup {
		WF
	}

	public enum Entity {
	}
}
