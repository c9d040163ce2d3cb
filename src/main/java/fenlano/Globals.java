/*
 * Holds process-wide settings as static fields that ConfigLoader fills from config.ini, plus fixed
 * device-role names, QoS labels and limits. init builds a ConfigLoader and keeps its database
 * connection in connection, and log prints only while DEBUG is true.
 */
package fenlano;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * This public class is used to initialize global variables
 */
public class Globals {

    public static String VERSION = "1.0.0";
    /**
     * Fields without an initializer stay null until ConfigLoader assigns them; ConfigLoader never
     * sets FILE_LOCATION.
     */
    static String COMPANY, DB_LOCATION, DB_USER, DB_PASS, FILE_LOCATION, MQTT_BROKER, MQTT_PORT, MQTT_PASS = "", MQTT_USER = "", MQTT_CLIENT;
    static String MQTT_CA_FILE = "", MQTT_CCRT_FILE = "", MQTT_CKEY_FILE = "", MQTT_SECURE_BROKER = "", MQTT_SECURE_PORT = "";
    static String MAC = "";
    public static String TLS = "TLSv1.2";
    static boolean DEBUG = true, SERVER_TIME = false;
    /**
     * Stays null when init was never called or its connection attempt failed.
     */
    public static Connection connection = null;
    public static String[] qos_list = {"QoS 0", "QoS 1", "QoS 2"};
    static String ENROLMENT_DEVICE = "enrollment";
    static String ACCESS_DEVICE = "access";
    static String ENROLMENT_ACCESS_DEVICE = "enroll_access";
    static int MAX_FINGERS = 200;

    public static String ADMIN_LOCATION, ADMIN_DEPARTMENT;

    ConfigLoader config;

    public Globals() {
        init();
    }

    public static void init() {

        try {
            // Get database
            ConfigLoader config = new ConfigLoader();
            connection = config.getConnection();

        } catch (ClassNotFoundException | SQLException ex) {
            // A missing driver class or a failed connection both end here with a fixed console
            // message, leaving connection unchanged.
            System.out.println("Няма връзка с базата данни!");
        }

    }

    public static void log(String str) {
        if (DEBUG) {
            System.out.println(str);
        }
    }

}
