package com.melrolia.DataCollect.Cmd.Body;

public abstract class PktBody {
	public abstract byte[] getBytes();
}
