/*
 * Sends and receives files and verification results over connections from ConnectionUtil, so every
 * target must pass its allow list. downloadRemoteFile wraps Downloader and turns its final status
 * into either bytes or a K2SignException. uploadFile writes a hand-built multipart/form-data POST
 * with form fields and one file streamed by Uploader, then maps the HTTP status and any "error:"
 * reply to exceptions. sendSignVerifyResults posts a form-encoded summary and reports I/O failures
 * through the GUI instead of throwing.
 */
package kz.obmerex.k2.util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Set;

import kz.obmerex.k2.exceptions.K2SignException;
import kz.obmerex.k2.gui.DownLoadDialog;
import kz.obmerex.k2.gui.GUIFabric;
import kz.obmerex.k2.osgi.BundleLog;

public class HttpUtil {

    /**
     * In multipart form each body delimiter is two dashes followed by the boundary named in
     * Content-Type; Boundary is what the body writes, and the final delimiter adds a trailing
     * "--".
     */
    private static final String headerBoundary = "---------------------------24464570528145";
    private static final String Boundary = "-----------------------------24464570528145";
    /**
     * Filled with a field name and value to make one text part, ending in CRLF before the next
     * delimiter.
     */
    private static final String formParameter = "Content-Disposition: form-data; name=\"%s\"\r\n\r\n%s\r\n";
    private static String CRLF = "\r\n";
    private static String FALSE = "false";

    /**
     * make a GET request and then download the response body
     *
     * @return downloaded bytes
     */
    public static byte[] downloadRemoteFile(String url, String spec)
            throws NoSuchAlgorithmException, KeyManagementException, K2SignException, IOException {
        // No Cookie header is sent on this path.
        return downloadRemoteFile(url, spec, null);
    }

    public static byte[] downloadRemoteFile(String url, String spec, String cookies)
            throws K2SignException, NoSuchAlgorithmException, IOException, KeyManagementException {
        Downloader downloader = new Downloader(url, spec, cookies);
        DownLoadDialog.STATUS st = downloader.download();
        // DOWNLOADED returns the bytes; CANCELED and ERROR map to distinct exception types; any
        // other status becomes OTHER.
        if (DownLoadDialog.STATUS.DOWNLOADED.equals(st)) {
            return downloader.getResult();
        }
        if (DownLoadDialog.STATUS.CANCELED.equals(st)) {
            throw new K2SignException(K2SignException.ExceptionTypes.CANCEL);
        }
        if (DownLoadDialog.STATUS.ERROR.equals(st)) {
            throw new K2SignException(K2SignException.ExceptionTypes.DOWNLOAD_FILE_EXCEPTION);
        }
        throw new K2SignException(K2SignException.ExceptionTypes.OTHER);
    }

    public static String uploadFile(String base, String stringUrl, Map<String, String> params, File file, String cookie)
            throws IOException, NoSuchAlgorithmException, KeyManagementException, K2SignException {
        URL urlBase = new URL(base);
        // stringUrl is resolved relative to base, as in Downloader.
        URL url = new URL(urlBase, stringUrl);

        BundleLog.LOG.info("url=" + url);

        HttpURLConnection con = ConnectionUtil.getUrlConnection(url);
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setDoInput(true);
        con.setUseCaches(false);
        con.setDefaultUseCaches(false);

        if (cookie != null && !cookie.isEmpty()) {
            con.setRequestProperty("Cookie", cookie);
        }
        // The body parts written below are separated by Boundary, which has to agree with this
        // header boundary for the server to split them.
        con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + headerBoundary);
        con.setRequestProperty("Content-Length", String.valueOf(file.length()));
        try (BufferedOutputStream out = new BufferedOutputStream(con.getOutputStream());) {

            StringBuilder postingData = new StringBuilder();
            Set<String> keys = params.keySet();
            // Each entry becomes its own form-data part, written in the map's iteration order.
            for (String key : keys) {
                postingData.append(Boundary).append(CRLF)
                        .append(String.format(formParameter, key, params.get(key)));
            }
            out.write(postingData.toString().getBytes("UTF-8"));

            // Form fields are already written before this check, so a missing file fails with
            // UPLOAD_FILE_NOT_FOUND after part of the body was written to the stream.
            if (file.exists() && file.isFile()) {
                String fileName = new String(file.getName().getBytes("UTF-8"));
                BundleLog.LOG.info("Uploaded file_name = " + fileName);
                // The file part is always labelled application/zip, whatever the file holds.
                String str = Boundary + CRLF + "Content-Disposition: form-data;"
                        + "name=\"file\"; filename=\"" + fileName + "\"" + CRLF
                        + "Content-Type: application/zip" + CRLF + CRLF;

                out.write(str.getBytes());
                Uploader uploader = new Uploader(out);
                // Uploader streams the file bytes and returns a status; a cancel or error throws
                // here, and leaving the try block closes the stream without the closing delimiter.
                DownLoadDialog.STATUS st = uploader.upload(file);
                out.flush();
                if (!DownLoadDialog.STATUS.DOWNLOADED.equals(st)) {
                    if (DownLoadDialog.STATUS.CANCELED.equals(st)) {
                        throw new K2SignException(K2SignException.ExceptionTypes.CANCEL);
                    }
                    if (DownLoadDialog.STATUS.ERROR.equals(st)) {
                        throw new K2SignException(K2SignException.ExceptionTypes.DOWNLOAD_FILE_EXCEPTION);
                    }
                }
                // CRLF ends the file bytes, then Boundary plus "--" closes the multipart body.
                str = CRLF + Boundary + "--" + CRLF;
                out.write(str.getBytes());
                out.flush();
            } else {
                BundleLog.LOG.info("file not found");
                throw new K2SignException(K2SignException.ExceptionTypes.UPLOAD_FILE_NOT_FOUND);
            }
        }
        // Reading the status completes the request, so the body must already be fully written and
        // the stream closed by the try block above.
        int responseCode = con.getResponseCode();
        // Any status but 200, including other 2xx codes, counts as failure; the server's error
        // body is only logged.
        if (responseCode != 200) {
            String errorMessage = "";
            try (InputStream is = con.getErrorStream();) {
                // No error stream when the answer has no body.
                if (is != null) {
                    errorMessage = getResponseString(is);
                }
                BundleLog.LOG.error("Удаленный сервер ответил статусом " + responseCode, null);
                BundleLog.LOG.info("ErrorMessage = " + errorMessage);
            }
            throw new K2SignException(K2SignException.ExceptionTypes.UPLOAD_FILE_EXCEPTION);
        }

