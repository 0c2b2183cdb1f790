package obvatia.bl.customer;

/**
 * Short names of the companies running the application, compared with the company short name of
 * the database settings to switch company-specific behaviour.
 */
public enum CustomerCode {
	AMM, ANG, AUS, BDE, BNL, CBD, CLO, CLU, CUS, ECL, ELI, EUP, EUT, HPL, HUE, JSG, LAV, LLG, LSS, LST, LTS, NAF,
	PCO, PED, POS, SGS, SHL, SMG, SWL, TLK, UND, UNF, URM, VEN, WMU;

	/**
	 * Returns the constant's own name, so renaming a constant changes the code it is matched
	 * against.
	 */
	public String getCode() {
		return name();
	}
}
