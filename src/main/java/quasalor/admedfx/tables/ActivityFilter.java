/*
 * Filters in-memory lists of document, image, correspondence and prescription metadata with fixed
 * Cayenne expressions. Each public method applies one expression through filterObjects, which
 * checks every object's properties in memory and returns the matches as a new list, with no
 * database query.
 */
package quasalor.admedfx.tables;

import java.util.List;

import org.apache.cayenne.exp.Expression;

/**
 * Predefined expressions for filtering document, image, correspondence and
 * prescription lists.
 * 
 *
 */
public class ActivityFilter {
    private static final Expression approvedDocs = Expression.fromString("status='A'");
    private static final Expression draftLetters = Expression.fromString("status='P'");
    /**
     * Keeps prescriptions with no linked document as well as those with a draft status of 'P'.
     */
    private static final Expression draftScripts = Expression.fromString("doc_id = null or docStatus = 'P'");

    private static final Expression onlyImages = Expression.fromString("group != 'Infinotes'");
    private static final Expression infinotes = Expression.fromString("group = 'Infinotes'");
    /**
     * Extension matching is case-sensitive, so upper- and lower-case forms are listed separately.
     */
    private static final Expression onlyImageDocs = Expression
            .fromString("extension in ('jpg','JPG','jp2','j2k','png','PNG','bmp','BMP','tif')");
    private static final Expression onlyPdfs = Expression.fromString("extension in ('pdf','PDF')");
    /**
     * 'jp2', 'j2k' and 'tif' are listed only in lower case, so a file ending in "TIF" is not an
     * image document and lands in this list instead.
     */
    private static final Expression otherFiles = Expression
            .fromString("extension not in ('jpg','JPG','jp2','j2k','png','PNG','bmp','BMP','pdf','PDF','tif')");

    public static List<DocumentMeta> approvedDocs(List<DocumentMeta> documents) {
        return approvedDocs.filterObjects(documents);
    }

    public static List<DocumentMeta> draftLetters(List<DocumentMeta> documents) {
        return draftLetters.filterObjects(documents);
    }

    public static List<ImageMeta> infiNotes(List<ImageMeta> imagesList) {
        return infinotes.filterObjects(imagesList);
    }

    public static List<ImageMeta> onlyImages(List<ImageMeta> imagesList) {
        return onlyImages.filterObjects(imagesList);
    }

    public static List<CorrespondenceMeta> onlyImageDocs(List<CorrespondenceMeta> correspondenceList) {
        return onlyImageDocs.filterObjects(correspondenceList);
    }

    public static List<CorrespondenceMeta> otherFiles(List<CorrespondenceMeta> correspondenceList) {
        return otherFiles.filterObjects(correspondenceList);
    }

    public static List<CorrespondenceMeta> onlyPdf(List<CorrespondenceMeta> correspondenceList) {
        return onlyPdfs.filterObjects(correspondenceList);
    }

    public static List<PrescriptionMeta> draftScripts(List<PrescriptionMeta> scripts) {
        return draftScripts.filterObjects(scripts);
    }

}
