package kz.obmerex.k2.cert;

import java.util.Objects;

/**
 * A key's certificate as the dialogs show it. serialNumber holds the key's id in its container,
 * so a key is told apart by that id, its container path and its storage.
 */
public class CertificateDetail {

    private String userName;
    private String iin;
    private String bin;
    private String orgName;
    private String email;
    private String dateFrom;
    private String dateTo;
    private String serialNumber;
    private String path;
    private String type;
    private String storageName;

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setIin(String iin) {
        this.iin = iin;
    }

    public void setBin(String bin) {
        this.bin = bin;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setDateFrom(String dateFrom) {
        this.dateFrom = dateFrom;
    }

    public void setDateTo(String dateTo) {
        this.dateTo = dateTo;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStorageName() {
        return storageName;
    }

    public void setStorageName(String storageName) {
        this.storageName = storageName;
    }

    /**
     * The start of an HTML label: the owner in bold, then the organization where there is one.
     * The caller appends further lines, so no closing tag is written.
     */
    public String toButtonText() {
        StringBuilder text = new StringBuilder("<html><b>").append(userName).append("</b>");
        if (orgName != null) {
            text.append("<br/>").append(orgName);
        }
        return text.toString();
    }

    /**
     * Every known field, one a line, as an HTML tooltip.
     */
    public String getDescription() {
        StringBuilder text = new StringBuilder("<html>").append(userName);
        appendLine(text, "ИИН", iin);
        appendLine(text, "БИН", bin);
        appendLine(text, "Организация", orgName);
        appendLine(text, "E-mail", email);
        appendLine(text, "Действителен", dateFrom + " - " + dateTo);
        return text.append("</html>").toString();
    }

    private static void appendLine(StringBuilder text, String label, String value) {
        if (value != null) {
            text.append("<br/>").append(label).append(": ").append(value);
        }
    }

    @Override
    public String toString() {
        return userName + " (" + dateFrom + " - " + dateTo + ")";
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof CertificateDetail)) {
            return false;
        }
        CertificateDetail detail = (CertificateDetail) other;
        return Objects.equals(serialNumber, detail.serialNumber) && Objects.equals(path, detail.path)
                && Objects.equals(storageName, detail.storageName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(serialNumber, path, storageName);
    }
}
