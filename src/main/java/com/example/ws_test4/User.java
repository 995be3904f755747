/*
 * Plain record for one users row, filled by the activities and by UserDatabaseHelper.readUsers.
 * The constructor leaves id at 0, so a new User has no row until addUser inserts it. When rows are
 * read back, readUsers sets id with setId from the stored _id.
 */
package com.example.ws_test4;

/**
 * One resident row of the users table.
 */
public class User {
    /**
     * Zero means not yet stored. updateUser matches on this value, and AUTOINCREMENT ids start at
     * 1, so an update with id 0 changes no row.
     */
    private long id;
    private String nfcId;
    private String careCenter;
    private String name;
    private String gender;
    /**
     * Dates are kept as the text entered, with no format check.
     */
    private String birthDate;
    private String admissionDate;
    private String cleaningClass;
    private String remarks;
    private String guardianName;
    private String guardianContact;

    public User() {}

    public User(String nfcId, String careCenter, String name, String gender, String birthDate,
                String admissionDate, String cleaningClass, String remarks,
                String guardianName, String guardianContact) {
        this.nfcId = nfcId;
        this.careCenter = careCenter;
        this.name = name;
        this.gender = gender;
        this.birthDate = birthDate;
        this.admissionDate = admissionDate;
        this.cleaningClass = cleaningClass;
        this.remarks = remarks;
        this.guardianName = guardianName;
        this.guardianContact = guardianContact;
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getNfcId() { return nfcId; }
    public void setNfcId(String nfcId) { this.nfcId = nfcId; }
    public String getCareCenter() { return careCenter; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getGender() { return gender; }
    public void setGender(String gender) { this.gender = gender; }
    public String getBirthDate() { return birthDate; }
    public String getAdmissionDate() { return admissionDate; }
    public String getCleaningClass() { return cleaningClass; }
    public String getRemarks() { return remarks; }
    public String getGuardianName() { return guardianName; }
    public String getGuardianContact() { return guardianContact; }
}
