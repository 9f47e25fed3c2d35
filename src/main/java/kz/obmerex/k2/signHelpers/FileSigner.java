/*
 * Signs a user-chosen file or a server-supplied file with CAdES and uploads the result as a zip.
 * The request JSON held by Signer picks the mode: a non-empty downloadURL fetches the data from
 * the server (signature-only mode); otherwise the user chooses a local file. uploadOnly "Y" skips
 * signing and certificate lookup, so the file is sent unsigned. The data, signature and
 * certificate go to ZipUtil, and the zip is posted to uploadURL on origin with form fields.
 */
package kz.obmerex.k2.signHelpers;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import kz.obmerex.k2.cert.CertificateDetail;
import kz.obmerex.k2.data.SignDataItem;
import kz.obmerex.k2.exceptions.K2SignException;
import kz.obmerex.k2.exceptions.K2SignException.ExceptionTypes;
import kz.obmerex.k2.osgi.BundleLog;
import kz.obmerex.k2.util.HttpUtil;
import kz.obmerex.k2.util.PropertyUtil;
import kz.obmerex.k2.util.SignUtil;
import kz.obmerex.k2.util.ZipUtil;
import kz.gov.pki.reference.KeyStoreEntry;

import org.json.JSONObject;

/**
* Подписчик файлов
* @see Signer
* 
*/
public class FileSigner extends Signer {

	public FileSigner(JSONObject requestJson) {
		super(requestJson);
	}

	@Override
	public JSONObject sign(SignUtil signUtil) throws K2SignException {

		SignDataItem signDataItem = getSignDataItem();
		JSONObject jsonRequest = signDataItem.getRequestJson();

		String fileAttributes = jsonRequest.optString("fileAttributes");
		String userName = jsonRequest.getString("userName");
		String uploadsURL = jsonRequest.getString("uploadURL");
		String originURL = jsonRequest.getString("origin");

		// Only whether tsaURL is empty matters here: a missing or empty value turns timestamping
		// off, and the URL itself is not passed on.
		String tspURL = jsonRequest.optString("tsaURL");
		boolean useTSP = !tspURL.isEmpty();
		BundleLog.LOG.info("use TSA : " + useTSP);

		// The key is read as spelled, "coockie", so callers must send that exact key.
		String cookie = jsonRequest.optString("coockie");
		String downloadURL = jsonRequest.optString("downloadURL");

		boolean signatureOnly = !downloadURL.isEmpty();
		// Default zip entry name for signature-only mode; in file mode it is replaced by the
		// chosen file's name, e.g. "act.pdf".
		String fileName = "eccserver";

		boolean uploadOnly = "Y".equalsIgnoreCase(jsonRequest.optString("uploadOnly"));
		
		JSONObject jsonResponse = new JSONObject();
		
		if (signatureOnly) {
			try {
				byte[] zipFromServer = HttpUtil.downloadRemoteFile(originURL, downloadURL, cookie);
				// The downloaded bytes are Base64-encoded before being stored in the SignDataItem.
				signDataItem.setBase64dataToSign(Base64.getEncoder().encode(zipFromServer), signUtil);
			} catch (Exception e) {
				// A K2SignException raised inside is rethrown unchanged; any other error becomes
				// DOWNLOAD_FILE_EXCEPTION with its cause.
				if(e instanceof K2SignException) {
					throw (K2SignException)e;
				}
				throw new K2SignException(ExceptionTypes.DOWNLOAD_FILE_EXCEPTION,e);
			}
		} else {
			File file = getFilePath(signUtil);
			if(uploadOnly) {
			// In uploadOnly mode the one-argument setter is used without signUtil, since no
			// signature is made afterwards.
			signDataItem.setBase64dataToSign(signUtil.getBase64FromFile(file.getPath()));
			}else {
				signDataItem.setBase64dataToSign(signUtil.getBase64FromFile(file.getPath()), signUtil);	
			}
			fileName = file.getName();
		}

		// Both stay null in uploadOnly mode, so createZipFile then receives null signature and
		// certificate bytes.
		byte[] signature = null;
		X509Certificate certificate = null;
		if(!uploadOnly) {
			signature = signUtil.createCAdES(signDataItem, useTSP);
			CertificateDetail certificateDetail = signDataItem.getCertificateDetail();
			// The certificate comes from the keystore entry for the chosen certificate detail and
			// stored password, read after signing.
			KeyStoreEntry keystoreEntry = signUtil.getKeyStoreEntry(certificateDetail,
					signDataItem.getPassword());
			certificate = keystoreEntry.getX509Certificate();
		}
		
		try {
			ZipUtil zipUtil = new ZipUtil();
			File zipFile = zipUtil.createZipFile(fileName, signDataItem.getBase64dataToSign(), signature,
					(certificate!=null)?certificate.getEncoded():null, signatureOnly);
			Map<String, String> data = new HashMap<>();
			data.put("fileAttributes", fileAttributes);
			data.put("userName", userName);
			// Extra form fields tell the server which mode built the zip; both are sent when
			// downloadURL is set and uploadOnly is "Y".
			if (signatureOnly) {
				data.put("SignatureOnly", "signedFileFromServer");
			}
			if (uploadOnly) {
				data.put("NotSignedFile", "notSignedFile");
			}
			String response = HttpUtil.uploadFile(originURL, uploadsURL, data, zipFile, cookie);
			jsonResponse.put("result", response);
		} catch(K2SignException e) {
			throw e;
		} catch (Exception e) {
			throw new K2SignException(ExceptionTypes.CREATE_REQUEST_ERROR, e);
		}

		return jsonResponse;
	}

	/**
	 * Asks the user for a file through chooseFile("PDF", "") and rejects it when its length
	 * exceeds PropertyUtil.getMaxFileSize(); File.length() is 0 for a nonexistent path, so such a
	 * path passes this check.
	 */
	private File getFilePath(SignUtil signUtil) throws K2SignException {
		String fileName = signUtil.chooseFile("PDF", "");
		File file = new File(fileName);
		
		long dataSize = file.length();
		if(dataSize > PropertyUtil.getMaxFileSize()) {
			throw new K2SignException(ExceptionTypes.MAX_FILE_SIZE_EXCEEDED);	
		}
		return file;
	}

}
