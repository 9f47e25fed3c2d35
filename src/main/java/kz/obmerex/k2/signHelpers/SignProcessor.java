/*
 * Runs one Signer with a SignUtil made in the constructor and marks the returned JSON with
 * errorCode NONE; when sign throws a K2SignException it propagates and no errorCode is set here.
 */
package kz.obmerex.k2.signHelpers;

import kz.obmerex.k2.exceptions.K2SignException;
import kz.obmerex.k2.osgi.BundleLog;
import kz.obmerex.k2.util.SignUtil;

import org.json.JSONObject;

/**
 * Обработчик подписи документов
 * 
 */
public class SignProcessor  {

	private Signer signer;
	private SignUtil signUtil;
	
	public SignProcessor(Signer signer) throws K2SignException {
		this.signer = signer;
		// Creating the SignUtil is the only step here that can raise the declared K2SignException.
		signUtil = new SignUtil();
	}
	
	public JSONObject processSign() throws K2SignException {
		BundleLog.LOG.info("Begin sign");
		JSONObject jsonObject = signer.sign(signUtil);
		jsonObject.put("errorCode", "NONE");
		BundleLog.LOG.info("end sign");
		return jsonObject;
	}

}
