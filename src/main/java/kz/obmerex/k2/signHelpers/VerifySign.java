/*
 * Verifies one server-held signature against its file: both are downloaded from origin via
 * fileSignURL and fileDataURL and checked with verifySignOld. On success the user sees a success
 * message and "result" is OK; every failure ends as a K2SignException.
 */
package kz.obmerex.k2.signHelpers;

import kz.obmerex.k2.data.SignDataItem;
import kz.obmerex.k2.exceptions.K2SignException;
import kz.obmerex.k2.exceptions.K2SignException.ExceptionTypes;
import kz.obmerex.k2.gui.GUIFabric;
import kz.obmerex.k2.util.HttpUtil;
import kz.obmerex.k2.util.SignUtil;

import org.json.JSONObject;

/**
 * Проверяет подпись файла
 * @see Signer
 * 
 */
public class VerifySign extends Signer{


	public VerifySign(JSONObject requestJson) {
		super(requestJson);
	}

	@Override
	public JSONObject sign(SignUtil signUtil) throws K2SignException {
		SignDataItem signDataItem = getSignDataItem();
		JSONObject jsonRequest = signDataItem.getRequestJson();

		String originURL = jsonRequest.getString("origin");
		String fileDownloadPath = jsonRequest.optString("fileDataURL");
		String signDownloadPath = jsonRequest.optString("fileSignURL");
		
		// Both paths are checked before any download, so an empty one fails with NOT_VALID_URL
		// without any network call.
		if(fileDownloadPath.isEmpty()) {
			throw new K2SignException(ExceptionTypes.NOT_VALID_URL);
		}
		
		if(signDownloadPath.isEmpty()) {
			throw new K2SignException(ExceptionTypes.NOT_VALID_URL);
		}
		
		JSONObject jsonResponse = new JSONObject();
		try {
			byte[] signature = HttpUtil.downloadRemoteFile(originURL, signDownloadPath);
			byte[] fileData = HttpUtil.downloadRemoteFile(originURL, fileDownloadPath);
			// A false result is thrown inside the try and rethrown unchanged by the catch, so it
			// is not reported as a download error.
			if(!signUtil.verifySignOld(signature, fileData)) {
			throw new K2SignException(ExceptionTypes.SIGN_VERIFICATION_FAILED);
			}
			jsonResponse.put("result", "OK");
			String messageString = GUIFabric.getMessageFromBundle("SIGN_VERIFICATION_SUCCESS");
			GUIFabric.showMessage(messageString);
		}catch(Exception e) {
			if(e instanceof K2SignException) {
			throw (K2SignException)e;
			}
			// Any other error, including one from loading or showing the message, becomes
			// DOWNLOAD_FILE_EXCEPTION with its cause.
			throw new K2SignException(ExceptionTypes.DOWNLOAD_FILE_EXCEPTION,e);
		}
		return jsonResponse;
	}

}
