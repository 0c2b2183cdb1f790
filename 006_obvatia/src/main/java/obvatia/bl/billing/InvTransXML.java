package obvatia.bl.billing;

/**
 * One wearer transaction of an imported inventory transaction (XML) file; its wearer number is
 * already taken when free wearer numbers are handed out for the same file.
 */
public class InvTransXML {
    private long wearerNr;

    /**
     * Compared when free wearer numbers of the same file are handed out.
     */
    public long getWearerNr() {
        return wearerNr;
    }
}
