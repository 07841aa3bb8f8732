package de.dordaren.couplarsdk.models;

/**
 * A book (by id) on the user's list, with the time it was added.
 */
public class MyBook {

    private String id;
    private String addedDate;

    public MyBook(String id, String addedDate) {
        this.id = id;
        this.addedDate = addedDate;
    }

    public String getId() {
        return id;
    }
}
