package com.melrolia.safebox.model;

import android.text.TextUtils;

import com.melrolia.safebox.lock.pwdchecker.SimpleCrypto;

/**
 * A password book entry as stored: _id and type are plain, every other field is cipher text.
 * decrypt() gives the entry back; null and empty fields stay as they are.
 */
public class PasswordBKCryptoEntity implements Crypto.CryptoData {
	private static final String SEED_PWDBK = "safeboxpwdbookseed";

	private int _id;
	private int type;
	private String name;
	private String website;
	private String account;
	private String tel;
	private String pwd;
	private String memo;

	@Override
	public PasswordBKEntity decrypt() {
		PasswordBKEntity entity = new PasswordBKEntity();
		entity.set_id(_id);
		entity.setType(type);
		entity.setName(crypt(name, false));
		entity.setWebsite(crypt(website, false));
		entity.setAccount(crypt(account, false));
		entity.setTel(crypt(tel, false));
		entity.setPwd(crypt(pwd, false));
		entity.setMemo(crypt(memo, false));
		return entity;
	}

	/**
	 * A value that can't be decrypted comes back as null.
	 */
	static String crypt(String text, boolean encrypt) {
		if (TextUtils.isEmpty(text)) {
			return text;
		}
		try {
			return encrypt ? SimpleCrypto.encrypt(SEED_PWDBK, text) : SimpleCrypto.decrypt(SEED_PWDBK, text);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}
}
