/*
 * Holds one directory entry's names, photo URL and company flag, fixed at construction and read
 * through getters; toString folds the names into one lower-cased string for matching against
 * search text.
 */
package net.rd.android.membercentric.model;

/**
 * A contact or directory entry. The id is the person's contact key.
 */
public class Person {

    private String id = "";
    private String firstName = "";
    private String lastName = "";
    private String displayName = "";
    private String photoUrl = "";
    private String companyName = "";
    private boolean isCompany = false;

    public Person(String id, String firstName, String lastName, String displayName, String photoUrl,
                  String companyName, boolean isCompany) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
        this.companyName = companyName;
        this.isCompany = isCompany;
    }

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public boolean isCompany() {
        return isCompany;
    }

    /**
     * Example: the entry with first name Sample, last name Company and display and company name
     * Sample Company gives "sample company | sample company | sample company"; a null field shows
     * as "null", and companyName has no getter, so this is its only use here.
     */
    @Override
    public String toString() {
        // Lower-cased so a lower-case search query matches any of the names.
        return (this.firstName + " " + this.lastName + " | " + this.displayName + " | " + this.companyName).toLowerCase();
    }
}
