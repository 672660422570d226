/*
 * Stores a serviced property together with its requested bins and the bins already attached to it,
 * with both collections loaded eagerly whenever a property row is read. The status methods
 * compare, for each bin type, how many bins are attached against the summed quantity requested.
 * From that comparison they report progress, overall completion and the next bin type still short.
 */
package com.drabevex.binscan.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Collection;

@DatabaseTable(tableName = "property")
public class Property implements Serializable {

    @JsonProperty
    @DatabaseField(id = true)
    private long id;

    @JsonIgnore
    @DatabaseField(canBeNull = false, index = true,unique = true)
    private String barcode;

    /**
     * Eager collections are filled from the bin and bin request tables whenever a property is
     * loaded, so the counting methods work without extra queries.
     */
    @ForeignCollectionField(eager = true)
    @JsonIgnore
    private Collection<BinRequest> requestedBins;

    @JsonIgnore
    @ForeignCollectionField(eager = true)
    Collection<Bin> bins;

    @JsonIgnore
    @DatabaseField(canBeNull = false)
    private String fullText;

    @JsonProperty
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true, index = true)
    private Tenant tenant;


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @JsonIgnore
    public String getBarcode() {
        return barcode;
    }

    @JsonProperty
    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    @JsonIgnore
    public String getFullText() {
        return fullText;
    }

    @JsonProperty
    public void setFullText(String fullText) {
        this.fullText = fullText;
    }

    public Collection<Bin> getBins() {
        return bins;
    }


    /**
     * Also points each bin back at this property, so the bins are saved with the correct
     * property_id. A null collection throws here.
     */
    public void setBins(Collection<Bin> bins) {
        this.bins=bins;
        for(Bin bin:bins){
            bin.setProperty(this);
        }
    }


    /**
     * For example, requests of W240 with qty 2 and W240 with qty 1 give a total of 3. With two
     * W240 bins attached, the result prints as 2/3.
     */
    public BinStatus getBinStatus(Bin.Type bintype) {

        int processed=countUpdatedBins(bintype);
        int total= countRequestedBins(bintype);
        return new BinStatus(processed, total,bintype);
    }



    private int countRequestedBins(Bin.Type bintype) {
        int numberOfBinsRequested=0;
        for(BinRequest request: requestedBins){
            if (request.getType().equals(bintype))
                numberOfBinsRequested+=request.getQty();
        }
        return numberOfBinsRequested;
    }

    /**
     * Counts every attached bin of the type, whatever its updated flag says.
     */
    private int countUpdatedBins(Bin.Type bintype) {

        int numberOfBinsUpdated=0;
        for(Bin bin: bins){
            if(bin.getType().equals(bintype))
                numberOfBinsUpdated++;
        }
        return numberOfBinsUpdated;

    }



    @JsonIgnore
    public Collection<BinRequest> getRequestedBins() {
        return requestedBins;
    }

    @JsonProperty
    public void setRequestedBins(Collection<BinRequest> requestedBins) {
        this.requestedBins = requestedBins;
    }

    @Override
    public String toString() {
        return "Property{" +
                "id=" + id +
                ", barcode='" + barcode + '\'' +
                ", requestedBins=" + requestedBins +
                ", fullText='" + fullText + '\'' +
                '}';
    }

    public Tenant getTenant() {
        return tenant;
    }

    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }


    @JsonIgnore
    public boolean isCompleted() {
        for(BinRequest request: requestedBins){
            if(countUpdatedBins(request.getType())<countRequestedBins(request.getType()))
                return false;
        }
        return true;
    }


    @JsonIgnore
    public Bin.Type getFirstUnallocatedBinType() {

        for(BinRequest request: requestedBins){
            Bin.Type type=request.getType();
            if(type.name().startsWith("W") && countUpdatedBins(type)<countRequestedBins(type) )
                return type;
        }

        for(BinRequest request: requestedBins){
            Bin.Type type=request.getType();
            if(type.name().startsWith("R") && countUpdatedBins(type)<countRequestedBins(type) )
                return type;
        }

        for(BinRequest request: requestedBins){
            Bin.Type type=request.getType();
            if(type.name().startsWith("G") && countUpdatedBins(type)<countRequestedBins(type) )
                return type;
        }

        for(BinRequest request: requestedBins){
            Bin.Type type=request.getType();
            if(type.name().startsWith("I") && countUpdatedBins(type)<countRequestedBins(type) )
                return type;
        }

        for(BinRequest request: requestedBins){
            Bin.Type type=request.getType();
            if(type.name().startsWith("C") && countUpdatedBins(type)<countRequestedBins(type) )
                return type;
        }

        return null;

    }

}
