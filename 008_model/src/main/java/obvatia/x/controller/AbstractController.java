package obvatia.x.controller;

import obvatia.bl.PersistentObject;
import obvatia.x.model.GenericForm;

import java.util.List;

/**
 * Controller of a form: init() binds the form to this controller, which then answers the form's
 * table actions (add, modify, delete).
 */
public abstract class AbstractController<T extends PersistentObject, F extends GenericForm<T>> extends AbstractBasicController {

    private static final long serialVersionUID = 1L;

    public abstract F getForm();

    public abstract void setForm(F form);

    @Override
    public void init() {
        super.init();
        // A controller without a form binds nothing. The form then has no controller, and next()
        // reloads its own page.
        if (getForm() != null) {
            getForm().setController(this);
        }
    }

    /**
     * Outcome of the add action; a controller with an add page overrides it.
     */
    public String addAction() {
        // A null outcome keeps the current view.
        return null;
    }

    /**
     * Outcome of the modify action for the selected object; a controller with a detail page
     * overrides it.
     */
    public String modifyAction(T selectedObject) {
        return null;
    }

    /**
     * Outcome of stepping to another row of the parent table on a detail page (the row is then
     * the conversation's current object); null reloads the page.
     */
    public String nextPreviousAction(Object selectedObject) {
        // The default null makes GenericForm.next reload the current view.
        return null;
    }

    /**
     * Outcome of deleting the selected objects; a controller that deletes overrides it.
     */
    public String deleteAllAction(List<T> selectedObjects) {
        return null;
    }
}
