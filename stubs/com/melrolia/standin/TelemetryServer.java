// Stand-in for DataCollect's telemetry server (the maker's server, not reachable): UDP on loopback at
// Const.SERVER_PORT. It opens the session key with its RSA private key (the stand-in libDataCollect,
// stubs/native/DataCollect.c, gives the client the public half), answers the key exchange, config and
// data parts with the acknowledgements DBLoader expects, and keeps the records it received, decrypted.
package com.melrolia.standin;

import com.melrolia.DataCollect.Cmd.ConfigData;
import com.melrolia.DataCollect.Cmd.Event;
import com.melrolia.DataCollect.Cmd.PktHeader_ACP;
import com.melrolia.DataCollect.Cmd.PktHeader_FPP;
import com.melrolia.DataCollect.Common.Const;
import com.melrolia.DataCollect.Common.Crypt.CryptObject;
import com.melrolia.DataCollect.Common.Crypt.CryptSyn;
import com.melrolia.DataCollect.Common.Util.PktStream;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;

public class TelemetryServer extends Thread {
	public static final int CONNECT = 0x03000C01, DISCONNECT = 0x03000C02, GET_CONFIG = 0x03000C03,
			SEND_DATA = 0x04000C03;
	private static final String PRIVATE_KEY = "MIIEvAIBADANBgkqhkiG9w0BAQEFAASCBKYwggSiAgEAAoIBAQC4t23VGUzUN/cGftaMdgYGaUwTMpOk9hS1/D9yXCyY99j6Q03Rd/bnVhauoMOJAB2fH/Oh23scJN/EEIheCuZX1DrnE/W36NiKSHGtmdHaXjPhlAnonR0ZcBGYcH9jsutZvFKPppc0EbAmy7N3nOxUWEUj1UaOThEDfrKDSlx+Erf+stAc8RtKGep6qJgglQCbhRf82jU+0UmVDypUbAv3e8ZuHo4rh+Ecg9SlU/7V+Q9d1z78oLVB1LyJRmEE0nc4Vp4emxcsqeHyrKy+H8TUsDbSo3U4DHBDGQ2KcoKyg/gNU08INg/zTctgWku+h2P/hL4X96L+2WnPeMO4FmLXAgMBAAECggEADE48BOxQj/rCfC5LAMSEFj1Bki3WZDD4pD8PwwCc//vS+qktL/0796FmlW+kVyYo0wb/5hKHGxLhzWAEla9INSWwXuCXiA79DglReW07675G2opQNqzw2Vb79RnZgrzSrQG8xlEk1ZUwFQWRCTDtFZlj0cVNlAFjZMY2AkUb8FIV5HivWquUqnAOIVPMvZ5T6dHndNQ5eYneQn17fN/y9kVd54HMou9Y4T8cWMQBpdkydzZ0gpffpIN4BXcrxzJQ2uCE+sEDEnLuXyxT92j1vTyoQkH41/MhSyhIxF0tySk4+wRl11D8HlSfkW48ULCvezL2agCVd+RcjjagBTUJIQKBgQDnSaWq+OCEpNRQaTfVI04NdP9VIrz0/wrNKuM3z5MTs6fESb0Zaq5oMelkrZH2dMwjAdL44zrH/DGsKJDfDueFw/WnP0q7nSeAkVKHmMIiq1T+W/6YzflBBAaRSjIDHUR8AlPdhzXPZGRWWAzXg2itU6tJ8U9dirxAcmvCjnpF3wKBgQDMc+7ITQ3uILb365EBw0iAc7JduPIT713kpYZ7HgjxVUg2ZKlziZ3K+HEQontpfM02cy6f3c12VnVqJtM4pTsJErrNKrgIzLlU8Y2PSl5jDxCMnAoeFwypbLcE8xdx9bOwzOGbRMsLeaSCKdptYABUo/dhVM2YGdN9aYeJrKfSCQKBgAuYv7vA2tELyrF1dR00tfcqxJqqMTs/hnUfD2F/AOrd+S14XQjnNnN2/TLVGRp4ZLvknYVpL0tTs9Hj/s+QWb91Qd3u6HpbuN1TbAXsfN9sI8jVKADVYwgFgabLR5KsZwCoxTe4TdRmPjmuFIbByf/W0CHW/Zm9GQ9KLWkF58+VAoGANUFxjm071q5g2p1azTm/9e2tJWqabATq0Tcom4NMUwii4cBAv162YntqgCnCucyPa8J+/5d4AH4u4XKxjEzF3uwpCm45N9mT4QN2mz+E7IqtBeNTY1kfrDYsSjbEAaQ9pS0JCzfVJ+0Mo/cg9WKPU3zOYGUFlLwNcdp+Oqdlo3kCgYA7tRMxGPCQLr925RLbUJZJTGSRgcuj/Ind3GwsAHeC7ibOaR+mwq2IkWpWFC9oOdUfgBnlbmn4OSQyGfBRfzl8HrVn+G6AN9rUE6Qi60wRkrcQX4Mrs9drDE+5d/pplFhT4Xkh6AzC9FyY9g9DUXPh1in5dxB6M0vUUWuNSeZmkw==";

