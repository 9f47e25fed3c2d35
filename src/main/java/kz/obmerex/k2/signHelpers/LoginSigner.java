/*
 * Signs the login session id: the UTF-8 bytes of sessionId are Base64-encoded into the
 * SignDataItem, signed as CAdES (timestamped only when tsaURL is non-empty), and zipped with the
 * signer's certificate under the name "userdata". The zip is uploaded to uploadURL on origin with
 * the fileAttributes field, and the server's reply is returned as "result".
 */
package kz.obmerex.k2.signHelpers;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import kz.obmerex.k2.cert.CertificateDetail;
import kz.obmerex.k2.data.SignDataItem;
import kz.obmerex.k2.exceptions.K2SignException;
import kz.obmerex.k2.exceptions.K2SignException.ExceptionTypes;
import kz.obmerex.k2.util.HttpUtil;
import kz.obmerex.k2.util.SignUtil;
import kz.obmerex.k2.util.ZipUtil;
import kz.gov.pki.kalkan.util.encoders.Base64;
import kz.gov.pki.reference.KeyStoreEntry;

import org.json.JSONObject;

/**
* Подписчик файлов для авторизации в системе
* @see Signer
* 
*/
public class LoginSigner extends Signer {

	public LoginSigner(JSONObject requestJson) {
		super(requestJson);
	}

	@Override
	public JSONObject sign(SignUtil signUtil) throws K2SignException {

		SignDataItem signDataItem = getSignDataItem();
		JSONObject jsonRequest = signDataItem.getRequestJson();

		// sessionId, origin and uploadURL are required; getString throws before the try block, so
		// a missing key is not wrapped as CREATE_REQUEST_ERROR.
		String data = jsonRequest.getString("sessionId");
		String originURL = jsonRequest.getString("origin");
		String uploadsURL = jsonRequest.getString("uploadURL");
		String fileAttributes = jsonRequest.optString("fileAttributes");
		String userName = jsonRequest.optString("userName");
		
		String tspURL = jsonRequest.optString("tsaURL");
		boolean useTSP = !tspURL.isEmpty();
		
		JSONObject jsonResponse = new JSONObject();
		
		try {
			byte[] byteData = data.getBytes("UTF-8");
			signDataItem.setBase64dataToSign(Base64.encode(byteData), signUtil);
			byte[] signature = signUtil.createCAdES(signDataItem, useTSP);
			CertificateDetail certificateDetail = signDataItem.getCertificateDetail();
			KeyStoreEntry keystoreEntry = signUtil.getKeyStoreEntry(certificateDetail,
					signDataItem.getPassword());
			X509Certificate certificate = keystoreEntry.getX509Certificate();

			
			ZipUtil zipUtil = new ZipUtil();
		    // The last argument false means the zip is built as for a signed local file, not
		    // FileSigner's signature-only server mode.
		    File zipFile = zipUtil.createZipFile("userdata", signDataItem.getBase64dataToSign(), signature, certificate.getEncoded(), false);
			
			Map<String, String> dataMap = new HashMap<>();
			dataMap.put("fileAttributes", fileAttributes);
			
			// Here "coockie" is required; since getString runs inside the try, a missing cookie
			// ends as CREATE_REQUEST_ERROR rather than a plain JSON error.
			String response = HttpUtil.uploadFile(originURL, uploadsURL, dataMap, zipFile, jsonRequest.getString("coockie"));
			jsonResponse.put("result", response);
			
		} catch(K2SignException e) {
			throw e;
		} catch (Exception e) {
			throw new K2SignException(ExceptionTypes.CREATE_REQUEST_ERROR, e);
		}
		
		return jsonResponse;
	}
	
}
