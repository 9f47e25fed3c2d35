/*
 * Packages signed data into a zip archive whose entries use generic names (file_1, file_2,
 * file_3), plus an XML Properties entry that maps each generic name to the real file name: the
 * data file, its name with ".p7s" for the signature, and "public_key.cer" for the signer
 * certificate. createZipFile writes to a temporary file and wraps I/O errors in K2SignException,
 * while createSimpleZip writes to a path built from the given name and lets IOException propagate.
 * Both copy byte arrays into entries in BUFFER-sized chunks. main is a manual run that initializes
 * CertContainer, signs one file and zips the result.
 */
package kz.obmerex.k2.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kz.obmerex.k2.cert.CertContainer;
import kz.obmerex.k2.cert.CertificateDetail;
import kz.obmerex.k2.data.SignDataItem;
import kz.obmerex.k2.exceptions.K2SignException;
import kz.obmerex.k2.osgi.BundleLog;
import kz.gov.pki.kalkan.util.encoders.Base64;
import kz.gov.pki.reference.KeyStoreEntry;

/**
 *  Zip util for signature package creation
 */
public class ZipUtil {

	/**
	 * Chunk size used to copy byte arrays into zip entries; a 5000-byte array is written as 2048,
	 * 2048 and 904 bytes.
	 */
	static final int BUFFER = 2048;