	/** Function ids of the requests, in order of arrival (resent ones too). */
	public final List<Integer> requests = Collections.synchronizedList(new ArrayList<Integer>());
	/** Entries of the config requests, and the records of the completed data batches. */
	public final List<ConfigData> configAsked = Collections.synchronizedList(new ArrayList<ConfigData>());
	public final List<Event> records = Collections.synchronizedList(new ArrayList<Event>());

	private final DatagramSocket socket;
	private final PrivateKey privateKey;
	private final Map<UUID, CryptSyn> keys = new HashMap<UUID, CryptSyn>();
	private final Map<Long, byte[][]> parts = new HashMap<Long, byte[][]>();
	private final Set<Long> done = new HashSet<Long>();

	public TelemetryServer() throws Exception {
		socket = new DatagramSocket(Const.SERVER_PORT, InetAddress.getLoopbackAddress());
		privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
		setDaemon(true);
		start();
	}

	public void close() {
		socket.close();
	}

	@Override
	public void run() {
		byte[] buf = new byte[65536];
		while (!socket.isClosed()) {
			try {
				DatagramPacket dp = new DatagramPacket(buf, buf.length);
				socket.receive(dp);
				byte[] reply = answer(Arrays.copyOf(buf, dp.getLength()));
				socket.send(new DatagramPacket(reply, reply.length, dp.getSocketAddress()));
			} catch (IOException e) {
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private byte[] answer(byte[] dg) throws Exception {
		ByteBuffer bb = ByteBuffer.wrap(dg);
		PktHeader_FPP head = new PktHeader_FPP(bb);
		byte[] uid = new byte[16];
		bb.get(uid);
		UUID user = CryptObject.getUUIDFromBytes(uid);
		byte[] body = Arrays.copyOfRange(dg, bb.position(), dg.length);
		requests.add(head.m_iIdFun);
		byte[] replyBody = new byte[0];
		switch (head.m_iIdFun) {
		case CONNECT:
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, privateKey);
			CryptSyn key = new CryptSyn();
			key.init(rsa.doFinal(body));
			keys.put(user, key);
			break;
		case GET_CONFIG:
			byte[] plain = keys.get(user).decrypt(body);
			for (int i = 0, len; i < plain.length; i += len) {
				len = (int) PktStream.byteArrayToVal(Arrays.copyOfRange(plain, i, i + 4));
				configAsked.add(new ConfigData(Arrays.copyOfRange(plain, i, i + len)));
			}
			replyBody = keys.get(user).encrypt(PktStream.append(new ConfigData(501, 86400).getBytes(), // expires in a day
					new ConfigData(2001, 1).getBytes())); // upload enabled
			break;
		case SEND_DATA:
			byte[] data = keys.get(user).decrypt(body);
			byte[][] seg = parts.get(head.m_lSeqNo);
			if (seg == null)
				parts.put(head.m_lSeqNo, seg = new byte[head.m_iTotalNo][]);
			seg[head.m_iPartNo - 1] = Arrays.copyOfRange(data, PktHeader_ACP.getSize(), data.length);
			if (!done.contains(head.m_lSeqNo) && !Arrays.asList(seg).contains(null)) {
				done.add(head.m_lSeqNo);
				byte[] stream = null;
				for (byte[] s : seg)
					stream = PktStream.append(stream, s);
				readRecords(stream);
			}
			break;
		case DISCONNECT:
			keys.remove(user);
			break;
		}
		head.m_iLenPkt = PktHeader_FPP.getSize() + 16 + replyBody.length;
		return ByteBuffer.allocate(head.m_iLenPkt).put(head.getBytes()).put(uid).put(replyBody).array();
	}

	private void readRecords(byte[] stream) {
		ByteBuffer bb = ByteBuffer.wrap(stream);
		while (bb.remaining() >= Event.HEAD_SIZE) {
			int len = bb.getInt();
			Event ev = new Event(bb.getShort(), bb.getShort(), new byte[len - Event.HEAD_SIZE]);
			ev.m_lGenTime = bb.getLong();
			ev.m_iDurTime = bb.getInt();
			bb.get(ev.m_byValue);
			records.add(ev);
		}
	}
}
