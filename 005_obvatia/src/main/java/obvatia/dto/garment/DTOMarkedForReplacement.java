/*
 * Pairs a marked count held as an int with a flagged value held as a long. There is no no-argument
 * constructor, so every instance starts with both values given.
 */
package obvatia.dto.garment;

import java.io.Serializable;

public class DTOMarkedForReplacement implements Serializable {

    private int marked;
    private long flagged;

    public DTOMarkedForReplacement(int marked, long flagged) {
        this.marked = marked;
        this.flagged = flagged;
    }

    public int getMarked() {
        return marked;
    }

    public void setMarked(int marked) {
        this.marked = marked;
    }

    public long getFlagged() {
        return flagged;
    }

    public void setFlagged(long flagged) {
        this.flagged = flagged;
    }
}
