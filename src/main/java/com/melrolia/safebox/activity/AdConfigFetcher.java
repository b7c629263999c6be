/*
 * Runs on a background thread to request an ad configuration from a server, fetch the image that
 * the reply names into a local cache file, and report that file to a Handler. run() builds a JSON
 * body from the app's APPID meta-data and encrypts it with AES. The key comes from ten random
 * letters, which are also appended after the ciphertext, and the result is POSTed as a single
 * token field. When the first response line has status 1, downloadAndNotify downloads the URL in
 * its msg field, unless the cache file already exists, and sends message 0 carrying the file.
 * setContext and setServerUrl must be called before start().
 */
package com.melrolia.safebox.activity;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class AdConfigFetcher extends Thread {
	private Handler handler;
	private File cacheFile;
	/**
	 * AES key length in bytes; normalizeKey pads or cuts the key to this, and 16 ASCII characters
	 * give a 128-bit key.
	 */
	private int keyLength = 16;
	private Context context;
	/**
	 * Holds Base64 text that run decodes into the request URL; a null value throws inside run and
	 * is only logged.
	 */
	private String serverUrl;
	private String cipherAlgorithm = "AES";

	public AdConfigFetcher(File cacheFile, Handler handler) {
		this.handler = handler;
		this.cacheFile = cacheFile;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	@Override
	public void run() {
		super.run();
		HttpURLConnection urlConnection = null;
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			String appId = appInfo.metaData.getString("APPID");
			// Ten random letters, not a clock value; six of them form the key and all ten are
			// appended to the token.
			String timestamp = randomLetters(10);
			String signKey = extractSignKey(timestamp);
			String body = buildRequestBody(appId);
			String token = buildSignedToken(signKey, body, timestamp);
			// The NO_PADDING flag is used for decoding; any decode or URL error ends the thread
			// through the catch below.
			URL url = new URL(new String(Base64.decode(serverUrl.getBytes("utf-8"), Base64.NO_PADDING)));
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			urlConnection.setRequestMethod("POST");
			DataOutputStream writer = new DataOutputStream(urlConnection.getOutputStream());
			// The token is URL-encoded here after buildSignedToken already turned "+" into "%2b",
			// so that percent sign is encoded again.
			writer.writeBytes("token=" + URLEncoder.encode(token, "UTF-8"));
			writer.flush();
			writer.close();

			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(urlConnection.getInputStream()));

				// Only the first response line is read; an empty body makes readLine return null,
				// which throws and is caught.
				String responseBody = reader.readLine().toString();
				reader.close();
				urlConnection.disconnect();
				// Only status 1 leads to a download; parseStatus gives -1 or 0 for missing or
				// unparsable status, and then no message is sent.
				if (parseStatus(responseBody) == 1) {

					downloadAndNotify(responseBody);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}

	/**
	 * Fetches the image only once: if the cache file exists it is reported as it is, without
	 * checking its content.
	 */
	private void downloadAndNotify(String responseBody) {
		HttpURLConnection urlConnection = null;
		InputStream inputStream = null;
		FileOutputStream outputStream = null;
		try {
			JSONObject json = new JSONObject(responseBody);
			String imgUrl = json.getString("msg");
			if (!cacheFile.exists()) {
				urlConnection = (HttpURLConnection) new URL(imgUrl).openConnection();
				urlConnection.connect();
				// A non-OK response sends no message, so the handler hears nothing for this run.
				if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					inputStream = urlConnection.getInputStream();
					outputStream = new FileOutputStream(cacheFile);
					byte buffer[] = new byte[1024];
					int count = 0;
					// The loop stops when read returns -1 at end of stream, copying 1024 bytes at
					// a time.
					while ((count = inputStream.read(buffer)) > 0) {
						outputStream.write(buffer, 0, count);
					}
					outputStream.flush();
					outputStream.close();
					// Nulling the stream marks the copy as complete, so the finally block keeps
					// the file.
					outputStream = null;
					inputStream.close();
					urlConnection.disconnect();
					handler.obtainMessage(0, cacheFile).sendToTarget();
				}
			} else {
				handler.obtainMessage(0, cacheFile).sendToTarget();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached only when an exception struck while the file was open, so the partial
				// file is deleted and a later run downloads it again.
				cacheFile.delete();
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

	}

	/**
	 * Base64 output without NO_WRAP contains line breaks, which are removed; for example
	 * ciphertext "Ab+c" with letters "xyzxyzxyzx" becomes "Ab%2bcxyzxyzxyzx".
	 */
	private String buildSignedToken(String signKey, String body, String timestamp) {
		return (encryptAes(signKey, body) + timestamp).replace("+", "%2b").replace("\n", "").replace("\r", "");
	}

	/**
	 * adtype and gysdkv are fixed values and time is the current epoch milliseconds; a put failure
	 * is only logged and the partial object is returned.
	 */
	private String buildRequestBody(String appId) {
		JSONObject bodyRequest = new JSONObject();
		try {
			bodyRequest.put("appid", appId);
			bodyRequest.put("adtype", 0);
			bodyRequest.put("gysdkv", 46);
			bodyRequest.put("time", System.currentTimeMillis());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bodyRequest.toString();
	}

	/**
	 * Returns "" on any failure, leaving a token of just the ten letters; "AES" uses the
	 * provider's default mode and padding, and the body bytes use the platform charset.
	 */
	private String encryptAes(String signKey, String body) {
		try {
			byte[] raw = normalizeKey(signKey);
			Cipher cipher = Cipher.getInstance(cipherAlgorithm);
			SecretKeySpec skeySpec = new SecretKeySpec(raw, cipherAlgorithm);
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			byte[] encrypted = cipher.doFinal(body.getBytes());
			return Base64.encodeToString(encrypted, Base64.NO_PADDING);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "";
	}

	/**
	 * Picks characters 0, 2, 4, 6, 7 and 8, so the input needs at least nine characters;
	 * "aBcDeFgHiJ" gives "acegHi".
	 */
	private String extractSignKey(String timestamp) {
		return new StringBuilder(String.valueOf(timestamp.charAt(0))).append(String.valueOf(timestamp.charAt(2)))
				.append(String.valueOf(timestamp.charAt(4))).append(String.valueOf(timestamp.charAt(6)))
				.append(String.valueOf(timestamp.charAt(7))).append(String.valueOf(timestamp.charAt(8))).toString();
	}

	/**
	 * For each character randomInRange(0, 2) gives 0, 1 or 2; 0 or 1 selects 97..122 (a..z) and 2
	 * selects 65..90 (A..Z), so about two thirds are lowercase.
	 */
	private String randomLetters(int length) {
		byte[] chars = new byte[length];
		for (int i = 0; i < chars.length; i++) {
			int intRandom = randomInRange(0, 2);
			if (intRandom == 0 || intRandom == 1) {
				chars[i] = (byte) (randomUpTo(26) + 96);
			} else {
				chars[i] = (byte) (randomUpTo(26) + 64);
			}
		}
		return new String(chars);
	}

	private int randomUpTo(int maxValue) {
		// Gives 1..maxValue inclusive, since Math.random() is below 1; with 26, r = 0.999 gives 26
		// and r = 0 gives 1.
		return (int) (Math.random() * maxValue + 1);
	}

	/**
	 * Gives minValue..maxValue; draws below minValue are raised to it, so minValue gets extra
	 * weight when it is above 0.
	 */
	private int randomInRange(int minValue, int maxValue) {
		int intRan = (int) (Math.random() * (maxValue + 1));
		if (intRan < minValue) {
			intRan = minValue;
		}
		return intRan;
	}

	/**
	 * Pads with '0' until keyLength is reached, so "acegHi" becomes "acegHi0000000000"; longer
	 * keys are cut to 16 characters.
	 */
	private byte[] normalizeKey(String signKey) {
		int length = signKey.length();
		if (length < keyLength) {
			while (length < keyLength) {
				StringBuffer sb = new StringBuffer();
				sb.append(signKey).append("0");
				signKey = sb.toString();
				length = signKey.length();
			}
		} else if (length > 16) {
			signKey = signKey.substring(0, 16);
		}
		return signKey.getBytes();
	}

	/**
	 * Returns -1 when the text is empty or lacks "status", 0 when parsing or reading the field
	 * throws, and otherwise the field's value.
	 */
	private int parseStatus(String response) {
		int status = 0;
		JSONObject jsonObject = null;
		try {
			if (!TextUtils.isEmpty(response) && response.contains("status")) {
				jsonObject = new JSONObject(response);
				if (jsonObject != null && jsonObject.length() > 0) {
					status = jsonObject.getInt("status");
				} else {
					status = -1;
				}
			} else {
				status = -1;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return status;
	}

}
