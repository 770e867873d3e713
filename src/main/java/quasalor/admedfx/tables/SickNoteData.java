/*
 * Plain holder for sick-note values: absence dates, reason, extra info, a version counter and the
 * key of an earlier document, which getPrevDoc resolves through the shared Cayenne context.
 */
package quasalor.admedfx.tables;

import java.util.Date;
import java.util.Optional;

import org.apache.cayenne.Cayenne;

public class SickNoteData {
    private Date dateAbsent, dateFrom, dateTo;
    private String reason, info;
    private Integer version;
    private Long prevDocPK;

    public Date getDateAbsent() {
        return dateAbsent;
    }

    public void setDateAbsent(Date dateAbsent) {
        this.dateAbsent = dateAbsent;
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(Date dateFrom) {
        this.dateFrom = dateFrom;
    }

    public Date getDateTo() {
        return dateTo;
    }

    public void setDateTo(Date dateTo) {
        this.dateTo = dateTo;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String text) {
        reason = text;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String text) {
        info = text;
    }

    public Long getPrevDocPK() {
        return prevDocPK;
    }

    public void setPrevDocPK(long PK) {
        prevDocPK = PK;
    }

    /**
     * Empty when no key was set; ofNullable also turns a null lookup result into empty.
     */
    public Optional<DocumentMeta> getPrevDoc() {
        if (prevDocPK == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(Cayenne.objectForPK(VisionsMap.getContext(), DocumentMeta.class, prevDocPK));
    }

    /**
     * An unset version reads as 0.
     */
    public int getVersion() {
        return version == null ? 0 : version;
    }

    /**
     * Only the first call takes effect and stores one more than given. setVersion(2) makes
     * getVersion return 3, and a later setVersion(5) changes nothing.
     */
    public void setVersion(int ver) {
        if (version == null) {
            version = ver + 1;
        }

    }
}