        BundleLog.LOG.info("response message : " + con.getResponseMessage());

        String result;
        try (InputStream is = con.getInputStream();) {
            result = getResponseString(is);
            BundleLog.LOG.debug("Response::: " + result);
            // A reply such as " Error: not_valid_url, more" becomes "NOT_VALID_URL, MORE", is cut
            // at the first comma to "NOT_VALID_URL" and mapped by enum name; an unknown name falls
            // back to OTHER carrying the text.
            if (result.trim().toLowerCase().startsWith("error:")) {
                String errorType = result.trim().substring("error:".length()).trim().toUpperCase();
                BundleLog.LOG.info("");
                K2SignException exception;
                try {
                    // A comma at position 0 is not cut, leaving a name that valueOf rejects, which
                    // then ends as OTHER.
                    if (errorType.indexOf(',') > 0) {
                        errorType = errorType.substring(0, errorType.indexOf(','));
                    }
                    exception = new K2SignException(K2SignException.ExceptionTypes.valueOf(errorType));
                } catch (Exception e) {
                    BundleLog.LOG.error("Not registered errorType -> " + errorType, e);
                    exception = new K2SignException(K2SignException.ExceptionTypes.OTHER, errorType);
                }
                throw exception;
            } else if (result.contains("ошибка")) {
                throw new K2SignException(K2SignException.ExceptionTypes.OTHER);
            }

            return result;
        }
    }

    /**
     * Reads until end of stream and decodes the whole body as UTF-8, whatever charset the server
     * declares.
     */
    private static String getResponseString(InputStream is) throws IOException {
        byte[] buffer = new byte[2048];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int bytesRead;
        while ((bytesRead = is.read(buffer)) != -1) {
            baos.write(buffer, 0, bytesRead);
        }

        return new String(baos.toByteArray(), "UTF-8");
    }

    public static void sendSignVerifyResults(String sUrl, String userName, Map<String, String> verifyRes)
            throws MalformedURLException, NoSuchAlgorithmException, KeyManagementException, K2SignException {
        URL url = new URL(sUrl);
        try {
            // form the query;
            StringBuilder query = new StringBuilder();
            // With userName u and entries doc1=OK and doc2=BAD the body is
            // userName=u&verifyRes=doc1-OK;doc2-BAD; only names and values are URL-encoded, while
            // the - and ; separators are written raw.
            query.append("userName=");
            query.append(URLEncoder.encode(userName, "UTF-8"));
            query.append("&verifyRes=");
            for (Map.Entry<String, String> entry : verifyRes.entrySet()) {
                query.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                query.append('-');
                query.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                query.append(';');
            }

            // The allow-list check happens only here, after the query is built; its
            // K2SignException is not caught below and reaches the caller.
            HttpURLConnection theUrlConnection = ConnectionUtil.getUrlConnection(url);
            theUrlConnection.setRequestMethod("POST");
            theUrlConnection.setDoOutput(true);
            theUrlConnection.setDoInput(true);
            theUrlConnection.setUseCaches(false);
            theUrlConnection.setDefaultUseCaches(false);
            theUrlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The writer uses the platform default charset, which is enough because URL-encoded
            // text is plain ASCII.
            try (OutputStreamWriter wr = new OutputStreamWriter(theUrlConnection.getOutputStream())) {
                wr.write(query.toString());
                wr.flush();
            }

            // Get Response
            int serverResponseCode = theUrlConnection.getResponseCode();
            byte[] respBuffer = new byte[8192];
            StringBuilder response = new StringBuilder();
            // On 200 the response body is never read, so the logged response is empty; on other
            // codes the error body is gathered with each chunk trimmed.
            if (serverResponseCode != 200) {
                // No error stream when the answer has no body.
                try (InputStream is = theUrlConnection.getErrorStream()) {
                    int read;
                    while (is != null && (read = is.read(respBuffer)) >= 0) {
                        response.append(new String(respBuffer, 0, read).trim());
                    }
                }
                String result = theUrlConnection.getResponseMessage();
                // The user sees the HTTP reason phrase, not the error body.
                GUIFabric.showErrorMessage(result);
                BundleLog.LOG.error("server returned error message: \r\n" + result, null);
            }
            BundleLog.LOG.info(sUrl);
            BundleLog.LOG.info("server full response:");
            BundleLog.LOG.info(response.toString());
        } catch (IOException e) {
            BundleLog.LOG.error("failed to upload file", e);
            GUIFabric.showErrorMessage(GUIFabric.getMessageFromBundle("UPLOAD_SIGN_VERIFY_RESULT_ERROR"));

        }
    }
}
