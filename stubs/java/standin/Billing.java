package standin;

/**
 * Stand-in for the app store's billing service (not rebuilt): it answers unpaid. Only a test's
 * own call to setPaid makes it answer paid.
 */
public class Billing {
	private static boolean paid = false;
	public static int purchaseFlows = 0;

	public static void setPaid(boolean answer) {
		paid = answer;
	}

	public static boolean isPurchased(String item) {
		return paid;
	}

	public static boolean purchase(String item) {
		purchaseFlows++;
		return paid;
	}
}
