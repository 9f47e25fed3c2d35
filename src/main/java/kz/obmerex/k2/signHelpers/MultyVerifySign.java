/*
 * Verifies many server-held signatures in one request. Each entry of "items" has a numeric fileId
 * and a list of numeric signaturesIds; the file is downloaded once from fileDataURL plus fileId,
 * and each signature from fileSignURL plus its id, then checked with verifySignOld against that
 * file. Results are collected as signature id to "Y" or "N", a summary message is shown, and the
 * map is posted to origin/signVerifyResURL.
 */
package kz.obmerex.k2.signHelpers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kz.obmerex.k2.data.SignDataItem;
import kz.obmerex.k2.exceptions.K2SignException;
import kz.obmerex.k2.exceptions.K2SignException.ExceptionTypes;
import kz.obmerex.k2.gui.GUIFabric;
import kz.obmerex.k2.osgi.BundleLog;
import kz.obmerex.k2.util.HttpUtil;
import kz.obmerex.k2.util.SignUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Проверяет подпись файла
 * @see Signer
 * 
 */
public class MultyVerifySign extends Signer{


	public MultyVerifySign(JSONObject requestJson) {
		super(requestJson);
	}

	@Override
	public JSONObject sign(SignUtil signUtil) throws K2SignException {
		SignDataItem signDataItem = getSignDataItem();
		JSONObject jsonRequest = signDataItem.getRequestJson();

		String originURL = jsonRequest.getString("origin");
		String fileDownloadPath = jsonRequest.optString("fileDataURL");
		String signDownloadPath = jsonRequest.optString("fileSignURL");
		String userName = jsonRequest.optString("userName");
		String signVerifyResultsURL = jsonRequest.optString("signVerifyResURL");
		JSONArray jsonArray = jsonRequest.getJSONArray("items");
		
		Iterator<Object> iterator = jsonArray.iterator();
		
		Map<String, String> signAndVerifyResultsMap = new HashMap<>();
		boolean result;
		JSONObject jsonResponse = new JSONObject();
		
		int errorsCount = 0;
		int signCount = 0;
		
		try {
			while(iterator.hasNext()) {
				JSONObject item = (JSONObject)iterator.next();
				// fileId must be an int and is appended as text, e.g. path "/files/" and id 7 give
				// "/files/7".
				String fileId = String.valueOf(item.getInt("fileId"));
				JSONArray signaturesIds = item.getJSONArray("signaturesIds");
				Iterator<Object> signIdIterator = signaturesIds.iterator();
				byte[] fileData = HttpUtil.downloadRemoteFile(originURL, fileDownloadPath.concat(fileId));
				
				while(signIdIterator.hasNext()) {
					// Each signature id must be stored as an Integer in the JSON array; any other
					// type fails the cast and aborts the whole run.
					String signatureId = String.valueOf(((Integer)signIdIterator.next()).intValue());
					byte[] signature = HttpUtil.downloadRemoteFile(originURL, signDownloadPath.concat(signatureId));
					signCount ++ ;
					
					try {
						// An exception during verification counts as an invalid signature instead
						// of stopping the loop.
						result = signUtil.verifySignOld(signature, fileData);
					}catch (Exception e) {
						result = false;
					}
					
					// A signature id that repeats across items overwrites its earlier map entry,
					// while every occurrence still counts in signCount and errorsCount.
					signAndVerifyResultsMap.put(signatureId, result ? "Y" : "N");
					if(!result) {
						errorsCount ++;
					}
				}
			}
			jsonResponse.put("result", "OK");
			String messageString;
			// No errors with one signature gives SIGN_VERIFICATION_SUCCESS, with several
			// ALL_SIGN_ARE_VALID; one failure out of one gives SIGN_VERIFICATION_FAILED, one out
			// of three ONE_NOT_VALID_SIGN_FOUND, two or more MANY_NOT_VALID_SIGN_FOUND. An empty
			// items list has signCount 0 and shows ALL_SIGN_ARE_VALID.
			if(errorsCount == 0) {
				if(signCount == 1) {
					messageString = "SIGN_VERIFICATION_SUCCESS";
				}else {
					messageString = "ALL_SIGN_ARE_VALID";
				}
					GUIFabric.showMessage(GUIFabric.getMessageFromBundle(messageString));
			}else {
				if((errorsCount ==1) && (signCount == 1 )) {
					messageString = "SIGN_VERIFICATION_FAILED";
				} else {
					if(errorsCount == 1) {
						messageString = "ONE_NOT_VALID_SIGN_FOUND";	
					}else {
						messageString = "MANY_NOT_VALID_SIGN_FOUND";
					}
				}
				GUIFabric.showErrorMessage(GUIFabric.getMessageFromBundle(messageString));
			}
			// Results are sent after the dialog; a non-K2SignException failure here still ends as
			// SIGN_VERIFICATION_FAILED, though the message was already shown.
			HttpUtil.sendSignVerifyResults(originURL + "/" + signVerifyResultsURL, userName, signAndVerifyResultsMap);
			
		}catch(Exception e) {
			BundleLog.LOG.error("verify_all_error", e);		
			if(e instanceof K2SignException) {
			throw (K2SignException)e;
			}
			throw new K2SignException(ExceptionTypes.SIGN_VERIFICATION_FAILED);
		}
		return jsonResponse;
	}

}
