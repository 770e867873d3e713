/*
 * Adds no members of its own; everything comes from _AuditEntry.
 */
package quasalor.admedfx.tables;

import quasalor.admedfx.tables.auto._AuditEntry;

public class AuditEntry extends _AuditEntry {
}
