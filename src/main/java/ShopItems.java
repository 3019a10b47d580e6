/**
 * Ids of the paid products that BaseScreen.pay hands to the billing stand-in.
 */
final class ShopItems {
    /** Paid revive on the death menu. */
    static final String revive = "revive";
    /** Money top-up on the mall page (TopUpPage). */
    static final String topUp = "topUp";
}
