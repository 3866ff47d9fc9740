package com.obmenix.varlib.model.devices;

/**
 * Product facts of a device; a null configuration type means the device cannot be configured.
 */
public class ProductData {
	private final String cfgType;

	public ProductData(String cfgType) {
		// Null is allowed here and marks a device that cannot be configured.
		this.cfgType = cfgType;
	}

	public String getCfgType() {
		return cfgType;
	}
}
