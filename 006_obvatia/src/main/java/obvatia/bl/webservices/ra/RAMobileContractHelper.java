package obvatia.bl.webservices.ra;

/**
 * Codes the Route Assistant uses for the insurance components of contract products.
 */
public final class RAMobileContractHelper {

	private RAMobileContractHelper() {
	}

	/**
	 * The code of a budget protection price component: garment maintenance (1), set-up (2), loss (3),
	 * repair (4) and extra (6) protection, and linen material maintenance (0) and loss (7) protection;
	 * an empty code for any other component.
	 */
	public static String getInsuranceTypeCodeForBudgetProtection(int priceComponent) {
		// Price component 5 has no code and falls through to the default like any unknown value.
		// The result is an empty string, never null.
		switch (priceComponent) {
		case 0:
			return "MMP";
		case 1:
			return "GMP";
		case 2:
			return "GSP";
		case 3:
			return "GLP";
		case 4:
			return "GRP";
		case 6:
			return "GEP";
		case 7:
			return "MLP";
		default:
			return "";
		}
	}

	/**
	 * The ImageCare option of a contract product (the sum of its repair 1, loss 2 and maintenance 4
	 * coverage) as the device shows it.
	 */
	public static String getInsuranceTypeCodeForImageCare(int imageCare) {
		// The sum goes out as its decimal digits. Repair plus maintenance (1 + 4) gives "5", and
		// all three (1 + 2 + 4) gives "7".
		return String.valueOf(imageCare);
	}
}
