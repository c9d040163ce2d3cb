/*
 * Runs the key-request path end to end. Server.main is started once on a free port, and a second
 * MQTT client stands in for the card writer: it records each card on the cardWriter topic whose
 * device starts with DEVICE and answers on confirm with "<device>/OK". Each test sends an XML
 * keyrequest over a socket and checks three things: the one-line reply, the t_users rows for the
 * guest, and sometimes the recorded card. The tests share cards, port and guestId, and each uses
 * its own offset from guestId so their rows stay apart.
 */
package fenlano;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The key-request job through Server.main, against the PostgreSQL and MQTT broker
 * that .ci/run starts. The test plays the card writer for the devices whose name begins with DEVICE.
 */
class ServerTest {

    static final String DEVICE = "encoder_test";
    static final String OK = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><keyanswer res-code=\"0\"/>";
    static final BlockingQueue<JsonObject> cards = new LinkedBlockingQueue<>();
    /**
     * A random base id keeps rows left in the database by earlier runs from matching. The largest
     * offset used is +13, which still fits in an int.
     */
    static final int guestId = new Random().nextInt(1_000_000_000);
    static int port;

    @BeforeAll
    static void start() throws Exception {
        // Binding port 0 lets the OS pick a free port. The socket is closed at once so the server
        // can bind that port itself.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The arguments are the port, the hotel name (checked later as loc_name) and the hotel
        // number (checked later as the card's hotel field). Setup continues only once main
        // returns.
        Server.main(new String[]{String.valueOf(port), "TestHotel", "7"});

        MqttClient cardWriter = new MqttClient("tcp://localhost:1883", "card_writer_test", new MemoryPersistence());
        cardWriter.connect();
        // Cards for devices without the DEVICE prefix get no confirm. This is what makes
        // encoder_absent fail.
        cardWriter.subscribe("cardWriter", 0, (topic, message) -> {
            JsonObject card = JsonParser.parseString(new String(message.getPayload(), StandardCharsets.UTF_8)).getAsJsonObject();
            String device = card.get("device").getAsString();
            if (device.startsWith(DEVICE)) {
                cards.add(card);
                // Not blocking: a blocking publish would wait on this callback thread
                cardWriter.getTopic("confirm").publish((device + "/OK").getBytes(StandardCharsets.UTF_8), 0, false);
            }
        });
    }

    /**
     * The reservation is "R" plus the guest id. The 30-second socket timeout bounds the wait for a
     * reply that never comes.
     */
    static String request(int guest, int room, String encoder) throws Exception {
        try (Socket socket = new Socket("localhost", port)) {
            socket.setSoTimeout(30_000);
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            out.println("<keyrequest name=\"Ann Broome\" reservation=\"R" + guest + "\" guest-id=\"" + guest
                    + "\" from-date=\"2026-12-17 14:00\" to-date=\"2026-12-20 12:00\" room=\"" + room
                    + "\" encoder=\"" + encoder + "\"></keyrequest>");
            // Only the first line of the reply is read, and it is compared with OK or its
            // res-code="1" form.
            return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
        }
    }

    /**
     * Rows are matched on sap, which holds the guest id, and each row is joined as
     * name/room/start/end/hotel.
     */
    static List<String> rows(int guest) throws Exception {
        List<String> rows = new ArrayList<>();
        try (PreparedStatement statement = Server.conf.getConnection().prepareStatement(
                "SELECT name, room_name, start_date, end_date, loc_name FROM t_users WHERE sap = ?")) {
            statement.setLong(1, guest);
            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                rows.add(rs.getString(1) + "/" + rs.getString(2) + "/" + rs.getString(3) + "/" + rs.getString(4) + "/" + rs.getString(5));
            }
        }
        return rows;
    }

    @Test
    void newGuestIsStoredAndCardWritten() throws Exception {
        // The concurrent test's devices (encoder_test0 to encoder_test3) also match the prefix, so
        // their cards may still be queued.
        cards.clear();
        assertEquals(OK, request(guestId, 101, DEVICE));
        // Dates sent as "2026-12-17 14:00" come back with seconds added.
        assertEquals(List.of("Ann Broome/101/2026-12-17 14:00:00/2026-12-20 12:00:00/TestHotel"), rows(guestId));

        // The poll waits up to 5 seconds. On a timeout it returns null, and the next line then
        // fails.
        JsonObject card = cards.poll(5, TimeUnit.SECONDS);
        assertEquals(DEVICE, card.get("device").getAsString());
        assertEquals(101, card.get("room").getAsInt());
        assertEquals(guestId, card.get("user_id").getAsLong());
        assertEquals(7, card.get("hotel").getAsInt());
    }

    @Test
    void sameGuestAgainUpdatesTheRow() throws Exception {
        assertEquals(OK, request(guestId + 1, 201, DEVICE));
        assertEquals(OK, request(guestId + 1, 202, DEVICE));
        // After the second request only one row remains, and it carries room 202.
        assertEquals(List.of("Ann Broome/202/2026-12-17 14:00:00/2026-12-20 12:00:00/TestHotel"), rows(guestId + 1));
    }

    @Test
    void requestsToSeveralEncodersAtOnceAllSucceed() throws Exception {
        // Four guests hit four distinct encoders at the same time, and each one must still get
        // res-code 0.
        ExecutorService clients = Executors.newFixedThreadPool(4);
        List<Future<String>> answers = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            int n = i;
            answers.add(clients.submit(() -> request(guestId + 10 + n, 400 + n, DEVICE + n)));
        }
        for (Future<String> answer : answers) {
            assertEquals(OK, answer.get());
        }
        clients.shutdown();
    }

    @Test
    void unansweredEncoderFails() throws Exception {
        // encoder_absent lacks the DEVICE prefix, so no confirm is sent. The server has to answer
        // with res-code 1 within the 30-second timeout.
        assertEquals(OK.replace("res-code=\"0\"", "res-code=\"1\""), request(guestId + 2, 301, "encoder_absent"));
    }
}
