/*
 * Parses a message template, then copies it and edits the copy through plain and dotted keys. It
 * places the copy and the original inside a parsed container and prints the result with
 * three-space indents. Two final checks compare compact output against expected text.
 */
package others.ralleytn.simple.json;

public class JsonTest {
	
	public static void main(String[] args) {
		
		String container = "{    \"messages\":     {        \"authentication\": { \"producttoken\": \"\" },        \"test\": [1,2,3,4,5],        \"msg\": []    }}";
		String msg = "\t   {"
				+ "\"from\": \"SenderName\", "
				+ "\"to\": [],"
				+ "\t    \"body\": { \"type\": \"AUTO\", \"content\": \"\" },"
				+ "       \"suggestions\": ["
				+ "\t\t{\"action\": \"OpenUrl\", \"url\": \"http://clinic.example?to=???\", \"label\": \"Allergies\"},"
				+ "\t\t{\"action\": \"CreateCalendarEvent\", \"label\": \"Add to calendar\", "
				+ "\t\t \"calendar\": { \"startTime\": \"\", \"endTime\": \"\", \"description\": \"Doctors Appointment\", \"title\": \"\" } },"
				+ "\t\t{\"action\": \"viewLocation\", \"viewLocation\": { \"latitude\": \"\", \"longitude\": \"\", \"label\": \"Practice\" },"
				+ "\t\t \"label\": \"Open in Maps\" },"
				+ "\t\t{\"action\": \"Dial\", \"label\": \"Call us\", \"dial\": { \"PhoneNumber\": \"\" } }"
				+ "\t    ],"
				+ "\t    \"validity\": \"\""
				+ "}";
		
		try {
			
			JSONParser p = new JSONParser();
			JSONObject obj = (JSONObject)p.parse(msg);
			
			// Later edits go to the copy, because the original is inserted into the container
			// separately further down.
			JSONObject obj2 = (JSONObject)obj.clone();
			obj2.put("from", "Dr Who");
			((JSONArray)obj2.get("to")).add("+27000000001");
			((JSONArray)obj.get("to")).add("+27000000002");
			// The checks at the end expect a dotted key like this to reach a nested member.
			obj2.put("body.content", "The message");
			obj2.put("validity", "+8:00");
			obj2.remove("suggestions");
			
			System.out.println(obj2);
			
			JSONObject container_obj = (JSONObject)p.parse(container);
			container_obj.getObject("messages.authentication").put("producttoken", "TOKEN");
			container_obj.getArray("messages.msg").add(obj2);
			// After the add above, "msg" holds one element at index 0, so index 1 is the slot just
			// past it.
			container_obj.put("messages.msg[1]", obj);
			
			JSONFormatter formatter = new JSONFormatter();
			formatter.setUseTabs(false);
			formatter.setIndent(3);
			System.out.println(formatter.format(container_obj.toString()));
			
			JSONObject j = new JSONObject("{ \"a\": { \"b\": \"test\" } }");
			j.put("a.b", true);
			// The expected text has no whitespace, so this match relies on toString giving compact
			// output.
			if(j.toString().equals("{\"a\":{\"b\":true}}")) {
				
				System.out.println("put( \"a.b\", true ) passed");
			}
			else {
				
				System.err.println("put( \"a.b\", true ) failed !?");
				System.err.println("expected: {\"a\":{\"b\":true}}");
				System.err.println("but got: " + j);
			}
			
			JSONObject j2 = new JSONObject("{ \"a\": { \"b\": [\"test\"] } }");
			// This repeats the check with an array index after the dotted path, targeting the
			// single element at index 0.
			j2.put("a.b[0]", true);
			if(j2.toString().equals("{\"a\":{\"b\":[true]}}")) {
				
				System.out.println("put( \"a.b[0]\", true ) passed");
			}
			else {
				
				System.err.println("put( \"a.b[0]\", true ) failed !?");
				System.err.println("expected: {\"a\":{\"b\":[true]}}");
				System.err.println("but got: " + j2);
			}
		}
		catch(Exception EX) {
			
			// An exception from parsing, a cast or a path lookup skips all remaining steps.
			EX.printStackTrace();
		}
	}
}
