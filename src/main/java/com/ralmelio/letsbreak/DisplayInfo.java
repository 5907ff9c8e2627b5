/*
 * A mutable holder for one viewport entry. It holds the page number, the bitmap's top-left x and
 * y, the source size, the on-screen size, and a vibration time that repaint sets to -1 when the
 * entry has none.
 */
package com.ralmelio.letsbreak;

public class DisplayInfo {

	private int page;
	private float x;
	private float y;
	/**
	 * The src sizes are measured in bitmap pixels and the dst sizes in screen pixels; drawBitmap
	 * scales between them.
	 */
	private float srcW;
	private float srcH;
	private float dstW;
	private float dstH;
	private long vibrate;
	
	public int getPage() {
		return page;
	}
	public void setPage(int page) {
		this.page = page;
	}
	public float getX() {
		return x;
	}
	public void setX(float x) {
		this.x = x;
	}
	public float getY() {
		return y;
	}
	public void setY(float y) {
		this.y = y;
	}
	public float getSrcW() {
		return srcW;
	}
	public void setSrcW(float w) {
		this.srcW = w;
	}
	public float getSrcH() {
		return srcH;
	}
	public void setSrcH(float h) {
		this.srcH = h;
	}
	public float getDstW() {
		return dstW;
	}
	public void setDstW(float dstW) {
		this.dstW = dstW;
	}
	public float getDstH() {
		return dstH;
	}
	public void setDstH(float dstH) {
		this.dstH = dstH;
	}
	public long getVibrate() {
		return vibrate;
	}
	public void setVibrate(long vibrate) {
		this.vibrate = vibrate;
	}
}
