// Stand-in for the billing service's purchase record; this host has no store.
package billing;

public class PurchaseDetails {
    public final String productId;

    public PurchaseDetails(String productId) {
        this.productId = productId;
    }
}
