// Stand-in for the billing service's purchase record; this host has no store, so none is made.
package billing;

public class PurchaseDetails {
}
