package obvatia.x.converters;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.x.controller.billing.routecheckin.ContactDetailsController;

import jakarta.el.ValueExpression;
import jakarta.faces.component.UIComponent;
import jakarta.faces.context.FacesContext;
import jakarta.faces.convert.Converter;
import jakarta.faces.convert.FacesConverter;

import java.util.Optional;

/**
 * Converts between a user's full name and the matching SysUserProfile from the contact details
 * form's system user list.
 */
@FacesConverter("FollowUpByUserConverter")
public class FollowUpByUserConverter implements Converter {

    @Override
    public Object getAsObject(FacesContext context, UIComponent c, String value) {
        ValueExpression vex
                = context.getApplication().getExpressionFactory()
                .createValueExpression(context.getELContext(), "#{contactDetailsController}",
                        ContactDetailsController.class);
        ContactDetailsController contactDetailsController = (ContactDetailsController) vex.getValue(context.getELContext());
        try {
            // The first user whose full name equals the submitted text wins, so a
            // shared name can resolve to a different user. Any exception, including a null list or
            // name, yields null instead of a conversion error.
            Optional<SysUserProfile> user = contactDetailsController.getForm().getSystemUserList().stream()
                    .filter(su -> su.getFullName().equals(value))
                    .findFirst();
            if (!user.isPresent()) {
                return null;
            }
            return user.get();
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public String getAsString(FacesContext context, UIComponent c, Object object) {
        if (object == null) {
            return null;
        }

        if (object instanceof SysUserProfile) {
            SysUserProfile obj = (SysUserProfile) object;
            return obj.getFullName();
        } else {
            return null;
        }

    }
}
