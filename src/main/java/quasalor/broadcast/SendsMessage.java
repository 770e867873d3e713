/*
 * Contract for objects that expose a topic ID and a topic signature.
 */
package quasalor.broadcast;

public interface SendsMessage
{
	String	getTopicID();
	String	getTopicSignature();
}
