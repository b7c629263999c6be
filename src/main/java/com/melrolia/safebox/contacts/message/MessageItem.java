package com.melrolia.safebox.contacts.message;

/**
 * One row of the system SMS store, as SMSObserver reads it and SMSHandler saves it.
 */
public class MessageItem {
	private long id;
	private int type;
	private String address;
	private String body;
	private String date;
	private String locked;
	private String service_center;
	private String threadId;

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }
	public String getBody() { return body; }
	public void setBody(String body) { this.body = body; }
	public String getDate() { return date; }
	public void setDate(String date) { this.date = date; }
	public String getLocked() { return locked; }
	public void setLocked(String locked) { this.locked = locked; }
	public String getService_center() { return service_center; }
	public void setService_center(String service_center) { this.service_center = service_center; }
	public String getThreadId() { return threadId; }
	public void setThreadId(String threadId) { this.threadId = threadId; }

	@Override
	public String toString() {
		return "MessageItem [id=" + id + ", type=" + type + ", address=" + address + ", date=" + date
				+ ", threadId=" + threadId + "]";
	}
}
