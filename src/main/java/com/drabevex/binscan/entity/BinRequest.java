/*
 * Holds one line of a property's bin request as a JSON body and as a row of the binrequest table.
 * Jackson fills id, type and qty straight into the annotated fields and skips unknown keys; the
 * property and tenant links exist only in the database.
 */
package com.drabevex.binscan.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * How many bins of a type a property asked for.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "binrequest")
public class BinRequest implements Serializable {

    /**
     * The primary key is the id read from JSON, not one generated by the database.
     */
    @JsonProperty
    @DatabaseField(id = true)
    private long id;

    @JsonProperty
    @DatabaseField
    private Bin.Type type;

    @JsonProperty
    @DatabaseField
    private int qty;

    /**
     * Kept out of JSON. ORMLite stores only the referenced property's id, in an indexed column.
     */
    @JsonIgnore
    @DatabaseField(foreign = true, index = true)
    private Property property;

    @JsonIgnore
    @DatabaseField(foreign = true, columnName = "tenant_id")
    private Tenant tenant;

    public long getId() {
        return id;
    }

    public Bin.Type getType() {
        return type;
    }

    public int getQty() {
        return qty;
    }

    public Property getProperty() {
        return property;
    }

    public void setProperty(Property property) {
        this.property = property;
    }

    /**
     * Leaves out property and tenant, so printing a request does not print the linked objects.
     */
    @Override
    public String toString() {
        return "BinRequest{" +
                "id=" + id +
                ", type=" + type +
                ", qty=" + qty +
                '}';
    }
}
