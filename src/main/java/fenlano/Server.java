/*
 * Runs a line-based TCP server that turns key request lines into a database upsert and a
 * card-write command sent through a Broker. main reads the port, location name and location
 * number, builds a ConfigLoader to fill Globals and open the database, starts the listener thread,
 * then connects the broker. Each accepted socket is served by a pool thread. A line containing
 * "<keyrequest" goes to save, which parses its attributes, upserts t_users and calls writeCard.
 * writeCard publishes to "cardWriter" and polls the broker's queue for a reply, and the client
 * gets res-code 0 on success or 1 on failure.
 */
package fenlano;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.paho.client.mqttv3.MqttException;

public class Server {
    
    /**
     * Used as the MQTT client id and in the connect label.
     */
    static String clientName = "cardwriter_integration";
    static  Broker broker = null;

    /**
     * main replaces these defaults from args[1] and args[2]; loc_number has to parse as an int
     * because save passes it to Integer.parseInt.
     */
    private static String loc_name = "Локация";
    private static String loc_number = "1";
    
    // Static configuration that can be used for DB queries and other related things
    static ConfigLoader conf;
    
    /**
     * Static, so a second Server overwrites the first one's port; the listener thread reads it
     * only when it runs.
     */
    private static int port;
	private boolean running;
    private final ExecutorService threadPool;
    private Thread serverThread;
    /**
     * volatile so that stop, on another thread, sees the socket the listener thread assigned.
     */
    private volatile ServerSocket serverSocket;

	public Server(int port) {
        Server.port = port;
        // At most ten clients are served at once; further accepted sockets wait in the pool's
        // queue. Daemon handler threads don't keep the JVM alive on their own.
        threadPool = Executors.newFixedThreadPool(10, new ThreadFactory() {
             // May be any type of counter, even long here
             private final AtomicInteger instanceCount = new AtomicInteger();

             @Override
             public Thread newThread(Runnable r) {
                 Thread t = Executors.defaultThreadFactory().newThread(r);
                 t.setDaemon(true);
                 // The counter starts at 0, so threads are named HANDLER_0, HANDLER_1 and so on.
                 t.setName("HANDLER_" + instanceCount.getAndIncrement());
                 return t;
             }
        });
	}
	

