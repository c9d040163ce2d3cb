/*
 * Reads key=value lines from config.ini in the working directory into static fields of Globals,
 * then loads the PostgreSQL JDBC driver and opens a connection from the DB_LOCATION, DB_USER and
 * DB_PASS values just read. All the work happens in the constructor, so the connection exists only
 * after construction succeeds, and getConnection just hands it back. Unknown keys are ignored, and
 * a later line with the same key overwrites the earlier value.
 */
package fenlano;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Random;

public class ConfigLoader {

    /**
     * Set once by the constructor; getConnection returns it as is and never reconnects.
     */
    Connection con;

    public ConfigLoader() throws ClassNotFoundException, SQLException {

        // Read from config file
        Path file = Paths.get("config.ini");
        Charset charset = Charset.forName("UTF-8");
        Random rand = new Random();

        // Obtain a number between [0 - 9999].
        int randomNum = rand.nextInt(10000);

        try {

            // try-with-resources closes the reader even if reading throws; a missing file ends up
            // in the IOException catch below and leaves Globals unchanged.
            try (BufferedReader reader = Files.newBufferedReader(file, charset)) {

                String line = null;
                String[] parser = null;

                while ((line = reader.readLine()) != null) {

                    // A limit of 2 splits only at the first '=', so a value may contain '=':
                    // "DB_PASS=a=b" stores "a=b". A line without '=' gives a one-element array,
                    // and a blank line gives the key "", which falls to default.
                    parser = line.split("=", 2);

                    // String switch compares with equals, so keys are case-sensitive and spaces
                    // are kept: "DB_USER = x" has the key "DB_USER " and matches no case.
                    switch (parser[0]) {

                        case "COMPANY":
                            Globals.COMPANY = parser[1];
                            System.out.println(line);
                            break;

                        case "DB_LOCATION":
                            Globals.DB_LOCATION = parser[1];
                            System.out.println(line);
                            break;

                        case "DB_USER":
                            Globals.DB_USER = parser[1];
                            System.out.println(line);
                            break;

                        // The password lines are stored without echoing the line to the console.
                        case "DB_PASS":
                            Globals.DB_PASS = parser[1];
                            break;

                        case "MQTT_BROKER":
                            Globals.MQTT_BROKER = parser[1];
                            System.out.println(line);
                            break;

                        case "MQTT_PORT":
                            Globals.MQTT_PORT = parser[1];
                            System.out.println(line);
                            break;

                        case "MQTT_PASS":
                            Globals.MQTT_PASS = parser[1];
                            break;

                        case "MQTT_USER":
                            Globals.MQTT_USER = parser[1];
                            System.out.println(line);
                            break;

                        case "MQTT_CLIENT":
                            Globals.MQTT_CLIENT = randomNum + parser[1];
                            System.out.println(line);
                            break;

                        case "MQTT_CA_FILE":
                            Globals.MQTT_CA_FILE = parser[1];
                            System.out.println(line);
                            break;

                        case "MQTT_CCRT_FILE":
                            Globals.MQTT_CCRT_FILE = parser[1];
                            System.out.println(line);
                            break;

                        case "MQTT_CKEY_FILE":
                            Globals.MQTT_CKEY_FILE = parser[1];
                            System.out.println(line);
                            break;

                        case "MQTT_SECURE_BROKER":
                            Globals.MQTT_SECURE_BROKER = parser[1];
                            System.out.println(line);
                            break;

                        case "MQTT_SECURE_PORT":
                            Globals.MQTT_SECURE_PORT = parser[1];
                            System.out.println(line);
                            break;

                        case "MAC":
                            Globals.MAC = parser[1];
                            System.out.println(line);
                            break;

                        case "SERVER_TIME":
                            // Only the exact text "true" sets the flag; "TRUE" or "true " leaves
                            // it false.
                            Globals.SERVER_TIME = parser[1].equals("true");
                            break;
                            
                        case "TLS":
                            Globals.TLS = parser[1];
                            System.out.println(line);
                            break;

                        default:
                            break;
                    }

                }

            }

        } catch (IOException x) {
            // A read failure is only printed, and the constructor still goes on to connect with
            // whatever Globals already holds.
            System.err.format("IOException: %s%n", x);
        }

        // Connect to database
        Class.forName("org.postgresql.Driver");
        // The URL is "jdbc:postgresql:" followed directly by DB_LOCATION, so the value has to
        // supply the rest, e.g. "//localhost:5432/db". An SQLException propagates to the caller.
        con = DriverManager.getConnection("jdbc:postgresql:" + Globals.DB_LOCATION, Globals.DB_USER, Globals.DB_PASS);

    }

    public Connection getConnection() {
        return con;
    }

}
