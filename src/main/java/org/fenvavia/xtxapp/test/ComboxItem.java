/*
 * Combo-box entry pairing a display name, which toString returns, with a container string.
 */
package org.fenvavia.xtxapp.test;

class ComboxItem {
	String name = "empty";
	String container = "";  
	
	public ComboxItem(String name, String container) {
		this.name = name;
		this.container = container;
	}
	
	public String toString() {
		return name;
	}   
	
	public String getContainer() {
		return container;
	}
}
