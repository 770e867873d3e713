package quasalor.admedfx.tables;

import quasalor.admedfx.tables.auto._ProcedureLink;

/**
 * Links a ProcedureCode to an activity reference.
 * 
 *
 */
@SuppressWarnings("serial")
public class ProcedureLink extends _ProcedureLink
{

}
