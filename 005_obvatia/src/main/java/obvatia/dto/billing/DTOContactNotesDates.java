/*
 * A serializable type with no fields or methods of its own.
 */
package obvatia.dto.billing;

import java.io.Serializable;

public class DTOContactNotesDates implements Serializable {
    private static final long serialVersionUID = 1L;
}
