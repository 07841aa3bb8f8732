/*
 * Holds one barrier attached to a book: its text, type, the id of the book it refers to, and
 * whether it is resolved. Plain getters and setters store and return each value as given, and
 * toString prints all four for logging.
 */
package de.dordaren.couplarsdk.models;

import java.io.Serializable;

public class Barrier implements Serializable {

    private String barrierText;
    private String barrierType;
    private String bookRefId;
    /**
     * Boxed Boolean, so it stays null until setResolved is called and getResolved can return null;
     * unboxing that into a boolean throws NullPointerException.
     */
    private Boolean isResolved;


    public String getBarrierText() {
        return barrierText;
    }

    public void setBarrierText(String barrierText) {
        this.barrierText = barrierText;
    }

    public Boolean getResolved() {
        return isResolved;
    }

    public void setResolved(Boolean resolved) {
        isResolved = resolved;
    }

    public String getBarrierType() {
        return barrierType;
    }

    public void setBarrierType(String barrierType) {
        this.barrierType = barrierType;
    }

    public String getBookRefId() {
        return bookRefId;
    }

    public void setBookRefId(String bookRefId) {
        this.bookRefId = bookRefId;
    }

    @Override
    public String toString() {
        // The three strings are wrapped in quotes but isResolved is not, so a null text prints as
        // 'null' while an unset flag prints as bare null.
        return "Barrier{" +
                "bookRefId='" + bookRefId + '\'' +
                ", barrierType='" + barrierType + '\'' +
                ", barrierText='" + barrierText + '\'' +
                ", isResolved=" + isResolved +
                '}';
    }
}
