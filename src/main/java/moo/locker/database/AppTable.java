package moo.locker.database;

/**
 * Row of app_table: one launcher app of the device (label and package id), rebuilt by
 * SearchBackend.getInstalledApps.
 */
public class AppTable {

    private Long id;

    private String name;

    private String packageId;

    public AppTable(Long id, String name, String packageId) {
        this.id = id;
        this.name = name;
        this.packageId = packageId;
    }

    public AppTable() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackageId() {
        return this.packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }
}
