/*
 * Holds four strings: an image value plus its code, description and name. GetProductDTO embeds one
 * of these, and every field is null until set and is returned exactly as stored.
 */
package obvatia.rest.gateway.dtos;

public class ImageTypeDTO {

    /**
     * A plain String; no format or encoding is checked here, so any text is accepted.
     */
    private String image;
    private String imageCode;
    private String imageDescription;
    private String imageName;

    public String getImage() {

        return image;
    } //method closure

    public void setImage(final String image) {

        this.image = image;
    } //method closure

    public String getImageCode() {

        return imageCode;
    } //method closure

    public void setImageCode(final String imageCode) {

        this.imageCode = imageCode;
    } //method closure

    public String getImageDescription() {

        return imageDescription;
    } //method closure

    public void setImageDescription(final String imageDescription) {

        this.imageDescription = imageDescription;
    } //method closure

    public String getImageName() {

        return imageName;
    } //method closure

    public void setImageName(final String imageName) {

        this.imageName = imageName;
    } //method closure
}//class closure
