package standin;

/**
 * Stand-in for the ad network's interstitial (not rebuilt): it shows nothing and counts each show.
 */
public class Interstitial {
	public static int shown = 0;

	public static void show() {
		shown++;
	}
}
