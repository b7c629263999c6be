package com.melrolia.DataCollect;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Key/value bag sent as an event value: "key=value" lines in UTF-8.
 */
public class Properties extends LinkedHashMap<String, String> {
	public static byte[] getBytes(String szValue) {
		return szValue.getBytes(StandardCharsets.UTF_8);
	}

	public byte[] getBytes() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> elm : entrySet())
			sb.append(elm.getKey()).append('=').append(elm.getValue()).append('\n');
		return getBytes(sb.toString());
	}
}
