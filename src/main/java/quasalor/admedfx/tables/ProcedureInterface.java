package quasalor.admedfx.tables;

/**
 * Implemented by ProcedureCode and ProcedureGroup
 * 
 *
 */
public interface ProcedureInterface
{

}
