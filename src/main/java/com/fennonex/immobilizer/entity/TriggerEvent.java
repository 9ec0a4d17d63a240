/*
 * Holds one event as a type, a code and text content. The constructor sets all three; afterwards
 * type and content can be replaced, but code has no setter.
 */
package com.fennonex.immobilizer.entity;

public class TriggerEvent {
	private int type;
	private int code;
	private String content;
	
	public TriggerEvent(int type, int code, String content) {
		this.setType(type);
		this.code = code;
		this.content = content;
	}

	public String getContent() {
		return content;
	}

	public int getCode() {
		return code;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
