// Stand-in for the report engine API: gives a Factur-X writer the field values of the current record.
package com.inet.report.renderer.factur;

import com.inet.report.Field;

/**
 * The field values of the record the engine is at.
 */
public interface FieldManager {

    /**
     * @param rawValue true for the value as read, not formatted for display
     * @param field a field of the report
     * @return the value of the field in the current record, null if the report has no such field
     */
    Object getFieldValueByField( boolean rawValue, Field field );

    /**
     * @param field a field of the report, or a group
     * @return the index of the field (for a group: of its field) in the report, -1 if not found
     */
    int getFieldIndex( Field field );
}
