/*
 * Checks BinService against a database built by DatabaseHelper in the Robolectric application.
 * setUp parses one property from JSON with Jackson and stores its tenant, the property and its bin
 * requests. Each test then associates bins or updates records and reloads the property by barcode
 * P-7 to check stored values, updates by id or barcode, and how bins are counted against requests.
 */
package com.drabevex.binscan.service;

import com.drabevex.binscan.db.DatabaseHelper;
import com.drabevex.binscan.entity.Bin;
import com.drabevex.binscan.entity.BinRequest;
import com.drabevex.binscan.entity.Property;
import com.drabevex.binscan.entity.Tenant;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BinServiceTest {

    /**
     * Property 7 of tenant 1 requests W240 twice, with quantities 1 and 2, and R240 once, so W240
     * needs 3 bins and R240 needs 1.
     */
    private static final String PROPERTY_JSON = "{\"id\":7,\"barcode\":\"P-7\",\"fullText\":\"1 High St\","
            + "\"tenant\":{\"id\":1,\"name\":\"Council\"},\"requestedBins\":["
            + "{\"id\":70,\"type\":\"W240\",\"qty\":1},{\"id\":71,\"type\":\"W240\",\"qty\":2},"
            + "{\"id\":72,\"type\":\"R240\",\"qty\":1}]}";

    private DatabaseHelper helper;
    private BinService service;

    @Before
    public void setUp() throws Exception {
        helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        service = new BinService(helper);
        Property property = new ObjectMapper().readValue(PROPERTY_JSON, Property.class);
        service.createOrUpdateTenant(property.getTenant());
        service.createOrUpdateProperty(property);
        service.createOrUpdateBinRequests(property, property.getRequestedBins());
    }

    @After
    public void tearDown() {
        // Closes the helper that setUp opened for this test.
        helper.close();
    }

    private Property load() throws Exception {
        // Returns the first property with this barcode; an empty result throws
        // IndexOutOfBoundsException.
        return service.findByBarcode("P-7").get(0);
    }

    /**
     * Only barcode and type are set; associateBin fills in the property and the dates.
     */
    private Bin bin(String barcode, Bin.Type type) {
        Bin bin = new Bin();
        bin.setBarcode(barcode);
        bin.setType(type);
        return bin;
    }

    @Test
    public void propertiesTenantsAndRequestsAreCreatedThenUpdated() throws Exception {
        Property property = load();
        assertEquals("1 High St", property.getFullText());
        assertEquals("Council", property.getTenant().getName());
        assertEquals(3, property.getRequestedBins().size());

        Tenant renamed = new ObjectMapper().readValue("{\"id\":1,\"name\":\"City\"}", Tenant.class);
        service.createOrUpdateTenant(renamed);
        property.setFullText("1a High St");
        service.createOrUpdateProperty(property);
        // An empty list replaces the three stored requests, leaving none.
        service.createOrUpdateBinRequests(property, Collections.<BinRequest>emptyList());

        // Still one of each, so saving again with the same ids changes the rows in place.
        assertEquals(1, helper.getPropertyDao().countOf());
        assertEquals(1, helper.getTenantDao().countOf());
        Property updated = service.getPropertyById(7L);
        assertEquals("1a High St", updated.getFullText());
        assertEquals("City", updated.getTenant().getName());
        assertTrue(updated.getRequestedBins().isEmpty());
    }

    @Test
    public void associatingABinStampsItAndFindsItByTenant() throws Exception {
        Property property = load();
        service.associateBin(bin("B-1", Bin.Type.W240), property);

        Bin stored = service.findBinByBarcodeAndTenant("B-1", property.getTenant());
        assertNotNull(stored);
        assertTrue(stored.isUpdated());
        // Associating links the bin to property 7 and stamps the delivered and last-modified dates
        // with the same value.
        assertEquals(7, stored.getProperty().getId());
        assertNotNull(stored.getDeliveredDate());
        assertEquals(stored.getDeliveredDate(), stored.getLastModified());
        Tenant other = new ObjectMapper().readValue("{\"id\":2,\"name\":\"Other\"}", Tenant.class);
        // The same barcode is not found under another tenant.
        assertNull(service.findBinByBarcodeAndTenant("B-1", other));

        // the same barcode again updates the row in place
        Bin again = bin("B-1", Bin.Type.R240);
        again.setEpc("E200AA");
        service.associateBin(again, property);
        assertEquals(1, helper.getBinDao().countOf());
        assertEquals("E200AA", service.findBinByBarcodeAndTenant("B-1", property.getTenant()).getEpc());
    }

    @Test
    public void propertyCountsBinsAgainstRequests() throws Exception {
        Property property = load();
        service.associateBin(bin("B-1", Bin.Type.W240), property);
        property = load();
        // One W240 bin against 1 + 2 requested gives 1/3.
        assertEquals("1/3", property.getBinStatus(Bin.Type.W240).toString());
        assertFalse(property.isCompleted());
        assertEquals(Bin.Type.W240, property.getFirstUnallocatedBinType());

        service.associateBin(bin("B-2", Bin.Type.W240), property);
        service.associateBin(bin("B-3", Bin.Type.W240), property);
        property = load();
        assertTrue(property.getBinStatus(Bin.Type.W240).isCompleted());
        // With W240 at 3/3, R240 is the first type still short.
        assertEquals(Bin.Type.R240, property.getFirstUnallocatedBinType());

        service.associateBin(bin("B-4", Bin.Type.R240), property);
        property = load();
        assertTrue(property.isCompleted());
        // Null once every requested type has enough bins.
        assertNull(property.getFirstUnallocatedBinType());
    }

    @Test
    public void requestsOfOneTypeAreSummedBeforeThePropertyIsComplete() throws Exception {
        Property property = load();
        service.associateBin(bin("B-1", Bin.Type.W240), property);
        service.associateBin(bin("B-2", Bin.Type.W240), property);
        service.associateBin(bin("B-4", Bin.Type.R240), property);
        property = load();
        // R240 is full at 1/1, but W240 at 2 of 3 keeps the property open, because the two W240
        // requests are summed rather than each filled on its own.
        assertEquals("2/3", property.getBinStatus(Bin.Type.W240).toString());
        assertFalse(property.isCompleted());
        assertEquals(Bin.Type.W240, property.getFirstUnallocatedBinType());
    }
}
