/*
 * Stand-in for the generated XML binding enum VatType of the TEAPPSXML e-invoice format (not
 * available here); called constants only.
 */
package teapps;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum VatType {
    EXCLUDED,
    INCLUDED
}
