package com.melrolia.DataCollect.Thread;

import com.melrolia.DataCollect.Common.Const;

/**
 * preProcess once, then mainProcess every sleep period while init() has set it running, then
 * postProcess. Without init() only preProcess and postProcess run.
 */
public abstract class JRunnable implements Runnable {
	protected long m_lSleep;
	protected volatile boolean m_bRunning = false;

	public JRunnable(String szTag) {
		this(szTag, Const.MAX_SLEEP_THREAD);
	}

	public JRunnable(String szTag, long lSleep) {
		m_lSleep = lSleep;
	}

	public void init() {
		m_bRunning = true;
	}

	public void deInit() {
		m_bRunning = false;
	}

	public abstract void preProcess();

	public abstract void mainProcess();

	public abstract void postProcess();

	@Override
	public void run() {
		preProcess();
		while (m_bRunning) {
			mainProcess();
			try {
				Thread.sleep(m_lSleep);
			} catch (InterruptedException e) {
				break;
			}
		}
		postProcess();
	}
}
