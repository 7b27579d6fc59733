// Stand-in for the platform's BasedataItem: one base data value searched in an import (entity, key and value).
package kd.bos.entity.datamodel;

public class BasedataItem {
    private final String entityNumber;
    private final String searchKey;
    private final String searchValue;

    public BasedataItem(String entityNumber, String searchKey, String searchValue) {
        this.entityNumber = entityNumber;
        this.searchKey = searchKey;
        this.searchValue = searchValue;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getSearchKey() {
        return searchKey;
    }

    public String getSearchValue() {
        return searchValue;
    }
}
