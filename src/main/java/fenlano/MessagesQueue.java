/*
 * Holds one static, thread-safe deque of ReceivedMessage objects that any class can read from or
 * add to.
 */
package fenlano;

import java.util.concurrent.ConcurrentLinkedDeque;

public class MessagesQueue {
    
    public static ConcurrentLinkedDeque<ReceivedMessage> messages = new ConcurrentLinkedDeque<>();
    
}
