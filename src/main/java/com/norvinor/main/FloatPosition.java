/*
 * Holds a mutable pair of screen coordinates plus an on/off flag; one object is passed by
 * reference to the windows that share it.
 */
package com.norvinor.main;

/**
 * 坐标类
 */
public class FloatPosition {

	private int y = 0;
	private int x = 0;
	private boolean enabled = true;
	
	public FloatPosition(int x, int y) {
		this.y = y;
		this.x = x;
	}
	
	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setX(int x) {
		this.x = x;
	}

	public void setY(int y) {
		this.y = y;
	}
}
