/*
 * Stand-in for the video-call signalling/media server that the page names in phoneServer (an
 * outside server that can't be had here). A small WebSocket server with TLS on 127.0.0.1 that
 * speaks the call SDK's JSON messages: it answers an offer with an SDP answer written from the
 * offer, sends ICE, DTLSconnect and the agent's join and picture, reports resolution figures
 * measured on the link (ping round trips) every frame period, releases its calls on request and
 * ends a call when the client sends release or closes its socket. It carries no media. It also
 * serves the agent's picture over HTTPS. TLS keys and trust come from the run's settings
 * (javax.net.ssl.keyStore / trustStore: localhost.p12 beside this file, made for localhost).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;

/**
 * Keeps one Room per client connection, held as the socket's attachment and made on each offer;
 * onMessage, the pong handler, the frame timer and end all reach the call through that attachment.
 */
public class MediaServer extends WebSocketServer {
    /** How each call ended: "<roomkey> released <cause>", "<roomkey> release <cause>", "<roomkey> closed". */
    public final List<String> endings = new CopyOnWriteArrayList<>();
    /** Every message the clients sent, in order. */
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();

    private final long frameMillis;
    private final HttpsServer pictures;
    /**
     * One thread runs the frame task of every room, in turn.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    /**
     * Opened by onStart, so begin can wait until the server is listening before it reads the port.
     */
    private final CountDownLatch started = new CountDownLatch(1);
    private final SecureRandom random = new SecureRandom();

    /**
     * Per-call state; width, height and framerate stay "0" when the offer has no imageattr or
     * framerate line, and lastRtt of -1 means no pong has come yet.
     */
    private static class Room {
        String key;
        String channel;
        String caller;
        String agent;
        String agentChannel;
        String width = "0";
        String height = "0";
        String framerate = "0";
        long pingAt;
        long lastRtt = -1;
        long jitter;
        int pings;
        int pongs;
        /**
         * Set once by end, so a call gets a single entry in endings even when a release and a
         * close both arrive.
         */
        boolean ended;
        ScheduledFuture<?> frames;
    }

