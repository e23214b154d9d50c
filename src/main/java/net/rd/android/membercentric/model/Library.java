/*
 * Immutable value for one document library: the constructor stores its six values as given and
 * each getter returns one of them unchanged.
 */
package net.rd.android.membercentric.model;

/**
 * A document library, possibly belonging to a community, with its number of entries.
 */
public class Library {

    private String libraryKey = "";
    private String libraryName = "";
    private String libraryDescription = "";
    /**
     * Stored as passed; the class does not check that the community key and name agree or are both
     * set.
     */
    private String communityKey = "";
    private String communityName = "";
    /**
     * A count supplied with the data, not derived from any list held here, and fixed after
     * construction.
     */
    private int entryCount = 0;

    public Library(String libraryKey, String libraryName, String libraryDescription, String communityKey,
                   String communityName, int entryCount) {
        this.libraryKey = libraryKey;
        this.libraryName = libraryName;
        this.libraryDescription = libraryDescription;
        this.communityKey = communityKey;
        this.communityName = communityName;
        this.entryCount = entryCount;
    }

    public String getLibraryKey() {
        return libraryKey;
    }

    public String getLibraryName() {
        return libraryName;
    }

    public String getLibraryDescription() {
        return libraryDescription;
    }

    public String getCommunityKey() {
        return communityKey;
    }

    public String getCommunityName() {
        return communityName;
    }

    public int getEntryCount() {
        return entryCount;
    }
}
