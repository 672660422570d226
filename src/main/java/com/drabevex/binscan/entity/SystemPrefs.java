package com.drabevex.binscan.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A key/value setting sent by the server, such as "limitedBinTypes" or "noBinBarcode".
 */
@DatabaseTable(tableName = "systemPrefs")
public class SystemPrefs {

    @DatabaseField(generatedId = true)
    private long id;

    @DatabaseField
    private String key1;

    @DatabaseField
    private String value1;
}
