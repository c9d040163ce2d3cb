/*
 * Carries one received message: its topic, its text and the Broker it came from, all set by the
 * constructor.
 */
package fenlano;

class ReceivedMessage {
    
    String topic;
    String message;
    Broker  broker;
    
    /**
     * Constructor
     * @param topic
     * @param message
     * @param broker 
     */
    public ReceivedMessage(String topic, String message, Broker broker) {
        this.topic = topic;
        this.message = message;
        this.broker = broker;
    }

    public String getTopic() {
        return topic;
    }

    public String getMessage() {
        return message;
    }

    public Broker getBroker() {
        return broker;
    }
    
    @Override
    public String toString() {
        // Calls broker.getBrokerName(), so a null broker throws NullPointerException here.
        return "CardMessage{" + "topic=" + topic + ", message=" + message + ", broker=" + broker.getBrokerName() + '}';
    }
}
