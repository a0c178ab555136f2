package com.solderio.egg.dfu;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Subclass that supplies the notification target activity and the debug flag to the library's DFU
 * service.
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        /*
        * As a target activity the {@link DfuNotificationActivity} is returned.
        */
        return DfuNotificationActivity.class;
    }

	/**
	 * Returns a flag indicating whether to show debug information during 
	 * the DFU process.
	 */
    @Override
	protected boolean isDebug() {
    	return false;
	}

}
