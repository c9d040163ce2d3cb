package fenlano;

import java.util.LinkedList;

public class MessagesQueue {
    
    public static LinkedList<ReceivedMessage> messages = new LinkedList<>();
    
}
