// Stand-in for the report engine API: runs the registered rules over a report.
package com.inet.problemfinder;

import com.inet.problemfinder.rules.AbstractRuleReport;
import com.inet.report.Engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Finds problems in a report by running every registered rule over it.
 */
public class ProblemFinder {

    private static final ProblemFinder INSTANCE = new ProblemFinder();

    private final List<AbstractRuleReport> rules = new CopyOnWriteArrayList<>();

    private ProblemFinder() {
    }

    public static ProblemFinder getInstance() {
        return INSTANCE;
    }

    /**
     * @param newRules rules to run from now on
     */
    public void addRules( AbstractRuleReport... newRules ) {
        Collections.addAll( rules, newRules );
    }

    /**
     * @param engine the report to check
     * @param userProperties the user's properties, such as prompt values; may be null
     * @return the problems all rules found, in the order of the rules
     */
    public List<ProblemFinderWarning> findProblems( Engine engine, Properties userProperties ) {
        List<ProblemFinderWarning> warnings = new ArrayList<>();
        for( AbstractRuleReport rule : rules ) {
            warnings.addAll( rule.findErrors( engine, userProperties ) );
        }
        return warnings;
    }
}
