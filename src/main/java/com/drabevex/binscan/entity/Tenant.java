/*
 * Maps a tenant between JSON and the tenant table, ignoring unknown JSON keys.
 */
package com.drabevex.binscan.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * The owner of properties and bins. Ids come from the server.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "tenant")
public class Tenant implements Serializable {

    /**
     * The primary key is the server's own value, not a generated one; BinRequest's tenant_id
     * column holds this value.
     */
    @JsonProperty
    @DatabaseField(id = true)
    private long id;

    @JsonProperty
    @DatabaseField
    private String name;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "Tenant{" +
                "id=" + id +
                ", name='" + name + '\'' +
                '}';
    }
}
