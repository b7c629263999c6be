package com.melrolia.safebox.model;

/**
 * One password book entry as the user sees it. encrypt() gives the form kept in the pwd_bk table.
 */
public class PasswordBKEntity implements Crypto.RawData {
	private int _id;
	private int type;
	private String name;
	private String website;
	private String account;
	private String tel;
	private String pwd;
	private String memo;

	@Override
	public PasswordBKCryptoEntity encrypt() {
		PasswordBKCryptoEntity entity = new PasswordBKCryptoEntity();
		entity.set_id(_id);
		entity.setType(type);
		entity.setName(PasswordBKCryptoEntity.crypt(name, true));
		entity.setWebsite(PasswordBKCryptoEntity.crypt(website, true));
		entity.setAccount(PasswordBKCryptoEntity.crypt(account, true));
		entity.setTel(PasswordBKCryptoEntity.crypt(tel, true));
		entity.setPwd(PasswordBKCryptoEntity.crypt(pwd, true));
		entity.setMemo(PasswordBKCryptoEntity.crypt(memo, true));
		return entity;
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
