package obvatia.x.model;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.webX.IWebDialog;
import obvatia.exceptions.ServerArchipelException;
import obvatia.x.controller.AbstractController;
import obvatia.x.controller.AbstractControllerFunction;
import obvatia.x.util.ConversationBean;
import obvatia.x.util.WebClientLogger;

import jakarta.annotation.PostConstruct;
import jakarta.faces.context.FacesContext;
import jakarta.inject.Inject;

import java.io.Serializable;
import java.util.List;

/**
 * Base of the web forms: the object being edited, the controller answering the form's actions
 * and the stepping through the rows of the parent table (hasNext/next).
 */
public abstract class GenericForm<T extends PersistentObject> implements Serializable {

    private static final long serialVersionUID = 1L;

    protected final WebClientLogger logger = new WebClientLogger(getClass());

    @Inject
    protected ConversationBean conversationBean;

    protected AbstractController<T, ?> controller;

    protected String operation;

    private T currentObject;

    private boolean valuesChanged;

    /**
     * The table form whose filtered rows this form steps through; the table keeps them in the
     * conversation under its own class.
     */
    private Class<?> parentFormClass;

    /**
     * The licence dialog this form belongs to.
     */
    public abstract IWebDialog getLicenseDialogCode();

    @PostConstruct
    public void postConstruct() throws ServerArchipelException {
        // forms that need a start override this
    }

    public void setController(AbstractController<T, ?> controller) {
        this.controller = controller;
    }

    public String getOperation() {
        return operation;
    }

    public T getCurrentObject() {
        return currentObject;
    }

    public void setCurrentObject(T currentObject) {
        this.currentObject = currentObject;
    }

    public boolean isValuesChanged() {
        return valuesChanged;
    }

    public void setValuesChanged(boolean valuesChanged) {
        this.valuesChanged = valuesChanged;
    }

    public void setParentFormClass(Class<?> parentFormClass) {
        this.parentFormClass = parentFormClass;
    }

    /**
     * Style class of a table row; forms colouring their rows override it.
     */
    public String calculateRowClass(T object) {
        return "";
    }

    /**
     * Puts the selected object in the conversation under the form class and runs the modify
     * action. For an ajax call the navigation is done here and null returned.
     */
    public <M extends GenericForm<T>> String redirectToModify(Class<M> classForm, T selectedObject, boolean ajaxCall,
            AbstractControllerFunction<T, String> method) {
        operation = GenericTableForm.MODIFY;
        conversationBean.set(classForm, "operation", operation);
        conversationBean.set(classForm, "currentObject", selectedObject);
        String outcome = method.apply(selectedObject);
        if (ajaxCall && outcome != null) {
            FacesContext context = FacesContext.getCurrentInstance();
            context.getApplication().getNavigationHandler().handleNavigation(context, null, outcome);
            return null;
        }
        return outcome;
    }

    @SuppressWarnings("unchecked")
    private List<T> getParentTableList() {
        return parentFormClass == null ? null : (List<T>) conversationBean.get(parentFormClass, "parentTableFilteredList");
    }

    private int getIndexOfCurrentObject() {
        Object index = parentFormClass == null ? null : conversationBean.get(parentFormClass, "indexOfCurrentObject");
        return index instanceof Integer ? (Integer) index : -1;
    }

    /**
     * True when the parent table has a row after the current one.
     */
    public boolean hasNext() {
        List<T> list = getParentTableList();
        int index = getIndexOfCurrentObject();
        return list != null && index >= 0 && index + 1 < list.size();
    }

    /**
     * Makes the next row of the parent table the current object and reloads this page with it.
     */
    public String next() {
        if (!hasNext()) {
            return null;
        }
        int index = getIndexOfCurrentObject() + 1;
        T nextObject = getParentTableList().get(index);
        conversationBean.set(parentFormClass, "indexOfCurrentObject", index);
        conversationBean.set(parentFormClass, "currentObject", nextObject);
        return FacesContext.getCurrentInstance().getViewRoot().getViewId() + "?faces-redirect=true";
    }
}
