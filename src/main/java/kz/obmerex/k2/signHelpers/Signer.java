/*
 * Base of the request handlers: the constructor wraps the request JSON in a fresh SignDataItem,
 * and each subclass's sign reads its parameters from that item and keeps signing data, password
 * and certificate choice in it.
 */
package kz.obmerex.k2.signHelpers;

import kz.obmerex.k2.data.SignDataItem;
import kz.obmerex.k2.exceptions.K2SignException;
import kz.obmerex.k2.util.SignUtil;

import org.json.JSONObject;

/**
 * Абстрактный класс подписчик 
 * 
 */
public abstract class Signer {

	private SignDataItem signDataItem;

	public abstract JSONObject sign(SignUtil signUtil) throws K2SignException;

	public Signer(JSONObject requestJson) {
		this.signDataItem = new SignDataItem();
		signDataItem.setRequestJson(requestJson);
	}

	public SignDataItem getSignDataItem() {
		return signDataItem;
	}

}
