/*
 * Plain mutable holder for one menu entry, filled from parsed JSON and read by the list adapter
 * when it binds a row; after loading, only the open flag changes, when a switch is toggled.
 */
package com.norvinor.mod;

public class ModItem {
	/**
	 * Row kind: 1 renders a switch with its label, 2 renders a button, and any other value renders
	 * neither.
	 */
	private int type;
	private String explain;
	private boolean defaultOpen;
	/**
	 * When false, the row's switch is forced on and disabled.
	 */
	private boolean closable;
	private String actId;

	public String getActId() {
		return actId;
	}

	public String getExplain() {
		return explain;
	}

	public int getType() {
		return type;
	}

	public boolean isClosable() {
		return closable;
	}

	public boolean isDefaultOpen() {
		return defaultOpen;
	}

	public void setActId(String actId) {
		this.actId = actId;
	}

	public void setClosable(boolean closable) {
		this.closable = closable;
	}

	public void setDefaultOpen(boolean defaultOpen) {
		this.defaultOpen = defaultOpen;
	}

	public void setExplain(String explain) {
		this.explain = explain;
	}

	public void setType(int type) {
		this.type = type;
	}

}
