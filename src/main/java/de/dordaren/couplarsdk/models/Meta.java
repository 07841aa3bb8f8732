package de.dordaren.couplarsdk.models;

import java.io.Serializable;

/**
 * Player settings of a content (JSON key "newMeta"). Which fields are set depends on the content
 * type: url and mode for web types, address, subject, copy, blindCopy and body for email, tel for
 * call, title, description, startDate, endDate (yyyy-MM-dd'T'HH:mm:ss), remindMeBefore and place
 * for calendar, orientation and screenTitle for the in-app web view.
 */
public class Meta implements Serializable {

    private String url;
    private String mode;
    private String orientation;
    private String screenTitle;
    private String address;
    private String subject;
    private String copy;
    private String blindCopy;
    private String body;
    private String tel;
    private String title;
    private String description;
    private String startDate;
    private String endDate;
    private String remindMeBefore;
    private String place;

    public String getUrl() {
        return url;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getOrientation() {
        return orientation;
    }

    public String getScreenTitle() {
        return screenTitle;
    }

    public String getAddress() {
        return address;
    }

    public String getSubject() {
        return subject;
    }

    public String getCopy() {
        return copy;
    }

    public String getBlindCopy() {
        return blindCopy;
    }

    public String getBody() {
        return body;
    }

    public String getTel() {
        return tel;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getRemindMeBefore() {
        return remindMeBefore;
    }

    public String getPlace() {
        return place;
    }
}
