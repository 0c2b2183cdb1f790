/*
 * Checks generated XML bytes against a Schematron rule file that is loaded from a URL once per
 * instance. Each failed assertion becomes a ValidationError with its text and location. Empty
 * input and exceptions during validation are each reported as a single error. Errors are collected
 * in a set before being returned as a list.
 */
package com.inet.facturx.profiles;

import com.helger.commons.io.resource.inmemory.ReadableResourceByteArray;
import com.helger.schematron.sch.SchematronResourceSCH;
import com.helger.schematron.svrl.SVRLFailedAssert;
import com.helger.schematron.svrl.SVRLHelper;
import com.inet.facturx.FacturXPlugin;
import com.inet.report.renderer.factur.model.Validator;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * Validates XML with a schematron file.
 */
public class SchematronValidator implements Validator {

    private SchematronResourceSCH schematron;

    /**
     * Create a new instance.
     * 
     * @param resource resource to the schema file, not <code>null</code>
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Caller must check this")
    public SchematronValidator(@Nonnull URL resource) {
        schematron = SchematronResourceSCH.fromURL(resource);
    }

    @Override
    public List<ValidationError> validateXML(byte[] xml) {

        Set<ValidationError> validationErrors = new HashSet<>();
        // Empty input skips validation and gives one localized error.
        if (xml.length == 0) {
            validationErrors.add(new ValidationError(FacturXPlugin.MSG.getMsg("error.createxml")));
        } else {
            try {
                ReadableResourceByteArray res = new ReadableResourceByteArray(xml);

                for (SVRLFailedAssert ae : SVRLHelper.getAllFailedAssertions(schematron.applySchematronValidationToSVRL(res))) {
                    // Both the assertion text and its location are kept for each error.
                    validationErrors.add(new ValidationError(ae.getText(), ae.getLocation()));
                }
            } catch (Throwable e) {
                // an empty string where a number is expected means a mapped value is missing
                if ((e.getMessage() != null && e.getMessage().contains("Cannot convert string \"\" to double")) || (e.getCause() != null && e.getCause().getMessage() != null && e.getCause().getMessage().contains("Cannot convert string \"\" to double"))) {
                    validationErrors.add(new ValidationError("A required number for a value is missing! Check the mapping!"));
                } else {
                    // The message of any other failure is reported as is.
                    validationErrors.add(new ValidationError(e.getMessage()));
                }
                FacturXPlugin.LOGGER.warn(e);
            }
        }
        // The result comes from a HashSet, so its order is not defined.
        return new ArrayList<>(validationErrors);
    }
}
