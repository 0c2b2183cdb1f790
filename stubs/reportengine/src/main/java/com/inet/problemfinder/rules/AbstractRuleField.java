// Stand-in for the report engine API: a problem finder rule that checks the fields of a report.
package com.inet.problemfinder.rules;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.report.Engine;
import com.inet.report.Field;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A rule of the problem finder that checks each field of a report.
 */
public abstract class AbstractRuleField extends AbstractRuleReport {

    @Override
    public List<ProblemFinderWarning> findErrors( Engine engine, Properties userProperties ) {
        return findErrors( engine );
    }

    /**
     * @param engine the report to check
     * @return the problems {@link #check(Engine, Field)} found in the report's fields
     */
    public List<ProblemFinderWarning> findErrors( Engine engine ) {
        List<ProblemFinderWarning> warnings = new ArrayList<>();
        for( Field field : engine.getFields() ) {
            ProblemFinderWarning warning = check( engine, field );
            if( warning != null ) {
                warnings.add( warning );
            }
        }
        return warnings;
    }

    /**
     * @param engine the report
     * @param field a field of the report
     * @return the problem of the field, or null if it has none
     */
    protected abstract ProblemFinderWarning check( Engine engine, Field field );
}
