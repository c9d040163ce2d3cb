/*
 * Collects the fields of one card through setters and turns them into a JSON object with Gson;
 * device is the only field that can be read back.
 */
package fenlano;

import com.google.gson.Gson;

/**
 * The card that is sent to the card writer
 */
public class CardRecord {

    private String command;
    private String device;
    private long user_id;
    private String start_time;
    private String end_time;
    private int room;
    private int group;
    private int user_type;
    private String card_number;
    private int admin_id;
    private int hotel;

    public void setCommand(String command) {
        this.command = command;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setUser_id(long user_id) {
        this.user_id = user_id;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public void setEnd_time(String end_time) {
        this.end_time = end_time;
    }

    public void setRoom(int room) {
        this.room = room;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public void setUser_type(int user_type) {
        this.user_type = user_type;
    }

    public void setCard_number(String card_number) {
        this.card_number = card_number;
    }

    public void setAdmin_id(int admin_id) {
        this.admin_id = admin_id;
    }

    public void setHotel(int hotel) {
        this.hotel = hotel;
    }

    /**
     * The record as one JSON object, keyed by the field names
     * @return JSON
     */
    public String toJson() {
        // Gson reads the private fields by reflection, so the keys are the field names as written,
        // such as user_id and card_number. An int or long that was never set appears as 0. A
        // String that was never set is left out, because Gson skips nulls by default.
        return new Gson().toJson(this);
    }
}
