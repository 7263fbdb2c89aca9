/*
 * Stand-in for the two outside servers the app names, which can't be had here: the signaling relay
 * (a WebSocket room server at /connect?code=CODE&role=host|guest) and the host of the remote config
 * (/remote-config.json, served from stubs/remote-config.json). Written from the app's callers
 * (SignalingClient, RtcHostTransport, RtcGuestTransport, RemoteConfig) on OkHttp's MockWebServer;
 * it runs in-process on 127.0.0.1, and setSystemProperties() points the app's two settings at it.
 */
package cnor.stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {
    public static final String CONFIG_PATH = "/remote-config.json";
    public static final String SIGNAL_PATH = "/connect";
    /** Frame types passed between a host and one of its guests. */
    private static final Set<String> PASSED = Set.of("offer", "answer", "ice", "relay", "data");

    private final MockWebServer server = new MockWebServer();
    private final Map<String, Room> rooms = new HashMap<>();
    private final AtomicInteger lastPeer = new AtomicInteger();
    private volatile String config;

    /** The one host of a code, and the guests it has been told of, by peerId. */
    private static final class Room {
        WebSocket host;
        final Map<String, WebSocket> guests = new LinkedHashMap<>();
    }

    /** Starts on 127.0.0.1 (port 0: any free port), serving stubs/remote-config.json as the config. */
    public StandInServer start(int port) throws IOException {
        config = new String(Files.readAllBytes(Paths.get("stubs", "remote-config.json")), StandardCharsets.UTF_8);
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), port);
        return this;
    }

    public String configUrl() {
        return "http://127.0.0.1:" + server.getPort() + CONFIG_PATH;
    }

    public String signalUrl() {
        return "ws://127.0.0.1:" + server.getPort() + SIGNAL_PATH;
    }

    /** Sets cnor.configUrl and cnor.signalUrl; the app reads them once, when its net classes load. */
    public void setSystemProperties() {
        System.setProperty("cnor.configUrl", configUrl());
        System.setProperty("cnor.signalUrl", signalUrl());
    }

    /** The config body served from now on; null answers 404. */
    public void setConfig(String body) {
        config = body;
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    private MockResponse answer(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url == null ? "" : url.encodedPath();
        if ("GET".equals(request.getMethod()) && CONFIG_PATH.equals(path)) {
            String body = config;
            if (body == null) return new MockResponse().setResponseCode(404);
            return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(body);
        }
        String code = path.equals(SIGNAL_PATH) ? url.queryParameter("code") : null;
        String role = path.equals(SIGNAL_PATH) ? url.queryParameter("role") : null;
        if (code == null || !("host".equals(role) || "guest".equals(role))) {
            return new MockResponse().setResponseCode(404);
        }
        String peerId = "guest".equals(role) ? "p" + lastPeer.incrementAndGet() : null;
        return new MockResponse().withWebSocketUpgrade(new Leg(code, peerId));
    }

    /** One socket on the relay: the host of a code (peerId null) or one of its guests. */
    private final class Leg extends WebSocketListener {
        final String code;
        final String peerId;

        Leg(String code, String peerId) {
            this.code = code;
            this.peerId = peerId;
        }

        @Override public void onOpen(WebSocket ws, Response response) {
            joined(this, ws);
        }

        @Override public void onMessage(WebSocket ws, String text) {
            passOn(this, ws, text);
        }

        @Override public void onClosing(WebSocket ws, int code, String reason) {
            ws.close(1000, null);
            left(this, ws);
        }

        @Override public void onFailure(WebSocket ws, Throwable t, Response response) {
            left(this, ws);
        }
    }

    private static String frame(String t, String key, String value) {
        // Only this server's own peerIds and reasons go in, so no escaping is needed.
        return "{\"t\":\"" + t + "\",\"" + key + "\":\"" + value + "\"}";
    }

    private static void refuse(WebSocket ws, String reason) {
        ws.send(frame("closed", "reason", reason));
        ws.close(1000, reason);
    }

    private synchronized void joined(Leg leg, WebSocket ws) {
        Room room = rooms.get(leg.code);
        if (leg.peerId == null) {
            // A host that comes back for its code (RtcHostTransport reconnecting) takes the room
            // over, guests and all; the socket it had before is let go.
            if (room == null) rooms.put(leg.code, room = new Room());
            else room.host.close(1000, "replaced");
            room.host = ws;
        } else if (room == null) {
            refuse(ws, "no-host");
        } else {
            room.guests.put(leg.peerId, ws);
            room.host.send(frame("join", "peerId", leg.peerId));
        }
    }

    private synchronized void left(Leg leg, WebSocket ws) {
        Room room = rooms.get(leg.code);
        if (room == null) return;
        if (leg.peerId == null) {
            if (room.host != ws) return;
            rooms.remove(leg.code);
            List<WebSocket> guests = new ArrayList<>(room.guests.values());
            room.guests.clear();
            for (WebSocket guest : guests) refuse(guest, "host-left");
        } else if (room.guests.remove(leg.peerId, ws)) {
            room.host.send(frame("leave", "peerId", leg.peerId));
        }
    }

    /** Host frames go to the guest their peerId names; guest frames go to the host under the guest's peerId. */
    private synchronized void passOn(Leg leg, WebSocket ws, String text) {
        Room room = rooms.get(leg.code);
        if (room == null) return;
        try {
            JSONObject json = new JSONObject(text);
            if (!PASSED.contains(json.optString("t"))) return;
            if (leg.peerId == null) {
                WebSocket guest = room.guests.get(json.optString("peerId"));
                if (room.host == ws && guest != null) guest.send(text);
            } else if (room.guests.get(leg.peerId) == ws) {
                room.host.send(json.put("peerId", leg.peerId).toString());
            }
        } catch (JSONException e) {
            // Not a JSON object: dropped, as the app's own client drops such frames.
        }
    }
}
