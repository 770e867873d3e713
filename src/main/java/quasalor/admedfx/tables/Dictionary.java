/*
 * Persistent entity with no behaviour beyond its generated base class.
 */
package quasalor.admedfx.tables;

import quasalor.admedfx.tables.auto._Dictionary;

public class Dictionary extends _Dictionary {

}
