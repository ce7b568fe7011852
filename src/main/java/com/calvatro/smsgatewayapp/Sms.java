/*
 * Plain data holder for one outgoing SMS record as stored by SmsHelper: a row id, the server
 * message id, the phone number, the number of parts, the sent and delivered report counters and a
 * status. Its three constructors differ only in how many of the ids they set, and whatever is left
 * out stays at the int default of 0.
 */
package com.calvatro.smsgatewayapp;

public class Sms {
    //private variables
    int _id;
    /**
     * Server message id; SmsHelper treats the value 0 as the marker for a record that was not
     * found.
     */
    int _message_id;
    String _phone_number;
    /**
     * Number of parts the message was split into; rows that SmsHelper.counterIncrement creates
     * leave it at 0.
     */
    int _total_chunk;
    /**
     * Counts sent reports; SmsHelper.counterIncrement raises it by one per report, as it does the
     * delivered counter below.
     */
    int _sent_counter;
    int _delivered_counter;
    int _status;

    // Empty constructor
    public Sms(){

    }
    // constructor
    public Sms(int id, int message_id, String number, int total_chunk, int sent_counter, int delivered_counter, int status){
        this._id = id;
        this._message_id = message_id;
        this._phone_number = number;
        this._total_chunk = total_chunk;
        this._sent_counter = sent_counter;
        this._delivered_counter = delivered_counter;
        this._status = status;
    }

    /**
     * Leaves the row id at 0, for records the database has not numbered yet; SmsHelper.addSms
     * never writes the row id, so the autoincrement column assigns it.
     */
    public Sms(int message_id, String number, int total_chunk, int sent_counter, int delivered_counter, int status){
        this._message_id = message_id;
        this._phone_number = number;
        this._total_chunk = total_chunk;
        this._sent_counter = sent_counter;
        this._delivered_counter = delivered_counter;
        this._status = status;
    }

    /**
     * Leaves both the row id and the message id at 0, which SmsHelper reads as the not-found
     * marker.
     */
    public Sms(String number, int total_chunk, int sent_counter, int delivered_counter, int status){
        this._phone_number = number;
        this._total_chunk = total_chunk;
        this._sent_counter = sent_counter;
        this._delivered_counter = delivered_counter;
        this._status = status;
    }

    // getting ID
    public int getID(){
        return this._id;
    }

    // setting id
    public void setID(int id){
        this._id = id;
    }

    // getting message id
    public int getMessageId(){
        return this._message_id;
    }

    // setting message id
    public void setMessageId(int message_id){
        this._message_id = message_id;
    }

    // getting phone number
    public String getPhoneNumber(){
        return this._phone_number;
    }

    // setting phone number
    public void setPhoneNumber(String number){
        this._phone_number = number;
    }


    // getting total chunk
    public int getTotalChunk(){
        return this._total_chunk;
    }

    // setting total chunk
    public void setTotalChunk(int total_chunk){
        this._total_chunk = total_chunk;
    }

    // getting sent counter
    public int getSentCounter(){
        return this._sent_counter;
    }

    // setting sent counter
    public void setSentCounter(int sent_counter){
        this._sent_counter = sent_counter;
    }

    // getting delivered counter
    public int getDeliveredCounter(){
        return this._delivered_counter;
    }

    // setting delivered counter
    public void setDeliveredCounter(int delivered_counter){
        this._delivered_counter = delivered_counter;
    }

    // getting status
    public int getStatus(){
        return this._status;
    }

    // setting status
    public void setStatus(int status){
        this._status = status;
    }
}
