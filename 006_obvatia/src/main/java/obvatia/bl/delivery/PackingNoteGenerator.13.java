package obvatia.bl.delivery;
import obvatia.bl.MethodObject;
import obvatia.bl.product.Product;
import java.util.ArrayList;
import java.util.Iterator;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PackingNoteGenerator implements MethodObject {

	private boolean hasUniqueItemServiceModule;
	private int ssLoadOptimizerRule;

	/**
	 * This method creates a new Packingnote that fits in the transport article.
	 * 
	 * @param packingNote   the packingnote
	 * @param basePartOnly  used to split in to base part and content part
	 * @return the new packingnote
	 */
	private PackingNote makePackingNote(PackingNote packingNote, boolean basePartOnly) {
		// The original note's lines are consumed: fully packed lines are removed from it, and
		// split lines keep only their remaining amounts, so repeated calls carve the source note
		// into successive notes.
		PackingNote newPackingNote = (PackingNote) packingNote.makeCopy();
		newPackingNote.setAllPackingNoteLines(new ArrayList<PackingNoteLine>());
		newPackingNote.setAllPNContainers(packingNote.getAllPNContainers());
		double totalFullFillPercentage = 0.0;
		Iterator<PackingNoteLine> packingNoteLineIterator = packingNote.getAllPackingNoteLines().iterator();
		boolean basePartFound = false;
		PackingNoteLine basePartAlternative = null;
		while(packingNoteLineIterator.hasNext()){
			PackingNoteLine packingNoteLine = packingNoteLineIterator.next();
			if (packingNoteLine.getProduct().getPackingProductType() == 1){
				basePartFound = true;
			} else {
				if (basePartOnly){
					if (basePartAlternative != null){
						// In base-part-only mode a non-base line is only packed when a held-back
						// alternative exists; the alternative is copied instead and is consumed
						// once.
						packingNoteLine = basePartAlternative;
						basePartAlternative = null;
					} else {
						// With no alternative held, the first non-base line ends the note here, so
						// the empty-note check at the end is skipped and an empty note can be
						// returned.
						return newPackingNote;
					}
				}
			}
			PackingNoteLine tempPackingNoteLine = (PackingNoteLine) packingNoteLine.makeCopy();
			tempPackingNoteLine.setVariationAmount(packingNoteLine.getVariationAmount());
			// Clears the source line, not the copy, before either is split.
			packingNoteLine.setHeavySoilQty(0);
			double volumeFactor = packingNoteLine.isIgnoreVolumeFactorFromTransportArticle() ? 1.0 : packingNote.getTransportArticle().getVolumeFactor();
			double maxVolumeForBase = volumeFactor * packingNote.getTransportArticle().getMaxFillPercentage() / 100d; 
			// Share of one cart this line needs, in percent: 30 units in bundles of 5 with
			// maxCartQty 4 and factor 1.0 gives 6/4*100 = 150. Base parts (type 1) are measured
			// against the reduced base volume.
			double fullFillPercentage = (((double)packingNoteLine.getToBeDeliveredAmount() / (double) packingNoteLine.getBundleQty()) * (double) 100)
					/ ((double) (packingNoteLine.getProduct().getMaxCartQty()) * (packingNoteLine.getProduct().getPackingProductType() == 1 ? maxVolumeForBase : volumeFactor));
			int maxFillPercentage = packingNote.getTransportArticle().getMaxFillPercentage();
			// Unlike fullFillPercentage, this multiplies by the whole percentage, not
			// percentage/100, so it is 100 times a per-cart count: maxCartQty 4, volumeFactor 1.0,
			// 80 percent gives 320.
			int maxFillAmount = (int) ((double) packingNoteLine.getProduct().getMaxCartQty() * volumeFactor * maxFillPercentage);
			if (maxFillAmount == 0 && (((double) packingNoteLine.getProduct().getMaxCartQty() * volumeFactor * maxFillPercentage) > 0)){
				maxFillAmount = 1;
			}
			// Throws ArithmeticException when maxFillAmount or the bundle quantity is 0;
			// maxFillAmount is only forced to at least 1 when the raw product is positive.
			int minNumPNs = packingNoteLine.getToBeDeliveredAmount() / (maxFillAmount * packingNoteLine.getBundleQty());
			if (basePartFound && packingNoteLine.getProduct().getPackingProductType() == 2){
				// Once the base part is done, the fill already used is rescaled to the transport
				// article's fill limit before content lines are added: 50 used at a limit of 80
				// becomes 40.
				totalFullFillPercentage = ((double) packingNote.getTransportArticle().getMaxFillPercentage() * totalFullFillPercentage / 100d);
				basePartFound = false;
			}
			boolean fullPackingFound = false;
			
			// Above 100 the line cannot fit in one cart, so only whole bundles filling the
			// remaining space are taken.
			if (fullFillPercentage > 100d){ //bulk item, try to fill the package as much as possible
				fullFillPercentage = 100d - totalFullFillPercentage;
				int numToBeDelivered = (int) ((packingNoteLine.getProduct().getMaxCartQty() * packingNoteLine.getBundleQty()) * fullFillPercentage * (packingNoteLine.getProduct().getPackingProductType() == 1 ? maxVolumeForBase : volumeFactor) / (double) 100);
				int numBundles = numToBeDelivered / packingNoteLine.getBundleQty();
				if (numBundles <= 0)
					continue;
				int fullPackingAmount = numBundles * packingNoteLine.getBundleQty();
				tempPackingNoteLine.setToBeDeliveredAmount(fullPackingAmount);
				fullPackingFound = numToBeDelivered == fullPackingAmount;
				if (!fullPackingFound && numToBeDelivered != 0){ // take rounding errors into account.
					// Rounding down to whole bundles lowers the fill in proportion: 25 percent for
					// 7 units packed as 6 becomes about 21.4.
					fullFillPercentage = fullFillPercentage * fullPackingAmount / (double) numToBeDelivered;
				}
			}
			if (fullFillPercentage > 0d && (fullFillPercentage + totalFullFillPercentage <= 100d)){
				
				if ((tempPackingNoteLine.getDeliveredAmount() > 0)){
					tempPackingNoteLine.setDeliveredAmount(tempPackingNoteLine.getToBeDeliveredAmount());
				}
				if (packingNoteLine.getDeliveredCogQty() > 0) {
					tempPackingNoteLine.setDeliveredCogQty(tempPackingNoteLine.getDeliveredAmount());
				}
				newPackingNote.getAllPackingNoteLines().add(tempPackingNoteLine);
				if (packingNoteLine.getToBeDeliveredAmount() <= tempPackingNoteLine.getToBeDeliveredAmount()){ 
					//the rest of the packingNoteLine fits into this packingnote
					
					if (tempPackingNoteLine.getToBeDeliveredAmount() <= packingNoteLine.getVariationAmount() + tempPackingNoteLine.getStandardAmount()){
						tempPackingNoteLine.setVariationAmount(tempPackingNoteLine.getToBeDeliveredAmount() - tempPackingNoteLine.getStandardAmount());
					} else { // this should be the last part of the variation
						tempPackingNoteLine.setVariationAmount(packingNoteLine.getVariationAmount());
					}
					
					// Removing through the iterator is the only safe way to drop the line while
					// iterating over the list.
					packingNoteLineIterator.remove();
				} else {

					int standardAmount = packingNoteLine.getStandardAmount();
					if (standardAmount > 0){
						if (tempPackingNoteLine.getToBeDeliveredAmount() <= standardAmount){ // would fit in standard part
							tempPackingNoteLine.setStandardAmount(tempPackingNoteLine.getToBeDeliveredAmount());
							standardAmount = standardAmount - tempPackingNoteLine.getStandardAmount();
						} else { // is bigger than standard part
							tempPackingNoteLine.setStandardAmount(standardAmount);
								packingNoteLine.setStandardAmount(0);
							standardAmount = 0;
						}
					} else {
						tempPackingNoteLine.setStandardAmount(0);
					}
					if (tempPackingNoteLine.getToBeDeliveredAmount() <= packingNoteLine.getVariationAmount() + tempPackingNoteLine.getStandardAmount()){
						tempPackingNoteLine.setVariationAmount(tempPackingNoteLine.getToBeDeliveredAmount() - tempPackingNoteLine.getStandardAmount());
					} else { // this should be the last part of the variation
						tempPackingNoteLine.setVariationAmount(packingNoteLine.getVariationAmount());
					}
					// The source line keeps the remainder so the next note continues from it.
					packingNoteLine.setToBeDeliveredAmount(packingNoteLine.getToBeDeliveredAmount() - tempPackingNoteLine.getToBeDeliveredAmount());
					packingNoteLine.setVariationAmount(packingNoteLine.getVariationAmount() - tempPackingNoteLine.getVariationAmount());
					packingNoteLine.setStandardAmount(standardAmount);
				}
				totalFullFillPercentage = totalFullFillPercentage + fullFillPercentage;
				// Exact equality; a floating total just below 100 lets the loop keep adding lines.
				if (totalFullFillPercentage == 100d) return newPackingNote;
			} else if (fullFillPercentage > 0d && (fullFillPercentage + totalFullFillPercentage > 100d)){ //packingNoteLine is too big to fit into the transport article
				fullFillPercentage = 100d - totalFullFillPercentage;
				int numToBeDelivered = (int) ((packingNoteLine.getProduct().getMaxCartQty() * packingNoteLine.getBundleQty()) * fullFillPercentage * (packingNoteLine.getProduct().getPackingProductType() == 1 ? maxVolumeForBase : volumeFactor) / (double) 100);
				
				
				// A line that would have to be split is held back as a base-part alternative while
				// it needs less than one full note and either rule 0 applies or more lines follow;
				// it is then used in place of the next non-base line when basePartOnly is set.
				if (numToBeDelivered < packingNoteLine.getToBeDeliveredAmount() && minNumPNs == 0 && (ssLoadOptimizerRule == 0 || packingNoteLineIterator.hasNext())){
					basePartAlternative = packingNoteLine;
					continue; // keep this packingNoteLine as basepart alternative
				}
				int numBundles = numToBeDelivered / packingNoteLine.getBundleQty();
				if (numBundles <= 0)
					continue;
				int fullPackingAmount = numBundles * packingNoteLine.getBundleQty();
				tempPackingNoteLine.setToBeDeliveredAmount(fullPackingAmount);
				fullPackingFound = numToBeDelivered == fullPackingAmount;
				if ((tempPackingNoteLine.getDeliveredAmount() > 0)){
					tempPackingNoteLine.setDeliveredAmount(tempPackingNoteLine.getToBeDeliveredAmount());
				}
				if (packingNoteLine.getDeliveredCogQty() > 0) {
					tempPackingNoteLine.setDeliveredCogQty(tempPackingNoteLine.getDeliveredAmount());
				}
				newPackingNote.getAllPackingNoteLines().add(tempPackingNoteLine);
				if (packingNoteLine.getToBeDeliveredAmount() <= tempPackingNoteLine.getToBeDeliveredAmount()){ 
					//the rest of the packingNoteLine fits into this packingnote
					
					if (tempPackingNoteLine.getToBeDeliveredAmount() <= packingNoteLine.getVariationAmount() + tempPackingNoteLine.getStandardAmount()){
						tempPackingNoteLine.setVariationAmount(tempPackingNoteLine.getToBeDeliveredAmount() - tempPackingNoteLine.getStandardAmount());
					} else { // this should be the last part of the variation
						tempPackingNoteLine.setVariationAmount(packingNoteLine.getVariationAmount());
					}
					
					packingNoteLineIterator.remove();
				} else {

					int standardAmount = packingNoteLine.getStandardAmount();
					if (standardAmount > 0){
						if (tempPackingNoteLine.getToBeDeliveredAmount() <= standardAmount){ // would fit in standard part
							standardAmount = standardAmount - tempPackingNoteLine.getToBeDeliveredAmount();
							
							// A negative variation on the copy reduces the standard part taken
							// here.
							tempPackingNoteLine.setStandardAmount(tempPackingNoteLine.getToBeDeliveredAmount() + (tempPackingNoteLine.getVariationAmount() < 0 ? tempPackingNoteLine.getVariationAmount() : 0));
						} else { // is bigger than standard part
							tempPackingNoteLine.setStandardAmount(standardAmount);
							packingNoteLine.setStandardAmount(0);
							standardAmount = 0; 
						}
					} else {
						tempPackingNoteLine.setStandardAmount(0);
					}
					if (tempPackingNoteLine.getToBeDeliveredAmount() <= packingNoteLine.getVariationAmount() + tempPackingNoteLine.getStandardAmount()){
						tempPackingNoteLine.setVariationAmount(tempPackingNoteLine.getToBeDeliveredAmount() - tempPackingNoteLine.getStandardAmount());
					} else { // this should be the last part of the variation
						tempPackingNoteLine.setVariationAmount(packingNoteLine.getVariationAmount());
					}
					
					packingNoteLine.setToBeDeliveredAmount(packingNoteLine.getToBeDeliveredAmount() - tempPackingNoteLine.getToBeDeliveredAmount());
					packingNoteLine.setVariationAmount(packingNoteLine.getVariationAmount() - tempPackingNoteLine.getVariationAmount());
					packingNoteLine.setStandardAmount(standardAmount);
				}
				// The copy takes at most its own delivered amount of the excess-exclusive
				// quantity; the rest stays on the source line.
				tempPackingNoteLine.setDeliveredExclExcessQty(packingNoteLine.getDeliveredExclExcessQty() > tempPackingNoteLine.getToBeDeliveredAmount() ? tempPackingNoteLine.getToBeDeliveredAmount() : packingNoteLine.getDeliveredExclExcessQty());
				packingNoteLine.setDeliveredExclExcessQty(packingNoteLine.getDeliveredExclExcessQty() - tempPackingNoteLine.getDeliveredExclExcessQty());
				
				// A split without rounding loss means the note is full; otherwise only the rounded
				// share is counted.
				if (fullPackingFound || numToBeDelivered == 0){
					totalFullFillPercentage = 100d;
				} else {
					totalFullFillPercentage = totalFullFillPercentage + fullFillPercentage * fullPackingAmount / (double) numToBeDelivered;
				}
				if (totalFullFillPercentage == 100d) return newPackingNote;
			}
		}
		// null signals that nothing fit, so callers must not treat it as an empty note.
		if (newPackingNote.getAllPackingNoteLines().isEmpty()){
			return null;
		}

		return newPackingNote;

	}
	
	/**
	 * Determines the last packingnote that holds a packingNoteLine compatible with the deliveryvariations,
	 * or the first packingnote if none matches.
	 * 
	 * @param deliveryVariations the deliveryvariations
	 * @param packingNotes the packingnotes
	 * @return the matching packingnote, or null if there are no packingnotes
	 */
	private PackingNote getMatchingPackingNote(DeliveryVariations deliveryVariations, ArrayList<PackingNote> packingNotes){

		if (packingNotes.isEmpty()){
			return null;
		}
		// Falls back to the first note when no line matches; later matches overwrite earlier ones,
		// so the last match wins.
		PackingNote packingNote = packingNotes.get(0);
		for (PackingNote pn : packingNotes){
			for (PackingNoteLine pnl : pn.getAllPackingNoteLines()){
				if (isSameDVAndPNLProductSizeFM(deliveryVariations, pnl)){
					packingNote = pn;
				}
			}
		}
		return packingNote;
	}

	/**
	 * Determines the packingNoteLine in the packingNotes that is compatible with the deliveryVariations
	 * and is the last one in the list.
	 * @param dv the DeliveryVariations
	 * @param packingNotes the PackingNotes
	 * @return the PackingNoteLine that is compatible with the deliveryVariations
	 */
	private PackingNoteLine getMatchingPackingNoteLine(DeliveryVariations dv, ArrayList<PackingNote> packingNotes) {
		if (packingNotes == null || packingNotes.isEmpty()){
			return null;
		}
		PackingNoteLine packingNoteLine = null;
		for (PackingNote pn : packingNotes){
			// Notes without lines are skipped; null is returned if no line in any note matches.
			if (pn.getAllPackingNoteLines() == null) continue;
			if (pn.getAllPackingNoteLines().isEmpty()) continue;
			for (PackingNoteLine pnl : pn.getAllPackingNoteLines()){
				if (isSameDVAndPNLProductSizeFM(dv, pnl)){
					packingNoteLine = pnl;
				}
			}
		}
		return packingNoteLine;
	}

	/**
	 * This method returns true if the unique itemservice module is present
	 * and the type of the product's unique itemservice is 1 or 2
	 * @param product the product to check
	 * @return true if the product is a unique itemcabinet or content, false otherwise
	 */
	private boolean isUniqueItemCabinetOrContent(Product product) {
		// Always false unless the module flag is set, whatever the product's service type.
		return hasUniqueItemServiceModule && product != null && product.getUniqueItemService() != null && (product.getUniqueItemService().getType() == 1 || product.getUniqueItemService().getType() == 2);
	}
	
}