	public void start() {
		running = true;
		System.out.println("------------- Starting Server Up -------------");
        serverThread = new Thread(() -> {
			// try-with-resources closes the listening socket when the loop ends or accept throws;
			// stop's close makes the blocked accept throw, and that exception is logged below.
			try (ServerSocket server = new ServerSocket(port)) {
				serverSocket = server;
				while (running) {
					// accept blocks, so running is checked again only after the next connection
					// arrives.
					final Socket client = server.accept();
                                        
                                        threadPool.submit(new Runnable()

                                        // получение входящих сообщений
                                        {
                                            @Override
                                            public void run() {
                                                try {
                                                    // Closing this reader closes the socket's input
                                                    // stream and with it the socket, so the connection
                                                    // ends when the client stops sending.
                                                    try (BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8))) {
                                                        // отправка сообщения
                                                        PrintWriter toClient = new PrintWriter(client.getOutputStream(), true);
                                                        try {
                                                            // получение сообщения
                                                            String str;
                                                            while ((str = in.readLine()) != null) {
                                                                // Checked before the "<?xml" test, so a line holding
                                                                // both the header and a keyrequest is handled as a
                                                                // request.
                                                                if (str.contains("<keyrequest")) { // Check for start of the message
                                                                    // Will check if the write card fails or not
                                                                    
                                                                    if (save(str)){
                                                                        toClient.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?><keyanswer res-code=\"0\"/>");
                                                                        System.out.println("Success");
                                                                    } else {
                                                                        toClient.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?><keyanswer res-code=\"1\"/>");
                                                                        System.out.println("Unsuccess");
                                                                    }
                                                                    
                                                                } else if (str.contains("<?xml")){
                                                                    System.out.println("header");
                                                                } else {
                                                                    System.out.println(Thread.currentThread().getName() + ": " + str);
                                                                    // Any other line is acknowledged with res-code 0
                                                                    // without being processed.
                                                                    toClient.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?><keyanswer res-code=\"0\"/>");
                                                                }
                                                            }

                                                        } catch (IOException ex) {
                                                            client.close(); 
                                                        }
                                                    } catch (IOException ex) {
                                                        client.close();                                                
                                                    }
                                                } catch (IOException ex) {
                                                    Logger.getLogger(Server.class.getName()).log(Level.SEVERE, null, ex);
                                                }
                                            
                                            }
                                        }
                                        );
					
				}
			} catch (IOException ex) {
				Logger.getLogger(Server.class.getName()).log(Level.SEVERE, null, ex);
			}
		});
        serverThread.setName("LISTENER");
        serverThread.start();
	}

	public void stop() {
		// Clearing running alone doesn't stop the listener blocked in accept; closing serverSocket
		// below does.
		running = false;
		if (serverThread != null) {
			serverThread.interrupt();
		}
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException ex) {
				Logger.getLogger(Server.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
        // shutdown lets handlers already submitted finish; it doesn't interrupt them.
        threadPool.shutdown();
		serverThread = null;
	}

	public static void main(String[] args) throws MqttException {

        
                // STARTUP ------------------------------------------------------------
                if (args.length < 3) {

                    System.out.println("Should be used arguments as port, location name and location number\nExample: java -jar socketServer.jar 5020 HotelName 1");
                    System.exit(0);

                }

                if (args.length >= 3) {

                    port = Integer.parseInt(args[0]);
                    loc_name = args[1];
                    loc_number = args[2];
                    
                }
                
                // Connect to DB
                try {
                    // Also fills Globals, which startBroker reads. A failure is only logged: conf
                    // stays null, and save then skips the database insert but still writes the
                    // card.
                    conf = new ConfigLoader();
                } catch (ClassNotFoundException | SQLException ex) {
                    Logger.getLogger(Server.class.getName()).log(Level.SEVERE, null, ex);
                }
                
                // END Startup -----------------------------------------------------------
        
                Server server = new Server(port);
                server.start();

                // Start broker and connection
                startBroker();
	}

    private void response(Socket client) {
        
        try {
            PrintWriter toClient = new PrintWriter(client.getOutputStream(), true);
                        toClient.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?><keyanswer res-code=\"0\"/>");
                        
            toClient.close();
        } catch (IOException ex) {
            Logger.getLogger(Server.class.getName()).log(Level.SEVERE, null, ex);
        }
        
    }

    /**
     * Strips the tag text and splits on a quote followed by a space. For example, <keyrequest
     * name="Ann" room="12"></keyrequest> becomes name="Ann and room="12", and once the quotes are
     * removed these are name=Ann and room=12.
     */
    private static boolean save(String str){
        
        System.out.println("message = " + str);
        str = str.replaceAll("<keyrequest ", "");
        str = str.replaceAll("></keyrequest>", "");
        
        // Build the card record
        CardRecord cardRecord = new CardRecord();
        
        
        String[] arr = str.split("\" ");
        
        
        String guest_name = "";
        String reservation = "";
        long guest_id = 0;
        String from_date = "";
        String to_date = "";
        String encoder = "";
        int room = 1;
        
        for (int i=0;i < arr.length; i++){
            
            arr[i] = arr[i].replace("\"", "");
            System.out.println(arr[i]);
            
            // contains matches the key or value text anywhere in the pair, and split("=")[1] keeps
            // only the text up to a second '='. A later matching pair overwrites an earlier one.
            if (arr[i].contains("name")){
                guest_name = arr[i].split("=")[1];
            }
            
            if (arr[i].contains("reservation")){
                reservation = arr[i].split("=")[1];
            }
            
            if (arr[i].contains("guest-id")){
                // A non-numeric guest-id makes parseLong throw NumberFormatException, which
                // propagates out of save and ends that client's handler task.
                guest_id = Long.parseLong(arr[i].split("=")[1]);
                cardRecord.setUser_id(guest_id);
            }
            
            if (arr[i].contains("from-date")){
                from_date = arr[i].split("=")[1];
            }
            
            if (arr[i].contains("to-date")){
                to_date = arr[i].split("=")[1];
                cardRecord.setEnd_time(to_date);
            }
            
            // Uses startsWith after trim, so only a pair that begins with "room=" sets the room;
            // otherwise it stays 1.
            if (arr[i].trim().startsWith("room=")){
                room = Integer.parseInt(arr[i].split("=")[1]);
                cardRecord.setRoom(room);
            }
            
            if (arr[i].contains("encoder")){
                encoder = arr[i].split("=")[1];
                cardRecord.setRoom(room);
            }
            
        }

        // Upsert keyed on sap, which gets guest_id. A repeated guest id updates the name, room,
        // dates and updatedAt, while reserve_id, loc_number and loc_name keep their first values.
        // Parameters 9 to 12 repeat values for the UPDATE clause.
        String query = "INSERT INTO t_users (sap,reserve_id,name,start_date,end_date,room_name,loc_number,loc_name,\"createdAt\") " +
                        "VALUES (?,?,?,?,?,?,?,?, NOW()) " +
                        "ON CONFLICT (sap) \n" +
                        "DO \n" +
                        "   UPDATE SET name = ?, room_name=?, start_date=?, end_date=?, \"updatedAt\"=NOW();";
        
        // These run after the loop, so the record carries the final parsed values whichever order
        // the attributes came in.
        cardRecord.setCommand("write");
        cardRecord.setDevice(encoder);
        cardRecord.setEnd_time(to_date);
        cardRecord.setGroup(0);
        cardRecord.setUser_type(0);
        cardRecord.setUser_id(guest_id);
        cardRecord.setCard_number("1234567890");
        cardRecord.setAdmin_id(1);
        cardRecord.setRoom(room);
        cardRecord.setStart_time(from_date);
        cardRecord.setHotel(Integer.parseInt(loc_number));

        
        System.out.println(query);
        // Insert into the DB
        Connection connection = conf != null ? conf.getConnection() : null;
        if (connection != null) {
            try (PreparedStatement statement = connection.prepareStatement(query)) {
                statement.setLong(1, guest_id);
                // Types.OTHER sends each string without a fixed type, so PostgreSQL casts it to
                // the column's type, such as the date columns.
                statement.setObject(2, reservation, Types.OTHER);
                statement.setObject(3, guest_name, Types.OTHER);
                statement.setObject(4, from_date, Types.OTHER);
                statement.setObject(5, to_date, Types.OTHER);
                statement.setObject(6, String.valueOf(room), Types.OTHER);
                statement.setObject(7, loc_number, Types.OTHER);
                statement.setObject(8, loc_name, Types.OTHER);
                statement.setObject(9, guest_name, Types.OTHER);
                statement.setObject(10, String.valueOf(room), Types.OTHER);
                statement.setObject(11, from_date, Types.OTHER);
                statement.setObject(12, to_date, Types.OTHER);
                statement.executeUpdate();
            } catch (SQLException ex) {
                Logger.getLogger(Server.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
        // Check if write was success
        return writeCard(cardRecord);
        
    }
    
    /**
     * Сетва брокер
     * @throws MqttException 
     */
    public static void startBroker() throws MqttException {

        // The tcp URL is built from MQTT_BROKER and MQTT_PORT, so ConfigLoader must have run
        // first; if it didn't, the URL contains "null".
        broker = new Broker("tcp://" + Globals.MQTT_BROKER + ":" + Globals.MQTT_PORT, "./ca.crt", "./client.crt", "./client.key", clientName, "user", "pass", false, "Unsecure broker");
        broker.connectBroker("internal " + clientName);

        broker.client.subscribe("integration", 0);
        broker.client.subscribe("confirm", 0);

        System.out.println("Client id: " + broker.client.getClientId());
    }

    /**
     * Synchronized on Server.class, so only one card write waits at a time and one request can't
     * take another's reply. It clears old messages, publishes, then checks the queue up to 20
     * times with 500 ms sleeps, about ten seconds. A reply "enc1/OK" for device enc1 gives true,
     * and "enc1/ERR" gives false.
     */
    private static synchronized boolean writeCard(CardRecord card) {
        System.out.println("write card: " );
        System.out.println("card " + card);

        // Clean the queue
        broker.ms_queue.clear();
        
        broker.sendMessage("cardWriter", card.toJson(), 0);

        // Retrieve the device
        String waiting = card.getDevice();
        
        // Waiting for some time
        for (int count = 20; count > 0; count--) {

            if (!broker.getMs_queue().isEmpty()) {

                // pop removes the head message; a message for another device is dropped, not put
                // back.
                ReceivedMessage msg = broker.ms_queue.pop();
                // Check for result from the device
                
                if (msg.getMessage().split("/")[0].equals(waiting)){
                    // Extract message
                    if (msg.getMessage().split("/")[1].equals("OK")) {

                        return true;

                    } else {

                        return false;
                        
                    }

                }
                                            
            }
            
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                // An interrupt is only printed, and polling goes on for the remaining count.
                System.out.println("ex:" + ex);
            }
        }
        
        // No matching reply within the 20 checks counts as failure, so the client gets res-code 1.
        return false;
    }
}
