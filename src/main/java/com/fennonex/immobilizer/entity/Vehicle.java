/*
 * Stores a connected device's address, Bluetooth name and password. It is Serializable so it can
 * travel in a Bundle or Intent, or be written to a stream.
 */
package com.fennonex.immobilizer.entity;

import java.io.Serializable;

/**
 * 连接的设备实体类
 *
 */
public class Vehicle implements Serializable {
	/**
	 * Fixed, so a stored copy still reads back as long as the fields keep their names and types.
	 */
	private static final long serialVersionUID = 1L;
	private String address;
	private String BleName;
	private String pwd;
	
	public String getAddress() {
		return address;
	}
	
	public String getBleName() {
		return BleName;
	}
	
	public String getPwd() {
		return pwd;
	}
	
	public void setAddress(String address) {
		this.address = address;
	}

	public void setBleName(String bleName) {
		BleName = bleName;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

}
