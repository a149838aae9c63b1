package com.lanvivik.pcrew.Models.SplitBillsAlgorithm;

import com.lanvivik.pcrew.Models.Balance;
import com.lanvivik.pcrew.Models.PCREWApp;
import com.lanvivik.pcrew.Models.User;

import java.util.ArrayList;

/**
 * Settles a crew's balances greedily: the largest debtor pays the largest creditor the smaller of
 * the two amounts. Example: A +30, B -20, C -10 gives B pays A 20, then C pays A 10.
 */
public class SplitBillsAlgorithm {
    private static final SplitBillsAlgorithm myInstance = new SplitBillsAlgorithm();
    private boolean debugEnabled = true;
    private PCREWApp pcrew = PCREWApp.getInstance();
    private ArrayList<Traveler> paymentTravelersArray = new ArrayList<Traveler>();
    /** Half a cent: a balance below it is settled. */
    private static final float SETTLED = 0.005f;

    public static SplitBillsAlgorithm getInstance() {
        return myInstance;
    }

    /**
     * The loop ends once at most one balance is non-zero; when balances sum to zero, that last one
     * is zero too. A balance below half a cent counts as zero, since float sums of shares leave
     * residues that never reach exactly zero.
     */
    public ArrayList<Transaction> split() {
        pcrew.log("***************");
        pcrew.log("Split Bills Algorithm");
        pcrew.log("Num of person : " + pcrew.getCrew().size());
        int transactionCount = 1;
        ArrayList<Transaction> transactions = new ArrayList<Transaction>();

        // Cleared so that travelers from a previous call are not carried over.
        paymentTravelersArray.clear();

        for (User user : pcrew.getCrew()) {
            // Each traveler starts from a copy of the user's Balance; positive owed means a
            // creditor, negative means a debtor.
            paymentTravelersArray.add(new SplitBillsAlgorithm.Traveler(user.getUid(),user.getName(),user.getBalance()));
        }

        // Lets compute every payments to perform to settle up dues
        while (numPersonsWithBalanceNotZero() > 1) {
            printTravelerArray();
            // Remove person with no balance from array because it will always be 0
            removePersonWithNoBalanceFromArray();
            // We print again the others array list
            printTravelerArray();
            // For the debitor, we search who has the more debits
            Traveler whoHasToPay = findGreatestDebitor();
            // For the creditor, we search who has the more credits
            Traveler whoReceives = findGreatestCreditor();
            // How much the creditor should receive?
            float howMuchCreditorShouldReceive = whoReceives.getOwed();
            // How much the debitor should pay at max?
            float howMuchDebitorShouldPay = Math.abs(whoHasToPay.getOwed());

            // Raising the debtor's paid and the creditor's spent by the same amount moves both
            // balances toward zero and leaves their sum unchanged.
            pcrew.log("");
            pcrew.log("**********TRANSACTION**************");
            // If the debitor owes at least what the creditor should receive
            if ( howMuchDebitorShouldPay >= howMuchCreditorShouldReceive) {
                // adjust debitor balance
                whoHasToPay.paid += howMuchCreditorShouldReceive ;
                // adjust creditor balance
                whoReceives.spent += howMuchCreditorShouldReceive ;
                pcrew.log(transactionCount + " transaction : " + whoHasToPay.name + " paid " + howMuchCreditorShouldReceive + "€ to " + whoReceives.name);
                // The creditor's balance is now zero, or a float residue below half a cent, so it
                // is dropped in the next round.
                transactions.add(new Transaction(whoHasToPay.id, whoReceives.id, howMuchCreditorShouldReceive));

            } else { // If the creditor should receive more than the debitor owes
                // adjust debitor balance
                whoHasToPay.paid += howMuchDebitorShouldPay;
                // adjust creditor balance
                whoReceives.spent += howMuchDebitorShouldPay;
                pcrew.log(transactionCount + " transaction : " + whoHasToPay.name + " paid " + howMuchDebitorShouldPay + "€ to " + whoReceives.name);
                // The debtor's balance is now zero; the creditor keeps the remainder for later
                // rounds.
                transactions.add(new Transaction(whoHasToPay.id, whoReceives.id, howMuchDebitorShouldPay));

            }
            pcrew.log("***********************************");
            pcrew.log("");
            transactionCount++;
        }
        pcrew.log("Finish");
        // transactionCount starts at 1, so the number of transactions is one less.
        pcrew.log(transactionCount-1 + " transactions");
        printTravelerArray();
        return transactions;
    }

