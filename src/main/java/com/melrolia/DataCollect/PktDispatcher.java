package com.melrolia.DataCollect;

import android.content.Context;

import com.melrolia.DataCollect.Cmd.DBObject;
import com.melrolia.DataCollect.Cmd.Packet;
import com.melrolia.DataCollect.Cmd.PktHeader_FPP;
import com.melrolia.DataCollect.Common.Const;
import com.melrolia.DataCollect.Common.Crypt.CryptObject;
import com.melrolia.DataCollect.Common.IComplete;
import com.melrolia.DataCollect.Common.Logger;
import com.melrolia.DataCollect.Common.StatusObsrv.InfraStatus;
import com.melrolia.DataCollect.Common.StatusObsrv.PhoneStatusChecker;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Sends queued packets over UDP to the server one at a time (stop-and-wait, so a key exchange is
 * answered before the packets sealed with its key are built), and hands each matching reply to
 * the IComplete. Sending waits while PhoneStatusChecker refuses (battery, signal, quota), at most
 * DEFAULT_TIMEOUT_DROP; a packet is sent again after DEFAULT_TIMEOUT_RETRY without reply, up to
 * DEFAULT_MAX_RETRY_TIMES. Giving up empties the queue and reports sequence -1.
 */
public class PktDispatcher {
	public static final String TAG = PktDispatcher.class.getSimpleName();

	private IComplete m_icComplete;
	private LinkedBlockingQueue<Packet> m_qPacket = new LinkedBlockingQueue<Packet>();
	private PhoneStatusChecker m_pscChecker = new PhoneStatusChecker();
	private DatagramSocket m_dsSocket = null;
	private Thread m_thdSend = null;

	public PktDispatcher(Context hContext, IComplete icComplete) {
		m_icComplete = icComplete;
	}

	public synchronized void init() {
		if (m_thdSend != null)
			return;
		try {
			m_dsSocket = new DatagramSocket(null);
			m_dsSocket.setReuseAddress(true);
			m_dsSocket.bind(new InetSocketAddress(Const.CLIENT_PORT));
		} catch (Exception e) {
			try {
				m_dsSocket = new DatagramSocket();
			} catch (Exception e1) {
				Logger.e(TAG, "init() Exception = " + e1);
				return;
			}
		}
		InfraStatus.instance().addObserver(m_pscChecker);
		m_pscChecker.update(null, null);
		final DatagramSocket socket = m_dsSocket;
		m_thdSend = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (!Thread.currentThread().isInterrupted())
						dispatch(socket, m_qPacket.take());
				} catch (Exception e) {
					Logger.d(TAG, "dispatcher stopped: " + e);
				}
			}
		}, TAG);
		m_thdSend.start();
	}

	public synchronized void deInit() {
		InfraStatus.instance().deleteObserver(m_pscChecker);
		m_qPacket.clear();
		if (m_thdSend != null)
			m_thdSend.interrupt();
		m_thdSend = null;
		if (m_dsSocket != null)
			m_dsSocket.close();
		m_dsSocket = null;
	}

	public void insertPkt(Packet packet) {
		m_qPacket.add(packet);
	}

	private void dispatch(DatagramSocket socket, Packet packet) throws Exception {
		long lStart = System.currentTimeMillis();
		for (int i = 0; i < Const.DEFAULT_MAX_RETRY_TIMES; i++) {
			while (!m_pscChecker.isPass()) {
				if (System.currentTimeMillis() - lStart > Const.DEFAULT_TIMEOUT_DROP) {
					giveUp();
					return;
				}
				Thread.sleep(1000);
			}
			byte[] byData = packet.getBytes();
			try {
				socket.send(new DatagramPacket(byData, byData.length,
						InetAddress.getByName(Const.SERVER_IP_ADDRESS), Const.SERVER_PORT));
			} catch (Exception e) {
				if (socket.isClosed())
					throw e;
				Logger.e(TAG, "send Exception = " + e);
				Thread.sleep(Const.DEFAULT_TIMEOUT_RETRY);
				continue;
			}
			InfraStatus.instance().CustomNotify(InfraStatus.STATUS_NETWORK_SELFSEND,
					byData.length + Const.EXTRA_UDP, 0, null);
			DBObject obj = receive(socket, packet.m_pktHeader, System.currentTimeMillis() + Const.DEFAULT_TIMEOUT_RETRY);
			if (obj != null) {
				try {
					m_icComplete.onComplete(obj);
				} catch (RuntimeException e) {
					Logger.e(TAG, "onComplete Exception = " + e);
				}
				return;
			}
		}
		giveUp();
	}

	private DBObject receive(DatagramSocket socket, PktHeader_FPP sent, long lDeadline) throws Exception {
		byte[] byBuf = new byte[Const.MAX_PACKET_LENGTH * 4];
		while (System.currentTimeMillis() < lDeadline) {
			DatagramPacket dp = new DatagramPacket(byBuf, byBuf.length);
			socket.setSoTimeout((int) Math.max(1, lDeadline - System.currentTimeMillis()));
			try {
				socket.receive(dp);
			} catch (SocketTimeoutException e) {
				return null;
			}
			if (dp.getLength() < PktHeader_FPP.getSize() + 16)
				continue;
			ByteBuffer bb = ByteBuffer.wrap(byBuf, 0, dp.getLength());
			PktHeader_FPP header = new PktHeader_FPP(bb);
			if (header.m_lSeqNo != sent.m_lSeqNo || header.m_iPartNo != sent.m_iPartNo)
				continue;
			byte[] byUUID = new byte[16];
			bb.get(byUUID);
			byte[] byBody = Arrays.copyOfRange(byBuf, bb.position(), dp.getLength());
			UUID uID = CryptObject.getUUIDFromBytes(byUUID);
			DBObject obj = new DBObject();
			obj.m_lSeqNo = header.m_lSeqNo;
			obj.m_iPartNo = header.m_iPartNo;
			obj.m_iTotalNo = header.m_iTotalNo;
			obj.m_iPktSize = dp.getLength();
			obj.m_szStatus = String.valueOf(header.m_iStatusInfo);
			obj.m_byBody = byBody.length > 0 ? CryptObject.getInstance().decrypt(uID, byBody) : byBody;
			return obj;
		}
		return null;
	}

	private void giveUp() {
		m_qPacket.clear();
		DBObject obj = new DBObject();
		obj.m_lSeqNo = -1L;
		m_icComplete.onComplete(obj);
	}
}
