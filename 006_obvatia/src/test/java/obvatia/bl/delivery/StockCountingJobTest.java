package obvatia.bl.delivery;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Stock counting through the client's stock counting manager: the orders of a count date are made
 * for the points of a stock count schedule, counted and confirmed, and processing turns the shortage
 * against the minimum stock of each confirmed line into a delivery variation; an order that is
 * only counted stays unprocessed.
 */
class StockCountingJobTest {

	@Test
	void confirmedCountsBecomeDeliveryVariationsOfTheShortage() throws Exception {
		JobServer server = JobServer.get();
		DeliveryJobData data = DeliveryJobData.make(server);
		StockCountSchedule schedule = new StockCountSchedule();
		schedule.setCustomer(data.customer);
		schedule.setCode("SC" + data.number);
		ArrayList<StockCountScheduleDist> counted = new ArrayList<>();
		for (DistributionPoint point : data.points) {
			StockCountScheduleDist dist = new StockCountScheduleDist();
			dist.setDistributionPoint(point);
			dist.setDbFlag('I');
			counted.add(dist);
		}
		schedule.setAllStockCountScheduleDist(counted);
		server.inServerSession(mgr -> mgr.genericCreate(schedule));
		IStockCountingMgr stockCounting = server.client().getStockCountingMgr(null);
		long countDate = ABSDateUtils.fromDateToLong(Date.valueOf("2030-03-04"));

		List<InternetOrder> orders = stockCounting.generateAndGetAllInternetOrders(countDate, data.customer.getID(), schedule.getID(), -1, -1, -1);
		assertThat(orders).extracting(order -> order.getDistributionPoint().getID()).containsExactly(data.points.get(0).getID(), data.points.get(1).getID());
		for (int i = 0; i < 2; i++) {
			InternetOrder order = stockCounting.genericLoad(orders.get(i).getID(), InternetOrder.class);
			assertThat(order.getInternetOrderLines()).hasSize(2);
			for (InternetOrderLine line : order.getInternetOrderLines()) {
				line.setMinStock(10);
				line.setQuantity(line.getProduct().getID() == data.products.get(0).getID() ? 4 : 12);
			}
			order.setStatus(i == 0 ? 3 : 2);
			stockCounting.updateInternetOrder(order);
		}
		List<InternetOrder> processed = stockCounting.processInternetOrders(null, data.customer.getID(), "SC" + data.number, -1, false, null, countDate);

		assertThat(processed).extracting(InternetOrder::getID).containsExactly(orders.get(0).getID());
		List<String> variations = new ArrayList<>();
		for (DistributionPoint point : data.points) {
			SelectionCriteria criteria = new SelectionCriteria();
			criteria.addEqualCondition("distributionpoint_id", point.getID());
			for (DeliveryVariations dv : server.client().getDeliveryMgr(null).genericGetAll(criteria, DeliveryVariations.class)) {
				variations.add(point.getID() + "/" + dv.getProduct().getID() + "/" + dv.getAmount());
			}
		}
		// 10 minimum less 4 counted; the line counted above its minimum gives nothing
		assertThat(variations).containsExactly(data.points.get(0).getID() + "/" + data.products.get(0).getID() + "/6");
	}
}
