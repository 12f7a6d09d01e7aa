/*
 * Lists the product kinds a setup flow can report; the baby camera flow below reports arlobaby.
 */
package com.torvilor.android.setupnew.enums;

import java.io.Serializable;

public enum ProductType implements Serializable {
	none,
	basestation,
	cameras,
	arloq,
	go,
	arlobaby,
	lights,
	bridge,
	routerM1,
	routerOrbi,
	notSelected,
	gen5Camera,
	doorbell,
	chime
}
