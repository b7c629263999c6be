/*
 * Builds the body of a config request by appending five ConfigData records, each a numeric key and
 * a value, into one byte array in a fixed order: package name, app version code, SDK level, device
 * model and Const.VERSION_CODE. getBytes hands out that array and getSize gives its length, or 0
 * while it is null.
 */
package com.melrolia.DataCollect.Cmd.Body;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.melrolia.DataCollect.Cmd.ConfigData;
import com.melrolia.DataCollect.Common.Const;
import com.melrolia.DataCollect.Common.Util.PktStream;

public class PktBody_GetConfig extends PktBody
{
	public static final String TAG = PktBody_GetConfig.class.getSimpleName();

	public static final int PACKAGE_NAME = 1001;
	public static final int PACKAGE_VERSION = 1002;
	public static final int ANDROID_VERSION = 1003;
	public static final int PHONE_MODEL_NAME = 1004;
	public static final int DATACOLLECT_VERSION = 1005;

	public static final int EXPIRED_TIME = 501;
	public static final int UPLOAD_ENABLE = 2001;
	
	/**
	 * Holds every record appended by the constructor, back to back; getBytes returns this same
	 * array.
	 */
	public byte []m_byData = null;
	
	public PktBody_GetConfig( Context hContext )
	{
		ConfigData cdConfig = new ConfigData( PACKAGE_NAME, hContext.getPackageName() );
		m_byData = PktStream.append( m_byData, cdConfig.getBytes());

		// If the package lookup below fails, 0 is still sent as the package version.
		int iVersion = 0;

		try 
		{
			iVersion = hContext.getPackageManager().getPackageInfo(
					hContext.getPackageName(), 0).versionCode;
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
		}

		cdConfig = new ConfigData( PACKAGE_VERSION, iVersion );
		m_byData = PktStream.append( m_byData, cdConfig.getBytes());

		cdConfig = new ConfigData( ANDROID_VERSION, Build.VERSION.SDK_INT );
		m_byData = PktStream.append( m_byData, cdConfig.getBytes());

		cdConfig = new ConfigData( PHONE_MODEL_NAME, Build.MODEL );
		m_byData = PktStream.append( m_byData, cdConfig.getBytes());
		
		// Sends this library's own version, a compile-time constant, after the host app's version
		// details.
		cdConfig = new ConfigData( DATACOLLECT_VERSION, Const.VERSION_CODE );
		m_byData = PktStream.append( m_byData, cdConfig.getBytes());
	}
	
	@Override
	public byte[] getBytes() {
		return m_byData;
	}

	public int getSize() {
		// A null array counts as size 0.
		return m_byData == null ? 0 : m_byData.length;
	}
}
