/*
 * Keeps all behaviour of _FileBlob and adds none of its own.
 */
package quasalor.admedfx.tables;

import quasalor.admedfx.tables.auto._FileBlob;

public class FileBlob extends _FileBlob {
}
