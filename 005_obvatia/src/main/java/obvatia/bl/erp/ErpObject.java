package obvatia.bl.erp;

import obvatia.bl.PersistentObject;

public abstract class ErpObject extends PersistentObject {
    /**
     * Empty hook; subclasses may override it to fill in defaults.
     */
    public void fillDefaultValues() {
    }

    /**
     * Unlike the no-argument constructors elsewhere, this one calls super() instead of passing -1.
     */
    protected ErpObject() {
        super();
    }

    protected ErpObject(long id) {
        super(id);
    }

    /**
     * The ERP interface objects whose pending rows are turned into local objects, each with the
     * value its transfer rows are marked with and the class that holds its rows. No ERP interface
     * object classes exist in this installation yet.
     */
    public enum ERPOBJECTTOUPD {
        ;

        private final int value;
        private final Class<? extends ErpObject> objectClass;

        ERPOBJECTTOUPD(int value, Class<? extends ErpObject> objectClass) {
            this.value = value;
            this.objectClass = objectClass;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null for a null argument instead of throwing.
         */
        public static Class<? extends ErpObject> getClassForObject(ERPOBJECTTOUPD object) {
            return object == null ? null : object.objectClass;
        }
    }
}
