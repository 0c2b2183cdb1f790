// Stand-in for the report engine API: a problem finder rule that checks a whole report.
package com.inet.problemfinder.rules;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.report.Engine;

import java.util.List;
import java.util.Properties;

/**
 * A rule of the problem finder that checks a report as a whole.
 */
public abstract class AbstractRuleReport {

    /**
     * @param engine the report to check
     * @param userProperties the user's properties, such as prompt values; may be null
     * @return the problems found, empty if none
     */
    public abstract List<ProblemFinderWarning> findErrors( Engine engine, Properties userProperties );

    /**
     * @return the label that names the rule
     */
    public abstract String getRuleLabel();
}
