/*
 * Reads and writes properties, property comments, bins, bin requests and tenants through the DAOs
 * of the DatabaseHelper passed to the constructor. Property and tenant writes first try an update
 * keyed by id and insert only when no row changed. The bin requests of a property are replaced as
 * a whole: all are deleted, then the given ones are inserted. associateBin links a bin to a
 * property and to that property's tenant, stamps it with the current time, then updates it by
 * barcode or creates it.
 */
package com.drabevex.binscan.service;

import com.drabevex.binscan.db.DatabaseHelper;
import com.drabevex.binscan.entity.Bin;
import com.drabevex.binscan.entity.BinRequest;
import com.drabevex.binscan.entity.Property;
import com.drabevex.binscan.entity.PropertyComment;
import com.drabevex.binscan.entity.Tenant;
import com.drabevex.binscan.helper.DateHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class BinService {

    private DatabaseHelper dbHelper;

    public BinService(DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Returns every property whose barcode column equals the argument, or an empty list when none
     * match.
     */
    public List<Property> findByBarcode(String barcode) throws SQLException {
        return getPropertyDao().queryForEq("barcode", barcode);
    }

    private Dao getPropertyDao() throws SQLException {
        return dbHelper.getPropertyDao();
    }

    /**
     * The property link and the updated flag are set on the comment before create, so the stored
     * row carries both.
     */
    public void addComment(Property property, PropertyComment propertyComment) throws SQLException {
        propertyComment.setProperty(property);
        propertyComment.setUpdated(true);

        dbHelper.getCommentDao().create(propertyComment);
    }

    public void createOrUpdateProperty(Property property) throws SQLException {
        // updateRaw returns the count of rows changed. For example, if no row has id 42, it
        // returns 0 and the insert below writes id 42. Raw arguments are passed as strings, so the
        // ids go through String.valueOf. The property must have a tenant, or getTenant().getId()
        // throws.
        int processed = dbHelper.getPropertyDao().updateRaw("update property set barcode=?, fullText=?, tenant_id=? where id=?", property.getBarcode(), property.getFullText(), String.valueOf(property.getTenant().getId()), String.valueOf(property.getId()));
        if (processed == 0) {
            dbHelper.getPropertyDao().updateRaw("insert into property(id, barcode, fullText, tenant_id) values (?,?,?,?)", String.valueOf(property.getId()), property.getBarcode(), property.getFullText(), String.valueOf(property.getTenant().getId()));
        }
    }

    public void associateBin(Bin binTo, Property propertyTo) throws SQLException {
        // One Date object feeds both the delivered and last-modified stamps, so they hold the same
        // instant.
        Date date = DateHelper.getUtcDate();
        binTo.setProperty(propertyTo);
        binTo.setTenant(propertyTo.getTenant());
        binTo.setUpdated(true);
        binTo.setDeliveredDate(date);
        binTo.setLastModified(date);

        // Existence is decided by barcode, not id, which matches update(), since it also selects
        // rows by barcode.
        long count = dbHelper.getBinDao().queryBuilder()
                .where()
                .eq("barcode", binTo.getBarcode())
                .countOf();
        if (count > 0)
            update(binTo);
        else
            dbHelper.getBinDao().create(binTo);
    }

    public Property getPropertyById(Long propertyId) throws SQLException {
        return dbHelper.getPropertyDao().queryForId(propertyId);
    }

    public void update(Bin binTo) throws SQLException {
        // Overwrites the listed columns on every bin row with this barcode. The barcode and id
        // columns are left as they are.
        UpdateBuilder<Bin, Long> updateBuilder = dbHelper.getBinDao().updateBuilder();
        updateBuilder.updateColumnValue("tenant_id", binTo.getTenant());
        updateBuilder.updateColumnValue("type", binTo.getType());
        updateBuilder.updateColumnValue("epc",binTo.getEpc());
        updateBuilder.updateColumnValue("updated", binTo.isUpdated());
        updateBuilder.updateColumnValue("latitude", binTo.getLatitude());
        updateBuilder.updateColumnValue("longitude", binTo.getLongitude());
        updateBuilder.updateColumnValue("deliveredDate", binTo.getDeliveredDate());
        updateBuilder.updateColumnValue("lastModified", binTo.getLastModified());
        updateBuilder.updateColumnValue("property_id", binTo.getProperty());

        updateBuilder.where().eq("barcode",binTo.getBarcode());
        updateBuilder.update();
    }

    public void createOrUpdateBinRequests(Property property, Collection<BinRequest> binRequests) throws SQLException {
        // The delete runs first, so the collection becomes the full set for the property. An empty
        // collection leaves the property with no requests.
        dbHelper.getBinRequestDao().updateRaw("delete from binrequest where property_id=?", String.valueOf(property.getId()));
        for (BinRequest binRequest : binRequests) {
            binRequest.setProperty(property);
            // The type is stored by enum name, so every request needs a non-null type, and the
            // property needs a tenant.
            dbHelper.getBinRequestDao().updateRaw("insert into binrequest(id, type, qty, property_id,  tenant_id) values (?,?,?,?,?)",
                    String.valueOf(binRequest.getId()), binRequest.getType().name(), String.valueOf(binRequest.getQty()), String.valueOf(property.getId()), String.valueOf(property.getTenant().getId()));
        }
    }

    public void createOrUpdateTenant(Tenant tenant) throws SQLException {
        // Same update-then-insert pattern as for properties, but the insert goes through the DAO's
        // create.
        int processed = dbHelper.getTenantDao().updateRaw("update tenant set name=? where id=?", tenant.getName(), String.valueOf(tenant.getId()));
        if (processed == 0) {
            dbHelper.getTenantDao().create(tenant);
        }
    }

    /**
     * Returns the first bin matching both tenant and barcode, or null when there is none.
     */
    public Bin findBinByBarcodeAndTenant(String barcode, Tenant tenant) throws SQLException {
        return dbHelper.getBinDao().queryBuilder()
                .where()
                .eq("tenant_id", tenant)
                .and()
                .eq("barcode", barcode)
                .queryForFirst();
    }
}
