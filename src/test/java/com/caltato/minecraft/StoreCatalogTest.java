/*
 * StoreCatalog's checks of the store's answer: slug, public address on and off the platform
 * origins, prices, the package limit, and the checkout links built from them.
 */
package com.caltato.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class StoreCatalogTest {
    private static final String LOCAL = "http://127.0.0.1:9";
    /**
     * The price 1999 is in whole minor units; the test below replaces it with bad values.
     */
    private static final String VIP = "packages:[{id:'vip',name:'VIP',category:'Ranks',description:'',icon:'crown',price:1999}]";

    /**
     * Builds a store answer with the given slug, store address and extra fields, checked against
     * origin as ApiClient's origin would be.
     */
    private static StoreCatalog catalog(String slug, String url, String origin, String more) throws IOException {
        return new StoreCatalog(JsonParser.parseString("{store:{id:'s1',name:'Shop',slug:'" + slug + "',url:'" + url + "'},"
                + "server:{id:'v1',name:'Survival'}," + more + "}").getAsJsonObject(), origin);
    }

    /**
     * True when StoreCatalog's constructor refuses the answer with IOException.
     */
    private static boolean refused(String slug, String url, String origin, String more) {
        try {
            catalog(slug, url, origin, more);
            return false;
        } catch (IOException ex) {
            return true;
        }
    }

    @Test
    void slugAndStoreAddressMustMatchTheOrigin() throws Exception {
        StoreCatalog local = catalog("my-shop", LOCAL + "/shopfront/my-shop", LOCAL, VIP);
        // With no product, the link goes to the storefront and carries only the player.
        assertEquals(LOCAL + "/shopfront/my-shop?player=Steve", local.checkoutUrl("Steve", null));
        // The space in "A B" is encoded as "+".
        assertEquals(LOCAL + "/checkout/shop/my-shop?player=A+B&package=vip", local.checkoutUrl("A B", local.products.get(0)));
        // The store address must match exactly; a trailing slash is enough to refuse it.
        assertTrue(refused("my-shop", LOCAL + "/shopfront/my-shop/", LOCAL, VIP));
        // A doubled hyphen makes the slug invalid.
        assertTrue(refused("my--shop", LOCAL + "/shopfront/my--shop", LOCAL, VIP));
        // "ab" is refused as a slug.
        assertTrue(refused("ab", LOCAL + "/shopfront/ab", LOCAL, VIP));
        StoreCatalog hosted = catalog("my-shop", "https://my-shop.shop-platform.example/", "https://shop-mirror.example", VIP);
        // A store on its own platform subdomain gets its checkout link on the platform's host, not
        // on the API origin.
        assertEquals("https://shop-platform.example/checkout/shop/my-shop?player=Steve&package=vip", hosted.checkoutUrl("Steve", hosted.products.get(0)));
        // The same slug with a path address on the platform host is refused.
        assertTrue(refused("my-shop", "https://shop-platform.example/shopfront/my-shop", "https://shop-platform.example", VIP));
    }

    @Test
    void pricesAvailabilityAndThePackageLimit() throws Exception {
        // VIP sets no available field, and the catalog still reports available.
        assertTrue(catalog("my-shop", LOCAL + "/shopfront/my-shop", LOCAL, VIP).available);
        assertFalse(catalog("my-shop", LOCAL + "/shopfront/my-shop", LOCAL, "available:false").available);
        // A fractional price, a negative price and 10000001 are each refused.
        for (String price : new String[] { "12.5", "-1", "10000001" }) {
            assertTrue(refused("my-shop", LOCAL + "/shopfront/my-shop", LOCAL, VIP.replace("1999", price)), price);
        }
        StringBuilder packages = new StringBuilder("packages:[");
        // 501 packages are refused for the whole catalog.
        for (int i = 0; i < 501; i++) packages.append(i == 0 ? "" : ",").append("{id:'p").append(i).append("',name:'P',category:'C',description:'',icon:'',price:1}");
        assertTrue(refused("my-shop", LOCAL + "/shopfront/my-shop", LOCAL, packages.append("]").toString()));
    }
}