    // Count the number of Persons with balance != from 0
    private int numPersonsWithBalanceNotZero() {
        int count=0;
        for (Traveler element : paymentTravelersArray) {
            if (Math.abs(element.getOwed()) >= SETTLED) {
                count++;
            }
        }
        return count;
    }

    // Remove the persons with 0 balance from list
    private void removePersonWithNoBalanceFromArray() {
        pcrew.log("remove persons with balance 0");
        // Walks backwards so removals do not shift the indexes still to visit.
        for (int i = paymentTravelersArray.size() - 1; i >= 0; i--) {
            if (Math.abs(paymentTravelersArray.get(i).getOwed()) < SETTLED) {
                paymentTravelersArray.remove(i);
            }
        }
    }

    // Who has more debits?
    private SplitBillsAlgorithm.Traveler findGreatestDebitor() {
        // Starts at 0, so only negative balances qualify; with no debtor, index 0 is returned.
        float greatestOwed = 0;
        int indexOfTravelerWithGreatestOwed = 0;
        // Search for the heighest Debitor
        for (SplitBillsAlgorithm.Traveler element : paymentTravelersArray) {
            if (element.getOwed() < greatestOwed) {
                greatestOwed = element.getOwed();
                indexOfTravelerWithGreatestOwed = paymentTravelersArray.indexOf(element);
            }
        }
        Traveler whoHasToPay = paymentTravelersArray.get(indexOfTravelerWithGreatestOwed);
        pcrew.log(whoHasToPay.name + " has more debits");
        return whoHasToPay;
    }

    // Who has more credit?
    private SplitBillsAlgorithm.Traveler findGreatestCreditor() {
        // Starts at 0, so only positive balances qualify; with no creditor, index 0 is returned.
        float greatestOwed = 0;
        int indexOfTravelerWithGreatestOwed = 0;
        // Search for the highest Creditor
        for (SplitBillsAlgorithm.Traveler element : paymentTravelersArray) {
            if (element.getOwed() > greatestOwed) {
                greatestOwed = element.getOwed();
                indexOfTravelerWithGreatestOwed = paymentTravelersArray.indexOf(element);
            }
        }
        Traveler whoReceives = paymentTravelersArray.get(indexOfTravelerWithGreatestOwed);
        pcrew.log(whoReceives.name + " has more credits");
        return whoReceives;
    }

    // For debug use
    private void printTravelerArray() {
        if (debugEnabled) {
            pcrew.log("");
            pcrew.log("*** printing array ***");
            for (SplitBillsAlgorithm.Traveler element : paymentTravelersArray) {
                pcrew.log(element.name + " balance : " + element.getOwed());
            }
            pcrew.log("*** end ***");
            pcrew.log("");
        }
    }

    /**
     * Working copy of one user's balance; paid and spent change as transactions are generated, and
     * the user's Balance object is left untouched.
     */
    private class Traveler {
        String id;
        String name;
        float paid;
        float spent;
        private float owed;

        public Traveler (String id, String name, Balance balance) {
            this.id = id;
            this.name = name;
            paid = balance.getPaid();
            spent = balance.getSpent();
            owed = balance.getOwed();
        }

        // Compute the Owed value as the difference between what the user
        // has paid and what the user spent
        public float getOwed() {
            // Positive means the others owe this traveler money.
            return this.paid - this.spent;
        }
    }

}
