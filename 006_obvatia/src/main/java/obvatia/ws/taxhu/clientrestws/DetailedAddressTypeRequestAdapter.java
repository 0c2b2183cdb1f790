/*
 * Turns a customer Address into a DetailedAddressType for the tax request by copying its fields
 * one to one. It also derives the public place category from the street name. To do that, it folds
 * the street to plain ASCII and looks for keyword substrings.
 */
package obvatia.ws.taxhu.clientrestws;

import obvatia.bl.customer.Address;
import obvatia.dto.ws.taxhu.DTOManageInvoiceRequest;
import obvatia.ws.taxhu.types.DetailedAddressType;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class DetailedAddressTypeRequestAdapter<T extends DTOManageInvoiceRequest> implements ITaxHuAdapter {
	
	
private static final String UTCA = "utca";
private static final String UT = "ut.";
private static final String UT1 = "ut";
private static final String U = "u ";
private static final String U1 = "u.";
private static final String KORUT = "korut";
private static final String KRT = "krt";

 /**
  * convert fills and returns this one instance, so calling convert twice on the same adapter
  * returns the same object.
  */
 DetailedAddressType detailedAddressType = new DetailedAddressType();
 private Address inAddress;
 
	public DetailedAddressTypeRequestAdapter(Address inAddress) {
		this.inAddress=inAddress;
	}
	

	

	@SuppressWarnings("unchecked")
	@Override
	public <T> T convert() throws Exception {
		// A null address yields null rather than an empty address object.
		if (inAddress==null) return null;
		// The country code is taken from the address state field.
		detailedAddressType.setCountryCode(inAddress.getState());
		detailedAddressType.setPostalCode(inAddress.getZipCode());
		detailedAddressType.setCity(inAddress.getCity());
		detailedAddressType.setStreetName(inAddress.getStreet());
		detailedAddressType.setNumber(inAddress.getHouseNrExt());
		detailedAddressType.setRegion(inAddress.getCounty());
		detailedAddressType.setPublicPlaceCategory(computePublicPlaceCategory(inAddress.getStreet()));
	
		return (T) detailedAddressType;
	}

	private boolean hasKey(String key, List<String> keywords){
		// Case-sensitive substring test that is true as soon as any keyword occurs anywhere in
		// key.
		return keywords.stream().filter(k->key.contains(k)).collect(Collectors.toList()).size()>0;
	}
	
	private String convertAddressToASCII(String address) {
		// NFD splits each accented letter into its base letter plus a combining mark, and the
		// regex drops the marks, so "körút" becomes "korut".
		return  Normalizer.normalize(address, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
	}
	
	private String computePublicPlaceCategory(String street) {
		// This group is checked before the utca group because "korut" itself contains "ut" and
		// would otherwise be classed there.
		List<String> keyWords = Arrays.asList(new String[] {KORUT, KRT});
		if (street !=null && hasKey(convertAddressToASCII(street), keyWords)) return "k\u00F6r\u00FAt";
		keyWords = Arrays.asList(new String[] {UTCA,UT,UT1,U,U1});
		if (street !=null && hasKey(convertAddressToASCII(street), keyWords)) return UTCA;
		// A null street, or one matching no keyword, gives ".".
		return ".";
	}

}
