package obvatia.bl.customer;

import obvatia.callback.IProgressListener;

import org.springframework.stereotype.Service;

@Service
public class SettleWebCatalogRoutesProcessing {

	public static class MyDummyProgressListener implements IProgressListener {
	}
}
