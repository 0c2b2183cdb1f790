package obvatia.rest.client.dtos;

/**
 * TODO
 */
public class EmployeeAllowedInDialogDTO {
}//class closure
