/*
 * Describes how an emblem looks: border and text color codes, a font description and an emblem
 * type.
 */
package obvatia.rest.gateway.dtos;

public class EmblemSpecificationDTO {

    /**
     * The color codes are plain strings, and this class does not check them against any list.
     */
    private String borderColorCode;
    private String emblemFontDescription;
    /**
     * Integer, so an unset type stays null; nothing here maps its numbers to named types.
     */
    private Integer emblemType;
    private String textColorCode;

    public String getBorderColorCode() {

        return borderColorCode;
    } //method closure

    public void setBorderColorCode(final String borderColorCode) {

        this.borderColorCode = borderColorCode;
    } //method closure

    public String getEmblemFontDescription() {

        return emblemFontDescription;
    } //method closure

    public void setEmblemFontDescription(final String emblemFontDescription) {

        this.emblemFontDescription = emblemFontDescription;
    } //method closure

    public Integer getEmblemType() {

        return emblemType;
    } //method closure

    public void setEmblemType(final Integer emblemType) {

        this.emblemType = emblemType;
    } //method closure

    public String getTextColorCode() {

        return textColorCode;
    } //method closure

    public void setTextColorCode(final String textColorCode) {

        this.textColorCode = textColorCode;
    } //method closure
}//class closure
