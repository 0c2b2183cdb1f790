package obvatia.bl.garment;

import static obvatia.bl.product.ProductJobTest.made;

import obvatia.bl.DescriptionObject;
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.product.Color;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.RegistrationUnit;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeType;
import obvatia.bl.product.WashingProcess;
import obvatia.JobServer;

import java.util.ArrayList;
import java.util.List;

/** Data of the garment job tests, made through the managers in the server's session. */
final class GarmentJobData {

	private GarmentJobData() {
	}

	/** A product with the code and a size of it; the product's ID and the size's ID. */
	static long[] productSize(ApplicationAccessMgr mgr, String code) throws Exception {
		Product product = new Product();
		product.setCode(code);
		product.setActive(true);
		product.setAllDescriptions(List.of(new DescriptionObject('I', JobServer.get().user.getLanguage(), code)));
		product.setAllLongDescriptions(new ArrayList<>());
		product.setFabric(made(new Fabric(), code + "F"));
		product.setColor(made(new Color(), code + "C"));
		product.setSizeType(made(new SizeType(), code + "S"));
		product.setWashingProcess(made(new WashingProcess(), code + "W"));
		product.setRegistrationUnit(made(new RegistrationUnit(), code + "U"));
		product.setProductGroup(made(new ProductGroup(), code + "G"));
		SizeDefinition size = new SizeDefinition();
		size.setCode(code + "M");
		size.setDescription(code + "M");
		return new long[] { mgr.genericCreate(product), mgr.genericCreate(size) };
	}
}
