/*
 * Holds the fixed facts of one device: its id, its parent's id, its product data and its
 * maintenance flag. Equality and hashing use the id alone, so two devices with the same id count
 * as one in sets and maps.
 */
package com.obmenix.varlib.model.devices;

/**
 * A managed device (server, appliance or pod), identified by its id.
 */
public class Device {
	private final String id;
	private final String parentId;
	private final ProductData productData;
	private final boolean maintenanceMode;

	public Device(String id, String parentId, ProductData productData, boolean maintenanceMode) {
		this.id = id;
		this.parentId = parentId;
		this.productData = productData;
		this.maintenanceMode = maintenanceMode;
	}

	public String getId() {
		return id;
	}

	public String getParentId() {
		return parentId;
	}

	public ProductData getProductData() {
		return productData;
	}

	public boolean getMaintenanceMode() {
		return maintenanceMode;
	}

	@Override
	public boolean equals(Object o) {
		// A device built with a null id throws a NullPointerException here and in hashCode.
		return o instanceof Device d && id.equals(d.id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id;
	}
}
