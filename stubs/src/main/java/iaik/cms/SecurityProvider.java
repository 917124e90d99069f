// Stand-in for the unavailable IAIK library (iaik.*), handing on to Bouncy Castle 1.45 and the JDK.
package iaik.cms;

/**
 * The provider of the cryptography that CMS uses. This
 * stand-in takes its algorithms from the JDK and Bouncy Castle, whichever provider is set.
 */
public class SecurityProvider {

	private static SecurityProvider securityProvider = new SecurityProvider();

	public static void setSecurityProvider(SecurityProvider provider) {
		// The provider is only stored and this stub takes no algorithms from it, unlike IAIK-CMS,
		// where the provider set here supplies the cryptography that CMS uses.
		securityProvider = provider;
	}
}
