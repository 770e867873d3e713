/*
 * Each constant gives the output format, the appointment field path and the column title for
 * printing one kind of code. ACCOUNT_CODES has an empty format, and NO_CODES returns null for all
 * three.
 */
package quasalor.admedfx.organizer;

enum Codes2Print  {
  PROCEDURE_CODES {
    @Override
    String getFormat(){ return "code+note"; }
    @Override
    String getColumnField() { return "admin.procedures"; }
    @Override
    String getColumnTitle() { return "Procedure Codes"; }
  },
  ACCOUNT_CODES {
    @Override
    String getFormat() { return ""; }
    @Override
    String getColumnField() { return "admin.accountsAndNotes"; }
    @Override
    String getColumnTitle() { return "Account Codes"; }
  }, 
  NO_CODES {
    @Override
    String getFormat() { return null; }
    @Override
    String getColumnField() { return null; }
    @Override
    String getColumnTitle() { return null; }
  };
  abstract String getFormat();
  abstract String getColumnField();
  abstract String getColumnTitle();
}
