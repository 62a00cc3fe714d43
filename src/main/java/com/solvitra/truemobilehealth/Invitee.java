package com.solvitra.truemobilehealth;

/**
 * A participant of a scheduled call: a type ("User" for a member of staff) and its id.
 */
public class Invitee {
    private String type;
    /**
     * An int, so it is 0 until set. Read it together with type.
     */
    private int id;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "Invitee{type=" + type + ", id=" + id + "}";
    }
}
