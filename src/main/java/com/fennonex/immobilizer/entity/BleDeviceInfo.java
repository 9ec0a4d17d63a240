/*
 * Mutable record for one Bluetooth LE device: its name, address, mac, password, the platform
 * BluetoothDevice handle and a connection state. Setters fill it and getters read it, with no
 * checks on the values.
 */
package com.fennonex.immobilizer.entity;

import android.bluetooth.BluetoothDevice;

public class BleDeviceInfo {
	private String bleName;

	private String address;

    private String pwd;
	
	private BluetoothDevice device;
	
	private String mac;
	
	/**
	 * Starts at 0; this class assigns no other value except through setConnectState.
	 */
	private int connectState = 0;

	public String getBleName() {
		return bleName;
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	public String getMac() {
		return mac;
	}
	
	public int getConnectState() {
		return connectState;
	}

	public String getPwd() {
		return pwd;
	}

	public void setBleName(String bleName) {
		this.bleName = bleName;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setDevice(BluetoothDevice device) {
		this.device = device;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}
	
	public void setConnectState(int connectState) {
		this.connectState = connectState;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}
}
