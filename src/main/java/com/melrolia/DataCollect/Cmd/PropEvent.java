package com.melrolia.DataCollect.Cmd;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.melrolia.DataCollect.Common.Util.UserData;
import com.melrolia.DataCollect.Properties;

import java.util.ArrayList;
import java.util.List;

/**
 * Device record put ahead of the first batch: page 0, event 0, value "accs=...\napps=..." with the
 * account types and the user-installed packages. Each list is sent only when it changed or 30 days
 * passed (UserData), else empty.
 */
public class PropEvent extends Event {
	public PropEvent(Context hContext) {
		super((short) 0);
		m_lGenTime = System.currentTimeMillis();
		List<String> lstAccs = new ArrayList<String>();
		List<String> lstApps = new ArrayList<String>();
		try {
			for (Account acc : AccountManager.get(hContext).getAccounts())
				if (!lstAccs.contains(acc.type))
					lstAccs.add(acc.type);
		} catch (Exception e) {
			// no permission to read accounts
		}
		for (PackageInfo pi : hContext.getPackageManager().getInstalledPackages(0))
			if (pi.applicationInfo == null || (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
				lstApps.add(pi.packageName);
		Properties prop = new Properties();
		prop.put("accs", UserData.getACCs(hContext, lstAccs.toArray(new String[0])));
		prop.put("apps", UserData.getAPPs(hContext, lstApps.toArray(new String[0])));
		m_byValue = prop.getBytes();
	}
}
