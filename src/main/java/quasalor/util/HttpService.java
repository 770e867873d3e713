/*
 * Sends HTTP requests through one lazily built shared HttpClient and turns the responses into JSON
 * objects. It also runs JavaFX background tasks on a single shared worker thread. submitRequest
 * builds the request, adds headers parsed from a delimited string, and attaches a JSON or form
 * body when one is given. It then either returns the parsed body or logs the URL and the response
 * before rethrowing. closeHttpClient stops only the worker thread and leaves the client in place.
 */
package quasalor.util;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javafx.concurrent.Task;

import others.ralleytn.simple.json.JSONObject;
import others.ralleytn.simple.json.JSONParseException;

public class HttpService {
    private static HttpClient httpClient;
    /**
     * With a single thread, submitted tasks run one at a time in submission order.
     */
    private static final ExecutorService executor=Executors.newSingleThreadExecutor();
    /**
     * Kept in name=value form so it is split the same way as the caller's headers.
     */
    private static final String USER_AGENT="User-Agent=iVoryHttpClient";
    
    /**
     * Sets up the HttpClient
     * @return HttpClient
     */
    public static HttpClient getHttpClient() {
        // Built on first use and reused by every later request.
        if(httpClient==null) {
            httpClient=HttpClient.newBuilder().build();
        }
        return httpClient;
    }
    
    /**
    *
    * @param urlString
    * @param headerString Header Keys and Values separated by = or ;
    * @param postBody JSONObject or Map of form fields for a POST call, or null for a GET call
    * @param expectedField field name used when the response is not a JSON object
    * @return the response as a JSONObject
    * @throws Exception
    */
   public static JSONObject submitRequest(String urlString, String headerString, Map<?,?> postBody, String expectedField) throws Exception {
       HttpRequest.Builder request=HttpRequest.newBuilder(new URI(urlString));
       if(headerString==null)
           headerString="";
       // The joined string is split into alternating names and values, so "Accept=text/plain"
       // yields User-Agent, iVoryHttpClient, Accept, text/plain. An empty header string leaves a
       // trailing ';' whose empty piece split drops, so the name and value pieces still pair up.
       request=request.headers(String.join(";", USER_AGENT, headerString).split("[=;]"));
       if(postBody!=null) {
           if(postBody instanceof JSONObject)
               request=request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(postBody.toString()));
           else
               request=request.header("Content-Type", "application/x-www-form-urlencoded").POST(ofFormData(postBody));    
       }
       String responseText=null;
       try {
           HttpResponse<String> response = getHttpClient()
                   .send(request.build(), HttpResponse.BodyHandlers.ofString());
           final int status=response.statusCode();
           responseText=response.body();
           // Status codes starting with 2 are considered success.
           if(status<200||status>299) 
               throw new IOException("Unexpected code "+response.statusCode());
           // A body that does not start with '{' is passed along with expectedField instead of
           // being parsed directly as an object.
           return !responseText.isEmpty()&&responseText.charAt(0)!='{'
                   ?new JSONObject(expectedField, responseText)
                   :new JSONObject(responseText);
       } catch(IOException | JSONParseException ex) {
           System.err.println("Requesting URL: "+urlString);
           if(responseText!=null)
               System.err.println("Response Received: "+responseText);
           System.err.println();
           throw ex;
       }
   }
   /**
    * Encodes each entry as a UTF-8 URL-encoded key=value pair joined with '&', in the map's
    * iteration order; for example, {a=1, b=x y} gives a=1&b=x+y.
    */
   private static HttpRequest.BodyPublisher ofFormData(Map<?, ?> postBody) {
	    var builder = new StringBuilder();
	    postBody.entrySet().stream().forEach((entry) -> {
	      if(builder.length() > 0)
	        builder.append("&");
	      builder.append(URLEncoder.encode(entry.getKey().toString(), StandardCharsets.UTF_8));
	      builder.append("=");
	      builder.append(URLEncoder.encode(entry.getValue().toString(), StandardCharsets.UTF_8));
	    });
	    return HttpRequest.BodyPublishers.ofString(builder.toString());
	  }
    /**
     * The Task is itself a Future, so it is returned directly for callers to wait on or cancel.
     */
    public static <T> Future<T> submitTask(Task<T> task) {
        HttpService.executor.submit(task);
        return task;
    }
    /**
     * Stops accepting new tasks, while tasks already queued still run.
     */
    public static void closeHttpClient() {
        executor.shutdown();
    }
}
