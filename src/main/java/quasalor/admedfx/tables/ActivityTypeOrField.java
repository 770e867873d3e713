package quasalor.admedfx.tables;

/**
 * Common type for activity types and their result fields.
 *
 */
public interface ActivityTypeOrField extends CayenneInterface {
}
