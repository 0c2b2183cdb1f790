package obvatia.rest.gateway.dtos;

public class CustomerInfoCategories {
}//class closure
