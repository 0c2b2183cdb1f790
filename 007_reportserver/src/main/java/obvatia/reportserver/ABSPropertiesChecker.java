package obvatia.reportserver;

/**
 * Report settings of the report server.
 */
public class ABSPropertiesChecker {

    /**
     * The folders below the reports path that hold the reports: customer reports override the
     * modified ones, which override the standard ones.
     */
    public enum ReportLocationType {
        /**
         * Listed from the highest precedence; each folderName is the subfolder's name below the
         * reports path.
         */
        CUSTOMER("customer"),
        ABSMODIFIED("modified"),
        STANDARD("std");

        private final String folderName;

        ReportLocationType(String folderName) {
            this.folderName = folderName;
        }

        public String getFolderName() {
            return folderName;
        }
    }
}
