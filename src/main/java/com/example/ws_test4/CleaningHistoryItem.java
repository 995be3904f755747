/*
 * Immutable value for one cleaning-history row as UserDatabaseHelper.readHistory builds it: the
 * id, NFC ID, channel and date come from cleaning_history, and the name, gender and class come
 * from the matched resident. Only getters are exposed, so a row never changes after the query
 * creates it.
 */
package com.example.ws_test4;

/**
 * One cleaning history row with the resident's name, gender and class joined in.
 */
public class CleaningHistoryItem {
    private final int id;
    private final String nfcId;
    private final String name;
    /**
     * Name, gender and cleaningClass are null when no users row has this NFC ID, because the
     * history query uses a LEFT JOIN.
     */
    private final String gender;
    private final String cleaningClass;
    private final int cleaningChannel;
    private final String cleaningDate;

    public CleaningHistoryItem(int id, String nfcId, String name, String gender, String cleaningClass,
                               int cleaningChannel, String cleaningDate) {
        this.id = id;
        this.nfcId = nfcId;
        this.name = name;
        this.gender = gender;
        this.cleaningClass = cleaningClass;
        this.cleaningChannel = cleaningChannel;
        this.cleaningDate = cleaningDate;
    }

    public int getId() { return id; }
    public String getNfcId() { return nfcId; }
    public String getName() { return name; }
    public String getGender() { return gender; }
    public String getCleaningClass() { return cleaningClass; }
    public int getCleaningChannel() { return cleaningChannel; }
    public String getCleaningDate() { return cleaningDate; }
}
