// Stand-in for the report engine API: a problem the problem finder found in a report.
package com.inet.problemfinder;

import com.inet.problemfinder.rules.AbstractRuleReport;

import java.util.Objects;

/**
 * A problem found by a rule; two warnings of the same rule with the same content are equal.
 */
public class ProblemFinderWarningImpl implements ProblemFinderWarning {

    private final Sources source;

    private final Type type;

    private final AbstractRuleReport rule;

    private final String message;

    private final String description;

    /**
     * @param source the area of the problem
     * @param type how serious the problem is
     * @param rule the rule that found it
     * @param message the text shown for the problem
     * @param description a longer explanation
     */
    public ProblemFinderWarningImpl( Sources source, Type type, AbstractRuleReport rule, String message, String description ) {
        this.source = source;
        this.type = type;
        this.rule = rule;
        this.message = message;
        this.description = description;
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public boolean equals( Object obj ) {
        if( !(obj instanceof ProblemFinderWarningImpl) ) {
            return false;
        }
        ProblemFinderWarningImpl other = (ProblemFinderWarningImpl)obj;
        return source == other.source && type == other.type && rule == other.rule && Objects.equals( message, other.message )
            && Objects.equals( description, other.description );
    }

    @Override
    public int hashCode() {
        return Objects.hash( source, type, message, description );
    }

    @Override
    public String toString() {
        return type + ": " + message;
    }
}
