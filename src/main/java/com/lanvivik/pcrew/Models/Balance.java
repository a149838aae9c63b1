package com.lanvivik.pcrew.Models;

import java.util.Map;

//This is utility class used to compute the balance for a friend
public class Balance {
    private float paid = 0;
    private float spent = 0;
    private String userid;

    private PCREWApp pcrew = PCREWApp.getInstance();

    public Balance() {
        //does nothing as no userid to search was provided
    }

    /**
     * Sums over every bill in the app. Paid is the full amount of bills this id paid; spent is
     * this id's equal share of each bill that lists it.
     */
    public Balance(String id) {
        this.userid = id;

        for (Bill bill : pcrew.getBills()) {

            //Money paid from this friend
            if (bill.getWhoPaid().equals(this.userid)) {
                paid += bill.getAmount();
            }

            //Money spent
            for (Map.Entry<String, String> entry : bill.getPaidFor().entrySet()) {
                if (entry.getKey().equals(this.userid)) {
                    // Equal split: a bill of 90 for 3 friends adds 30 to spent.
                    spent += (bill.getAmount() / bill.getPaidFor().size());
                }
            }

        }
    }

    public float getPaid() {
        return paid;
    }

    public float getSpent() {
        return spent;
    }

    public float getOwed() {
        // Positive means the others owe this friend, e.g. paid 90 and spent 30 gives 60.
        return (paid - spent);
    }
}
