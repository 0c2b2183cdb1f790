/*
 * Describes a truck by its code, description, barcode and plant, the stock room and location tied
 * to it, and its container capacity. The class only stores values.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.plant.Plant;

public class Truck extends PersistentObject {

	/**
	 * code and truckBarCode are separate strings, and setting one does not fill the other.
	 */
	private String code;
	private String description;
	private Plant plant;
	/**
	 * stockRoom and stockRoomLocation are set independently, so nothing here checks that the
	 * location belongs to the room.
	 */
	private StockRoom stockRoom;
	private StockRoomLocation stockRoomLocation;
	private String truckBarCode;
	/**
	 * Starts at 0 until set and is not range-checked, so a zero or negative capacity is accepted.
	 */
	private int maxContainers;

	public Truck() {
		this(-1);
	}

	public Truck(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public void setStockRoom(StockRoom stockRoom) {
		this.stockRoom = stockRoom;
	}

	public void setStockRoomLocation(StockRoomLocation stockRoomLocation) {
		this.stockRoomLocation = stockRoomLocation;
	}

	public void setTruckBarCode(String truckBarCode) {
		this.truckBarCode = truckBarCode;
	}

	public StockRoom getStockRoom() {
		return stockRoom;
	}

	public void setMaxContainers(int maxContainers) {
		this.maxContainers = maxContainers;
	}

	public Plant getPlant() {
		return plant;
	}

	public StockRoomLocation getStockRoomLocation() {
		return stockRoomLocation;
	}

	public String getTruckBarCode() {
		return truckBarCode;
	}

	public int getMaxContainers() {
		return maxContainers;
	}
}
