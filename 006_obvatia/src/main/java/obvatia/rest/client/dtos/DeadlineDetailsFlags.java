package obvatia.rest.client.dtos;

public class DeadlineDetailsFlags {
}
