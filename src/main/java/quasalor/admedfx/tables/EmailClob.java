/*
 * Persistent entity with no behaviour beyond its generated base class.
 */
package quasalor.admedfx.tables;

import quasalor.admedfx.tables.auto._EmailClob;

public class EmailClob extends _EmailClob
{

}
