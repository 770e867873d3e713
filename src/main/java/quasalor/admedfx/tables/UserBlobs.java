/*
 * Letterhead and signature record; behaviour comes entirely from _UserBlobs.
 */
package quasalor.admedfx.tables;

import quasalor.admedfx.tables.auto._UserBlobs;

public class UserBlobs extends _UserBlobs {


}
