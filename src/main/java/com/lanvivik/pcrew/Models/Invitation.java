/*
 * Holds the crew string of an invitation, fixed at construction.
 */
package com.lanvivik.pcrew.Models;

public class Invitation {
    public final String crew;

    public Invitation(String crew) {
        this.crew = crew;
    }
}
