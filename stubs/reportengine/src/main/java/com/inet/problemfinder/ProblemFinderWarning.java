// Stand-in for the report engine API: a problem the problem finder found in a report.
package com.inet.problemfinder;

/**
 * A problem found in a report by a rule of the {@link ProblemFinder}.
 */
public interface ProblemFinderWarning {

    /**
     * The area a problem belongs to.
     */
    enum Sources {
        FACTURX
    }

    /**
     * How serious a problem is.
     */
    enum Type {
        INFO, WARNING, ERROR
    }

    /**
     * @return how serious the problem is
     */
    Type getType();

    /**
     * @return the text shown for the problem
     */
    String getMessage();
}
