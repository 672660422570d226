/*
 * Maps a bin both to its OrmLite table row and to the JSON exchanged with the server, with
 * annotations deciding which fields go to each. Bins are tied to a property and a tenant through
 * foreign fields. The nested Type enum names each bin size and kind, and it can be looked up
 * either from a scanned barcode or from its readable description.
 */
package com.drabevex.binscan.entity;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "bin")
public class Bin {

    /**
     * Local flag stored in the table but kept out of JSON.
     */
    @JsonIgnore
	@DatabaseField
	private boolean updated;

    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }





    /**
     * Matches the scanned text exactly and case-sensitively against the constant names. For
     * example, "W240" gives W240, while "w240" or "Waste 240l" gives null.
     */
    public static Type getTypeFromBarcode(String barCodeResult) {
		for (Type type : Type.values()) {
			if (type.name().equals(barCodeResult)) {
				return type;
			}
		}
		return null;
	}

    public enum Type {
        W80("Waste 80l"), W120("Waste 120l"), W140("Waste 140l"), W240("Waste 240l"), R120("Recycling 120l"), R240(
                "Recycling 240l"), R360("Recycling 360l"), G120("Green 120l"), G140("Green 140l"), G240("Green 240l"), I140(
                "Industrial 140l"), I240("Industrial 240l"),C45("Crate 45L");

        private String description;

        Type(String description){
            this.description=description;
        }
        /**
         * Leaves description null, and getTypeByDescription skips any constant in that state.
         */
        Type() {
        }


        public String getDescription() {
            return description;
        }

        /**
         * Every use of a constant shares one instance, so a change here applies throughout the app
         * and affects later getTypeByDescription lookups.
         */
        public void setDescription(String description) {
            this.description = description;
        }

        /**
         * Needs an exact match, so "Recycling 240l" gives R240, while "Crate 45l" gives null
         * because C45 is described as "Crate 45L".
         */
        public static Type getTypeByDescription(String description){

            for(Type type:Type.values()){

                if(type.getDescription()!=null && type.getDescription().equals(description))
                    return type;
            }

            return null;

        }



    }

	@JsonProperty
	@DatabaseField
	private Type type;

	/**
	 * Together with tenant this forms a unique combination, so the same barcode can appear once
	 * per tenant.
	 */
	@JsonProperty
	@DatabaseField(uniqueCombo = true)
	private String barcode;

	@JsonProperty
	@DatabaseField(index = true)
	private String epc;

	@DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true, index = true)
	private Property property;

	/**
	 * Stored as text in the form year-month-day then time, with a space between the date and the
	 * time.
	 */
	@DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
	private Date deliveredDate;

    @JsonIgnore
	@DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
	private Date lastModified;

	@JsonProperty
	@DatabaseField
	private Double longitude;

	@JsonProperty
	@DatabaseField
	private Double latitude;

	/**
	 * The second half of the barcode and tenant unique combination.
	 */
	@JsonProperty
	@DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true, index = true, uniqueCombo = true)
	private Tenant tenant;

    @JsonIgnore
	private long id;



	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public String getEpc() {
		return epc;
	}

	public void setEpc(String epc) {
		this.epc = epc;
	}

	@JsonProperty
	public Property getProperty() {
		return property;
	}

	@JsonProperty
	public void setProperty(Property property) {
		this.property = property;
	}

	/**
	 * JSON output puts a 'T' between the date and the time, unlike the stored column. The setter
	 * is JSON-ignored, so incoming JSON never sets this value.
	 */
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss")
	public Date getDeliveredDate() {
		return deliveredDate;
	}

    @JsonIgnore
	public void setDeliveredDate(Date deliveredDate) {
		this.deliveredDate = deliveredDate;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}



	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Tenant getTenant() {
		return tenant;
	}

	public void setTenant(Tenant tenant) {
		this.tenant = tenant;
	}



	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	@Override
	public String toString() {
		// Leaves out location, dates and tenant.
		return "Bin{" +
                "  type=" + type +
				", barcode='" + barcode + '\'' +
				", epc='" + epc + '\'' +
				", updated=" + updated +
				", property=" + property +
				'}';
	}
}
