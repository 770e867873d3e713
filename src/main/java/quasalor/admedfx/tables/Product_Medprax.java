/*
 * Persistent Cayenne entity that adds nothing to its generated superclass.
 */
package quasalor.admedfx.tables;

import quasalor.admedfx.tables.auto._Product_Medprax;

@SuppressWarnings("serial")
public class Product_Medprax extends _Product_Medprax {
}
