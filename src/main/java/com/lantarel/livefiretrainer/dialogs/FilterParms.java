/*
 * Holds the summary filter: a date range, a weapon and a person, plus the yyyy-MM-dd formatter
 * that turns the range into query text. The Calendar setters store a clone. The Date setters and
 * the getters work on the Calendar that is already held, so a caller that changes a returned
 * Calendar changes the filter itself.
 */
package com.lantarel.livefiretrainer.dialogs;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FilterParms {

    private Calendar fromDate;
    private Calendar thruDate;
    private long weapon_id;
    private String weapon_name;
    private long person_id;
    private String person_name;
    private SimpleDateFormat sf;

    public SimpleDateFormat getSf() {
        return sf;
    }

    public FilterParms() {
        fromDate = Calendar.getInstance();
        thruDate = Calendar.getInstance();
        // Both calendars start at the current moment, and the from-date is moved back one year.
        // The default range therefore runs from one year ago to now, with the same time of day at
        // both ends.
        fromDate.add(Calendar.YEAR, -1);
        weapon_id = 0;
        person_id = 0;
        // Date strings made with this pattern are compared as text with stored dates, so the order
        // of the fields matters, and the digits are those of the stored dates (Locale.US).
        sf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    public String getFromDateString() {
        return sf.format(fromDate.getTime());
    }

    public String getThruDateString() {
        return sf.format(thruDate.getTime());
    }

    public Calendar getFromDate() {
        return fromDate;
    }

    public void setFromDate(Calendar fromDate) {
        // Cloning means a later change to the caller's Calendar does not move the filter.
        // DlgSummary passes in a fresh Calendar each time.
        this.fromDate = (Calendar)fromDate.clone();
    }

    public void setFromDate(Date fromDate) {
        // Unlike the Calendar overload, this changes the held instance in place, so anyone holding
        // it from getFromDate sees the new date.
        this.fromDate.setTime(fromDate);
    }

    public Calendar getThruDate() {
        return thruDate;
    }

    public void setThruDate(Calendar thruDate) {
        this.thruDate = (Calendar)thruDate.clone();
    }

    public void setThruDate(Date thruDate) { this.thruDate.setTime(thruDate); }

    public String getWeapon_name() {
        return weapon_name;
    }

    public void setWeapon_name(String weapon_name) {
        this.weapon_name = weapon_name;
    }

    public long getWeapon_id() {
        return weapon_id;
    }

    public void setWeapon_id(long weapon_id) {
        this.weapon_id = weapon_id;
    }

    public String getPerson_name() {
        return person_name;
    }

    public void setPerson_name(String person_name) {
        this.person_name = person_name;
    }

    public long getPerson_id() {
        return person_id;
    }

    public void setPerson_id(long person_id) {
        this.person_id = person_id;
    }

}
