/*
 * Clears stored passwords when a broadcast names a fingerprint by its user_id and finger extras. A
 * match with the pair saved for the real password clears both the real and the fake password. A
 * match with the fake password's pair clears only the fake password.
 */
package com.melrolia.safebox.lock.pwdchecker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class FingerprintReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            int userId = PwdChecker.getUserId(context, false);
            int finger = PwdChecker.getFinger(context, false);
            
            // -1 marks an unset value. If no real fingerprint pair is stored, even a match with
            // the fake pair is ignored.
            if (userId != -1 && finger != -1) {
                int userIdDel = intent.getIntExtra("user_id", -1);
                int fingerDel = intent.getIntExtra("finger", -1);
                // Missing extras read as -1, so they cannot match the real pair, which was checked
                // above to be set.
                if ((userIdDel == userId) && (fingerDel == finger)) {
                    Log.d("FingerprintReceiver", "-- Clear password!!!");
                    PwdChecker.clearPwd(context);
                    PwdChecker.clearFakePwd(context);
                }else if ((userIdDel == PwdChecker.getUserId(context, true))
                        && (fingerDel == PwdChecker.getFinger(context, true))) {
                    Log.d("FingerprintReceiver", "-- Clear fake password!!!");
                    PwdChecker.clearFakePwd(context);
                }
            }
        }
    }

}
