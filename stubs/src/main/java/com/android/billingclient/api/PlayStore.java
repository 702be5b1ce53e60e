// Stand-in for Google Play Billing (plain store): the store's side. The catalog is the Play
// Console's part, read from the file that the system property wsstub.billing.catalog names
// (default stubs/billing_catalog.json, relative to the working directory). What the user holds
// is empty: nothing in main code pays; only test code in this package fills these lists.
package com.android.billingclient.api;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class PlayStore {
    static final String TAG = "Billing";

    /** Purchases the user owns, by product type ("inapp" / "subs"). */
    static final Map<String, List<Purchase>> held = new HashMap<>();
    /** Past purchases no longer owned (consumed, expired), by product type. */
    static final Map<String, List<PurchaseHistoryRecord>> past = new HashMap<>();

    private PlayStore() {
    }

    static List<Purchase> held(String productType) {
        return held.computeIfAbsent(productType, k -> new ArrayList<>());
    }

    static List<PurchaseHistoryRecord> past(String productType) {
        return past.computeIfAbsent(productType, k -> new ArrayList<>());
    }

    /** Catalog products matching the requested id and type; unknown ids are absent. */
    static List<ProductDetails> findProducts(List<QueryProductDetailsParams.Product> requested) {
        List<ProductDetails> found = new ArrayList<>();
        JSONArray products = readCatalog();
        for (QueryProductDetailsParams.Product product : requested) {
            for (int i = 0; i < products.length(); i++) {
                JSONObject entry = products.optJSONObject(i);
                if (entry != null && entry.optString("productId").equals(product.productId)
                        && entry.optString("type").equals(product.productType)) {
                    found.add(new ProductDetails(entry));
                }
            }
        }
        return found;
    }

    private static JSONArray readCatalog() {
        File file = new File(System.getProperty("wsstub.billing.catalog", "stubs/billing_catalog.json"));
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            return new JSONObject(text).getJSONArray("products");
        } catch (Exception e) {
            Log.e(TAG, "catalog " + file.getAbsolutePath() + " unreadable: " + e);
            return new JSONArray();
        }
    }

    static boolean acknowledge(String purchaseToken) {
        for (List<Purchase> purchases : held.values()) {
            for (int i = 0; i < purchases.size(); i++) {
                Purchase purchase = purchases.get(i);
                if (purchase.getPurchaseToken().equals(purchaseToken)) {
                    try {
                        JSONObject json = new JSONObject(purchase.getOriginalJson());
                        json.put("acknowledged", true);
                        purchases.set(i, new Purchase(json.toString(), purchase.getSignature()));
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    static boolean consume(String purchaseToken) {
        for (Map.Entry<String, List<Purchase>> entry : held.entrySet()) {
            for (Purchase purchase : entry.getValue()) {
                if (purchase.getPurchaseToken().equals(purchaseToken)) {
                    entry.getValue().remove(purchase);
                    try {
                        past(entry.getKey()).add(
                                new PurchaseHistoryRecord(purchase.getOriginalJson(), purchase.getSignature()));
                    } catch (Exception ignored) {
                    }
                    return true;
                }
            }
        }
        return false;
    }
}
