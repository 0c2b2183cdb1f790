/*
 * Checks that a detail form steps through the rows a table form left in the ConversationBean. The
 * test stores two rows and index 0 under TableForm's class and points the form at that class. It
 * wires in a controller with a fixed page, then calls hasNext and next.
 */
package obvatia.x.model;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.bl.applicationaccess.webX.IWebDialog;
import obvatia.dto.DTOCode;
import obvatia.x.controller.AbstractController;
import obvatia.x.util.ConversationBean;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class GenericFormTest {

    /**
     * Only its class matters here, as the owner key of the conversation entries.
     */
    static class TableForm extends GenericTableForm<DTOCode> {
        @Override
        public void initForm() {
        }

        @Override
        public String getTableFormTitle() {
            return "";
        }

        @Override
        public IWebDialog getLicenseDialogCode() {
            return null;
        }
    }

    static class DetailForm extends GenericForm<DTOCode> {
        @Override
        public IWebDialog getLicenseDialogCode() {
            return null;
        }
    }

    static class DetailController extends AbstractController<DTOCode, DetailForm> {
        private DetailForm form;

        @Override
        public DetailForm getForm() {
            return form;
        }

        @Override
        public void setForm(DetailForm form) {
            this.form = form;
        }

        /**
         * A non-null outcome makes next() return it instead of building one from the current view,
         * which would need a Faces context.
         */
        @Override
        public String nextPreviousAction(Object selectedObject) {
            return "/detail.xhtml?faces-redirect=true";
        }
    }

    @Test
    void nextStepsThroughTheRowsOfTheParentTable() {
        ConversationBean conversation = new ConversationBean();
        List<DTOCode> rows = Arrays.asList(new DTOCode(1, "A"), new DTOCode(2, "B"));
        conversation.set(TableForm.class, "parentTableFilteredList", rows);
        // Index 0 marks the first row as current; with two rows hasNext holds, since 0 + 1 < 2.
        conversation.set(TableForm.class, "indexOfCurrentObject", 0);

        DetailForm form = new DetailForm();
        // Assigned directly, as nothing injects beans in this plain JUnit test.
        form.conversationBean = conversation;
        form.setParentFormClass(TableForm.class);
        DetailController controller = new DetailController();
        controller.setForm(form);
        controller.init();

        assertThat(form.hasNext()).isTrue();
        assertThat(form.next()).isEqualTo("/detail.xhtml?faces-redirect=true");
        // next() stored index 1 and row B under TableForm's class, so hasNext is now false: 1 + 1
        // is not below 2.
        assertThat(conversation.get(TableForm.class, "currentObject")).isEqualTo(rows.get(1));
        assertThat(form.hasNext()).isFalse();
    }
}
