package com.melrolia.DataCollect.Common.StatusObsrv;

import java.util.Observable;
import java.util.Observer;

/**
 * Observer of InfraStatus. A changed StatusObject is passed on alone; a notification without one
 * (the poll) passes on every current status.
 */
public abstract class StatusChecker implements Observer {
	public abstract boolean isPass();

	protected abstract void setStatus(StatusObject so);

	@Override
	public void update(Observable o, Object arg) {
		if (arg instanceof StatusObject) {
			setStatus((StatusObject) arg);
		} else {
			for (StatusObject so : InfraStatus.instance().getStatus())
				setStatus(so);
		}
	}
}