	/**
	 * Every caught exception is only printed, so the run still reaches System.exit(0).
	 */
	public static void main(String[] args) {

		CertContainer.init();

		try {
			File file = new File("/home/user/temp/file_for_sign.txt");

			SignUtil signUtil = new SignUtil();
			SignDataItem dataItem = new SignDataItem();
			dataItem.setBase64dataToSign(
					signUtil.getBase64FromFile(file.getPath()), signUtil);

			System.out.println("OK");

			ZipUtil zipUtil = new ZipUtil();

			byte[] signature = signUtil.createCAdES(dataItem, true);

			CertificateDetail detail = dataItem.getCertificateDetail();
			KeyStoreEntry keyStoreEntry = signUtil.getKeyStoreEntry(detail,
					dataItem.getPassword());
			X509Certificate certificate = keyStoreEntry.getX509Certificate();
			System.out.println(new String(certificate.getEncoded()));
			// createSimpleZip stores fileData as given, so the Base64 data is decoded here first.
			zipUtil.createSimpleZip(file.getName(),
					Base64.decode(dataItem.getBase64dataToSign()), signature,
					certificate.getEncoded());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (K2SignException e) {
			e.printStackTrace();
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
		}

		System.exit(0);
	}

	/**
	 * fileData holds Base64 text and is decoded before it is stored; when signatureOnly is true it
	 * is not stored at all.
	 */
	public File createZipFile(String signedFileName, byte[] fileData,
			byte[] signature, byte[] userCert, boolean signatureOnly)
			throws K2SignException {
		BundleLog.LOG.info("create zip file");

		try {

			// createTempFile needs a prefix of at least three characters, or it throws
			// IllegalArgumentException. It also creates the file, so the exists branch below is
			// normally skipped.
			File zipFile = File.createTempFile(signedFileName, "_Signed.zip");

			if (!zipFile.exists()) {
				File zipDir = new File(zipFile.getParent());
				if (!zipDir.exists()) {
					zipDir.mkdir();
				}
				zipFile.createNewFile();
			}

			Properties fileNames = new Properties();

			try (FileOutputStream fos = new FileOutputStream(zipFile);

			ZipOutputStream out = new ZipOutputStream(fos);) {

				out.setMethod(ZipOutputStream.DEFLATED);

				if (signatureOnly) {
					BundleLog.LOG.info("Signature only");

					out.putNextEntry(new ZipEntry("file_1"));
					write(signature, out);
					fileNames.setProperty("file_1", signedFileName + ".p7s");

					out.putNextEntry(new ZipEntry("file_2"));
					write(userCert, out);
					fileNames.setProperty("file_2", "public_key.cer");

				} else {

					BundleLog.LOG.info("Signed file and other");

					out.putNextEntry(new ZipEntry("file_1"));
					write(Base64.decode(fileData), out);
					fileNames.setProperty("file_1", signedFileName);

					// If either signature or userCert is null, the archive holds only the data
					// file and the mapping.
					if (signature != null && userCert != null) {
						out.putNextEntry(new ZipEntry("file_2"));
						write(signature, out);

						out.putNextEntry(new ZipEntry("file_3"));
						write(userCert, out);

						fileNames.setProperty("file_2", signedFileName
								+ ".p7s");
						fileNames.setProperty("file_3", "public_key.cer");
					}
				}
				// The mapping entry is written last, after every content entry, and storeToXML
				// leaves the stream open, so the try-with-resources block closes it.
				out.putNextEntry(new ZipEntry("file_name_mappings.xml"));
				fileNames.storeToXML(out, "file name mapping");
				out.flush();
			}
			return zipFile;
		} catch (FileNotFoundException e) {
			throw new K2SignException(
					K2SignException.ExceptionTypes.CREATE_REQUEST_ERROR, e);
		} catch (IOException e) {
			throw new K2SignException(
					K2SignException.ExceptionTypes.CREATE_REQUEST_ERROR, e);
		}
	}

	/**
	 * Copies data into the current zip entry. An empty array gives an empty entry, and a null
	 * array fails with a NullPointerException from the ByteArrayInputStream constructor.
	 */
	private void write(byte[] data, OutputStream out) throws K2SignException {
		byte[] buffer = new byte[BUFFER];
		int len = 0;

		try {
			try (ByteArrayInputStream bais = new ByteArrayInputStream(data);) {

				// With a 2048-byte buffer, read returns a positive count until the end of the data
				// and then -1, which ends the loop.
				while ((len = bais.read(buffer, 0, buffer.length)) >= 0) {
					out.write(buffer, 0, len);
				}
			}
		} catch (IOException e) {
			throw new K2SignException(
					K2SignException.ExceptionTypes.CREATE_REQUEST_ERROR, e);
		}

	}

	/**
	 * Writes "<signedFileName>_Signed.zip", a relative path that resolves against the working
	 * directory. All three arrays are stored unchanged and must be non-null.
	 */
	public void createSimpleZip(String signedFileName, byte[] fileData,
			byte[] signature, byte[] userCert) throws IOException {

		String zipFileName = signedFileName + "_Signed.zip";

		FileOutputStream fos = new FileOutputStream(zipFileName);
		ZipOutputStream out = new ZipOutputStream(fos);

		byte[] buffer = new byte[BUFFER];

		// add data file

		out.putNextEntry(new ZipEntry("file_1"));
		ByteArrayInputStream bais = new ByteArrayInputStream(fileData);
		int len = 0;

		while ((len = bais.read(buffer)) >= 0) {
			out.write(buffer, 0, len);
		}
		bais.close();

		// add signature file

		ByteArrayInputStream signBais = new ByteArrayInputStream(signature);
		out.putNextEntry(new ZipEntry("file_2"));
		len = 0;
		buffer = new byte[BUFFER];

		while ((len = signBais.read(buffer)) >= 0) {
			out.write(buffer, 0, len);
		}

		signBais.close();

		// add user certificate
		ByteArrayInputStream userCertBais = new ByteArrayInputStream(userCert);
		out.putNextEntry(new ZipEntry("file_3"));
		buffer = new byte[BUFFER];
		while ((len = userCertBais.read(buffer)) >= 0) {
			out.write(buffer, 0, len);
		}

		userCertBais.close();

		// write mapping to xml

		Properties fileNames = new Properties();
		fileNames.setProperty("file_1", signedFileName);
		fileNames.setProperty("file_2", signedFileName + ".p7s");
		fileNames.setProperty("file_3", "public_key.cer");

		out.putNextEntry(new ZipEntry("file_name_mapping.xml"));
		fileNames.storeToXML(out, "file name mapping");

		// Closing finishes the last entry and writes the zip central directory; until then the
		// archive cannot be read.
		out.close();
	}
}
