/*
 * Records a note against a property, with a free-text description, a status string and a local
 * updated flag. The nested Category enum gives fixed reasons that can be shown as text and mapped
 * back from that text.
 */
package com.drabevex.binscan.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

public class PropertyComment {


    /**
     * One status value that can be put in the status field.
     */
    public static String STATUS_BIN_DISASSOCIATED="BIN_DISASSOCIATED";

    public void setProperty(Property property) {
        this.property = property;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Each constant carries display text. Because toString returns that text, lists and adapters
     * show it in place of the constant name.
     */
    public enum Category{
        PROPERTY_NOT_FOUND("Property not found"),RESIDENT_REFUSED_BIN("Resident refused bin"),CONSTRUCTION_SITE("Construction site"),

        VACANT_LAND("Vacant land"),CANCELLED("Cancelled"),DERELICT("Derelict"),

        NOT_APPLICABLE("N/A");

         Category(String description){
            this.description=description;
        }
        /**
         * Leaves description null, so toString returns null and the description lookup skips the
         * constant.
         */
        Category(){

        }
        private String description;

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        @Override
        public String toString() {
            return this.getDescription();
        }

        /**
         * Needs an exact match, so "N/A" gives NOT_APPLICABLE, and an unknown text gives null.
         */
        public static Category getCategoryByDescription(String description){

            for(Category category :Category.values()){

                if(category .getDescription()!=null && category  .getDescription().equals(description))
                    return category ;
            }

            return null;
        }

    }

    /**
     * Assigned by the database when the row is created.
     */
    @DatabaseField(generatedId = true)
    private long id;

    @JsonProperty
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true, index = true)
    private Property property;

    @JsonProperty
    @DatabaseField
    private String description;

    /**
     * Has no column annotation and no getter, so only the setter can fill it.
     */
    private Date timestamp;

    /**
     * Local flag stored in the table but kept out of JSON.
     */
    @JsonIgnore
    @DatabaseField
    private boolean updated;

    @JsonProperty
    @DatabaseField
    private String status;
}
