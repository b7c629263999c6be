package com.melrolia.DataCollect;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.melrolia.DataCollect.Cmd.Body.PktBody_ConnectServer;
import com.melrolia.DataCollect.Cmd.Body.PktBody_GetConfig;
import com.melrolia.DataCollect.Cmd.Body.PktBody_SendData;
import com.melrolia.DataCollect.Cmd.ConfigData;
import com.melrolia.DataCollect.Cmd.DBObject;
import com.melrolia.DataCollect.Cmd.Event;
import com.melrolia.DataCollect.Cmd.Packet;
import com.melrolia.DataCollect.Cmd.PktHeader_ACP;
import com.melrolia.DataCollect.Cmd.PktHeader_FPP;
import com.melrolia.DataCollect.Cmd.PropEvent;
import com.melrolia.DataCollect.Common.Const;
import com.melrolia.DataCollect.Common.Crypt.CryptObject;
import com.melrolia.DataCollect.Common.Crypt.CryptSyn;
import com.melrolia.DataCollect.Common.IComplete;
import com.melrolia.DataCollect.Common.Logger;
import com.melrolia.DataCollect.Common.StatusObsrv.InfraStatus;
import com.melrolia.DataCollect.Common.Util.PktStream;
import com.melrolia.DataCollect.Common.Util.UserData;
import com.melrolia.DataCollect.Thread.JRunnable;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Uploads stored events to the server in batches. Each request gets its own sequence number, and
 * onComplete uses that number to route the server's reply.
 */
public class DBLoader implements IComplete {
	public final static String TAG = DBLoader.class.getSimpleName();
	public static final String APPKEY = "DataCollect_AppKey";//meta-data
	public static final int APPKEY_SHIF = 16;

	/**
	 * Keyed by send sequence. m_hMap holds the database ids of that batch and m_hCmpMap holds one
	 * flag per segment; the ids are deleted only once every flag is true.
	 */
	private static volatile Map<Long, Long[]> m_hMap = new ConcurrentHashMap<Long, Long[]>();
	private static volatile Map<Long, Boolean[]> m_hCmpMap = new ConcurrentHashMap<Long, Boolean[]>();
	/**
	 * Starts from the clock and is incremented for every packet, so 0 and -1 are never issued as
	 * sequences here.
	 */
	private static long m_lSeq = System.currentTimeMillis();

	private Thread m_thdRun = null;
	private PktDispatcher m_pktDispatcher = null;
	private Context m_hContext = null;
	private Timer m_timerSend = null;
	private volatile boolean m_bRun = false;
	private int m_iTotal = 0;//get event num
	private byte[] m_byKey = null;
	private long m_lCSSeq = 0;//connect
	private long m_lGCSeq = 0;
	private long m_lDSSeq = 0;//disconnect

	private UUID m_UUID = UUID.randomUUID();
	private int m_iAPKInfo = 0;

	private JRunnable m_runRun = new JRunnable(TAG) {
		@Override
		public void preProcess() {
			Logger.d(DBLoader.TAG,"m_runRun starting...");
			m_iTotal = DataCollectImpl.getDBHelper().getDBSize();
			Event[] events = DataCollectImpl.getDBHelper().readFromDB(0, m_iTotal);
			// readFromDB may return fewer rows than counted, or null. hdlrSendData counts this
			// total down to decide when to disconnect.
			m_iTotal = (events == null) ? 0 : events.length;

			int iSize = 0;
			for (int i = 0; i < m_iTotal; i++)
				iSize += events[i].getBytes().length;

			// send only when enough data is pending and collecting is enabled or expired
			if ((m_iTotal >= Const.MIN_UPLOAD_EVENT_NUMBER || iSize >= Const.MIN_UPLOAD_EVENT_SIZE)
					&& (UserData.getEnable(m_hContext) || UserData.getExpired(m_hContext))) {
				m_pktDispatcher.init();

				// A stored key is reused. Without one, the key exchange is queued ahead of the
				// data packets, and its ack stores the key.
				byte[] byData = UserData.getKey(m_hContext);
				if (byData == null) {
					//get key and update session
					connectServer();
				} else {
					CryptObject.getInstance().setAESKey(m_UUID, byData);
				}

				try {
					sendData(events);
				} catch (Exception e) {
					e.printStackTrace();
					Logger.e(DBLoader.TAG,"sendData() Exception = " + e);
					m_bRun = false;
				}
			} else {
				// Clearing the flag lets the next start() launch a new run.
				m_bRun = false;
			}
		}

		@Override
		public void mainProcess() {
		}

		@Override
		public void postProcess() {
			Logger.d(DBLoader.TAG,"m_runRun terminated...");
		}
	};

