/*
 * Holds one password-recovery entry as an immutable question type, custom question text and
 * answer. getQuestionFromType turns a preset type into its localized question.
 */
package com.melrolia.safebox.model;

import android.content.Context;

import com.melrolia.safebox.R;

public class PwdProtection {
	private final int mType;
	private final String mCusQuestion;
	private final String mAnswer;
	
	public final static int QUESTION_TYPE_CUSTOM = 100;
	
	public PwdProtection(int type, String cusQuestion, String answer) {
		mType = type;
		mCusQuestion = cusQuestion;
		mAnswer = answer;
	}
	
	public int getType(){
		return mType;
	}
	
	public String getCusQuestion(){
		return mCusQuestion;
	}
	
	public String getAnswer(){
		return mAnswer;
	}
	
	/**
	 * Types 0–4 map to five preset question strings. Any other type, including
	 * QUESTION_TYPE_CUSTOM, returns null.
	 */
	public static String getQuestionFromType(Context context, int type) {
		String question = null;
		switch (type) {
		case 0:
			question = context
					.getString(R.string.setting_pwd_questions_1);
			break;
		case 1:
			question = context
					.getString(R.string.setting_pwd_questions_2);
			break;
		case 2:
			question = context
					.getString(R.string.setting_pwd_questions_3);
			break;
		case 3:
			question = context
					.getString(R.string.setting_pwd_questions_4);
			break;
		case 4:
			question = context
					.getString(R.string.setting_pwd_questions_5);
			break;
		default:
			break;
		}
		return question;
	}

}
