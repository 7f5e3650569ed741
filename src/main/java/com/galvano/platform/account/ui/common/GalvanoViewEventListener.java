/*
 * One-method callback through which a hosted view reports events; SUCCESS_AGREEMENT is the only
 * event defined.
 */
package com.galvano.platform.account.ui.common;

/** Receives what a hosted view reports, such as the click-wrap being agreed. */
public interface GalvanoViewEventListener {
	enum GalvanoViewEvent {
		SUCCESS_AGREEMENT
	}

	void onReceiveEvent(GalvanoViewEvent event);
}
