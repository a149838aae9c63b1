/*
 * Records one payment produced by the bill-splitting loop: the payer's id, the receiver's id and
 * the amount to transfer.
 */
package com.lanvivik.pcrew.Models.SplitBillsAlgorithm;

public class Transaction {
        public String whoHasToPay;
        public String toWhoHasToPay;
        public float howMuch;

        public Transaction(String whoHasToPay, String toWhoHasToPay,float howMuch ) {
            this.whoHasToPay = whoHasToPay;
            this.toWhoHasToPay = toWhoHasToPay;
            this.howMuch = howMuch;

        }
}
