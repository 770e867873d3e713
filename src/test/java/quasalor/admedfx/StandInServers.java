package quasalor.admedfx;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import servers.SmsGatewayServer;
import servers.SupportChatServer;

/**
 * Test support: the SMS gateway and the support chat stand-ins on the ports the demo settings name.
 * Each is started in-process unless one already listens there (then that one is used), and read or
 * answered over HTTP as anyone would.
 */
public final class StandInServers
{
	private static final ObjectMapper JSON = new ObjectMapper();
	private static final HttpClient HTTP = HttpClient.newHttpClient();

	private StandInServers() {}

	/** The gateway at the host and port of this settings URL; accepted messages count as delivered at once. */
	public static synchronized String smsGateway(String settingsUrl) throws IOException
	{
		URI uri = URI.create(settingsUrl);
		if (isFree(uri.getPort()))
		{
			System.setProperty("sms.deliveryDelay", "0");
			SmsGatewayServer.start(uri.getPort());
		}
		return "http://" + uri.getHost() + ":" + uri.getPort();
	}

	/** The chat service at the host and port of this settings URL. */
	public static synchronized String supportChat(String settingsUrl) throws IOException
	{
		URI uri = URI.create(settingsUrl);
		if (isFree(uri.getPort()))
			SupportChatServer.start(uri.getPort());
		return "http://" + uri.getHost() + ":" + uri.getPort();
	}

	private static boolean isFree(int port)
	{
		try (ServerSocket probe = new ServerSocket())
		{
			probe.bind(new InetSocketAddress("127.0.0.1", port));
			return true;
		} catch (IOException inUse)
		{
			return false;
		}
	}

	public static JsonNode get(String url) throws Exception
	{
		return JSON.readTree(HTTP.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body());
	}

	public static JsonNode post(String url, String json) throws Exception
	{
		HttpRequest request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(json)).build();
		return JSON.readTree(HTTP.send(request, HttpResponse.BodyHandlers.ofString()).body());
	}
}
