/*
 * Holds only the list of invitees for one scheduled call, each an Invitee with a type and an id.
 */
package com.solvitra.truemobilehealth;

import java.util.List;

/**
 * Body of POST scheduled_calls.
 */
public class Scheduled_calls {
    private List<Invitee> invitees;

    public List<Invitee> getInvitees() {
        return invitees;
    }

    public void setInvitees(List<Invitee> invitees) {
        this.invitees = invitees;
    }
}
