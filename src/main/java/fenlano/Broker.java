package fenlano;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * The MQTT connection of the program. Every message that arrives on a
 * subscribed topic is appended to the message queue.
 */
public class Broker {

    MqttClient client;
    ConcurrentLinkedDeque<ReceivedMessage> ms_queue = MessagesQueue.messages;

    private final String user;
    private final String pass;
    private final String brokerName;

    /**
     * Constructor
     * @param serverURI e.g. tcp://localhost:1883
     * @param caFile CA certificate, for a TLS connection
     * @param clientCrtFile client certificate, for a TLS connection
     * @param clientKeyFile client key, for a TLS connection
     * @param clientName the client id
     * @param user
     * @param pass
     * @param secure TLS connection; the program uses plain connections only
     * @param brokerName
     * @throws MqttException
     */
    public Broker(String serverURI, String caFile, String clientCrtFile, String clientKeyFile, String clientName,
            String user, String pass, boolean secure, String brokerName) throws MqttException {
        this.client = new MqttClient(serverURI, clientName, new MemoryPersistence());
        this.user = user;
        this.pass = pass;
        this.brokerName = brokerName;
    }

    /**
     * Connects the client and starts filling the message queue
     * @param connectionName shown in what is printed
     * @throws MqttException
     */
    public void connectBroker(String connectionName) throws MqttException {
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(user);
        options.setPassword(pass.toCharArray());

        client.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                System.out.println("Connection lost " + connectionName + ": " + cause);
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                ms_queue.add(new ReceivedMessage(topic, new String(message.getPayload(), StandardCharsets.UTF_8), Broker.this));
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });

        client.connect(options);
        System.out.println("Connected " + connectionName + " to " + client.getServerURI());
    }

    public void sendMessage(String topic, String message, int qos) {
        try {
            client.publish(topic, message.getBytes(StandardCharsets.UTF_8), qos, false);
        } catch (MqttException ex) {
            System.out.println("Not sent to " + topic + ": " + ex);
        }
    }

    public ConcurrentLinkedDeque<ReceivedMessage> getMs_queue() {
        return ms_queue;
    }

    public String getBrokerName() {
        return brokerName;
    }
}