	public DBLoader(Context context, int iAppkey) {
		m_hContext = context;
		m_UUID = UserData.getUserID(context);
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			m_iAPKInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			// The app key sits above bit 16 and the version code below it. For example, version 5
			// with key 3 gives 5 + (3 << 16) = 196613. An iAppkey of 0 falls back to the manifest
			// meta-data value.
			m_iAPKInfo += ((0 == iAppkey) ? appInfo.metaData.getInt(APPKEY, 0) : iAppkey) << APPKEY_SHIF;
		} catch (Exception e1) {
			// Only reached when the lookup throws. If that happens before the version code is
			// stored, just the passed key is encoded.
			m_iAPKInfo += iAppkey << APPKEY_SHIF;
		}
	}

	public void init(DataConst.SendStrategy sStrategy, int iDuration) {
		InfraStatus.instance().Init(m_hContext);

		m_pktDispatcher = new PktDispatcher(m_hContext, this);
		m_timerSend = new Timer();
		if (sStrategy == DataConst.SendStrategy.APP_LAUNCH) {
			start();
		} else if (sStrategy == DataConst.SendStrategy.PERIOD) {
			// iDuration is in hours and the first run fires immediately; 2 gives 7,200,000 ms. The
			// 60L keeps the product in long arithmetic.
			m_timerSend.schedule(new SendTask(), 0, iDuration * 60L * 60 * 1000);
		}
	}

	public void start() {
		Logger.d(TAG,"start() = " + m_bRun);
		// m_bRun stays true until an ack handler or a below-threshold run clears it, so a timer
		// tick during an upload does not start a second one.
		if (m_bRun == false) {
			m_bRun = true;

			m_runRun.deInit();
			if (m_thdRun != null) {
				m_thdRun.interrupt();
				m_thdRun = null;
			}
			m_runRun.deInit();
			m_thdRun = new Thread(m_runRun);
			m_thdRun.start();
		}
	}

	public void deInit() {
		InfraStatus.instance().Uninit();

		try {
			if (m_timerSend != null)
				m_timerSend.cancel();
		} catch (Exception e1) {
		}

		if(m_pktDispatcher!=null){
			m_pktDispatcher.deInit();
		}
		m_runRun.deInit();
		if (m_thdRun != null) {
			m_thdRun.interrupt();
			m_thdRun = null;
		}
	}

	private void initFPPHead(Packet pktData, int id, long lSeq, int iPart, int iTotal, int iError) {
		pktData.m_pktHeader.m_iLenPktHead = PktHeader_FPP.getSize();
		pktData.m_pktHeader.m_iVerProtocol = 2;

		pktData.m_pktHeader.m_lSeqNo = lSeq;
		pktData.m_pktHeader.m_iPartNo = iPart;//1-first,start
		pktData.m_pktHeader.m_iTotalNo = iTotal;
		pktData.m_pktHeader.m_iStatusInfo = iError;

		pktData.m_pktHeader.m_iIdFun = id;

		pktData.m_pktHeader.m_lpfnCompl = 0L;
		pktData.m_pktHeader.m_lpfnCompl2 = 1L;

		pktData.m_pktHeader.m_iLenPkt = 0;
	}

	private void initACPHead(PktBody_SendData body) {
		PktHeader_ACP header = body.m_pktHeader;
		header.m_iLenPkt = body.getSize();
		header.m_iLenPktHead = PktHeader_ACP.getSize();
		header.m_iAPKInfo = m_iAPKInfo;
		header.m_iCmdID = 1;
		header.m_byIMEI = PktHeader_ACP.getDeviceIMEI(m_hContext);
		header.m_lTimestampGen = System.currentTimeMillis();
		header.m_lTimestampSnt = 0;
		header.m_iReserved1 = 0;
		header.m_iReserved2 = 0;
		header.m_iReserved3 = 0;
		header.m_iReserved4 = 0;
	}

	private void connectServer() {
		CryptSyn crypt = new CryptSyn();
		try {
			crypt.init(CryptSyn.EJ_AES_256);

			m_byKey = crypt.getKey();
		} catch (Exception e) {
			Logger.e(TAG,"connectServer() Exception = " + e);
		}

		PktBody_ConnectServer body = new PktBody_ConnectServer(m_byKey);
		Packet packet = new Packet(m_UUID, body);

		m_lCSSeq = m_lSeq++;
		initFPPHead(packet, 0x03000C01, m_lCSSeq, 1, 1, 1);
		m_pktDispatcher.insertPkt(packet);
	}

	private void getConfig() {
		PktBody_GetConfig body = new PktBody_GetConfig(m_hContext);
		Packet packet = new Packet(m_UUID, body);

		m_lGCSeq = m_lSeq++;
		initFPPHead(packet, 0x03000C03, m_lGCSeq, 1, 1, 1);
		m_pktDispatcher.insertPkt(packet);
	}

	private void sendData(Event[] events) {
		// Events go out 100 per batch, each batch under its own sequence; 250 events become 100,
		// 100 and 50. Only the first batch is prefixed with a PropEvent.
		final int PKT_EVENT_NUM = 100;
		int iSize = events.length;

		// Tracking for earlier unacknowledged batches is dropped here, so their events stay in the
		// database.
		m_hMap.clear();
		m_hCmpMap.clear();
		for (int i = 0; i < iSize; i += PKT_EVENT_NUM) {
			int iNum = ((i + PKT_EVENT_NUM) > iSize) ? iSize - i : PKT_EVENT_NUM;
			byte[] byData = null;
			Long[] lIds = new Long[iNum];
			for (int j = 0; j < iNum; j++) {
				byData = PktStream.append(byData, events[i+j].getBytes());
				lIds[j] = events[i+j].m_lId;
			}
			if (0 == i)
				byData = PktStream.append(new PropEvent(m_hContext).getBytes(), byData);

			sendData(byData, lIds);
		}
	}

	private long sendData(byte[] byParam, Long[] alParam) {
		// Ceiling division: a payload of 2.5 times MAX_LEN gives 3 segments, and the last one
		// carries the remaining half.
		int iSeg = byParam.length / PktBody_SendData.MAX_LEN;
		iSeg += (byParam.length % PktBody_SendData.MAX_LEN > 0) ? 1 : 0;

		long lSendSeq = m_lSeq++;
		Boolean[] bTable =  new Boolean[iSeg];
		// Tracking is registered before any segment is queued, so an ack always finds its entry.
		m_hMap.put(lSendSeq, alParam);
		Logger.debug("pack",lSendSeq,0,0,0, alParam,"");
		for (int i = 0; i < iSeg; i++)
			bTable[i] = false;
		m_hCmpMap.put(lSendSeq, bTable);
		Logger.d(TAG,"sendData() " + iSeg);
		for (int i = 0; i < iSeg; i++) {
			byte[] byData = null;
			if ((i + 1 >= iSeg) && (byParam.length % PktBody_SendData.MAX_LEN != 0)) {
				byData = Arrays.copyOfRange(byParam, i * PktBody_SendData.MAX_LEN, i * PktBody_SendData.MAX_LEN + byParam.length % PktBody_SendData.MAX_LEN);
			} else {
				byData = Arrays.copyOfRange(byParam, i * PktBody_SendData.MAX_LEN, (i + 1) * PktBody_SendData.MAX_LEN);
			}

			PktBody_SendData body = new PktBody_SendData(byData);

			initACPHead(body);

			Packet packet = new Packet(m_UUID, body);
			// All segments share one sequence and are numbered 1..iSeg. hdlrSendData uses the
			// number minus one as the flag index.
			initFPPHead(packet, 0x04000C03, lSendSeq, i + 1, iSeg, 1);
			m_pktDispatcher.insertPkt(packet);
		}
		return lSendSeq;
	}

	private void disconnectServer() {
		// The stored key is cleared first, so the next run negotiates a new one.
		UserData.setKey(m_hContext, null);

		//send to server
		Packet packet = new Packet(m_UUID, null);

		m_lDSSeq = m_lSeq++;
		initFPPHead(packet, 0x03000C02, m_lDSSeq, 1, 1, 1);
		m_pktDispatcher.insertPkt(packet);
	}

	@Override
	public void onComplete(Object objCmd) {
		// Anything that is not connect, config, disconnect or -1 (termination) is treated as a
		// data ack.
		DBObject obj = (DBObject) objCmd;
		if (obj.m_lSeqNo == m_lCSSeq)
			hdlrConnectServer(obj);
		else if (obj.m_lSeqNo == m_lGCSeq)
			hdlrGetConfig(obj);
		else if (obj.m_lSeqNo == m_lDSSeq) {
			hdlrDisconnectServer(obj);
		} else if (obj.m_lSeqNo == -1L) {
			hdlrTerminated();
		} else
			hdlrSendData(obj);
	}

	private void hdlrConnectServer(DBObject param) {
		CryptObject.getInstance().setAESKey(m_UUID, m_byKey);
		UserData.setKey(m_hContext, m_byKey);
		// Resetting to 0 stops later acks from matching connect, since 0 is never issued.
		m_lCSSeq = 0L;
		Logger.debug("connect ack",param.m_lSeqNo,param.m_iPartNo,param.m_iTotalNo,param.m_iPktSize,null,param.m_szStatus);

		// The server configuration is fetched only when the expired flag is set and
		// Const.EXIT_MECH is on.
		if (UserData.getExpired(m_hContext) && Const.EXIT_MECH) {
			//get serverconfig
			getConfig();
		}
	}

	private void hdlrGetConfig(DBObject param) {
		byte[] byData = param.m_byBody;
		LinkedList<ConfigData> myConfListdata = new LinkedList<ConfigData>();
		try {
			int iLen = 0;
			// Records each start with a 4-byte length that includes those 4 bytes. A length of 0
			// or less ends parsing.
			for (int i = 0; i < byData.length; i += iLen) {
				iLen = (int) PktStream.byteArrayToVal(Arrays.copyOfRange(byData, i, i + 4));
				if (0 >= iLen)
					break;

				myConfListdata.add(new ConfigData(Arrays.copyOfRange(byData, i, i + iLen)));
			}

			for (int i = 0; i < myConfListdata.size(); i++) {
				ConfigData cfData = myConfListdata.get(i);
				switch (cfData.m_iKey) {
				// 501 sets the expired flag and 2001 the enable flag; other keys are ignored. A
				// non-numeric value throws and skips the rest.
				case 0x01f5://501
					UserData.setExpired(m_hContext, Integer.parseInt(cfData.m_szValue));
					break;
				case 0x07d1://2001
					UserData.setEnable(m_hContext, Integer.parseInt(cfData.m_szValue));
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(TAG, "hdlrGetConfig() Exception = " + e);
		}

		Logger.debug("getconfig ack",param.m_lSeqNo,param.m_iPartNo,param.m_iTotalNo,param.m_iPktSize,null,param.m_szStatus);

		m_lGCSeq = 0L;
		// If the server turned collection off, the session and key are dropped and the run ends.
		if (false == UserData.getEnable(m_hContext)) {
			if(m_pktDispatcher!=null){
				m_pktDispatcher.deInit();
			}
			CryptObject.getInstance().clearAESKey(m_UUID);

			UserData.setKey(m_hContext, null);
			m_bRun = false;
		}
	}

	private void hdlrSendData(DBObject param) {
		Boolean[] aBoo = m_hCmpMap.get(param.m_lSeqNo);
		// Acks for a sequence that was already completed or cleared are ignored.
		if (null == aBoo)
			return;

		Logger.debug("senddata ack", param.m_lSeqNo,param.m_iPartNo,param.m_iTotalNo,param.m_iPktSize,null,param.m_szStatus);

		aBoo[param.m_iPartNo - 1] = true;

		boolean bRst = true;
		for (int i = 0; i < aBoo.length; i++) {
			if (false == aBoo[i])
				bRst = false;
		}
		if (bRst) {
			m_hCmpMap.remove(param.m_lSeqNo);
			Long[] aLon = m_hMap.remove(param.m_lSeqNo);
			if (null == aLon)
				return;

			for (int i = 0; i < aLon.length; i++) {
				DataCollectImpl.getDBHelper().deleteFromDB(aLon[i],false);
				m_iTotal--;
			}
		}

		// Checked on every ack. Zero means every event read in this run has been deleted.
		if (m_iTotal <= 0)
			disconnectServer();
	}

	private void hdlrDisconnectServer(DBObject param) {
		if(m_pktDispatcher!=null){
			m_pktDispatcher.deInit();
		}
		CryptObject.getInstance().clearAESKey(m_UUID);

		UserData.setKey(m_hContext, null);
		Logger.debug("disconnect ack",param.m_lSeqNo,param.m_iPartNo,param.m_iTotalNo,param.m_iPktSize,null,param.m_szStatus);
		m_bRun = false;
	}

	private void hdlrTerminated() {
		if(m_pktDispatcher!=null){
			m_pktDispatcher.deInit();
		}
		CryptObject.getInstance().clearAESKey(m_UUID);
		UserData.setKey(m_hContext, null);
		Logger.debug("terminated");
		m_bRun = false;
	}

	public class SendTask extends TimerTask {
		@Override
		public void run() {
			DBLoader.this.start();
		}
	}
}
