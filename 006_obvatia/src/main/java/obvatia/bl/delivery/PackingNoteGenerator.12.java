package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PackingNoteGenerator implements MethodObject {

    /*
     * Splits a packing note into load-optimised notes, one set per packing group,
     * filling carts up to the transport article's maximum fill percentage.
     * Packing product type 1 marks a base product.
     */
    private ArrayList splitPackingNotesToCarts(PackingNote packNote) {
        ArrayList<PackingNote> packNotes = new ArrayList<PackingNote>();
        int loadSequenceNr = 1;
        // This note is built before the lines are sorted and split, and it is appended last when
        // it is not null.
        PackingNote pn0 = makePackingNoteNotonCart(packNote);
        double maxFillPerc = packNote.getTransportArticle().getMaxFillPercentage() / 100.0;
        Collections.sort(packNote.getAllPackingNoteLines(), new MyLoadOptimizerComparator());
        Iterator it = packNote.getAllPackingNoteLines().iterator();
        int packGroup = -1;
        PackingNote packNoteTemp = null;
        ArrayList<PackingNote> packingNotesPerGroup = new ArrayList<PackingNote>();
        while (it.hasNext()) {
            PackingNoteLine pnl = (PackingNoteLine) it.next();
            // Previous rejected and shortage charges are cleared on every line before splitting,
            // so no copy inherits them.
            pnl.setNoChargePrevRejected(0);
            pnl.setNoChargePrevShortage(0);
            // The group is sorted first, so each change of packing group starts a new copy of the
            // note; lines of one group must be contiguous for this to hold.
            if (pnl.getProduct().getPackingGroup() != packGroup) {
                packNoteTemp = (PackingNote) packNote.makeCopy();
                packGroup = pnl.getProduct().getPackingGroup();
                packingNotesPerGroup.add(packNoteTemp);
            }
            packNoteTemp.addPackingNoteLine(pnl);
        }
        for (int j = 0; j < packingNotesPerGroup.size(); j++) {
            ArrayList<PackingNote> packNotesGroup = new ArrayList<PackingNote>();
            PackingNote packNoteGroup = packingNotesPerGroup.get(j);
            // Splits eerst route
            it = packNoteGroup.getAllPackingNoteLines().iterator();
            boolean hasBaseProduct = false;
            while (it.hasNext()) {
                PackingNoteLine pnl = (PackingNoteLine) it.next();
                if (!hasBaseProduct && pnl.getProduct().getPackingProductType() == 1) {
                    hasBaseProduct = true;
                }
                // The group is sorted by MyLoadOptimizerComparator, so after the first type 2 line
                // that follows a base product, the remaining lines are left for the passes below.
                if (pnl.getProduct().getPackingProductType() == 2 && hasBaseProduct) {
                    break;
                }

                double volumeFactor = pnl.isIgnoreVolumeFactorFromTransportArticle() ? 1 :
                        packNoteGroup.getTransportArticle().getVolumeFactor();
                // The fill percentage caps a line only once a type 1 line has been seen in this
                // group. Example: maxCartQty 10, volume factor 1.0, fill 80 gives 8 bundles per
                // cart.
                double aux = pnl.getProduct().getMaxCartQty() * volumeFactor * (hasBaseProduct ? maxFillPerc : 1);
                int maxFillQty = (int) aux;
                // A positive capacity that truncates to zero is raised to one so every cart still
                // takes at least one bundle.
                if (maxFillQty == 0 && aux > 0) {
                    maxFillQty = 1;
                }
                // Full carts come from the integer quotient, and the remainder stays on the
                // original line. Example: 25 to deliver, 8 per cart, bundle 1 gives 3 notes with 1
                // left over.
                int noOfNotes = pnl.getToBeDeliveredAmount() / (maxFillQty * pnl.getBundleQty());
                int restToBeDelivered = pnl.getToBeDeliveredAmount() % (maxFillQty * pnl.getBundleQty());

                int stdQty = pnl.getStandardAmount();
                int updateRentQtyOrg = pnl.getUpdateRentQty();
                int variationAmount = pnl.getVariationAmount();
                for (int i = 0; i < noOfNotes; ++i) {
                    PackingNote pn = (PackingNote) packNoteGroup.makeCopy();
                    pn.setAllPackingNoteLines(new ArrayList());
                    pn.setAllPNContainers(packNote.getAllPNContainers());
                    PackingNoteLine pnl1 = (PackingNoteLine) pnl.makeCopy();
                    pnl1.setToBeDeliveredAmount(maxFillQty * pnl.getBundleQty());
                    // Delivered-excluding-excess and sold quantities move to the copy up to its
                    // size, and the original keeps the remainder, so their sums are preserved.
                    pnl1.setDeliveredExclExcessQty(pnl.getDeliveredExclExcessQty() > pnl1.getToBeDeliveredAmount() ? pnl1.getToBeDeliveredAmount() : pnl.getDeliveredExclExcessQty());
                    pnl.setDeliveredExclExcessQty(pnl.getDeliveredExclExcessQty() - pnl1.getDeliveredExclExcessQty());
                    pnl1.setQtySold(pnl.getQtySold() > pnl1.getToBeDeliveredAmount() ? pnl1.getToBeDeliveredAmount() : pnl.getQtySold());
                    pnl.setQtySold(pnl.getQtySold() - pnl1.getQtySold());

                    // Heavy soil moves entirely onto the first copy. Replacement quantities are
                    // cleared on the original, so they go with that copy too.
                    pnl1.setHeavySoilQty(pnl.getHeavySoilQty());
                    pnl.setHeavySoilQty(0);
                    pnl.setReplacementQty(0);
                    pnl.setReplacementLossQty(0);
                    if (pnl1.getDeliveredAmount() > 0) {
                        pnl1.setDeliveredAmount(maxFillQty * pnl.getBundleQty());
                    }
                    if (pnl1.getDeliveredCogQty() > 0) {
                        pnl1.setDeliveredCogQty(pnl1.getDeliveredAmount());
                    }
                    // Standard quantity is allocated before variation, and each cart takes what it
                    // can until the running total is used up.
                    if (stdQty > 0) {
                        if (pnl1.getToBeDeliveredAmount() <= stdQty) {
                            pnl1.setStandardAmount(pnl1.getToBeDeliveredAmount());
                            stdQty -= pnl1.getStandardAmount();
                        } else {
                            pnl1.setStandardAmount(stdQty);
                            stdQty = 0;
                        }
                    } else {
                        pnl1.setStandardAmount(0);
                    }
                    // Variation only fills the part of the cart that standard quantity left free.
                    if (variationAmount > 0 && pnl1.getStandardAmount() < pnl1.getToBeDeliveredAmount()) {
                        if (pnl1.getToBeDeliveredAmount() <= variationAmount + pnl1.getStandardAmount()) {
                            pnl1.setVariationAmount(pnl1.getToBeDeliveredAmount() - pnl1.getStandardAmount());
                            variationAmount -= pnl1.getVariationAmount();
                        } else {
                            pnl1.setVariationAmount(variationAmount);
                            variationAmount = 0;
                        }
                    } else {
                        pnl1.setVariationAmount(0);
                    }

                    // Every cart except the last takes no more rent-update quantity than its
                    // variation amount. The last cart, when nothing is left over, also absorbs the
                    // unassigned standard, variation and rent quantities.
                    if (i < noOfNotes - 1) {
                        pnl1.setUpdateRentQty(Math.min(pnl1.getVariationAmount(), updateRentQtyOrg));
                    } else if (restToBeDelivered > 0) {
                        pnl1.setUpdateRentQty(Math.min(pnl1.getVariationAmount(), updateRentQtyOrg));
                    } else {
                        pnl1.setUpdateRentQty(updateRentQtyOrg);
                        pnl1.setStandardAmount(pnl1.getStandardAmount() + stdQty);
                        pnl1.setVariationAmount(pnl1.getVariationAmount() + variationAmount);
                    }
                    if (updateRentQtyOrg > pnl1.getUpdateRentQty()) {
                        updateRentQtyOrg -= pnl1.getUpdateRentQty();
                    } else {
                        updateRentQtyOrg = 0;
                    }

                    pnl1.setStockCountQty(0);
                    pnl1.setNormStockLevel(0);
                    pnl1.setPrevDeliveredQty(0);
                    pnl1.setPrevStandardQty(0);
                    if (pnl1.getToBeDeliveredAmount() != 0) {
                        pn.getAllPackingNoteLines().add(pnl1);
                    }
                    // Notes are marked for the load optimiser report only when the customer has
                    // that flag set to 1.
                    if (pn.getCustomer().getPrintLoadOptimizerDocument() == 1) {
                        pn.setPackingNoteReportType((short) 1);
                    }
                    // Load sequence numbers run across all groups in creation order. The note for
                    // goods not on a cart always gets the last number.
                    pn.setLoadSequenceNr(loadSequenceNr++);
                    if (pn.getAllPackingNoteLines() != null && !pn.getAllPackingNoteLines().isEmpty()) {
                        packNotesGroup.add(pn);
                    }
                }
                // The original line keeps only the rest. It is removed through the iterator once
                // empty, which is the only removal that is valid during iteration.
                pnl.setToBeDeliveredAmount(restToBeDelivered);
                pnl.setStandardAmount(stdQty);
                pnl.setVariationAmount(variationAmount);
                pnl.setUpdateRentQty(updateRentQtyOrg);
                // Lines left here carry over into the sequencing pass.
                if (pnl.getToBeDeliveredAmount() == 0) {
                    it.remove();
                }
            }

            // Optimaliseer route
            Collections.sort(packNoteGroup.getAllPackingNoteLines(), new MySequenceComparator(packNoteGroup));
            // makePackingNote builds notes from the front of the sorted list. The loop stops at
            // the first type 2 line so those lines can first be fitted into the free space of the
            // existing notes.
            while (!packNoteGroup.getAllPackingNoteLines().isEmpty()) {
                PackingNoteLine pnl = (PackingNoteLine) packNoteGroup.getAllPackingNoteLines().get(0);
                if (pnl.getProduct().getPackingProductType() == 2) {
                    break;
                }
                PackingNote pn = (PackingNote) makePackingNote(packNoteGroup, true);
                if (pn != null) {
                    if (pn.getCustomer().getPrintLoadOptimizerDocument() == 1) {
                        pn.setPackingNoteReportType((short) 1);
                    }
                    pn.setLoadSequenceNr(loadSequenceNr++);
                    packNotesGroup.add(pn);
                }
            }
            Iterator<PackingNoteLine> itRest = packNoteGroup.getAllPackingNoteLines().iterator();
            // The reversal makes the leftover pass below visit the most recently built notes
            // first; the reversal at 251 restores build order before further notes are appended.
            Collections.reverse(packNotesGroup);
            while (itRest.hasNext()) {
                PackingNoteLine pnl = itRest.next();
                int stdQty = pnl.getStandardAmount();
                int variationAmount = pnl.getVariationAmount();
                Iterator<PackingNote> itNotes = packNotesGroup.iterator();
                // Existing notes are filled until this line runs out. Lines still nonzero
                // afterwards are turned into new notes by the final loop.
                while (itNotes.hasNext() && pnl.getToBeDeliveredAmount() > 0) {
                    PackingNote pnn = itNotes.next();
                    int newPerc = 0;
                    int percBase = 0;
                    int percSupp = 0;
                    for (PackingNoteLine noteLine : pnn.getAllPackingNoteLines()) {
                        double volumeFactor = noteLine.isIgnoreVolumeFactorFromTransportArticle() ? 1 :
                                pnn.getTransportArticle().getVolumeFactor();
                        double fillPerc = volumeFactor * pnn.getTransportArticle().getMaxFillPercentage() / 100;
                        if (noteLine.getProduct().getPackingProductType() == 1) {
                            // Base lines are measured against the capped capacity, so a note
                            // holding exactly maxCartQty * fillPerc bundles of one base product
                            // counts as 100.
                            percBase += (int) Math.round(((double) noteLine.getToBeDeliveredAmount() / noteLine.getBundleQty()) * 100 / (noteLine.getProduct().getMaxCartQty() * fillPerc));
                        } else {
                            // Supplementary lines are measured against full capacity without the
                            // fill percentage, matching how they are sized in the first pass.
                            percSupp += (int) Math.round(((double) noteLine.getToBeDeliveredAmount() / noteLine.getBundleQty()) * 100 / (noteLine.getProduct().getMaxCartQty() * volumeFactor));
                        }
                    }
                    if (pnl.getProduct().getPackingProductType() == 2) {
                        // For a type 2 line, the base share is rescaled from the fill-percentage
                        // scale back to full cart capacity before supplementary shares are
                        // subtracted. Example: max fill 80, percBase 50, percSupp 10 gives 100 -
                        // 40 - 10 = 50.
                        newPerc = 100 - (int) Math.round((double) pnn.getTransportArticle().getMaxFillPercentage() * percBase / 100.0) - percSupp;
                    } else {
                        newPerc = 100 - percBase;
                    }
                    if (newPerc > 0) {
                        double volumeFactor = pnl.isIgnoreVolumeFactorFromTransportArticle() ? 1 :
                                packNoteGroup.getTransportArticle().getVolumeFactor();
                        // Free space is converted to whole bundles and cut down to what is still
                        // to be delivered.
                        int maxFillQty = (int) (pnl.getProduct().getMaxCartQty() * volumeFactor * newPerc / 100);
                        PackingNoteLine pnl2 = (PackingNoteLine) pnl.makeCopy();
                        pnl2.setHeavySoilQty(pnl.getHeavySoilQty());
                        pnl.setHeavySoilQty(0);
                        if (maxFillQty * pnl.getBundleQty() > pnl.getToBeDeliveredAmount()) {
                            maxFillQty = pnl.getToBeDeliveredAmount() / pnl.getBundleQty();
                        }
                        pnl2.setToBeDeliveredAmount(maxFillQty * pnl.getBundleQty());
                        pnl2.setDeliveredExclExcessQty(pnl.getDeliveredExclExcessQty() > pnl2.getToBeDeliveredAmount() ? pnl2.getToBeDeliveredAmount() : pnl.getDeliveredExclExcessQty());
                        pnl.setDeliveredExclExcessQty(pnl.getDeliveredExclExcessQty() - pnl2.getDeliveredExclExcessQty());
                        pnl2.setQtySold(pnl.getQtySold() > pnl2.getToBeDeliveredAmount() ? pnl2.getToBeDeliveredAmount() : pnl.getQtySold());
                        pnl.setQtySold(pnl.getQtySold() - pnl2.getQtySold());
                        if (pnl2.getDeliveredAmount() > 0) {
                            pnl2.setDeliveredAmount(maxFillQty * pnl.getBundleQty());
                        }
                        if (pnl2.getDeliveredCogQty() > 0) {
                            pnl2.setDeliveredCogQty(pnl2.getDeliveredAmount());
                        }
                        if (stdQty > 0) {
                            if (pnl2.getToBeDeliveredAmount() <= stdQty) {
                                pnl2.setStandardAmount(pnl2.getToBeDeliveredAmount());
                                stdQty -= pnl2.getStandardAmount();
                            } else {
                                pnl2.setStandardAmount(stdQty);
                                stdQty = 0;
                            }
                        } else {
                            pnl2.setStandardAmount(0);
                        }
                        if (variationAmount > 0 && pnl2.getStandardAmount() < pnl2.getToBeDeliveredAmount()) {
                            if (pnl2.getToBeDeliveredAmount() <= variationAmount + pnl2.getStandardAmount()) {
                                pnl2.setVariationAmount(pnl2.getToBeDeliveredAmount() - pnl2.getStandardAmount());
                                variationAmount -= pnl2.getVariationAmount();
                            } else {
                                pnl2.setVariationAmount(variationAmount);
                                variationAmount = 0;
                            }
                        } else {
                            pnl2.setVariationAmount(0);
                        }
                        pnl.setStandardAmount(stdQty);
                        pnl.setVariationAmount(variationAmount);
                        pnl.setToBeDeliveredAmount(pnl.getToBeDeliveredAmount() - pnl2.getToBeDeliveredAmount());
                        // Zero-quantity copies are not added, but the original's heavy soil has
                        // already been moved to them.
                        if (pnl2.getToBeDeliveredAmount() != 0) {
                            pnn.addPackingNoteLine(pnl2);
                        }
                    }
                }
                if (pnl.getToBeDeliveredAmount() == 0) {
                    itRest.remove();
                }
            }

            Collections.reverse(packNotesGroup);
            while (!packNoteGroup.getAllPackingNoteLines().isEmpty()) {
                PackingNote pn = (PackingNote) makePackingNote(packNoteGroup, false);
                if (pn != null) {
                    if (pn.getCustomer().getPrintLoadOptimizerDocument() == 1) {
                        pn.setPackingNoteReportType((short) 1);
                    }
                    pn.setLoadSequenceNr(loadSequenceNr++);
                    packNotesGroup.add(pn);
                }
            }

            packNotes.addAll(packNotesGroup);
        }

        if (pn0 != null) {
            pn0.setLoadSequenceNr(loadSequenceNr++);
            packNotes.add(pn0);
        }
        return packNotes;
    }

}
