package obvatia.rest.client.dtos;

/**
 * TODO
 */
public class MenuItemDialogDTO {
}//class closure
