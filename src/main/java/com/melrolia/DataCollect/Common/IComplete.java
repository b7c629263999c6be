package com.melrolia.DataCollect.Common;

/**
 * Callback of PktDispatcher: receives the DBObject of each server reply.
 */
public interface IComplete {
	void onComplete(Object objCmd);
}