    /** frameMillis: the period of the figures, which keep the client's 10 s watchdog fed. */
    public MediaServer(long frameMillis) throws Exception {
        // Port 0 lets the system pick a free port, which begin reports through getPort.
        super(new InetSocketAddress("127.0.0.1", 0));
        this.frameMillis = frameMillis;
        // The default context is built from the javax.net.ssl settings, and the same one serves
        // both the WebSocket and the HTTPS server.
        SSLContext tls = SSLContext.getDefault();
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls));
        pictures = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pictures.setHttpsConfigurator(new HttpsConfigurator(tls));
        // Any path under /agent/ gets the same picture.
        pictures.createContext("/agent/", this::picture);
    }

    /** Starts the servers and returns the phoneServer value that reaches them. */
    public String begin() throws InterruptedException {
        pictures.start();
        start();
        // Waits at most 10 s for onStart so the port read below belongs to a listening server.
        started.await(10, TimeUnit.SECONDS);
        return "localhost:" + getPort();
    }

    public void shutdown() throws InterruptedException {
        // The frame timer is stopped first so no figures go out while the sockets close;
        // stop(1000) gives the WebSocket server up to a second to close them.
        timer.shutdownNow();
        pictures.stop(0);
        stop(1000);
    }

    /** The server side ends every open call, with the given cause string ("" for none). */
    public void release(String cause) throws JSONException {
        // Connections that sent no offer yet have no Room and are skipped, as are calls already
        // ended.
        for (WebSocket conn : getConnections()) {
            Room room = conn.getAttachment();
            if (room != null && !room.ended) {
                send(conn, new JSONObject().put("action", "release").put("causestring", cause));
                end(conn, "released " + cause);
            }
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        try {
            JSONObject message = new JSONObject(text);
            received.add(message);
            // optString gives "" for a missing action, so messages other than offer and release
            // are only recorded in received.
            String action = message.optString("action");
            if (action.equals("offer")) {
                offer(conn, message);
            } else if (action.equals("release")) {
                // A missing cause gives the ending "<roomkey> release " with an empty cause.
                end(conn, "release " + message.optString("cause"));
            }
        } catch (JSONException e) {
            // 1003 is the WebSocket close code for data the endpoint cannot accept; the close then
            // reaches onClose.
            conn.close(1003, "bad message: " + e.getMessage());
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        // After a server-side release the room is already ended, so this adds no second entry.
        end(conn, "closed");
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onWebsocketPong(WebSocket conn, Framedata f) {
        Room room = conn.getAttachment();
        if (room != null) {
            // Round trip in milliseconds from the ping time frame stored; jitter is the change
            // between consecutive round trips, e.g. 12 ms then 15 ms gives 3, and the first pong
            // gives 0.
            long rtt = (System.nanoTime() - room.pingAt) / 1000000;
            room.jitter = room.lastRtt < 0 ? 0 : Math.abs(rtt - room.lastRtt);
            room.lastRtt = rtt;
            room.pongs++;
        }
    }

    private void offer(WebSocket conn, JSONObject message) throws JSONException {
        Room room = new Room();
        room.key = token();
        room.channel = token();
        room.caller = message.getString("caller");
        room.agent = "agent-" + message.optString("callee");
        room.agentChannel = token();
        // Any medium other than "2", including none, is treated as audio.
        String medium = message.optString("medium").equals("2") ? "video" : "audio";
        // the answer mirrors each media section of the offer, the agent sending where it may
        StringBuilder answer = new StringBuilder("v=0\r\no=- " + (random.nextLong() & Long.MAX_VALUE)
                + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        // One set of ICE and DTLS credentials is made per answer and repeated in every media
        // section; the answer takes the active DTLS role.
        String credentials = "c=IN IP4 127.0.0.1\r\na=ice-ufrag:" + token().substring(0, 4) + "\r\na=ice-pwd:"
                + token() + token() + "\r\na=fingerprint:sha-256 " + fingerprint() + "\r\na=setup:active\r\n";
        List<String> mids = new ArrayList<>();
        String kind = "";
        for (String line : message.getJSONObject("offer").getString("sdp").split("\r\n")) {
            if (line.startsWith("m=")) {
                // The media type is the text between "m=" and the first space, e.g. "m=video 9
                // UDP/TLS/RTP/SAVPF 96" gives "video", used in the msid of this section's ssrc
                // line.
                kind = line.substring(2, line.indexOf(' '));
                answer.append(line).append("\r\n").append(credentials);
            } else if (line.startsWith("a=mid:")) {
                // Mids are kept in offer order; their index becomes sdpMLineIndex in the ICE
                // messages.
                mids.add(line.substring(6));
                answer.append(line).append("\r\n");
            } else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                // Offer sendonly becomes recvonly and recvonly becomes sendonly; sendrecv and
                // inactive are kept as they are.
                String direction = line.equals("a=sendonly") ? "recvonly" : line.equals("a=recvonly") ? "sendonly" : line.substring(2);
                answer.append("a=").append(direction).append("\r\n");
                // When the agent may send, an ssrc line announces its track, e.g. msid "agent-42
                // agent-42-audio" for callee 42.
                if (direction.startsWith("send")) {
                    answer.append("a=ssrc:").append(random.nextInt(Integer.MAX_VALUE)).append(" msid:")
                            .append(room.agent).append(' ').append(room.agent).append('-').append(kind).append("\r\n");
                }
            } else if (line.startsWith("a=rtpmap:") || line.startsWith("a=group:") || line.equals("a=rtcp-mux")) {
                answer.append(line).append("\r\n");
            } else if (line.startsWith("a=imageattr:")) {
                // From e.g. "a=imageattr:96 send [x=640,y=480]" this takes width "640" and height
                // "480".
                room.width = line.replaceAll(".*x=(\\d+).*", "$1");
                room.height = line.replaceAll(".*y=(\\d+).*", "$1");
            } else if (line.startsWith("a=framerate:")) {
                room.framerate = line.substring("a=framerate:".length());
            }
        }
        // The room is attached before any reply, so a release or close after the answer finds it.
        conn.setAttachment(room);
        send(conn, new JSONObject().put("action", "answer").put("roomkey", room.key).put("channel", room.channel)
                .put("answer", new JSONObject().put("type", "answer").put("sdp", answer.toString())));
        // One host candidate per mid, all pointing at this server's own port.
        for (int i = 0; i < mids.size(); i++) {
            send(conn, new JSONObject().put("action", "ice").put("channel", room.channel).put("ice", new JSONObject()
                    .put("sdpMid", mids.get(i)).put("sdpMLineIndex", i)
                    .put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 " + getPort() + " typ host")));
        }
        send(conn, new JSONObject().put("action", "DTLSconnect").put("roomkey", room.key).put("channel", room.channel)
                .put("medium", medium));
        // The agent's join comes before its picture, whose URL points at the HTTPS server's own
        // port.
        send(conn, peer(room, "command").put("peerdata", "join").put("medium", medium));
        send(conn, peer(room, "peerdata").put("peerdata", new JSONObject().put("pic", "https://localhost:"
                + pictures.getAddress().getPort() + "/agent/" + room.agent + ".png").toString()));
        // Figures start at once and then repeat every frameMillis.
        room.frames = timer.scheduleAtFixedRate(() -> frame(conn, room), 0, frameMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Fields common to every peerdata message; channel carries the caller and peerchannel the
     * agent's own channel.
     */
    private JSONObject peer(Room room, String type) throws JSONException {
        return new JSONObject().put("action", "peerdata").put("type", type).put("userid", room.agent)
                .put("channel", room.caller).put("peerchannel", room.agentChannel);
    }

    /** One frame period: a ping to measure the link, and the figures of both directions. */
    private void frame(WebSocket conn, Room room) {
        try {
            // Loss is taken before this ping is counted, as the integer percentage of earlier
            // pings with no pong, e.g. 4 pings and 3 pongs give 25.
            String loss = room.pings == 0 ? "0" : String.valueOf(100 * (room.pings - room.pongs) / room.pings);
            room.pings++;
            room.pingAt = System.nanoTime();
            conn.sendPing();
            send(conn, figures("my_resolution", room, room.width, room.height, room.framerate, loss));
            // The peer's figures are all zero because the server sends no media.
            send(conn, figures("peer_resolution", room, "0", "0", "0", loss));
        } catch (RuntimeException | JSONException e) {
            // A failure while sending, such as on a closed socket, ends the call as closed.
            end(conn, "closed");
        }
    }

    private JSONObject figures(String action, Room room, String width, String height, String framerate, String loss)
            throws JSONException {
        // no media flows here, so the bitrates are 0
        return new JSONObject().put("action", action).put("jitter", String.valueOf(room.jitter))
                .put("packetloss", loss).put("width", width).put("height", height).put("framerate", framerate)
                .put("audio_bitrate", "0").put("video_bitrate", "0").put("REMB", "0");
    }

    /**
     * Synchronized because the WebSocket threads, the timer thread and release all call it; the
     * check and set of ended then run once per call.
     */
    private synchronized void end(WebSocket conn, String how) {
        Room room = conn.getAttachment();
        if (room != null && !room.ended) {
            room.ended = true;
            // false lets a frame already running finish rather than interrupting it.
            room.frames.cancel(false);
            endings.add(room.key + " " + how);
        }
    }

    private void send(WebSocket conn, JSONObject message) {
        // Messages to a socket that is no longer open are dropped without error.
        if (conn.isOpen()) {
            conn.send(message.toString());
        }
    }

    private String token() {
        // Base 36 of a non-negative random long, at most 13 characters.
        return Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
    }

    /**
     * 32 random bytes as colon-separated uppercase hex, the shape of a SHA-256 fingerprint, not
     * taken from any certificate.
     */
    private String fingerprint() {
        StringBuilder print = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            print.append(i == 0 ? "" : ":").append(String.format("%02X", random.nextInt(256)));
        }
        return print.toString();
    }

    /** The agent's picture: a plain placeholder, one solid square. */
    private void picture(HttpExchange exchange) throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[96 * 96];
        Arrays.fill(pixels, 0x1565C0);
        image.setRGB(0, 0, 96, 96, pixels, 0, 96);
        // The PNG is buffered first so its exact length can be sent in the response headers.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream body = exchange.getResponseBody()) {
            png.writeTo(body);
        }
    }
}
