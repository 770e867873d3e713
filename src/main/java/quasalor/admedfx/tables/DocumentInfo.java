/*
 * Persistent entity with no behaviour beyond its generated base class.
 */
package quasalor.admedfx.tables;

import quasalor.admedfx.tables.auto._DocumentInfo;

public class DocumentInfo extends _DocumentInfo {

}
