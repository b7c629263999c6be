/*
 * Moves text messages and call records for private numbers between the system providers and the
 * app's own provider, and sends texts from the app while recording them there. Outgoing texts are
 * first written to the app's SMS table; a background thread then sends them one at a time, and
 * each sent broadcast updates that row's type and wakes the thread through the shared object
 * monitor. Call records arrive as handler messages: a 111 message moves the newest system call-log
 * row for a private number into the app's log. A missed call comes back as a 222 message, which
 * posts a notification and may send an automatic reply.
 */
package com.melrolia.safebox.contacts.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.provider.Telephony.Sms;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import com.android.internal.telephony.ITelephony;
import com.melrolia.safebox.contacts.async.ReflectUtils;
import com.melrolia.safebox.R;
import com.melrolia.safebox.contacts.SafeBoxMainActivity;
import com.melrolia.safebox.contacts.editor.ContactItem;
import com.melrolia.safebox.contacts.provider.SafeBoxContacts;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MessageUtils {
	protected static final String TAG = "MessageUtils";
	/**
	 * The index comments give each column's position, but getCallLog and insertPrivateCallLog look
	 * columns up by name, so only the set of columns matters to them.
	 */
	private static final String[] CALL_LOG_PROJECTION = new String[] {
        Calls._ID, // 0
        Calls.NUMBER, // 1
        Calls.DATE, // 2
        Calls.DURATION, // 3
        Calls.TYPE, // 4
        Calls.CACHED_NAME, // 5
        Calls.CACHED_NUMBER_TYPE, // 6
        Calls.CACHED_NUMBER_LABEL, // 7
    };
	/**
	 * Monitor shared by the sending thread in sendMessage, which waits on it, and each sent
	 * receiver, which notifies it once a result is known.
	 */
	static Object object = new Object();
	/**
	 * 
	 * when receiver safebox sms ,insert sms to safebox 
	 * when mms msg , no support
	 * 
	 * */
	public static void insertSmsToBlockSms(Context context,String selectNumber){
		/**
		 * this condition:
		 * when receiver sms ,check the record in contacts,we get the number to compare with selectNumber.
		 * for preventing some number , its attribation and region , will have some difference
		 * ,so use the following condition to compare.
		 * */
		String selection = "PHONE_NUMBERS_EQUAL(address, ?)";
		
		// Rows are read from the system SMS provider and only copied into the app's table; the
		// system rows are left in place.
		Uri uri = Uri.parse("content://sms");
		Uri safebox_uri = SafeBoxContacts.PSms.SMS_URI;
		
		String[] projection =  { Sms._ID , Sms.ADDRESS, Sms.DATE , Sms.BODY, Sms.READ, Sms.TYPE, Sms.THREAD_ID , Sms.SERVICE_CENTER, Sms.LOCKED };
		// Cursor columns 1 to 8 below follow this projection; column 0, the id, is not copied.
		Cursor contacts_cursor = context.getContentResolver().query(uri, projection , selection  , new String[] { selectNumber }, null  );
		ArrayList<ContentProviderOperation> operations = null ;
		if( contacts_cursor != null ){
			try {
				// operations stays null when no message matches, so the batch below is skipped.
				if( contacts_cursor.moveToFirst() ){
					operations = new ArrayList<ContentProviderOperation>();
					do{
						String address = contacts_cursor.getString(1);
						String date = contacts_cursor.getString(2);
						String body = contacts_cursor.getString(3);
						String read = contacts_cursor.getString(4);
						String type = contacts_cursor.getString(5);
						String thread_id = contacts_cursor.getString(6);
						String service_center = contacts_cursor.getString(7);
						String locked = contacts_cursor.getString(8);							
						ContentProviderOperation operation = ContentProviderOperation.newInsert(safebox_uri)
								.withValue(Sms.ADDRESS, address)
								.withValue(Sms.DATE, date)
								.withValue(Sms.BODY, body)
								.withValue(Sms.READ, read)
								.withValue(Sms.TYPE, type)
								.withValue(Sms.THREAD_ID, thread_id)
								.withValue(Sms.SERVICE_CENTER, service_center)
								.withValue(Sms.LOCKED, locked).build();
						operations.add(operation);
					}while (contacts_cursor.moveToNext());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if ( contacts_cursor != null ) {
					contacts_cursor.close();
					contacts_cursor = null;
				}
			}
		}		
		if( operations != null ){
			try {
				// The whole batch goes to the app provider's authority in one call, so a failure
				// is only printed and no row after the failing one is inserted.
				context.getContentResolver().applyBatch("com.melrolia.safebox.contacts.provider", operations  );
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 
	 * copy the safebox sms of the given number to the sms provider
	 * 
	 * */
	public static void insertPSmsToSms(Context context, String selectNumber){
		// PHONE_NUMBERS_EQUAL lets two forms of the same number match, with or without a country
		// prefix.
		String selection = "PHONE_NUMBERS_EQUAL(address, ?)";
		String[] selectionArgs={selectNumber};
		insertBlockSmsToSms(context, selection, selectionArgs);		
	}
	
	/**
	 * Copies rows of the app's SMS table that match the given selection into the system SMS
	 * provider, using the same batch pattern as insertSmsToBlockSms.
	 */
	public static void insertBlockSmsToSms(Context context, String selection, String[] selectionArgs){
		Cursor cursor = null;
		Uri uri = SafeBoxContacts.PSms.SMS_URI;
		String[] projection = new String[] {Sms.ADDRESS,Sms.TYPE, Sms.BODY, 
				Sms.DATE, Sms.READ, Sms.THREAD_ID, Sms.SERVICE_CENTER, Sms.LOCKED};		
		cursor = context.getContentResolver().query(uri, projection, selection,selectionArgs, null);
		Uri smsuri = Uri.parse("content://sms");
		ArrayList<ContentProviderOperation> operations = null ;
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					operations = new ArrayList<ContentProviderOperation>();
					do{
				        // Columns are found by name here, so the order of the projection does not
				        // matter.
				        String address = cursor.getString(cursor.getColumnIndex(Sms.ADDRESS));
				        String date = cursor.getString(cursor.getColumnIndex(Sms.DATE));
				        String body = cursor.getString(cursor.getColumnIndex(Sms.BODY));
				        String read = cursor.getString(cursor.getColumnIndex(Sms.READ));
				        String type = cursor.getString(cursor.getColumnIndex(Sms.TYPE));
				        String service_center = cursor.getString(cursor.getColumnIndex(Sms.SERVICE_CENTER));
				        String locked = cursor.getString(cursor.getColumnIndex(Sms.LOCKED));							
						ContentProviderOperation operation = ContentProviderOperation.newInsert(smsuri)
								.withValue(Sms.ADDRESS, address)
								.withValue(Sms.DATE, date)
								.withValue(Sms.BODY, body)
								.withValue(Sms.READ, read)
								.withValue(Sms.TYPE, type)
								.withValue(Sms.SERVICE_CENTER, service_center)
								.withValue(Sms.LOCKED, locked).build();
						operations.add(operation);
					}while (cursor.moveToNext());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if ( cursor != null ) {
					cursor.close();
					cursor = null;
				}
			}
		}
		if( operations != null && context != null){
			try {
				context.getContentResolver().applyBatch("sms", operations  );
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The convenience overloads pass -1 for whichever of group id and slot id they leave out.
	 */
	public static long sendMessage(String text,Context context,String desAddress){
		return sendMessage(text,context,desAddress,-1);
	}
	
	public static long sendMessage(String text,Context context,String desAddress,int soltId){
		
		return sendMessage(text,context,desAddress,-1,soltId);
	}

	public static long sendMessage(String text,Context context,String desAddress,long groupid){
		return sendMessage(text,context,desAddress,groupid,-1);
	}
	
	/**
	 * Each part returned by divideMessage is stored and sent as its own message to each address.
	 * The method returns the group id right away, before any message has been sent.
	 */
	public static long sendMessage(String text,Context context,String desAddress,long groupid,int soltId){
		Intent intent = new Intent("SENT_SMS_ACTION");
		// Request code 0 with no flags, so every send in the loop reuses this single sent intent.
		PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, intent, 0);
		SmsManager smsManager = SmsManager.getDefault();
        List<String> divideContents = smsManager.divideMessage(text);
        // Addresses are comma separated; only when there is more than one is a group created.
        String[] desAddressArray = desAddress.split(",");
        boolean isMore = false;
        if(desAddressArray.length>1){
        	isMore = true;
        }
        final ArrayList<MessageObj> messageObj = new ArrayList<MessageObj>();
        for(String divideContent : divideContents){
        	for(int i = 0;i < desAddressArray.length; i++){
        		Uri uri;
        		// With several recipients and no group given, the first row's own id becomes the
        		// group id, and every later row gets it. Example: "a,b", two parts and a new row
        		// id of 42 give four rows, all in group 42, and 42 is returned.
        		if(isMore&&i==0&&groupid==-1){
        			uri =  insertPsms(context, divideContent, desAddressArray[i],soltId);  //插入信息到隐私数据库
        			groupid = ContentUris.parseId(uri);
        			// The first row is inserted before its id is known, so its group_id is written
        			// afterwards.
        			updatePsms(context,uri, groupid);
                	
        		}else{
        			uri =  insertPsms(context, divideContent, desAddressArray[i],groupid);  //插入信息到隐私数据库
        		}
        		MessageObj obj = new MessageObj();
            	obj.address = desAddressArray[i];
            	obj.uri = uri;
            	obj.text = divideContent;
            	messageObj.add(obj);
        	}
        	
        }
       
        
        new Thread(new Runnable(){
			@Override
			public void run() {
				ArrayList<String> messages = new ArrayList<String>();
				ArrayList<PendingIntent> sPI = new ArrayList<PendingIntent>();
				sPI.add(sentPI);
				// Locking on the class makes batches from separate sendMessage calls go out one
				// after another, so only one sent receiver is registered at a time.
				synchronized (MessageUtils.class) {
				for(int i = 0;i < messageObj.size();i++){
					// A new receiver is created for each row so that the sent result updates that
					// row's uri.
					BroadcastReceiver mreceiver = getReceiver(messageObj.get(i).address,messageObj.get(i).uri);
					context.registerReceiver(mreceiver, new IntentFilter("SENT_SMS_ACTION"));
	        	// The list is refilled with this part alone, so each call sends exactly one part.
	        	messages.clear();
	        	messages.add(messageObj.get(i).text);
	        	SmsManager smsManager = SmsManager.getDefault();
	        	smsManager.sendMultipartTextMessage(messageObj.get(i).address,null,messages,sPI,null);
	        	// wait until the sent receiver reports the result
	        	synchronized (object) {
	        		try {
	        		    // Waits up to 480000 ms (8 minutes) for the receiver's notify before the
	        		    // next row is sent.
	        		    object.wait(8*60*1000);
	        		} catch (InterruptedException e) {
	        		    e.printStackTrace();
	        		}				
				}
	        	// Unregistering before the next send keeps a later SENT_SMS_ACTION broadcast from
	        	// reaching this row's receiver.
	        	context.unregisterReceiver(mreceiver);
				}   //for end
				}
			}
        	
        }).start();
		return groupid;
	}
	
	/**
	 * Rows start with type 6; the sent receiver later changes it to 2 or 5. Unlike the overload
	 * below, this one sets no group_id.
	 */
	public static Uri insertPsms(Context context,String text,String desAddress){
		ContentValues values = new ContentValues(); 
		values.put("address", desAddress);
		values.put("body", text);
		values.put("type", 6);
		values.put("date", System.currentTimeMillis());	
		Uri uri = context.getContentResolver().insert(SafeBoxContacts.PSms.SMS_URI, values);
		return uri;
	}
	
	/**
	 * Returns the uri of the new row, whose last segment is the id that sendMessage and updatePsms
	 * parse.
	 */
	public static Uri insertPsms(Context context,String text,String desAddress,long groupid){
		ContentValues values = new ContentValues(); 
		values.put("address", desAddress);
		values.put("body", text);
		values.put("type", 6);
		values.put("date", System.currentTimeMillis());	
		values.put("group_id", groupid);
		Uri uri = context.getContentResolver().insert(SafeBoxContacts.PSms.SMS_URI, values);
		return uri;
	}
	
	public static void updatePsms(Context context,Uri uri,long groupId){
		ContentValues values = new ContentValues(); 
		values.put("group_id", groupId);
		Log.e("", "uri--:"+uri.toString());
		// The id is taken from the last path segment of the row uri and matched against _id in the
		// app's SMS table.
		String where = "_id = '" + ContentUris.parseId(uri)+"'";
		context.getContentResolver().update(SafeBoxContacts.PSms.SMS_URI, values, where, null);
	}
	
	/**
	 * The receiver keeps the address and uri of one queued message and reports that message's
	 * result.
	 */
	public static BroadcastReceiver getReceiver(String address,Uri smsUri){		
		 return new BroadcastReceiver(){
				@Override
				public void onReceive(Context context, Intent arg1) {
					// The database updates run on their own threads, so onReceive returns right
					// after it starts them.
					Uri uri = smsUri;
					int result = getResultCode();
					switch (result) {
					case Activity.RESULT_OK://发送成功
						new Thread(new Runnable() {
							@Override
							public void run() {
								ContentValues cv = new ContentValues();
								// mark the message as sent
								cv.put("type", 2);
								cv.put("date", System.currentTimeMillis());	
								Log.e("", "uri--:"+uri.toString());
								String where = "_id = '" + ContentUris.parseId(uri)+"'";
								context.getContentResolver().update(SafeBoxContacts.PSms.SMS_URI, cv, where, null);								
							}
						}).start();										
						break;						
					// The error cases fall through on purpose. Generic failure, radio off, null
					// PDU and any other code all end by marking the row failed (type 5).
					default:
					case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
						Log.e("MainActivity", "divideContents:11111");					
					case SmsManager.RESULT_ERROR_RADIO_OFF:
						Log.e("MainActivity", "divideContents:222222");	
					case SmsManager.RESULT_ERROR_NULL_PDU://发送失败
						Log.e("MainActivity", "divideContents:333333333");	
						new Thread(new Runnable() {
							@Override
							public void run() {
								ContentValues cv = new ContentValues();
								cv.put("type", 5);
								cv.put("date", System.currentTimeMillis());	
								Log.e("", "uri--:"+uri.toString());
								String where = "_id = '" + ContentUris.parseId(uri)+"'";
								context.getContentResolver().update(SafeBoxContacts.PSms.SMS_URI, cv, where, null);								
							}
						}).start();									
						break;
					}
					// Notify runs for every result code, so the sending thread always moves on to
					// the next row.
					synchronized (object) {
						object.notify();
					}
				}	        		
	        };
	    }

	
	/**
	 * 
	 * check the sim state
	 * @return true--sim state is SIM_STATE_ABSENT, false--any other state or an error
	 * */
	public static boolean isSimAbsent(Context context) {
		// Returns false both for any state other than SIM_STATE_ABSENT and when the lookup throws,
		// for example on a null manager.
		boolean isAbsent = false;
		try {
			TelephonyManager mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			Log.e("MessageUtil", "SimState---:"+mgr.getSimState());
			if (TelephonyManager.SIM_STATE_ABSENT != mgr.getSimState()) {
				return isAbsent;
			}
			isAbsent = true;
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		return isAbsent;
	}
	
	public static String fullFormatTimeStampString(Context context, long when) {
		return formatTimeStampString(context, when, true,true);
	}
	
	/**
	 * Picks format flags by age: another year or isYear shows date and year, another day shows the
	 * date, and the same day shows only the time. Example: a time from this morning with both
	 * booleans false gives only the time. fullFormat always adds both date and time.
	 */
	public static String formatTimeStampString(Context context, long when,
			boolean fullFormat,boolean isYear) {
		String result = "";
		try {
		Time then = new Time();
		then.set(when);
		Time now = new Time();
		now.setToNow();
		int format_flags = DateUtils.FORMAT_ABBREV_ALL |
				DateUtils.FORMAT_NO_NOON_MIDNIGHT |
				DateUtils.FORMAT_CAP_AMPM;
		if( then.year != now.year||isYear) {
			format_flags |= DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
		} else if (then.yearDay != now.yearDay) {
			format_flags |= DateUtils.FORMAT_SHOW_DATE;
		} else {
			format_flags |= DateUtils.FORMAT_SHOW_TIME;
		}
		if (fullFormat) {
			format_flags |= DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
		}
		String timeStr = DateUtils.formatDateTime(context, when, format_flags);
		// The string resource is looked for in its upper-case and then its lower-case form, and
		// the first form found is put back in the resource's own casing. replaceAll reads the text
		// as a regular expression.
		String am = context.getResources().getText(R.string.app_name).toString();
		String amU = am.toUpperCase();
		String amL = am.toLowerCase();
		String pm = context.getResources().getText(R.string.app_name).toString();
		String pmU = pm.toUpperCase();
		String pmL = pm.toLowerCase();
		if (timeStr.indexOf(amU) != -1) {
			result = timeStr.replaceAll(amU, am);
		} else if (timeStr.indexOf(amL) != -1) {
			result = timeStr.replaceAll(amL, am);
		} else if (timeStr.indexOf(pmU) != -1) {
			result = timeStr.replaceAll(pmU, pm);
		} else if (timeStr.indexOf(pmL) != -1) {
			result = timeStr.replaceAll(pmL, pm);
		} else {
			result = timeStr;
		}
		} catch (ArrayIndexOutOfBoundsException e) {
		}
		return result;
	}

	/**
	 * Returns the contact id of the first phone data row in the app's contacts that matches the
	 * number, or null when the number is null, nothing matches, or reading fails.
	 */
	public static String getContactId (Context context, String number) {
		String contactId = null;
		if (number != null) {
			String selection = "mimetype = ?"
					+ " AND "
					+ "PHONE_NUMBERS_EQUAL(data1, ?)";
			ContentResolver cr = context.getContentResolver();
			Cursor cursor = cr.query(SafeBoxContacts.Data.CONTENT_URI, new String[]{ "contact_id" }, 
					selection,new String[] {"vnd.melrolia.cursor.item/phone", number }, null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					contactId = cursor.getString(0);
				}
			} catch (Exception e) {
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return contactId;
	}
	
	/**
	 * A number counts as private when at least one phone data row in the app's contacts matches
	 * it.
	 */
	public static boolean isPrivateContacts (Context context, String number) {
		boolean isPrivate = false;
		String selection = "mimetype = ?"
				+ " AND "
				+ "PHONE_NUMBERS_EQUAL(data1, ?)";
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query( SafeBoxContacts.Data.CONTENT_URI , new String[] {"_id"},
				selection, new String[]{ "vnd.melrolia.cursor.item/phone" , number }, null );
		try {
			if ( cursor != null && cursor.moveToFirst() ){
				isPrivate = true;
			}
		} catch ( Exception e ){
		} finally {
			if ( cursor != null ){
				cursor.close();
			}
		}
		return isPrivate;
	}
	
	/**
	 * Runs off the calling thread. It moves only the newest system call-log entry for a private
	 * number into the app's log, then deletes it from the system log.
	 */
	private static void getCallLog(final String tempNumber,final Context mContext) {
		if (tempNumber != null) {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					if(! MessageUtils.isPrivateContacts(mContext, tempNumber)){
						return;
					}
					int type = 0;
					ContentResolver mResolver = mContext.getContentResolver();
					Log.e("MessageUtils", "onchange:--getCallLog:"+tempNumber);
					// This is an exact string match on the number, unlike the PHONE_NUMBERS_EQUAL
					// checks used for contacts.
					String where = CallLog.Calls.NUMBER + " = ?";
					Cursor cursor = mResolver.query(CallLog.Calls.CONTENT_URI,
							CALL_LOG_PROJECTION, where, new String[] { tempNumber }, Calls._ID + " DESC");
					
					try {
						if (null != cursor) {
							if (cursor.moveToFirst()) {
								// The row is copied before it is deleted, so a failed delete
								// leaves a copy in both logs.
								insertPrivateCallLog(cursor,mResolver);
								int id = cursor.getInt(cursor.getColumnIndex(Calls._ID));
								type = cursor.getInt(cursor.getColumnIndex(Calls.TYPE));
								Log.e("MessageUtils", "onchange:id-----="+id);
								int count = mResolver.delete(CallLog.Calls.CONTENT_URI, "_id" + "='"
										+ id + "'", null);
								Log.e("MessageUtils", "onchange:id-----=count:"+count);
							}
						}
					} finally {
						if (null != cursor) {
							cursor.close();
							cursor = null;
						}
					}	
					// Observers of the system call log are told about the delete.
					mContext.getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
					// Only a missed call leads to a notification. That request is posted to
					// mHandler with what 222, so the notification is built on the handler's
					// thread.
					if(type ==Calls.MISSED_TYPE){
						String contactId = MessageUtils.getContactId(mContext, tempNumber);
						Message mMessage = new Message();
						mMessage.obj = new HashMap<String,Object>(){{put("number",tempNumber);put("mContext",mContext);put("contact_id",contactId);}};
						mMessage.what = 222;
						mHandler.sendMessage(mMessage);
					}
				}
			}).start();
		}

	}
	
	/**
	 * When the call was missed, the system's missed-call notification is cancelled first. Only
	 * number, type, date and duration are copied.
	 */
	private static void insertPrivateCallLog(Cursor cursor, ContentResolver resolver) {
		int type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
		if(type == CallLog.Calls.MISSED_TYPE){   //没接到返回3
			removeMissedCallNotifications();
		}
		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER)));
		values.put(CallLog.Calls.TYPE,cursor.getString(cursor.getColumnIndex(CallLog.Calls.TYPE)));
		values.put(CallLog.Calls.DATE, cursor.getString(cursor.getColumnIndex(CallLog.Calls.DATE)));
		values.put(CallLog.Calls.DURATION, cursor.getString(cursor.getColumnIndex(CallLog.Calls.DURATION)));
		resolver.insert(SafeBoxContacts.CallLog.CONTENT_URI, values);
	}
	 /**
	  * Gets the "phone" binder from the hidden ServiceManager by reflection and calls
	  * cancelMissedCallsNotification on it. Every failure is printed and ignored.
	  */
	 private static void removeMissedCallNotifications() {
		 
		Class c = null;		
		try {
			c = Class.forName("android.os.ServiceManager");
		} catch (ClassNotFoundException e2) {
			e2.printStackTrace();
		}
		
		if(c != null){
			try {
				Method method =  c.getMethod("getService", String.class);
				try {
					IBinder binder = (IBinder) method.invoke(c, "phone");
					ITelephony phone = ITelephony.Stub.asInterface(binder);
					if (phone != null) {
						try {
							ReflectUtils.invokeMethod(phone, "cancelMissedCallsNotification", null, null);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						Log.w("", "Telephony service is null, can't call " + "cancelMissedCallsNotification");
					}
				}catch (IllegalArgumentException e1) {
					e1.printStackTrace();
				} catch (IllegalAccessException e1) {
					e1.printStackTrace();
				} catch (InvocationTargetException e1) {
					e1.printStackTrace();
				}
				
			} catch (NoSuchMethodException e1) {
				e1.printStackTrace();
			}
		 
		}
	 }
	 
	 /**
	  * The no-argument constructor binds the handler to the looper of the thread on which this
	  * class is first initialised.
	  */
	 public static Handler mHandler = new Handler () {
		 @Override
		public void handleMessage(Message msg) {
			 super.handleMessage(msg);
			 switch(msg.what){
			 case 111:
				 HashMap<String,Object> methodMap = (HashMap<String, Object>) msg.obj;
				 // A 111 message with no map is ignored. The 222 case reads its map without this
				 // check.
				 if(methodMap != null)
				 getCallLog((String)methodMap.get("number"),(Context)methodMap.get("mContext"));
				 break;
			 case 222 :
				 HashMap<String,Object> methodMap2 = (HashMap<String, Object>) msg.obj;
				 Context mContext = (Context) methodMap2.get("mContext");
				 String contactId = (String) methodMap2.get("contact_id");
				 String number = (String) methodMap2.get("number");
				 showNotifition(mContext, contactId, number); 
			 }
		 }
	 };
	 
	 /**
	  * The notification shows the fake name when one is set, otherwise the number. Opening it
	  * starts the main activity with index 1.
	  */
	 @SuppressWarnings("deprecation")
	public static void showNotifition(Context mContext, String contactId, String number) {
			 
			 String name = MessageUtils.getFakeName(mContext, contactId);
			 // The application context is passed because sendMessage keeps the context for its
			 // background thread and its receivers.
			 autoSendMessage(mContext.getApplicationContext(),contactId,number);
			 Intent intent = new Intent(mContext, SafeBoxMainActivity.class);
			 intent.putExtra("Safebox_main_index", 1);
			 PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent,
			 PendingIntent.FLAG_UPDATE_CURRENT);	
			 Notification notification = new Notification.Builder(mContext)
			 .setContentTitle(mContext.getString(R.string.misscall))
			 .setContentText(name != null ? name : number)
			 .setSmallIcon(R.drawable.ic_safebox_calllog_misscall)
			 .setContentIntent(contentIntent)
			 .getNotification();
			 // Assigning rather than OR-ing leaves auto-cancel as the only flag set.
			 notification.flags = Notification.FLAG_AUTO_CANCEL; 
			 NotificationManager mNotify = (NotificationManager) mContext
			 .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
			 // Using R.string.call_phone as the id means each new missed call replaces the last
			 // notification, and clearCallNotifi cancels it with the same id.
			 mNotify.notify(R.string.call_phone, notification);	
	 }
	 
	 /**
	  * A reply is sent only when the contact has an auto_back row whose callback is set; it goes
	  * out with no group and no slot.
	  */
	 private static void autoSendMessage (Context mContext, String contactId, String number) {
			ContactItem.AutoCallbackItem autoItem = getAutoCallbackItem(mContext, contactId);
			if (autoItem != null && autoItem.callback) {
				sendMessage(autoItem.message, mContext, number);
			}
	}
	/**
	 * Builds the item from the first auto_back data row for the contact. Returns null when there
	 * is no row or reading fails.
	 */
	private static ContactItem.AutoCallbackItem getAutoCallbackItem(Context mContext, String contactId) {
			ContentResolver mResolver = mContext.getContentResolver();
			String selection = "mimetype" + " = ?"
					+ " AND "
					+ "contact_id" + " = ?";
			Cursor cursor = mResolver.query(SafeBoxContacts.Data.CONTENT_URI,
					new String[] {
						"_id",
						"data1",
						"data2",
					}, selection, new String[] { "vnd.melrolia.cursor.item/auto_back", contactId }, null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					return new ContactItem.AutoCallbackItem(cursor);
				}
			} catch (Exception e) {
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return null;
	}
	
	public static String getFakeName (Context mContext, String contactId) {
			String name = null;
			ContentResolver mResolver = mContext.getContentResolver();
			String selection = "mimetype" + " = ?"
					+ " AND "
					+ "contact_id" + " = ?";
			Cursor cursor = mResolver.query(SafeBoxContacts.Data.CONTENT_URI,
					new String[] {
						"data1",
					}, selection, new String[] { "vnd.melrolia.cursor.item/fake_name", contactId }, null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					name = cursor.getString(0);
				}
			} catch (Exception e) {
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			// Since "".endsWith(name) holds only for an empty name, an empty name becomes null and
			// callers fall back to the number.
			if (name != null && "".endsWith(name)) {
				name = null;
			}
			return name;
		}
	
	public static void clearCallNotifi(Context mContext) {
			NotificationManager mNotify = (NotificationManager) mContext.
					getSystemService(Context.NOTIFICATION_SERVICE);
			mNotify.cancel(R.string.call_phone);
	}
	
	/**
	 * Cancels whatever notification was posted under the R.string.message id.
	 */
	public static void clearMessageNotifi(Context mContext) {
			NotificationManager mNotify = (NotificationManager) mContext.
					getSystemService(Context.NOTIFICATION_SERVICE);
			mNotify.cancel(R.string.message);
	}
	/**
	 * One queued send: the recipient, the uri of its row in the app's SMS table, and the text of
	 * one part.
	 */
	static class MessageObj{
		String address;
		Uri uri;
		String text;
	}
	
}
